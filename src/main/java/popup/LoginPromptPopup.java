/*
 * Shows a full-screen login prompt over an Activity 300 ms after construction. The login button
 * records an event, starts LoginWindowActivity with the coupon code and dismisses. The cancel
 * button records a different event, notifies the optional listener, then dismisses. Both
 * constructors funnel into setup, which builds the view, wires both buttons, configures the
 * PopupWindow and schedules the delayed show.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.utils.DataTrackingUtil;

/**
 * 提示登录的 PopupWindow
 */
public class LoginPromptPopup {
    private Context context;
    private View view;
    private View anchorView;
    private PopupWindow popup;
    /**
     * Null when built through the short constructor; cancel then only dismisses.
     */
    private LoginPromptListener cancelListener;

    public interface LoginPromptListener {
        void onCancel();
    }

    /**
     * Passes an empty coupon code and no cancel listener.
     */
    public LoginPromptPopup(Context context, View view, String prompt, final int requestCode) {
         setup(context,view, prompt, "",requestCode,null);
    }

    public LoginPromptPopup(Context context, View view, String prompt, final String couponCode, final int requestCode, LoginPromptListener listener) {
        setup(context,view, prompt, couponCode,requestCode, listener);
    }

    /**
     * context must be an Activity, because the login handler and the delayed show both cast it.
     */
    private void setup(Context context, View view, String prompt, final String couponCode, final int requestCode, LoginPromptListener listener) {
        this.context = context;
        this.anchorView = view;
        this.cancelListener = listener;
        this.view = LayoutInflater.from(context).inflate(R.layout.to_login_dialog, null);
        // An empty or null prompt keeps the text from the layout.
        if (!TextUtils.isEmpty(prompt)) {
            ((TextView)this.view.findViewById(R.id.to_login_prompt)).setText(prompt);
        }
        this.view.findViewById(R.id.to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                DataTrackingUtil.trackSimpleEvent("web_trans_login");
                Intent intent = new Intent(LoginPromptPopup.this.context,LoginWindowActivity.class);
                intent.putExtra("couponCode",couponCode);
                // A positive request code delivers the login result to the caller's
                // onActivityResult; zero or a negative code launches without asking for a result.
                if(requestCode > 0) {
                    ((Activity)LoginPromptPopup.this.context).startActivityForResult(intent,requestCode);
                } else {
                    ((Activity)LoginPromptPopup.this.context).startActivity(intent);
                }
                popup.dismiss();
            }
        });

        this.view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                DataTrackingUtil.trackSimpleEvent("web_trans_login_cancel");
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                popup.dismiss();
            }
        });

        // The popup is full-screen and focusable, so while shown it takes touch and key input away
        // from the screen below.
        this.popup = new PopupWindow(this.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setContentView(this.view);
        this.popup.setOutsideTouchable(true);
        // A background is set alongside setOutsideTouchable; without one, PopupWindow on older
        // Android releases ignores outside touches and the back key.
        this.popup.setBackgroundDrawable(new BitmapDrawable());
        
        // The Handler binds to the looper of the constructing thread, so the show runs on that
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rechecks the Activity because it may have finished during the 300 ms delay.
                    // Any exception from showing is swallowed.
                    if (LoginPromptPopup.this.context != null && !((Activity) LoginPromptPopup.this.context).isFinishing() && !((Activity) LoginPromptPopup.this.context).isDestroyed()) {
                        if (anchorView != null) {
                            popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 300);
    }

    /**
     * Returns false during the 300 ms before the delayed show, and stays false if the Activity
     * finished meanwhile.
     */
    public boolean isShowing(){
        return popup.isShowing();
    }
}
