/*
 * Stand-in for chrisbanes PhotoView (com.github.chrisbanes.photoview; JitPack only, not on Maven
 * Central): a single-finger fling on the image.
 */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
