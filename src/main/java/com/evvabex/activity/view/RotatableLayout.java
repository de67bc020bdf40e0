/*
 * Constraint layout that, while the public rotated flag is set, mirrors each touch point through
 * the view's centre before passing it to the children.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class RotatableLayout extends ConstraintLayout {
    public boolean rotated;

    public RotatableLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        float angle = this.rotated ? 180.0f : 0.0f;
        if (angle != 0.0f) {
            // Map the touch point back into the unrotated coordinate space
            float centerX = this.getWidth() / 2.0f;
            float centerY = this.getHeight() / 2.0f;
            Matrix matrix = new Matrix();
            // Rotating by -180 degrees about the centre maps (x, y) to (width - x, height - y); in
            // a 400 by 200 view, a touch at (100, 50) becomes (300, 150).
            matrix.postRotate(-angle, centerX, centerY);
            float[] arrf = new float[]{motionEvent.getX(), motionEvent.getY()};
            matrix.mapPoints(arrf);
            float x = arrf[0];
            float y = arrf[1];
            // A copy of the event is moved so the caller's event keeps its coordinates; the copy
            // is recycled once dispatch returns.
            motionEvent = MotionEvent.obtain(motionEvent);
            motionEvent.setLocation(x, y);
            boolean bl = super.dispatchTouchEvent(motionEvent);
            motionEvent.recycle();
            return bl;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

}
