/*
 * Shows a full-screen popup with a permission explanation text over an activity, and closes it on
 * a tap anywhere on its root layout or through dismiss(). Showing and dismissing are both posted
 * with delays on the decor view, and showing is skipped if the activity is finishing or destroyed
 * by then.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

/**
 * 权限提示弹出窗
 */
public final class PermissionTipPopup {

    private final Activity activity;
    private View contentView;
    private PopupWindow popupWindow;

    public PermissionTipPopup(Activity activity, String tips) {
        this.activity = activity;
        contentView = LayoutInflater.from(activity)
                .inflate(R.layout.permission_des_popwindow, null);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // With clipping off, the window may extend past the screen bounds, such as under the
        // status bar.
        popupWindow.setClippingEnabled(false);

        contentView.findViewById(R.id.permission_window_layout).setOnClickListener(view -> {
            Tracker.onClick(view);
            popupWindow.dismiss();
        });

        ((TextView) contentView.findViewById(R.id.mode_des)).setText(tips);

        activity.getWindow().getDecorView().postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        }, 100L);
    }

    public final void dismiss() {
        // Posted 150ms out, so a dismiss called right after the constructor still runs after the
        // show that was posted 100ms out.
        activity.getWindow().getDecorView().postDelayed(() -> popupWindow.dismiss(), 150L);
    }
}
