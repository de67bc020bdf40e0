/*
 * Shows a bottom-anchored popup that compares a translation quota with a document's word count,
 * then either confirms the action or sends the user to another activity to get more quota. show
 * fills the labels, stores the callback and dims the host window to half opacity. Outside-area
 * taps, the back key, the close button and confirm all close through the overridden dismiss, which
 * restores full opacity. The confirm button reads the isQuotaEnough flag that show computed, so
 * show must run before the popup can be confirmed.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.DosageActivity;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class DocQuotaPopup extends PopupWindow {

    private Context context;
    private View contentView = null;
    private PayCallback callback;
    /**
     * Set by show; true when the quota covers the word count, equality included.
     */
    private boolean isQuotaEnough;

    public interface PayCallback {
        void onConfirm();
    }

    public DocQuotaPopup(final Context context) {

        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.load_all_file_popwindow, null);

        setAnimationStyle(R.style.paypop_anim_style);//设置popupWindow动画效果
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setFocusable(true);
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Releasing a touch above the top edge of the pay_window_top view closes the popup. For
        // example, with that top at 200 px, lifting at y=150 dismisses and lifting at y=250 does
        // not. Returning true consumes every touch on the content view.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.pay_window_top).getTop();
                int x = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (x < height) {
                        dismissIfShowing();
                    }
                }
                return true;
            }
        });
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(v -> {
            Tracker.onClick(v);
            // Does nothing, and leaves the popup open, unless isLoggedIn returns true.
            if (!KeyboardUtils2.isLoggedIn()) {
                return;
            }
            // Dismissing first also restores the window alpha before the callback or the new
            // activity runs.
            DocQuotaPopup.this.dismiss();
            if (isQuotaEnough) {
                callback.onConfirm();
            } else {
                // Not enough quota: logs a page-visit event tagged with path docpay, then opens
                // DosageActivity from the popup's context.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("path", "docpay");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataTrackingUtil.trackEventObject("visit_vippage", jsonObject);
                Intent intent = new Intent(context, DosageActivity.class);
                context.startActivity(intent);
            }
        });
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the back key event keep propagating after the popup closes.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissIfShowing();
                    setWindowAlpha(1f);
                }
                return false;
            }
        });

    }


    @Override
    public void dismiss() {
        // Every close path ends here, so this is where the dim applied by show is undone.
        setWindowAlpha(1f);
        super.dismiss();
    }

    public void dismissIfShowing() {
        if (isShowing())
            dismiss();
    }

    public void setWindowAlpha(float alpha) {
        // Requires the content view's context to be an Activity; any other context type makes the
        // cast throw ClassCastException.
        WindowManager.LayoutParams params = ((Activity)contentView.getContext()).getWindow().getAttributes();
        params.alpha = alpha;
        ((Activity)contentView.getContext()).getWindow().setAttributes(params);
    }

    public void show(View anchor, long translate_quota, long doc_all_words_count, PayCallback callback) {
        // A second call while the popup is visible changes nothing, including the stored callback.
        if (isShowing())
            return;

        // Example: a quota of 5000 against 3000 words is enough, and 3000 against 3000 also counts
        // as enough. A quota of 2000 against 3000 is not.
        isQuotaEnough = translate_quota >= doc_all_words_count;

        ((TextView) (contentView.findViewById(R.id.doc_all_words_count))).setText("" + doc_all_words_count);
        TextView doc_translate_quota = contentView.findViewById(R.id.doc_translate_quota);
        TextView confirm_btn = contentView.findViewById(R.id.confirm_btn);
        // With enough quota, the number uses the normal color, the button shows the confirm label,
        // and the tip is hidden but keeps its space. Otherwise the quota number gets a fixed
        // warning color, the button asks to add quota and the tip is shown.
        if (isQuotaEnough) {
            doc_translate_quota.setTextColor(ContextCompat.getColor(context, R.color.user_no_login_tips));
            confirm_btn.setText(R.string.read_full_document_confirm);
            contentView.findViewById(R.id.quota_insufficient_tips).setVisibility(View.INVISIBLE);
        } else {
            doc_translate_quota.setTextColor(Color.parseColor("#E91616"));
            confirm_btn.setText(R.string.add_translation_quota);
            contentView.findViewById(R.id.quota_insufficient_tips).setVisibility(View.VISIBLE);
        }


        doc_translate_quota.setText("" + translate_quota);
        contentView.findViewById(R.id.close_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                dismissIfShowing();
            }
        });
        this.callback = callback;
        // Dims the host window before showing; dismiss resets it to 1.
        setWindowAlpha(0.5f);
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
        update();
    }
}
