/*
 * Hides the soft keyboard through InputMethodManager using the given view's window token; a null
 * view or a missing input service makes it do nothing.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

public abstract class KeyboardUtils {

    /**
     * 隐藏键盘的工具方法
     */
    public static void hideKeyboard(@Nullable View view) {
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
