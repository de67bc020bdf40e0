/*
 * Streams recorded audio over a WebSocket client and turns the service's JSON replies, each
 * holding recognized text and its translation, into results committed through the base class.
 * Incoming fragments are joined into one pending receive. Depending on the recognition mode, it is
 * committed after every message or when the socket closes. Starting while a socket is still open
 * closes it and sets a flag so that the close callback opens the new session. Stopping sends an
 * end message, or closes the socket outright when recognition is cancelled.
 */
package com.evvabex.activity.interpreter.recognizer;

import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.websocket.WebSocketUiListenter;
import com.evvabex.activity.interpreter.websocket.WebsocketClient;
import com.evvabex.activity.utils.Logger;
import com.google.gson.Gson;

import okio.ByteString;

public class CaiyunxiaoyiAsrRecogninzer extends AsrRecognizer {
    private WebsocketClient dataClient = null;
    /**
     * Text and translation accumulated since the last commit. It is replaced by an empty receive
     * after each commit, on a cancel, and when a session starts.
     */
    private CaiyunxiaoyiReceive allReceive;
    /**
     * Set when a start had to close an open socket. The close callback then starts the session and
     * clears it.
     */
    private boolean needStartUp = false;
    private String asrRecognizerLanguage;
    /**
     * Punctuation option sent on connect. It is reset to 0 when recording stops.
     */
    private int includeRecognizing = 0;

    public CaiyunxiaoyiAsrRecogninzer() {
        dataClient = new WebsocketClient(new WebSocketUiListenter() {
            @Override
            public void onClosed(int code, String reason) {
                Logger.d("Caiyunxiaoyi onClosed " + EvvaBex.getInstance().getSpeechRecognitionMode());
                // On a cancel, pending text is dropped and the mode goes back to NULL_RECOGNITION.
                // Otherwise, any pending translation is committed before a deferred start runs.
                if (EvvaBex.getInstance().getSpeechRecognitionMode() == AppConstant.CANCEL_RECOGNITION) {
                    allReceive = new CaiyunxiaoyiReceive();
                    EvvaBex.getInstance().setSpeechRecognitionMode(AppConstant.NULL_RECOGNITION);
                } else {
                    if (!TextUtils.isEmpty(allReceive.getTarget()))
                        writerRecogninzer(allReceive);
                }
                isStart = false;
                if (needStartUp) {
                    startRecordingSession();
                    needStartUp = false;
                }
            }

            @Override
            public void onMessage(String text) {
                Logger.d("Caiyunxiaoyi onMessage Receiving: " + EvvaBex.getInstance().getSpeechRecognitionMode() + text);
                Gson gson = new Gson();
                try {
                    CaiyunxiaoyiReceive receive = gson.fromJson(text, CaiyunxiaoyiReceive.class);
                    // In recognition-only mode, each parsed reply goes straight to the listener,
                    // and nothing is accumulated or committed.
                    if (EvvaBex.getInstance().isOnlyRecognizing()) {
                        EvvaBex.getInstance().getInterpreterListener().onAsrResult(receive);
                        return;
                    }
                    splicingReceive(receive);
                    // In single mode, fragments only accumulate here and are committed in
                    // onClosed. Other modes commit the accumulated receive at once, except cancel
                    // mode, which discards it.
                    if (EvvaBex.getInstance().getSpeechRecognitionMode() != AppConstant.SINGLE_RECOGNITION) {
                        if (EvvaBex.getInstance().getSpeechRecognitionMode() != AppConstant.CANCEL_RECOGNITION)
                            writerRecogninzer(allReceive);
                        else
                            allReceive = new CaiyunxiaoyiReceive();
                    }
                } catch (Exception e) {
                    // Any failure while parsing or committing is logged with the raw text, and the
                    // message is skipped.
                    e.printStackTrace();
                    Logger.i("Caiyunxiaoyi Receiving: " + text);
                }
            }
        });
    }

    public void startRecognizing(String language) {
        asrRecognizerLanguage = language;
        startRecognizing();
    }

    public void startRecognizing(String language, int punctuation) {
        includeRecognizing = punctuation;
        startRecognizing(language);
    }


    private void connect(String terminal_code) {
        if (dataClient == null)
            return;
        dataClient.startRequest(terminal_code, asrRecognizerLanguage, includeRecognizing);
    }

    public void closeSocket() {
        Logger.d("[Caiyunxiaoyi]stopSession - ");
        if (dataClient != null) {
            dataClient.closeWebSocket();
        }
    }

    public void restartRecognizer() {
        closeSocket();
        // a new session is started once the socket reports it has closed
        needStartUp = true;
    }

    @Override
    public synchronized void startRecordingSession() {
        Logger.d("[Caiyunxiaoyi] start recording - " + System.currentTimeMillis());
        allReceive = new CaiyunxiaoyiReceive();
        // An open socket means the previous session is still live. The start is deferred to
        // onClosed, and this call returns without connecting.
        if (dataClient != null && dataClient.getsWebSocket() != null) {
            Logger.d("[Caiyunxiaoyi] start - restartRecognizer");
            restartRecognizer();
            return;
        } else if (dataClient == null) {
            return;
        }
        isStart = true;
        connect("YOUR_TERMINAL_CODE");
        Logger.d("[Caiyunxiaoyi] start - no need re-new dataclient at startRecordingSession");
        EvvaBex evvaBex = EvvaBex.getInstance();
        // The waiting status is not reported while a replay or feedback is active. In alternate
        // mode, it is reported only when no speech is queued and nothing is being spoken.
        if (evvaBex.isReplaySpeakIsStart() || evvaBex.isInFeedbackMode()) {
            return;
        }
        if (evvaBex.getInterpreterMode() == AppConstant.INTERPRETER_ALTERNATE) {
            if (evvaBex.getSpeechQueue().isEmpty() && !evvaBex.getSpeaker().isSpeaking()) {
                updateRealtimeAsrSessionStatus(AppConstant.STATUS_WAITING_SPEECH);
            }
        } else {
            updateRealtimeAsrSessionStatus(AppConstant.STATUS_WAITING_SPEECH);
        }
    }

    @Override
    public synchronized void stopRecordingSession() {
        isStart = false;
        asrRecognizerLanguage = null;
        includeRecognizing = 0;
        if (dataClient == null)
            return;
        Logger.d("[Caiyunxiaoyi] stop recording - " + System.currentTimeMillis());
        // A normal stop sends the end text and leaves the socket open for further replies. A
        // cancelled stop closes the socket at once.
        if (EvvaBex.getInstance().getSpeechRecognitionMode() != AppConstant.CANCEL_RECOGNITION) {
            dataClient.sendMessage("end_websocket");
        } else {
            closeSocket();
        }
    }

    public void writerRecogninzer(CaiyunxiaoyiReceive caiyunxiaoyiReceive) {
        Logger.d("writerRecogninzer 1");
        if (caiyunxiaoyiReceive == null) {
            Logger.d("writerRecogninzer caiyunxiaoyiReceive");
            return;
        }
        // A final result closes the socket unless ASR is flagged as still running.
        if (caiyunxiaoyiReceive.isEnd()) {
            if (!EvvaBex.getInstance().isAsrIsStart()) {
                Logger.d("[Caiyunxiaoyi] end_websocket");
                closeSocket();
            }
        }
        // The recorder keeps running in mute mode and in simultaneous mode. Otherwise it is paused
        // before the result is handled.
        if (EvvaBex.getInstance().isVoiceTransMuteMode()
                || EvvaBex.getInstance().getInterpreterMode() == AppConstant.INTERPRETER_SIMULTANEOUS) {
        } else {
            EvvaBex.getInstance().pauseRecorder();
        }
        EvvaBex interpreter = EvvaBex.getInstance();
        if (interpreter == null) {
            return;
        }
        // While replay, playback or feedback is active, the method returns before allReceive is
        // reset. The pending text is then carried into the next commit.
        if (interpreter.isReplaySpeakIsStart() || null == interpreter.getSpeaker()) {
            return;
        }
        if (interpreter.getSpeaker().isSpeaking() || interpreter.isInFeedbackMode()) {
            return;
        }
        updateStartTimestamp();
        if (EvvaBex.getInstance().getInterpreterMode() == AppConstant.INTERPRETER_ALTERNATE
                && !EvvaBex.getInstance().isVoiceTransMuteMode()) {
            updateRealtimeAsrSessionStatus(AppConstant.STATUS_SPEECH_END);
        }

        try {
            String text = caiyunxiaoyiReceive.getText();
            Logger.d("Caiyunxiaoyi writerRecogninzer :" + text);
            updateRealtimeAsrWords(text, null);
            // The timestamp is refreshed right before committing, so session matching uses the
            // commit time rather than the recording start.
            updateStartTimestamp();
            // Exceptions from the commit are caught, so the pending receive is still cleared
            // below.
            commitTranslateResult(caiyunxiaoyiReceive, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        allReceive = new CaiyunxiaoyiReceive();
    }

    /**
     * 拼接接收的所有句子
     */
    private void splicingReceive(CaiyunxiaoyiReceive receive) {
        // The first fragment with a translation becomes the pending receive itself, and later ones
        // append their text and translation. For example, pending "Good " plus fragment "day"
        // gives "Good day". A fragment without a translation adds nothing but can still mark the
        // end.
        if (receive == null || allReceive == null) {
            return;
        }
        if (!TextUtils.isEmpty(receive.getTarget())) {
            if (TextUtils.isEmpty(allReceive.getTarget())) {
                allReceive = receive;
                if (EvvaBex.getInstance().getSpeechRecognitionMode() == AppConstant.SINGLE_RECOGNITION) {
                    EvvaBex.getInstance().getInterpreterListener().onAsrStatus("xunfei", AppConstant.STATUS_FIRST_RESULT);
                }
            } else {
                allReceive.setText(allReceive.getText() + receive.getText());
                allReceive.setTarget(allReceive.getTarget() + receive.getTarget());
            }
        }
        if (receive.isEnd()) {
            allReceive.setEnd(true);
        }
    }

    @Override
    public void writeAudioData(byte[] buffer, int offset, int length) {
        if (dataClient == null)
            return;
        // Bytes are sent from index 0 of the buffer for the given length, and each chunk reports
        // STATUS_SPEECH_START to the listener.
        dataClient.sendMessage(ByteString.of(buffer, 0, length));
        updateRealtimeAsrSessionStatus(AppConstant.STATUS_SPEECH_START);
    }

    @Override
    public void writeAudioFileData(String tmpAudioFile) {

    }

    @Override
    public void notifyCommitAsrResult() {

    }

}
