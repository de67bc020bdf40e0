/*
 * Plays queued interpreter text aloud and decides when speech is finished, so that speech
 * recognition can resume or a replay can be reported as ended. sayText takes one SpeakText from
 * the interpreter's SpeakQueue per call. For "zh-CN", "en-US" and "ja-JP" it first tries
 * EggTtsSpeaker and otherwise hands the text to MicrosoftTtsSpeaker. The iFlytek SpeechSynthesizer
 * is configured in the constructor's init callback and is used directly by the sayText(Context,
 * String, listener) overload. The isSpeaking, speakStartTime, speakProgress and speakTimeout
 * fields are shared by sayText and the synthesizer callbacks to judge whether speech succeeded,
 * finished or timed out.
 */
package com.evvabex.activity.interpreter.speaker;

import static com.evvabex.activity.common.AppConstant.INTERPRETER_ALTERNATE;
import static com.evvabex.activity.common.AppConstant.INTERPRETER_SIMULTANEOUS;
import static com.evvabex.activity.common.AppConstant.NULL_RECOGNITION;
import static com.evvabex.activity.common.AppConstant.REPLAY_END;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.entity.SpeakText;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.queue.SpeakQueue;
import com.evvabex.activity.interpreter.recognizer.AsrRecognizer;
import com.evvabex.activity.utils.Logger;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

public class XunfeiTtsSpeaker extends TtsSpeaker {

    private Context context;

    private SpeechSynthesizer speechSynthesizer;
    private MicrosoftTtsSpeaker microsoftTtsSpeaker;
    private EggTtsSpeaker eggTtsSpeaker;

    private String zhVoicer;

    /**
     * Clip most recently taken from the queue; it may be null when the queue handed back null.
     */
    private SpeakText speakText = null;
    private int speakProgress = 0;

    /**
     * Allowed wait in milliseconds before a clip that is still below the progress milestone is
     * treated as failed. setSpeakingTimeoutTime recomputes it for each clip.
     */
    private long speakTimeout = AppSettings.getLong("speak_base_timeout");
    private long speakStartTime = 0;
    private long speakWaitingTime = 0;

    /**
     * Progress value reported by the synthesizer at or above which a clip counts as spoken, so
     * recognition can restart before playback fully ends.
     */
    private int speakProcessMillestone = AppSettings.getInt("speak_progress_milestone"); //current speak success once progress reaches it
    private long alternateStartSpeakTime = 0;

    @Override
    public void updateSpeed(){
        if (null == speechSynthesizer) {
            return;
        }
        speechSynthesizer.setParameter("speed", AppSettings.getString("tts_speed"));
    }

    @Override
    public void setZHVoicer(String accent){
        if(TextUtils.equals(AppConstant.ZH_SICHUAN, accent)){
            zhVoicer = "xiaorong";
        } else if(TextUtils.equals(AppConstant.ZH_HENAN, accent)) {
            zhVoicer = "xiaokun";
        } else if (TextUtils.equals(AppConstant.ZH_YUEYU, accent)){
            zhVoicer = "xiaomei";
        } else {
            zhVoicer = AppSettings.getString("tts_zh_voicer");
        }
    }


    /**
     * Tracks iFlytek playback progress and decides when control returns to recognition: on
     * reaching the milestone, on timing out before it, or on completion.
     */
    private SynthesizerListener synthesizerListener = new SynthesizerListener(){
        @Override
        public void onSpeakBegin() {

            // Restarts the timeout clock at real playback start, so time spent waiting in the
            // engine before this point is not counted.
            speakProgress = 0;
            speakWaitingTime = 0;
            speakStartTime = System.currentTimeMillis();

            isSpeaking = true;
        }

        @Override
        public void onSpeakPaused() {
            // A pause before the milestone that has lasted past the timeout is treated as a failed
            // clip; any other pause is resumed at once.
            speakWaitingTime = System.currentTimeMillis() - speakStartTime;
            if(speakProgress < speakProcessMillestone && speakWaitingTime > speakTimeout) { // still waiting to speak after speakTimeout
                isSpeaking = false;
                // Recognizers restart only when ASR is running in alternate or simultaneous
                // interpreting mode.
                if(EvvaBex.getInstance().isAsrIsStart() &&
                        (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE ||
                                EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_SIMULTANEOUS)) {
                    Logger.d("send message: start recognizers at onSpeakPaused");
                    EvvaBex.getInstance().startRecognizers();
                }
                // With no ASR running and recognition mode NULL_RECOGNITION, nothing will restart
                // on its own, so the speaking cycle is closed explicitly.
                if(!EvvaBex.getInstance().isAsrIsStart() && 
                        EvvaBex.getInstance().getSpeechRecognitionMode() == NULL_RECOGNITION){
                    SpeakerAssistant.speakEnd();
                }
                // Clears the replay flag before notifying, so the listener sees the replay as
                // already over.
                if(EvvaBex.getInstance().isReplaySpeakIsStart()){
                    EvvaBex.getInstance().setReplaySpeakIsStart(false);
                    EvvaBex.getInstance().getInterpreterListener().onReplayStatus(REPLAY_END);
                }
            } else {
                speechSynthesizer.resumeSpeaking();
            }
        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {

            // Progress and elapsed time are updated together so the two checks below use the same
            // snapshot. Because their milestone conditions are opposite, at most one of them runs
            // per callback.
            speakWaitingTime = System.currentTimeMillis() - speakStartTime;
            speakProgress = progress;
            if(speakProgress >= speakProcessMillestone) { // speak success
                isSpeaking = false;
                if(EvvaBex.getInstance().isAsrIsStart() &&
                        (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE ||
                                EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_SIMULTANEOUS)) {
                    EvvaBex.getInstance().startRecognizers();
                }
                if(EvvaBex.getInstance().isReplaySpeakIsStart()){
                    EvvaBex.getInstance().setReplaySpeakIsStart(false);
                    EvvaBex.getInstance().getInterpreterListener().onReplayStatus(REPLAY_END);
                }
            }

            // Example with a milestone of 50 and a timeout of 3000 ms: progress 20 reported 3500
            // ms after the start takes this branch and gives up on the clip.
            if(speakProgress < speakProcessMillestone && speakWaitingTime > speakTimeout) { // still waiting to speak after speakTimeout
                isSpeaking = false;
                if(EvvaBex.getInstance().isAsrIsStart() &&
                        (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE ||
                                EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_SIMULTANEOUS)) {
                    Logger.d("send message: start recognizers at onSpeakProgress");
                    EvvaBex.getInstance().startRecognizers();
                }
                if(!EvvaBex.getInstance().isAsrIsStart() && 
                        EvvaBex.getInstance().getSpeechRecognitionMode() == NULL_RECOGNITION){
                    SpeakerAssistant.speakEnd();
                }
                if(EvvaBex.getInstance().isReplaySpeakIsStart()){
                    EvvaBex.getInstance().setReplaySpeakIsStart(false);
                    EvvaBex.getInstance().getInterpreterListener().onReplayStatus(REPLAY_END);
                }
            }

        }

        @Override
        public void onCompleted(SpeechError error) {
            // The SpeechError is not inspected, so successful and failed syntheses take the same
            // path.
            isSpeaking = false;
            if(EvvaBex.getInstance().isAsrIsStart() &&
                    (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE ||
                            EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_SIMULTANEOUS)) {
                EvvaBex.getInstance().startRecognizers();
            }
            if(!EvvaBex.getInstance().isAsrIsStart() && 
                    EvvaBex.getInstance().getSpeechRecognitionMode() == NULL_RECOGNITION){
                SpeakerAssistant.speakEnd();
            }
            if(EvvaBex.getInstance().isReplaySpeakIsStart()){
                EvvaBex.getInstance().setReplaySpeakIsStart(false);
                EvvaBex.getInstance().getInterpreterListener().onReplayStatus(REPLAY_END);
            }
            Logger.d("send message: start recognizers at onCompleted");
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * The timeout grows with character count, not word count. Example with a base of 2000 ms and
     * 200 ms per character: "hello" gives 2000 + 5 × 200 = 3000 ms in alternate mode and 1000 ms
     * in any other mode. Null or blank text leaves the previous value in place.
     */
    private void setSpeakingTimeoutTime(String speakText){

        if(speakText != null && !speakText.trim().equals("")) {
            int speakPerWordtime = AppSettings.getInt("speak_per_word_timeout");
            if (EvvaBex.getInstance().getInterpreterMode() == AppConstant.INTERPRETER_ALTERNATE) {
                speakTimeout = AppSettings.getLong("speak_base_timeout");
                speakTimeout += speakText.length() * speakPerWordtime;
            } else {
                speakTimeout = speakText.length() * speakPerWordtime;
            }
        }
    }

    @Override
    public void destory(){
        if(null != speechSynthesizer){
            speechSynthesizer.destroy();
        }
    }

    @Override
    public void resetSpeaker(){
        // Until setSpeakingTimeoutTime runs again, a clip below the milestone counts as timed out
        // at the next check made after any time has passed.
        speakTimeout = 0;
    }

    @Override
    public synchronized void sayText() {

        long currentTime = 0;
        EvvaBex interpreter = EvvaBex.getInstance();
        SpeakQueue speakQueue = interpreter.getSpeakQueue();

        // While a clip is playing, the queue is left alone; the call only checks whether the clip
        // has waited too long.
        if(isSpeaking) {
            currentTime = System.currentTimeMillis();
            speakWaitingTime = currentTime - speakStartTime;
            if(speakProgress < speakProcessMillestone && speakWaitingTime > speakTimeout) {
                isSpeaking = false;
                if(EvvaBex.getInstance().isAsrIsStart() &&
                        (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE ||
                                EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_SIMULTANEOUS)) {
                    EvvaBex.getInstance().startRecognizers();
                    // In this path, a replay is reported as ended only when ASR is running in
                    // alternate or simultaneous mode.
                    if(interpreter.isReplaySpeakIsStart()){
                        interpreter.setReplaySpeakIsStart(false);
                        interpreter.getInterpreterListener().onReplayStatus(REPLAY_END);
                    }
                }
            }
            return;
        }

        if(speakQueue.isEmpty()) {
            return;
        }

        // poll removes the clip even if it is then skipped, so a skipped clip is never retried.
        speakText = speakQueue.poll();

        // Null, blank or muted clips are not spoken here. With ASR running in alternate or
        // simultaneous mode, a replay in progress is ended and execution continues below;
        // otherwise the method returns. In mute mode outside a replay, the realtime session is
        // marked as speak-ended before returning; a muted clip asked for by a replay is spoken.
        if (null == speakText || speakText.getText().trim().equalsIgnoreCase("") || EvvaBex.getInstance().isMuteMode(speakText.isAsrRecognizer())) {
            isSpeaking = false;
            if (EvvaBex.getInstance().isAsrIsStart() && (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE ||
                    EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_SIMULTANEOUS)) {
                if(interpreter.isReplaySpeakIsStart()) {
                    interpreter.setReplaySpeakIsStart(false);
                    interpreter.getInterpreterListener().onReplayStatus(REPLAY_END);
                } else {
                    return;
                }
            } else if (null != speakText && EvvaBex.getInstance().isMuteMode(speakText.isAsrRecognizer())){
                if(!(EvvaBex.getInstance().isReplaySpeakIsStart())) {
                    AsrRecognizer recognizer = EvvaBex.getInstance().getRecognizer();
                    if(recognizer != null){
                        recognizer.updateRealtimeAsrSessionStatus(AppConstant.STATUS_SPEAK_END);
                    }
                    return;
                }
            } else {
                return;
            }
        }

        // Tells the realtime ASR session that speech input ended (alternate mode, no replay) or
        // that it should wait during a replay. Exceptions from a missing recognizer are swallowed
        // so playback still starts.
        try {
            if (EvvaBex.getInstance().getInterpreterMode() == INTERPRETER_ALTERNATE && (!EvvaBex.getInstance().isReplaySpeakIsStart())) {
                EvvaBex.getInstance().getRecognizer().updateRealtimeAsrSessionStatus(AppConstant.STATUS_SPEECH_END);
            } else if (EvvaBex.getInstance().isReplaySpeakIsStart()){
                EvvaBex.getInstance().getRecognizer().updateRealtimeAsrSessionStatus(AppConstant.STATUS_WAITING_SPEECH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before any engine starts, so a concurrent or repeated call goes to the timeout check
        // instead of starting a second clip.
        isSpeaking = true;

        setSpeakingTimeoutTime(speakText.getText());

        speakProgress = 0;
        speakWaitingTime = 0;
        speakStartTime = System.currentTimeMillis();
        // Created on first use and kept for later clips and for stopSpeaking.
        if(eggTtsSpeaker == null){
            eggTtsSpeaker = new EggTtsSpeaker();
        }
        // For the three supported locales the Egg speaker is tried first; a true result means it
        // took the clip, and the Microsoft fallback is skipped.
        if(TextUtils.equals(speakText.getTts_value(),"zh-CN")){
            if (eggTtsSpeaker.ReadOutZH(context, speakText.getText())) {
                // Adds 10 s of slack to this clip's timeout, for example 3000 ms becomes 13000 ms.
                speakTimeout = speakTimeout + 10 * 1000;
                return;
            }
        } else if(TextUtils.equals(speakText.getTts_value(),"en-US")){
            if (eggTtsSpeaker.ReadOutEN(context, speakText.getText())) {
                speakTimeout = speakTimeout + 10 * 1000;
                return;
            }
        }else if(TextUtils.equals(speakText.getTts_value(),"ja-JP")){
            if (eggTtsSpeaker.ReadOutJP(context, speakText.getText())){
                speakTimeout = speakTimeout + 10 * 1000;
                return;
            }
        }

        // Reached for any other locale, or when the Egg speaker returns false.
        microsoftTtsSpeaker.requestVoice(speakText.getText(), speakText.getTts_value(), null);
    }

    @Override
    public void stopSpeaking() {
        isSpeaking = false;
        if(speechSynthesizer.isSpeaking()){
            speechSynthesizer.stopSpeaking();
        }
        microsoftTtsSpeaker.stopSpeaking();
        if(eggTtsSpeaker != null){
            eggTtsSpeaker.stopSpeaking();
        }
        if(EvvaBex.getInstance().isReplaySpeakIsStart()){
            EvvaBex.getInstance().setReplaySpeakIsStart(false);
            EvvaBex.getInstance().getInterpreterListener().onReplayStatus(REPLAY_END);
        }
    }
    
    /**
     * The constructor needs the synthesizer in place before any other method runs. Voice
     * parameters are applied asynchronously in onInit, so calls made before initialization
     * finishes use engine defaults.
     */
    public XunfeiTtsSpeaker(Context context) {
        // 应用程序入口处调用,避免手机内存过小，杀死后台进程后通过历史intent进入Activity造成SpeechUtility对象为null
        // 设置你申请的应用appid
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
        this.context = context;
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
            @Override
            public void onInit(int code) {

                try {
                    // 0 means the engine initialized successfully
                    if (code == 0 && speechSynthesizer != null && synthesizerListener != null) {
                        // Reads the stored accent so the voice chosen by setZHVoicer is the one
                        // configured.
                        setZHVoicer(AppSettings.getString("zhAccent"));
                        speechSynthesizer.setParameter("voice_name", zhVoicer);
                        speechSynthesizer.setParameter("speed", AppSettings.getString("tts_speed"));
                        speechSynthesizer.setParameter("pitch", AppSettings.getString("tts_pitch"));
                        speechSynthesizer.setParameter("volume", AppSettings.getString("tts_volume"));
                        speechSynthesizer.setParameter("engine_type", "cloud");
                        speechSynthesizer.setParameter("tts_buffer_time", AppSettings.getString("tts_buffer_time"));
                    }
                } catch (Exception e){

                }

            }
        });
        // Created after the synthesizer; sayText and stopSpeaking use it without a null check.
        microsoftTtsSpeaker = new MicrosoftTtsSpeaker(this.context);
    }

    /**
     * A standalone speaking path for a caller-supplied listener. It does not touch the SpeakQueue,
     * isSpeaking or the timeout fields, and empty or null text is ignored.
     */
    public void sayText(Context context, String text, final com.evvabex.activity.interpreter.Listener.SynthesizerListener listener) {
        if (!TextUtils.isEmpty(text)) {
            if (speechSynthesizer == null) {
                // 应用程序初始化
                SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
                // Created without an init listener, so zhVoicer is never applied here; the voice
                // is set for each call below instead.
                speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
                // 设置语速
                speechSynthesizer.setParameter("speed", AppSettings.getString("tts_speed"));
                // 设置音调
                speechSynthesizer.setParameter("pitch", AppSettings.getString("tts_pitch"));
                // 设置音量
                speechSynthesizer.setParameter("volume", AppSettings.getString("tts_volume"));
                // 设置引擎
                speechSynthesizer.setParameter("engine_type", "cloud");
                speechSynthesizer.setParameter("tts_buffer_time", AppSettings.getString("tts_buffer_time"));
            }

            // Text containing any character in U+4E00–U+9FAF (CJK ideographs) is spoken by
            // iFlytek; all other text goes to the Microsoft speaker.
            if (text.matches(".*[\u4E00-\u9FAF].*")) {
                // 设置声音
                speechSynthesizer.setParameter("voice_name", AppSettings.getString("tts_zh_voicer"));
                // Only begin and completion are forwarded to the caller's listener, and completion
                // is forwarded whether or not an error occurred.
                speechSynthesizer.startSpeaking(text, new SynthesizerListener() {
                    @Override
                    public void onSpeakBegin() {
                        if (listener != null) {
                            listener.onSpeakBegin();
                        }
                    }

                    @Override
                    public void onSpeakPaused() {

                    }

                    @Override
                    public void onSpeakResumed() {

                    }

                    @Override
                    public void onSpeakProgress(int progress, int beginPos, int endPos) {

                    }

                    @Override
                    public void onCompleted(SpeechError error) {
                        if (listener != null) {
                            listener.onCompleted();
                        }
                    }

                    @Override
                    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

                    }

                    @Override
                    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

                    }
                });
            } else {
                // An empty language string is passed because this path has no SpeakText carrying a
                // TTS locale.
                microsoftTtsSpeaker.requestVoice(text, "", listener);
            }
        }
    }
}
