/*
 * Draws the same top-edge shadow as the bottom card, plus a short rounded bar marking which of two
 * tabs is selected. Each tab slot is taken as one fifth of the screen width, and the bar is
 * centred in the first or second slot. All geometry is fixed in the constructor. showFirstTab and
 * showSecondTab only swap activeRect and request a redraw, and onDraw paints the bar before the
 * shadow shapes.
 */
package com.evvabex.activity.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ScreenUtils;

public class DialogueBottomTabIndicator extends View {
    // padding for the card
    private int topOffset;
    // radius for the card
    private float radius;
    // width for the card
    private int width;
    // width for the indicator
    private int indicatorWidth;
    // height for the indicator
    private int indicatorHeight;

    private Paint paint = new Paint();
    private Paint colorPaint;

    private LinearGradient bodyGradient;
    private RadialGradient leftGradient, rightGradient;

    private Path leftPath, rightPath;
    private RectF leftRect;
    private RectF rightRect;
    private RectF activeRect;


    public DialogueBottomTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, DensityUtils.dp2px(context, 6), DensityUtils.dp2px(context, 2.5f), 0);

        // Example at density 3 on a 1080px-wide screen: indicatorWidth is 69px and one slot is
        // 216px wide.
        indicatorWidth = DensityUtils.dp2px(context, 23);
        indicatorHeight = DensityUtils.dp2px(context, 1.6f);
        topOffset = DensityUtils.dp2px(context, 3);

        colorPaint = new Paint();
        colorPaint.setAntiAlias(true);
        colorPaint.setColor(ContextCompat.getColor(getContext(), R.color.color1));
        colorPaint.setStyle(Paint.Style.FILL);

        radius = DensityUtils.dp2px(context, 11);
        width = ScreenUtils.getScreenWidth(context);

        paint.setStyle(Paint.Style.FILL);

        // 一半距离减去宽度的一半
        leftRect = new RectF((width / 5f - indicatorWidth) / 2, topOffset, (indicatorWidth + width / 5f) / 2, indicatorHeight + topOffset);
        // rightRect is leftRect shifted by one slot. With the numbers above, leftRect spans x 73.5
        // to 142.5, centred at 108, and rightRect spans 289.5 to 358.5, centred at 324.
        rightRect = new RectF((width / 5f - indicatorWidth) / 2 + width / 5f, topOffset, width / 5f + (indicatorWidth + width / 5f) / 2, indicatorHeight + topOffset);
        // Starts on the first tab; showSecondTab() and showFirstTab() switch between the two.
        activeRect = leftRect;

        // topOffset plays the part the bottom card's padding plays: it is both the shadow strip's
        // height and the corner rings' thickness.
        bodyGradient = new LinearGradient(0, 0, 0, radius + topOffset, Color.parseColor("#00B8B8B8"), Color.parseColor("#B8B8B8"), Shader.TileMode.CLAMP);
        leftGradient = new RadialGradient(radius, radius + topOffset, radius + topOffset, Color.parseColor("#B8B8B8"), Color.parseColor("#00B8B8B8"), Shader.TileMode.CLAMP);
        rightGradient = new RadialGradient(width - radius, radius + topOffset, radius + topOffset, Color.parseColor("#B8B8B8"), Color.parseColor("#00B8B8B8"), Shader.TileMode.CLAMP);

        leftPath = new Path();
        leftPath.moveTo(0, radius + topOffset);
        RectF leftPathRect = new RectF(0, topOffset, radius * 2, radius * 2 + topOffset);
        leftPath.arcTo(leftPathRect, 180, 90);
        leftPath.lineTo(radius, 0);
        RectF leftInRect = new RectF(leftPathRect);
        leftInRect.inset(-topOffset, -topOffset);
        leftPath.arcTo(leftInRect, 270, -90);
        leftPath.close();

        rightPath = new Path();
        rightPath.moveTo(width, radius + topOffset);
        RectF rightPathRect = new RectF(width - radius * 2, topOffset, width, radius * 2 + topOffset);
        rightPath.arcTo(rightPathRect, 360, -90);
        rightPath.lineTo(width - radius, 0);
        RectF rightInRect = new RectF(rightPathRect);
        rightInRect.inset(-topOffset, -topOffset);
        rightPath.arcTo(rightInRect, 270, 90);
        rightPath.close();
    }

    /**
     * Only the reference changes; invalidate() schedules onDraw, and repeated calls just redraw
     * the same bar.
     */
    public void showSecondTab() {
        activeRect = rightRect;
        invalidate();
    }

    /**
     * Returns the bar to the first slot, its state after construction.
     */
    public void showFirstTab() {
        activeRect = leftRect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the bar height rounds both ends fully. The bar starts at
        // y=topOffset, directly below the strip, and is drawn first so the shadow shapes paint
        // over it wherever they overlap.
        canvas.drawRoundRect(activeRect, indicatorHeight / 2f, indicatorHeight / 2f, colorPaint);

        //draw middle rect
        paint.setShader(bodyGradient);
        canvas.drawRect(radius, 0, width - radius, topOffset, paint);
        //draw left corner
        paint.setShader(leftGradient);
        canvas.drawPath(leftPath, paint);
        //draw right corner
        paint.setShader(rightGradient);
        canvas.drawPath(rightPath, paint);
    }
}
