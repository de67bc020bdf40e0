/*
 * Drops an insertion that is exactly one space or one newline; returning null keeps any other
 * input unchanged, including pasted text that contains spaces.
 */
package com.evvabex.activity.main.popwindow;

import android.text.InputFilter;
import android.text.Spanned;

import kotlin.jvm.internal.Intrinsics;

public final class SpaceStripFilter implements InputFilter {
    SpaceStripFilter() {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Intrinsics.checkNotNullParameter(source, "source");
        return (Intrinsics.areEqual(" ", source) || Intrinsics.areEqual("\n", source)) ? "" : null;
    }
}
