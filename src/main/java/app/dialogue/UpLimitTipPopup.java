/*
 * Shows a tip popup as soon as it is constructed, placed at the top of the activity's window and
 * reporting its dismissal to the supplied DismissListener. No show method exists, so creating an
 * instance is what displays it. A dismissal, such as a touch outside the window, passes through a
 * static helper to the listener.
 */
package app.dialogue;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ScreenUtils;

public final class UpLimitTipPopup {
    private Activity activity;
    /**
     * Called on every dismissal; it must be non-null, because onDismiss calls it directly.
     */
    private final DismissListener dismissListener;
    private View contentView;
    private PopupWindow popupWindow;

    public UpLimitTipPopup(Activity activity, DismissListener onEventListener) {
        this.dismissListener = onEventListener;
        this.activity = activity;
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.file_tran_up_limit_tip,null);
        // The width leaves 28 dp of margin: on a 1080 px screen at density 3 that is 84 px, giving
        // 996 px.
        this.popupWindow = new PopupWindow(this.contentView,ScreenUtils.getScreenWidth(this.activity)- DensityUtils.dp2px(this.activity,28.0f),ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setFocusable(true);
            this.popupWindow.setAnimationStyle(R.style.popup_anim);
            this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    UpLimitTipPopup.onDismiss(UpLimitTipPopup.this);
                }
            });
            // Uses Gravity.TOP against the decor view, offset 15dp upward. Failures
            // here, such as a window that cannot be attached, are only printed.
            this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.TOP, 0, -DensityUtils.dp2px(this.activity,15.0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void onDismiss(UpLimitTipPopup upLimitTipPopup) {
        upLimitTipPopup.dismissListener.dismiss();
    }

    public interface DismissListener {
        void dismiss();
    }
}
