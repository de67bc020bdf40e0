/*
 * Acts as the process-wide interpreter object that ties speech recognition, speech output, text
 * and document translation, and feedback together. launch stores the context and listener, loads
 * settings, and builds an audio recorder that feeds a recognizer, a text-to-speech speaker and a
 * headset receiver. It then starts the observer and fires asynchronous service and network probes.
 * Text translation tries a local translator first, then a remote or weblink translator, and queues
 * results for speech according to the scene and mute settings. Document translations live as
 * DocSession entries in a shared DocQueue, whose stored timers and calls let the cancel and
 * polling methods find and stop them. Most methods assume launch has run, and destory tears the
 * state down and clears the singleton.
 */
package com.evvabex.sdk.interpreter;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.evvabex.activity.interpreter.Listener.SolmeTiaListener;
import com.evvabex.activity.interpreter.Listener.InterpreterListener;
import com.evvabex.activity.interpreter.Listener.InterpreterObserver;
import com.evvabex.sdk.b.FeedbackManager;
import com.evvabex.sdk.c.LocalStore;
import com.evvabex.sdk.c.LocalTranslation;
import com.evvabex.sdk.c.LocalTranslator;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.queue.DocQueue;
import com.evvabex.activity.interpreter.queue.SpeakQueue;
import com.evvabex.activity.interpreter.queue.SpeechQueue;
import com.evvabex.activity.interpreter.recognizer.AsrRecognizer;
import com.evvabex.sdk.e.DalvodexAsrRecognizer;
import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.sdk.f.NewsManager;
import com.evvabex.sdk.g.AudioRecorder;
import com.evvabex.sdk.h.Speaker;
import com.evvabex.activity.interpreter.speaker.TtsSpeaker;
import com.evvabex.sdk.i.DocPollTimer;
import com.evvabex.sdk.j.DocCallback;
import com.evvabex.sdk.j.DocPollCallback;
import com.evvabex.sdk.j.ServiceStatusCallback;
import com.evvabex.sdk.j.TextTransCallback;
import com.evvabex.sdk.j.TranslatorApi;
import com.evvabex.sdk.j.WeblinkCallback;
import com.evvabex.sdk.j.WeblinkTranslator;
import com.evvabex.activity.broadcastreceiver.HeadsetReceiver;
import com.evvabex.sdk.session.DocSession;
import com.evvabex.sdk.session.DocSessionOptions;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.sdk.util.HttpClientHolder;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.interpreter.util.SdkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class EvvaBex {

    // 保证单例
    private static EvvaBex instance;

    //翻译场景：text、voice
    private String transScene = "text";
    /**
     * Holds the last value passed to updateLanguageMode; the initial AUTO corresponds to a null
     * recognizer language.
     */
    private String transLanguageMode = "AUTO";

    //耳机模式(value = 0)，混合模式(value = 1)
    private int interpreterMode = 1;
    /**
     * Overwritten by every stopRecognizers call, and the no-argument overload writes 0, so a mode
     * set earlier does not survive a stop.
     */
    private int speechRecognitionMode = 0;
    /**
     * Registered in initReceiver; its status decides whether updateInterpreterMode may switch to
     * headset mode (0), and getHeadsetStatus and setHeadsetStatus read and write it.
     */
    private HeadsetReceiver headsetReceiver;

    private InterpreterObserver interpreterObserver;
    private InterpreterListener interpreterListener;

    /**
     * Cleared by destory; nothing else in this class adds to it.
     */
    private SpeechQueue speechQueue;
    /**
     * Filled by speakText and by the local path of transText, and emptied when speakText runs,
     * when leaving headset mode, and by destory.
     */
    private SpeakQueue speakQueue;
    /**
     * Holds every document session started here, so cancelTransDocument, stopDocStatusListening
     * and queryDocTranslateStatus can find it again by id or url.
     */
    private DocQueue docQueue;

    /**
     * True between startRecognizers and stopRecognizers; updateLanguageMode restarts recognition
     * only while it is true.
     */
    private boolean asrIsStart = false;
    /**
     * Set true by speakText and cleared only through its setter.
     */
    private boolean replaySpeakIsStart = false;
    private boolean isLaunchCheckFinish = false;

    private DalvodexAsrRecognizer dalvodexAsrRecogninzer;
    private AudioRecorder recorder;
    private Speaker speaker;

    /**
     * Last known connectivity, seeded in launch. errorStatusCheck reports a network error only on
     * a change from true to false: online, then offline gives one error, and a second offline
     * check gives none.
     */
    private boolean networkStatus = false;

    private Context context;
    private SharedPreferences sharedPreferences;

    private String languageMode;
    private String userId = "";

    private boolean isInFeedbackMode = false;
    private boolean isUnderKankan = false;
    /**
     * Starts as "0" and becomes "1" only after checkNetRange gets a response whose message is OK.
     */
    private String netRange = "0";
    private SolmeTiaListener solmeTiaListener;

    /**
     * The three queues are built here rather than in launch, so they exist for the whole life of
     * the instance, including before launch.
     */
    private EvvaBex() {

        speechQueue = new SpeechQueue();
        speakQueue = new SpeakQueue();
        docQueue = new DocQueue();

        new AppSettings();
    }

    /**
     * Returns the single shared object, creating it on first use; after destory this yields a new,
     * unlaunched instance.
     */
    public static EvvaBex getInstance() {

        if (instance == null) {
            instance = new EvvaBex();
        }
        return instance;
    }

    /**
     * Creates the recognizer before the recorder because the recorder's listener writes into it.
     * startRecognizers later starts the recognizer first and the recorder second.
     */
    protected void initAsrRecognizers() {

        //dalvodex
        dalvodexAsrRecogninzer = new DalvodexAsrRecognizer();

        dalvodexAsrRecogninzer.init("dalvodex");

        // 录音数据直接送入语音识别器
        recorder = new AudioRecorder();
        recorder.setAudioDataListener(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data, int length) {
                // Each recorded chunk goes straight to the recognizer from offset 0 with the
                // recorder's reported length, so no buffering happens here.
                dalvodexAsrRecogninzer.writeAudio(data, 0, length);
            }
        });
    }

    protected void initTtsSpeaker(Context context) {

        // Replaced on every call; launch calls it once per launch.
        speaker = new TtsSpeaker(context);
    }

    /**
     * 更新朗读语速.
     */
    public void updateSpeed() {

        // Does nothing before launch, because the speaker is created there.
        if (speaker != null) {
            speaker.updateSpeed();
        }
    }

    /**
     * Listens for wired headset plugging, Bluetooth headset connection changes and audio becoming
     * noisy. The registration must be undone through unregisterHeadsetReceiver, which destory
     * calls.
     */
    protected void initReceiver(Context context) {

        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY); // 耳机断开
        context.registerReceiver(headsetReceiver, filter);
    }

    /**
     * Reads the singleton's receiver and stored context, so launch must have run. The argument is
     * only the context the receiver is removed from. Bluetooth SCO is switched off only if it is
     * currently on.
     */
    public static void unregisterHeadsetReceiver(Context context) {

        context.unregisterReceiver((EvvaBex.instance.headsetReceiver));
        AudioManager audioManager = (AudioManager) EvvaBex.instance.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Null until launch has created the recognizer.
     */
    public AsrRecognizer getRecognizer() {

        return dalvodexAsrRecogninzer;
    }

    /**
     * launch interpreter service.
     */
    public void launch(Context context, InterpreterListener listener) {

        // The order matters: the context and listener must be stored before the observer is built
        // from them, and the local store must be ready before settings load from preferences.
        // Recognizer, speaker and receiver exist before the observer starts.
        this.context = context;
        this.interpreterListener = listener;

        interpreterObserver = new InterpreterObserver(this.context, interpreterListener);

        //初始化配置信息
        AppSettings settings = new AppSettings();

        LocalStore.init(context);

        // Only ever sets true here, so a disconnected launch keeps the previous value; this
        // becomes the baseline errorStatusCheck compares against.
        if (SdkUtil.checkNetworkIsConnected(context)) {
            this.networkStatus = true;
        }

        // 重载配置信息.
        sharedPreferences = SdkUtil.getDefaultSharedPreference(context);

        settings.init(sharedPreferences);

        // 初始化语音识别器(recognizer).
        initAsrRecognizers();

        // 初始化语音合成器(speaker).
        initTtsSpeaker(context);

        // 注册耳机插拔广播监听器.
        initReceiver(context);

        // 注册异步消息监听器.
        interpreterObserver.registerListeners();
        // The service probe runs on its own timer thread with no delay, and the net-range probe is
        // an asynchronous HTTP call, so launch returns before either result arrives.
        interpreterObserver.startObserving();

        //服务状态检测
        checkServiceStatus(new ServiceStatusCallback(), 0);
        //网络状况检测
        checkNetRange();
    }

    /**
     * 根据指定文本进行语音合成并朗读.
     */
    public void speakText(String text) {

        // Flags a replay and notifies the listener with status 0 before queueing the text.
        replaySpeakIsStart = true;

        if (EvvaBex.getInstance().getInterpreterListener() != null) {
            EvvaBex.getInstance().getInterpreterListener().onReplayStatus(0);
        }

        // Drops any pending translations so that only this text waits to be spoken.
        this.speakQueue.clear();

        if (this.speakQueue != null) {
            this.speakQueue.offer(text);
        }
    }

    /**
     * 设置翻译场景
     */
    public void setTransScene(String scene) {

        this.transScene = scene;
    }

    /**
     * 获取当前翻译场景
     */
    public String getTransScene() {
        return this.transScene;
    }

    /**
     * 设置当前语音识别模式
     */
    public void setSpeechRecognitionMode(int speechRecognitionMode) {
        this.speechRecognitionMode = speechRecognitionMode;
    }

    /**
     * 获取当前语音识别模式
     */
    public int getSpeechRecognitionMode() {
        return this.speechRecognitionMode;
    }

    /**
     * 设置文档翻译监听
     */
    public void setSolmeTiaListener(SolmeTiaListener listener) {
        this.solmeTiaListener = listener;
    }

    /**
     * 获取文档翻译监听
     */
    public SolmeTiaListener getSolmeTiaListener() {
        return this.solmeTiaListener;
    }

    /**
     * Has three exclusive paths. A weblink goes to WeblinkTranslator, a text the local translator
     * knows is answered synchronously, and anything else goes to the remote API with a
     * TextTransCallback that receives the result.
     */
    public void transText(String text, String language, boolean isWeblink) {

        TextWords words = new TextWords(text, language);

        if (isWeblink) {

            //链接文本处理
            words.setIsWeblink(true);
            String weblinkLanguage;
            // Picks the pair from the stored languageMode: ZH&EN (any case) gives zh2en, and every
            // other stored value gives zh2ja.
            if(AppSettings.get("languageMode").equalsIgnoreCase("ZH&EN")) {

                weblinkLanguage = "zh2en";
            } else {

                weblinkLanguage = "zh2ja";
            }

            WeblinkTranslator.getInstance().translate(text, weblinkLanguage, new WeblinkCallback(words));
            return;
        }

        //本地翻译
        LocalTranslator localTranslator = new LocalTranslator(getInstance().getContext());
        LocalTranslation localTranslation = localTranslator.translate(text);

        // A null local result means no local match, and control falls through to the remote
        // translation below.
        if(localTranslation != null) {

            words.setTranslation(localTranslation.getTranslation());

            EvvaBex interpreter = EvvaBex.getInstance();

            // Speaks only when the current scene's own mute flag is off. For example, scene voice
            // with muteMode false queues the text whatever muteTextTransMode holds, and a scene
            // other than text or voice never queues.
            if (interpreter.getTransScene().equalsIgnoreCase("text") && !interpreter.isTextTransMuteMode()) {
                EvvaBex.getInstance().getSpeakQueue().offer(words.getTranslation());
            }

            if (interpreter.getTransScene().equalsIgnoreCase("voice") && !interpreter.isVoiceTransMuteMode()) {
                EvvaBex.getInstance().getSpeakQueue().offer(words.getTranslation());
            }

            // The listener is called here without a null check, so it must have been set through
            // launch or setInterpreterListener.
            EvvaBex.getInstance().getInterpreterListener().onTextTransResult(words);

            return;
        }

        //远程翻译
        words.setLanguage(language);
        TranslatorApi.getInstance().translate(text, language, "text", new TextTransCallback(words));
    }

    /**
     * Reads the whole document behind the content uri into memory and delegates to the byte-array
     * overload. A read failure returns null before any session exists.
     */
    public String transDocument(Context context,
                                String clientId,
                                Uri uri,
                                String from,
                                String to,
                                String notifyUrl) {

        byte[] docByte = null;
        try {

            ParcelFileDescriptor parcelFileDescriptor;
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            // The stream is read in chunks until its end. If opening or reading throws, null is
            // returned and no session is queued or uploaded.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, and each pass appends only the n bytes
            // actually read.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = fileInputStream.read(chunk)) != -1) {
                bos.write(chunk, 0, n);
            }
            fileInputStream.close();
            docByte = bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        return transDocument(context, clientId, uri, docByte, from, to, notifyUrl);
    }

    /**
     * Registers the session in the queue before uploading, so it can be found and cancelled while
     * the upload is in flight. The returned id is whatever the session holds once uploadDocument
     * returns.
     */
    public String transDocument(Context context,
                                String clientId,
                                Uri uri,
                                byte[] docByte,
                                String from,
                                String to,
                                String notifyUrl) {

        DocSession docSession = new DocSession(null, null, uri);
        docSession.setFrom(from);
        docSession.setTo(to);

        docQueue.add(docSession);

        DocSessionOptions options = new DocSessionOptions();
        // Every counter starts at zero; progress 0 places a new session in the
        // before-or-during-upload branch of cancelTransDocument.
        options.setTotalPages(0);
        options.setCompletedPages(0);
        options.setFailedPages(0);
        options.setCompletedPages(0);
        options.setProgress(0);
        options.setStatus(0);

        docSession.setOptions(options);

        Logger.d("[ translator ] start translate document:" + docSession.getOptions().toString());

        if (EvvaBex.getInstance() != null
                && EvvaBex.getInstance().getSolmeTiaListener() != null) {
            // Only this overload notifies the document listener's onStart; the url variant does
            // not.
            EvvaBex.getInstance().getSolmeTiaListener().onStart(docSession);
        }

        TranslatorApi.getInstance().uploadDocument(context, docSession, docByte, clientId, notifyUrl, new DocCallback(docSession), 0, 0.6);

        return docSession.getDocId();
    }

    /**
     * Same queueing and zeroed options as the upload path, but the server fetches the document
     * from the given url. No onStart callback is issued here.
     */
    public String transDocumentUrl(Context context,
                                   String clientId,
                                   String url,
                                   String from,
                                   String to,
                                   String notifyUrl) {

        DocSession docSession = new DocSession(null, null, null);
        docSession.setUrl(url);
        docSession.setFrom(from);
        docSession.setTo(to);

        docQueue.add(docSession);

        DocSessionOptions options = new DocSessionOptions();
        options.setTotalPages(0);
        options.setCompletedPages(0);
        options.setFailedPages(0);
        options.setCompletedPages(0);
        options.setProgress(0);
        options.setStatus(0);

        docSession.setOptions(options);

        TranslatorApi.getInstance().submitDocumentUrl(context, docSession, clientId, notifyUrl, new DocCallback(docSession));

        return docSession.getDocId();
    }


    /**
     * The argument is matched by id through findById. When progress has reached 100 and a document
     * url exists, the server is asked to cancel, and the method returns true at once whatever the
     * server replies. Otherwise local timers are stopped, and true is returned only if a translate
     * or upload call existed to cancel.
     */
    public boolean cancelTransDocument(final String from) {

        final DocSession docSession = docQueue.findById(from);

        if (docSession == null) {
            return false;
        }

        if (docSession.getOptions().getProgress() >= 100 && docSession.getDocUrl() != null) {
            // Both timers are cancelled only when the server responds; on failure the event is
            // just logged and the timers keep running.
            TranslatorApi.getInstance().cancelDocument(docSession.getDocUrl(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e("[ translator ]" + "cancel document translation failure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    Logger.d("[ translator ] cancel document translation successfully");
                    if (docSession.getTimer(DocSession.TIMER_LISTENER) != null) {
                        docSession.getTimer(DocSession.TIMER_LISTENER).cancel();
                    }

                    if (docSession.getTimer(DocSession.TIMER_SYNC) != null) {
                        docSession.getTimer(DocSession.TIMER_SYNC).cancel();
                    }
                }
            });

            return true;

        } else {

            //上传前、上传中进行的取消操作：
            //1、取消监听定时器，取消查询定时器，取消网络请求

            if (docSession.getTimer(DocSession.TIMER_LISTENER) != null) {
                docSession.getTimer(DocSession.TIMER_LISTENER).cancel();
            }

            if (docSession.getTimer(DocSession.TIMER_SYNC) != null) {
                docSession.getTimer(DocSession.TIMER_SYNC).cancel();
            }

            // A translate call takes precedence: when one exists, the upload call is left
            // untouched because the method returns here.
            if (docSession.getTransCall() != null) {
                docSession.getTransCall().cancel();
                return true;
            }

            if (docSession.getUploadCall() != null) {
                docSession.getUploadCall().cancel();
                return true;
            }
        }
        // Reached when neither call exists, for example a session with only timers: those timers
        // are cancelled, but the result is still false.
        return false;
    }

    /**
     * 启动所有语音识别器(recognizer)，启动后可以开始录音.
     */
    public void startRecognizers() {

        // Returns silently without a context or record permission, so no error is reported from
        // here; errorStatusCheck is where the permission error surfaces.
        if (this.context == null || !SdkUtil.checkRecordAudioPermission(this.context)) {
            return;
        }

        // Any ongoing speech is stopped before recording begins.
        if (this.speaker != null && this.speaker.isSpeaking()) {
            this.speaker.stop();
        }

        EvvaBex.getInstance().getRecognizer().start();
        recorder.start();

        this.asrIsStart = true;

        SdkUtil.startBluetoothScoOn(this.context);
    }

    /**
     * stop all recognizers.
     */
    public void stopRecognizers() {

        this.stopRecognizers(0);
    }

    /**
     * stop all recognizers.
     */
    public void stopRecognizers(int speechRecognitionMode) {

        // Requires launch, because the recorder is used without a null check. The given mode is
        // stored, then recording, recognition and Bluetooth SCO are stopped in that order.
        this.speechRecognitionMode = speechRecognitionMode;
        recorder.stop();
        AsrRecognizer recognizer = EvvaBex.getInstance().getRecognizer();
        if (recognizer != null) {
            recognizer.stop();
        }
        this.asrIsStart = false;

        SdkUtil.stopBluetoothScoOn(this.context);
    }

    /**
     * only stop the asr service
     */
    public void stopAsrRecognizerOnly() {

        // Cancels rather than stops the recognizer and leaves asrIsStart unchanged. Audio routing
        // is reset to normal only when a Bluetooth headset is connected and a context is known.
        EvvaBex.getInstance().getRecognizer().cancel();
        if (recorder != null) {
            recorder.stop();
        }

        if (SdkUtil.isBlueToothHeadsetConnected()) {

            if (this.context != null) {

                // 关闭蓝牙 SCO 并恢复普通音频模式
                AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * Acts only after launch, since the observer exists only then, and goes through
     * stopRecognizers, which resets the recognition mode to 0.
     */
    public void pause() {

        if (instance != null && instance.interpreterObserver != null) {

            instance.stopRecognizers();
        }
    }

    /**
     * Hands resumption to the observer; recognizers are not restarted here directly.
     */
    public void resume() {

        if (instance != null && instance.interpreterObserver != null) {
            instance.getInterpreterObserver().resume();
        }
    }

    /**
     * 检查异常状态，并回调 onError 方法
     */
    public void errorStatusCheck() {

        // A missing permission is reported on every call, while a network error is reported only
        // on the change from connected to disconnected.
        if (this.context == null) {
            return;
        }

        //全局权限检测
        if (!SdkUtil.checkRecordAudioPermission(this.context)) {

            // The listener is called here without a null check, unlike in the network branch
            // below.
            interpreterListener.onError(new CError(101, "record audio permission ungranted"));
        }

        //网络状态检测
        if (!SdkUtil.checkNetworkIsConnected(this.context) && this.interpreterListener != null) {

            if (this.networkStatus) {

                interpreterListener.onError(new CError(100, "network is disabled"));
            }

            this.networkStatus = false;
            return;
        }

        this.networkStatus = true;
    }

    /**
     * Tears down in order: the receiver, the speaker, both speech queues, then the recognizers. It
     * then drops the listener and observer and clears the singleton. Any exception is swallowed,
     * so a failure in an early step skips every later one, including clearing the instance.
     */
    public static void destory() {

        try {

            if (instance != null && instance.context != null) {
                unregisterHeadsetReceiver(instance.context);
            }

            if (instance != null) {

                instance.getSpeaker().release();
                instance.getSpeechQueue().clear();
                instance.getSpeakQueue().clear();
                instance.stopRecognizers();
                instance.interpreterObserver = null;
                instance.interpreterListener = null;
                instance = null;
            }

            // Runs even when there was no instance, removing two working directories under
            // external storage.
            SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/xiaoyi/pcm/"));
            SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/xiaoyi/spx/"));
        } catch (Exception e) {

            //donothing
        }
    }

    /**
     * Static, so logging can be switched on or off before any instance exists.
     */
    public static void logEnable(boolean logEnable) {

        Logger.logEnable(logEnable);
    }

    /**
     * Writes the flag both to the in-memory settings, which isVoiceTransMuteMode reads, and to
     * preferences, so it also holds after settings reload. commit writes synchronously.
     */
    public void setSpeakMute(boolean muteChecked, Context context) {

        SharedPreferences preferences = SdkUtil.getDefaultSharedPreference(context);
        SharedPreferences.Editor editor = preferences.edit();

        AppSettings.put("muteMode", muteChecked ? "true" : "false");
        editor.putString("muteMode", muteChecked ? "true" : "false");
        editor.commit();
    }

    // 设置文字翻译模式下的朗读功能
    public void setTextTransSpeakMute(boolean muteChecked, Context context) {

        // Writes the flag that isTextTransMuteMode reads, in memory and synchronously to
        // preferences.
        SharedPreferences preferences = SdkUtil.getDefaultSharedPreference(context);
        SharedPreferences.Editor editor = preferences.edit();

        AppSettings.put("muteTextTransMode", muteChecked ? "true" : "false");
        editor.putString("muteTextTransMode", muteChecked ? "true" : "false");
        editor.commit();
    }

    /**
     * Requires launch, since the recognizer is used directly. ZH becomes Chinese with English when
     * the stored languageMode is ZH&EN, otherwise plain Chinese. EN maps to English, JP or ja-JP
     * to Japanese, and AUTO to a null language. Any other value is stored but leaves the
     * recognizer language unchanged.
     */
    public void updateLanguageMode(String languageMode, boolean isShowTip) {

        this.transLanguageMode = languageMode;

        if (!TextUtils.equals(languageMode, "AUTO")) {
            if (TextUtils.equals(languageMode, "ZH")) {
                if (TextUtils.equals(AppSettings.get("languageMode"), "ZH&EN")) {
                    dalvodexAsrRecogninzer.setLanguage(DalvodexAsrRecognizer.LANGUAGE_ZH_WITH_EN);
                } else {
                    dalvodexAsrRecogninzer.setLanguage(DalvodexAsrRecognizer.LANGUAGE_ZH);
                }
            } else if (TextUtils.equals(languageMode, "EN")) {
                dalvodexAsrRecogninzer.setLanguage(DalvodexAsrRecognizer.LANGUAGE_EN);
            } else if (TextUtils.equals(languageMode, "JP")
                    || TextUtils.equals(languageMode, "ja-JP")) {
                dalvodexAsrRecogninzer.setLanguage(DalvodexAsrRecognizer.LANGUAGE_JA);
            }
        } else {

            dalvodexAsrRecogninzer.setLanguage(null);
        }

        // A running recognizer is restarted so that the new language takes effect at once.
        if (isAsrIsStart()) {
            dalvodexAsrRecogninzer.restartRecognition();
        }
    }

    /**
     * 修改用户当前设备输入输出模式
     * interpreterMode
     */
    public boolean updateInterpreterMode(int interpreterMode) {

        // Switching to headset mode (0) fails with false while the receiver reports status 0.
        // Going from 0 to 1 also empties the speak queue. For example, current mode 0 and request
        // 1 clears the queue and returns true. setInterpreterMode skips both checks.
        if (interpreterMode == 0) {

            if (headsetReceiver.getStatus() == 0) {

                return false;
            }
        }

        //从耳机模式切换到混合模式时清空朗读队列
        if (this.interpreterMode == 0 && interpreterMode == 1) {

            speakQueue.clear();
        }

        this.interpreterMode = interpreterMode;
        return true;
    }

    /**
     * Cancels only the listener timer; a sync timer started by queryDocTranslateStatus without a
     * listener keeps polling.
     */
    public void stopDocStatusListening(String docId) {

        DocSession docSession = docQueue.find(docId);

        if (docSession == null) {
            return;
        }

        if (docSession.getTimer(DocSession.TIMER_LISTENER) == null) {
            return;
        }

        docSession.getTimer(DocSession.TIMER_LISTENER).cancel();
    }

    /**
     * Finds the session by id, then by url, or else builds a detached one that is not added to the
     * queue. The poll timer is stored in the sync slot when no listener is given and in the
     * listener slot otherwise, which is the slot stopDocStatusListening cancels.
     */
    public void queryDocTranslateStatus(String docId,
                                        final String docUrl,
                                        final String filePath,
                                        long checkInterval,
                                        final SolmeTiaListener listener) {

        final DocSession docSession;

        if(docQueue.findById(docId) != null) {

            docSession = docQueue.findById(docId);
        } else {

            if(docQueue.find(docUrl) != null) {

                docSession = docQueue.find(docUrl);
            } else {

                docSession = new DocSession();
                docSession.setDocId(docId);
                docSession.setDocUrl(docUrl);
            }
        }

        //根据文档大小确定翻译结束检测间隔
        long fileSize = SdkUtil.getFileSizeByDesc(filePath);
        long fileInterval = SdkUtil.getFileStatusQueryInterval(fileSize);

        // Zero or a negative interval means the caller chose none, so the interval derived from
        // the file size is used instead.
        if(checkInterval <= 0) {
            checkInterval = fileInterval;
        }

        Logger.d("fileSize:" + fileSize + " - checkInterval:" + checkInterval);
        final DocPollTimer timer = new DocPollTimer(checkInterval);

        if(listener == null) {

            docSession.setTimer(DocSession.TIMER_SYNC, timer);
        } else {

            docSession.setTimer(DocSession.TIMER_LISTENER, timer);
        }

        // Polls at once and then at every interval; each tick hands the session, the timer and the
        // listener to a DocPollCallback.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                TranslatorApi.getInstance().queryDocStatus(docSession.getDocUrl(), new DocPollCallback(docSession, timer, DocPollCallback.TYPE_DOC_STATUS, listener));
            }
        }, 0, checkInterval);
    }

    /**
     * Each call creates its own Timer and sends a single connect translation after the delay; the
     * result reaches only the given callback.
     */
    public void checkServiceStatus(final Callback callback, long delay) {

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                TranslatorApi.getInstance().translate("connect", "EN", "text", callback);
            }
        }, delay);
    }

    /**
     * Sends an asynchronous GET to a fixed external address. netRange becomes "1" only when the
     * response message equals OK ignoring case; a network failure or any other message sets "0".
     */
    public void checkNetRange() {

        String requestUrl = "http://www.google.com";
        Logger.d("[ check net rang ]" + requestUrl);

        Request request = new Request.Builder()
                .get()
                .url(requestUrl)
                .build();
        Call call = HttpClientHolder.getInstance().getClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Logger.d("[ check net range]" + e.getMessage());
                EvvaBex.getInstance().setNetRange("0");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                Logger.d("[ check net range]" + response.message());
                if(response.message().equalsIgnoreCase("OK")) {

                    EvvaBex.getInstance().setNetRange("1");
                } else {

                    EvvaBex.getInstance().setNetRange("0");
                }
            }
        });
    }

    /**
     * Only type 0 starts a feedback session; every type sets the flag to false.
     */
    public void changeToFeedbackMode(String user_id, String object_id, String data, int type) {

        if(type == 0) {

            FeedbackManager manager = new FeedbackManager();
            manager.startFeedback(user_id, object_id, data);
        }

        setUnderKankan(false);
    }

    /**
     * Only type 0 submits; every type sets the flag back to true. Each call uses a new
     * FeedbackManager, so no manager state is kept here between calls.
     */
    public void submitFeedback(String extras, int type) {

        if(type == 0) {

            FeedbackManager manager = new FeedbackManager();
            manager.submitFeedback(extras);
        }

        setUnderKankan(true);
    }

    /**
     * Exits regardless of type and sets the flag to true.
     */
    public void exitFeedbackMode() {

        FeedbackManager manager = new FeedbackManager();
        manager.exit();

        setUnderKankan(true);
    }

    public int getInterpreterMode() {
        return interpreterMode;
    }

    public int getHeadsetStatus() {

        // Reads through the static instance, so it requires launch to have registered the
        // receiver.
        return EvvaBex.instance.headsetReceiver.getStatus();
    }

    /**
     * 获取新闻资讯
     */
    public void getNews(String position) {

        NewsManager newsManager = NewsManager.getInstance();
        newsManager.getNews(position);
    }

    /**
     * 对新闻进行评论
     */
    public void commentNews(String objectId, String comment) {

        NewsManager newsManager = NewsManager.getInstance();
        newsManager.commentNews(objectId, comment);
    }

    public Context getContext() {
        return context;
    }

    public SpeechQueue getSpeechQueue() {
        return speechQueue;
    }

    public InterpreterListener getInterpreterListener() {
        return interpreterListener;
    }

    public boolean isAsrIsStart() {
        return asrIsStart;
    }

    public void setAsrIsStart(boolean asrIsStart) {
        this.asrIsStart = asrIsStart;
    }

    public void setInterpreterListener(InterpreterListener interpreterListener) {
        this.interpreterListener = interpreterListener;
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    public String getTransLanguageMode() {
        return transLanguageMode;
    }

    public void setInterpreterMode(int interpreterMode) {
        this.interpreterMode = interpreterMode;
    }

    public SpeakQueue getSpeakQueue() {
        return speakQueue;
    }

    public InterpreterObserver getInterpreterObserver() {
        return interpreterObserver;
    }

    public void setInterpreterObserver(InterpreterObserver interpreterObserver) {
        this.interpreterObserver = interpreterObserver;
    }

    public boolean isNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(boolean networkStatus) {
        this.networkStatus = networkStatus;
    }

    /**
     * True only when the current scene's own mute flag is set; any scene other than text or voice
     * is never muted.
     */
    public boolean isMuteMode() {

        if (getTransScene().equalsIgnoreCase("text") && isTextTransMuteMode()) {
            return true;
        }

        if (getTransScene().equalsIgnoreCase("voice") && isVoiceTransMuteMode()) {
            return true;
        }

        return false;
    }

    /**
     * 语音翻译朗读静音模式（true-静音，false-正常朗读）
     */
    public boolean isVoiceTransMuteMode() {

        // Any non-blank value other than false counts as muted: "TRUE" or "yes" mute, " False "
        // does not, and null or blank does not.
        String muteMode = AppSettings.get("muteMode");
        if (muteMode != null && !"".equalsIgnoreCase(muteMode.trim()) && !muteMode.trim().equalsIgnoreCase("false")) {
            return true;
        }

        return false;
    }

    /**
     * 文字翻译朗读静音模式（true-静音，false-正常朗读）
     */
    public boolean isTextTransMuteMode() {

        // Uses the same rule as isVoiceTransMuteMode, applied to the text-translation flag.
        String muteTextTransMode = AppSettings.get("muteTextTransMode");
        if (muteTextTransMode != null
                && !"".equalsIgnoreCase(muteTextTransMode.trim())
                && !muteTextTransMode.trim().equalsIgnoreCase("false")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isReplaySpeakIsStart() {
        return replaySpeakIsStart;
    }

    public void setReplaySpeakIsStart(boolean replaySpeakIsStart) {
        this.replaySpeakIsStart = replaySpeakIsStart;
    }

    public boolean isLaunchCheckFinish() {
        return isLaunchCheckFinish;
    }

    public void setLaunchCheckFinish(boolean launchCheckFinish) {
        isLaunchCheckFinish = launchCheckFinish;
    }

    public boolean isInFeedbackMode() {
        return isInFeedbackMode;
    }

    public void setInFeedbackMode(boolean inFeedbackMode) {
        isInFeedbackMode = inFeedbackMode;
    }

    public String getLanguageMode() {

        // Falls back to the stored setting only while the field is empty, then caches it;
        // setLanguageMode updates both the field and the setting.
        if(TextUtils.isEmpty(languageMode)) {

            languageMode = AppSettings.get("languageMode");
        }
        return languageMode;
    }

    public void setLanguageMode(Context context, String languageMode) {

        // Changes only the stored mode; the recognizer language is updated separately through
        // updateLanguageMode.
        this.languageMode = languageMode;

        AppSettings.put("languageMode", languageMode);

        SharedPreferences preferences = SdkUtil.getDefaultSharedPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("languageMode", languageMode);
        editor.commit();
    }

    /**
     * 绑定用户
     */
    public void bindUser(String userId) {

        // Only stored; nothing in this class sends it anywhere.
        this.userId = userId;
    }

    /**
     * 解绑用户
     */
    public void unbindUser() {

        // Unbinding resets the id to an empty string, never null.
        this.userId = "";
    }

    /**
     * 获取当前绑定的用户 id
     */
    public String getUserId() {

        return this.userId;
    }

    public String getNetRange() {
        return netRange;
    }

    public void setNetRange(String netRange) {
        this.netRange = netRange;
    }

    public boolean isUnderKankan() {
        return isUnderKankan;
    }

    public void setUnderKankan(boolean underKankan) {
        isUnderKankan = underKankan;
    }

    public void setHeadsetStatus(int headsetStatus) {

        // Overrides the receiver's status, which updateInterpreterMode checks before allowing
        // headset mode.
        headsetReceiver.setStatus(headsetStatus);
    }
}
