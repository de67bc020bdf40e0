/*
 * Draws a filled circle of fixed radius centred in the drawable's bounds, with one line of white
 * text centred horizontally over it. A single paint serves both passes: draw sets it to the circle
 * colour, draws the circle, then switches it to white for the text. setText stores the string and
 * calls invalidateSelf so the host redraws.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.evvabex.activity.R;

public final class CircleTextDrawable extends Drawable {
    private final Context context;
    private final float radius;
    /**
     * Shared by the circle and the text, so its colour is reset at the start of every draw.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    /**
     * Text size is 18sp converted to pixels through scaledDensity, e.g. 18 * 2.0 = 36px on a
     * device with scale 2.
     */
    public CircleTextDrawable(Context context, float radius) {
        this.context = context;
        this.radius = radius;
        // 圆形颜色
        paint.setColor(context.getResources().getColor(R.color.text_green));
        // 字体大小
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(@NonNull String text) {
        this.text = text;
        // 更新绘制
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // 每次绘制前恢复圆形颜色
        paint.setColor(context.getResources().getColor(R.color.text_green));
        canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), radius, paint);
        // 设置文字白色
        paint.setColor(context.getResources().getColor(R.color.white));
        float textWidth = paint.measureText(text);
        // The baseline is a fixed 17 pixels below the centre and is not scaled by density; e.g.
        // text 20px wide with bounds centred at (50,50) starts at x=40 with baseline y=67.
        canvas.drawText(text, getBounds().centerX() - textWidth / 2, getBounds().centerY() + 17, paint);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The circle covers only part of the bounds, so the result is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
