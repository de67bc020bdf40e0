/*
 * Draws a grey shadow band along the top of a strip as wide as the screen. It has a straight
 * gradient rectangle between two ring-shaped corner pieces, and each corner is shaded by its own
 * radial gradient. The constructor builds all geometry and shaders once, and onDraw only swaps the
 * shader on one shared paint.
 */
package com.evvabex.activity.view;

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

/**
 * Draws a soft shadow along the top edge of a card, with rounded shadow corners on both sides.
 */
public class PicturesSelectOriginalCard extends View {

    private int width;
    private float cornerRadius;
    private int shadowOffset;
    private Paint paint = new Paint();
    private LinearGradient verticalShader;
    private RadialGradient leftCornerShader;
    private RadialGradient rightCornerShader;
    private Path leftPath;
    private Path rightPath;

    public PicturesSelectOriginalCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, DensityUtils.dip2px(context, 6f), DensityUtils.dip2px(context, 2.5f), 0);
        shadowOffset = DensityUtils.dip2px(context, 4);
        cornerRadius = DensityUtils.dip2px(context, 11);
        // Geometry uses the screen width, not the view's measured width, so the right corner sits
        // at the screen's right edge.
        width = ScreenUtils.getScreenWidth(context);
        paint.setStyle(Paint.Style.FILL);
        int[] shadowColors = new int[]{Color.parseColor("#00B8B8B8"), Color.parseColor("#7FB8B8B8")};
        // Runs from transparent at y=0 to half alpha at y=cornerRadius+shadowOffset, and CLAMP
        // holds the end colours beyond that.
        verticalShader = new LinearGradient(0, 0, 0, cornerRadius + shadowOffset, shadowColors[0], shadowColors[1], Shader.TileMode.CLAMP);
        // Centred on the corner arc's centre with the outer arc's radius, so it fades outward from
        // half alpha at the centre to transparent at the outer arc.
        leftCornerShader = new RadialGradient(cornerRadius, cornerRadius + shadowOffset, cornerRadius + shadowOffset, shadowColors[1], shadowColors[0], Shader.TileMode.CLAMP);
        rightCornerShader = new RadialGradient(width - cornerRadius, cornerRadius + shadowOffset, cornerRadius + shadowOffset, shadowColors[1], shadowColors[0], Shader.TileMode.CLAMP);
        // Left corner: ring segment between the inner arc and the arc expanded by the shadow offset
        leftPath = new Path();
        leftPath.moveTo(0, cornerRadius + shadowOffset);
        // Bounds the inner arc, whose top point is (cornerRadius, shadowOffset).
        RectF rectF = new RectF(0, shadowOffset, cornerRadius * 2, cornerRadius * 2 + shadowOffset);
        leftPath.arcTo(rectF, 180, 90);
        leftPath.lineTo(cornerRadius, 0);
        RectF shadowRectF = new RectF(rectF);
        shadowRectF.inset(-shadowOffset, -shadowOffset);
        // Negative sweep runs from the top back to the left point, (-shadowOffset,
        // cornerRadius+shadowOffset), closing the ring segment.
        leftPath.arcTo(shadowRectF, 270, -90);
        leftPath.close();

        // Right corner: mirror of the left one
        rightPath = new Path();
        rightPath.moveTo(width, cornerRadius + shadowOffset);
        rectF = new RectF(width - cornerRadius * 2, shadowOffset, width, cornerRadius * 2 + shadowOffset);
        // Starts at the right point and sweeps back to the top, mirroring the left arc.
        rightPath.arcTo(rectF, 360, -90);
        rightPath.lineTo(width - cornerRadius, 0);
        shadowRectF = new RectF(rectF);
        shadowRectF.inset(-shadowOffset, -shadowOffset);
        rightPath.arcTo(shadowRectF, 270, 90);

        rightPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The one paint is shared, so its shader is set again before each shape.
        paint.setShader(verticalShader);
        // Height shadowOffset equals the ring thickness, so the rectangle meets both corner tops.
        canvas.drawRect(cornerRadius, 0, width - cornerRadius, shadowOffset, paint);
        paint.setShader(leftCornerShader);
        canvas.drawPath(leftPath, paint);
        paint.setShader(rightCornerShader);
        canvas.drawPath(rightPath, paint);
    }

}
