/*
 * Exercises the web home's shortcut grid in a single test. It covers the add window's tabs for a
 * visitor, adding a custom site and opening it in the browser, and the favourites tile sending a
 * visitor to log in. It also checks that only six sites show with the rest in the more window, and
 * that a long press then delete and confirm removes a site. addSite drives the add window's custom
 * tab, while find lays out the grid at a fixed phone size so the RecyclerView creates its tiles
 * and then matches them by label. tile turns a missing label into a failure, and lastDialog takes
 * the last DialogFragment in the fragment manager as the window currently shown.
 */
package com.evvabex.activity.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web home's shortcut grid: the add window's tabs (recommended sites at start, history asks a visitor to log in, back to the recommended), add a site of one's own, open it in the browser; favourites need a login; the more window lists the sites past six; a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
public class PortalShortcutsTest {

    @Test
    public void addedSiteOpensInTheBrowserFavouritesAskAVisitorToLogInMoreListsTheRestAndALongPressDeletes() {
        MainActivity main = AppStart.launch();
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        RecyclerView grid = main.findViewById(R.id.portal_shortcut_recycler);

        // The add window opens on the recommended sites; the history tab asks a visitor to log in;
        // the recommended tab shows its list again.
        tile(grid, main.getString(R.string.add)).performClick();
        AppStart.idle();
        // The add window is a DialogFragment, so its views come from its own view rather than from
        // the activity.
        View window = lastDialog(main).requireView();
        assertEquals(main.getString(R.string.recommend), ((TextView) window.findViewById(R.id.recommend_title)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.web_recycler).getVisibility());
        // The history tab hides the site list and, for a visitor, shows the no-data text as a
        // login prompt.
        window.findViewById(R.id.recently_title).performClick();
        assertEquals(View.GONE, window.findViewById(R.id.web_recycler).getVisibility());
        TextView toLogin = window.findViewById(R.id.nodata_tv);
        assertEquals(View.VISIBLE, toLogin.getVisibility());
        assertEquals(main.getString(R.string.log_in_to_view), toLogin.getText().toString());
        toLogin.performClick();
        // Tapping the prompt starts the login screen, read here from the activity's started queue.
        assertEquals(LoginWindowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        window.findViewById(R.id.recommend_title).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.web_recycler).getVisibility());
        assertEquals(View.GONE, toLogin.getVisibility());
        // Dismissing is committed as a fragment transaction, so the looper is idled before the
        // next lookup; otherwise lastDialog could still return this window.
        lastDialog(main).dismiss();
        AppStart.idle();

        addSite(main, grid, "Example news", "https://example.org/news");

        tile(grid, "Example news").performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/news", browser.getStringExtra("web_url"));

        // For a visitor, the favourites tile opens the login screen instead of a list.
        tile(grid, main.getString(R.string.favorites)).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginWindowActivity.class.getName(), login.getComponent().getClassName());

        // Eight sites: the grid shows six, the more tile opens the window listing them all.
        for (int i = 2; i <= 8; i++) {
            addSite(main, grid, "Site " + i, "https://example.org/" + i);
        }
        // Site 8 is past the six the grid shows, so it must not be found there.
        assertNull(find(grid, "Site 8"));
        // The more tile is the child that holds more_icon_0; it is found by that view, since its
        // label is not known.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.more_icon_0) != null) {
                grid.getChildAt(i).performClick();
            }
        }
        AppStart.idle();
        DialogFragment more = lastDialog(main);
        // tile fails if Site 8 is missing, so this call is the assert that the more window lists
        // it.
        tile(more.requireView().findViewById(R.id.more_shortcut_recycler), "Site 8");
        more.dismiss();
        AppStart.idle();

        // A long press shows the delete badges; delete, confirm: the site is gone.
        tile(grid, "Example news").performLongClick();
        AppStart.idle();
        // The tile is looked up again after the long press, because the grid was rebound with the
        // delete badges.
        tile(grid, "Example news").findViewById(R.id.delete).performClick();
        // Delete asks for confirmation in a popup, and only its confirm button removes the site.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirm).performClick();
        AppStart.idle();
        assertNull(find(grid, "Example news"));
    }

    private static void addSite(MainActivity main, RecyclerView grid, String name, String url) {
        tile(grid, main.getString(R.string.add)).performClick();
        AppStart.idle();
        View window = lastDialog(main).requireView();
        window.findViewById(R.id.custom_title).performClick();
        ((EditText) window.findViewById(R.id.web_name_edittext)).setText(name);
        ((EditText) window.findViewById(R.id.web_url_edittext)).setText(url);
        window.findViewById(R.id.use_bt).performClick();
        AppStart.idle();
    }

    private static View tile(RecyclerView grid, String name) {
        View found = find(grid, name);
        if (found == null) {
            throw new AssertionError("no tile " + name + " in the shortcut grid");
        }
        return found;
    }

    private static View find(RecyclerView grid, String name) {
        // A RecyclerView only creates children during layout, so the grid is measured and laid out
        // at exactly 1080 by 1920 before every search, which also picks up sites added since the
        // last one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the label's CharSequence by content, whatever the text's
            // type.
            if (label != null && name.contentEquals(label.getText())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private static DialogFragment lastDialog(MainActivity main) {
        DialogFragment found = null;
        // Fragments are scanned in the manager's order, and the last DialogFragment found wins,
        // which is taken to be the window opened most recently.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                found = (DialogFragment) f;
            }
        }
        if (found == null) {
            throw new AssertionError("no window shown");
        }
        return found;
    }
}
