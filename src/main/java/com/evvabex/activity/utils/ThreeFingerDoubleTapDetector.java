/*
 * Subclasses get onThreeFingerDoubleTap when a third finger goes down twice within the system
 * double-tap timeout plus 500 ms, counted from the first finger of the first tap. The caller feeds
 * every touch event to handleTouchEvent, and the detector keeps the window start and the tap count
 * between calls.
 */
package com.evvabex.activity.utils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class ThreeFingerDoubleTapDetector {

    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout() + 500;
    private long lastDownTime = 0;
    private byte gestureCount = 0;

    private void resetState(long newDownTime) {
        lastDownTime = newDownTime;
        gestureCount = 0;
    }

    public abstract void onThreeFingerDoubleTap();

    /**
     * 处理触摸事件，返回 true 表示检测到三指双击并已处理。
     */
    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With a 300 ms system timeout the window is 800 ms. A first tap starting at 1000
                // followed by a second starting at 1400 keeps the count, and that tap's third
                // finger at, say, 1450 fires the callback. After firing, a lastDownTime of 0
                // forces a fresh start.
                if (lastDownTime == 0 ||
                        event.getEventTime() - lastDownTime > doubleTapTimeout) {
                    resetState(event.getDownTime());
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN: // 第三指按下
                if (event.getPointerCount() == 3) {
                    gestureCount++;
                    if (gestureCount == 2) { // 第二次三指点击
                        if (event.getEventTime() - lastDownTime < doubleTapTimeout) {
                            onThreeFingerDoubleTap(); // 触发回调
                            resetState(0);
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }
}
