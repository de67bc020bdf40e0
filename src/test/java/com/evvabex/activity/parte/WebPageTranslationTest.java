package com.evvabex.activity.parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * Job 17: from the web home's search box a typed address opens in the browser, whose page is loaded
 * in a translating WebView; the page script's translation call through the bridge is answered with
 * the sentences translated.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTranslationTest {

    @Test
    public void typedAddressOpensThePageAndTheBridgeAnswersItsTranslationCall() throws Exception {
        String base = AppStart.pointAtStandIn();
        String page = base + "/demo/story.html";
        WebContainerActivity web = WebStart.openPage(page);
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
}
