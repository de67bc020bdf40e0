package org.lanbenex.subtitleconverter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import subtitlecontrol.SubtitleTouchListener;

public class SubtitleTextView extends AppCompatTextView implements View.OnTouchListener {
    private SubtitleTouchListener touchListener;
    private Context context;
    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SubtitleTextView(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setTextColor(Color.WHITE);
        setSingleLine(true);
        // A radius of 3 with zero offset draws a blue glow around the white text.
        setShadowLayer(3, 0, 0, Color.BLUE);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down and up are forwarded. A cancelled gesture yields onTouchDown with no matching
        // onTouchUp.
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null) {
                    touchListener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onTouchUp();
                }
                break;
        }
        // Returning true consumes every event, so onTouchEvent never runs and click listeners are
        // never triggered by touch.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSubtitleOnTouchListener(SubtitleTouchListener listener) {
        this.touchListener = listener;
    }
}
