/*
 * Combines pinch scaling with one-finger dragging, and both paths go through moveBy. moveBy clamps
 * the translation so the scaled image never slides past its edges. Scale and translation are set
 * on the view itself, around its centre.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 可双指缩放、放大后可拖动的图片。getHorizontalMovableDirection 告诉外层 ViewPager 图片还能往哪边拖：
 * -1 不能横向拖动（未放大），0 两边都能，1 只能向右拖（已到右边缘），2 只能向左拖（已到左边缘）。
 */
public class ZoomableDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale stays between 1 and 4. Example: a factor of 1.5 at scale 3 gives 4.5,
                // which is clamped to 4.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                // Moving by zero re-clamps the translation to the new limits, so zooming out pulls
                // the image back in. At scale 1 the limit is 0, so the image recentres.
                moveBy(0, 0);
                return true;
            }
        });
    }

    public int getHorizontalMovableDirection() {
        if (scale <= 1f) {
            return -1;
        }
        // Example: a width of 1000 at scale 2 gives a limit of 500, and a translationX of 500
        // returns 2.
        float max = maxTranslation(getWidth());
        if (getTranslationX() >= max) {
            return 2;
        }
        if (getTranslationX() <= -max) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, and dragging is skipped while a pinch is in
        // progress.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view's own coordinates shift with
                // its translation and scale.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            default:
                break;
        }
        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void moveBy(float dx, float dy) {
        float maxX = maxTranslation(getWidth());
        float maxY = maxTranslation(getHeight());
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }

    private float maxTranslation(int size) {
        // Scaling about the centre pushes each edge out by (scale - 1) * size / 2, which is how
        // far the image may move each way.
        return (scale - 1f) * size / 2f;
    }
}
