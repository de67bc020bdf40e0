/*
 * Draws a corner label: a filled band across the top-right corner of the view, with the text
 * rotated 45 degrees over it. onDraw paints the shape first and then rotates the canvas for the
 * text, so only the text is turned. Paint colours and text size come from the field values at
 * construction; the attribute set passed to initPaints is not read.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class LabelText extends View {

    // 三角形部分画笔
    private Paint paint;
    // 文本部分画笔
    private TextPaint textPaint;
    // label最大宽度
    private float labelWidth = 40.f;
    private float textSize = 16.0f;


    private int backgroundColor = Color.TRANSPARENT; // 背景色
    private int textColor = Color.WHITE; // 字体颜色
    // 文字
    private String text = "";


    public LabelText(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LabelText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(attrs);
    }



    /**
     * Centres the text inside the area to the right of cutWidth and returns {x, y, pivotX, pivotY,
     * angle}. For an 80x80 canvas, labelWidth is 40 and the area is 60x60 starting at x=20. A text
     * 30 wide and 20 tall gets left 20+(60-30)/2=35 and top (60-20)/2=20. Its baseline lands at 20
     * minus the ascent, and the pivot is (50, 30).
     */
    private float[] computeTextLayout(Canvas canvas, int textAreaWidth, int textAreaHeight) {
        // 设置居中的区域
        // 由于左下角空了一块地方不能填充文字 需要切掉空了的一部分
        int cutWidth = (int)(labelWidth / 2);

        // 切掉空白后可填充文字的区域
        Rect rect = new Rect(cutWidth,0,cutWidth+textAreaWidth,textAreaHeight);

        // 文字占用矩形对象
        RectF rectF = new RectF(rect);
        // 初始bottom right left top默认为rect的值
        rectF.right = textPaint.measureText(text, 0, text.length());

        // Descent minus ascent gives the full line height, since ascent is negative.
        rectF.bottom = textPaint.descent() - textPaint.ascent();

        // 计算居中文字需要的四个点 需要移动的距离
        rectF.left += (rect.width() - rectF.right) / 2.0f;
        rectF.top += (rect.height() - rectF.bottom) / 2.0f;

        // 设置文字基点
        float startBaseLine = rectF.top - textPaint.ascent();

        float layoutX = rectF.left;
        float layoutY = startBaseLine;
        float rotateX = textAreaWidth/2 + cutWidth;
        float rotateY = textAreaHeight/2;
        float rotateAngle = 45.0f;

        return new float[]{layoutX, layoutY, rotateX, rotateY, rotateAngle};
    }


    private void drawBackground(Canvas canvas) {
        Path path = new Path();
        int pathWidth = getWidth();
        int pathHeight = getHeight();
        buildTrianglePath(path,pathWidth,pathHeight);
        path.close();
        canvas.drawPath(path, paint);
        canvas.save();
    }

    // 绘制label文本
    private void drawLabel(Canvas canvas) {
        // Recomputed from the canvas width on every draw, with integer division, before the layout
        // reads it.
        labelWidth = canvas.getWidth()/2;
        // text应该占用的宽高
        int textAreaWidth = (int)(canvas.getWidth() - labelWidth/2);
        int textAreaHeight = (int)(canvas.getHeight() - labelWidth/2);

        float[] layout = computeTextLayout(canvas, textAreaWidth, textAreaHeight);

        canvas.rotate(layout[4], layout[2], layout[3]);

        canvas.drawText(text, layout[0], layout[1], textPaint);
    }


    /**
     * The path starts at the origin, runs to the bottom-right corner, then halfway up the right
     * edge and halfway along the top edge; closing it gives a four-sided band along the diagonal.
     */
    private Path buildTrianglePath(Path path,int pathWidth,int pathHeight) {
        // 左边顶点(0,0)

        // 下边顶点
        path.lineTo(pathWidth, pathHeight);
        // 右边顶点
        path.lineTo(pathWidth, pathHeight/2);
        // 上面顶点
        path.lineTo(pathWidth/2,0);

        return path;
    }



    // 初始化画笔
    public void initPaints(AttributeSet attributeSet) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // 抗锯齿
        paint.setAntiAlias(true);
        // 设置背景色
        paint.setColor(backgroundColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // 抗锯齿
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(textSize);
        // 设置字体颜色
        textPaint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 绘制三角形背景
        drawBackground(canvas);
        // 绘制文本 由于画布的旋转只对后续起作用 所以文本绘制要放在背景绘制之后
        drawLabel(canvas);
    }

}
