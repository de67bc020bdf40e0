/*
 * Wraps an Android PopupWindow for subclasses that supply a layout, wire it in initView and tune
 * size, gravity, animation and dimming through overridable getters. The content view is inflated
 * once in the constructor, while createPopupWindow builds a new PopupWindow for each show. Showing
 * posts to the anchor's queue, checks the activity again, dims the activity window and calls
 * onShown. Closing, whether through dismiss or an outside tap, restores the alpha, cancels
 * coroutines started in getScope and calls onDismiss. Only an Activity context can show the popup.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.Logger;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

/**
 * BasePopupWindow - 通用的弹窗封装类
 * 
 * 提供统一的 PopupWindow 构建逻辑，支持：
 * - 从布局资源创建内容视图
 * - 统一的视图初始化回调
 * - 可配置的尺寸、重力、动画等属性
 * - 透明背景默认值
 * 
 * 子类需要实现 initView() 方法来设置UI交互逻辑
 */
public abstract class BasePopupWindow {

    private final Context context;
    private final int layoutRes;
    private final View contentView;

    public static final int VERTICAL_GAP = 8;

    private PopupWindow popupWindow;

    /**
     * 协程作用域，用于管理Popup内部的异步任务
     * 在Popup dismiss时会自动取消所有未完成的协程
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(
            SupervisorKt.SupervisorJob(null)
                    .plus(Dispatchers.getMain())
    );


    public BasePopupWindow(@NonNull Context context, @LayoutRes int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
        // initView runs from this constructor, before any subclass field initialisers or
        // constructor body, so an override cannot rely on subclass fields yet.
        this.contentView = LayoutInflater.from(context).inflate(layoutRes, null);

        // 调用子类实现的初始化方法
        initView(contentView);
    }

    /**
     * 子类必须实现此方法来初始化视图和交互逻辑
     * @param contentView PopupWindow 的内容视图
     */
    protected abstract void initView(@NonNull View contentView);

    /**
     * 创建 PopupWindow 实例
     */
    private PopupWindow createPopupWindow() {
        // The same contentView goes into each new window; performShow only gets here when
        // isShowing is false, so any earlier window holding it is no longer shown.
        PopupWindow popupWindow = new PopupWindow(
                contentView,
                getWidth(),
                getHeight(),
                isFocusable()
        );

        popupWindow.setOutsideTouchable(isOutsideTouchable());
        popupWindow.setAnimationStyle(getAnimationStyle());

        // 透明背景，让布局文件的圆角背景生效
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 弹窗消失时清理
        popupWindow.setOnDismissListener(() -> {
            resetWindowAlpha();
            
            // 关闭弹窗时，取消所有正在运行的协程
            try {
                // cancelChildren, unlike cancelling the scope itself, leaves the SupervisorJob
                // active, so the same scope can launch work again after the next show.
                JobKt.cancelChildren(scope.getCoroutineContext(), null);
            } catch (Exception ignored) {
            }
            
            // 调用子类清理回调
            onDismiss();
        });

        return popupWindow;
    }

    /**
     * 恢复窗口透明度
     */
    private void resetWindowAlpha() {
        if (isDimEnabled()) {
            setWindowAlpha(1.0f);
        }
    }

    /**
     * 设置窗口透明度（背景变暗效果）
     */
    private void setWindowAlpha(float alpha) {
        try {
            // A non-Activity context has no window to change, so alpha changes are skipped without
            // a log entry.
            Activity activity = (context instanceof Activity) ? (Activity) context : null;
            if (activity == null) {
                return;
            }

            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // Sets the alpha of the whole activity window; the default 0.5 from getDimAmount makes
            // it half transparent until resetWindowAlpha puts 1.0 back.
            lp.alpha = alpha;
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            Logger.e("BasePopupWindow", "setWindowAlpha: error, " + e.getMessage());
        }
    }

    /**
     * 显示弹窗（在默认位置）
     */
    public void show() {
        // A null anchor makes show fall back to the activity's decor view.
        show(null);
    }

    /**
     * 显示弹窗在指定视图下方
     */
    public final void show(@Nullable View anchorView) {
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (activity == null) {
            Logger.e("BasePopupWindow", "show: context is not an Activity, cannot show popup");
            return;
        }

        // 检查 Activity 状态，避免无效显示
        if (activity.isFinishing() || activity.isDestroyed()) {
            Logger.d("BasePopupWindow", "show: activity is finishing or destroyed, skip showing");
            return;
        }

        // 防止重复显示
        if (isShowing()) {
            Logger.d("BasePopupWindow", "show: popup is already showing, skip");
            return;
        }

        // 确定锚点视图
        if (anchorView == null) {
            anchorView = activity.getWindow().getDecorView();
        }

        // 确保 View 已附着到 Window
        View finalAnchorView = anchorView;
        Activity finalActivity = activity;
        // Posting defers the show until the anchor's message queue runs, by which point the view
        // is attached to its window.
        finalAnchorView.post(() -> performShow(finalActivity, BasePopupWindow.this, finalAnchorView));
    }

    /**
     * 执行显示操作
     */
    private void performShow(Activity activity, BasePopupWindow basePopupWindow, View anchorView) {
        try {
            // The activity may have finished, or another show may have completed, between posting
            // and running, so the checks from show are repeated here.
            if (!activity.isFinishing() && !activity.isDestroyed() && !isShowing()) {
                popupWindow = createPopupWindow();

                // Dimming happens before showAtLocation, and the dismiss listener set in
                // createPopupWindow undoes it.
                if (isDimEnabled()) {
                    setWindowAlpha(getDimAmount());
                }

                if (popupWindow != null) {
                    popupWindow.showAtLocation(anchorView, getGravity(), 0, 0);
                }

                // 调用子类显示回调
                onShown();
            }
        } catch (Exception e) {
            Logger.e("BasePopupWindow", "show: failed to show popup, " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 关闭弹窗
     */
    public final void dismiss() {
        try {
            // Steps run in order: onDismiss, coroutine cancellation, alpha reset, then the
            // window's own dismiss, each guarded so one failure does not block the rest.
            onDismiss();

        } catch (Exception e) {
            Logger.e("BasePopupWindow", "dismiss: onDismiss callback error, " + e.getMessage());
        }

        try {
            JobKt.cancelChildren(scope.getCoroutineContext(), null);
        } catch (Exception ignored) {
        }


        resetWindowAlpha();

        try {
            if (popupWindow != null) {
                // This also fires the dismiss listener from createPopupWindow, so that listener's
                // steps run after the ones above.
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            Logger.e("BasePopupWindow", "dismiss: failed to dismiss popup, " + e.getMessage());
        }

        // Clearing the field makes isShowing false and forces a fresh PopupWindow on the next
        // show.
        popupWindow = null;
    }

    /**
     * 判断弹窗是否正在显示
     */
    public final boolean isShowing() {
        // False before the first show and after dismiss, since popupWindow is null then.
        return popupWindow != null && popupWindow.isShowing();
    }

    // ==================== 可配置属性（子类可重写） ====================

    /**
     * 获取弹窗宽度
     */
    protected int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * 获取弹窗高度
     */
    protected int getHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 获取位置重力
     */
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    /**
     * 获取动画样式
     */
    protected int getAnimationStyle() {
        return R.style.popup_anim;
    }

    /**
     * 是否启用背景变暗
     */
    protected boolean isDimEnabled() {
        // Returning false skips both the dim in performShow and the reset in resetWindowAlpha.
        return true;
    }

    /**
     * 背景变暗透明度（0.0 ~ 1.0）
     */
    protected float getDimAmount() {
        // Used as the activity window's alpha while the popup is shown, so lower values make that
        // window more transparent.
        return 0.5f;
    }

    /**
     * 是否允许点击外部关闭
     */
    protected boolean isOutsideTouchable() {
        return true;
    }

    /**
     * 是否获取焦点
     */
    protected boolean isFocusable() {
        return true;
    }

    // ==================== 生命周期回调 ====================

    /**
     * 弹窗显示后调用（子类可重写）
     */
    protected void onShown() {}

    /**
     * 弹窗关闭时调用（子类可重写）
     */
    protected void onDismiss() {}

    /**
     * 获取内容视图（供子类内部使用）
     */
    protected final View getContentView() {
        return contentView;
    }

    /**
     * 获取Context（供子类内部使用）
     */
    protected final Context getContext() {
        return context;
    }
    /**
     * Jobs launched here run on the main dispatcher and are cancelled when the popup closes;
     * because of the SupervisorJob, a failing child does not cancel its siblings.
     */
    protected final CoroutineScope getScope() {
        return scope;
    }
}
