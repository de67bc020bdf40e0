/*
 * A fluent wrapper around SpannableStringBuilder. Plain pieces and clickable pieces are appended
 * in order, and build returns the finished text. Each clickable piece gets its own ClickableSpan
 * covering exactly the characters it added.
 */
package com.evvabex.activity.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Builds a text in which some pieces are links: appendClickable adds a piece drawn in the given
 * colour that calls the listener when tapped (the TextView needs LinkMovementMethod).
 */
public class ClickableTextBuilder {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public ClickableTextBuilder append(CharSequence text) {
        builder.append(text);
        return this;
    }

    public ClickableTextBuilder appendClickable(CharSequence text, final int color, final View.OnClickListener listener) {
        // The start is taken before appending, so the span covers only the new text; e.g. after
        // append("Agree to "), appendClickable("Terms", ...) spans characters 9 to 14.
        int start = builder.length();
        builder.append(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later out of this span, so consecutive
        // pieces stay separate links.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                // Removes the default link underline; the caller's colour replaces the link
                // colour.
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringBuilder build() {
        // Returns the live builder, not a copy, so appending after build also changes the text
        // already handed out.
        return builder;
    }
}
