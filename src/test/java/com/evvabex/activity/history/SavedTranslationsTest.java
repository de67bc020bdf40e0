/*
 * Drives the web-page rating flow end to end under Robolectric and then checks the saved entry in
 * my translations. The test signs in, opens a page through the search screen, and calls the page's
 * JavaScript bridge by hand with a feedback JSON. It then submits a "fully right" rating and opens
 * my translations from the user tab. There it checks that the pair is listed, that a row starts
 * the browser on the same address, and that a long press followed by delete leaves the list empty,
 * also for a freshly built screen. Launching, waiting and row lookups come from AppStart,
 * DocSteps, TextSteps and HistoryFavouritesTest.
 */
package com.evvabex.activity.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.MyTranslationActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.docs.DocSteps;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.text.TextSteps;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;


/**
 * A sentence of a web page the user rated "fully right" is in my translations; a row opens the
 * page in the browser; one deleted stays gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedTranslationsTest {
    /**
     * The address typed into the search box; the saved row must hand it back unchanged as the
     * browser intent's web_url extra.
     */
    private static final String URL = "https://example.org/mats";
    /**
     * The rating window shows SOURCE and TARGET joined by a newline, and the translations list
     * must show both.
     */
    private static final String SOURCE = "The cat sat on the mat.";
    private static final String TARGET = "猫坐在垫子上。";

    /**
     * Runs after each test so the signed-in account, which owns the saved translations, does not
     * carry over into later tests.
     */
    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void aRatedSentenceIsListedOpensItsPageAndDeletes() throws Exception {
        // Saved translations are the account's: signed in on the login screen.
        MainActivity main = AppStart.launch();
        TextSteps.signIn(new Intent(main, LoginWindowActivity.class), "13800000022");
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        main.findViewById(R.id.portal_edittext1).performClick();
        // Each screen is built by hand from the intent its parent started, because Robolectric
        // does not launch started activities itself.
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class,
                DocSteps.nextStarted(main, WebSearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.web_search_edit)).setText(URL);
        search.findViewById(R.id.web_search_go).performClick();
        WebContainerActivity web = Robolectric.buildActivity(WebContainerActivity.class,
                DocSteps.nextStarted(search, WebContainerActivity.class)).setup().get();
        // Lets the browser screen finish its posted setup before the web view is looked up.
        AppStart.idle();

        // The page's script (no JavaScript runs here) passes on the sentence the user asked to rate.
        TranslateWebView page = web.findViewById(R.id.translate_webview);
        // The bridge object is read from the shadow under the name "js", since no page script can
        // call it here.
        Object js = shadowOf(page).getJavascriptInterface("js");
        // One selection with source, target and trans_type en2zh under page_id 42, in the shape
        // the bridge reads from the page.
        JSONObject feedback = new JSONObject().put("page_id", 42).put("selections", new JSONArray()
                .put(new JSONObject().put("source", SOURCE).put("target", TARGET).put("trans_type", "en2zh")));
        // Reflection is used because the bridge's class is only reached through the object; the
        // feedback goes in as a JSON string.
        js.getClass().getMethod("sendTranslationFeedback", String.class).invoke(js, feedback.toString());
        AppStart.idle();

        // The rating window shows the sentence; "fully right", submit.
        PopupWindow rating = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View window = rating.getContentView();
        assertEquals(SOURCE + "\n" + TARGET, ((TextView) window.findViewById(R.id.tv_feedback_selected_content)).getText().toString());
        window.findViewById(R.id.option_1_row).performClick();
        window.findViewById(R.id.btn_feedback_submit).performClick();
        // The window closing is the sign that the submit went through; the list is only checked
        // after that.
        DocSteps.waitFor(() -> !rating.isShowing());

        // Me, my translations lists the sentence.
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.translation_count).performClick();
        MyTranslationActivity mine = Robolectric.buildActivity(MyTranslationActivity.class,
                DocSteps.nextStarted(main, MyTranslationActivity.class)).setup().get();
        RecyclerView list = mine.findViewById(R.id.my_translation_list);
        // The list is filled after the screen starts, so the test polls for the source before
        // asserting the target and the hidden empty-state layout.
        DocSteps.waitFor(() -> HistoryFavouritesTest.texts(list).contains(SOURCE));
        assertTrue(HistoryFavouritesTest.texts(list).contains(TARGET));
        assertEquals(View.GONE, mine.findViewById(R.id.nodata_layout).getVisibility());

        // The row opens its page in the browser.
        View row = HistoryFavouritesTest.rowWith(list, SOURCE);
        // A plain tap must start WebContainerActivity with the page's address, as the next two
        // asserts check.
        row.performClick();
        Intent browser = shadowOf(mine).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(URL, browser.getStringExtra("web_url"));

        // Long press (a finger held, then lifted): the menu shows and the page is not opened as well;
        // delete: it goes, and opened again the list is empty.
        while (shadowOf(mine).getNextStartedActivity() != null) { } // earlier starts set aside
        // Both events share one down time; idling the looper for one second in between passes the
        // long-press timeout, so the press fires before the finger is lifted.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Null shows that lifting the finger after a long press was not also taken as a tap.
        assertNull(shadowOf(mine).getNextStartedActivity());
        PopupWindow itemMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        itemMenu.getContentView().findViewById(R.id.item_pop_delete).performClick();
        AppStart.idle();
        assertFalse(HistoryFavouritesTest.texts(list).contains(SOURCE));
        // A new screen built from a fresh intent reloads the list, so the empty-state layout
        // showing proves the delete was kept.
        MyTranslationActivity again = Robolectric.buildActivity(MyTranslationActivity.class,
                new Intent(main, MyTranslationActivity.class)).setup().get();
        AppStart.idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.nodata_layout).getVisibility());
    }
}
