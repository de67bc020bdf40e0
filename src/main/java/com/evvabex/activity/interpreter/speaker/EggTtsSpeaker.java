/*
 * Plays bundled audio clips instead of synthesized speech when recognized text exactly matches one
 * of a fixed set of phrases. Each ReadOut method checks the text for one language. On a match it
 * passes the chosen raw resource to play and returns true; otherwise it returns false and plays
 * nothing. A single MediaPlayer field holds the current clip. When a clip ends or fails, the turn
 * is closed through SpeakerAssistant and the interpreter's speaker is reset.
 */
package com.evvabex.activity.interpreter.speaker;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;

public class EggTtsSpeaker {

    /**
     * Null until the first clip plays; after that it holds the most recent player, which
     * stopSpeaking acts on.
     */
    private MediaPlayer mMediaPlayer;

    public EggTtsSpeaker() {
    }

    /**
     * Resets any earlier player, then creates a new one for the resource id and starts it at once;
     * only the newest player is kept in the field.
     */
    private void play(Context context, int id) {
        if (mMediaPlayer != null)
            mMediaPlayer.reset();//创建新的前先重置
        mMediaPlayer = MediaPlayer.create(context, id);
        mMediaPlayer.start();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Any Throwable from ending the turn or resetting the speaker is swallowed here,
                // so nothing escapes the player callback.
                try {
                    SpeakerAssistant.speakEnd();
                    EvvaBex.getInstance().getSpeaker().resetSpeaker();
                } catch (Throwable ignored) {

                }
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    SpeakerAssistant.speakEnd();
                    EvvaBex.getInstance().getSpeaker().resetSpeaker();
                } catch (Throwable ignored) {
                }
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener for this clip.
                return true;
            }
        });
    }

    /**
     * Matching is exact and case-sensitive, punctuation included. "Marry me." and "Marry me" pick
     * different clips, while "marry me" or null returns false.
     */
    public boolean ReadOutEN(Context context, String asr) {
        String t1 = "Marry me.";
        String t2 = "Marry me";

        if (TextUtils.equals(asr, t1)) {
            play(context, R.raw.marryme1);
        } else if (TextUtils.equals(asr, t2)) {
            play(context, R.raw.marryme4);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Same exact matching as ReadOutEN; the forms with and without the final full stop map to
     * different clips.
     */
    public boolean ReadOutJP(Context context, String asr) {
        String t1 = "永遠にあなたと一緒にいたい。";
        String t2 = "永遠にあなたと一緒にいたい";

        if (TextUtils.equals(asr, t1)) {
            play(context, R.raw.together_forever1);
        } else if (TextUtils.equals(asr, t2)) {
            play(context, R.raw.together_forever2);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Phrases with and without final punctuation are listed as separate cases. Some pairs share a
     * clip through fall-through cases, others map to distinct clips. Any text not in the table,
     * including one with extra spaces, returns false before play is reached.
     */
    public boolean ReadOutZH(Context context, String asr) {
        int soundId;
        switch (asr) {
            case "早上好，宝贝。":
                soundId = R.raw.good_morning;
                break;
            case "今夜月色很美":
                soundId = R.raw.i_love_you2;
                break;
            case "我心悦你。":
                soundId = R.raw.i_like_u1;
                break;
            case "振作一点。":
                soundId = R.raw.cheer_up2;
                break;
            case "振作一点！":
                soundId = R.raw.cheer_up1;
                break;
            case "肚子好饿啊。":
                soundId = R.raw.hungry1;
                break;
            case "彩云小译是最棒的翻译软件。":
                soundId = R.raw.lingocloud_best1;
                break;
            case "劳您记挂，一切安好":
                soundId = R.raw.i_m_fine;
                break;
            case "别来无恙？":
                soundId = R.raw.how_is_it_going1;
                break;
            // Fall-through: both punctuation forms of this phrase play the same clip.
            case "一日不见，如隔三秋":
            case "一日不见，如隔三秋。":
                soundId = R.raw.miss_you;
                break;
            case "举手之劳，何足挂齿。":
                soundId = R.raw.you_welcome1;
                break;
            case "晚安，宝贝":
                soundId = R.raw.good_night2;
                break;
            case "死生契阔，与子成说。执子之手，与子偕老。":
            case "死生契阔，与子成说。执子之手，与子偕老":
                soundId = R.raw.marry_me3;
                break;
            case "既见君子，云胡不喜":
            case "既见君子，云胡不喜。":
                soundId = R.raw.nice_to_see_you;
                break;
            case "今夜月色很美。":
                soundId = R.raw.i_love_you1;
                break;
            case "起床啦，小懒猫":
                soundId = R.raw.get_up2;
                break;
            case "谢谢你":
            case "谢谢你。":
                soundId = R.raw.thank;
                break;
            case "彩云小译是最棒的翻译软件":
                soundId = R.raw.lingocloud_best2;
                break;
            case "好久不见。":
            case "好久不见":
                soundId = R.raw.long_time_no_see;
                break;
            case "劳您记挂，一切安好。":
                soundId = R.raw.i_m_fine2;
                break;
            case "近来可好？":
                soundId = R.raw.how_are_you;
                break;
            case "别来无恙":
                soundId = R.raw.how_is_it_going2;
                break;
            case "晚安，宝贝。":
                soundId = R.raw.good_night1;
                break;
            case "我心悦你":
                soundId = R.raw.i_like_u2;
                break;
            case "振作一点":
                soundId = R.raw.cheer_up3;
                break;
            case "有什么瓜可以吃吗":
            case "有什么瓜可以吃吗？":
                soundId = R.raw.what_is_new;
                break;
            case "肚子好饿啊":
                soundId = R.raw.hungry2;
                break;
            case "近来可好":
                soundId = R.raw.how_are_you2;
                break;
            case "起床啦，小懒猫。":
                soundId = R.raw.get_up1;
                break;
            case "举手之劳，何足挂齿":
                soundId = R.raw.you_welcome2;
                break;
            case "早上好，宝贝":
                soundId = R.raw.good_morning2;
                break;
            default:
                return false;
        }
        play(context, soundId);
        return true;
    }

    /**
     * Stops only a clip that is still playing. The player is not released, so the next play call
     * resets it before replacing it.
     */
    public void stopSpeaking() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }
    }
}
