/*
 * Shows a small floating menu of copy, share, delete and replay actions next to an anchor view,
 * and forwards each tap to a HorizontalMenuListener. The constructor inflates and measures the
 * content once, and showAtAnchor reuses those cached sizes to place the window. setListener must
 * be called before any button is tapped, because onClick calls the listener directly.
 */
package app.dialogue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public class HorizontalItemPopup implements View.OnClickListener {
    private Context context;
    private PopupWindow popupWindow;
    private HorizontalMenuListener listener = null;
    /**
     * Measured once in the constructor. The layout is never swapped, so these sizes stay valid for
     * every show.
     */
    private int popupWidth, popupHeight;
    private View contentView;

    public HorizontalItemPopup(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.horizontal_item_pop_window, null);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setOutsideTouchable(true);
        // A non-null background, together with outside-touchable, lets a touch outside the window
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        contentView.findViewById(R.id.item_pop_copy).setOnClickListener(this);
        contentView.findViewById(R.id.item_pop_share).setOnClickListener(this);
        contentView.findViewById(R.id.item_pop_delete).setOnClickListener(this);
        contentView.findViewById(R.id.item_pop_replay).setOnClickListener(this);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWidth = contentView.getMeasuredWidth();
        popupHeight = contentView.getMeasuredHeight();
    }

    public void hide() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setListener(HorizontalMenuListener listener) {
        this.listener = listener;
    }

    /**
     * x is offset by half the size difference: an anchor 300 px wide with a 200 px popup gives
     * left + 50. When the anchor's top is further down than the popup's height, the popup's top is
     * placed at the anchor's top. Otherwise it is pushed down by the popup height: an anchor at 80
     * with a popup height of 120 gives 200.
     */
    public void showAtAnchor(View parent, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if (location[1] > popupHeight) {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                    location[0] + Math.abs(anchor.getWidth() - popupWidth) / 2,
                    location[1]);
        } else {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                    location[0] + Math.abs(anchor.getWidth() - popupWidth) / 2,
                    location[1] + popupHeight);
        }
    }

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.item_pop_copy:
                listener.onCopy();
                break;
            case R.id.item_pop_replay:
                listener.onReplay();
                break;
            case R.id.item_pop_share:
                listener.onShare();
                break;
            case R.id.item_pop_delete:
                listener.onDelete();
                break;
        }
    }

    /**
     * Callers subclass this and must implement all four actions.
     */
    public static abstract class HorizontalMenuListener {
        public abstract void onCopy();
        public abstract void onReplay();
        public abstract void onShare();
        public abstract void onDelete();
    }
}
