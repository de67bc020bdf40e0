/*
 * A FrameLayout overlay that tints its area dark when the theme mode is DARK, or when it is SYSTEM
 * and the device is in night mode; otherwise it stays transparent. The color is picked at
 * construction and picked again on each updateMaskColor call.
 */
package com.evvabex.activity.utils.darkmode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evvabex.activity.utils.ThemeManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DarkMaskView extends FrameLayout {
    public static final Companion Companion = new Companion();
    private static int darkMaskColor = Color.parseColor("#66000000");
    public Map<Integer, View> viewCache;

    public DarkMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.viewCache = new LinkedHashMap();
        init();
    }

    private final void init() {
        updateMaskColor();
        // Being non-clickable, the mask does not consume taps, so touches reach the views beneath
        // it.
        setClickable(false);
    }

    public final void updateMaskColor() {
        Context context = getContext();
        ThemeManager.ThemeMode mode = ThemeManager.getInstance(context).getThemeMode();
        if (mode == ThemeManager.ThemeMode.SYSTEM) {

            // Only the night bits of uiMode are compared, so an undefined night setting counts as
            // light.
            boolean isDark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            // A transparent color makes the mask disappear rather than painting black.
            setBackgroundColor(isDark ? darkMaskColor : Color.TRANSPARENT);
        } else {

            setBackgroundColor(mode == ThemeManager.ThemeMode.DARK ? darkMaskColor : Color.TRANSPARENT);
        }
    }

    /**
     * The color set here lasts only until updateMaskColor next runs and picks it again from the
     * theme mode.
     */
    public final void setMaskColor(int color) {
        setBackgroundColor(color);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
