/*
 * Follows one page through the web tab's favourites and history. The test loads a URL in the web
 * container and reports two visits through the page bridge's page/auth call, then saves the page
 * as a favourite. It then opens the favourites and history screen to move the page into a new
 * folder, delete one visit, search by a word of the title and clear everything. Popups open one
 * over another, so each step reads the latest popup at the moment it opens. The helpers find a
 * tab's fragment view, a shortcut tile or a list row, and collect a list's visible texts after
 * laying it out at phone size.
 */
package com.evvabex.activity.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.WebHistorySearchActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.docs.DocSteps;
import com.evvabex.activity.fragment.MyCollectionFragment;
import com.evvabex.activity.fragment.MyHistoryFragment;
import com.evvabex.activity.fragment.MyOfflineFragment;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A page visited twice and favourited in the browser shows in the favourites and history tabs; the favourite moves into a new folder; one history row deleted, the page found by a word, then all cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFavouritesTest {
    /**
     * The title contains "about", the word the history search looks for later.
     */
    private static final String URL = "https://example.org/cats";
    private static final String TITLE = "All about cats";

    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void aVisitedPageIsFavouritedIntoANewFolderFoundInTheHistoryAndDeleted() throws Exception {
        MainActivity main = DocSteps.startSignedIn("u-history");
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        main.findViewById(R.id.portal_edittext1).performClick();
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class,
                DocSteps.nextStarted(main, WebSearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.web_search_edit)).setText(URL);
        search.findViewById(R.id.web_search_go).performClick();
        WebContainerActivity web = Robolectric.buildActivity(WebContainerActivity.class,
                DocSteps.nextStarted(search, WebContainerActivity.class)).setup().get();
        AppStart.idle();

        // The page finishes loading (as the WebView reports it); its script asks for the page's translation (page/auth).
        TranslateWebView page = web.findViewById(R.id.translate_webview);
        // No page loads under Robolectric, so the finished-loading callback is called by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, URL);
        Object js = shadowOf(page).getJavascriptInterface("js");
        // The user id comes from the bridge's getUserData JSON (user._id), so the page/auth body
        // names the signed-in user.
        String userId = new JSONObject((String) js.getClass().getMethod("getUserData").invoke(js)).getJSONObject("user").getString("_id");
        JSONObject auth = new JSONObject().put("url", URL).put("title", TITLE).put("user_id", userId);
        // Two requests with keys k0 and k1 make two visits. The delete check needs this: with only
        // one visit, deleting it would leave none.
        for (int visit = 0; visit < 2; visit++) {
            js.getClass().getMethod("sendPost", String.class, String.class, String.class, String.class)
                    .invoke(js, UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/page/auth", auth.toString(), "authBack", "k" + visit);
            AppStart.idle();
        }

        // More, add to favourites: the favourite window, named, saved.
        web.findViewById(R.id.btn_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_menu_collection_layout).performClick();
        AppStart.idle();
        // The favourite window is itself a popup, so it is read right after it opens.
        View adding = latestPopup();
        ((EditText) adding.findViewById(R.id.web_name_edittext)).setText(TITLE);
        adding.findViewById(R.id.use_bt).performClick();
        AppStart.idle();

        // Back on the web home, the favourites tile opens the favourites.
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        // The favourites shortcut is found by its label among the grid's attached tiles.
        tile(main.findViewById(R.id.portal_shortcut_recycler), main.getString(R.string.favorites)).performClick();
        MyHistoryCollectionActivity mine = Robolectric.buildActivity(MyHistoryCollectionActivity.class,
                DocSteps.nextStarted(main, MyHistoryCollectionActivity.class)).setup().get();
        AppStart.idle();
        RecyclerView favourites = tabRoot(mine, MyCollectionFragment.class).findViewById(R.id.data_list);
        // A favourite outside any folder shows its URL in the list.
        DocSteps.waitFor(() -> texts(favourites).contains(URL));

        // Long press, edit: named, its folder a new one "Pets", saved: it moves into the new folder.
        rowWith(favourites, URL).performLongClick();
        latestPopup().findViewById(R.id.item_pop_edit).performClick();
        View edit = latestPopup();
        edit.findViewById(R.id.web_collect_tv).performClick();
        View picker = latestPopup();
        picker.findViewById(R.id.category_picker_new).performClick();
        ((EditText) latestPopup().findViewById(R.id.edittext)).setText("Pets");
        latestPopup().findViewById(R.id.confirm).performClick();
        AppStart.idle();
        // The picker is confirmed only after the new folder has been created and the looper has
        // idled.
        picker.findViewById(R.id.confirm).performClick();
        ((EditText) edit.findViewById(R.id.web_name_edittext)).setText("Cats");
        edit.findViewById(R.id.use_bt).performClick();
        AppStart.idle();
        // Once moved, the URL is gone from the top level. Expanding the "Pets" folder row shows
        // the favourite again under its new name.
        assertFalse(texts(favourites).contains(URL));
        rowWith(favourites, "Pets").findViewById(R.id.favorites_spread_bt).performClick();
        AppStart.idle();
        DocSteps.waitFor(() -> texts(favourites).contains("Cats"));

        // The history tab lists both visits; a long press, delete takes one away.
        mine.findViewById(R.id.history_tab).performClick();
        AppStart.idle();
        RecyclerView history = tabRoot(mine, MyHistoryFragment.class).findViewById(R.id.data_list);
        DocSteps.waitFor(() -> texts(history).contains(TITLE));
        // Counts how many rows show the title before one is deleted.
        int visits = Collections.frequency(texts(history), TITLE);
        View row = rowWith(history, TITLE);
        row.performLongClick();
        PopupWindow itemMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        itemMenu.getContentView().findViewById(R.id.item_pop_delete).performClick();
        AppStart.idle();
        int left = Collections.frequency(texts(history), TITLE);
        // One delete must remove a single visit, not the whole page: with two visits, left should
        // be 1.
        assertTrue(left > 0 && left < visits);

        // The search finds the page by a word of its title.
        mine.findViewById(R.id.search).performClick();
        WebHistorySearchActivity found = Robolectric.buildActivity(WebHistorySearchActivity.class,
                DocSteps.nextStarted(mine, WebHistorySearchActivity.class)).setup().get();
        ((EditText) found.findViewById(R.id.search_edit)).setText("about");
        found.findViewById(R.id.search_tv).performClick();
        AppStart.idle();
        DocSteps.waitFor(() -> texts(found.findViewById(R.id.search_data_list)).contains(TITLE));

        // Clear all, confirmed: the history is empty.
        mine.findViewById(R.id.remove_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(View.VISIBLE, tabRoot(mine, MyHistoryFragment.class).findViewById(R.id.nodata_layout).getVisibility());

        // Back to the offline tab, whose page the pager let go while the history tab showed: it loads again.
        mine.findViewById(R.id.offline_tab).performClick();
        // The pager let go of the offline tab's fragment view, so the test waits until its empty
        // guide shows again.
        DocSteps.waitFor(() -> tabRoot(mine, MyOfflineFragment.class).findViewById(R.id.clip_empty_guide).getVisibility() == View.VISIBLE);

        // Opened again, the server no longer lists it.
        MyHistoryCollectionActivity again = Robolectric.buildActivity(MyHistoryCollectionActivity.class,
                new Intent(main, MyHistoryCollectionActivity.class).putExtra("type", "history")).setup().get();
        AppStart.idle();
        assertEquals(View.VISIBLE, tabRoot(again, MyHistoryFragment.class).findViewById(R.id.nodata_layout).getVisibility());
    }

    /**
     * Returns the content of whichever popup opened last, so it must be called before another
     * popup opens.
     */
    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Finds the first fragment of the given class. requireView() throws while that fragment has no
     * view, and no match gives an AssertionError naming the tab.
     */
    private static View tabRoot(MyHistoryCollectionActivity activity, Class<?> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.requireView();
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    /**
     * Looks only at tiles currently attached to the grid and matches the label text exactly.
     */
    private static View tile(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.name);
            if (label != null && name.contentEquals(label.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + name + " in the shortcut grid");
    }

    /**
     * Returns the first child whose visible texts include the text exactly. It reads the current
     * children without a layout pass, so it is used after texts() has laid the list out.
     */
    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> out = new ArrayList<>();
            collect(list.getChildAt(i), out);
            if (out.contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts shown in the list, laid out as on a phone screen. */
    static List<String> texts(RecyclerView list) {
        // The list is measured and laid out at 1080 by 1920 so the RecyclerView binds rows for the
        // current adapter data. Without a layout pass its children can be missing or out of date.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        collect(list, out);
        return out;
    }

    /**
     * Walks the views depth first and adds the text of every visible TextView. Buttons and edit
     * fields count too, since they extend TextView.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
