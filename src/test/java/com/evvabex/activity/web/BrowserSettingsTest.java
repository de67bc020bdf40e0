/*
 * Two flows through the web container's page menu. The first opens the list of sites not to
 * translate, a separate activity built from the intent the popup recorded, adds a site through its
 * dialog and checks the stored row. The second picks Japanese as the target in the language popup
 * and reads the new pair back from the bridge's getUserData. It then uses the display settings
 * popup for text zoom and translation style, and finally the network line popup, waiting until
 * both lines show a measured time. Every step reopens the menu and takes the latest popup, so the
 * order of clicks matters.
 */
package com.evvabex.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.docs.DocSteps;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebNoTransActivity;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the page menu's browser settings the list of sites not to translate opens; a site
 * typed there is stored and listed. The menu's language row opens the app's language popup; a target
 * picked there is what the page's next translation asks for. The menu's network line measures both lines against the server
 * and shows each one's time; a tap picks the other line.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsTest {

    @Test
    public void siteTypedAmongSitesNotToTranslateIsListed() {
        WebContainerActivity web = WebStart.openPage("https://novel.example.org").get();
        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the page menu did not open", menu);
        menu.getContentView().findViewById(R.id.web_trans_set).performClick();
        AppStart.idle();

        PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settings.getContentView().findViewById(R.id.edit_no_trans_url).performClick();
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(WebNoTransActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records the start but does not run it, so the activity is built from the
        // recorded intent. Its list starts empty.
        WebNoTransActivity list = Robolectric.buildActivity(WebNoTransActivity.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.url_recycler);
        assertEquals(0, rows.getChildCount());

        list.findViewById(R.id.add_item).performClick();
        AppStart.idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText site = WebStart.find(add.getWindow().getDecorView(), EditText.class);
        // Typed with a scheme and capitals. The row then shows novel.example.org, so the scheme is
        // dropped and the host lower-cased before it is stored.
        site.setText("https://Novel.Example.org");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The dialog's positive button saves the site and refreshes the list at once, without
        // reopening the activity.
        assertEquals(1, rows.getChildCount());
        assertEquals("novel.example.org", ((TextView) rows.getChildAt(0).findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void displaySettingsAndNetworkLineFromThePageMenu() throws Exception {
        WebContainerActivity web = WebStart.openPage("https://novel.example.org").get();
        TranslateWebView webView = WebStart.find(web.getWindow().getDecorView(), TranslateWebView.class);

        // the language row: Japanese picked as the target; the page script's settings (the
        // bridge's user data) carry the new pair for its next translation
        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.web_language_layout).performClick();
        AppStart.idle();
        View languagePicker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        languagePicker.findViewById(R.id.target).performClick();
        RecyclerView languages = languagePicker.findViewById(R.id.all_language_recycler);
        // An exactly 1080 by 100000 spec and a matching layout make the recycler bind every
        // language row at once, so the loop below can find Japanese wherever it sits.
        languages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        languages.layout(0, 0, 1080, 100000);
        // The name to match comes from LanguageManager for code ja, so the test works with
        // whatever language the names are shown in.
        String japanese = LanguageManager.getInstance().getLanguageByCode("ja").getLanguage_name();
        for (int i = 0; i < languages.getChildCount(); i++) {
            // Every row whose language_tv equals that name is clicked. The picker's confirm then
            // applies it as the target.
            if (japanese.contentEquals(((TextView) languages.getChildAt(i).findViewById(R.id.language_tv)).getText())) {
                languages.getChildAt(i).performClick();
            }
        }
        languagePicker.findViewById(R.id.confirm).performClick();
        AppStart.idle();
        // The bridge is the object registered under the name js. getUserData is called
        // reflectively because its type is only reached through the WebView.
        Object bridge = shadowOf(webView).getJavascriptInterface("js");
        String pageSettings = (String) bridge.getClass().getMethod("getUserData").invoke(bridge);
        // trans_type joins the source code from getWebLanguage1 to ja with a 2; if the first web
        // language is en, that gives en2ja.
        assertEquals(LanguageManager.getInstance().getWebLanguage1().getLanguage_code() + "2ja",
                new JSONObject(pageSettings).getString("trans_type"));
        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_menu_set).performClick();
        AppStart.idle();

        // display settings: the font size slider sets the page's text zoom, the style picker the
        // translation's style
        View display = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((SeekBar) display.findViewById(R.id.seek_bar_font_size)).setProgress(8);
        // Progress 8 shows 120% and sets the WebView's text zoom to the same 120.
        assertEquals("120%", ((TextView) display.findViewById(R.id.font_size_zoom_percent_text)).getText().toString());
        assertEquals(120, webView.getSettings().getTextZoom());
        display.findViewById(R.id.text_style_row).performClick();
        AppStart.idle();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The third option in options_container is expected to be Bold. Its label is checked
        // before the click, so a reordered list fails here rather than later.
        View bold = ((ViewGroup) picker.findViewById(R.id.options_container)).getChildAt(2);
        assertEquals(web.getString(R.string.Bold), ((TextView) bold.findViewById(R.id.option_text)).getText().toString());
        bold.performClick();
        AppStart.idle();
        // Picking it writes the label into text_style_value in the display popup, which is still
        // the same view held above.
        assertEquals(web.getString(R.string.Bold), ((TextView) display.findViewById(R.id.text_style_value)).getText().toString());

        // The menu is reopened because the previous popups replaced it as the latest one.
        web.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_menu_line).performClick();
        AppStart.idle();

        View line = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // both lines show their measured delay (a speed test the app starts meanwhile shows 测速中 until it answers)
        DocSteps.waitFor(() -> ((TextView) line.findViewById(R.id.net1_speed)).getText().toString().matches("\\d+ms")
                && ((TextView) line.findViewById(R.id.net2_speed)).getText().toString().matches("\\d+ms"));
        // Tapping net1 after the measurement moves the check mark to it and hides net2's.
        line.findViewById(R.id.net1).performClick();
        assertEquals(View.VISIBLE, line.findViewById(R.id.net1_check).getVisibility());
        assertEquals(View.GONE, line.findViewById(R.id.net2_check).getVisibility());
    }
}
