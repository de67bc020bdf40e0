/*
 * Input filter for the URL field that blocks typing a single space or newline.
 */
package com.evvabex.activity.popupwindow;

import android.text.InputFilter;
import android.text.Spanned;

public final class WhitespaceInputFilter implements InputFilter {
    WhitespaceInputFilter() {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning "" drops the insertion and null keeps it, so pasted text that contains spaces
        // still passes.
        if (" ".contentEquals(source.subSequence(start, end)) || "\n".contentEquals(source.subSequence(start, end))) {
            return "";
        }
        return null;
    }
}
