/*
 * Shows a list of web setting options in a popup and reports the one the user taps through a
 * Kotlin function callback. The constructor inflates the layout and builds one row per option
 * straight away, marking the row whose key matches selectedKey. showNearAnchor measures the
 * content and places a fresh PopupWindow at the right edge of the screen just below the anchor,
 * and dismiss closes and drops it. The rows are built once and reused across shows. A row keyed
 * "default" stands for resetting the setting and is reported as null.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AgentLogger;
import com.evvabex.activity.utils.DensityUtils;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

/**
 * 网页设置选项通用弹窗
 */
public final class WebSettingOptionPopupWindow {

    private final Context context;
    private final View contentView;
    private final List<OptionItem> options;
    private final String selectedKey;
    /**
     * Receives the tapped option, or null for the "default" row; its return value is ignored.
     */
    private final Function1<OptionItem, ?> onOptionSelected;

    // 尺寸状态变量
    private int popupWidth = WindowManager.LayoutParams.WRAP_CONTENT;
    /**
     * Width and height are never changed here, so each window wraps its content, and
     * showNearAnchor measures that width itself to place the window.
     */
    private int popupHeight = WindowManager.LayoutParams.WRAP_CONTENT;

    private PopupWindow popupWindow;

    /**
     * Gap between anchor and popup, added to the y coordinate as raw pixels, not dp.
     */
    public static final int VERTICAL_GAP = 8;

    /**
     * 选项数据类
     */
    public static final class OptionItem {
        /**
         * key and text are hashed without null checks, and populateOptions calls equals on key, so
         * neither should be null; equals itself accepts nulls in every field.
         */
        private final String key;        // 标识符
        private final String text;       // 显示文本
        /**
         * A null bgDrawable, like a null iconRes, hides the matching view in the row.
         */
        private final Integer bgDrawable; // 背景drawable资源ID (null表示不显示背景)

        public OptionItem(String key, String text) { this(key, text, null, null, null); }

        public OptionItem(String key, String text, Integer iconRes) { this(key, text, iconRes, null, null); }

        public OptionItem(String key, String text, Integer iconRes, Integer colorRes, Integer bgDrawable) {
            this.key = key;
            this.text = text;
            this.bgDrawable = bgDrawable;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }

        private final Integer iconRes; // 图标资源ID

        private final Integer colorRes; // 颜色资源ID


        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public Integer getBgDrawable() {
            return bgDrawable;
        }

        public Integer getIconRes() {
            return iconRes;
        }

        public Integer getColorRes() {
            return colorRes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OptionItem)) {
                return false;
            }
            OptionItem other = (OptionItem) o;
            // Two items are equal only if all five fields match; hashCode combines the same five
            // fields, so equal items hash alike.
            return Objects.equals(key, other.key)
                    && Objects.equals(text, other.text)
                    && Objects.equals(iconRes, other.iconRes)
                    && Objects.equals(colorRes, other.colorRes)
                    && Objects.equals(bgDrawable, other.bgDrawable);
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = result * 31 + text.hashCode();
            result = result * 31 + (iconRes == null ? 0 : iconRes.hashCode());
            result = result * 31 + (colorRes == null ? 0 : colorRes.hashCode());
            result = result * 31 + (bgDrawable == null ? 0 : bgDrawable.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "OptionItem(key=" + key + ", text=" + text + ", iconRes=" + iconRes + ", colorRes=" + colorRes
                    + ", bgDrawable=" + bgDrawable + ")";
        }
    }

    public WebSettingOptionPopupWindow(
            @NonNull Context context,
            @NonNull List<OptionItem> options,
            String selectedKey,
            @NonNull Function1<OptionItem, ?> onOptionSelected
    ) {
        this.context = context;
        this.options = options;
        this.selectedKey = selectedKey;
        this.onOptionSelected = onOptionSelected;

        // Rows are filled in only here, so changing the options list later does not update the
        // popup.
        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_web_setting_options, null);
        populateOptions();
    }

    private PopupWindow createPopupWindow() {
        PopupWindow popupWindow = new PopupWindow(
                contentView,
                popupWidth,
                popupHeight,
                true
        );

        popupWindow.setOutsideTouchable(true);
        // 使用透明背景，让布局文件的圆角背景生效
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setElevation(16);

        return popupWindow;
    }

    /**
     * DP转Pixel（内部使用）
     */
    private int dpToPx(int dp) {
        // The result truncates toward zero: at density 2.75, 324 dp gives exactly 891 pixels,
        // while at 1.33 it gives 430 instead of 430.92.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 填充选项列表
     */
    private void populateOptions() {
        LinearLayout container = contentView.findViewById(R.id.options_container);
        ScrollView scrollView = contentView.findViewById(R.id.options_scroll_container);
        // Clearing first means a repeated call cannot duplicate rows.
        container.removeAllViews();

        for (OptionItem option : options) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_web_setting_option, container, false);
            View colorPreview = itemView.findViewById(R.id.color_preview);
            ImageView iconView = itemView.findViewById(R.id.icon);
            TextView textView = itemView.findViewById(R.id.option_text);
            ImageView checkIcon = itemView.findViewById(R.id.check_icon);

            // 设置文本
            textView.setText(option.getText());

            // 设置色块背景
            if (option.getBgDrawable() != null) {
                colorPreview.setBackgroundResource(option.getBgDrawable());
                colorPreview.setVisibility(View.VISIBLE);
            } else {
                colorPreview.setVisibility(View.GONE);
            }

            // 设置图标
            if (option.getIconRes() != null) {
                iconView.setImageResource(option.getIconRes());
                iconView.setVisibility(View.VISIBLE);

            } else {
                iconView.setVisibility(View.GONE);
            }

            // 判断是否选中
            boolean isSelected = option.getKey().equals(selectedKey) ||
                    (selectedKey == null && option.getKey().equals("default"));
            // The check shows for the row whose key equals selectedKey, or for the "default" row
            // when selectedKey is null; two rows with the same key would both be checked.
            checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // 点击事件
            itemView.setOnClickListener(v -> {
                Tracker.onClick(v);
                // "default" key 表示恢复默认设置
                onOptionSelected.invoke(option.getKey().equals("default") ? null : option);
                // dismiss runs after the callback, so the callback sees the popup still open.
                dismiss();
            });

            container.addView(itemView);
        }

        // 动态计算 ScrollView 高度：≤7个选项使用wrap_content，>7个固定高度324dp
        int scrollHeightPx = dpToPx(324); // 固定高度（像素）

        // >7个选项：固定高度324dp，可滚动
        // ≤7个选项：wrap_content，内容自适应
        android.view.ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        // Example: 8 options at density 3 give a fixed 972-pixel scroll area, while 7 or fewer let
        // it wrap its rows.
        layoutParams.height = (options.size() > 7)
                ? scrollHeightPx
                : android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * 显示在指定锚点视图下方
     */
    public void showNearAnchor(@NonNull View anchorView) {
        // ⚠️ 关键检查：验证Activity状态，避免无效显示
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        // Only an Activity context has a window to attach to, so a plain Context fails here with a
        // log entry.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AgentLogger.logError("WebSettingOptionPopupWindow: showNearAnchor failed, invalid activity");
            return;
        }

        // 检查Activity的Window是否可用
        View activityWindowView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        // The decor view becomes the parent for showAtLocation, so it must already be attached.
        if (activityWindowView == null || !activityWindowView.isAttachedToWindow()) {
            AgentLogger.logError("WebSettingOptionPopupWindow: showNearAnchor failed, decorView not available");
            return;
        }

        // 创建PopupWindow
        dismiss();
        popupWindow = createPopupWindow();

        // 1. 获取锚点在屏幕上的位置
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // 2. 获取屏幕宽度
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        // 3. 获取锚点宽度
        int anchorWidth = anchorView.getWidth();

        // 4. 测量 ContentView 获取准确的内容宽度
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring before showing gives the wrap-content width needed for x; AT_MOST caps it at
        // the screen width and UNSPECIFIED places no limit on height.
        contentView.measure(widthMeasureSpec, heightMeasureSpec);
        // Example: on a 1080-pixel screen with content 400 wide and 16dp equal to 48 pixels, x is
        // 1080 - 400 - 48 = 632; an anchor at y 200 that is 100 tall puts the popup's top at 200 +
        // 100 + 8 = 308.
        int contentWidth = contentView.getMeasuredWidth();

        // 5. 计算 x 坐标：靠屏幕右侧显示，并留出 16dp 边距
        int finalX = screenWidth - contentWidth - DensityUtils.dp2px(context, 16f);

        // 6. 显示在锚点正下方
        try {
            // NO_GRAVITY makes x and y absolute screen coordinates.
            popupWindow.showAtLocation(
                    activityWindowView,
                    Gravity.NO_GRAVITY,
                    finalX,
                    location[1] + anchorView.getHeight() + VERTICAL_GAP
            );
        } catch (WindowManager.BadTokenException e) {
            // 防止 Activity 状态变化导致的崩溃
            AgentLogger.logError("WebSettingOptionPopupWindow: showAtLocation failed: " + e.getMessage());
            // Clearing the field after a failed show lets the next call start fresh.
            popupWindow = null;
        }
    }

    /**
     * 显示在指定父视图的指定位置
     */
    public void showAtLocation(@NonNull View parent, int gravity, int x, int y) {
        // Unlike showNearAnchor, this reuses an existing window and skips the activity and decor
        // view checks.
        if (popupWindow == null) {
            popupWindow = createPopupWindow();
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * 关闭弹窗
     */
    public void dismiss() {
        // Errors from dismissing are logged rather than thrown, and the field is cleared either
        // way.
        try {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            AgentLogger.logError("WebSettingOptionPopupWindow: dismiss error: " + e.getMessage());
        }
        popupWindow = null;
    }

    /**
     * 获取 ContentView（用于外部自定义处理）
     */
    public View getContentView() {
        // The same view is reused for every window, so changes made through it persist across
        // shows.
        return contentView;
    }
}
