/*
 * Frame layout that paints a filled, optionally blurred rounded rectangle behind its children as a
 * drop shadow. Colour, blur, offset and corner radius are read from XML once in the constructor
 * and turned into paint settings. onDraw then sizes the rectangle from the current padding and
 * dimensions.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evvabex.activity.R;

/**
 * 带阴影的FrameLayout
 */
public class ShadowLayout extends FrameLayout {

    private final Paint shadowPaint;
    private final RectF shadowRect;

    private int shadowColor = 0;          // 阴影颜色
    private float shadowRadius = 0;       // 阴影模糊半径
    private float shadowDx = 0;           // 阴影偏移量X
    private float shadowDy = 0;           // 阴影偏移量Y
    private float cornerRadius = 0;       // 圆角半径

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowRect = new RectF();
        // A FrameLayout skips onDraw unless told otherwise, and BlurMaskFilter needs a software
        // layer, so both settings are required for the shadow to appear.
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowLayout);
            shadowColor = typedArray.getColor(R.styleable.ShadowLayout_slShadowColor, 0);
            shadowRadius = typedArray.getDimension(R.styleable.ShadowLayout_slShadowBlur, 0);
            shadowDx = typedArray.getDimension(R.styleable.ShadowLayout_slShadowDx, 0);
            shadowDy = typedArray.getDimension(R.styleable.ShadowLayout_slShadowDy, 0);
            cornerRadius = typedArray.getDimension(R.styleable.ShadowLayout_slCornerRadius, 0);
            typedArray.recycle();
        }

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(shadowColor);
        // A blur of 0 leaves the paint unblurred, giving a sharp offset rectangle.
        if (shadowRadius > 0) {
            shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colour 0 is also the default when no attributes are given, and it skips the shadow
        // entirely.
        if (shadowColor != 0) {
            // 计算阴影区域
            float left = getPaddingLeft() + shadowDx;
            float top = getPaddingTop() + shadowDy;
            float right = getWidth() - getPaddingRight() + shadowDx;
            float bottom = getHeight() - getPaddingBottom() + shadowDy;
            // The padded area shifted by the offset: a 300 by 200 view with 16 px padding and dy 4
            // gives (16, 20, 284, 188).
            shadowRect.set(left, top, right, bottom);

            // 绘制阴影
            canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
        }
        // Children are drawn after onDraw, so the shadow stays underneath them.
        super.onDraw(canvas);
    }
}
