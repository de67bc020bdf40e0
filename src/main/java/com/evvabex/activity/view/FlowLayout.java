/*
 * ViewGroup that places visible children left to right and starts a new row when the next child
 * would pass the right padding. Children in a row are separated by horizontalSpacing, and rows by
 * verticalSpacing. onMeasure sums row heights with the same wrapping test that onLayout later uses
 * to position each child. Children can be added directly or built from a BaseAdapter, and its
 * observer rebuilds every child on any data change.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvabex.activity.R;

public class FlowLayout extends ViewGroup {
    private final String TAG = "FlowLayout";
    // 垂直方向上孩子之间的间距,即行距
    private float verticalSpacing = 0f;
    // 水平方向上孩子之间的间距,即字距
    private float horizontalSpacing = 0f;
    private BaseAdapter adapter;
    /**
     * Created once and reused, so setAdapter can unregister the same instance from the old
     * adapter.
     */
    private FlowLayout.AdapterDataObserver observer;

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        /**
         * obtainStyledAttributes 获取自定义属性并转化为 TypedArray
         */
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.FlowLayout);
        // Pixel sizes are rounded to ints and then stored as floats, so the casts in layout add no
        // fractions.
        verticalSpacing = typedArray.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing,0);
        horizontalSpacing = typedArray.getDimensionPixelSize(R.styleable.FlowLayout_itemSpacing,0);
        typedArray.recycle();//回收TypedArray
        observer = new FlowLayout.AdapterDataObserver();
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(
            AttributeSet attrs) {
        // MarginLayoutParams lets children declare margins in XML, but measureChild and the
        // placement code here do not add them.
        return new android.view.ViewGroup.MarginLayoutParams(getContext(), attrs);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //宽度是viewGroup的宽度
        int viewWidth = r - l;
        //定义变量存储摆放内容时的底坐标,设置默认放置起点位置
        int left = getPaddingLeft();
        int top = getPaddingTop();
        //行高为0
        int lineHeight = 0;
        // Rows are filled greedily in child order. A child too wide for any row still wraps, even
        // when it comes first. It is placed at the left padding and sticks out past the right
        // edge, with a 0-height row plus verticalSpacing above it in both passes.
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            //不可见的孩子跳过,有的孩子即使在容器中也可以设置为不可见的
            if (childView.getVisibility() == View.GONE) {
                continue;
            }
            //获取孩子的宽高
            int childViewWidth = childView.getMeasuredWidth();
            // Take width 300, padding 10 on each side, spacing 8 and children 100 wide. The lefts
            // are 10 and 118. The third child would end at 226+100+10 = 336 > 300, so it wraps to
            // left 10.
            int childViewHeight = childView.getMeasuredHeight();
            //摆放该孩子后所需的右边界(含右内边距)
            int nextChildViewLeft = left + childViewWidth + getPaddingRight();
            //换行：下一个子View的位置在控件外部，进行换行布局
            if (nextChildViewLeft > viewWidth) {
                //换了新行,下边的孩子又从最左边开始摆放
                left = getPaddingLeft();
                //行高的叠加.
                top = (int) (top + lineHeight + verticalSpacing);
                //如果是新行,因为之前的行已经确定了,所以该行的行高从0开始
                lineHeight = 0;
            }
            //孩子摆放
            childView.layout(left, top, left + childViewWidth, top + childViewHeight);
            //为下一个孩子测量准备
            left = (int) (left + childViewWidth + horizontalSpacing);
            //记录行高
            lineHeight = Math.max(lineHeight, childViewHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measured size is overwritten by the setMeasuredDimension call at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width is always the spec size, whatever the mode, so wrap_content width still takes
        // all the space offered.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);//FlowLayout的宽度
        int viewHeight = 0;//之前各行高度的累加
        int currentLineHeight = 0;
        int currentLineWidth = 0;//换行标识: 如果计算过某些孩子后,行宽超过了所给的大小,就换行
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.GONE) {
                continue;
            }
            //测量孩子,所给模式宽度和高度还和嵌套的孩子有关系
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            int childMeasureWidth = childView.getMeasuredWidth();
            // This uses the same numbers as onLayout. Row widths are 100 and then 208, and
            // 208+8+100+20 = 336 > 300 wraps. The height grows by the tallest child of the
            // finished row plus verticalSpacing.
            int childMeasureHeight = childView.getMeasuredHeight();
            /*
            * 横向间距的起算位置是从第二个View开始的,
            * 第一个View与前面之间没有间距
            * */
            //间距
            float space = i == 0 ? 0 : horizontalSpacing;
            //看是否换行,如果加上下一个孩子的宽度和间距后大于最大宽度,则换行
            if (currentLineWidth + space + childMeasureWidth + getPaddingLeft() + getPaddingRight() > sizeWidth) {
                //换行后，高度累加 = 当前行中的最大项的高度 + 间距
                viewHeight = (int) (viewHeight + currentLineHeight + verticalSpacing);
                //换行后，当前行宽度的基数等于下一个孩子的宽度,而不是0
                currentLineWidth = childMeasureWidth;
                //换行后,新行的行高从该孩子的高度开始
                currentLineHeight = childMeasureHeight;
            } else {
                //未换行,记录当前行宽
                currentLineWidth = (int) (currentLineWidth + space + childMeasureWidth);
                //当前行进行比较,取某一行中的最大高度
                currentLineHeight = Math.max(currentLineHeight, childMeasureHeight);
            }
        }
        //最后一行不满足换行条件,其行高需在这里加上
        viewHeight = viewHeight + currentLineHeight + (getPaddingTop() + getPaddingBottom());
        // resolveSize keeps the computed height for UNSPECIFIED, caps it at the limit for AT_MOST
        // and uses the spec size for EXACTLY.
        setMeasuredDimension(sizeWidth, resolveSize(viewHeight, heightMeasureSpec));
    }


    /**
     * 设置适配器
     *
     * @param adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        // Each call removes the observer from the earlier adapter before adding it to the new one.
        if (this.adapter != null) {
            // The adapter passed in must be non-null, because its count is read below.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.removeAllViews();
        //依次创建Item对象,并且添加自身的ViewGroup中
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item view is created fresh, since the convertView argument is always null.
            addView(adapter.getView(i, null, this));
        }
        //注册数据变化监听
        adapter.registerDataSetObserver(observer);
        // Stored after registering, so updateViews uses this adapter when the observer fires.
        this.adapter = adapter;
        //通知自身,进行树的重绘
        requestLayout();
    }

    /**
     * onChanged and onInvalidated both trigger the same full rebuild.
     */
    private class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            //更新所有的节点
            super.onChanged();
            updateViews();//更新布局列表
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateViews();//更新布局列表
        }


    }

    private void updateViews() {
        // Every child is removed, including views added outside the adapter. Any state held by the
        // old item views is lost.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        requestLayout();//添加子View之后通知重新测量布局
    }


}
