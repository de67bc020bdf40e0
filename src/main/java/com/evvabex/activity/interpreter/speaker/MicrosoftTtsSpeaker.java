/*
 * Speaks text by posting it to the backend's /v1/tts endpoint and playing the audio that comes
 * back. requestVoice stops any previous request or playback and reports the start to the listener.
 * It then builds a JSON body with text, language, voice gender and rate, and enqueues the call.
 * The response callback either plays the audio bytes through playAudio or, for a JSON error body,
 * ends the turn. On failure, on an error body and when playback finishes, the interpreter's replay
 * or recognition status is updated and the listener's onCompleted is called. currentCall and the
 * single MediaPlayer are shared across requests, so stopSpeaking and destory act on whatever is in
 * flight.
 */
package com.evvabex.activity.interpreter.speaker;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;

import app.core.AppInitializer;
import app.network.ApiClient;
import app.network.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微软合成
 */
public class MicrosoftTtsSpeaker extends TtsSpeaker {

    /**
     * Created once in the constructor and reused for every clip; destory sets it to null, after
     * which playAudio returns without playing.
     */
    private MediaPlayer mediaPlayer;
    private Context context;

    /**
     * Starts at the configured base timeout; setSpeakingTimeoutTime recomputes it from the text
     * length.
     */
    private long speakTimeout = AppSettings.getLong("speak_base_timeout");
    private long speakStartTime = 0;
    private long speakWaitingTime = 0;

    private String text = null;
    /**
     * The pending TTS request, kept so stopSpeaking can cancel it before its response is handled.
     */
    private Call currentCall;

    public MicrosoftTtsSpeaker(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
    }


    public void requestVoice(String text, String lang, final SynthesizerListener listener) {
        // Cancels the previous call and stops playback first, so a new request supersedes an
        // earlier one instead of overlapping it.
        stopSpeaking();
        if (listener != null) {
            listener.onSpeakBegin();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", text);
            // A null language is sent as an empty string rather than leaving the key out of the
            // body.
            if (lang == null) {
                jsonObject.put("lang", "");
            } else {
                jsonObject.put("lang", lang);
            }

            jsonObject.put("voice_gender", LanguageManager.Companion.getInstance().getGender());
            jsonObject.put("rate", LanguageManager.Companion.getInstance().getSpeed());
        } catch (JSONException ignored) {
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request.Builder newRequestBuilder = ApiClient.getInstance().newRequestBuilder();
        Request.Builder requestBuilder = newRequestBuilder.addHeader("Content-Type", "audio/wav");
        // The Call is stored before enqueue so that stopSpeaking can cancel it while it is still
        // pending.
        currentCall = ApiClient.getInstance().postBuilderWithTimeout(requestBuilder, UrlManager.Companion.getInstance().getBaseUrl() + "/v1/tts", body, 30000L);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call ends nothing and leaves the listener alone, since a newer
                // request or a stop has taken over; any other failure ends the turn.
                if (call.isCanceled()) return;
                speakEnd(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed even on this early return so the connection is released.
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                try {
                    String contentType = response.body().contentType().toString();
                    // A JSON body signals an error instead of audio. The contains check also
                    // accepts a type with parameters, such as "application/json; charset=utf-8".
                    if (TextUtils.equals("application/json", contentType)
                            || contentType.contains("application/json")) {

                        String json = response.body().string();
                        String errorCode = JsonUtils.parseString(json, "error_code");
                        // Only this error code gets a user-visible message, the text-too-long
                        // toast. It is posted to the main looper because OkHttp runs enqueue
                        // callbacks on a worker thread; any other JSON body ends the turn
                        // silently.
                        if (TextUtils.equals("421009", errorCode)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.text_too_long_to_read);
                                }
                            });
                        }
                        speakEnd(listener);
                    } else {
                        // Any non-JSON body is treated as the audio itself and read fully into
                        // memory.
                        byte[] stream = response.body().bytes();
                        playAudio(stream, listener);
                    }
                } catch (Exception e) {
                    // Any exception while reading the body, including a missing content type,
                    // still ends the turn and completes the listener.
                    SpeakerAssistant.speakEnd();
                    if (listener != null) {
                        listener.onCompleted();
                    }
                    e.printStackTrace();
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Writes the bytes to out.wav in the external cache directory, overwriting the previous clip,
     * then plays that file. prepare runs synchronously on the calling thread.
     */
    private void playAudio(byte[] audioData, final SynthesizerListener listener) {
        try {
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            File file = new File(AppInitializer.getContext().getExternalCacheDir(), "out.wav");
            FileOutputStream os = new FileOutputStream(file);
            os.write(audioData);
            os.flush();
            os.close();

            // reset returns the player to the idle state, so setDataSource is legal again after an
            // earlier clip.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    SpeakerAssistant.speakEnd();
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    SpeakerAssistant.speakEnd();
                    if (listener != null) {
                        listener.onCompleted();
                    }
                    return false;
                }
            });
        } catch (Throwable e) {
            SpeakerAssistant.speakEnd();
            if (listener != null) {
                listener.onCompleted();
            }
            e.printStackTrace();
        }
    }

    /**
     * Unlike SpeakerAssistant.speakEnd, this swallows any exception from the interpreter,
     * including a missing recognizer, so the listener is still completed.
     */
    private static void speakEnd(SynthesizerListener listener) {
        try {
            // A running replay is cleared and reported as finished; otherwise the live recognition
            // session is told that speaking has ended.
            if (EvvaBex.getInstance().isReplaySpeakIsStart()) {
                EvvaBex.getInstance().setReplaySpeakIsStart(false);
                EvvaBex.getInstance().getInterpreterListener().onReplayStatus(AppConstant.REPLAY_END);
            } else {
                EvvaBex.getInstance().getRecognizer().updateRealtimeAsrSessionStatus(AppConstant.STATUS_SPEAK_END);
            }
        } catch (Exception ignored) {
        }
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void sayText() {

    }

    @Override
    public void updateSpeed() {
    }

    /**
     * Scales the timeout by character count. In alternate mode it is the base timeout plus length
     * times the per-word setting; otherwise it is length times the per-word setting alone. For
     * example, 20 characters at 150 per word gives base + 3000, or just 3000. Null or blank text
     * keeps the previous value.
     */
    private void setSpeakingTimeoutTime(String text) {
        if (text == null || text.trim().equals("")) {
            return;
        }
        int speakPerWordTimeout = AppSettings.getInt("speak_per_word_timeout");
        if (EvvaBex.getInstance().getInterpreterMode() == AppConstant.INTERPRETER_ALTERNATE) {
            speakTimeout = AppSettings.getLong("speak_base_timeout");
            speakTimeout += text.length() * speakPerWordTimeout;
        } else {
            speakTimeout = text.length() * speakPerWordTimeout;
        }
    }

    /**
     * Cancels the pending request first so its callback is dropped, then stops any clip still
     * playing; the player itself is kept for reuse.
     */
    @Override
    public void stopSpeaking() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    }

    @Override
    public void destory() {
        stopSpeaking();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * These shortcuts pass a fixed locale tag as the lang field instead of a looked-up accent.
     */
    public void requestEnUSSynthesize(String text, SynthesizerListener listener) {
        requestVoice(text, "en-US", listener);
    }

    public void requestEnGbSynthesize(String text, SynthesizerListener listener) {
        requestVoice(text, "en-GB", listener);
    }

    public void requestJPSynthesize(String text, SynthesizerListener listener) {
        requestVoice(text, "ja-JP", listener);
    }

    public void requestKRSynthesize(String text, SynthesizerListener listener) {
        requestVoice(text, "ko-KR", listener);
    }

}
