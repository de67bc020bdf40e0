/*
 * Inflates a layout into this frame and shows a language's name in one of its text views. It
 * switches the background, text color and arrow icon between a selected look and an unselected
 * look. The language and the selected flag are stored apart from the look. applyState updates both
 * the flag and the look, while setEnablingSelected and setLanguage only store values. The text
 * view is looked up once, on first use.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evvabex.activity.R;
import com.evvabex.activity.model.CLanguage;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class TransDirectionButton extends FrameLayout {

    /**
     * Holds the text view found on first access, and every later call reuses that reference.
     */
    private final Lazy languageTextLazy;
    /**
     * Mirrors the last value passed to applyState or setEnablingSelected. After
     * setEnablingSelected it may not match the drawn look.
     */
    private boolean enablingSelected;

    private CLanguage language;

    public TransDirectionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The lookup runs on the first getLanguageText call. That call must come after the inflate below has
        // added R.id.l1 to this view.
        languageTextLazy = LazyKt.lazy(() -> (DrawableTextView) findViewById(R.id.l1));
        LayoutInflater.from(getContext()).inflate(R.layout.trans_direction_bt, this);
    }

    private final DrawableTextView getLanguageText() {
        return (DrawableTextView) languageTextLazy.getValue();
    }

    /**
     * Selected gives green text and an up arrow. Unselected gives a down arrow and a text color
     * picked by the dark_mode_judge string resource, where "1" gives the lighter gray.
     */
    public final void applyState(boolean selected) {
        enablingSelected = selected;
        int color;
        if (selected) {
            color = Color.parseColor("#00BD58");
            setBackgroundResource(R.drawable.web_green_bt_r5);
            getLanguageText().setRightDrawable(R.drawable.up_arrow_gray);
        } else {
            if (TextUtils.equals(getContext().getString(R.string.dark_mode_judge), "1")) {
                color = Color.parseColor("#9B9E9C");
            } else {
                color = Color.parseColor("#333333");
            }
            setBackgroundResource(R.drawable.web_graycc_bt_r5);
            getLanguageText().setRightDrawable(R.drawable.down_arrow_gray);
        }
        getLanguageText().setTextColor(color);
    }

    public final boolean isEnablingSelected() {
        return enablingSelected;
    }

    public final CLanguage getLanguage() {
        return language;
    }

    /**
     * Unlike setLanguage, this also writes the language name into the text view. A null argument
     * throws.
     */
    public final void setCLanguage(CLanguage cLanguage) {
        language = cLanguage;
        getLanguageText().setText(cLanguage.getLanguage_name());
    }

    public final void setEnablingSelected(boolean enabling) {
        enablingSelected = enabling;
    }

    public final void setLanguage(CLanguage cLanguage) {
        language = cLanguage;
    }

    /**
     * Set text size in DP
     */
    public final void setTextSize(float sp) {
        // The value is applied in density-independent pixels rather than scaled pixels, so the
        // user's font scale setting doesn't change it.
        getLanguageText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    }
}
