package com.evvabex.activity.portal;

import static org.junit.Assert.assertEquals;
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

/** Job 20: the web home's shortcut grid: add a site of one's own, open it in the browser; favourites need a login. */
@RunWith(RobolectricTestRunner.class)
public class PortalShortcutsTest {

    @Test
    public void addedSiteOpensInTheBrowserAndFavouritesAskAVisitorToLogIn() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.web_view_tv).performClick();
        AppStart.idle();
        RecyclerView grid = main.findViewById(R.id.portal_shortcut_recycler);

        tile(grid, main.getString(R.string.add)).performClick();
        AppStart.idle();
        View window = lastDialog(main).requireView();
        window.findViewById(R.id.custom_title).performClick();
        ((EditText) window.findViewById(R.id.web_name_edittext)).setText("Example news");
        ((EditText) window.findViewById(R.id.web_url_edittext)).setText("https://example.org/news");
        window.findViewById(R.id.use_bt).performClick();
        AppStart.idle();

        tile(grid, "Example news").performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/news", browser.getStringExtra("web_url"));

        tile(grid, main.getString(R.string.favorites)).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginWindowActivity.class.getName(), login.getComponent().getClassName());
    }

    private static View tile(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.name);
            if (label != null && name.contentEquals(label.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + name + " in the shortcut grid");
    }

    private static DialogFragment lastDialog(MainActivity main) {
        DialogFragment found = null;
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
