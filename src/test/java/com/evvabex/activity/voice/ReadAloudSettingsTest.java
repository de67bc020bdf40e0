/*
 * Checks the voice settings screen reached from the main screen's to_horizontal_button. Choosing
 * the first speed row makes the next preview request ask for the fast rate and play a clip of the
 * matching length. The back key closes the speed picker and restores the window's alpha. Clip
 * lengths come from a ShadowMediaPlayer info provider that reads the saved WAV's header through
 * wavMillis, and every player created is collected so that playing can find the one on that file.
 * The settings activity is built by hand from the intent the main activity recorded, since
 * Robolectric only records the start.
 */
package com.evvabex.activity.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.TextVoiceSetActivity;
import com.evvabex.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * The text and voice settings; a speed chosen there is the speed of the next read-out, which
 * plays the WAV the speech route made.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudSettingsTest {

    @Test
    public void chosenSpeedIsTheSpeedOfTheNextReadOut() throws Exception {
        // the player's length of a clip is the length of the WAV the app saved
        File wav = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "out.wav");
        DataSource wavSource = DataSource.toDataSource(wav.getPath());
        // Only the out.wav source gets a length; any other source reports 0 ms. The provider reads
        // the header when the player asks for it, so the file must already exist by then, and
        // wavMillis gives 0 if it cannot be read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(wavSource) ? wavMillis(wav) : 0, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // playing iterates this list while the app may still be adding players, so a copy-on-write
        // list keeps the iteration free of concurrent modification errors.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.to_horizontal_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TextVoiceSetActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible, so its views can be
        // clicked at once.
        TextVoiceSetActivity settings = Robolectric.buildActivity(TextVoiceSetActivity.class, next).setup().get();
        VoiceUi.idle();

        settings.findViewById(R.id.voice_set_tab).performClick();
        VoiceUi.idle();
        settings.findViewById(R.id.speed_adjustment_layout).performClick();
        VoiceUi.idle();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rows = picker.getContentView().findViewById(R.id.select_recycler);
        // The picker's rows exist only after measure and layout. Position 0 is taken as the fast
        // speed, which the assertion on speed_adjustment below confirms.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.voice_set_item).performClick();
        picker.getContentView().findViewById(R.id.select_confirm).performClick();
        VoiceUi.idle();
        TextView speed = settings.findViewById(R.id.speed_adjustment);
        assertEquals(settings.getString(R.string.speed_fast), speed.getText().toString());

        settings.findViewById(R.id.voice_gary_layout).performClick();
        // Tapping voice_gary_layout plays a preview, which first requests /v1/tts. The rate field
        // of that request carries the speed chosen above.
        VoiceUi.waitFor(() -> StandInServer.log.toString().contains("/v1/tts"));
        String ttsCall = VoiceUi.lastLine("/v1/tts");
        assertTrue(ttsCall, ttsCall.contains("\"rate\":\"fast\""));
        // The WAV has to be written before its player is looked for, because the info provider
        // reads its header to give the duration.
        VoiceUi.waitFor(wav::exists);
        VoiceUi.waitFor(() -> playing(players, wavSource) != null);
        MediaPlayer player = playing(players, wavSource);
        // a fast read-out: 130 ms of audio for each character of the preview text
        TextView preview = settings.findViewById(R.id.gray_text_translate);
        // The expected duration is the preview's length times 130 ms. A 20-character preview gives
        // 2600 ms, which must equal the header's data size divided by its byte rate.
        assertEquals(preview.getText().length() * 130, player.getDuration());
    }

    /** Closing the speed picker with the back key undims the settings screen. */
    @Test
    public void backKeyOnTheSpeedPickerUndimsTheScreen() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.to_horizontal_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        TextVoiceSetActivity settings = Robolectric.buildActivity(TextVoiceSetActivity.class, next).setup().get();
        VoiceUi.idle();
        settings.findViewById(R.id.voice_set_tab).performClick();
        VoiceUi.idle();
        settings.findViewById(R.id.speed_adjustment_layout).performClick();
        VoiceUi.idle();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Opening the picker dims the activity window to alpha 0.5. The zero delta demands an
        // exact match.
        assertEquals(0.5f, settings.getWindow().getAttributes().alpha, 0f);
        View root = picker.getContentView().getRootView();
        // Sends down then up on the popup's root view, as a real back press would. The asserts
        // below require the popup gone and alpha back to 1.0.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        VoiceUi.idle();
        assertFalse(picker.isShowing());
        assertEquals(1.0f, settings.getWindow().getAttributes().alpha, 0f);
    }

    /** The player whose source is the file, once it has started (or already played it through). */
    private static MediaPlayer playing(List<MediaPlayer> players, DataSource wavSource) {
        // Returns the first player on the WAV that is STARTED or has already reached
        // PLAYBACK_COMPLETED, so a short clip that ended between polls is still found. Returns
        // null otherwise.
        for (MediaPlayer player : players) {
            if (wavSource.equals(shadowOf(player).getDataSource())
                    && (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                    || shadowOf(player).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
                return player;
            }
        }
        return null;
    }

    /** Length in ms of a 16-bit mono WAV from its header (data size / byte rate). */
    private static int wavMillis(File wav) {
        // Reads the first 44 bytes, the canonical header. A shorter file makes readFully throw,
        // and the method then returns 0.
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] header = new byte[44];
            f.readFully(header);
            // The byte rate sits at offset 28 and the data size at offset 40, both little-endian.
            // For 16-bit mono at 16000 Hz the byte rate is 32000, so 64000 data bytes give 2000
            // ms.
            int byteRate = java.nio.ByteBuffer.wrap(header, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            int size = java.nio.ByteBuffer.wrap(header, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            // size is widened to long before the multiply so the product cannot overflow int. A
            // zero byte rate throws ArithmeticException, which the catch turns into 0.
            return (int) (size * 1000L / byteRate);
        } catch (Exception e) {
            return 0;
        }
    }
}
