/*
 * Wraps the popup content in a focusable frame and turns the Back key into a call of the given
 * function. All other keys go through normal dispatch.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The container window of the screen-translation settings popup: it holds the popup's view and calls
 * the given function when Back is pressed, so the popup closes.
 */
public class PreferenceStore extends FrameLayout {

    private final Function0<Unit> onBack;

    public PreferenceStore(Context context, Function0<Unit> onBack) {
        super(context);
        this.onBack = onBack;
        // Focus is required so that requestFocus in show succeeds and the back key reaches
        // dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up so nothing else handles it, but the function runs
        // only on the up event, once per press. With a null function, Back is simply swallowed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && onBack != null) {
                onBack.invoke();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
