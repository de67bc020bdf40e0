/*
 * Base class for speech engines. Subclasses supply synthesis, speed updates, stopping and
 * teardown, while the speaking flag holds plain state and the voicer and reset hooks default to
 * no-ops.
 */
package com.evvabex.activity.interpreter.speaker;

public abstract class TtsSpeaker {
    protected boolean isSpeaking = false;

    public abstract void sayText();

    public abstract void updateSpeed();

    public void setZHVoicer(String voicer) {
    }

    /**
     * 停止说话
     */
    public abstract void stopSpeaking();

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    public void resetSpeaker() {
    }

    public abstract void destory();

}
