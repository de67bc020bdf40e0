/*
 * Draws a soft grey shadow along the top edge of a view spanning the screen width, with
 * quarter-ring shadows at both ends that bend around rounded corners. The constructor precomputes
 * every gradient and path from fixed dp sizes and the screen width. onDraw only swaps the shader
 * on one shared paint and fills the three shapes.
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

import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ScreenUtils;

public class BottomCircularCard extends View {

    // padding for the card
    private int padding;
    // radius for the card
    private float radius;
    // width for the card
    private int width;

    private Paint paint = new Paint();

    private LinearGradient bodyGradient;
    private RadialGradient leftGradient, rightGradient;

    private Path leftPath, rightPath;


    public BottomCircularCard(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Example at density 2: padding is 6px and radius 22px, so each gradient spans 28px.
        padding = DensityUtils.dp2px(context, 3);
        radius = DensityUtils.dp2px(context, 11);
        width = ScreenUtils.getScreenWidth(context);

        paint.setStyle(Paint.Style.FILL);
        // Fades from transparent at y=0 to grey at y=radius+padding, but the strip is only padding
        // tall, so at density 2 it stops 6/28 of the way toward grey.
        bodyGradient = new LinearGradient(0, 0, 0, radius + padding, Color.parseColor("#00B8B8B8"), Color.parseColor("#B8B8B8"), Shader.TileMode.CLAMP);
        // Centred on the corner ring's centre. At distance d the grey weight is
        // 1-d/(radius+padding), the same as the strip at height radius+padding-d, so corner and
        // strip shading meet without a seam.
        leftGradient = new RadialGradient(radius, radius + padding, radius + padding, Color.parseColor("#B8B8B8"), Color.parseColor("#00B8B8B8"), Shader.TileMode.CLAMP);
        rightGradient = new RadialGradient(width - radius, radius + padding, radius + padding, Color.parseColor("#B8B8B8"), Color.parseColor("#00B8B8B8"), Shader.TileMode.CLAMP);

        leftPath = new Path();
        // Traces a quarter ring of thickness padding: the inner arc up to (radius, padding), a
        // step to the top edge, then the outward-inset arc back down to x=-padding.
        leftPath.moveTo(0, radius + padding);
        RectF leftRect = new RectF(0, padding, radius * 2, radius * 2 + padding);
        leftPath.arcTo(leftRect, 180, 90);
        leftPath.lineTo(radius, 0);
        RectF leftInRect = new RectF(leftRect);
        leftInRect.inset(-padding, -padding);
        leftPath.arcTo(leftInRect, 270, -90);
        leftPath.close();

        rightPath = new Path();
        // Mirror of the left path about the screen width's right end.
        rightPath.moveTo(width, radius + padding);
        RectF rightRect = new RectF(width - radius * 2, padding, width, radius * 2 + padding);
        rightPath.arcTo(rightRect, 360, -90);
        rightPath.lineTo(width - radius, 0);
        RectF rightInRect = new RectF(rightRect);
        rightInRect.inset(-padding, -padding);
        rightPath.arcTo(rightInRect, 270, 90);
        rightPath.close();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw middle rect
        paint.setShader(bodyGradient);
        canvas.drawRect(radius, 0, width - radius, padding, paint);
        //draw left corner
        paint.setShader(leftGradient);
        canvas.drawPath(leftPath, paint);
        //draw right corner
        paint.setShader(rightGradient);
        canvas.drawPath(rightPath, paint);
    }
}
