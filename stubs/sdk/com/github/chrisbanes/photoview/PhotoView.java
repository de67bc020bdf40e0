/*
 * Stand-in for chrisbanes PhotoView (com.github.chrisbanes.photoview.PhotoView; JitPack only, not
 * on Maven Central): an ImageView that reports single-finger flings to an OnSingleFlingListener
 * (detected with a GestureDetector); clicks and long clicks work as on any view.
 */
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * There is no pinch, double-tap or drag zooming, unlike PhotoView, whose attacher scales and moves
 * the image. The image stays as its scaleType lays it out.
 */
public class PhotoView extends AppCompatImageView {
    private OnSingleFlingListener singleFlingListener;
    private final GestureDetector flingDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return singleFlingListener != null && e2.getPointerCount() == 1
                        && singleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        this.singleFlingListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = flingDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || flung;
    }
}
