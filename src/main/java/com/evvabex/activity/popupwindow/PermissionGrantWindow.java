/*
 * Runs a two-step permission flow in a popup: a tap on the set button asks the host, through
 * PermissionGrantListener, for the overlay permission first and then for screen capture (media
 * projection). The host reports back through onOverlayPermissionResult, refreshPermissionStatus
 * and onMediaProjectionResult. awaitingOverlayResult remembers that an overlay request is
 * outstanding, so a later refresh can move on to the capture request by itself. Only a successful
 * capture result is handed to the listener, after which the window closes. In info-only mode the
 * same layout is shown, but the button just closes the window.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.Logger;

import popup.PermissionTipPopup;

import browser.BrowserRouter;

/**
 * 权限授予窗口
 * 显示悬浮窗权限示例动画，点击设置按钮依次请求悬浮窗权限和录屏权限
 */
public final class PermissionGrantWindow extends BasePopupWindow {

    private static final String TAG = "PermissionGrantWindow";

    /**
     * Host-side callbacks. The window never requests permissions itself, so every step after a tap
     * depends on the host calling back into the public methods below.
     */
    private final PermissionGrantListener listener;
    private final boolean infoOnly; // 仅说明模式：不请求权限，按钮仅关闭窗口
    private ImageView overlayExampleImage;
    private ImageView overlayInfoButton;
    private TextView permissionButton;
    /**
     * Set only when handleSetPermissionClick sends an overlay request. It is cleared by either
     * result path and on dismiss, so refreshPermissionStatus sends the capture request at most
     * once per overlay request.
     */
    private boolean awaitingOverlayResult = false;

    public interface PermissionGrantListener {
        /** 所有权限获取完成，传递媒体投影结果给外部 */
        void onMediaProjectionResult(int resultCode, Intent data);
        /** 请求悬浮窗权限 */
        void requestOverlayPermission();
        /** 请求录屏权限 */
        void requestMediaProjection();
        /** 窗口被关闭 */
        void onDismiss();
    }

    public PermissionGrantWindow(@NonNull Context context, @NonNull PermissionGrantListener listener, boolean infoOnly) {
        super(context, R.layout.permission_grant_window);
        this.listener = listener;
        this.infoOnly = infoOnly;
    }

    /**
     * Finds the views and wires the close and info buttons. The set-permission button's click
     * handler is attached in onShown rather than here.
     */
    @Override
    protected void initView(@NonNull View contentView) {
        // 关闭按钮
        View closeButton = contentView.findViewById(R.id.btn_close);
        // Each lookup is null-checked, so a layout without that id still opens.
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                Logger.d(TAG, "Close button clicked");
                dismiss();
            });
        }

        // 设置权限按钮
        permissionButton = contentView.findViewById(R.id.btn_set_permission);

        // 悬浮窗权限说明按钮（显示权限描述弹窗）
        overlayInfoButton = contentView.findViewById(R.id.btn_overlay_info);
        if (overlayInfoButton != null) {
            overlayInfoButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                Logger.d(TAG, "Overlay info button clicked");
                showPermissionDescription();
            });
        }

        // 显示权限示例动画
        overlayExampleImage = contentView.findViewById(R.id.overlay_example_image);
        loadAnimatedImage(overlayExampleImage, R.drawable.screen_translate_permission);

        // 根据当前权限状态更新按钮状态
        updateButtons();
    }

    /**
     * 根据悬浮窗是否已授权，更新「功能说明」按钮的图标和可点击状态，再按模式设置「设置权限」按钮文字。
     * - 悬浮窗已授权：说明按钮显示 checked 图标（不可点击）
     * - 悬浮窗未授权：说明按钮显示 info 图标（可点击查看说明）
     */
    private void updateButtons() {
        boolean overlayGranted = isOverlayGranted();
        updateOverlayState(overlayGranted);
        // Runs after updateOverlayState, so the label left on the button follows the mode: got_it
        // in info-only mode, permission_set_btn otherwise.
        updateSetButtonText();
    }

    private void updateSetButtonText() {
        if (infoOnly) {
            if (permissionButton != null) {
                permissionButton.setText(R.string.got_it);
            }
        } else {
            if (permissionButton != null) {
                permissionButton.setText(getContext().getString(R.string.permission_set_btn));
            }
        }
    }

    /**
     * A granted overlay leaves the info button unclickable, so showPermissionDescription can only
     * be reached while the permission is missing.
     */
    private void updateOverlayState(boolean overlayGranted) {
        if (overlayGranted) {
            if (overlayInfoButton != null) {
                overlayInfoButton.setImageResource(R.drawable.baseline_checked_circle);
            }
            if (overlayInfoButton != null) {
                overlayInfoButton.setClickable(false);
            }
            if (permissionButton != null) {
                permissionButton.setText(R.string.confirm);
            }
        } else {
            if (overlayInfoButton != null) {
                overlayInfoButton.setImageResource(R.drawable.ic_permission_info);
            }
            if (overlayInfoButton != null) {
                overlayInfoButton.setClickable(true);
            }
            if (permissionButton != null) {
                permissionButton.setText(R.string.permission_set_btn);
            }
        }
    }

    /**
     * Refreshes the button state on every show, since the permission can change in system settings
     * while the window is hidden. It then rebinds the button; info-only mode returns early with a
     * plain close action.
     */
    @Override
    protected void onShown() {
        // 刷新按钮状态
        updateButtons();
        if (infoOnly) {
            // 仅说明模式：点击按钮仅关闭窗口
            if (permissionButton != null) {
                permissionButton.setText(R.string.got_it);
            }
            if (permissionButton != null) {
                permissionButton.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    Logger.d(TAG, "Info only mode: dismiss button clicked");
                    dismiss();
                });
            }
            return;
        }
        if (permissionButton != null) {
            permissionButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                Logger.d(TAG, "Set permission button clicked");
                handleSetPermissionClick();
            });
        }
    }

    /**
     * 处理设置权限按钮点击：未授权悬浮窗时先请求悬浮窗权限，已授权则请求录屏权限
     */
    private void handleSetPermissionClick() {
        boolean overlayGranted = isOverlayGranted();
        Logger.d(TAG, "handleSetPermissionClick: overlayGranted=" + overlayGranted);

        if (!overlayGranted) {
            // The flag is set before calling out, so a result or refresh arriving during the call
            // already sees it.
            awaitingOverlayResult = true;
            Logger.d(TAG, "Requesting overlay permission via listener");
            listener.requestOverlayPermission();
        } else {
            // 悬浮窗已授权，直接请求媒体投影
            Logger.d(TAG, "Overlay granted, requesting MediaProjection via listener");
            // With the overlay already granted the flag stays false, and the capture result comes
            // back through onMediaProjectionResult.
            listener.requestMediaProjection();
        }
    }

    /**
     * 检查悬浮窗权限是否已获取
     */
    private boolean isOverlayGranted() {
        return Settings.canDrawOverlays(getContext());
    }

    /**
     * 加载动画图片
     * 使用 Glide 库来加载动画
     */
    private void loadAnimatedImage(ImageView imageView, int resourceId) {
        // A missing image view skips loading instead of failing.
        if (imageView == null) {
            return;
        }

        // Load failures are caught and logged, leaving the image empty while the rest of the
        // window keeps working.
        try {
            // 使用 Glide 加载动画
            Glide.with(getContext())
                    .load(resourceId)
                    .apply(BrowserRouter.defaultOptions())
                    .into(imageView);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to load animated WebP with Glide: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 显示悬浮窗权限说明弹窗
     */
    private void showPermissionDescription() {
        // The description popup needs an Activity; with any other context the tap does nothing.
        Activity activity = (getContext() instanceof Activity) ? (Activity) getContext() : null;
        if (activity == null) return;
        String desc = getContext().getString(R.string.permission_overlay_desc);
        try {
            // The popup instance is not kept; constructing it is the only call made here.
            new PermissionTipPopup(activity, desc);
            Logger.d(TAG, "Showed permission description window");
        } catch (Exception e) {
            Logger.e(TAG, "Failed to show permission description: " + e.getMessage());
        }
    }

    /**
     * 由外部传递悬浮窗权限结果
     */
    public void onOverlayPermissionResult(boolean granted) {
        // The flag is cleared first, so a following refreshPermissionStatus does not request
        // capture a second time.
        awaitingOverlayResult = false;
        updateButtons();
        Logger.d(TAG, "onOverlayPermissionResult: granted=" + granted);
        if (granted) {
            Logger.d(TAG, "Overlay granted, auto-requesting MediaProjection");
            listener.requestMediaProjection();
        } else {
            // On denial the window stays open, so the user can tap again.
            Toast.makeText(getContext(), getContext().getString(R.string.screen_translate_overlay_permission_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 由外部传递录屏权限结果
     */
    public void onMediaProjectionResult(int resultCode, Intent data) {
        Logger.d(TAG, "onMediaProjectionResult: resultCode=" + resultCode + ", data=" + data);
        // Both RESULT_OK and non-null data are required. A cancelled prompt returns a different
        // code and leaves the window open behind a toast.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            Logger.d(TAG, "All permissions granted, notifying listener");
            listener.onMediaProjectionResult(resultCode, data);
            // The result is forwarded before the window is dismissed.
            dismiss();
        } else {
            Logger.d(TAG, "MediaProjection permission denied");
            Toast.makeText(getContext(), getContext().getString(R.string.screen_translate_projection_permission_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 刷新权限状态
     * 若正在等待悬浮窗授权结果且已获得授权，自动请求录屏权限
     */
    public void refreshPermissionStatus() {
        // Redraws the buttons, then sends the capture request only when an overlay request is
        // outstanding and the permission is now granted. Without a pending request, a refresh
        // changes nothing else.
        updateButtons();
        if (awaitingOverlayResult && isOverlayGranted()) {
            awaitingOverlayResult = false;
            Logger.d(TAG, "refreshPermissionStatus: overlay granted after waiting, auto-requesting MediaProjection");
            listener.requestMediaProjection();
        }
    }

    @Override
    protected void onDismiss() {
        Logger.d(TAG, "Permission grant window dismissed");
        // Clearing the flag keeps a later refresh from starting a capture request for a closed
        // window.
        awaitingOverlayResult = false;
        listener.onDismiss();
    }
}
