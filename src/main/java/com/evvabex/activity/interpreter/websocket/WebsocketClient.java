/*
 * Tracks one current WebSocket to the speech translation URL and forwards its text frames and
 * close events to a WebSocketUiListenter. startRequest lazily builds the OkHttpClient and opens a
 * socket only while sWebSocket is null. closeWebSocket and the listener's close and failure
 * callbacks clear that field, so the next call can reconnect. destroy discards the client, and the
 * next startRequest builds another.
 */
package com.evvabex.activity.interpreter.websocket;

import android.text.TextUtils;

import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 同声传译客户端
 */
public class WebsocketClient {

    /**
     * Standard WebSocket normal-closure code, used both for closing locally and for answering the
     * server's close.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    private OkHttpClient sClient;
    private WebSocket sWebSocket;

    /**
     * startRequest creates one instance per socket; OkHttp calls it on its own threads, so UI
     * listener calls arrive off the main thread.
     */
    public class EchoWebSocketListener extends WebSocketListener {
        private static final String TAG = "[Caiyunxiaoyi]";

        private WebSocketUiListenter uiListenter;

        public EchoWebSocketListener(WebSocketUiListenter uiListenter) {
            this.uiListenter = uiListenter;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Logger.i(TAG, "onOpen ");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            uiListenter.onMessage(text);
        }

        /**
         * Binary frames are only logged as hex and never reach the UI listener.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Logger.i(TAG, "Receiving: " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.i(TAG, "Closing: " + code + " " + reason);
            // Answers the server's close frame so the closing handshake can complete and onClosed
            // can follow.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            synchronized (WebsocketClient.this) {
                // Clears the field only if it still holds this socket; after closeWebSocket a
                // newer socket may already be stored there and must stay.
                if (sWebSocket == webSocket) {
                    resetWebSocket();
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            t.printStackTrace();
            // In OkHttp, onClosed never follows a failure, so the UI listener is told here, with
            // the abnormal-closure code 1006, after the socket is cleared.
            synchronized (WebsocketClient.this) {
                if (sWebSocket == webSocket) {
                    resetWebSocket();
                }
            }
            uiListenter.onClosed(1006, String.valueOf(t.getMessage()));
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.i(TAG, "Closed: " + code + " " + reason);
            uiListenter.onClosed(code, reason);
        }
    }

    private WebSocketUiListenter uilistener;

    public WebsocketClient(WebSocketUiListenter uilistener) {
        this.uilistener = uilistener;
    }

    private void resetWebSocket() {
        synchronized (WebsocketClient.class) {
            sWebSocket = null;
        }
    }

    /**
     * An empty language selects mix mode from mode 1 to mode 2. Otherwise the given language is
     * the source and the target is the other mode: with mode 1 = A and mode 2 = B, language B
     * gives B to A and language A gives A to B. A language matching neither mode targets mode 1.
     */
    public synchronized void startRequest(String xAuthorization, String language, int recoginizing) {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }

        String mode = "normal";
        String toLanguage;
        String fromlanguage = language;

        if (TextUtils.isEmpty(language)) {
            mode = "mix";
            fromlanguage = LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code();
            toLanguage = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
        } else {
            if (TextUtils.equals(LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code(), language)) {
                toLanguage = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
            } else {
                toLanguage = LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code();
            }
        }

        // The token and fixed options travel as a comma-separated list of key#value pairs in the
        // Sec-WebSocket-Protocol header.
        String header = "x-authorization#" + xAuthorization + ",if_interim_results#false,trans_interval#12,app#android";
        Logger.d("startRequest");
        // While a socket is open the call does nothing, so new languages or a new token apply only
        // after the socket is closed or reset.
        if (sWebSocket == null) {
            StringBuilder url = new StringBuilder();
            url.append(UrlManager.Companion.getInstance().getSpeechTranslatorUrl())
                    .append("?source_lang=").append(fromlanguage)
                    .append("&target_lang=").append(toLanguage)
                    .append("&mode=").append(mode)
                    .append("&include_recognizing=").append(recoginizing);

            Request request = new Request.Builder()
                    .header("Sec-WebSocket-Protocol", header)
                    .url(url.toString())
                    .build();
            EchoWebSocketListener listener = new EchoWebSocketListener(uilistener);
            sWebSocket = sClient.newWebSocket(request, listener);
        }
    }

    public synchronized void closeWebSocket() {
        if (sWebSocket != null) {
            sWebSocket.close(NORMAL_CLOSURE_STATUS, "Goodbye!");
            // Cleared at once rather than in onClosing, so startRequest may open a new socket
            // while the old one is still closing.
            sWebSocket =  null;
        }
    }

    public synchronized void destroy() {
        if (sClient != null) {
            // Stops the dispatcher's threads; dropping the client makes a later startRequest build
            // a new one.
            sClient.dispatcher().executorService().shutdown();
            sClient = null;
        }
    }

    private void sendMessage(WebSocket webSocket, String text) {
        webSocket.send(text);
    }

    public void sendMessage(String text) {
        WebSocket ws;
        // The reference is read under the lock and sent outside it; with no socket the text is
        // silently dropped.
        synchronized (WebsocketClient.class) {
            ws = sWebSocket;
        }
        if (ws != null) {
            sendMessage(ws, text);
        }
    }

    private void sendMessage(WebSocket webSocket, ByteString text) {
        webSocket.send(text);
    }

    public void sendMessage(ByteString text) {
        WebSocket ws;
        synchronized (WebsocketClient.class) {
            ws = sWebSocket;
        }
        if (ws != null) {
            sendMessage(ws, text);
        }
    }

    public WebSocket getsWebSocket() {
        return sWebSocket;
    }
}
