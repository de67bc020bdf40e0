/*
 * Drives the app from its launcher to the main screen under Robolectric, for use by other test
 * code. pointAtStandIn sends every ApiUrls base field and the evvabex.hostOverride system property
 * to the URL that StandInServer.start returns, and launch calls it first. launch then runs the
 * splash screen, clicks the consent button, and builds each next screen from the Intent the
 * previous one started. All of these steps share idle, which advances the main looper until
 * ApiClient's OkHttp dispatcher has no running or queued calls.
 */
package com.evvabex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvabex.activity.activity.BeginGuideActivity;
import com.evvabex.activity.activity.SplashActivity;
import com.evvabex.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

import app.network.ApiClient;
import app.network.ApiUrls;
import okhttp3.Dispatcher;
import standin.StandInServer;

/**
 * Test support (not a test): starts the program as a user does. It starts the server stand-in and
 * points the app at it (ApiUrls' base fields and the evvabex.hostOverride run setting), starts the
 * launcher, agrees to the privacy consent with its own button and follows the started screens to
 * the main screen.
 */
public final class AppStart {
    private AppStart() {
    }

    /** Starts the stand-in (once) and points the app at it; returns its base URL. */
    public static String pointAtStandIn() {
        String base;
        try {
            base = StandInServer.start();
        } catch (IOException e) {
            // Wraps the checked IOException so callers need no throws clause; a failed start ends
            // the run with IllegalStateException.
            throw new IllegalStateException(e);
        }
        ApiUrls.apiBaseUrl = base;
        ApiUrls.lingoCloudUrl = base;
        // adUrl and bizUrl get a trailing slash added to the base, while apiBaseUrl and
        // lingoCloudUrl take the base exactly as returned.
        ApiUrls.adUrl = base + "/";
        ApiUrls.bizUrl = base + "/";
        System.setProperty("evvabex.hostOverride", base);
        return base;
    }

    /** From the launcher to the main screen, as a first run: consent agreed, first-run guide passed. */
    public static MainActivity launch() {
        pointAtStandIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the consent popup shows 1.5 s after the launcher opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        PopupWindow consent = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // When no popup is showing, no click is made and the flow goes on with whatever the splash
        // started on its own.
        if (consent != null && consent.isShowing()) {
            consent.getContentView().findViewById(R.id.privacy_protocol_read).performClick();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(BeginGuideActivity.class.getName())) {
            next = passGuide(next);
        }
        // MainActivity is built from the started Intent, so any extras set by the splash or the
        // guide reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Passes the first-run guide as a user does: skip the intro, continue past the scenes, close the trial offer. */
    private static Intent passGuide(Intent guideIntent) {
        BeginGuideActivity guide = Robolectric.buildActivity(BeginGuideActivity.class, guideIntent).setup().get();
        idle();
        // Before each click, the loop checks whether the guide has already started a screen. For
        // example, if skip_bt alone opens the main screen, the next pass returns that Intent
        // without clicking continue_bt. A button missing from the layout is skipped.
        for (int id : new int[]{R.id.skip_bt, R.id.continue_bt, R.id.close_bt}) {
            Intent next = shadowOf(guide).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            View button = guide.findViewById(id);
            if (button != null) {
                button.performClick();
                idle();
            }
        }
        // One last check covers the screen started by the close_bt click.
        Intent next = shadowOf(guide).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("the first-run guide did not open the main screen");
        }
        return next;
    }

    /** Taps the bottom tab named {@code name} (日常 or 网页): the first-run guide's scene decides which of the two comes first. */
    public static void tapTab(MainActivity main, int name) {
        TextView tab = main.findViewById(R.id.main_view_tv);
        // Only main_view_tv's text is compared; when it does not match, web_view_tv is clicked
        // without checking its text.
        if (!main.getString(name).contentEquals(tab.getText())) {
            tab = main.findViewById(R.id.web_view_tv);
        }
        tab.performClick();
        idle();
    }

    /**
     * Runs the main looper (its clock 50 ms a step, so frames and short delays run) until the app's
     * pending HTTP calls have answered (at most 5 s of real time).
     */
    public static void idle() {
        Dispatcher dispatcher = ApiClient.getInstance().getClient().dispatcher();
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        // The loop ends after three consecutive passes with no calls pending, or after 5 s of wall
        // time. A pass that finds a call resets the count to zero. Each pass is 50 ms of looper
        // time plus 30 ms of real sleep, so a quiet app settles after about 150 ms of looper time.
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the final idle is skipped.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs the tasks due at the current looper time, such as callbacks posted when the last
        // calls answered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
