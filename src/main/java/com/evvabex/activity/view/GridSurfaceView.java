/*
 * Draws two vertical and two horizontal lines that split the view into thirds. The grid is rotated
 * about the centre by the angle last passed to updateOrientation.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 拍照参考线：九宫格，随手机方向转动。
 */
public class GridSurfaceView extends View {
    private final Paint paint = new Paint();
    private int orientation;

    public GridSurfaceView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    public void updateOrientation(int orientation) {
        // Redraws only when the angle changes, so repeated updates with the same value cost no
        // drawing.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.save();
        // Canvas.rotate takes degrees, and save/restore keep the rotation from reaching later
        // drawing. Example: a 900 by 1200 view gets lines at x 300 and 600 and at y 400 and 800.
        canvas.rotate(orientation, w / 2f, h / 2f);
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
        canvas.restore();
    }
}
