/*
 * Colours the status and navigation bars and sets their icon brightness for an Activity's window.
 * applyStatusBarColor is the main path: it makes the status bar transparent with the layout drawn
 * beneath it, sets dark status-bar icons unless the dark_mode_judge string is "1", then paints the
 * status bar and the navigation bar with the same colour resource. The order matters because
 * setLightNavigationBar replaces all system UI visibility flags, while applyNavigationBarColor
 * afterwards edits the current flags in place.
 */
package com.evvabex.activity.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evvabex.activity.R;

import androidx.core.content.ContextCompat;

public abstract class StatusBarUtil {

    /**
     * 设置状态栏背景色
     *
     * @param activity Activity
     * @param resId    资源ID
     */
    public static void setStatusBarColorRes(Activity activity, int resId) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, resId));
    }

    /**
     * 设置状态栏颜色(颜色值，以#开头)
     *
     * @param activity Activity
     * @param color    设置颜色值
     */
    public static void setStatusBarColorHex(Activity activity, String color) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one missing the leading '#' or an unknown colour name.
        window.setStatusBarColor(Color.parseColor(color));
    }

    /**
     * 设置透明状态栏，布局延伸到状态栏下方
     *
     * @param activity Activity
     */
    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Replaces the whole visibility bitmask, dropping any icon-brightness flags set earlier on
        // this window.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }


    /**
     * 设置浅色状态栏（深色图标），布局延伸到状态栏下方
     *
     * @param activity Activity
     */
    public static int setLightNavigationBar(Activity activity) {
        // Overwrites every system UI flag with light status-bar icons plus fullscreen layout,
        // which drops the LAYOUT_STABLE flag set by setTranslucentStatusBar. It returns the
        // constant 3 whatever the input, and applyStatusBarColor ignores that value.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return 3;
    }

    /**
     * 设置导航栏背景色
     * 导航栏图标颜色跟随深浅色主题
     *
     * @param activity Activity
     * @param resId    资源ID
     */
    public static void applyNavigationBarColor(Activity activity, int resId) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int color = ContextCompat.getColor(activity, resId);
        window.setNavigationBarColor(color);
        // On API 28 and later the divider line takes the same colour. On API 29 and later contrast
        // enforcement is turned off, so the system keeps the chosen colour instead of applying its
        // own contrast scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        // 导航栏图标跟随深浅色主题（与状态栏逻辑一致）
        boolean isDarkMode = TextUtils.equals(activity.getString(R.string.dark_mode_judge), "1");
        View decorView = window.getDecorView();
        if (decorView == null) {
            Logger.d("StatusBarUtil", "applyNavigationBarColor skip icon flags, decorView is null");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Read-modify-write keeps the flags set earlier and toggles only LIGHT_NAVIGATION_BAR:
            // it is set for the light theme (dark icons) and cleared in dark mode. Below API 26
            // the icons are left unchanged.
            int uiVisibility = decorView.getSystemUiVisibility();
            if (!isDarkMode) {
                uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decorView.setSystemUiVisibility(uiVisibility);
        }

        Logger.d("StatusBarUtil", "applyNavigationBarColor colorId=" + resId + ", isDarkMode=" + isDarkMode);
    }

    /**
     * 恢复状态栏和导航栏为默认背景
     *
     * @param activity Activity
     */
    public static void setDefaultStatusBar(Activity activity) {
        // Uses page_bg for both bars through applyStatusBarColor; setDefaultNavigationBar does
        // exactly the same.
        applyStatusBarColor(activity, R.color.page_bg);
    }

    public static void setLightNavigationBarIcons(Activity activity) {
        // Below API 26 this does nothing. Otherwise it replaces all flags, so status and
        // navigation icons turn dark and LAYOUT_STABLE is dropped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
        }
    }

    /**
     * 恢复导航栏为默认背景
     *
     * @param activity Activity
     */
    public static void setDefaultNavigationBar(Activity activity) {
        applyStatusBarColor(activity, R.color.page_bg);
    }

    /**
     * 将状态栏和导航栏颜色设置为同一个颜色
     * 使状态栏和导航栏看起来融为一体
     *
     * @param activity Activity
     * @param resId    资源ID，用于设置状态栏和导航栏的颜色
     */
    public static void applyStatusBarColor(Activity activity, int resId) {
        if (activity == null) {
            return;
        }
        setTranslucentStatusBar(activity);
        boolean isDarkMode = TextUtils.equals(activity.getString(R.string.dark_mode_judge), "1");
//        设置状态栏图标颜色（白天黑色，夜晚白色）
        if (!isDarkMode){
            setLightNavigationBar(activity);
        }
        setStatusBarColorRes(activity, resId);
        applyNavigationBarColor(activity, resId);
    }
}
