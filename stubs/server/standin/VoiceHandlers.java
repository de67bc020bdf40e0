/*
 * Stand-in for the app's speech servers (voice translation and interpretation):
 * - the speech-translator websocket wss://<interpreter host>/v1/speech_translator,
 *   served by OkHttp's MockWebServer on 127.0.0.1. The app's fixed wss hosts reach it through the
 *   JVM's proxy selector (an HTTP CONNECT proxy for those hosts only) and a trust store holding the
 *   stand-in's own certificate, both set here when the stand-in starts;
 * - the text-to-speech route {base}/v1/tts, answered with a WAV made from the text.
 * Its speech recogniser takes the audio as carrying its words: a test speaks by feeding the
 * microphone stand-in (Robolectric's AudioRecord source) the UTF-8 bytes of a sentence followed by
 * silence; the recogniser reads the non-zero bytes of the PCM back as text and ends a sentence at a
 * silent frame, with its end punctuation. Its translations are made as the text translation handlers make them. Not part of the app:
 * it is compiled with the tests.
 */
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

final class VoiceHandlers {
    /** The hosts UrlManager.speechTranslatorUrl can give. */
    static final List<String> SPEECH_HOSTS = Arrays.asList("api.interpreter.example", "interpreter.service.example",
            "cloud.translator.example", "api-interpreter-develop.cluster.example");

    private static MockWebServer speechServer;

    private VoiceHandlers() {
    }

    static void register() throws IOException {
        StandInServer.route("/tts", VoiceHandlers::tts);
        startSpeechServer();
    }

    /** Chinese when the text holds a CJK character, else English. */
    static String languageOf(String text) {
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "zh" : "en";
    }

    // ---- text to speech ----

    /**
     * A 16 kHz mono WAV: one tone a character, its length set by "rate" (slow, default, fast) and
     * its pitch by "voice_gender"; too long a text gets the 421009 error the app shows.
     */
    private static Object tts(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        String text = body.optString("text", "");
        if (text.length() > 500) {
            return new JSONObject().put("error_code", "421009").put("message", "text too long");
        }
        String rate = body.optString("rate", "default");
        int toneMs = "slow".equals(rate) ? 300 : "fast".equals(rate) ? 130 : 200;
        double base = "male".equals(body.optString("voice_gender")) ? 220 : 440;
        int rateHz = 16000;
        int perTone = rateHz * toneMs / 1000;
        int samples = Math.max(1, text.codePointCount(0, text.length())) * perTone;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        int[] chars = text.isEmpty() ? new int[]{' '} : text.codePoints().toArray();
        for (int i = 0; i < samples; i++) {
            double hz = base + (chars[i / perTone] % 12) * 20;
            pcm.putShort((short) (Math.sin(2 * Math.PI * hz * i / rateHz) * 8000));
        }
        return new StandInServer.Response(200, "audio/wav", wav(pcm.array(), rateHz));
    }

    static byte[] wav(byte[] pcm, int sampleRate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    // ---- speech translator websocket ----

    private static void startSpeechServer() throws IOException {
        HeldCertificate.Builder certBuilder = new HeldCertificate.Builder();
        for (String host : SPEECH_HOSTS) {
            certBuilder.addSubjectAlternativeName(host);
        }
        HeldCertificate cert = certBuilder.build();
        speechServer = new MockWebServer();
        speechServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        speechServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                HttpUrl url = request.getRequestUrl();
                if (url == null || !url.encodedPath().endsWith("/v1/speech_translator")) {
                    return new MockResponse().setResponseCode(404);
                }
                log("WS " + url.encodedPath() + "?" + url.encodedQuery());
                return new MockResponse().withWebSocketUpgrade(new SpeechSession(url));
            }

            /** Every connection first tunnels through CONNECT, then speaks TLS. */
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        speechServer.start(InetAddress.getByName("127.0.0.1"), 0);
        trust(cert);
        final InetSocketAddress proxy = new InetSocketAddress("127.0.0.1", speechServer.getPort());
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (SPEECH_HOSTS.contains(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
                }
                return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (previous != null) {
                    previous.connectFailed(uri, address, e);
                }
            }
        });
    }

    /** Makes the JVM's default trust store the stand-in's certificate, which the app's OkHttpClient then trusts. */
    private static void trust(HeldCertificate cert) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("speech-stand-in", cert.certificate());
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void log(String line) {
        synchronized (StandInServer.class) {
            StandInServer.log.add(line);
        }
    }

    /**
     * One socket: PCM frames in, JSON results out. A frame with sound adds its text; with
     * include_recognizing=1 each such frame also gets an interim "recognizing" result. A silent
     * frame after speech ends the sentence with its final result and translation; the text frame
     * "end_websocket" ends the last sentence with end=true and closes the socket.
     */
    private static final class SpeechSession extends WebSocketListener {
        private final String sourceLang;
        private final String targetLang;
        private final boolean mix;
        private final boolean interim;
        private final ByteArrayOutputStream sentence = new ByteArrayOutputStream();

        SpeechSession(HttpUrl url) {
            sourceLang = String.valueOf(url.queryParameter("source_lang"));
            targetLang = String.valueOf(url.queryParameter("target_lang"));
            mix = "mix".equals(url.queryParameter("mode"));
            interim = "1".equals(url.queryParameter("include_recognizing"));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            byte[] frame = bytes.toByteArray();
            boolean sound = false;
            for (byte b : frame) {
                if (b != 0) {
                    sentence.write(b);
                    sound = true;
                }
            }
            if (sound && interim) {
                webSocket.send(result(heard(), "", "recognizing", false).toString());
            } else if (!sound && sentence.size() > 0) {
                finish(webSocket, false);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            log("WS text " + text);
            if ("end_websocket".equals(text)) {
                finish(webSocket, true);
                webSocket.close(1000, "end");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        private String heard() {
            return new String(sentence.toByteArray(), StandardCharsets.UTF_8);
        }

        /** A final result ends its sentence with the punctuation a recogniser gives (。 for Chinese, . otherwise). */
        private void finish(WebSocket webSocket, boolean end) {
            String text = heard();
            sentence.reset();
            if (!text.isEmpty() && !text.matches(".*[。？！.?!]$")) {
                text += "zh".equals(languageOf(text)) ? "。" : ".";
            }
            log("WS heard " + text);
            webSocket.send(result(text, text.isEmpty() ? "" : null, "final", end).toString());
        }

        /** target null means: the translation of text. */
        private JSONObject result(String text, String target, String status, boolean end) {
            String source = sourceLang;
            String dest = targetLang;
            if (mix && !text.isEmpty()) {
                source = languageOf(text);
                dest = source.equals(sourceLang) ? targetLang : sourceLang;
            }
            try {
                return new JSONObject()
                        .put("rc", 0)
                        .put("text", text)
                        .put("target", target != null ? target : TextTranslationHandlers.translateLine(text, dest, "", ""))
                        .put("status", status)
                        .put("end", end)
                        .put("lang", new JSONObject().put("source_lang", source).put("target_lang", dest));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
