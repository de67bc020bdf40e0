/*
 * A full-screen prompt that sends VIP users to ChatDosageActivity and other users to
 * VIPCenterActivity. The constructor reads the VIP state from UserManager and picks the top image,
 * prompt text, button label and button target from it. It then wires the cancel and close buttons
 * and shows the window immediately over the activity's decor view. The context must be an
 * Activity, since it is cast both for startActivityForResult and for the decor view.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.ChatDosageActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.utils.UserManager;

public class GetQuotaPopup {
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;



    public GetQuotaPopup(Context context){
            this.context = context;

            contentView = LayoutInflater.from(context).inflate(R.layout.chat_get_quota_window, null);

            TextView tv1 = (TextView) contentView.findViewById(R.id.to_get_bt);
            // VIP state is read once here, so a later change does not update an open popup.
            if (UserManager.getInstance().isVip()) {
                ((ImageView) contentView.findViewById(R.id.top_iv)).setImageResource(R.drawable.chat_get_quota_top_add);
                ((TextView) contentView.findViewById(R.id.get_quota_prompt)).setText(R.string.quota_insufficient_purchase_add_pack);
                tv1.setText(R.string.go_buy);
                tv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        Intent intent = new Intent(GetQuotaPopup.this.context, ChatDosageActivity.class);
                        ((Activity)GetQuotaPopup.this.context).startActivityForResult(intent, 2117);
                        // popupWindow is assigned further down, but clicks arrive only after the
                        // window is shown, so the field is set by then.
                        popupWindow.dismiss();
                    }
                });
            }
            else {
                ((ImageView) contentView.findViewById(R.id.top_iv)).setImageResource(R.drawable.chat_get_quota_top_vip);
                ((TextView) contentView.findViewById(R.id.get_quota_prompt)).setText(R.string.subscribe_vip_continue_conversation);
                tv1.setText(R.string.go_open);
                tv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        Intent intent = new Intent(GetQuotaPopup.this.context, VIPCenterActivity.class);
                        ((Activity)GetQuotaPopup.this.context).startActivityForResult(intent, 2888);
                        popupWindow.dismiss();
                    }
                });
            }
            // The cancel and close buttons only dismiss, without starting any activity.
            contentView.findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    popupWindow.dismiss();
                }
            });
            contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    popupWindow.dismiss();
                }
            });


            popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            popupWindow.setContentView(contentView);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // With clipping disabled, the window may extend beyond the screen bounds.
            popupWindow.setClippingEnabled(false);

            if (GetQuotaPopup.this.context != null) {
                Activity activity = (Activity)GetQuotaPopup.this.context;
                // For a finishing activity the popup is built but never shown.
                if (!activity.isFinishing()) {
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }
        }

}
