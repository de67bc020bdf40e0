package com.evvabex.activity.docs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On an open web page, More, Ask AI opens the chat and a typed question gets its answer, made from the page's text, streamed in. */
@RunWith(RobolectricTestRunner.class)
public class WebPageChatTest {

    /**
     * Runs after each test so the signed-in account is not carried into the next one.
     */
    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void aQuestionAboutTheOpenPageIsAnswered() throws Exception {
        MainActivity main = DocSteps.startWithAccount("13800001903");
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        main.findViewById(R.id.portal_edittext1).performClick();
        // The click only records the intent, so the test builds the search screen from it. The
        // same pattern opens the web container below.
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class,
                DocSteps.nextStarted(main, WebSearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.web_search_edit)).setText("https://example.org/cats");
        search.findViewById(R.id.web_search_go).performClick();
        WebContainerActivity web = Robolectric.buildActivity(WebContainerActivity.class,
                DocSteps.nextStarted(search, WebContainerActivity.class)).setup().get();
        AppStart.idle();

        // The page's script (no JavaScript runs here) reports its id, that chat is open to it and that it is read.
        TranslateWebView page = web.findViewById(R.id.translate_webview);
        // "js" is the name the page's bridge object is registered under. Its methods are reached
        // by reflection because the test has no compile-time type for it.
        Object js = shadowOf(page).getJavascriptInterface("js");
        js.getClass().getMethod("sendWebContentChange", String.class).invoke(js, "page-cats");
        js.getClass().getMethod("checkWebChat", String.class).invoke(js, "{\"rc\":\"0\"}");
        js.getClass().getMethod("sendWebChatStatus", String.class).invoke(js, "{\"page_id\":\"page-cats\",\"status\":2,\"progress\":100}");
        // ... and has its sentences translated: that is the page text the chat answers from.
        js.getClass().getMethod("sendPost", String.class, String.class, String.class, String.class).invoke(js,
                AppStart.pointAtStandIn() + "/v1/page/translator", "{\"page_id\":\"page-cats\",\"trans_type\":\"en2zh\","
                        + "\"source\":[\"Cats sleep sixteen hours a day.\",\"A cat's whiskers sense the air.\"]}", "onTranslated", "k1");
        DocSteps.waitFor(() -> standin.StandInServer.log.stream().anyMatch(l -> l.contains("/page/translator")));
        AppStart.idle();

        web.findViewById(R.id.btn_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_menu_aichat_bt_layout).performClick();
        AppStart.idle();

        EditText input = web.findViewById(R.id.chat_edittext);
        input.setText("What do cats do all day?");
        web.findViewById(R.id.chat_right_bt).performClick();
        RecyclerView chat = web.findViewById(R.id.chat_recyclerview);
        // The expected reply quotes the question and only the first of the two translated
        // sentences, which ties the answer to the text sent with the translation request.
        String answer = "关于“What do cats do all day?”，本网页中写道：Cats sleep sixteen hours a day.";
        // The adapter check comes first, so the list texts are only read once the chat list has an
        // adapter.
        DocSteps.waitFor(() -> chat.getAdapter() != null && MyDocumentsTest.texts(chat).contains(answer));
        // The typed question must also appear in the list alongside the answer.
        assertTrue(MyDocumentsTest.texts(chat).contains("What do cats do all day?"));
    }
}
