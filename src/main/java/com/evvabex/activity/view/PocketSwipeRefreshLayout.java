/*
 * A swipe-to-refresh layout that stops intercepting a gesture once it turns mostly horizontal,
 * leaving that gesture to the child views.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PocketSwipeRefreshLayout extends SwipeRefreshLayout {

  private float downX = 0;
  private float downY = 0;
  private boolean horizontalSwipe;
  private final int touchSlop;

  public PocketSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // 记录按下时的坐标
        downX = event.getX();
        downY = event.getY();
        // Each new gesture starts undecided; the flag is also cleared on up and cancel.
        horizontalSwipe = false;
        break;
      case MotionEvent.ACTION_MOVE:
        // Once a gesture is judged horizontal, the rest of it is never intercepted.
        if (horizontalSwipe) {
          return false;
        }
        float moveX = event.getX();
        float moveY = event.getY();

        float offsetX = Math.abs(moveX - downX);
        float offsetY = Math.abs(moveY - downY);

        // Example with a touch slop of 8: moving 20 across and 5 down marks the gesture
        // horizontal, while moving 5 across and 20 down falls through to the parent's own
        // handling.
        if (offsetX > touchSlop && offsetX > offsetY) {
          horizontalSwipe = true;
          return false;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        horizontalSwipe = false;
        break;
      default:
        break;
    }
    return super.onInterceptTouchEvent(event);
  }

}
