/*
 * Linear layout acting as one selectable tab. Selected shows its first child fully opaque on
 * selectedBackground. Unselected dims that child to 60% on unselectedBackground. Clicking an
 * unselected tab selects it and then notifies the bound listener. Clicking a selected tab does
 * nothing, so this view never deselects itself. bindListener and bindWithColor store the listener
 * and apply the initial state without firing it.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public final class WebSettingTabButton extends LinearLayout {

    private boolean isSelected;

    private String eventColor = "";

    @DrawableRes
    private int selectedBackground = R.drawable.white_set_button_r6_bt;

    private int unselectedBackground = R.color.transparant;

    /**
     * Null until a bind call, and the click handler checks for null.
     */
    private OnEventListener onEventListener;

    public WebSettingTabButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebSettingTabButton(@NonNull Context context,
                               @Nullable AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(
                (view) -> {
                    Tracker.onClick(view);
                    if (!isSelected) {
                        setIsSelected(true);

                        // Selection is applied before the listener runs, so the listener sees this
                        // tab as already selected.
                        OnEventListener listener =
                                this.onEventListener;
                        if (listener != null) {
                            listener.onEvent();
                        }
                    }
                }
        );
    }

    public final void bindListener(
            boolean selected,
            @NonNull OnEventListener listener
    ) {
        // Same as bindWithColor with an empty event color.
        bindWithColor(selected, "", listener);
    }

    public final void bindWithColor(
            boolean selected,
            @NonNull String eventColor,
            @NonNull OnEventListener listener
    ) {
        this.onEventListener =
                listener;

        this.eventColor =
                eventColor;

        // Applies the look only; the listener is not called here.
        setIsSelected(selected);
    }

    public final String getEventColor() {
        return eventColor;
    }

    /**
     * Sets the flag only, and the look is not updated.
     */
    public final void setChecked(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setEventColor(String event_color) {
        this.eventColor = event_color;
    }

    public final void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;

        if (isSelected) {
            // selected state
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                if (child != null) {
                    child.setAlpha(1f);
                }
            }
            setBackgroundResource(selectedBackground);

        } else {
            // unselected state
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                if (child != null) {
                    child.setAlpha(0.6f);
                }
            }
            setBackgroundResource(unselectedBackground);
        }
    }

    /**
     * Callback invoked when an unselected button is clicked and becomes selected.
     */
    public interface OnEventListener {
        void onEvent();
    }
}
