/*
 * A SeekBar subclass whose constructors and touch handling all pass straight through to SeekBar,
 * adding no behavior of its own.
 */
package com.dalvodex.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class DisallowInterceptSeekBar extends SeekBar {
    public DisallowInterceptSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Returns exactly what SeekBar's own handling returns; no extra touch logic is layered on top.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    public DisallowInterceptSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
