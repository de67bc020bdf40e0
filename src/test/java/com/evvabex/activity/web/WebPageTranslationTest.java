package com.evvabex.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebTabOverflowActivity;
import com.evvabex.activity.ocr.PhotoTranslationTest;
import com.evvabex.activity.text.TextSteps;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.webtranslate.TranslateWebView;
import com.evvabex.activity.view.webtranslate.WebTranslateLayoutV2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.AccountHandlers;

import java.net.URLDecoder;
import java.time.Duration;

/**
 * From the web home's search box a typed address opens in the browser, whose page is loaded
 * in a translating WebView (a visitor's too: the translate script is put in, and the visitor's pages
 * left on this device go down by the page translated); the page script's translation call through
 * the bridge is answered with the sentences translated, and refused once the visitor's pages are used up. A visitor's favourite asks to sign in; signed
 * in inside the browser, the favourite window saves the page and the menu shows it favourited; a
 * picture of the page is then translated from the account's comic quota. A second address opens a second tab; the page menu's tab overview lists
 * both, a tab closes and a tap on the other switches back to its page. A page script's report that its
 * translation finished (asking to hide the translate button) leaves the main thread idle.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTranslationTest {

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    @Test
    public void typedAddressOpensThePageAndTheBridgeAnswersItsTranslationCall() throws Exception {
        String base = AppStart.pointAtStandIn();
        String page = base + "/demo/story.html";
        WebContainerActivity web = WebStart.openPage(page).get();
        TranslateWebView webView = WebStart.find(web.getWindow().getDecorView(), TranslateWebView.class);
        assertNotNull(webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(page, shadow.getLastLoadedUrl());

        // a visitor's page is translated: as the page loads (the WebView reports its progress) the
        // translate script is put into it
        WebTranslateLayoutV2 layout = WebStart.find(web.getWindow().getDecorView(), WebTranslateLayoutV2.class);
        assertTrue(layout.isTranslationEnabled());
        // a visitor's bar shows the sign-in card, not the signed-in buttons (model, glossary, style)
        assertEquals(View.GONE, web.findViewById(R.id.bottom_action_layout).getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 50);
        String injected = null;
        long end = System.currentTimeMillis() + 5000;
        while (injected == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            String last = shadow.getLastEvaluatedJavascript();
            if (last != null && (last.contains("__standin_") || last.contains("cyxy-web-padding-style"))) {
                injected = last;
            }
        }
        assertNotNull("no translate script put into the visitor's page", injected);

        // the page script asks for the pages left (its device's) and its sentences' translation
        Object bridge = shadow.getJavascriptInterface("js");
        String device = new JSONObject((String) bridge.getClass().getMethod("getUserData").invoke(bridge)).getString("device_id");
        String auth = new JSONObject().put("url", page).put("title", "A story").put("device_id", device).toString();
        int pagesLeft = new JSONObject(bridgeCall(shadow, bridge, base + "/v1/page/auth", auth, "authBack", "a1")).getInt("free_translate_remain");
        assertTrue(pagesLeft > 0);
        String answer = bridgeCall(shadow, bridge, base + "/v1/page/translator", "{\"source\":[\"Good morning\",\"The story begins\"],"
                + "\"trans_type\":\"en2zh\",\"device_id\":\"" + device + "\"}", "onTranslated", "k1");
        assertEquals(pagesLeft - 1, new JSONObject(bridgeCall(shadow, bridge, base + "/v1/page/auth", auth, "authBack", "a2")).getInt("free_translate_remain"));
        assertTrue(answer, answer.contains("\"key\":\"k1\""));
        // the stand-in marks each sentence with the target language: "[zh ...] Good morning"
        assertTrue(answer, answer.matches(".*\\[zh[^\\]]*\\] Good morning.*\\[zh[^\\]]*\\] The story begins.*"));

        // the visitor's pages used up (page/auth would say 0 left): the next translation call is refused
        String more = "{\"source\":[\"More\"],\"trans_type\":\"en2zh\",\"device_id\":\"" + device + "\"}";
        for (int i = 1; i < pagesLeft; i++) {
            bridgeCall(shadow, bridge, base + "/v1/page/translator", more, "onTranslated", "m" + i);
        }
        String refused = bridgeCall(shadow, bridge, base + "/v1/page/translator", more, "onTranslated", "k2");
        assertEquals(refused, "-1", new JSONObject(refused).getString("rc"));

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

        // signed in from that prompt, inside the browser: the favourite window, named, saved; the
        // menu shows the page favourited
        login.findViewById(R.id.to_login).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginWindowActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        TextSteps.signIn(toLogin.intent, "13800000017");
        shadowOf(web).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        AppStart.idle();
        View favourite = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(page, ((TextView) favourite.findViewById(R.id.web_url_edittext)).getText().toString());
        ((EditText) favourite.findViewById(R.id.web_name_edittext)).setText("A story");
        favourite.findViewById(R.id.use_bt).performClick();
        View menu = null;
        end = System.currentTimeMillis() + 5000;
        while (menu == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            web.findViewById(R.id.btn_more).performClick();
            AppStart.idle();
            PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (web.getString(R.string.cancel_favorite).contentEquals(
                    ((TextView) shown.getContentView().findViewById(R.id.web_menu_collection_text)).getText())) {
                menu = shown.getContentView();
            }
            shown.dismiss();
        }
        assertNotNull("the favourited page's menu does not show it favourited", menu);

        // a picture of the page (its text in its pixels), with one comic translation on the account:
        // the page gets the translated picture's address
        AccountHandlers.setQuota(UserManager.getInstance().getUserId(), "total_comic_translate_remain", 1);
        String picture = "data:image/jpeg;base64," + Base64.encodeToString(PhotoTranslationTest.page("Hello"), Base64.NO_WRAP);
        bridge.getClass().getMethod("translateImage", String.class).invoke(bridge,
                new JSONObject().put("ocr_image_url", base + "/demo/panel.jpg").put("image_base64", picture).put("trans_type", "en2zh")
                        .put("page_id", "p1").put("type", 1).put("funcName", "onImageTranslated").put("key", "i2").toString());
        imageAnswer = null;
        end = System.currentTimeMillis() + 10000;
        while (imageAnswer == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            String last = shadow.getLastEvaluatedJavascript();
            if (last != null && last.startsWith("onImageTranslated(") && last.contains("i2")) {
                imageAnswer = last;
            }
        }
        assertNotNull("no answer for the picture", imageAnswer);
        JSONObject translated = new JSONObject(imageAnswer.substring("onImageTranslated(".length(), imageAnswer.length() - 1));
        assertEquals(0, translated.getInt("code"));
        assertTrue(imageAnswer, URLDecoder.decode(translated.getString("result_image_url"), "UTF-8").startsWith(base + "/page/picture/"));
    }

    @Test
    public void pageReportingItsTranslationFinishedLeavesTheMainThreadIdle() throws Exception {
        WebContainerActivity web = WebStart.openPage(AppStart.pointAtStandIn() + "/demo/story.html").get();
        Object bridge = shadowOf(WebStart.find(web.getWindow().getDecorView(), TranslateWebView.class)).getJavascriptInterface("js");
        // the page script asks the bridge to hide the translate button, its translation finished
        bridge.getClass().getMethod("hideTranslateButton", int.class).invoke(bridge, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        assertTrue("the bridge call keeps posting to the main thread", main.isIdle());
    }

    /** A call of the page script through the bridge (sendPost), and the answer it gets. */
    private static String bridgeCall(ShadowWebView shadow, Object bridge, String action, String body, String function, String key) throws Exception {
        bridge.getClass().getMethod("sendPost", String.class, String.class, String.class, String.class).invoke(bridge, action, body, function, key);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AppStart.idle();
            String last = shadow.getLastLoadedUrl();
            if (last != null && last.startsWith("javascript:" + function + "(") && last.contains("\"key\":\"" + key + "\"")) {
                return last.substring(("javascript:" + function + "(").length(), last.length() - 1);
            }
        }
        throw new AssertionError("the bridge gave the page no answer to " + action);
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
