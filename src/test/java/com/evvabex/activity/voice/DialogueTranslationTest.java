/*
 * Drives the two-person dialogue popup from end to end. It installs the scripted microphone,
 * grants recording permission, launches the main screen, opens the first entry of the More page's
 * function list and then works inside the popup that appears. Speech goes in through
 * Microphone.say, and results are awaited with VoiceUi.waitFor, which keeps both the main looper
 * and the background threads moving. The replay check reads StandInServer's log for the last
 * /v1/tts request. Microphone.install must run before the app starts recording, and the permission
 * must be granted before the voice button is tapped.
 */
package com.evvabex.activity.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * The two-person dialogue on the More page; our side's speech shows translated on the other
 * side, and is replayed in the accent of a language picked for that side.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogueTranslationTest {

    @Test
    public void ourSpeechShowsTranslatedOnTheOtherSide() throws Exception {
        // Resets the sentence queue and routes every AudioRecord read to the scripted source, so
        // nothing queued by an earlier test leaks in.
        Microphone.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_more_tv).performClick();
        VoiceUi.idle();
        ((ViewGroup) main.findViewById(R.id.more_function_list)).getChildAt(0).performClick();
        VoiceUi.idle();
        // The dialogue opens as a popup, so its views are looked up through the popup's content
        // view rather than the activity.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        View content = window.getContentView();

        // our side: tap to speak, say the sentence, tap again to send it for translation
        content.findViewById(R.id.my_voice).performClick();
        // Advances the main looper 350 ms after the tap so the recording it starts is under way
        // before the sentence is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Microphone.say("你好");
        TextView mine = content.findViewById(R.id.my_content);
        // The recogniser hands back the sentence with a full stop added. If it never does, the
        // wait fails with the log after its time limit.
        VoiceUi.waitFor(() -> "你好。".contentEquals(mine.getText()));
        content.findViewById(R.id.my_voice).performClick();
        TextView theirs = content.findViewById(R.id.translation_content);
        // The second tap sends the recognised text. The other side shows it prefixed with the
        // target language, here en, while our side keeps the original.
        VoiceUi.waitFor(() -> "[en] 你好。".contentEquals(theirs.getText()));
        assertEquals("你好。", mine.getText().toString());

        // the other side's language picked in the popup (it lists the device language's names): Japanese,
        // whose accent the replay speaks with
        content.findViewById(R.id.other_language).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView languages = picker.findViewById(R.id.all_language_recycler);
        // A RecyclerView in an unattached popup has no child rows until it is measured and laid
        // out. The 1000 by 3000 box decides how many rows are bound, so the Japanese row must fall
        // within it.
        languages.measure(0, 0);
        languages.layout(0, 0, 1000, 3000);
        View japanese = null;
        // Scans every bound row's texts and keeps the last row that contains Japanese.
        for (int i = 0; i < languages.getChildCount(); i++) {
            if (VoiceUi.texts(languages.getChildAt(i)).contains("Japanese")) {
                japanese = languages.getChildAt(i);
            }
        }
        // If no row matched, the failure message lists every text the recycler shows.
        assertNotNull(VoiceUi.texts(languages).toString(), japanese);
        japanese.performClick();
        picker.findViewById(R.id.confirm).performClick();
        VoiceUi.idle();
        assertEquals("Japanese", ((TextView) content.findViewById(R.id.other_language)).getText().toString());
        content.findViewById(R.id.translation_voice_ripple_animation).performClick();
        // Waits until the last /v1/tts request carries ja-JP. The next line then requires that the
        // text spoken was the translated line, not our original.
        VoiceUi.waitFor(() -> VoiceUi.lastLine("/v1/tts").contains("\"lang\":\"ja-JP\""));
        assertTrue(VoiceUi.lastLine("/v1/tts"), VoiceUi.lastLine("/v1/tts").contains("\"text\":\"[en] 你好。\""));
    }
}
