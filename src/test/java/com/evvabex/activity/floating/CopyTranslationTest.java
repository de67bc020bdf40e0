package com.evvabex.activity.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.ProcessTextActivity;
import com.evvabex.activity.ocr.PhotoTranslationTest;
import com.evvabex.activity.service.ClipBoardService;
import com.evvabex.activity.service.FloatingWindowService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import app.core.AppInitializer;
import app.network.ApiUrls;
import standin.StandInServer;

/** Job C2: text copied in another app shows the bubble; tapping it opens the translation of that text. */
@RunWith(RobolectricTestRunner.class)
public class CopyTranslationTest {

    @Before
    public void setUp() throws Exception {
        ApiUrls.apiBaseUrl = StandInServer.start();
        System.setProperty("evvabex.hostOverride", ApiUrls.apiBaseUrl);
        AppInitializer.init(RuntimeEnvironment.getApplication());
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void copiedTextIsTranslatedFromTheBubble() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ClipBoardService.class).create();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "早上好"));
        Intent toBubble = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), toBubble.getComponent().getClassName());

        Robolectric.buildService(FloatingWindowService.class, toBubble).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        assertEquals(1, shown.size());
        View bubble = shown.get(0);
        long t = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        Intent toTranslation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProcessTextActivity.class.getName(), toTranslation.getComponent().getClassName());
        ProcessTextActivity translation = Robolectric.buildActivity(ProcessTextActivity.class, toTranslation).setup().get();
        TextView original = translation.findViewById(R.id.original_text);
        TextView result = translation.findViewById(R.id.translation_text);
        assertEquals("早上好", original.getText().toString());
        PhotoTranslationTest.waitFor(() -> result.getText().toString().contains("早上好") && result.getText().toString().startsWith("["));
    }
}
