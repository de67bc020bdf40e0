/*
 * Runs the reader flow end to end under Robolectric. openPage goes from the main screen through
 * the search activity to a browser tab and plays its page with ReaderSteps.answerPage. openReader
 * then takes the page menu's reader entry, builds the reader activity and serves the chapter
 * through the crawler page. The first test drives the reader's Compose bar by position and checks
 * what the page is told. The second saves a read place and checks the restore script after a tab
 * switch. openReader stores its browser in a static field that readChapterInReader returns, so
 * openReader must run before that field is read.
 */
package com.evvabex.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.activity.reader.WebReaderActivity;
import com.evvabex.activity.activity.reader.WebReaderViewModel;
import com.evvabex.activity.activity.reader.WorkMeta;
import com.evvabex.activity.activity.reader.bridge.XyAppNativeBridge;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.utils.ReadPositionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web novel's chapter page opened in the browser, then in reader mode from the page menu; there the
 * text is translated, the info and display sheets work, and a reopened reader offers the chapter last read.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReaderTest {

    /**
     * Chapter 7001 of work 4242, matching the ids canEnter reports.
     */
    static final String CHAPTER = "https://archiveofourown.org/works/4242/chapters/7001";

    @Test
    public void chapterPageOpensInTheReader() throws Exception {
        // the reader package shipped with the app offers two font sizes in its display settings
        WebReaderActivity reader = openReader(AppStart.launch());
        WebView readerPage = ReaderSteps.readerPage(reader);

        // the reader page asks for its sentence's translation through the app's translate bridge
        Object js = shadowOf(readerPage).getJavascriptInterface("js");
        // Calls the reader page's js bridge as the page would, passing the URL, a JSON body, the
        // callback name onTranslated and k1; the reply comes back as a javascript: URL load naming
        // the callback.
        js.getClass().getMethod("sendPost", String.class, String.class, String.class, String.class).invoke(js,
                AppStart.pointAtStandIn() + "/v1/page/translator",
                "{\"source\":[\"The lantern swung in the dark.\"],\"trans_type\":\"en2zh\"}", "onTranslated", "k1");
        String answer = "";
        // Polls for up to five seconds of wall time because one idle does not produce the reply;
        // the last loaded URL is read again after each idle.
        for (long end = System.currentTimeMillis() + 5000; !answer.startsWith("javascript:onTranslated(")
                && System.currentTimeMillis() < end; ) {
            AppStart.idle();
            answer = String.valueOf(shadowOf(readerPage).getLastLoadedUrl());
        }
        // The reply must carry the sentence after a bracketed tag that begins with zh.
        assertTrue(answer, answer.matches(".*\\[zh[^\\]]*\\] The lantern swung in the dark\\..*"));

        // the info sheet's translate tab shows the translation settings (the bar: back, mode, info, chapters, display)
        java.util.List<androidx.compose.ui.semantics.SemanticsNode> bar = ReaderSteps.composeIconButtons();
        // the mode button (bilingual at first) switches to the original: the page is told the mode chosen
        ReaderSteps.tap(bar.get(1));
        // The first tap, from the bilingual start, must send mode s to the page.
        assertTrue(shadowOf(readerPage).getLastEvaluatedJavascript().contains("setTransMode('s')"));
        // the page reports the work's info; the info sheet translates its title and keeps the original
        XyAppNativeBridge bridge = (XyAppNativeBridge) shadowOf(readerPage).getJavascriptInterface("__XyAppNative__");
        // The info arrives as nested JSON: an outer workId and origin, with workInfo holding the
        // title that later shows up in WorkMeta.
        bridge.onWorkInfoUpdated(new JSONObject().put("workId", "4242").put("origin", "https://archiveofourown.org")
                .put("workInfo", new JSONObject().put("workId", "4242").put("workTitle", "The Lantern")).toString());
        AppStart.idle();
        ReaderSteps.tap(bar.get(2));
        // Getting the view model through ViewModelProvider on the activity returns the instance
        // the activity itself uses.
        WorkMeta meta = new ViewModelProvider(reader).get(WebReaderViewModel.class).getWorkMetaLiveData().getValue();
        assertEquals("The Lantern", meta.getTitle());
        assertTrue(meta.getTranslatedTitle(), meta.getTranslatedTitle().matches("\\[zh[^\\]]*\\] The Lantern"));
        // The tab is found by its label text and must then show the label checked on the next
        // line.
        ReaderSteps.tap(ReaderSteps.composeNode("译文"));
        assertNotNull(ReaderSteps.composeNode("默认模型"));

        // display settings: first-line indent switched, the page is told
        ReaderSteps.tap(bar.get(bar.size() - 1));
        // Reads the expected value as the opposite of the switch before the tap, so the check
        // holds whatever the stored default is.
        boolean indent = !ReaderSteps.isOn(ReaderSteps.composeSwitches().get(0));
        ReaderSteps.tap(ReaderSteps.composeSwitches().get(0));
        assertTrue(shadowOf(readerPage).getLastEvaluatedJavascript().contains("\"firstLineIndent\":" + indent));
        // font size: picked in its list (the list's popup polls its place every frame, so the looper runs a few frames only), the page is told
        ReaderSteps.composeNode("字号").getConfig().get(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        for (int i = 0; i < 20; i++) {
            // Twenty single tasks is a fixed bound, not a wait for a condition, and is enough for
            // the list to show.
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        ReaderSteps.tap(ReaderSteps.composeNode("大(120%)"));
        // The chosen size reaches the page as font_scale_120.
        assertTrue(shadowOf(readerPage).getLastEvaluatedJavascript().contains("font_scale_120"));

        // the chapter list opened next shows the same title and translation: the translation is not translated again
        ReaderSteps.tap(bar.get(3));
        // Relies on WorkMeta's equals to compare against the meta read earlier; a title translated
        // again would differ.
        assertEquals(meta, new ViewModelProvider(reader).get(WebReaderViewModel.class).getWorkMetaLiveData().getValue());

        // the page moves on to chapter 2; reopened at chapter 1, the reader offers to go back to it
        bridge.onChapterChanged("7002", "https://archiveofourown.org/works/4242/chapters/7002");
        AppStart.idle();
        reader.finish();
        // Built from the finished reader's intent, so it opens at chapter 1 again while the last
        // chapter read is 7002.
        WebReaderActivity again = Robolectric.buildActivity(WebReaderActivity.class, reader.getIntent()).setup().get();
        AppStart.idle();
        WebView againPage = ReaderSteps.readerPage(again);
        ReaderSteps.tap(ReaderSteps.composeNode("继续阅读"));
        Thread.sleep(300); // the prompt fades out (a real-time delay) before it goes on
        AppStart.idle();
        // Tapping the prompt must ask the page to switch to 7002.
        assertTrue(shadowOf(againPage).getLastEvaluatedJavascript().contains("switchChapter(\"7002\""));
        // ... and keeps the display setting chosen
        ReaderSteps.tap(ReaderSteps.composeIconButtons().get(bar.size() - 1));
        // The switch state and the font size label must both survive into the new activity.
        assertEquals(indent, ReaderSteps.isOn(ReaderSteps.composeSwitches().get(0)));
        assertTrue(ReaderSteps.composeText(ReaderSteps.composeNode("字号")).contains("大(120%)"));
    }

    /** A chapter read before opens at the saved place, also on a work the reader can save. */
    @Test
    public void chapterReadBeforeOpensAtTheSavedPlace() throws Exception {
        MainActivity main = AppStart.launch();
        // Saved before any tab opens so the browser finds it when CHAPTER loads; the same object
        // later builds the expected restore script.
        ReadPositionStore.ReadPosition place = new ReadPositionStore.ReadPosition(
                null, "The lantern swung in the dark.", 0, 0.5, System.currentTimeMillis());
        ReadPositionStore.INSTANCE.savePosition(main, CHAPTER, place);
        // the chapter, then chapter 2 in a second tab; the tab overview goes back to the chapter's tab
        openPage(main, CHAPTER, canEnter("7001", CHAPTER, new JSONArray()));
        String second = "https://archiveofourown.org/works/4242/chapters/7002";
        WebContainerActivity browser = openPage(main, second, canEnter("7002", second, new JSONArray()));
        // btn_more opens a popup whose web_tab item shows the tab overview; row 0 there is the
        // chapter's tab.
        browser.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.web_tab).performClick();
        AppStart.idle();
        ((RecyclerView) browser.findViewById(R.id.tab_recycler_view)).getChildAt(0).findViewById(R.id.web_tab).performClick();
        AppStart.idle();

        // the chapter's load starts and commits; its extractor answers that the work can be saved;
        // the page's translation finishes (its pictures still loading): the page goes to the saved place
        WebView page = browser.getWebContainerViewModel().findVisibleFragment().getWebView();
        // After the switch, the visible fragment's WebView must hold CHAPTER as its last load.
        assertEquals(CHAPTER, shadowOf(page).getLastLoadedUrl());
        // The page callbacks are played by hand, start and then history update, and no
        // page-finished call follows.
        shadowOf(page).getWebViewClient().onPageStarted(page, CHAPTER, null);
        shadowOf(page).getWebViewClient().doUpdateVisitedHistory(page, CHAPTER, false);
        ReaderSteps.answerPage(page, canEnter("7001", CHAPTER, new JSONArray()), 40);
        Object js = shadowOf(page).getJavascriptInterface("js");
        // TranslateFinish is reached by reflection on the js bridge; with no page-finished call,
        // the restore must follow from the translation's end alone.
        js.getClass().getMethod("TranslateFinish").invoke(js);
        AppStart.idle();
        // The last evaluated script must equal exactly the script the store builds for the saved
        // place.
        assertEquals(ReadPositionStore.INSTANCE.buildRestoreScript(place), shadowOf(page).getLastEvaluatedJavascript());
    }

    /** What the extractor of a page of work 4242 answers when asked whether it reads in reader mode. */
    static String canEnter(String chapterId, String chapterUrl, JSONArray chapters) throws Exception {
        // canClip, type and the navigate URL are fixed; every use here passes an empty chapters
        // array.
        return new JSONObject().put("canEnter", true).put("type", "ao3")
                .put("workId", "4242").put("chapterId", chapterId).put("chapterUrl", chapterUrl)
                .put("navigateUrl", "https://archiveofourown.org/works/4242/navigate").put("canClip", true)
                .put("chapters", chapters).toString();
    }

    /** Types {@code url} in the web tab's search box; the browser loads it and its extractor answers {@code canEnter}. */
    static WebContainerActivity openPage(MainActivity main, String url, String canEnter) throws Exception {
        // Each started activity is built by hand from the intent the shadow records, since
        // Robolectric does not start it itself.
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        main.findViewById(R.id.portal_edittext1).performClick();
        AppStart.idle();
        Intent toSearch = shadowOf(main).getNextStartedActivity();
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class, toSearch).setup().get();
        ((EditText) search.findViewById(R.id.web_search_edit)).setText(url);
        search.findViewById(R.id.web_search_go).performClick();
        Intent toBrowser = shadowOf(search).getNextStartedActivity();
        WebContainerActivity browser = Robolectric.buildActivity(WebContainerActivity.class, toBrowser).setup().get();
        AppStart.idle();

        WebView page = browser.getWebContainerViewModel().findVisibleFragment().getWebView();
        // The browser must have loaded url on its own before the page is played.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, url, null);
        // Five steps before the finish callback and forty after it answer scripts sent both while
        // loading and once finished.
        ReaderSteps.answerPage(page, canEnter, 5);
        client.onPageFinished(page, url);
        ReaderSteps.answerPage(page, canEnter, 40);
        return browser;
    }

    /** From the main screen to the chapter read in reader mode; returns the browser it was opened from. */
    static WebContainerActivity readChapterInReader(MainActivity main) throws Exception {
        // The reader is finished at once; only the browser stored by openReader is returned.
        openReader(main).finish();
        return browser;
    }

    /**
     * Set by each openReader call, which overwrites the one before; being static, it keeps its
     * value until the next call.
     */
    private static WebContainerActivity browser;

    /** From the main screen to the chapter read in reader mode; returns the reader. */
    static WebReaderActivity openReader(MainActivity main) throws Exception {
        // Both storage permissions are granted through the shadow application before anything
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the page loads; its extractor answers that the chapter can be read in reader mode
        browser = openPage(main, CHAPTER, canEnter("7001", CHAPTER, new JSONArray()));

        browser.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_menu_read_layout).performClick();
        AppStart.idle();

        // The reader must have been started with the chapter URL as its extra, and it is then
        // built by hand.
        Intent toReader = shadowOf(browser).getNextStartedActivity();
        assertEquals(WebReaderActivity.class.getName(), toReader.getComponent().getClassName());
        assertEquals(CHAPTER, toReader.getStringExtra(WebReaderActivity.EXTRA_CHAPTER_URL));
        WebReaderActivity reader = Robolectric.buildActivity(WebReaderActivity.class, toReader).setup().get();
        AppStart.idle();

        // the reader page comes from the reader package shipped with the app, unpacked into the app's files
        WebView readerPage = ReaderSteps.find(reader.getWindow().getDecorView(), WebView.class);
        assertNotNull(readerPage);
        // The reader page must load the fixed reader.html address.
        assertEquals("https://halo-reader.local/reader.html", shadowOf(readerPage).getLastLoadedUrl());

        // the reader page asks for the chapter; the app reads it from the site in its hidden crawler page
        XyAppNativeBridge bridge = (XyAppNativeBridge) shadowOf(readerPage).getJavascriptInterface("__XyAppNative__");
        // runCrawlTaskAsync answers ok at once; the chapter itself arrives later through a script
        // evaluated in the reader page.
        assertEquals("ok", bridge.runCrawlTaskAsync("t1", CHAPTER, "[\"getChapterContent\"]"));
        AppStart.idle();
        ViewGroup content = reader.findViewById(android.R.id.content);
        // The crawler is taken as the content view's first child, beneath the reader page that
        // readerPage finds by scanning from the last child.
        WebView crawler = (WebView) content.getChildAt(0);
        String chapter = new JSONObject().put("chapterId", "7001").put("chapterTitle", "Chapter 1: The Lantern")
                .put("contents", new JSONArray().put(new JSONObject().put("type", "p").put("text", "The lantern swung in the dark."))).toString();
        // getChapterContent answers with the chapter JSON and clipReady with ready; any other
        // extractor call gets true.
        ReaderSteps.playCrawlerPage(crawler, "<html><body><h2>Chapter 1: The Lantern</h2><p>The lantern swung in the dark.</p></body></html>",
                Map.of("getChapterContent", chapter, "clipReady", "{\"ready\":true}"));
        // ... and hands it back to the reader page
        String handed = shadowOf(readerPage).getLastEvaluatedJavascript();
        // The chapter comes back in a script resolving task t1, the id passed to
        // runCrawlTaskAsync.
        assertTrue(handed.contains("__XyAppReaderBridgeResolve__(\"t1\""));
        assertTrue(handed.contains("The lantern swung in the dark."));
        return reader;
    }
}
