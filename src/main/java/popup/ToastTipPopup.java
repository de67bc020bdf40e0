/*
 * Shows a text tip in a full-screen, focusable popup over an Activity's decor view with a
 * translucent dark backdrop, closing when the user touches outside the tip's vertical band. Each
 * showTip builds a fresh PopupWindow around the same inflated view, and dismissSafely closes it on
 * the UI thread.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvabex.activity.R;

public class ToastTipPopup {
    private Activity activity;
    private View view;
    private PopupWindow popup;
    private int duration;


    public ToastTipPopup(Activity activity, final int duration) {
        view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_toast_tiper, null);
        this.activity = activity;
        this.duration = duration;
    }

    /**
     * Does nothing when the Activity is finishing, no tip was shown yet, or the popup is already
     * closed. The dismiss is posted to the UI thread, so this method can be called from any
     * thread.
     */
    public void dismissSafely() {
        if (!activity.isFinishing() && popup != null && popup.isShowing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popup.dismiss();
                }
            });
        }
    }

    public View setupTouchDismiss() {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View pop_tip = view.findViewById(R.id.tip);
                // 0 is ACTION_DOWN, so the decision is made when the finger goes down.
                if (0 == event.getAction()) {
                    // A touch above the tip's top edge or below its bottom edge dismisses the
                    // popup and consumes the event; touches inside fall through. For example, with
                    // the tip at y 400 and height 200, y 300 or 650 closes the popup and 500 does
                    // not.
                    if (event.getY()<pop_tip.getY() || event.getY()>pop_tip.getY()+pop_tip.getHeight() ) {
                        popup.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    public void showTip(String tip) {
        // A call while a tip is visible is ignored, so its text is not replaced.
        if (popup != null && (popup.isShowing())) {
            return;
        }
        popup = new PopupWindow();
        ((TextView)view.findViewById(R.id.tip1)).setText(tip);
        setupTouchDismiss();
        popup.setContentView(view);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Translucent black backdrop behind the tip.
        popup.setBackgroundDrawable(new ColorDrawable(0x55000000));
        popup.setFocusable(true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
