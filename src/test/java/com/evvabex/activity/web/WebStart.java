/*
 * Drives the app under Robolectric from its launch to a loaded browser page, asserting each hop,
 * and offers a view search that tests can use on that page. openPage chains three screens: the web
 * tab of the main screen starts the search screen, and the search screen's go button starts the
 * web container. Each hop is read from the shadow's queue of started intents and built by hand
 * with Robolectric.buildActivity, because under Robolectric startActivity only records the intent.
 * find walks any view tree to the first view of a given class.
 */
package com.evvabex.activity.web;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support (not a test): from the program's start, a typed address opened in the browser. */
final class WebStart {
    private WebStart() {
    }

    /** Launches the app, taps the web tab and its search box, types the address and goes. */
    static ActivityController<WebContainerActivity> openPage(String page) {
        MainActivity main = AppStart.launch();
        AppStart.tapTab(main, R.string.tabbar_web_translation);
        main.findViewById(R.id.portal_edittext_layout).performClick();
        // The click only queues the intent in Robolectric's shadow, and this takes the oldest one
        // not yet taken. If nothing was started, the intent is null and the next line throws
        // instead of asserting.
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebSearchActivity.class.getName(), searchIntent.getComponent().getClassName());

        // setup() runs create, start, post-create, resume and visible, so the search field and go
        // button exist before the text is set and the click is made.
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.web_search_edit)).setText(page);
        search.findViewById(R.id.web_search_go).performClick();
        Intent webIntent = shadowOf(search).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), webIntent.getComponent().getClassName());

        // The container is built from the exact intent the go button sent. The caller gets the
        // controller so it can drive later lifecycle steps itself.
        ActivityController<WebContainerActivity> web = Robolectric.buildActivity(WebContainerActivity.class, webIntent).setup();
        AppStart.idle();
        return web;
    }

    /**
     * Searches depth-first with the parent before its children and the children in index order, so
     * the first match in layout order wins. Example: a FrameLayout holding a LinearLayout that
     * holds an EditText, asked for EditText.class, misses twice and returns the EditText two
     * levels down. Subclasses match because isInstance is used, and the result is null when
     * nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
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
