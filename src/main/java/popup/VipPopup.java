/*
 * Shows a full-screen popup, centred over the activity, with a confirm text and a cancel button.
 * The popup is shown as soon as it is constructed. Tapping the description text runs the optional
 * onConfirm function and then dismisses the popup. Tapping cancel only dismisses it.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.functions.Function0;

public final class VipPopup {
    private final Activity activity;
    private Function0 onConfirm;
    private TextView descText;
    private TextView cancelButton;
    private Activity hostActivity;
    private PopupWindow popupWindow;
    private final View contentView;

    public VipPopup(Activity activity, Function0 onConfirm) {
        this.activity = activity;
        this.onConfirm = onConfirm;
        this.hostActivity = activity;
        this.popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View inflated = LayoutInflater.from(hostActivity)
                .inflate(R.layout.web_image_translate_vip_window, null);
        contentView = inflated;

        try {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);

            descText = (TextView) contentView.findViewById(R.id.desc_text);
            // Each view is null-checked, so a layout lacking either id simply leaves that action
            // unwired instead of failing.
            if (descText != null) {
                descText.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    // onConfirm may be null, in which case the tap just closes the popup. The
                    // callback runs before the dismissal.
                    Function0 callback = VipPopup.this.onConfirm;
                    if (callback != null) {
                        callback.invoke();
                    }
                    VipPopup.this.popupWindow.dismiss();
                });
            }

            cancelButton = (TextView) contentView.findViewById(R.id.cancel_button);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    VipPopup.this.popupWindow.dismiss();
                });
            }

            popupWindow.showAtLocation(
                    activity.getWindow().getDecorView(),
                    android.view.Gravity.CENTER,
                    0,
                    0
            );
        } catch (Exception e) {
            // Exceptions thrown during setup or showing are printed and swallowed, so the
            // constructor returns normally even if the popup never appears.
            e.printStackTrace();
        }
    }
}
