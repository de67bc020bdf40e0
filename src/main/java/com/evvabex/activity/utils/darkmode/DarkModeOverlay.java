/*
 * Holds a tint color and a duration for an overlay view that is created hidden and transparent.
 * setOverlayColor repaints only when the view is already visible, so a hidden overlay keeps the
 * new color until something shows it.
 */
package com.evvabex.activity.utils.darkmode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public final class DarkModeOverlay extends View {
    private int overlayColor = Color.parseColor("#66000000");
    private long animationDuration = 400L;

    public final void setOverlayColor(int color) {
        this.overlayColor = color;
        if (getVisibility() == VISIBLE) {
            setBackgroundColor(overlayColor);
        }
    }

    public final void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    public DarkModeOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(GONE);
        // Not clickable or focusable, so taps and key focus go to the views beneath it.
        setClickable(false);
        setFocusable(false);
    }

    public DarkModeOverlay(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
}
