/*
 * Draws a soft shadow along the top edge of a card as wide as the screen, with rounded top
 * corners. The constructor converts dp sizes to pixels and builds three gradients and two corner
 * paths once. onDraw then swaps the shader on one shared Paint to fill a middle strip and the two
 * corner rings.
 */
package com.evvabex.activity.ocr.view;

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

public class PicturesSelectOriginalCard extends View {
    private Paint paint = new Paint();
    private LinearGradient middleGradient;
    private RadialGradient leftCornerGradient;
    private RadialGradient rightCornerGradient;
    private Path leftPath;
    private Path rightPath;
    private int cardWidth;
    private int shadowOffset;
    private float cornerRadius;

    public PicturesSelectOriginalCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPadding(0, DensityUtils.dp2px(context, 6F), DensityUtils.dp2px(context, 2.5F), 0);
        // 设置阴影偏移量、圆角半径和卡片的宽度
        shadowOffset = DensityUtils.dp2px(context, 4F);
        cornerRadius = DensityUtils.dp2px(context, 11F);
        // The width comes from the screen, not from the view's measured size, so the geometry is
        // fixed at construction.
        cardWidth = ScreenUtils.getScreenWidth(context);

        // 初始化画笔
        paint.setStyle(Paint.Style.FILL);

        // 创建中间渐变
        middleGradient = new LinearGradient(0, 0, 0, cornerRadius + shadowOffset,
                Color.parseColor("#00B8B8B8"), Color.parseColor("#7FB8B8B8"), Shader.TileMode.CLAMP);

        // 创建左上角渐变
        leftCornerGradient = new RadialGradient(cornerRadius, cornerRadius + shadowOffset,
                cornerRadius + shadowOffset, Color.parseColor("#7FB8B8B8"), Color.parseColor("#00B8B8B8"), Shader.TileMode.CLAMP);

        // 创建右上角渐变
        rightCornerGradient = new RadialGradient(cardWidth - cornerRadius,
                cornerRadius + shadowOffset, cornerRadius + shadowOffset,
                Color.parseColor("#7FB8B8B8"), Color.parseColor("#00B8B8B8"), Shader.TileMode.CLAMP);

        // 初始化左上角路径为圆弧
        leftPath = new Path();
        // Each corner path is a quarter ring between an inner circle of radius cornerRadius and an
        // outer circle shadowOffset larger. Both are centered at (cornerRadius, cornerRadius +
        // shadowOffset), the radial gradient's center. At 8 px and 22 px, the ring spans radii 22
        // to 30 around (22, 30) and reaches y = 0.
        leftPath.moveTo(0, cornerRadius + shadowOffset);
        RectF leftOval = new RectF(0, shadowOffset, cornerRadius * 2.0F, shadowOffset + cornerRadius * 2.0F);
        leftPath.arcTo(leftOval, 180, 90);
        leftPath.lineTo(cornerRadius, 0);
        RectF outerLeftOval = new RectF(leftOval);
        outerLeftOval.inset(-shadowOffset, -shadowOffset);
        // The negative sweep runs the outer arc back from (r, 0) to (-s, r+s), so close() seals
        // the ring. The part left of x = 0 is clipped.
        leftPath.arcTo(outerLeftOval, 270, -90);
        leftPath.close();

        // 初始化右上角路径为圆弧
        rightPath = new Path();
        rightPath.moveTo(cardWidth, cornerRadius + shadowOffset);
        RectF rightOval = new RectF(cardWidth - cornerRadius * 2, shadowOffset, cardWidth, shadowOffset + cornerRadius * 2);
        // Mirror of the left corner: the inner arc runs up from the right edge, and the outer arc
        // sweeps forward back down.
        rightPath.arcTo(rightOval, 360, -90);
        rightPath.lineTo(cardWidth - cornerRadius, 0);
        RectF outerRightOval = new RectF(rightOval);
        outerRightOval.inset(-shadowOffset, -shadowOffset);
        rightPath.arcTo(outerRightOval, 270, 90);
        rightPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 绘制中间阴影
        paint.setShader(middleGradient);
        // The strip spans only between the corners and is shadowOffset tall. Its gradient ramps
        // over cornerRadius + shadowOffset, so it uses only the top part of that ramp.
        canvas.drawRect(cornerRadius, 0, cardWidth - cornerRadius, shadowOffset, paint);

        // 绘制左上角阴影
        paint.setShader(leftCornerGradient);
        canvas.drawPath(leftPath, paint);

        // 绘制右上角阴影
        paint.setShader(rightCornerGradient);
        canvas.drawPath(rightPath, paint);
    }
}
