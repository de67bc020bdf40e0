/*
 * TextView whose compound drawables come from custom attributes and all share one size,
 * drawableWidth × drawableHeight, instead of each drawable's intrinsic size. The constructor reads
 * the attributes, sets the bounds and passes the four drawables to setCompoundDrawables. That call
 * draws each drawable at the bounds it already has. Each setter later shows a single side and
 * passes null for the other three.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvabex.activity.R;

import androidx.core.content.ContextCompat;

public class DrawableTextView extends AppCompatTextView {


    /**
     * 四个方向对应的 Drawable.
     */
    protected Drawable leftDrawable = null, topDrawable = null,
            rightDrawable = null, bottomDrawable = null;

    /**
     * 图片的宽高设定
     */
    protected int drawableWidth, drawableHeight;

    public DrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        /**
         * @title obtainStyledAttributes 获取自定义属性值
         */
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
        // getIndexCount covers only attributes actually set in XML, so any side left out keeps
        // null and any size left out keeps 0.
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.DrawableTextView_drawableLeft:
                    leftDrawable = typedArray.getDrawable(attr);
                    break;
                case R.styleable.DrawableTextView_drawableTop:
                    topDrawable = typedArray.getDrawable(attr);
                    break;
                case R.styleable.DrawableTextView_drawableRight:
                    rightDrawable = typedArray.getDrawable(attr);
                    break;
                case R.styleable.DrawableTextView_drawableBottom:
                    bottomDrawable = typedArray.getDrawable(attr);
                    break;
                case R.styleable.DrawableTextView_drawableHeight:
                    drawableHeight = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.DrawableTextView_drawableWidth:
                    drawableWidth = typedArray.getDimensionPixelSize(attr, 0);
                    break;
            }
        }
        
        
        //重设图片宽高
        if (leftDrawable != null)
            leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        if (rightDrawable != null)
            rightDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        if (topDrawable != null)
            topDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        if (bottomDrawable != null)
            bottomDrawable.setBounds(0, 0, drawableWidth, drawableHeight);

        // Only the sides found above are shown, at the shared size. A 24×16 size, for example,
        // gives every icon 24 wide and 16 high.
        setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);

    }

    /**
     * @title setLeftDrawableWithBounds 使用自定义宽高设置左对齐图片
     */
    public void setLeftDrawableWithBounds(int id, int drawableWidth, int drawableHeight) {
        // The size comes from the parameters, not the XML fields, so (id, 20, 20) gives a 20×20
        // icon whatever the attributes said.
        leftDrawable = ContextCompat.getDrawable(getContext(), id);
        leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        // Passing null for the other sides removes any top, right or bottom drawable that was
        // shown, although their fields still hold the old drawables.
        setCompoundDrawables(leftDrawable, null, null, null);
    }

    /**
     * @title setLeftDrawable 使用xml中已设置的宽高设置左对齐图片
     */
    public void setLeftDrawable(int id) {
        // Uses the sizes read from XML. When those were not set, the icon gets 0×0 bounds.
        setLeftDrawableWithBounds(id, drawableWidth, drawableHeight);
    }
    
    /**
     * @title setRightDrawable 使用xml中已设置的宽高设置右对齐图片
     */
    public void setRightDrawable(int id) {
        // The XML sizes apply here too. The left, top and bottom drawables are cleared from the
        // view.
        rightDrawable = ContextCompat.getDrawable(getContext(), id);
        rightDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        setCompoundDrawables(null, null, rightDrawable, null);
    }

    /**
     * @title setTopDrawable 使用xml中已设置的宽高设置上对齐图片
     */
    public void setTopDrawable(int id) {
        // This is the same pattern as setRightDrawable, with only the top slot kept.
        topDrawable = ContextCompat.getDrawable(getContext(), id);
        topDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        setCompoundDrawables(null, topDrawable, null, null);
    }

    /**
     * These Drawable overloads neither set bounds nor update the fields. The drawable shows at
     * whatever bounds it already carries, so callers must size it first.
     */
    public void setLeftDrawable(Drawable left) {
        setCompoundDrawables(left, null, null, null);
    }

    public void setRightDrawable(Drawable right) {
        setCompoundDrawables(null, null, right, null);
    }

    public void setTopDrawable(Drawable top) {
        setCompoundDrawables(null, top, null, null);
    }
}
