/*
 * Drives dictionary lookups from the daily page. Letters are typed into its input, a suggestion
 * row is picked by its first word, and the DictionaryActivity that row starts is built and
 * checked. One test checks a known entry, its speech request and the not-found state for an
 * unknown word; the other checks that a shared link keeps a phrase with an ampersand whole.
 * openPage, lookUpFromDailyPage and waitFor are also used by the other tests in this package.
 */
package com.evvabex.activity.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.DictionaryActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.view.MainViewpager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ConcurrentModificationException;

import standin.StandInServer;

/** A word offered for the letters typed on the daily page opens the dictionary and is read aloud; an unknown word shows the not-found state. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest {

    @Test
    public void typedWordOpensItsEntryAndAnUnknownWordIsNotFound() throws Exception {
        MainActivity main = AppStart.launch();
        // "hel" typed: the suggestion "hello" tapped looks up "hello"
        DictionaryActivity dict = lookUpFromDailyPage(main, "hel", "hello");
        // The message is the actual text; endsWith allows anything before the phonetic.
        assertTrue(text(dict, R.id.tv_en_phonetic), text(dict, R.id.tv_en_phonetic).endsWith("[həˈləʊ]"));
        RecyclerView explanations = dict.findViewById(R.id.rv_explanations);
        // The entry has exactly two explanation rows.
        assertEquals(2, explanations.getAdapter().getItemCount());
        assertTrue(text(dict, R.id.tv_synonym), text(dict, R.id.tv_synonym).contains("hi / greeting"));
        assertTrue(text(dict, R.id.tv_wiki), text(dict, R.id.tv_wiki).contains("Hello 你好"));
        assertEquals(View.VISIBLE, dict.findViewById(R.id.ly_example).getVisibility());

        // Read aloud: the British pronunciation asks the speech service for the word.
        dict.findViewById(R.id.iv_en_read).performClick();
        waitFor(() -> {
            try {
                // The (?s) flag lets the dots match newlines. [^,]* keeps the match within one
                // comma-free stretch, so the tts path and the word must appear together.
                return String.valueOf(StandInServer.log).matches("(?s).*/v1/tts[^,]*hello.*");
            } catch (ConcurrentModificationException e) {
                // The log can be appended to while it is being turned into text; that case counts
                // as not yet and is polled again.
                return false;
            }
        });

        EditText box = dict.findViewById(R.id.dict_input_edit);
        box.setText("qwertyx");
        // Triggers the search as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> dict.findViewById(R.id.iv_no_doct).getVisibility() == View.VISIBLE);
        // In the not-found state the entry layout is gone.
        assertEquals(View.GONE, dict.findViewById(R.id.ly_doct).getVisibility());
    }

    @Test
    public void sharedLinkCarriesTheWholeLookedUpPhrase() throws Exception {
        MainActivity main = AppStart.launch();
        DictionaryActivity dict = lookUpFromDailyPage(main, "hel", "hello");
        EditText box = dict.findViewById(R.id.dict_input_edit);
        // An ampersand would split a query parameter unless it is encoded.
        box.setText("salt & pepper");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> dict.findViewById(R.id.iv_no_doct).getVisibility() == View.VISIBLE);

        // Share, then "more": the text handed to the chooser ends with the phrase's dictionary link.
        dict.findViewById(R.id.dict_share).performClick();
        AppStart.idle();
        // The share button opens a popup, and its share_more item starts the system chooser.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(dict).getNextStartedActivity();
        // The chooser carries the real share intent in EXTRA_INTENT.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link is the last line. With no newline, lastIndexOf gives -1 and the whole text is
        // taken.
        String link = shared.substring(shared.lastIndexOf('\n') + 1);
        // getQueryParameter decodes the value, so it equals the full phrase only if the ampersand
        // was encoded.
        assertEquals(shared, "salt & pepper", Uri.parse(link).getQueryParameter("dict"));
    }

    /** Taps the bottom tabs until the main screen shows the page of the given class. */
    static <T extends View> T openPage(MainActivity main, Class<T> type) {
        MainViewpager pager = main.findViewById(R.id.main_viewpager);
        int[] tabs = {R.id.main_view_tv, R.id.web_view_tv, R.id.main_more_tv, R.id.main_user_tv};
        // Tabs are tapped in order. A page matches only if its class is exactly the one asked for
        // and its left edge divided by the pager width equals the tab index. With a 1080 px pager,
        // a page at left 2160 matches only at i = 2.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppStart.idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (page.getClass() == type && page.getLeft() / pager.getWidth() == i) {
                    return type.cast(page);
                }
            }
        }
        // No tab showed a matching page.
        throw new AssertionError("no " + type.getSimpleName() + " in the pager");
    }

    /** Types a word on the daily page, taps it in the suggestions and opens the dictionary it starts. */
    static DictionaryActivity lookUpFromDailyPage(MainActivity main, String word) throws Exception {
        // For when the typed letters are the whole word.
        return lookUpFromDailyPage(main, word, word);
    }

    /** Types {@code typed} on the daily page, taps the suggestion {@code word} and opens the dictionary it starts. */
    static DictionaryActivity lookUpFromDailyPage(MainActivity main, String typed, String word) throws Exception {
        DialogueVerticalView daily = openPage(main, DialogueVerticalView.class);
        EditText input = daily.findViewById(R.id.portrait_edittext).findViewById(R.id.edit_text);
        input.requestFocus();
        input.setText(typed);
        AppStart.idle();
        RecyclerView suggestions = daily.findViewById(R.id.dialogue_input_association_list);
        waitFor(() -> suggestions.getAdapter().getItemCount() > 0);
        // Adapter items alone don't create rows; laying the list out does, so getChildAt can find
        // them.
        GlossaryTest.layOut(suggestions);
        View row = null;
        for (int i = 0; i < suggestions.getChildCount() && row == null; i++) {
            TextView label = suggestions.getChildAt(i).findViewById(R.id.association_tv);
            // The label's first space-separated token must equal the word exactly, so "helloed"
            // would not match "hello".
            if (label != null && label.getText().toString().split(" ")[0].equals(word)) {
                row = suggestions.getChildAt(i);
            }
        }
        assertTrue("no suggestion " + word + " in " + suggestions.getChildCount() + " rows", row != null);
        row.performClick();
        Intent toDict = shadowOf(main).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), toDict.getComponent().getClassName());
        DictionaryActivity dict = Robolectric.buildActivity(DictionaryActivity.class, toDict).setup().get();
        // The entry layout becoming visible marks the lookup as loaded.
        waitFor(() -> dict.findViewById(R.id.ly_doct).getVisibility() == View.VISIBLE);
        return dict;
    }

    private static String text(DictionaryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A single-method interface, so conditions can be passed as lambdas.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is at least ten seconds. The main looper is idled
     * before each check so posted results are applied.
     */
    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure message shows what the server logged.
        throw new AssertionError("timed out; server saw " + StandInServer.log);
    }
}
