/*
 * The constructor inflates a full-screen focusable popup and wires both buttons, and show() places
 * it in the centre of the activity's window. Each button closes the popup before calling the
 * listener.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

/**
 * Prompt to open membership: "go open" calls next(), cancel calls close(); either dismisses it.
 */
public class VipTipPopup {

    public interface VipTipListener {
        void next();

        void close();
    }

    /**
     * Adds nothing to VipTipListener, so an implementation of either can be passed.
     */
    public interface Listener extends VipTipListener {
    }

    private final Context context;
    private final PopupWindow popupWindow;

    public VipTipPopup(Context context, VipTipListener listener) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.vip_tip_popup, null);
        // Both dimensions MATCH_PARENT, so the prompt covers the whole window.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        contentView.findViewById(R.id.vip_tip_next).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
            listener.next();
        });
        contentView.findViewById(R.id.vip_tip_close).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
            listener.close();
        });
    }

    public void show() {
        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }
}
