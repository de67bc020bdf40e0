/*
 * Shows a full-screen, focusable popup that displays a share code and copies it to the clipboard
 * as soon as it is built. All the work happens in the constructor: it inflates and configures the
 * window, fills in the code, copies it, makes three tappable views dismiss the popup, and then
 * shows it centered on the activity's decor view.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;

import kotlin.jvm.internal.Intrinsics;

public final class ShareCodePopup {
    private final Activity activity;
    private PopupWindow popupWindow;
    private View contentView;
    private final String shareCode;

    public ShareCodePopup(Activity activity, String share_code) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(share_code, "share_code");
        this.activity = activity;
        this.shareCode = share_code;
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.glossary_share_code_popwindow, null);
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With a background drawable set, PopupWindow also dismisses on touches outside its
        // content.
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setAnimationStyle(R.style.popup_anim);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setFocusable(true);
        TextView shareCodeView = (TextView)this.contentView.findViewById(R.id.share_code);
        shareCodeView.setText(share_code);
        // The copy happens on construction, before the user taps anything.
        KeyboardUtils2.copyToClipboard(activity, share_code);
        ((ConstraintLayout)this.contentView.findViewById(R.id.share_layout)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            this.popupWindow.dismiss();
        });

        ((ImageView)this.contentView.findViewById(R.id.close)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            this.popupWindow.dismiss();

        });

        ((TextView)this.contentView.findViewById(R.id.share_bt)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            this.popupWindow.dismiss();
        });
        ((TextView)this.contentView.findViewById(R.id.share_bt)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            this.popupWindow.dismiss();
        });


        // The popup is shown immediately, so constructing the object is enough to display it.
        this.popupWindow.showAtLocation(
                activity.getWindow().getDecorView(),
                Gravity.CENTER,
                0,
                0
        );
    }
}
