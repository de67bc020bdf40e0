/*
 * Bottom sheet that shows a subscription message with an optional cancel-subscription button. The
 * constructor inflates the layout and configures the window. findViews then stores the views that
 * setListeners wires, and that order is required because the listeners use those fields.
 * showForChannel picks the message and button visibility, dims the host Activity and shows the
 * sheet; dismiss restores alpha on every close path.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public class SubscriptionCancelPopup extends PopupWindow{
    private View contentView =null;
    private Context context;
    private TextView cancelButton;
    private TextView closeButton;
    private TextView titleView;
    private TextView messageView;
    /**
     * Optional. It may be set before or after showing, since it is read only when the cancel
     * button is clicked.
     */
    private OnCancelSubscriptionListener cancelListener;
    
    public void setCancelListener(OnCancelSubscriptionListener listener) {
        this.cancelListener = listener;
    }
    
    public interface OnCancelSubscriptionListener {
        void onCancelSubscription();
    }
    
    /**
     * context must be an Activity because setWindowAlpha casts it.
     */
    public SubscriptionCancelPopup(Context context) {
        this.context=context;
        contentView = LayoutInflater.from(context).inflate(R.layout.subscription_cancel_popwindow, null);
        setAnimationStyle(R.style.paypop_anim_style);
        
        setFocusable(true);
        setOutsideTouchable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setFocusable(true);
        
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        findViews();
        setListeners();
    }
    
    private void setListeners() {
        // Lifting a finger above the top of the pop_window_top view closes the popup; every touch
        // on the content view is consumed.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.pop_window_top).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismissIfShowing();
                    }
                }
                return true;
            }
        });
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                dismissIfShowing();
            }
        });
        
        // Dismisses first, then notifies, so the listener runs with the window already back at
        // full alpha.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                dismissIfShowing();
                if (cancelListener != null) {
                    cancelListener.onCancelSubscription();
                }
            }
        });
    }
    
    private void findViews() {
        titleView = contentView.findViewById(R.id.title);
        messageView = contentView.findViewById(R.id.subscription_message);
        cancelButton = contentView.findViewById(R.id.btn_cancel_subscription);
        closeButton = contentView.findViewById(R.id.btn_close);
    }
    
    public void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }
    
    @Override
    public void dismiss() {
        setWindowAlpha(1f);
        super.dismiss();
    }
    
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
        params.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(params);
    }
    
    /**
     * With isAlibaba true, shows the alipay message and the cancel button. With false, shows the
     * not-bought-or-cancelled message and hides the button with GONE. A call while already showing
     * does nothing, so the text is not changed while the user is reading it.
     */
    public void showForChannel(View view, boolean isAlibaba) {
        if (isShowing()) {
            return;
        }
        
        // 根据渠道显示不同的文本和按钮
        if (isAlibaba) {
            messageView.setText(R.string.subscription_channel_alipay);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            messageView.setText(R.string.subscription_not_bought_or_cancelled);
            cancelButton.setVisibility(View.GONE);
        }
        
        // The window is dimmed before showing; dismiss undoes it.
        setWindowAlpha(0.5f);
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
}
