/*
 * Draws one horizontal dashed line across the vertical middle of the view. Its colour comes from
 * the dashColor attribute and defaults to white. onSizeChanged caches the size, and onDraw builds
 * a fresh Paint and Path from it each time.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.evvabex.activity.R;

import androidx.core.content.ContextCompat;

public class DashedLineView extends View {
    private int height;
    private int width;
    private int color;
    private Context mContext;

    public DashedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DashedLineView);
        color = typedArray.getColor(R.styleable.DashedLineView_dashColor, ContextCompat.getColor(context, R.color.white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(color);

        Path path= new Path();
        // height/2 is integer division, so a height of 5 puts the line at y 2. Before the first
        // size change the width is 0 and nothing visible is drawn.
        path.moveTo(0,height/2);
        path.lineTo(width,height/2);

        // The pattern is 10 px on and 10 px off, repeated. The phase of 1 shifts where the pattern
        // starts by 1 px.
        PathEffect effects = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
        paint.setPathEffect(effects);

        canvas.drawPath(path,paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw,oldh);
        this.width = w;
        this.height = h;
    }
}
