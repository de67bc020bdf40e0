/*
 * Tab-like container that shows its state by swapping between two background drawables and fading
 * its first child to 0.6 alpha when unselected. A click selects it only if it is not already
 * checked. The click never deselects it, so turning other tabs off is left to callers through
 * setIsSelected(false). eventColor is a string stored for callers and has no effect on drawing.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public final class DarkSettingTabButton extends LinearLayout {
    private String eventColor = "";
    private boolean checked;
    private int selectedBackground;
    private int unselectedBackground;

    public DarkSettingTabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DarkSettingTabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        unselectedBackground = R.drawable.dark_set_button_r6_bt;
        selectedBackground = R.drawable.dark_grayf5_bt_bg_r4;

        setOnClickListener(view -> onTabClick(this, view));
    }

    public final String getEventColor() {
        return eventColor;
    }

    /**
     * Sets only the flag, leaving background and alpha unchanged until setIsSelected runs. A click
     * is ignored while the flag is true.
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final void setEventColor(String eventColor) {
        this.eventColor = eventColor;
    }

    public final void setIsSelected(boolean selected) {
        checked = selected;
        if (selected) {
            // The XOR with true is true when there is at least one child. Only child 0 is faded,
            // and deeper views are untouched.
            if (true ^ (getChildCount() == 0)) {
                View child = getChildAt(0);
                if (child != null) {
                    child.setAlpha(1.0f);
                }
            }
            setBackgroundResource(selectedBackground);
            return;
        }
        if (true ^ (getChildCount() == 0)) {
            View child = getChildAt(0);
            if (child != null) {
                child.setAlpha(0.6f);
            }
        }
        setBackgroundResource(unselectedBackground);
    }

    private static final void onTabClick(DarkSettingTabButton button, View view) {
        Tracker.onClick(view);

        // A checked button ignores clicks, so clicking it twice keeps it selected.
        if (!button.checked) {
            button.setIsSelected(true);
        }
    }
}
