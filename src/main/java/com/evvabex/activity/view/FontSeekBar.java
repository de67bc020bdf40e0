/*
 * SeekBar that draws its own grey track and one tick per progress step, then lets the standard
 * drawing put the thumb on top. Each constructor calls initSizes once to turn the dp defaults into
 * pixels. onMeasure adds leftHeight to the height the SeekBar measured. getTextSize returns the
 * current progress, a step index, rather than a font size.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

import androidx.core.content.ContextCompat;

public class FontSeekBar extends AppCompatSeekBar {
    /**
     * SeekBar中"刻度"Paint
     */
    private final Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * SeekBar字体的大小  px
     */
    private float textSize = 18;
    /**
     * 在原高度上额外增加的高度
     */
    private float leftHeight = 40;
    /**
     * 刻度的高度
     */
    private int tickHeight = 10;
    /**
     * SeekBar拖动按钮的宽/高
     */
    private int thumbWidth, thumbHeight;


    /**
     * SeekBar中"刻度"的矩形
     */
    private final Rect tickRect = new Rect();

    public FontSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    public FontSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    /**
     * 像素转换
     *
     * @param value dp
     * @return px
     */
    protected int dpToPx(float value) {
        // Multiplies by the display density and truncates, so 1.5 dp at density 2.75 gives 4.125
        // and then 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * 初始化绘制尺寸和画笔
     */
    protected void initSizes() {
        // The fields start out in dp and are overwritten with px here. A second call would scale
        // them by the density again.
        textSize = dpToPx(textSize);
        leftHeight = dpToPx(leftHeight);
        tickHeight = dpToPx(tickHeight);

        textPaint.setTextAlign(Paint.Align.CENTER);

        // The same paint draws both the track and the ticks, so they share this grey.
        textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));

    }

    /**
     * 获取当前的刻度值
     *
     * @return 当前刻度
     */
    public int getTextSize() {
        return getProgress();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        final int markCount = getMax(); // 总共有多少个刻度
        int realWidth = canvas.getWidth(); // 滑动条的总长度信息
        // 控件中部高度值
        int minY = (canvas.getHeight() / 2);

        /**
         * 绘制滑动导轨
         */
        tickRect.left = getPaddingLeft();
        // The track runs between the paddings, starting 1 dp above the vertical centre and 1.5 dp
        // thick after truncation.
        tickRect.right = realWidth - getPaddingRight();
        tickRect.top = minY - dpToPx(1);
        tickRect.bottom = tickRect.top + dpToPx(1.5f);
        canvas.drawRect(tickRect, textPaint);
        /**
         * 绘制刻度
         * 1、获取滑动条的长度
         * 2、获取刻度的个数
         * 3、根据刻度的个数把滑动条分成了多段
         * 4、根据每段的长度算出每个刻度/节点所在的位置
         */
        int singleWidth = tickRect.right - tickRect.left;

        for (int i = 0; i <= markCount; i++) {
            // getMax()+1 ticks cover both ends. A 300 px track with max 3 puts them at dx 0, 100,
            // 200 and 300. Multiplying before dividing keeps the last tick at the exact end.
            int dx = singleWidth * i / markCount;
            int x = getPaddingLeft() + dx;
            tickRect.top = minY - tickHeight / 2;
            tickRect.bottom = minY + tickHeight / 2;
            tickRect.left = x;
            tickRect.right = tickRect.left + dpToPx(1.5f);

            canvas.drawRect(tickRect, textPaint);
        }

        // Calling super last draws the thumb and the progress over the custom track and ticks.
        super.onDraw(canvas);
    }



    /**
     * 在原测量高度上增加额外高度
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // The thumb's intrinsic size is read after the parent has measured.
        thumbWidth = getThumb().getIntrinsicWidth();
        thumbHeight = getThumb().getIntrinsicHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = getMeasuredWidth();
        // The extra height is already in px, so at density 2 the 40 dp default adds 80 px.
        int height = (int) (getMeasuredHeight() + leftHeight); // 原来的高度 + 额外高度
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }
}
