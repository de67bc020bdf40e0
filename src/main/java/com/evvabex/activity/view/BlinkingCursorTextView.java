/*
 * Draws a filled block cursor after the text and toggles it every 500 ms through a main-looper
 * Handler. Messages 0 and 1 show and hide the cursor, and each one queues the other, so a single
 * message keeps a self-sustaining loop going. Message 2 hides the cursor without queueing
 * anything. Construction starts the loop, stopBlinking cancels pending toggles before posting 2,
 * and detaching removes the pending toggles so the loop ends with the view.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvabex.activity.R;

/**
 * 支持闪烁光标的TextView控件
 */
public class BlinkingCursorTextView extends AppCompatTextView {

    private Paint cursorPaint;
    private boolean cursorVisible = true;

    /**
     * Bound to the main looper, so the invalidate calls run on the UI thread.
     */
    private final Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 显示光标
                    cursorVisible = true;
                    invalidate();
                    sendEmptyMessageDelayed(1, 500);
                    break;
                case 1: // 隐藏光标
                    cursorVisible = false;
                    invalidate();
                    sendEmptyMessageDelayed(0, 500);
                    break;
                case 2: // 停止闪烁
                    cursorVisible = false;
                    invalidate();
                    break;
            }
        }
    };

    public BlinkingCursorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCursor();
    }

    public BlinkingCursorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCursor();
    }

    private void initCursor() {
        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(R.color.text_green));
        cursorPaint.setStyle(Paint.Style.FILL);
        blinkHandler.sendEmptyMessage(0); // 开始闪烁
    }
    /**
     * 停止光标闪烁
     */
    public void stopBlinking() {
        // Both toggle messages must be removed, or a queued one would restart the 0/1 loop after
        // the stop.
        blinkHandler.removeMessages(0);
        blinkHandler.removeMessages(1);
        blinkHandler.sendEmptyMessage(2);
    }

    /**
     * 开始光标闪烁
     */
    public void startBlinking() {
        blinkHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 去掉闪烁相关的 handler 消息
        blinkHandler.removeMessages(0);
        blinkHandler.removeMessages(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cursorVisible) {
            // The cursor's x is the left padding plus the width of the whole text measured as one
            // run. For example, with 8 px padding and 100 px of text, the 20x10 px block spans x
            // 108 to 128 and rests on the bottom padding edge.
            float textWidth = getPaint().measureText(getText().toString());
            float cursorX = getPaddingLeft() + textWidth;
            float cursorY = getPaddingTop();
            cursorY = getHeight() - getPaddingBottom();
            canvas.drawRect(cursorX, cursorY - 10, cursorX + 20, cursorY, cursorPaint); // 宽度为20，高度为10
        }
    }

    /**
     * 设置光标颜色
     */
    public void setCursorColor(int color) {
        cursorPaint.setColor(color);
    }
}
