/*
 * Tests offline chapters through the browser and the history screen's offline tab. The first test
 * reads a chapter, finds its work card in reader mode, opens it in the reader, and then sees an
 * update notice when a page lists a new chapter. The second test checks that removing the work
 * stops the browser's WebViewClient from serving the kept copy, which savedCopy asks for directly.
 * The third test saves every chapter from the menu, plays each chapter page in the hidden crawler
 * web view, and checks the saved count and the work's card. Page loading and script answers come
 * from WebReaderTest and ReaderSteps.
 */
package com.evvabex.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.reader.WebReaderActivity;
import com.evvabex.activity.main.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Offline: a chapter read in the reader is kept; the offline tab lists it and opens it in the reader;
 * a later page of the work with a new chapter tells of the update. Chapters saved with the menu's save button
 * show on the offline tab.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineChaptersTest {

    @Test
    public void savedChapterIsListedOfflineAndOpensInTheReader() throws Exception {
        MainActivity main = AppStart.launch();
        WebContainerActivity browser = WebReaderTest.readChapterInReader(main);

        browser.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's history item starts MyHistoryCollectionActivity, which is built by hand from
        // the recorded intent.
        menu.getContentView().findViewById(R.id.web_menu_history).performClick();
        AppStart.idle();
        Intent toHistory = shadowOf(browser).getNextStartedActivity();
        MyHistoryCollectionActivity history =
                Robolectric.buildActivity(MyHistoryCollectionActivity.class, toHistory).setup().get();
        history.findViewById(R.id.offline_tab).performClick();
        AppStart.idle();

        // open saved works in the reader: the list shows the work's card with its chapter
        history.findViewById(R.id.open_mode_fab).performClick();
        AppStart.idle();
        PopupWindow openMode = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        openMode.getContentView().findViewById(R.id.option_reader).performClick();
        AppStart.idle();
        RecyclerView list = history.findViewById(R.id.data_list);
        // Measuring with zero specs (unspecified) and laying out makes the RecyclerView create its
        // card views so they can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Reading one chapter gives exactly one work, so one card.
        assertEquals(1, list.getAdapter().getItemCount());
        android.view.View card = list.getChildAt(0);
        assertEquals("Chapter 1: The Lantern", ((TextView) card.findViewById(R.id.grid_chapter)).getText().toString());

        card.performClick();
        AppStart.idle();
        Intent toReader = shadowOf(history).getNextStartedActivity();
        assertEquals(WebReaderActivity.class.getName(), toReader.getComponent().getClassName());
        // Tapping the card must open the reader on the same chapter address that was read.
        assertEquals(WebReaderTest.CHAPTER, toReader.getStringExtra(WebReaderActivity.EXTRA_CHAPTER_URL));

        // later the work's page lists a second chapter: the browser tells of the update
        String second = "https://archiveofourown.org/works/4242/chapters/7002";
        // Chapter 1 is already saved and chapter 2 is new, so the notice should count one updated
        // chapter.
        JSONArray chapters = new JSONArray()
                .put(new JSONObject().put("label", "Chapter 1: The Lantern").put("chapterId", "7001"))
                .put(new JSONObject().put("label", "Chapter 2: The Bridge").put("chapterId", "7002"));
        // Loads the second chapter's page, answering its script with chapter id 7002 and this
        // chapter list, which is what triggers the update check.
        WebReaderTest.openPage(main, second, WebReaderTest.canEnter("7002", second, chapters));
        AppStart.idle();
        // The expected notice reports an update count of 1.
        assertEquals("剪藏的作品有 1 章更新",
                ((TextView) ReaderSteps.shownView(R.id.offline_clipboard_success_title)).getText().toString());
    }

    @Test
    public void removedWorkIsNoLongerServedInPlaceOfItsChapterPage() throws Exception {
        MainActivity main = AppStart.launch();
        WebContainerActivity browser = WebReaderTest.readChapterInReader(main);
        android.webkit.WebView page = browser.getWebContainerViewModel().findVisibleFragment().getWebView();
        // Before removal, the client must serve a saved response for the chapter address.
        assertNotNull("the read chapter is kept on the device", savedCopy(page));

        browser.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.web_menu_history).performClick();
        AppStart.idle();
        MyHistoryCollectionActivity history = Robolectric.buildActivity(MyHistoryCollectionActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        history.findViewById(R.id.offline_tab).performClick();
        AppStart.idle();
        history.findViewById(R.id.open_mode_fab).performClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.option_reader).performClick();
        AppStart.idle();

        // the work's card, long-pressed: removed with the popup's confirm button
        RecyclerView list = history.findViewById(R.id.data_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // A long press on the only card opens the removal popup, and its confirm button does the
        // removal.
        list.getChildAt(0).performLongClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirm).performClick();
        AppStart.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // After removal, null means the chapter address is loaded from the network again.
        assertNull("the removed chapter is still served from the device", savedCopy(page));
    }

    /** What the browser page serves from the device for the chapter's address (null: it loads it from the network). */
    private static android.webkit.WebResourceResponse savedCopy(android.webkit.WebView page) {
        android.net.Uri chapter = android.net.Uri.parse(WebReaderTest.CHAPTER);
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return chapter; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    }

    @Test
    public void chaptersSavedFromTheMenuShowOnTheOfflineTab() throws Exception {
        MainActivity main = AppStart.launch();
        // Unlike the update test's list, each entry here also carries chapterPath and domain as
        // well as label and id.
        JSONArray chapters = new JSONArray()
                .put(new JSONObject().put("label", "Chapter 1: The Lantern").put("chapterId", "7001")
                        .put("chapterPath", "/works/4242/chapters/7001").put("domain", "https://archiveofourown.org"))
                .put(new JSONObject().put("label", "Chapter 2: The Bridge").put("chapterId", "7002")
                        .put("chapterPath", "/works/4242/chapters/7002").put("domain", "https://archiveofourown.org"));
        WebContainerActivity browser = WebReaderTest.openPage(main, WebReaderTest.CHAPTER,
                WebReaderTest.canEnter("7001", WebReaderTest.CHAPTER, chapters));

        // the menu's save button: all chapters chosen and confirmed
        browser.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_download).performClick();
        AppStart.idle();
        PopupWindow save = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Chooses all chapters in the save popup and then confirms with its use button.
        save.getContentView().findViewById(R.id.offline_clipboard_all).performClick();
        save.getContentView().findViewById(R.id.use_bt).performClick();

        // the page tells the work's title; the app reads each chapter's page in its hidden crawler page
        android.webkit.WebView page = browser.getWebContainerViewModel().findVisibleFragment().getWebView();
        // Answers the page's script with the work id and title that the saved work's card shows
        // later.
        ReaderSteps.answerPage(page, new JSONObject().put("workId", "4242").put("workTitle", "The Lantern Keeper").toString(), 20);
        // The crawler web view is taken as the first child of the activity's content root, where
        // the app places it.
        android.webkit.WebView crawler = (android.webkit.WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        String[][] texts = {{"7001", "Chapter 1: The Lantern", "The lantern swung in the dark."}, {"7002", "Chapter 2: The Bridge", "The bridge was gone."}};
        // Each chapter's page is played in the crawler with its HTML and with script answers for
        // getChapterContent and clipReady, one chapter at a time.
        for (String[] t : texts) {
            String content = new JSONObject().put("chapterId", t[0]).put("chapterTitle", t[1])
                    .put("contents", new JSONArray().put(new JSONObject().put("type", "p").put("text", t[2]))).toString();
            ReaderSteps.playCrawlerPage(crawler, "<html><body><h2>" + t[1] + "</h2><p>" + t[2] + "</p></body></html>",
                    java.util.Map.of("getChapterContent", content, "clipReady", "{\"ready\":true}"));
        }

        // both chapters are saved; the dialog's list button opens the offline tab, which lists the work
        AppStart.idle();
        android.app.AlertDialog saved = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is expected to report 2/2, with both chapters saved.
        assertEquals("已保存离线 2/2", shadowOf(saved).getMessage().toString());
        // The dialog's neutral button opens the history screen on the offline list.
        saved.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        MyHistoryCollectionActivity history = Robolectric.buildActivity(MyHistoryCollectionActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        AppStart.idle();
        RecyclerView list = history.findViewById(R.id.data_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        android.view.View work = list.getChildAt(0);
        assertEquals("The Lantern Keeper", ((TextView) work.findViewById(R.id.work_name)).getText().toString());
        // The work card's chapter count is expected to show 2.
        assertEquals("共2章", ((TextView) work.findViewById(R.id.work_chapter_count)).getText().toString());
    }
}
