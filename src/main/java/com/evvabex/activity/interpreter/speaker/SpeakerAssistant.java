/*
 * Closes a speaking turn for the shared interpreter: a replay in progress is marked ended and
 * reported, otherwise the live recognizer is told that speaking has finished.
 */
package com.evvabex.activity.interpreter.speaker;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.recognizer.AsrRecognizer;

public class SpeakerAssistant {

    /**
     * 朗读结束时更新回放或识别状态
     */
    public static void speakEnd() {
        if (EvvaBex.getInstance().isReplaySpeakIsStart()) {
            EvvaBex.getInstance().setReplaySpeakIsStart(false);
            EvvaBex.getInstance().getInterpreterListener().onReplayStatus(AppConstant.REPLAY_END);
        } else {
            AsrRecognizer recognizer = EvvaBex.getInstance().getRecognizer();
            // Without a recognizer there is no session to update, so the call simply returns.
            if (recognizer == null) return;
            recognizer.updateRealtimeAsrSessionStatus(AppConstant.STATUS_SPEAK_END);
        }
    }

}
