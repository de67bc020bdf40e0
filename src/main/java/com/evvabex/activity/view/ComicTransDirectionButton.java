/*
 * Shows a language name in a framed label whose look switches between two styles. applyStyle sets
 * the selection flag, background, arrow drawable and text color together. The label view is looked
 * up lazily after the layout has been inflated into this frame. setCLanguage updates both the
 * stored language and the label, while setLanguage and setEnablingSelected change only fields and
 * leave the view as it is.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evvabex.activity.R;
import com.evvabex.activity.model.CLanguage;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ComicTransDirectionButton extends FrameLayout {

    private final Lazy languageTextLazy;
    private CLanguage language;
    private boolean enabledSelection;

    public ComicTransDirectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The lookup is deferred until first use, by which time the inflate below has added the
        // label. Any read before inflation would cache whatever findViewById returned then.
        languageTextLazy = LazyKt.lazy(() -> {
            return findLanguageText(this);
        });
        LayoutInflater.from(getContext()).inflate(R.layout.trans_direction_bt, this);
    }

    private static final DrawableTextView findLanguageText(ComicTransDirectionButton button) {
        return button.findViewById(R.id.l1);
    }

    private final DrawableTextView getLanguageText() {
        return (DrawableTextView) this.languageTextLazy.getValue();
    }

    public final void applyStyle(boolean enabled) {
        this.enabledSelection = enabled;
        int textColor;
        if (enabled) {
            textColor = Color.parseColor("#00BD58");
            setBackgroundResource(R.drawable.web_green_bt_r5);
            getLanguageText().setRightDrawable(R.drawable.up_arrow_gray);
        } else {
            textColor = Color.parseColor("#E3E6E3");
            setBackgroundResource(R.drawable.web_graycc_bt_r5);
            getLanguageText().setRightDrawable(R.drawable.down_arrow_gray);
        }
        getLanguageText().setTextColor(textColor);
    }

    public final boolean isEnabledSelection() {
        return this.enabledSelection;
    }

    public final CLanguage getLanguage() {
        return this.language;
    }

    public final void setCLanguage(CLanguage lang) {
        this.language = lang;
        // lang must not be null, since its name is read and shown immediately.
        getLanguageText().setText(lang.getLanguage_name());
    }

    public final void setEnablingSelected(boolean enabled) {
        this.enabledSelection = enabled;
    }

    public final void setLanguage(CLanguage cLanguage) {
        this.language = cLanguage;
    }

    public final void setTextSize(float textSize) {
        // textSize is in dp.
        getLanguageText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }
}
