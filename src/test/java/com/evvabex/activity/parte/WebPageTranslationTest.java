package com.evvabex.activity.parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebTabOverflowActivity;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Job 17: from the web home's search box a typed address opens in the browser, whose page is loaded
 * in a translating WebView; the page script's translation call through the bridge is answered with
 * the sentences translated. A second address opens a second tab; the page menu's tab overview lists
 * both, a tab closes and a tap on the other switches back to its page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTranslationTest {

    @Test
    public void typedAddressOpensThePageAndTheBridgeAnswersItsTranslationCall() throws Exception {
        String base = AppStart.pointAtStandIn();
        String page = base + "/demo/story.html";
        WebContainerActivity web = WebStart.openPage(page).get();
        TranslateWebView webView = WebStart.find(web.getWindow().getDecorView(), TranslateWebView.class);
        assertNotNull(webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(page, shadow.getLastLoadedUrl());

        // the page script asks for its sentences' translation as the page would
        Object bridge = shadow.getJavascriptInterface("js");
        Method sendPost = bridge.getClass().getMethod("sendPost", String.class, String.class, String.class, String.class);
        sendPost.invoke(bridge, base + "/v1/page/translator",
                "{\"source\":[\"Good morning\",\"The story begins\"],\"trans_type\":\"en2zh\"}", "onTranslated", "k1");
        String answer = null;
        long end = System.currentTimeMillis() + 5000;
        while (answer == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            String last = shadow.getLastLoadedUrl();
            if (last != null && last.startsWith("javascript:onTranslated(")) {
                answer = last;
            }
        }
        assertNotNull("the bridge gave the page no answer", answer);
        assertTrue(answer, answer.contains("\"key\":\"k1\""));
        // the stand-in marks each sentence with the target language: "[zh ...] Good morning"
        assertTrue(answer, answer.matches(".*\\[zh[^\\]]*\\] Good morning.*\\[zh[^\\]]*\\] The story begins.*"));

        // a picture the page asks to translate: without a user (and so without comic quota) the
        // page is answered that the translation failed
        bridge.getClass().getMethod("translateImage", String.class).invoke(bridge,
                "{\"ocr_image_url\":\"" + base + "/demo/panel.png\",\"trans_type\":\"en2zh\",\"page_id\":\"p1\",\"type\":1,"
                        + "\"funcName\":\"onImageTranslated\",\"key\":\"i1\"}");
        String imageAnswer = null;
        end = System.currentTimeMillis() + 5000;
        while (imageAnswer == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            String last = shadow.getLastEvaluatedJavascript();
            if (last != null && last.startsWith("onImageTranslated(")) {
                imageAnswer = last;
            }
        }
        assertEquals("onImageTranslated({\"code\":-1,\"message\":\"" + web.getString(R.string.translation_error)
                + "\",\"key\":\"i1\"})", imageAnswer);

        // a word the user taps on the page: the dictionary shows its entry
        bridge.getClass().getMethod("getCurrentWord", String.class).invoke(bridge, "hello");
        PopupWindow dict = null;
        end = System.currentTimeMillis() + 5000;
        while (dict == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (latest != null && latest.isShowing() && latest.getContentView().findViewById(R.id.word) != null) {
                dict = latest;
            }
        }
        assertNotNull("no dictionary for the tapped word", dict);
        assertEquals("hello", ((TextView) dict.getContentView().findViewById(R.id.word)).getText().toString());
        dict.dismiss();

        // favouriting the page: a visitor is asked to sign in first
        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.web_menu_collection_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View login = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(web.getString(R.string.fav_no_login), ((TextView) login.findViewById(R.id.to_login_prompt)).getText().toString());
    }

    @Test
    public void secondAddressOpensASecondTabAndTheOverviewClosesAndSwitchesTabs() {
        String base = AppStart.pointAtStandIn();
        String first = base + "/demo/first.html";
        String second = base + "/demo/second.html";
        ActivityController<WebContainerActivity> controller = WebStart.openPage(first);
        WebContainerActivity web = controller.get();
        // the browser is single-task: another address from the web home arrives as a new intent
        controller.newIntent(new Intent(web, WebContainerActivity.class).putExtra("webUrl", second));
        AppStart.idle();
        TranslateWebView webView = WebStart.find(web.getWindow().getDecorView(), TranslateWebView.class);
        assertEquals(second, shadowOf(webView).getLastLoadedUrl());

        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.web_tab).performClick();
        AppStart.idle();
        assertEquals(View.GONE, web.findViewById(R.id.web_container).getVisibility());
        RecyclerView tabs = web.findViewById(R.id.tab_recycler_view);
        assertEquals(2, tabs.getChildCount());

        // oldest first: close the second page's tab, then switch to the first page's
        tabs.getChildAt(1).findViewById(R.id.web_tab_close).performClick();
        AppStart.idle();
        assertEquals(1, tabs.getChildCount());
        tabs.getChildAt(0).findViewById(R.id.web_tab).performClick();
        AppStart.idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_container).getVisibility());
        assertEquals(first, shadowOf(webView).getLastLoadedUrl());

        // thirty more addresses make 31 tabs, one over the limit: the tip opens the overflow screen,
        // which lists the oldest tab; closing it there leaves 30 and the tip goes
        for (int i = 1; i <= 30; i++) {
            controller.newIntent(new Intent(web, WebContainerActivity.class).putExtra("webUrl", base + "/demo/page" + i + ".html"));
            AppStart.idle();
        }
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_tab_limit_tip).getVisibility());
        web.findViewById(R.id.web_tab_limit_tip_view).performClick();
        ShadowActivity.IntentForResult toOverflow = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(WebTabOverflowActivity.class.getName(), toOverflow.intent.getComponent().getClassName());
        WebTabOverflowActivity overflow = Robolectric.buildActivity(WebTabOverflowActivity.class, toOverflow.intent).setup().get();
        assertEquals(web.getString(R.string.web_tab_overflow_title, 1),
                ((TextView) overflow.findViewById(R.id.tv_overflow_title)).getText().toString());
        RecyclerView overflowRows = overflow.findViewById(R.id.rv_overflow_tabs);
        assertEquals(1, overflowRows.getChildCount());
        overflowRows.getChildAt(0).findViewById(R.id.web_tab_close).performClick();
        assertTrue(overflow.isFinishing());
        shadowOf(web).receiveResult(toOverflow.intent, shadowOf(overflow).getResultCode(), shadowOf(overflow).getResultIntent());
        AppStart.idle();
        assertEquals(View.GONE, web.findViewById(R.id.web_tab_limit_tip).getVisibility());
    }
}
