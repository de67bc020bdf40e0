/*
 * Checks copy to translate from the settings switch through to the translation screen. The test
 * turns the setting on, puts the app in the background and sets the clipboard. It then finds the
 * floating service's start intent, runs the service and taps the view it added. The tap must start
 * ProcessTextActivity showing the copied text, and its translation must arrive. Robolectric starts
 * nothing by itself, so each screen and the service are built from the intents the app recorded.
 */
package com.evvabex.activity.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.ProcessTextActivity;
import com.evvabex.activity.activity.SettingsActivity;
import com.evvabex.activity.application.CApplication;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.ocr.PhotoTranslationTest;
import com.evvabex.activity.service.FloatingWindowService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.core.AppInitializer;

/** With copy to translate switched on in settings, leaving the app shows the bubble; tapping it translates the copied text. */
@RunWith(RobolectricTestRunner.class)
public class CopyTranslationTest {

    @After
    public void settingOff() {
        // The setting is a static flag that the settings click sets. It is reset here so later
        // tests do not start with copy to translate on.
        AppInitializer.translateFloatingWindow = false;
    }

    @Test
    public void copiedTextIsTranslatedFromTheBubble() throws Exception {
        // The overlay is allowed; on Me, settings, the user switches copy to translate on.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.setting).performClick();
        // Robolectric only records started activities, so the test builds SettingsActivity itself
        // from the recorded intent.
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        settings.get().findViewById(R.id.settings_copy_translate).performClick();
        assertTrue(AppInitializer.translateFloatingWindow);
        // The settings screen is taken down, leaving the main screen as the one that is left when
        // the user leaves the app.
        settings.pause().stop().destroy();

        // The user leaves the app (Robolectric never stopped the launcher and guide that finished, so
        // only the main screen counts as started) and copies text in another app.
        ReflectionHelpers.setStaticField(CApplication.class, "startedActivityCount", 1);
        // Main is paused before it is stopped, in the order the platform uses, so the app sees a
        // normal move to the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        Context app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copied", "good morning"));

        // Earlier services are skipped until the bubble's start intent is found. If none is left,
        // getNextStartedService returns null and the loop fails with a NullPointerException.
        Intent toBubble = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!toBubble.getComponent().getClassName().equals(FloatingWindowService.class.getName())) {
            toBubble = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service is created and run from its recorded intent, with flags 0 and start id 1.
        Robolectric.buildService(FloatingWindowService.class, toBubble).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        // The last view added to the window manager is taken as the bubble.
        View bubble = shown.get(shown.size() - 1);
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag. Both events
        // share the down time t.
        long t = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        Intent toTranslation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProcessTextActivity.class.getName(), toTranslation.getComponent().getClassName());
        // The screen is given window focus after setup, as a shown activity would get it.
        ProcessTextActivity translation = Robolectric.buildActivity(ProcessTextActivity.class, toTranslation).setup().windowFocusChanged(true).get();
        TextView original = translation.findViewById(R.id.original_text);
        TextView result = translation.findViewById(R.id.translation_text);
        assertEquals("good morning", original.getText().toString());
        // English copied elsewhere comes back in Chinese, the other side of the daily page's pair
        PhotoTranslationTest.waitFor(() -> "[zh] good morning".equals(result.getText().toString()));
    }
}
