/*
 * Callback contract through which the interpreter reports events to a single receiver. Events
 * include speech-recognition volume and status, recognized and translated sentences, text
 * translations, news links, replay position, errors and service-status changes, with one method
 * per event kind.
 */
package com.evvabex.activity.interpreter.Listener;

import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.entity.CServiceStatus;
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive;
import com.evvabex.activity.interpreter.session.SessionWords;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.interpreter.session.WebLink;

import java.util.List;

public interface InterpreterListener {
    public void onAsrVolume(String source_lang, int volume);
    public void onInterpreterStatus(int status, int id);
    public void onAsrTransResult(SessionWords sessionWords);
    public void onTextTransResult(TextWords textWords);
    public void onNewsResult(List<WebLink> newsLinks);
    public void onReplayStatus(int currentReplayPos);
    public void onError(CError error);
    public void onAsrStatus(String source_lang, int asr_status);
    public void onServiceStatus(CServiceStatus interpreterServiceStatus);

    /**
     * Two onAsrResult overloads exist: this one takes the sentence, its language code and a time
     * value separately, and the other takes a whole CaiyunxiaoyiReceive.
     */
    public void onAsrResult(String sentence, String languageCode, Double time);

    void onAsrResult(CaiyunxiaoyiReceive caiyunxiaoyiReceive);
}
