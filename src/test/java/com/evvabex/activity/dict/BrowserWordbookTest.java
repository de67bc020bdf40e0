/*
 * Checks the lookup path from the browser. A signed-in non-VIP user opens the web tab and loads a
 * demo page from the server through the search screen. The tapped word is then fed straight into
 * the page's JavaScript bridge, the dictionary popup's wordbook button is pressed, and the
 * server's wordbook for that user must hold the word.
 */
package com.evvabex.activity.dict;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.utils.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DictionaryHandlers;
import standin.StandInServer;

/** From the browser: a word tapped on a page opens the dictionary popup, whose button puts it into the wordbook. */
@RunWith(RobolectricTestRunner.class)
public class BrowserWordbookTest {

    /**
     * Clears the user holder, which outlives each test's application, so later tests start signed
     * out.
     */
    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    @Test
    public void wordTappedOnAPageIsAddedToTheWordbook() throws Exception {
        MainActivity main = AppStart.launch();
        // Signing in comes before the web tab is opened, so the wordbook add is made for this user
        // id.
        GlossaryTest.signIn("u-web-word", false);
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        main.findViewById(R.id.portal_edittext_layout).performClick();
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class, GlossaryTest.nextStarted(main)).setup().get();
        ((EditText) search.findViewById(R.id.web_search_edit)).setText(StandInServer.baseUrl() + "/demo/story.html");
        search.findViewById(R.id.web_search_go).performClick();
        WebContainerActivity web = Robolectric.buildActivity(WebContainerActivity.class, GlossaryTest.nextStarted(search)).setup().get();
        AppStart.idle();

        // The page script reports the tapped word through the page bridge.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.translate_webview)).getJavascriptInterface("js");
        // The bridge object is fetched under the name "js" and its getCurrentWord is called by
        // reflection, as the page's script would call it.
        bridge.getClass().getMethod("getCurrentWord", String.class).invoke(bridge, "hello");
        // Waits for a popup that contains the wordbook button, since an older popup could still be
        // the latest one.
        DictionaryLookupTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wordbook) != null);
        PopupWindow dict = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView button = dict.getContentView().findViewById(R.id.wordbook);
        button.performClick();
        // The button's text changes to 已添加 once the add has gone through.
        DictionaryLookupTest.waitFor(() -> "已添加".equals(button.getText().toString()));
        // The server's wordbook for this user must hold the word as its first entry's content.
        assertEquals("hello", DictionaryHandlers.wordbook.get("u-web-word").get(0).getString("content"));
    }
}
