/*
 * Draws three dots whose colours rotate one position on each frame, and drives its own redraws by
 * posting an invalidate half a second after every draw. The dot positions and sizes are fixed in
 * dp at construction rather than taken from the measured size.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.DensityUtils;

import androidx.core.content.ContextCompat;

/**
 * 三个圆点循环变色的加载动画
 */
public class LoadAnimation extends View {
    private Paint paint;
    private int height;
    private int width;
    /**
     * Colours for the three dots; currentIndex picks the left dot's colour and moves 0, 1, 2, 0 as
     * frames are drawn.
     */
    private int[] circleColors = new int[3];
    private int currentIndex = 0;
    private float centerY;
    private float centerX;
    private float leftCircleX;
    private float rightCircleX;
    private float radius;
    private int circleGap;
    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public LoadAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.width = DensityUtils.dpToPx(context, 32f);
        this.height = DensityUtils.dpToPx(context, 62f);
        this.radius = DensityUtils.dpToPx(context, 2.8f);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.circleGap = DensityUtils.dpToPx(context, 4.5f);
        // centerY comes from the fixed width and centerX from the fixed height: 32dp/2 gives 16dp
        // and 62dp/2 gives 31dp, before pixel rounding.
        this.centerY = width / 2;
        this.centerX = height / 2;
        // The outer dots sit one diameter plus the gap from the middle; in dp, 31 - 5.6 - 4.5
        // gives about 20.9 for the left dot and 41.1 for the right.
        this.leftCircleX = centerX - 2 * radius - circleGap;
        this.rightCircleX = centerX + 2 * radius + circleGap;
        circleColors[0] = ContextCompat.getColor(context, R.color.load_circle1);
        circleColors[1] = ContextCompat.getColor(context, R.color.load_circle2);
        circleColors[2] = ContextCompat.getColor(context, R.color.load_circle3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(circleColors[currentIndex]);
        canvas.drawCircle(leftCircleX, centerY, radius, paint);
        // With index 0 the dots read colours 0,1,2; with 1 they read 1,2,0; with 2 they read
        // 2,0,1, so each colour shifts one dot left per frame.
        if (currentIndex == 1) {
            paint.setColor(circleColors[2]);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(circleColors[0]);
            canvas.drawCircle(rightCircleX, centerY, radius, paint);
            currentIndex++;
        } else if (currentIndex == 2) {
            paint.setColor(circleColors[0]);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(circleColors[1]);
            canvas.drawCircle(rightCircleX, centerY, radius, paint);
            currentIndex = 0;
        } else {
            paint.setColor(circleColors[1]);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(circleColors[2]);
            canvas.drawCircle(rightCircleX, centerY, radius, paint);
            currentIndex++;
        }
        // Each draw posts the next invalidate 500 ms later, so the cycle keeps itself going
        // without a timer. Every draw, including ones started elsewhere, advances the colours one
        // step; the pending invalidate is replaced rather than added, so only one cycle runs.
        removeCallbacks(nextStep);
        postDelayed(nextStep, 500);
    }

}
