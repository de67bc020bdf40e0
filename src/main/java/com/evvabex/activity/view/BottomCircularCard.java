/*
 * Paints a faint gray shade along the top edge: a thin strip between two rounded corners, each
 * corner a quarter ring filled with a radial gradient. The constructor builds the three shaders
 * and both paths once, from dp sizes and the screen width rather than the measured view width.
 * onDraw then swaps the shader on one shared Paint before each of its three draws.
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

import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.DensityUtils;

public class BottomCircularCard extends View {
    private Paint paint = new Paint();
    private Path leftCornerPath;
    private Path rightCornerPath;
    private LinearGradient bodyGradient;
    private RadialGradient leftCornerGradient;
    private RadialGradient rightCornerGradient;

    private int cardWidth;
    private int cornerInset;
    private float cornerRadius;

    public BottomCircularCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerInset = DensityUtils.dp2px(context, 3.0F);
        cornerRadius = DensityUtils.dp2px(context, 11.0F);
        cardWidth = ScreenUtils.getScreenWidth(context);

        paint.setStyle(Paint.Style.FILL);

        int startColor = Color.parseColor("#00B8B8B8");
        int endColor = Color.parseColor("#B8B8B8");

        // The vertical gradient spans inset plus radius, but the strip drawn with it is only inset
        // tall. At density 1 that is 14 px against 3 px, so the strip's bottom edge reaches about
        // 3/14 of the way to full gray.
        bodyGradient = new LinearGradient(0,0, 0, cornerInset+ cornerRadius,
                Color.parseColor("#00B8B8B8"),
                Color.parseColor("#B8B8B8"),
                Shader.TileMode.CLAMP);

        leftCornerGradient = new RadialGradient(
                cornerRadius, cornerRadius + cornerInset, cornerRadius + cornerInset,
                endColor, startColor, Shader.TileMode.CLAMP
        );

        rightCornerGradient = new RadialGradient(
                cardWidth - cornerRadius, cornerRadius + cornerInset, cornerRadius + cornerInset,
                endColor, startColor, Shader.TileMode.CLAMP
        );

        leftCornerPath = new Path();
        leftCornerPath.moveTo(0,cornerRadius + cornerInset);

        // At density 1 this box runs from 0,3 to 22,25: a radius 11 circle centered at 11,14,
        // which is also the left gradient's center.
        RectF arcRect = new RectF(
                0, cornerInset,
                2 * cornerRadius, 2 * cornerRadius + cornerInset
        );
        leftCornerPath.arcTo(arcRect, 180f, 90f);

        leftCornerPath.lineTo(cornerRadius,0);

        RectF inside = new RectF(arcRect);
        // Growing the box by the inset gives the outer arc a radius of 11 + 3 = 14 at density 1.
        // That equals the gradient radius, so the ring fades to transparent at its outer edge.
        inside.inset(-cornerInset, -cornerInset);


        // Sweeping back from the top point 11,0 to -3,14 and then closing leaves a quarter ring
        // between radii 11 and 14.
        leftCornerPath.arcTo(inside, 270f, -90f);


        leftCornerPath.close();

        rightCornerPath = new Path();
        rightCornerPath.moveTo(cardWidth,cornerRadius + cornerInset);

        arcRect = new RectF(
                cardWidth - 2 * cornerRadius, cornerInset,
                cardWidth, 2 * cornerRadius + cornerInset
        );
        rightCornerPath.arcTo(arcRect, 360f, -90f);

        rightCornerPath.lineTo(cardWidth - cornerRadius,0);

        inside = new RectF(arcRect);

        inside.inset(-cornerInset, -cornerInset);

        rightCornerPath.arcTo(inside,270f,90f);
        rightCornerPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(bodyGradient);
        canvas.drawRect(cornerRadius,0,cardWidth - cornerRadius,cornerInset,paint);
        paint.setShader(leftCornerGradient);
        canvas.drawPath(leftCornerPath, paint);
        paint.setShader(rightCornerGradient);
        canvas.drawPath(rightCornerPath, paint);
    }
}
