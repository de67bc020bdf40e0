package com.evvabex.activity.parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        MainActivity main = AppStart.launch();
        String base = AppStart.pointAtStandIn();
        main.findViewById(R.id.web_view_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.portal_edittext_layout).performClick();
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebSearchActivity.class.getName(), searchIntent.getComponent().getClassName());

        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class, searchIntent).setup().get();
        String page = base + "/demo/story.html";
        ((EditText) search.findViewById(R.id.web_search_edit)).setText(page);
        search.findViewById(R.id.web_search_go).performClick();
        Intent webIntent = shadowOf(search).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), webIntent.getComponent().getClassName());

        WebContainerActivity web = Robolectric.buildActivity(WebContainerActivity.class, webIntent).setup().get();
        AppStart.idle();
        TranslateWebView webView = find(web.getWindow().getDecorView(), TranslateWebView.class);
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
        while (System.currentTimeMillis() < end) {
            AppStart.idle();
            String last = shadow.getLastLoadedUrl();
            if (last != null && last.startsWith("javascript:onTranslated(")) {
                answer = last;
                break;
            }
        }
        assertNotNull("the bridge gave the page no answer", answer);
        assertTrue(answer, answer.contains("\"key\":\"k1\""));
        // the stand-in marks each sentence with the target language: "[zh ...] Good morning"
        assertTrue(answer, answer.matches(".*\\[zh[^\\]]*\\] Good morning.*\\[zh[^\\]]*\\] The story begins.*"));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
