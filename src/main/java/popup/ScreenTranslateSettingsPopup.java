/*
 * Displays a small settings panel as system overlay windows beside a floating button. From it the
 * user picks fullscreen or region translation, opens the language picker, returns to the app or
 * closes. Each show call rebuilds everything: it inflates in a context themed from ThemeManager,
 * wires clicks, positions the panel from the button params the listener supplies, and adds a
 * transparent full-screen overlay and then the panel container. The overlay, any action button or
 * the container's callback calls hide, which removes both windows and clears the showing flag. The
 * mode field picks which mode button is highlighted.
 */
package popup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.view.PreferenceStore;

import com.evvabex.activity.utils.ThemeManager;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;

/**
 * 悬浮按钮设置弹窗
 * 包含翻译模式选择和设置
 */
public final class ScreenTranslateSettingsPopup {

    /**
     * Holds no members; the instance exists only as this static field.
     */
    public static final Companion Companion = new Companion(null);

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Wraps popupView in the panel window. It is constructed with a callback that hides the popup.
     */
    private PreferenceStore popupContainer;
    private View popupView;
    /**
     * Full-screen transparent window behind the panel; a tap on it closes the popup.
     */
    private View touchOverlay;
    /**
     * True only from the moment both windows are added until the next successful hide. show uses
     * it to toggle, and updateLanguageLabels and setMode use it to skip work while closed.
     */
    private boolean showing = false;

    private SettingsListener listener;
    private Context themeContext;
    /**
     * 0 highlights the fullscreen button and 1 the region button; other values leave both as
     * inflated.
     */
    private int mode;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Supplies the floating button and its window params. show makes the anchor VISIBLE, hide sets
     * it GONE, and the params decide where the panel opens. Either getter may return null.
     */
    public interface SettingsListener {
        void onFullscreenClick();

        void onRegionClick();

        void onLanguageClick();

        void onHomeClick();

        void onCloseClick();

        @Nullable
        View getAnchorView();

        @Nullable
        WindowManager.LayoutParams getLayoutParams();
    }

    public ScreenTranslateSettingsPopup(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
    }

    /**
     * Builds a context whose night-mode bits follow the app's theme setting, so that colors
     * resolve for the chosen mode rather than only the device's.
     */
    private Context createThemedContext() {
        ThemeManager.ThemeMode themeMode = ThemeManager.Companion.get(context).getThemeMode();

        int uiMode;
        switch (themeMode) {
            case LIGHT:
                uiMode = Configuration.UI_MODE_NIGHT_NO;
                break;
            case DARK:
                uiMode = Configuration.UI_MODE_NIGHT_YES;
                break;
            case SYSTEM:
            default:
                // SYSTEM, and any other value, keeps the night bits of the current configuration,
                // so the themed context then matches the device.
                uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                break;
        }

        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Only the night bits are replaced. For example, with DARK, a base uiMode of
        // UI_MODE_TYPE_NORMAL | UI_MODE_NIGHT_NO becomes UI_MODE_TYPE_NORMAL | UI_MODE_NIGHT_YES.
        config.uiMode = uiMode | (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);

        Context applied = context.createConfigurationContext(config);
        // The configuration context is wrapped with AppTheme, so views inflated from it get the
        // app's styles in the chosen night mode.
        return new ContextThemeWrapper(applied, R.style.AppTheme);
    }

    /**
     * 显示设置弹窗
     */
    public void show() {
        // Without overlay permission on Android 6.0 and later, nothing is shown and no state
        // changes, since the overlay windows could not be added.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && !android.provider.Settings.canDrawOverlays(context)) {
            return;
        }

        // Calling show while the popup is open acts as a toggle and closes it instead.
        if (showing) {
            hide();
            return;
        }

        try {
            // Kept in a field so that updateButtonStyles can resolve colors in the same mode
            // later.
            themeContext = createThemedContext();
            LayoutInflater inflater = LayoutInflater.from(themeContext);
            popupView = inflater.inflate(R.layout.float_button_settings_popup, null);

            // 显示悬浮按钮
            if (listener != null) {
                View anchorView = listener.getAnchorView();
                if (anchorView != null) {
                    anchorView.setVisibility(View.VISIBLE);
                }
            }
            // 设置语言显示
            TextView btnSourceLang = popupView.findViewById(R.id.tv_source_language);
            TextView btnTargetLang = popupView.findViewById(R.id.tv_target_language);
            CLanguage screenLang1 = LanguageManager.Companion.getInstance().getScreenLanguage1();
            CLanguage screenLang2 = LanguageManager.Companion.getInstance().getScreenLanguage2();
            if (btnSourceLang != null) {
                // Labels show the language abbreviations, with null shown as empty text;
                // updateLanguageLabels writes full names instead.
                btnSourceLang.setText(screenLang1.getAbbreviation() == null ? "" : screenLang1.getAbbreviation());
            }
            if (btnTargetLang != null) {
                btnTargetLang.setText(screenLang2.getAbbreviation() == null ? "" : screenLang2.getAbbreviation());
            }
            // 更新按钮样式
            updateButtonStyles();

            View languageLayout = popupView.findViewById(R.id.language_direction_layout);
            if (languageLayout != null) {
                // The language, fullscreen and region buttons notify the listener before hiding;
                // home and close hide first, then notify. Every click is also passed to Tracker
                // and logged as a named event.
                languageLayout.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    if (listener != null) {
                        listener.onLanguageClick();
                    }
                    DataTrackingUtil.trackSimpleEvent("click_screen_translate_float_language");
                    hide();
                });
            }
            // 设置点击监听器
            View fullscreenBtn = popupView.findViewById(R.id.btn_fullscreen_translate);
            if (fullscreenBtn != null) {
                fullscreenBtn.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    if (listener != null) {
                        listener.onFullscreenClick();
                    }
                    // The fullscreen and region clicks log the same event name.
                    DataTrackingUtil.trackSimpleEvent("click_screen_translate_float_mode");
                    hide();
                });
            }

            View regionBtn = popupView.findViewById(R.id.btn_region_translate);
            if (regionBtn != null) {
                regionBtn.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    if (listener != null) {
                        listener.onRegionClick();
                    }
                    DataTrackingUtil.trackSimpleEvent("click_screen_translate_float_mode");
                    hide();
                });
            }

            View homeBtn = popupView.findViewById(R.id.btn_back_to_app);
            if (homeBtn != null) {
                homeBtn.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    hide();
                    DataTrackingUtil.trackSimpleEvent("click_screen_translate_float_home");
                    if (listener != null) {
                        listener.onHomeClick();
                    }
                });
            }

            View closeBtn = popupView.findViewById(R.id.btn_close);
            if (closeBtn != null) {
                closeBtn.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    hide();
                    DataTrackingUtil.trackSimpleEvent("click_screen_translate_float_close");
                    if (listener != null) {
                        listener.onCloseClick();
                    }
                });
            }


            // 计算悬浮按钮位置，决定弹窗方向
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            WindowManager.LayoutParams btnLayoutParams = null;
            if (listener != null) {
                btnLayoutParams = listener.getLayoutParams();
            }

            // Without a listener or params, the button is treated as being at x=0, y=0.
            int btnX = btnLayoutParams != null ? btnLayoutParams.x : 0;
            int btnY = btnLayoutParams != null ? btnLayoutParams.y : 0;

            // Three dp sizes are converted to pixels: the button size, the gap between button and
            // panel, and the horizontal inset from the screen edge.
            int buttonSize = DensityUtils.dpToPx(context, 40.0F);
            int spacing = DensityUtils.dpToPx(context, 10.0F);
            int edgeSpacing = DensityUtils.dpToPx(context, 8.0F);

            // Adding screenHeight / 2 to both sides cancels out, so showBelow is true exactly when
            // btnY > 0. showRight is true when btnX is under half the width; for example, width
            // 1080 and btnX 200 gives 880 > 540.
            boolean showBelow = (btnY + screenHeight / 2) > (screenHeight / 2);
            boolean showRight = (screenWidth - btnX) > (screenWidth / 2);


            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.TRANSLUCENT;
            // FLAG_NOT_TOUCH_MODAL lets touches outside the panel pass to windows behind it, such
            // as the touch overlay.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            if (showRight) {
                // Both branches use the same inset; only the gravity edge differs. With END, x is
                // measured from the right edge; with START, from the left.
                params.gravity = Gravity.END | (showBelow ? Gravity.BOTTOM : Gravity.TOP);
                params.x = edgeSpacing;
            } else {
                params.gravity = Gravity.START | (showBelow ? Gravity.BOTTOM : Gravity.TOP);
                params.x = edgeSpacing;
            }
            // With BOTTOM gravity, y is measured up from the bottom; with TOP, down from the top.
            // For example, with screenHeight 2000, buttonSize 80 and spacing 20, btnY 300 gives
            // 1000 - 300 + 40 + 20 = 760, and btnY -300 gives 1000 + (-300) + 40 + 20 = 760 from
            // the opposite edge.
            if (showBelow) {
                params.y = screenHeight / 2 - btnY + buttonSize / 2 + spacing;
            } else {
                params.y = screenHeight / 2 + btnY + buttonSize / 2 + spacing;
            }

            layoutParams = params;


            // Combined with NOT_TOUCH_MODAL on the panel, a tap anywhere outside the panel lands
            // here and closes the popup.
            touchOverlay = new View(themeContext);
            touchOverlay.setBackgroundColor(Color.TRANSPARENT);
            touchOverlay.setOnClickListener(v -> {
                Tracker.onClick(v);
                hide();
            }); // 点击空白区域关闭弹窗

            WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams();
            overlayParams.type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            overlayParams.format = PixelFormat.TRANSLUCENT;
            // The overlay is not focusable, so it does not take key input away from the panel
            // container.
            overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            overlayParams.gravity = Gravity.TOP | Gravity.START;
            overlayParams.x = 0;
            overlayParams.y = 0;

            // The overlay is added before the container. If either addView throws, the catch below
            // removes the overlay again.
            windowManager.addView(touchOverlay, overlayParams);
            // The container's callback hides the popup and returns Unit, which its Kotlin function
            // type requires.
            popupContainer = new PreferenceStore(themeContext, () -> {
                hide();
                return Unit.INSTANCE;
            });
            popupContainer.addView(popupView);
            windowManager.addView(popupContainer, layoutParams);
            popupContainer.requestFocus();
            // Set only after both windows are added, so the catch block can tell a partial show
            // from a complete one.
            showing = true;

            Logger.d("ScreenTranslateSettings", "Settings popup shown");

        } catch (Exception e) {
            Logger.d("ScreenTranslateSettings", "Failed to show settings popup: " + e.getMessage());
            e.printStackTrace();
            // After a failed show, the overlay is removed only if it has a parent, and removal
            // errors are ignored. The reference is then cleared.
            if (!showing && touchOverlay != null && touchOverlay.getParent() != null) {
                try {
                    windowManager.removeViewImmediate(touchOverlay);
                } catch (Exception ignored) {
                }
            }
            if (!showing) {
                touchOverlay = null;
            }
        }
    }

    /**
     * 隐藏弹窗
     */
    public void hide() {
        try {

            // Does nothing when the popup is not showing, so repeated hides from several click
            // paths are harmless.
            if (showing) {

                // 隐藏悬浮按钮
                if (listener != null) {
                    View anchorView = listener.getAnchorView();
                    if (anchorView != null) {
                        anchorView.setVisibility(View.GONE);
                    }
                }

                // 移除弹窗容器
                if (popupContainer != null && popupContainer.isAttachedToWindow()) {
                    windowManager.removeView(popupContainer);
                }
                popupContainer = null;
                popupView = null;

                // 移除触摸区域遮罩
                if (touchOverlay != null && touchOverlay.isAttachedToWindow()) {
                    windowManager.removeView(touchOverlay);
                }
                touchOverlay = null;
                showing = false;

                Logger.d("ScreenTranslateSettings", "Settings popup hidden");
            }
        } catch (Exception e) {
            Logger.d("ScreenTranslateSettings", "Failed to hide settings popup: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 更新语言标签文本
     */
    public void updateLanguageLabels() {
        // Only changes an open popup; a later show reads the languages again anyway.
        if (!showing)
            return;

        TextView btnSourceLang = popupView != null
                ? popupView.findViewById(R.id.tv_source_language)
                : null;
        TextView btnTargetLang = popupView != null
                ? popupView.findViewById(R.id.tv_target_language)
                : null;
        CLanguage screenLang1 = LanguageManager.Companion.getInstance().getScreenLanguage1();
        CLanguage screenLang2 = LanguageManager.Companion.getInstance().getScreenLanguage2();
        if (btnSourceLang != null) {
            btnSourceLang.setText(screenLang1.getLanguage_name() == null ? "" : screenLang1.getLanguage_name());
        }
        if (btnTargetLang != null) {
            btnTargetLang.setText(screenLang2.getLanguage_name() == null ? "" : screenLang2.getLanguage_name());
        }
    }

    /**
     * 更新按钮样式（选中/未选中状态）
     */
    private void updateButtonStyles() {
        TextView fullscreenBtn = popupView != null
                ? popupView.findViewById(R.id.btn_fullscreen_translate)
                : null;
        TextView regionBtn = popupView != null
                ? popupView.findViewById(R.id.btn_region_translate)
                : null;

        // Falls back to the constructor context when show has not yet created the themed one.
        Context styleContext = themeContext != null ? themeContext : context;
        int selectedTextColor = ContextCompat.getColor(styleContext, R.color.white);
        int normalTextColor = ContextCompat.getColor(styleContext, R.color.web_popwindow_title);

        // The selected button gets white text, the green rounded background and the selected icon.
        // The other gets the title color, no background (resource 0) and the unselected icon.
        switch (mode) {
            case 1:
                // 区域模式选中，全屏模式未选中
                if (fullscreenBtn != null) {
                    fullscreenBtn.setTextColor(normalTextColor);
                    fullscreenBtn.setBackgroundResource(0); // 透明背景
                    fullscreenBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fullscreen_unselect, 0, 0, 0);
                }
                if (regionBtn != null) {
                    regionBtn.setTextColor(selectedTextColor);
                    regionBtn.setBackgroundResource(R.drawable.green_radius10_but);
                    regionBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_regionscreen_select, 0, 0, 0);
                }
                break;
            case 0:
                // 全屏模式选中，区域模式未选中
                if (regionBtn != null) {
                    regionBtn.setTextColor(normalTextColor);
                    regionBtn.setBackgroundResource(0); // 透明背景
                    regionBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_regionscreen_unselect, 0, 0, 0);
                }
                if (fullscreenBtn != null) {
                    fullscreenBtn.setTextColor(selectedTextColor);
                    fullscreenBtn.setBackgroundResource(R.drawable.green_radius10_but);
                    fullscreenBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fullscreen_select, 0, 0, 0);
                }
                break;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * While the popup is hidden only the field changes; show applies it later through
     * updateButtonStyles.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // 如果弹窗正在显示，更新按钮样式
        if (showing) {
            updateButtonStyles();
        }
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    };

    /**
     * Exposes View.GONE under the popup's own name.
     */
    public static final int VISIBILITY_GONE = View.GONE;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
