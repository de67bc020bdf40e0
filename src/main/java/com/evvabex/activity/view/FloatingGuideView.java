/*
 * A full-screen dimmed overlay that shows a tooltip card with guide text and a "got it" button.
 * For the two FIRST types it also shows an animated image at the floating button's offset and
 * places the card above it. show removes any previous card and image before adding new ones. For
 * FIRST types the card is added with its inflated params and moved once its size is known, through
 * a one-shot global layout listener. For RESULT types it is pinned at the bottom centre. The back
 * key, a tap outside both the card and the image, or the button all call dismiss, which only
 * reports the current type to the listener.
 */
package com.evvabex.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.DensityUtils;

/**
 * 自定义提示浮层 View
 *
 * 显示浮球使用指引。
 *
 * 工作机制：
 * show(type): 显示提示信息；首次提示时在浮球位置显示动图，提示信息放在动图上方
 * dismiss(): 点击提示以外的区域、「明白了」或返回键都会调用dismiss函数，函数内部调用了Listener的onDismiss回调
 *
 * 使用方式：
 * 1. 创建实例
 * 2. 设置浮球位置偏移
 * 3. 通过 show(type) 显示不同类型的提示
 * 4. 在 OnDismissListener 中接收关闭事件
 */
public final class FloatingGuideView extends FrameLayout {
    /**
     * Left margin in pixels of the animated image, set through setOffset.
     */
    private int offsetX;
    /**
     * Top margin of the animated image; also the anchor the tooltip is placed above.
     */
    private int offsetY;
    /**
     * Type from the last show call, reported by dismiss; it stays FULLSCREEN_FIRST if dismiss runs
     * before any show.
     */
    private TooltipType type = TooltipType.FULLSCREEN_FIRST;
    /**
     * Current tooltip card, replaced on each show.
     */
    private View tooltipView;
    /**
     * Last image added; it is only assigned when a FIRST type is shown.
     */
    private ImageView floatingImage;

    /**
     * When null, dismiss does nothing.
     */
    private OnDismissListener dismissListener;

    // 提示信息枚举类
    public enum TooltipType {
        /**
         * The FIRST types show the image plus a tooltip above it; the RESULT types show only a
         * tooltip at the bottom.
         */
        FULLSCREEN_FIRST,
        REGION_FIRST,
        FULLSCREEN_RESULT,
        REGION_RESULT
    }

    public interface OnDismissListener {
        void onDismiss(TooltipType type);
    }

    /**
     * Focusable in touch mode so the requestFocus in show succeeds and back key events reach
     * dispatchKeyEvent.
     */
    public FloatingGuideView(Context context) {
        super(context);
        // 半透明的背景色
        setBackgroundColor(Color.parseColor("#80000000"));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * 添加随提示的动图
     * @param type 提示语类型
     */
    private void addFloatingImage(TooltipType type) {
        // 目标显示尺寸
        int floatBtnSize = DensityUtils.dpToPx(getContext(), 40f);

        // Only FULLSCREEN_FIRST gets the screen-translate image; any other type passed here, which
        // is REGION_FIRST in practice, gets the region image.
        floatingImage = new ImageView(getContext());
        // 加载对应的动图资源
        int resourceId = type == TooltipType.FULLSCREEN_FIRST ?
                R.drawable.floating_screen_translate :
                R.drawable.floating_mode_region;
        floatingImage.setImageResource(resourceId);
        // 缩放图片以适应目标尺寸
        floatingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 直接将动图的布局参数设置到floatingImage上
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                floatBtnSize,
                floatBtnSize
        );
        // Top-start gravity makes the margins absolute, so the 40dp image covers offsetX to
        // offsetX+40dp horizontally.
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = offsetX;
        params.topMargin = offsetY;
        addView(floatingImage, params);
    }

    /**
     * 创建底部提示文本框容器的布局参数
     * @return 底部提示文本框容器的布局参数
     */

    private FrameLayout.LayoutParams createTooltipParams() {
        // The card sits 40dp above the bottom edge with 30dp on each side; only the RESULT types
        // use these params.
        int distance = DensityUtils.dpToPx(getContext(), 40f);
        int horizontalMargin = DensityUtils.dpToPx(getContext(), 30f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = distance;
        params.leftMargin = horizontalMargin;
        params.rightMargin = horizontalMargin;
        return params;
    }

    /**
     * REGION_RESULT is the only type built from two strings joined by a newline.
     */
    private String getTooltipText(TooltipType type) {
        switch (type) {
            case FULLSCREEN_FIRST:
                return getContext().getString(R.string.screen_translate_tooltip_fullscreen);
            case REGION_FIRST:
                return getContext().getString(R.string.screen_translate_tooltip_region);
            case FULLSCREEN_RESULT:
                return getContext().getString(R.string.screen_translate_overlay_tip);
            case REGION_RESULT:
                // 两行文本用换行符拼接
                String regionLine1 = getContext().getString(R.string.screen_translate_guide_line1);
                String regionLine2 = getContext().getString(R.string.screen_translate_guide_line2);
                return regionLine1 + "\n" + regionLine2;
            default:
                // Not reached by the four current constants; a new constant without a case throws
                // here.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Call before show. offsetX is read when the image is added, and offsetY when the image is
     * added and again in the layout pass that places the card.
     */
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * 显示提示
     * @param type 提示类型
     */
    public void show(TooltipType type) {
        // Stored so dismiss can report which tip was closed.
        this.type = type;

        // Earlier views are removed first, so repeated show calls don't stack cards or images.
        View oldTipView = tooltipView;
        if (oldTipView != null) {
            removeView(oldTipView);
        }
        ImageView oldFloatBtn = floatingImage;
        if (oldFloatBtn != null) {
            removeView(oldFloatBtn);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // 只有全屏首次/区域首次在浮动球位置显示动图
        if (type == TooltipType.FULLSCREEN_FIRST || type == TooltipType.REGION_FIRST) {
            addFloatingImage(type);
        }

        // Inflated against this view only to resolve its layout params; it is attached later by
        // addView.
        View newTooltipView = inflater.inflate(R.layout.float_button_tooltip, this, false);
        tooltipView = newTooltipView;

        // 设置提示文本
        TextView tooltipText = tooltipView != null ? tooltipView.findViewById(R.id.tooltip_text) : null;
        if (tooltipText != null) {
            tooltipText.setText(getTooltipText(type));
        }

        // 设置点击事件，实际是调用dismiss()
        View gotItButton = tooltipView != null ? tooltipView.findViewById(R.id.btn_got_it) : null;
        if (gotItButton != null) {
            // The button goes through the same dismiss as the back key and outside taps.
            gotItButton.setOnClickListener(view -> {
                Tracker.onClick(view);
                dismiss();
            });
        }

        // A FIRST-type card must be measured before it can be placed above the image. It is added
        // first, then repositioned in the layout callback.
        if (type == TooltipType.FULLSCREEN_FIRST || type == TooltipType.REGION_FIRST) {
            // 动态测量/布局两个视图
            // 1. 先添加文本框视图
            addView(tooltipView);

            // 2. 添加布局完成监听
            addLayoutListener();
        } else {
            // 布局文本框视图
            FrameLayout.LayoutParams layoutParams = createTooltipParams();
            addView(tooltipView, layoutParams);
        }

        // Takes focus so the back key is delivered to this view.
        requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up so it does not propagate, but dismiss runs only on
        // up, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event blocks touches to the views underneath; only ACTION_UP is
        // checked, so a tap outside dismisses once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            // Taps on the card or on the image leave the overlay open.
            boolean inTip = tooltipView != null && isTouchInside(x, y, tooltipView);
            boolean inFloat = floatingImage != null && isTouchInside(x, y, floatingImage);

            // 点击在提示信息和动图区域之外时隐藏提示
            if (!inTip && !inFloat) {
                dismiss();
            }
        }
        return true;
    }

    /**
     * 判断 view 区域是否包含点击（注意父容器的坐标需要相减）
     * @param x 触摸点横坐标
     * @param y 触摸点纵坐标
     * @param view 被触摸的视图
     * @return 是否包含点击
     */
    private boolean isTouchInside(float x, float y, View view) {
        // Both positions are screen coordinates, so subtracting gives the view's box in this
        // view's coordinates. E.g. a view at screen (100,500) inside this view at (0,80), 200x60
        // in size, spans x 100..300 and y 420..480. Edges count as inside.
        int[] viewLocation = new int[2];
        // 获取 View 在屏幕上的位置
        view.getLocationOnScreen(viewLocation);
        int[] filterViewLocation = new int[2];
        // 获取本视图在屏幕上的位置（两个都是相对于screen原点的）
        getLocationOnScreen(filterViewLocation);

        int left = viewLocation[0] - filterViewLocation[0];
        int top = viewLocation[1] - filterViewLocation[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * 添加布局完成监听，用于文本框尺寸的计算，以便正确放置在动图的上方
     */
    private void addLayoutListener() {
        if (tooltipView != null) {
            ViewTreeObserver observer = tooltipView.getViewTreeObserver();
            if (observer != null) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 移除监听器以避免重复调用
                        if (tooltipView != null && tooltipView.getViewTreeObserver() != null) {
                            // Removed on the first callback because the setLayoutParams below
                            // triggers another layout, which would otherwise call this again.
                            tooltipView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        if (tooltipView != null) {
                            // 获取文本框的尺寸
                            int tooltipWidth = tooltipView.getWidth();
                            // E.g. at density 2 with offsetY=800 and a card 200px tall, top =
                            // max(800-40-200, 20) = 560. With offsetY=100 the result is clamped to
                            // 20.
                            int tooltipHeight = tooltipView.getHeight();

                            // 与动图间距20dp/水平边距30dp
                            int distance = DensityUtils.dpToPx(getContext(), 20f);
                            int horizontalMargin = DensityUtils.dpToPx(getContext(), 30f);
                            // 计算位置
                            int screenWidth = getResources().getDisplayMetrics().widthPixels;

                            // 计算垂直位置（动图上方，至少距顶部10dp）
                            int topMargin = Math.max(offsetY - distance - tooltipHeight,
                                    DensityUtils.dpToPx(getContext(), 10f));

                            // 计算水平位置（靠右对齐）
                            int leftMargin = screenWidth - horizontalMargin - tooltipWidth;
                            // 确保不超出屏幕左边界
                            leftMargin = Math.max(leftMargin, horizontalMargin);

                            // 创建用于定位的布局参数
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            );
                            // Top-start gravity so the computed margins are absolute positions
                            // within this view.
                            layoutParams.gravity = Gravity.TOP | Gravity.START;
                            layoutParams.leftMargin = leftMargin;
                            layoutParams.topMargin = topMargin;

                            // 更新布局参数
                            tooltipView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only notifies the listener; no view is removed or hidden here.
     */
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss(type);
        }
    }

    /**
     * 设置dismiss回调
     * @param listener 监听实现
     */
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }
}
