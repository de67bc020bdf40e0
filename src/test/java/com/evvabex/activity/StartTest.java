/*
 * Checks that the main screen reached through AppStart.launch opens on pager page 0. It also
 * checks that clicking each bottom tab moves the MainViewpager to that tab's index and shows the
 * expected page class there. The first two pages swap order according to
 * AppInitializer.homePosition, which is read after launch.
 */
package com.evvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.main.view.MoreFunctionView;
import com.evvabex.activity.view.MainViewpager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppInitializer;
import app.solmetia.PortalView;
import app.solmetia.UserCenterView;

/** The start: from the launcher, consent given, the main screen shows and each bottom tab shows its page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToTheMainScreenWhoseTabsShowTheirPages() {
        MainActivity main = AppStart.launch();
        MainViewpager pager = main.findViewById(R.id.main_viewpager);
        assertEquals(0, pager.getCurrentItem());

        // tabs[i] and pages[i] both refer to pager index i.
        int[] tabs = {R.id.main_view_tv, R.id.web_view_tv, R.id.main_more_tv, R.id.main_user_tv};
        // the first-run guide's scene choice puts the web page first (homePosition 1)
        Class<?>[] pages = AppInitializer.homePosition == 1
                ? new Class<?>[]{PortalView.class, DialogueVerticalView.class, MoreFunctionView.class, UserCenterView.class}
                : new Class<?>[]{DialogueVerticalView.class, PortalView.class, MoreFunctionView.class, UserCenterView.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppStart.idle();
            assertEquals(i, pager.getCurrentItem());
            View page = childOfClass(pager, pages[i]);
            // pages are laid out side by side, one pager width each
            assertEquals(i, page.getLeft() / pager.getWidth());
            assertTrue(page.isShown());
        }
    }

    private static View childOfClass(MainViewpager pager, Class<?> type) {
        for (int c = 0; c < pager.getChildCount(); c++) {
            // The class must match exactly, so a subclass does not count, and the first matching
            // child is returned.
            if (pager.getChildAt(c).getClass() == type) {
                return pager.getChildAt(c);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the pager");
    }
}
