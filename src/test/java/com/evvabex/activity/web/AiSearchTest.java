/*
 * Walks the browser's AI search on a fan-fiction site. WebStart.openPage builds the web container
 * on an archiveofourown.org works page, the page menu opens the search dialog, and typing into the
 * fandom field shows a suggestion popup. Picking the suggestion fills the field in. Confirming
 * loads the site's search URL in the TranslateWebView, with the fandom URL-encoded into
 * work_search[fandom_names], and closes the dialog.
 */
package com.evvabex.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a fan-fiction site the page menu's AI search suggests fandoms from the downloaded tag
 * list as the user types; the chosen fandom's search opens the site's search page in the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AiSearchTest {

    @Test
    public void typedFandomIsSuggestedAndItsSearchOpensInTheTab() {
        // openPage returns the activity controller; get() gives the activity it built.
        WebContainerActivity web = WebStart.openPage("https://archiveofourown.org/works").get();
        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        // The menu is a popup, so it is taken as the application's latest popup right after the
        // click.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the page menu did not open", menu);
        menu.getContentView().findViewById(R.id.web_menu_ai_search).performClick();
        AppStart.idle();

        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        // Switches to the condition tab, which holds the fandom field.
        search.findViewById(R.id.ai_search_tab_condition).performClick();
        EditText fandom = search.findViewById(R.id.ai_search_cond_fandom);
        fandom.requestFocus();
        // tags match their keywords exactly
        fandom.setText("hp");
        AppStart.idle();

        // The suggestions open as a new popup, which replaces the search dialog as the latest one.
        PopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout list = suggestions.getContentView().findViewById(R.id.ai_search_suggestion_container);
        assertEquals(1, list.getChildCount());
        TextView first = (TextView) list.getChildAt(0);
        assertEquals("哈利·波特 - J. K. Rowling", first.getText().toString());
        // Clicking the row copies its full name into the field, which is the value the search
        // sends.
        first.performClick();
        assertEquals("哈利·波特 - J. K. Rowling", fandom.getText().toString());

        search.findViewById(R.id.ai_search_confirm).performClick();
        AppStart.idle();
        TranslateWebView webView = WebStart.find(web.getWindow().getDecorView(), TranslateWebView.class);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // %5B and %5D are the encoded brackets of work_search[fandom_names]. The fandom is encoded
        // with URLEncoder in UTF-8, which turns spaces into +, and only the prefix is compared, so
        // any parameters after it are free.
        assertTrue(loaded, loaded.startsWith("https://archiveofourown.org/works/search?work_search%5Bfandom_names%5D="
                + java.net.URLEncoder.encode("哈利·波特 - J. K. Rowling", java.nio.charset.StandardCharsets.UTF_8)));
        // Once the search is loaded, the dialog is closed.
        assertTrue(!search.isShowing());
    }
}
