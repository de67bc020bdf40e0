/*
 * Base for popups with a cancel and a confirm button that share the card_pop_window_double_button
 * layout, with applyButtonStyle switching between two colour schemes.
 */
package com.evvabex.activity.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.ResourceUtils;

/**
 * 抽象类：双按钮结构弹窗基类
 * <p>
 * 用于处理cancel和confirm两个按钮的公共UI和逻辑。
 */
public abstract class DoubleButtonPopupWindow extends BasePopup {
    public DoubleButtonPopupWindow(@NonNull Context mContext) {
        super(mContext, R.layout.card_pop_window_double_button);
    }

    /**
     * 应用按钮样式（颜色和背景）
     */
    protected final void applyButtonStyle(boolean isWebTheme, @NonNull Context context) {
        // Looks the buttons up on every call, so it can be run again at each show to switch
        // themes.
        TextView cancelText = getContentView().findViewById(R.id.cancel);
        TextView confirmText = getContentView().findViewById(R.id.confirm);

        // Cancel looks the same in both themes and only confirm changes: translucent with the
        // title colour for the web theme, otherwise white text on a green background.
        cancelText.setBackgroundResource(R.drawable.translucent14_bt_bg_r6);
        if (isWebTheme) {
            cancelText.setTextColor(ResourceUtils.resolveColor(context, R.color.card_window_tips_web));
            confirmText.setTextColor(ResourceUtils.resolveColor(context, R.color.card_window_title_web));
            confirmText.setBackgroundResource(R.drawable.translucent14_bt_bg_r6);
        } else {
            cancelText.setTextColor(ResourceUtils.resolveColor(context, R.color.card_window_tips_web));
            confirmText.setTextColor(Color.WHITE);
            confirmText.setBackgroundResource(R.drawable.green_radius6_but);
        }
    }
}
