/*
 * Drains recognized speech sessions from the shared EvvaBex speech queue, at most one per run, and
 * passes their results on. Each run stamps liveTimestamp, asks the speaker to say text, and
 * inspects the head session. Once that session has an adopted recognizer, it is polled and words
 * that SdkUtil filters out are dropped. The rest are either delivered at once through
 * onAsrTransResult or sent to DictRequestor, whose AsrDictCallback delivers them when the lookup
 * answers. In both cases the translation is queued as a SpeakText with the target language's
 * accent, and other code can read or overwrite liveTimestamp.
 */
package com.evvabex.activity.interpreter.thread;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.Listener.InterpreterListener;
import com.evvabex.activity.interpreter.entity.SpeakText;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.queue.SpeechQueue;
import com.evvabex.activity.interpreter.session.SessionWords;
import com.evvabex.activity.interpreter.session.SpeechSession;
import com.evvabex.activity.interpreter.translator.AsrDictCallback;
import com.evvabex.activity.interpreter.translator.DictRequestor;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.LanguageManager;

import java.util.Queue;

/**
 * <p>Title: ObservingThread.java</p>
 * <p>Description: 定时观察者，处理当前识别结果、定时查询网上字典、wiki</p>
 */
public class ObservingThread implements Runnable {
    /** 空闲最大等待时间 **/
    private long largestWaittime;
    /** 观察者唤醒间隔周期 **/
    private long period;
    /** 最新动态时间戳 **/
    private long liveTimestamp;

    /**
     * Constructor
     * @param period 观察者唤醒间隔周期
     * @param largestWaittime 空闲最大等待时间
     */
    public ObservingThread(long period, long largestWaittime) {
        this.largestWaittime = largestWaittime;
        this.period = period;
        // Starting at construction time means getLiveTimestamp has a value even before the first
        // run.
        liveTimestamp = System.currentTimeMillis();
    }

    /**
     * Sends the recognized words with a trans type of source language, "2", target language (for
     * example "en" and "ja" give "en2ja"). The listener is not called here but only by
     * AsrDictCallback once the response is parsed, so a failed request reports an error and
     * delivers no result.
     */
    private void queryWikiAndDict(SpeechSession speechSession, SessionWords sessionWords) {
        if (sessionWords.isContainDict()) {
            DictRequestor.getInstance().request(sessionWords.getAsrWords(), sessionWords.getLanguage()+"2"+sessionWords.getTargetLanguage(), new AsrDictCallback(speechSession, sessionWords));
        }
    }

    public long getLiveTimestamp() {
        return liveTimestamp;
    }

    @Override
    public void run() {
        // Stamped before any early return, so it advances on every run, including runs that find
        // the queue empty.
        liveTimestamp = System.currentTimeMillis();
        EvvaBex evvaBex = EvvaBex.getInstance();
        InterpreterListener interpreterListener = evvaBex.getInterpreterListener();
        SpeechQueue speechQueue = evvaBex.getSpeechQueue();
        Queue<SpeakText> speakQueue = evvaBex.getSpeakQueue();
        // Called on every run before the queue check, so speaking goes on whether or not new
        // sessions arrive.
        evvaBex.getSpeaker().sayText();
        if (speechQueue.isEmpty()) {
            return;
        }
        // Only the head session is examined; it is removed only when one of the branches below
        // polls it, so a session with no adopted recognizer stays at the head until the recognizer
        // that is still filling it adopts one.
        SpeechSession speechSession = speechQueue.peek();
        if (speechSession.getAdoptedRecognizer() != null) {
            // 全量识别返回一句一个result,完全识别且结果不为空，即获取结果
            speechQueue.poll();
            Logger.d("[observer] Full-Distinguish speechSession.getAdoptedRecognizer() is not null, onResult");
            // The translated status is reported before the filter check, so a session whose words
            // are then filtered still gets this status, except while replay speaking has started.
            if (!EvvaBex.getInstance().isReplaySpeakIsStart()) {
                EvvaBex.getInstance().getInterpreterListener().onAsrStatus(speechSession.getAdoptedRecognizer(), AppConstant.STATUS_TRANSLATED);
            }
            if(!SdkUtil.isNeedFilted(speechSession.getAdoptedSessionWords().getAsrWords())) {
                SessionWords sessionWords = speechSession.getAdoptedSessionWords();
                if (sessionWords.isContainDict()) {
                    queryWikiAndDict(speechSession, sessionWords);
                } else {
                    interpreterListener.onAsrTransResult(speechSession.getAdoptedSessionWords());
                }
                speakQueue.offer(new SpeakText(
                        speechSession.getAdoptedSessionWords().getTranslation(),
                        LanguageManager.Companion.getInstance().getAccentValue(speechSession.getAdoptedSessionWords().getTargetLanguage()), true));
            }
        } else if (!speechSession.isTransAllReady()) {
            // 如果全量翻译没返回则返回部分翻译结果
            Logger.d("[observer] Partial-Distinguish"+
                    " adoptedRecognizer is null and trans all is not ready, onResult :" + speechSession.getAdoptedRecognizer());
            // This branch is reached only when the first recognizer read was null and the full
            // translation is not ready, so the block runs only if a recognizer is adopted between
            // the two reads; unlike the first branch it reports no ASR status. With the full
            // translation ready and no recognizer, nothing happens and the session stays at the
            // head.
            if (speechSession.getAdoptedRecognizer() != null) {
                speechQueue.poll();
                Logger.d("[observer] speechSession.getAdoptedRecognizer() != null");
                if(SdkUtil.isNeedFilted(speechSession.getAdoptedSessionWords().getAsrWords())) {
                    Logger.d("[observer] is need filted and return");
                    // The session has already been polled, so filtered words are discarded for
                    // good.
                    return;
                }
                Logger.d("[observer] is not key words onAsrResuilt");
                SessionWords sessionWords = speechSession.getAdoptedSessionWords();
                if (sessionWords.isContainDict()) {
                    queryWikiAndDict(speechSession, sessionWords);
                } else {
                    interpreterListener.onAsrTransResult(speechSession.getAdoptedSessionWords());
                }
                speakQueue.offer(new SpeakText(
                        speechSession.getAdoptedSessionWords().getTranslation(),
                        LanguageManager.Companion.getInstance().getAccentValue(speechSession.getAdoptedSessionWords().getTargetLanguage()), true));
            }
        }
    }

    /**
     * Overwrites the stamp that run otherwise sets to the current time on each pass.
     */
    public void setLiveTimestamp(long liveTimestamp) {
        this.liveTimestamp = liveTimestamp;
    }
}
