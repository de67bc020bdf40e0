/*
 * Image view that clips its drawing to a rounded rectangle, or to one rounded only at the top,
 * with the corner radius taken from XML. onLayout records the view size. onDraw rebuilds the clip
 * path from that size on every draw, then lets the image view paint inside it.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.evvabex.activity.R;

public class RoundImageView extends AppCompatImageView {
    // 自定义圆角矩形的半径 (以像素为单位)
    private int defaultRadius = 0;
    /**
     * Read with getDimensionPixelOffset, so the dimension becomes whole pixels; 0 gives a plain
     * rectangular clip.
     */
    private int cornerRadius = 0;

    // 使用 Path 绘制圆角矩形
    private Path clipPath;

    // 视图的宽度和高度
    private int viewWidth, viewHeight;

    private Paint paint;
    private Xfermode xfermode;

    private boolean topRoundedOnly = false;  // 标记是否只有上边圆角

    // 构造函数
    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    // 构造函数
    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // 从 XML 样式中获取圆角半径
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Round_Image_View);
        // 获取自定义圆角半径，默认为0
        cornerRadius = a.getDimensionPixelOffset(R.styleable.Round_Image_View_rivCornerRadius, defaultRadius);
        // 获取是否只设置上边圆角的属性，默认为 false
        topRoundedOnly = a.getBoolean(R.styleable.Round_Image_View_rivTopOnly, false);
        a.recycle();

        // 初始化路径对象
        clipPath = new Path();

        paint = new Paint();
        // 创建混合模式对象
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 创建一个用于绘制的新的 Path
        Path path = new Path();

        // 判断是否只有上边圆角
        if (topRoundedOnly) {
            // 绘制上边的圆角，底部为直角
            path.moveTo(cornerRadius, 0);  // 开始点
            // Each corner is a quadratic curve with its control point at the true corner, so it
            // approximates a circular arc rather than matching one exactly. With width 200 and
            // radius 20, the top edge runs from (20, 0) to (180, 0) and then curves down to (200,
            // 20).
            path.lineTo(viewWidth - cornerRadius, 0);  // 上边
            path.quadTo(viewWidth, 0, viewWidth, cornerRadius);  // 右上角圆角
            // In top-only mode, the right, bottom and left edges meet at square corners along the
            // bottom.
            path.lineTo(viewWidth, viewHeight);  // 右边
            path.lineTo(0, viewHeight);  // 底边
            path.lineTo(0, cornerRadius);  // 左边
            path.quadTo(0, 0, cornerRadius, 0);  // 左上角圆角
        } else {
            // 使用 moveTo 和 lineTo 构建四个圆角的矩形
            path.moveTo(cornerRadius, 0);  // 开始点
            path.lineTo(viewWidth - cornerRadius, 0);  // 上边
            path.quadTo(viewWidth, 0, viewWidth, cornerRadius);  // 右上角圆角

            path.lineTo(viewWidth, viewHeight - cornerRadius);  // 右边
            path.quadTo(viewWidth, viewHeight, viewWidth - cornerRadius, viewHeight);  // 右下角圆角

            path.lineTo(cornerRadius, viewHeight);  // 下边
            path.quadTo(0, viewHeight, 0, viewHeight - cornerRadius);  // 左下角圆角

            path.lineTo(0, cornerRadius);  // 左边
            path.quadTo(0, 0, cornerRadius, 0);  // 左上角圆角
        }

        // 按路径裁剪画布
        canvas.clipPath(path);

        // The canvas is clipped before super.onDraw, so the image is painted only inside the path.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 获取视图的宽度和高度
        viewWidth = getWidth();
        // onDraw reads these cached values; before the first layout both are 0, so the path is
        // built from a zero size.
        viewHeight = getHeight();
    }

}
