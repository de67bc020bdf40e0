/*
 * Covers the daily page's voice button in two cases. With recording permission granted and
 * Microphone installed, holding the left language button starts recognition. The spoken sentence
 * then appears recognised in the popup, and releasing the button sends the text for translation
 * into main_recyclerview. Without the permission, the tap requests it and shows the app's tip
 * popup instead of the voice window. Touches go through VoiceUi.touch because the button acts on
 * press and release, not on a click.
 */
package com.evvabex.activity.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The microphone on the daily page; a sentence spoken is recognised, then translated into the list. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTranslationTest {

    @Test
    public void spokenSentenceShowsRecognisedThenTranslatedInTheList() throws Exception {
        Microphone.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppStart.launch();

        main.findViewById(R.id.voice_but).performClick();
        VoiceUi.idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        View content = window.getContentView();

        // hold the first language's button (single recognition starts after 300 ms) and speak
        View left = content.findViewById(R.id.left_language_button);
        // ACTION_DOWN at the button's centre. The matching ACTION_UP comes only after recognition,
        // so press and release bracket the speech.
        VoiceUi.touch(left, MotionEvent.ACTION_DOWN);
        // 350 ms of looper time gets past the 300 ms start delay before the sentence is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Microphone.say("你好");
        TextView recognised = content.findViewById(R.id.recognition_text);
        // the recogniser ends the sentence it finalises with its punctuation
        VoiceUi.waitFor(() -> "你好。".contentEquals(recognised.getText()));

        // release: the recognised text is translated and shows in the daily list
        VoiceUi.touch(left, MotionEvent.ACTION_UP);
        RecyclerView list = main.findViewById(R.id.main_recyclerview);
        // Waits for the translated row. The whole list's texts are searched, so the row's position
        // does not matter.
        VoiceUi.waitFor(() -> VoiceUi.texts(list).contains("[en] 你好。"));
        assertTrue(VoiceUi.texts(list).contains("你好。"));
        // The failure message carries the whole log, to show how far the websocket exchange got.
        assertTrue(StandInServer.log.toString(), StandInServer.log.toString().contains("WS heard 你好"));
    }

    @Test
    public void withoutTheMicrophonePermissionTheTipShows() throws Exception {
        // No permission is granted here, so the voice tap leads to a request rather than the voice
        // window.
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.voice_but).performClick();
        VoiceUi.idle();
        // the app asks for the microphone and shows its tip over the system dialog, not the voice window
        assertEquals(10002, shadowOf(main).getLastRequestedPermission().requestCode);
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        TextView text = tip.getContentView().findViewById(R.id.mode_des);
        // The tip text must contain 语音权限. The failure message shows the whole text.
        assertTrue(text.getText().toString(), text.getText().toString().contains("语音权限"));
    }
}
