/*
 * Passes context and attributes to AppCompatSeekBar and adds no behaviour, so it works wherever a
 * SeekBar is expected.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The font-size seek bar of the text settings; callers use it as a plain SeekBar.
 */
public class TextSetSeekBar extends AppCompatSeekBar {

    public TextSetSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
