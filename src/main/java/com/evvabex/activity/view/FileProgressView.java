/*
 * Fills the view with a single colour except for a wedge around the centre that grows clockwise
 * from the top middle as progress rises. The sweep point travels along the right half of the top
 * edge, then the right, bottom and left edges, then the left half of the top. Each full edge spans
 * 25 progress units, so about 100 closes the circle. setProgress stores the value and redraws, and
 * onSizeChanged supplies the size.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evvabex.activity.R;

import androidx.core.content.ContextCompat;

public class FileProgressView extends View {
    private int height;
    private int width;
    /**
     * A single fill Paint is shared by every draw. Its colour is fixed from resources in the
     * constructor.
     */
    private Paint paint = new Paint();
    private int progress = 0;
    private Context mContext;


    public FileProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(ContextCompat.getColor( context, R.color.transpant40_background));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // The path starts at the origin, since there is no moveTo. The sweep point is on the top
        // edge at x = w/2 + w*p/25, so w=100 and p=10 give 90. The region left out is the triangle
        // from the top middle to the centre to that point.
        if (progress < 13) {
            path.lineTo(width/2,0);
            path.lineTo(width/2,height/2);
            path.lineTo(width/2+(width*progress)/25,0);
            path.lineTo(width,0);
            path.lineTo(width,height);
            path.lineTo(0,height);
            path.lineTo(0,0);
        } else if (progress < 38) {
            path.lineTo(width/2,0);
            path.lineTo(width/2,height/2);
            // The sweep point is on the right edge at y = h*(p-12)/25, so h=100 and p=25 give 52.
            // The top-right corner drops out of the filled shape.
            path.lineTo(width,(height*(progress-12))/25);
            path.lineTo(width,height);
            path.lineTo(0,height);
            path.lineTo(0,0);
        } else if (progress < 63) {
            path.lineTo(width/2,0);
            path.lineTo(width/2,height/2);
            // The sweep point moves leftward along the bottom, so w=100 and p=50 give x 48.
            path.lineTo(width-(width*(progress-37))/25,height);
            path.lineTo(0,height);
            path.lineTo(0,0);
        } else if (progress < 88) {
            path.lineTo(width/2,0);
            path.lineTo(width/2,height/2);
            // The sweep point climbs the left edge, so h=100 and p=75 give y 48. Only the triangle
            // between the top-left corner, the top middle, the centre and that point stays filled.
            path.lineTo(0,height-(height*(progress-62))/25);
            path.lineTo(0,0);
        } else {
            // Only a sliver remains: the triangle from a top-edge point to the centre to the top
            // middle. With w=100 and p=95 that point is x 32. All coordinates use integer
            // division.
            path.moveTo((width*(progress-87))/25,0);
            path.lineTo(width/2,height/2);
            path.lineTo(width/2,0);
        }

        canvas.drawPath(path,paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw,oldh);
        this.width = w;
        this.height = h;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // The value is used as given, and invalidate makes onDraw pick it up on the next frame.
        invalidate();
    }
}
