package com.evvabex.activity.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.LandscapeDialogueView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

/** Simultaneous interpretation on the More page; a sentence spoken shows as landscape subtitles with its translation. */
@RunWith(RobolectricTestRunner.class)
public class SimultaneousInterpretationTest {

    /** From the start, with the microphone allowed: More page, then simultaneous interpretation. */
    private static MainActivity openInterpretation() {
        Microphone.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_more_tv).performClick();
        VoiceUi.idle();
        ((ViewGroup) main.findViewById(R.id.more_function_list)).getChildAt(1).performClick();
        VoiceUi.idle();
        return main;
    }

    @Test
    public void spokenSentenceShowsAsSubtitlesWithItsTranslation() throws Exception {
        MainActivity main = openInterpretation();
        View landscape = main.findViewById(R.id.landscape_view_close);
        while (!(landscape instanceof LandscapeDialogueView)) {
            landscape = (View) landscape.getParent();
        }
        assertEquals(View.VISIBLE, landscape.getVisibility());

        // both sides start muted: switch the first language's side on and speak
        main.findViewById(R.id.landscape_mute_button_foreign).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Microphone.say("你好");
        View subtitles = landscape;
        VoiceUi.waitFor(() -> VoiceUi.texts(subtitles).contains("[en] 你好。"));
        assertTrue(VoiceUi.texts(subtitles).contains("你好。"));
        assertTrue(StandInServer.log.toString(), StandInServer.log.toString().contains("WS heard 你好"));
    }

    @Test
    public void turningOneSideOffKeepsTheOtherSidesLanguage() throws Exception {
        MainActivity main = openInterpretation();

        // both sides on, then the zh side off: the foreign side's language (zh here) is heard alone
        main.findViewById(R.id.landscape_mute_button_foreign).performClick();
        main.findViewById(R.id.landscape_mute_button_zh).performClick();
        VoiceUi.waitFor(() -> VoiceUi.lastLine("WS /").contains("mode=mix"));
        main.findViewById(R.id.landscape_recognitionprogress_zh).performClick();
        VoiceUi.waitFor(() -> VoiceUi.lastLine("WS /").contains("mode=normal"));
        assertTrue(VoiceUi.lastLine("WS /"), VoiceUi.lastLine("WS /").contains("source_lang=zh&target_lang=en"));

        // both on again, then the foreign side off: the zh side's language (en here) is heard alone
        main.findViewById(R.id.landscape_mute_button_zh).performClick();
        VoiceUi.waitFor(() -> VoiceUi.lastLine("WS /").contains("mode=mix"));
        main.findViewById(R.id.landscape_recognitionprogress_foreign).performClick();
        VoiceUi.waitFor(() -> VoiceUi.lastLine("WS /").contains("mode=normal"));
        assertTrue(VoiceUi.lastLine("WS /"), VoiceUi.lastLine("WS /").contains("source_lang=en&target_lang=zh"));
    }
}
