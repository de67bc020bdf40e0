/*
 * Drawable text view that toggles between a checked and an unchecked look. Clicking an unchecked
 * button checks it, and clicking a checked one does nothing, so only code can uncheck it. With
 * empty text it shows or clears a left check icon. With text it changes its background and text
 * color instead. It also stores an eventColor string that it never reads itself.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public final class WebSettingButton extends DrawableTextView {
    private boolean isSelected;

    private String eventColor = "";

    public WebSettingButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnClickListener((View v) -> {
            Tracker.onClick(v);
            if (!isSelected) {
                setIsSelected(true);
            }
        });
    }

    public final String getEventColor() {
        return eventColor;
    }

    /**
     * Sets the flag without changing the look, so the view can show a state other than the flag
     * until setIsSelected runs.
     */
    public final void setChecked(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setEventColor(String color) {
        eventColor = color;
    }

    /**
     * The text is checked each call, so the same button switches between icon mode and color mode
     * if its text changes.
     */
    public final void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        if (isSelected) {
            if (TextUtils.isEmpty(getText())) {
                setLeftDrawable(R.drawable.web_setting_button_check);
            } else {
                setBackgroundResource(R.drawable.green_outline_lightgreen_r4_bt);
                setTextColor(Color.parseColor("#00BD58"));
            }
        } else if (TextUtils.isEmpty(getText())) {
            setLeftDrawable(null);
        } else {
            setBackgroundResource(R.drawable.web_grayf5_bt_bg_r4);
            setTextColor(getContext().getColor(R.color.web_menu_cance_tv));
        }
    }
}
