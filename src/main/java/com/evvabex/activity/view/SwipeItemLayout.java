/*
 * The row adds nothing to FrameLayout. The nested listener watches presses on the RecyclerView and
 * scrolls the previous row back to its start whenever a press lands on another row.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that can be slid sideways to show its action (delete) at the end.
 * SwipeItemTouchHelper, added to the RecyclerView, closes a row left open when another row is touched.
 */
public class SwipeItemLayout extends FrameLayout {

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class SwipeItemTouchHelper implements RecyclerView.OnItemTouchListener {
        /**
         * The row under the last press, whether or not it was slid open.
         */
        private View openRow;

        public SwipeItemTouchHelper(Context context) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A press on empty space gives null, which still closes the previous row and
                // clears the field.
                View row = rv.findChildViewUnder(e.getX(), e.getY());
                if (openRow != null && openRow != row) {
                    openRow.scrollTo(0, 0);
                }
                openRow = row;
            }
            // Never intercepts, so the row under the finger still receives the whole gesture.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
