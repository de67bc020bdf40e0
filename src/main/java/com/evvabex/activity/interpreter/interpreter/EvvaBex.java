/*
 * Keeps one process-wide object that ties together audio capture, speech recognition, speech
 * output, text translation, document translation and the settings these paths read. launch must
 * run first, because it stores the context and listener, loads cached preferences into
 * AppSettings, builds the recognizer, recorder and speaker, registers the headset receiver and
 * then starts the observer; many later calls dereference those fields. Captured audio flows from
 * the Recorder callback straight into the recognizer, text to speak is offered to the SpeakQueue,
 * and documents are tracked in the DocQueue by queue id or server id while Translator callbacks
 * and CTimer polls update them. destory tears the object down so the next getInstance builds a
 * fresh one.
 */
package com.evvabex.activity.interpreter.interpreter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.evvabex.activity.broadcastreceiver.HeadsetReceiver;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.Listener.SolmeTiaListener;
import com.evvabex.activity.interpreter.Listener.InterpreterListener;
import com.evvabex.activity.interpreter.Listener.InterpreterObserver;
import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive;
import com.evvabex.activity.interpreter.entity.SpeakText;
import com.evvabex.activity.interpreter.feedback.TranslationFeedback;
import com.evvabex.activity.interpreter.queue.DocQueue;
import com.evvabex.activity.interpreter.queue.SpeakQueue;
import com.evvabex.activity.interpreter.queue.SpeechQueue;
import com.evvabex.activity.interpreter.recognizer.AsrRecognizer;
import com.evvabex.activity.interpreter.recognizer.CaiyunxiaoyiAsrRecogninzer;
import com.evvabex.activity.interpreter.record.Recorder;
import com.evvabex.activity.interpreter.session.Doc;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.interpreter.speaker.TtsSpeaker;
import com.evvabex.activity.interpreter.speaker.XunfeiTtsSpeaker;
import com.evvabex.activity.interpreter.thread.CTimer;
import com.evvabex.activity.interpreter.translator.DocTranslateCallback;
import com.evvabex.activity.interpreter.translator.QueryDocTranslateStatusCallback;
import com.evvabex.activity.interpreter.translator.TextTranslateCallback;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.Ao3HostManager;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;

import app.core.AppInitializer;
import app.dictionary.LingoDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Flags live in two places: fields here hold per-session state, while AppSettings plus the default
 * SharedPreferences hold values that must survive a restart and are reloaded by launch.
 */
public class EvvaBex {
    /**
     * Set by launch from SdkUtil's default preferences and handed to
     * AppSettings.loadFromPreferences; it stays null until launch runs.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Created lazily by getInstance and set back to null by destory, after which getInstance
     * builds a new object with new, empty queues.
     */
    private static EvvaBex instance;
    /**
     * Starts as the AppInitializer context and is replaced by the context passed to launch;
     * permission checks, Bluetooth SCO calls and the AudioManager lookup use it.
     */
    private Context context;
    /**
     * isMuteMode() compares this value case-insensitively with "text" and "voice"; any other value
     * makes that method report not muted.
     */
    private String transScene ="text"; //text 文字翻译, voice 语音翻译
    private InterpreterObserver interpreterObserver;
    private InterpreterListener interpreterListener;
    private SolmeTiaListener solmeTiaListener;
    /**
     * Replaced by updateLanguageMode even when no recognizer exists yet, and passed to the
     * recognizer when recognition starts.
     */
    private String transLanguageMode = AppConstant.LANG_AUTO;//当前设置为自动检测模式
    /**
     * Changed through updateInterpreterMode, which refuses INTERPRETER_SIMULTANEOUS while the
     * headset receiver reports HEADSET_OUT.
     */
    private int interpreterMode = AppConstant.INTERPRETER_ALTERNATE; //口译模式 连续交传 /交替交传
    /**
     * updateLanguageMode sets this when recognition starts; stopRecognizers() resets it to
     * NULL_RECOGNITION, and stopRecognizers(int) writes whatever value it is given.
     */
    private int speechRecognitionMode = AppConstant.NULL_RECOGNITION; //识别模式

    private boolean onlyRecognizing = false;
    private String netRange = AppConstant.CHINA_NET; // 服务网络（国内/国际）
    private int premiumModelTranslateRemain = 0;
    private int freeTranslateRemain = 0;
    /**
     * getPointWebRemain derives its value from this count by integer division.
     */
    private int pointRemain = 0;
    private SpeechQueue speechQueue;
    private SpeakQueue speakQueue;
    private DocQueue docQueue;
    /**
     * Set true by updateLanguageMode before recognition starts and false near the end of
     * stopRecognizers.
     */
    private boolean asrIsStart = false;
    /**
     * Set true by speakText; within this class only the setter clears it.
     */
    private boolean replaySpeakIsStart = false;

    private boolean isInFeedbackMode = false; //是否在评价模式

    /**
     * Null until initReceiver runs from launch; setHeadsetStatus, getHeadsetStatus,
     * updateInterpreterMode and unregisterHeadsetReceiver all dereference it.
     */
    private HeadsetReceiver headsetReceiver;

    private String languageMode;

    //语音识别引擎
    private CaiyunxiaoyiAsrRecogninzer dalvodexAsrRecogninzer;
    /**
     * Built together with the recognizer in initAsrRecognizers; its listener forwards each
     * captured buffer to that recognizer.
     */
    private Recorder recorder;
    //讯飞Tts引擎
    private TtsSpeaker speaker;

    /**
     * Private so callers go through getInstance. The three queues are created here rather than in
     * launch, so they already exist before launch is called.
     */
    private EvvaBex() {
        speechQueue = new SpeechQueue();
        speakQueue = new SpeakQueue();
        docQueue = new DocQueue();
        context = AppInitializer.getContext();
        new AppSettings();
    }

    /**
     * Unregisters the headset receiver, releases the speaker, empties the speech and speak queues,
     * stops recording and recognition, drops both listeners and clears the singleton, then deletes
     * the pcm and spx cache folders. Any exception is swallowed, so a step that throws skips every
     * later step inside the try, including the folder deletion.
     */
    public static void destory() {
        try {
            if (instance.context != null) {
                unregisterHeadsetReceiver(instance.context);
            }
            // 释放服务
            if (instance != null) {
                instance.getSpeaker().destory();
                instance.getSpeechQueue().clear();
                instance.getSpeakQueue().clear();
                // Runs before instance is set to null, because stopRecognizers reaches the
                // recognizer through getInstance(); once instance is null that call would build a
                // new object instead.
                instance.stopRecognizers();
                instance.interpreterObserver = null;
                instance.interpreterListener = null;
                instance = null;
            }
            //释放缓存目录
            SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/xiaoyi/pcm/"));
            SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/xiaoyi/spx/"));
        } catch (Exception e) {
        }
    }

    /**
     * Builds the singleton on first use without any launch work, so a fresh object has queues but
     * no recognizer, recorder, speaker or receiver until launch runs.
     */
    public static EvvaBex getInstance() {
        if (instance == null) {
            instance = new EvvaBex();
        }
        return instance;
    }

    /**
     * Unregisters with the context it is given but looks up AudioManager through the singleton's
     * own context. The receiver must have been registered through initReceiver; unregistering one
     * that was never registered throws IllegalArgumentException. Bluetooth SCO is switched off
     * only when it is currently on.
     */
    public static void unregisterHeadsetReceiver(Context context) {
        context.unregisterReceiver(instance.headsetReceiver);
        AudioManager audioManager = (AudioManager) instance.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public void setInterpreterListener(InterpreterListener interpreterListener) {
        this.interpreterListener = interpreterListener;
    }

    public InterpreterListener getInterpreterListener() {
        return interpreterListener;
    }

    public void setInterpreterObserver(InterpreterObserver interpreterObserver) {
        this.interpreterObserver = interpreterObserver;
    }

    public InterpreterObserver getInterpreterObserver() {
        return interpreterObserver;
    }

    public void setSolmeTiaListener(SolmeTiaListener solmeTiaListener) {
        this.solmeTiaListener = solmeTiaListener;
    }

    public SolmeTiaListener getSolmeTiaListener() {
        return solmeTiaListener;
    }

    /**
     * Exposes the recognizer through the AsrRecognizer type; it is null until launch runs
     * initAsrRecognizers.
     */
    public AsrRecognizer getRecognizer() {
        return dalvodexAsrRecogninzer;
    }

    public TtsSpeaker getSpeaker() {
        return speaker;
    }

    public SpeechQueue getSpeechQueue() {
        return speechQueue;
    }

    public SpeakQueue getSpeakQueue() {
        return speakQueue;
    }

    public int getInterpreterMode() {
        return interpreterMode;
    }

    public void setInterpreterMode(int interpreterMode) {
        this.interpreterMode = interpreterMode;
    }

    public int getSpeechRecognitionMode() {
        return speechRecognitionMode;
    }

    public void setSpeechRecognitionMode(int speechRecognitionMode) {
        this.speechRecognitionMode = speechRecognitionMode;
    }

    public boolean isOnlyRecognizing() {
        return onlyRecognizing;
    }

    public void setOnlyRecognizing(boolean onlyRecognizing) {
        this.onlyRecognizing = onlyRecognizing;
    }

    public String getNetRange() {
        return netRange;
    }

    public void setNetRange(String netRange) {
        this.netRange = netRange;
    }


    public int getPremiumModelTranslateRemain() {
        return premiumModelTranslateRemain;
    }

    public void setPremiumModelTranslateRemain(int premiumModelTranslateRemain) {
        this.premiumModelTranslateRemain = premiumModelTranslateRemain;
    }

    public int getFreeTranslateRemain() {
        return freeTranslateRemain;
    }

    public void setFreeTranslateRemain(int freeTranslateRemain) {
        this.freeTranslateRemain = freeTranslateRemain;
    }

    public int getPointRemain() {
        return pointRemain;
    }

    public void setPointRemain(int pointRemain) {
        this.pointRemain = pointRemain;
    }

    /**
     * Uses integer division by 30, so 95 points gives 3, and any count from 0 to 29 gives 0.
     */
    public int getPointWebRemain() {
        return pointRemain / 30;
    }

    /**
     * Writes the flag to the in-memory AppSettings, which isVoiceTransMuteMode reads, and also to
     * the default SharedPreferences, which launch reloads on the next start; commit writes
     * synchronously.
     */
    public void setSpeakMute(boolean isMute, Context context) {
        SharedPreferences preferences = SdkUtil.getDefaultSharedPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        AppSettings.setValue("muteMode", isMute ? "true" : "false");
        edit.putString("muteMode", isMute ? "true" : "false");
        edit.commit();
    }

    public boolean isVoiceTransMuteMode() {
        String muteMode = AppSettings.getString("muteMode");
        // Any non-blank value other than "false", ignoring case and surrounding spaces, counts as
        // muted; null or blank counts as not muted. For example, "TRUE" or "1" returns true, and "
        // False " returns false.
        if (muteMode != null && !"".equalsIgnoreCase(muteMode.trim()) && !muteMode.trim().equalsIgnoreCase("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passing true stores "true" under muteTextTransMode, which isTextTransMuteMode then reports
     * as muted; like setSpeakMute, it updates AppSettings and commits the value to the default
     * preferences.
     */
    public void setTextTransSpeakMute(boolean isOpen, Context context) {
        SharedPreferences preferences = SdkUtil.getDefaultSharedPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        AppSettings.setValue("muteTextTransMode", isOpen ? "true" : "false");
        edit.putString("muteTextTransMode", isOpen ? "true" : "false");
        edit.commit();
    }

    /**
     * Applies the same non-blank, not-"false" rule as isVoiceTransMuteMode, but to the
     * muteTextTransMode key.
     */
    public boolean isTextTransMuteMode() {
        String muteMode = AppSettings.getString("muteTextTransMode");
        if (muteMode != null && !"".equalsIgnoreCase(muteMode.trim()) && !muteMode.trim().equalsIgnoreCase("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets the caller choose the scene, independent of transScene: true checks the voice flag and
     * false checks the text flag.
     */
    public boolean isMuteMode(boolean isVoiceTransSpeakMute) {
        if ((!isVoiceTransSpeakMute && isTextTransMuteMode()) || (isVoiceTransSpeakMute && isVoiceTransMuteMode())) {
            return true;
        }
        return false;
    }


    /**
     * Chooses the flag from transScene, using muteTextTransMode for "text" and muteMode for
     * "voice"; for any other scene this method returns false.
     */
    public boolean isMuteMode() {
        //1。语音翻译结果朗读是否静音
        //2。文字朗读是否静音
        if ((getTransScene().equalsIgnoreCase("text") && isTextTransMuteMode()) || (getTransScene().equalsIgnoreCase("voice") && isVoiceTransMuteMode())) {
            return true;
        }
        return false;
    }

    public boolean isAsrIsStart() {
        return asrIsStart;
    }

    public void setAsrIsStart(boolean asrIsStart) {
        this.asrIsStart = asrIsStart;
    }

    public boolean isReplaySpeakIsStart() {
        return replaySpeakIsStart;
    }

    public void setReplaySpeakIsStart(boolean replaySpeakIsStart) {
        this.replaySpeakIsStart = replaySpeakIsStart;
    }

    /**
     * Forwards to the receiver created in initReceiver, so it can only be called after launch.
     */
    public void setHeadsetStatus(int status) {
        headsetReceiver.setHeadsetState(status);
    }

    public int getHeadsetStatus() {
        // Reads through the static instance rather than this object; the two are the same while
        // the singleton is alive.
        return instance.headsetReceiver.getHeadsetState();
    }

    public boolean isInFeedbackMode() {
        return isInFeedbackMode;
    }

    public void setInFeedbackMode(boolean inFeedbackMode) {
        isInFeedbackMode = inFeedbackMode;
    }

    /**
     * 设置语言模式
     */
    public void setLanguageMode(Context context, String languageMode) {
        // The mode is stored in three places: the field, AppSettings for immediate reads, and the
        // committed default preferences for the next launch.
        this.languageMode = languageMode;
        AppSettings.setValue("languageMode", languageMode);
        SharedPreferences preferences = SdkUtil.getDefaultSharedPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("languageMode", languageMode);
        edit.commit();
    }

    public String getTransScene() {
        return transScene;
    }

    public void setTransScene(String transScene) {
        this.transScene = transScene;
    }

    public String getTransLanguageMode() {
        return transLanguageMode;
    }

    /**
     * Preferences are loaded into AppSettings before the recognizer, speaker and receiver are
     * built, and the observer is started only after all three fields are set. The listener given
     * here is stored and also wrapped by the new InterpreterObserver.
     */
    public void launch(Context context, InterpreterListener listener) {
        this.context = context;
        this.interpreterListener = listener;
        this.interpreterObserver = new InterpreterObserver(context, listener);
        AppSettings appSettings = new AppSettings();
        // Called only to create the dictionary helper with this context; the returned object is
        // not kept.
        LingoDbHelper.getInstance(context);
        // 读取设置缓存
        sharedPreferences = SdkUtil.getDefaultSharedPreference(context);
        appSettings.loadFromPreferences(sharedPreferences);
        this.initAsrRecognizers();
        this.initTtsSpeaker(context);
        this.initReceiver(context);

        // 启动任务
        this.interpreterObserver.startInterpreterObserving();

        Ao3HostManager hostManager = Ao3HostManager.instance;
        hostManager.fetchHostList();
        hostManager.refreshAsync();

    }

    /**
     * Returns early until launch has set an observer. Only the recorder and Bluetooth SCO are
     * stopped; the recognizer session, asrIsStart and the recognition mode stay as they were,
     * unlike in stopRecognizers.
     */
    public void pauseRecorder() {
        if (instance == null || instance.interpreterObserver == null) {
            return;
        }
        if (recorder != null) {
            recorder.stopRecorder();

            SdkUtil.stopBluetoothScoOn(context);
        }
    }

    /**
     * Restarts the observer that launch started; it does not restart the recorder that
     * pauseRecorder stopped.
     */
    public void resume() {
        if (instance == null) {
            return;
        }
        if (instance.interpreterObserver != null) {
            instance.interpreterObserver.restartObserving();
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Listens for wired headset plugs, Bluetooth headset connection changes and the
     * audio-becoming-noisy broadcast; the receiver's tracked state is what updateInterpreterMode
     * and getHeadsetStatus read.
     */
    protected void initReceiver(Context context) {
        headsetReceiver = new HeadsetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(headsetReceiver, intentFilter);
    }

    /**
     * Pairs the recorder with the recognizer, so recorded audio needs no queue in between: each
     * buffer the recorder reports is written straight into the recognizer.
     */
    protected void initAsrRecognizers() {
        this.dalvodexAsrRecogninzer = new CaiyunxiaoyiAsrRecogninzer();
        this.dalvodexAsrRecogninzer.setRecognizerName("dalvodex");
        this.recorder = new Recorder();
        this.recorder.setListener(new Recorder.RecorderLister() {
            @Override
            public void recorder(byte[] data, int length) {
                // The write uses the reported length rather than data.length, so only the filled
                // part of a reused buffer reaches the recognizer.
                dalvodexAsrRecogninzer.writeAudioData(data, 0, length);
            }
        });
    }

    /**
     * XunfeiTtsSpeaker is the only speaker type created; getSpeaker, destory, startRecognizers,
     * updateSpeed and updateVoiceAccent work through this field.
     */
    protected void initTtsSpeaker(Context context) {
        //讯飞播音
        this.speaker = new XunfeiTtsSpeaker(context);

    }

    /**
     * Starts recognition with a delay of 0.
     */
    public void updateLanguageMode(String transLanguageMode, int speechRecognitionMode) {
        updateLanguageMode(transLanguageMode, speechRecognitionMode, 0);
    }

    /**
     * Stores the language mode first, so it changes even without a recognizer. It then marks ASR
     * as started, records the recognition mode, has the recognizer start with the language and
     * delay, and finally starts the recorder through startRecognizers. If startRecognizers returns
     * early for lack of permission, asrIsStart remains true.
     */
    public void updateLanguageMode(String transLanguageMode, int speechRecognitionMode, int delay) {
        this.transLanguageMode = transLanguageMode;
        // 修改引擎识别语种
        if (this.dalvodexAsrRecogninzer == null) {
            return;
        }
        setAsrIsStart(true);
        getInstance().setSpeechRecognitionMode(speechRecognitionMode);
        this.dalvodexAsrRecogninzer.startRecognizing(transLanguageMode, delay);
        startRecognizers();
    }

    public void commitVoiceTranslate(CaiyunxiaoyiReceive audioFileData) {
        // Hands already-captured audio to the recognizer directly, bypassing the recorder;
        // initAsrRecognizers must have run first.
        this.dalvodexAsrRecogninzer.writerRecogninzer(audioFileData);
    }

    /**
     * Marks replay as started and notifies the listener before queueing. accent_value is compared
     * with the language codes of the two configured language modes: a match with mode 1 queues
     * mode 1's accent value, then mode 2 is tried, and otherwise voiceName is queued. For example,
     * when mode 2's code equals accent_value, mode 2's accent value is queued instead of
     * voiceName.
     */
    public void speakText(String text, String accent_value, String voiceName) { //朗读文字

        replaySpeakIsStart = true;
        if (getInstance().getInterpreterListener() != null) {
            getInstance().getInterpreterListener().onReplayStatus(AppConstant.REPLAY_START);
        }
        // Dropping pending items means only this newest text is spoken next.
        speakQueue.clear(); //清除已经存在的朗读列表
        if (speakQueue == null) {
            return;
        }
        if (TextUtils.equals(accent_value, LanguageManager.COMPANION.getInstance().getLanguageMode1().getLanguage_code())) {
            speakQueue.offer(new SpeakText(text, LanguageManager.COMPANION.getInstance().getLanguageMode1().getAccent_value()));
            return;
        }
        if (TextUtils.equals(accent_value, LanguageManager.COMPANION.getInstance().getLanguageMode2().getLanguage_code())) {
            speakQueue.offer(new SpeakText(text, LanguageManager.COMPANION.getInstance().getLanguageMode2().getAccent_value()));
            return;
        }
        speakQueue.offer(new SpeakText(text, voiceName));
    }

    /**
     * Returns silently without a context or the record-audio permission, leaving any state set by
     * updateLanguageMode unchanged. Otherwise any playback is cut off before recording begins, so
     * the speaker and the recorder never run together through this path.
     */
    public void startRecognizers() {
        if (context == null || !SdkUtil.checkRecordAudioPermission(context)) {
            return;
        }
        //暂停当前所有朗读
        if (speaker != null && speaker.isSpeaking()) {
            speaker.stopSpeaking();
        }
        this.recorder.startRecorder();
        SdkUtil.startBluetoothScoOn(context);//开启蓝牙麦
    }

    /**
     * Resets the recognition mode to NULL_RECOGNITION while stopping.
     */
    public void stopRecognizers() {
        stopRecognizers(AppConstant.NULL_RECOGNITION);
    }

    /**
     * The argument becomes the new speechRecognitionMode. The steps run in order: set the mode,
     * stop the recorder, end the recognizer's session, clear asrIsStart, then stop Bluetooth SCO.
     * An exception swallowed at any step skips the rest; for example, before launch the recorder
     * is null, so nothing after the mode change runs.
     */
    public void stopRecognizers(int isInterpret) {
        try {
            setSpeechRecognitionMode(isInterpret);
            this.recorder.stopRecorder();
            AsrRecognizer asrRecognizer = getInstance().getRecognizer();
            if (asrRecognizer != null) {
                asrRecognizer.stopRecordingSession();
            }
            asrIsStart = false;
            SdkUtil.stopBluetoothScoOn(context);
        } catch (Exception e) {

        }
    }

    /**
     * Only network connectivity is checked. Without a context or listener nothing is reported, and
     * a connected network produces no callback.
     */
    public void errorStatusCheck() { //各种检查
        if (context != null) {
            if (!SdkUtil.checkNetworkIsConnected(context)) { //检查网络
                if (interpreterListener != null) {
                    interpreterListener.onError(new CError(AppConstant.NETWORK_DISABLED, AppConstant.NETWORK_DIABLED_MSG));
                }
            }
        }
    }


    /**
     * Does nothing before launch, since the speaker is null until initTtsSpeaker runs.
     */
    public void updateSpeed() {
        if (speaker != null) {
            speaker.updateSpeed();
        }
    }

    /**
     * Returns false and keeps the old mode when INTERPRETER_SIMULTANEOUS is requested while the
     * headset is out. Going from simultaneous to alternate clears queued speech; every other
     * accepted change just stores the mode and returns true.
     */
    public boolean updateInterpreterMode(int mode) {
        if (mode == AppConstant.INTERPRETER_SIMULTANEOUS) { //连续交传
            //检查耳机是否连接
            if (headsetReceiver.getHeadsetState() == AppConstant.HEADSET_OUT) {
                return false;
            }

        }
        // Checked before setInterpreterMode so the previous mode is still the one compared.
        if (getInterpreterMode() == AppConstant.INTERPRETER_SIMULTANEOUS && mode == AppConstant.INTERPRETER_ALTERNATE) {
            //语音朗读队列clear
            this.speakQueue.clear();
        }
        this.setInterpreterMode(mode);
        return true;
    }

    /**
     * 配置语音口音
     */
    public void updateVoiceAccent(Context context, String accent, String lang) {

        // Does nothing when either argument is null or blank. For ZH it stores zhAccent and passes
        // it to the speaker; for EN and JP it stores enAsrLang or jpAsrLang. For any other
        // language it still commits an editor that holds no changes.
        if (lang != null
                && !"".equalsIgnoreCase(lang.trim())
                && accent != null
                && !"".equalsIgnoreCase(accent.trim())) {

            // 保存口音配置.
            SharedPreferences sharedPreferences = SdkUtil.getDefaultSharedPreference(context);

            EvvaBex.getInstance();
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (lang.equalsIgnoreCase("ZH")) {

                AppSettings.setValue("zhAccent", accent);

                if (!TextUtils.equals(this.transLanguageMode, "AUTO")) {
                    TextUtils.equals(this.transLanguageMode, "ZH");
                }

                editor.putString("zhAccent", accent);

                if (this.speaker != null) {
                    // Only the ZH branch changes the live speaker; EN and JP values are only saved
                    // for later reads.
                    this.speaker.setZHVoicer(accent);
                }

            } else if (lang.equalsIgnoreCase("EN")) {

                AppSettings.setValue("enAsrLang", accent);
                editor.putString("enAsrLang", accent);

            } else if (lang.equalsIgnoreCase("JP")) {

                AppSettings.setValue("jpAsrLang", accent);
                editor.putString("jpAsrLang", accent);
            }

            editor.commit();
        }
    }

    /**
     * 获取语音口音
     */
    public String getVoiceAccent(String lang) {

        // Reads from AppSettings rather than preferences, so a value saved by updateVoiceAccent is
        // visible at once; unknown languages return null, and a null lang throws.
        if (lang.equalsIgnoreCase("ZH")) {

            return AppSettings.getString("zhAccent");

        } else if (lang.equalsIgnoreCase("EN")) {

            Logger.d("[get voice] en:" + AppSettings.getString("enAsrLang"));
            return AppSettings.getString("enAsrLang");

        } else if (lang.equalsIgnoreCase("JP")) {

            Logger.d("[get voice] en:" + AppSettings.getString("jpAsrLang"));
            return AppSettings.getString("jpAsrLang");
        } else {

            return null;
        }
    }

    /**
     * Returns false for an unknown queue id. While upload is below 100 or no server id exists,
     * only local work stops: both timers are cancelled, then a pending download call, or failing
     * that an upload call, is cancelled and true returned; with neither call the result is false.
     * Once uploaded with a server id, the server is asked to delete the translation and true is
     * returned at once.
     */
    public boolean cancelTransDocument(String queueDocId) {
        Doc doc = docQueue.getDocByQueueId(queueDocId);
        if (doc == null) {
            return false;
        }
        if (doc.getSolmeTiaStatus().getUploadProgress() < 100 || doc.getDocId() == null) {
            if (doc.getTimer(Doc.VIEW_TIMER) != null) {
                doc.getTimer(Doc.VIEW_TIMER).cancel();
            }
            if (doc.getTimer(Doc.UPLOAD_TIMER) != null) {
                doc.getTimer(Doc.UPLOAD_TIMER).cancel();
            }
        } else {
            // The timers are cancelled in onResponse, whatever HTTP status arrives; on a network
            // failure they keep running and polling.
            Translator.getInstance().deleteDocTranslation(doc.getDocId(), new Callback() {
                public void onFailure(Call call, IOException e) {
                    Logger.e("[ translator ]cancel document translation failure");
                }

                public void onResponse(Call call, Response response) throws IOException {
                    Logger.d("[ translator ] cancel document translation successfully");
                    if (doc.getTimer(Doc.VIEW_TIMER) != null) {
                        doc.getTimer(Doc.VIEW_TIMER).cancel();
                    }
                    if (doc.getTimer(Doc.UPLOAD_TIMER) != null) {
                        doc.getTimer(Doc.UPLOAD_TIMER).cancel();
                    }
                }
            });
            return true;
        }
        if (doc.getDownloadCall() != null) {
            doc.getDownloadCall().cancel();
            return true;
        }
        if (doc.getUploadCall() != null) {
            doc.getUploadCall().cancel();
            return true;
        }
        return false;
    }

    /**
     * Registers a Doc for a remote file in docQueue with all progress at zero before any network
     * work, so the returned queue id already identifies a tracked Doc. Translator downloads the
     * original, and DocTranslateCallback receives the results for this same Doc.
     */
    public String transDocumentUrl(Context context, String sessionId, String fileUrl, String fileName, String fileType,
                                   String src, String dst, String serviceModel, String serviceTone) {
        Doc doc = new Doc(null, null, null);
        doc.setFileUrl(fileUrl);
        doc.setFileName(fileName);
        doc.setFileType(fileType);
        docQueue.addDoc(doc);
        SolmeTiaStatus solmeTiaStatus = new SolmeTiaStatus();
        solmeTiaStatus.setStatus(AppConstant.FILE_NO_TRANSLATE);
        solmeTiaStatus.setPreviewStatus(AppConstant.FILE_NO_TRANSLATE);
        solmeTiaStatus.setProgress(0);
        solmeTiaStatus.setPreviewStatus(0);
        solmeTiaStatus.setUploadProgress(0);
        solmeTiaStatus.setUploadAndPreviewProgress(0);
        doc.setSolmeTiaStatus(solmeTiaStatus);
        Translator.getInstance().downloadOriginalFile(context, doc, sessionId, src, dst, serviceModel, serviceTone, new DocTranslateCallback(doc));
        return doc.getDocQueueId();
    }

    /**
     * Loads everything behind the Uri into one in-memory byte array before delegating, so file
     * size directly sets memory use; the session id is the user id that UserManager resolves.
     */
    public String transDocument(Context context, Uri uri, String fileName, String fileType,
                                String src, String dst, String serviceModel, String serviceTone) {

        byte[] buf = null;
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor());
            // The stream is read in chunks until its end. If opening or reading
            // fails, buf stays null and the upload is reported as failed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads 8192 bytes at a time; for example, a 20000-byte file typically arrives as
            // 8192, 8192 and 3616 bytes before read returns -1.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = fis.read(chunk)) != -1) {
                bos.write(chunk, 0, n);
            }
            fis.close();
            buf = bos.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String sessionId = UserManager.getInstance().resolveUserId(AppInitializer.getContext());
        return transDocument(context, sessionId, uri, buf, fileName, fileType, src, dst, serviceModel, serviceTone);
    }

    /**
     * Upload progress starts at 20, and the listener receives the Doc once before
     * Translator.translateDoc runs, so it sees the new entry before any network result. The
     * trailing 20 and 0.6 are passed unchanged to translateDoc, the 20 matching the starting
     * upload progress.
     */
    public String transDocument(Context context, String sessionId, Uri uri, byte[] buf, String fileName, String fileType, String src, String dst, String serviceModel, String serviceTone) {
        Doc doc = new Doc(null, null, uri);
        doc.setFileName(fileName);
        doc.setFileType(fileType);
        docQueue.addDoc(doc);
        SolmeTiaStatus solmeTiaStatus = new SolmeTiaStatus();
        solmeTiaStatus.setStatus(AppConstant.FILE_NO_TRANSLATE);
        solmeTiaStatus.setPreviewStatus(AppConstant.FILE_NO_TRANSLATE);
        solmeTiaStatus.setProgress(0);
        solmeTiaStatus.setPreviewStatus(0);
        solmeTiaStatus.setUploadProgress(20);
        solmeTiaStatus.setUploadAndPreviewProgress(0);
        doc.setSolmeTiaStatus(solmeTiaStatus);
        Logger.d("[ translator ] start translate document:" + doc.getSolmeTiaStatus().toString());
        if (getInstance() != null && getInstance().getSolmeTiaListener() != null) {
            getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
        }
        Translator.getInstance().translateDoc(context, doc, buf, sessionId, src, dst, serviceModel, serviceTone, new DocTranslateCallback(doc), 20, 0.6d);
        return doc.getDocQueueId();
    }

    public String getLanguageMode() {
        return AppConstant.LANG_ZH_EN;
    }

    /**
     * Translates with zero duration, no correction text, the session's text model, the session
     * prompt and the default callback.
     */
    public void transText(String text) {
        transText(text, 0L);
    }

    public void transText(String text, Long duration) {
        transText(text, "", duration, AppSession.Companion.getInstance().getTextAiModel(), null, null);
    }

    /**
     * A supplied Callback replaces TextTranslateCallback, so the caller handles the raw response
     * itself.
     */
    public void transText(String text, Long duration, Callback transCallback) {
        transText(text, "", duration, AppSession.Companion.getInstance().getTextAiModel(), null, transCallback);
    }

    /**
     * Builds the request's mode object. With no correctText it asks for "mix" mode between the two
     * configured language codes. Otherwise it uses "normal" mode, with source and target split
     * from correctText at the character "2", so "en2zh" gives source "en" and target "zh". A
     * correctText without "2" throws inside the try, leaving mode "normal" with no languages set.
     */
    public void transText(String text, String correctText, Long duration, AiModel aiModel, String systemPrompt_, Callback transCallback) {
        TextWords textWords = new TextWords();
        textWords.setSource(text);
        textWords.setTime(duration);
        // A model whose glossary flag is anything but 1 marks the words with aiType 1; a null
        // model leaves aiType unset and sends an empty model value.
        if (aiModel != null && aiModel.getGlossaryEnable() != 1) {
            textWords.setAiType(1);
        }
        JSONObject modeObject = new JSONObject();
        try {
            if (TextUtils.isEmpty(correctText)) {
                modeObject.put("mode", "mix");
                modeObject.put("source_lang", LanguageManager.COMPANION.getInstance().getLanguageMode1().getLanguage_code());
                modeObject.put("target_lang", LanguageManager.COMPANION.getInstance().getLanguageMode2().getLanguage_code());
            } else {
                modeObject.put("mode", "normal");
                String[] correctArr = correctText.split("2");
                modeObject.put("source_lang", correctArr[0]);
                modeObject.put("target_lang", correctArr[1]);
            }
        } catch (Exception e) {
        }
        // A prompt from the caller takes priority; otherwise the session's prompt config is used
        // when present, and null is passed when neither exists.
        if (systemPrompt_ == null) {
            if (AppSession.Companion.getInstance().getPromptConfig() != null) {
                systemPrompt_ = AppSession.Companion.getInstance().getPromptConfig().getSystem_prompt();
            }
        }
        // TextTranslateCallback receives textWords, which carries the source text and duration,
        // only when the caller gave no callback.
        Translator.getInstance().translate(text, modeObject, (aiModel == null ? "" : aiModel.getValue()), systemPrompt_, (transCallback == null) ? new TextTranslateCallback(textWords) : transCallback);
    }

    /**
     * These feature flags are stored through PreferenceHelper under fixed keys and default to
     * false; they use getContext(), which is the AppInitializer context before launch and the
     * launch context after it.
     */
    public boolean isShowWelcomeText() {
        return PreferenceHelper.get(getContext(), "show_welcome_text", false);
    }

    public void setShowWelcomeText(boolean showWelcomeText) {
        PreferenceHelper.put(getContext(), "show_welcome_text", showWelcomeText);
    }

    public boolean isShowDeepSeekWeb() {
        return PreferenceHelper.get(getContext(), "show_deepseek_web", false);
    }

    public void setShowDeepSeekWeb(boolean showDeepSeekWeb) {
        PreferenceHelper.put(getContext(), "show_deepseek_web", showDeepSeekWeb);
    }

    public boolean isShowWebFinger() {
        return PreferenceHelper.get(getContext(), "show_web_finger", false);
    }

    public void setShowWebFinger(boolean showWebFinger) {
        PreferenceHelper.put(getContext(), "show_web_finger", showWebFinger);
    }

    public boolean isShowOfflineWeb() {
        return PreferenceHelper.get(getContext(), "show_offline_web", false);
    }

    public void setShowOfflineWeb(boolean showOfflineWeb) {
        PreferenceHelper.put(getContext(), "show_offline_web", showOfflineWeb);
    }

    public boolean isShowWebImage() {
        return PreferenceHelper.get(getContext(), "show_web_image", false);
    }

    public void setShowWebImage(boolean showWebImage) {
        PreferenceHelper.put(getContext(), "show_web_image", showWebImage);
    }

    public boolean isShowWebImageDetail() {
        return PreferenceHelper.get(getContext(), "show_web_image_detail", false);
    }

    public void setShowWebImageDetail(boolean showWebImageDetail) {
        PreferenceHelper.put(getContext(), "show_web_image_detail", showWebImageDetail);
    }

    public boolean isShowWebAo3() {
        return PreferenceHelper.get(getContext(), "show_web_ao3", false);
    }

    public void setShowWebAo3(boolean showWebAo3) {
        PreferenceHelper.put(getContext(), "show_web_ao3", showWebAo3);
    }

    public boolean isShowDeepSeek() {
        return PreferenceHelper.get(getContext(), "show_deepseek", false);
    }

    public void setShowDeepSeek(boolean showDeepSeek) {
        PreferenceHelper.put(getContext(), "show_deepseek", showDeepSeek);
    }

    public boolean isShowTerm() {
        return PreferenceHelper.get(getContext(), "show_term", false);
    }

    public void setShowTerm(boolean showTerm) {
        PreferenceHelper.put(getContext(), "show_term", showTerm);
    }

    /**
     * Each call builds a new feedback object, opens it with the query, result, language and score,
     * then sends the suggestion; nothing is kept on this object, and isInFeedbackMode is not
     * touched.
     */
    public void submitFeedback(String userQuery, String resultText, String srcLang, int score, String suggest) {
        TranslationFeedback feedback = new TranslationFeedback();
        feedback.openFeedbackMode(userQuery, resultText, srcLang, score);
        feedback.execFeedback(suggest);
    }

    /**
     * Only the session data is cleared; the quotas, engines and queues held here stay as they are.
     */
    public void unbindUser() {
        AppSession.Companion.getInstance().clearData();
    }

    /**
     * 专用于查询同步doc的翻译状态
     */
    public void queryDocTranslateStatus(String queueId, String serverDocId, String fileSize, long interval, SolmeTiaListener listener) {
        Doc doc = null;
        if (docQueue.getDocByQueueId(queueId) != null) {
            doc = docQueue.getDocByQueueId(queueId);
        } else if (docQueue.getDocumentById(serverDocId) != null) {
            doc = docQueue.getDocumentById(serverDocId);
        } else {
            doc = new Doc();
            doc.setDocQueueId(queueId);
            doc.setDocId(serverDocId);
        }
        long timeInterval = SdkUtil.getFileStatusQueryInterval(SdkUtil.getFileSizeByDesc(fileSize));
        // For example, an interval of 5000 replaces the size-based value, while 0 or a negative
        // value keeps it.
        if (interval > 0) {
            timeInterval = interval;
        }
        final Doc doc1 = doc;
        final CTimer timer = new CTimer(timeInterval);
        // A non-empty queueId stores the timer as UPLOAD_TIMER, otherwise as VIEW_TIMER.
        // stopDocStatusListening only cancels VIEW_TIMER.
        if (!TextUtils.isEmpty(queueId)) {
            doc.setTimer(Doc.UPLOAD_TIMER, timer);
        } else {
            doc.setTimer(Doc.VIEW_TIMER, timer);
        }
        timer.schedule(new TimerTask() {
            public void run() {
                Translator translator = Translator.getInstance();
                // The server id is read on every tick, so an id set on the Doc after scheduling is
                // picked up by the next poll.
                String docId = doc1.getDocId();
                translator.queryDocTranslateStatus(docId,
                        new QueryDocTranslateStatusCallback(doc1, timer, QueryDocTranslateStatusCallback.TRANS_PROGRESS, listener));
            }
        }, 0L, timeInterval);
    }

    /**
     * Searches docQueue by server id only, so unknown ids are ignored and a placeholder Doc
     * created by queryDocTranslateStatus cannot be reached here.
     */
    public void stopDocStatusListening(String docId) {
        Doc documentById = docQueue.getDocumentById(docId);
        if (documentById == null) {
            return;
        }
        if (documentById.getTimer(Doc.VIEW_TIMER) != null) {
            documentById.getTimer(Doc.VIEW_TIMER).cancel();
        }
    }

}
