package com.evvabex.activity.parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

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
    }
}
