/*
 * Shows a small popup with a copy action beside a chat message view. The constructor sets up the
 * PopupWindow and passes the activity's decor view to setup. setup inflates the layout, wires the
 * copy click and calls showAt, which measures the content and places it at absolute screen
 * coordinates next to the anchor. The content view is inflated in setup, so setup has to run
 * before showAt can measure anything.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.AiChat;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;

public class ChatPopupMenu {
    private Activity mActivity;
    private PopupWindow popupWindow;
    private View contentView;
    private int measuredWidth;
    private int measuredHeight;

    public ChatPopupMenu(Activity mActivity, View attachView, AiChat chat) {
        this.mActivity = mActivity;
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setOutsideTouchable(true);
        // A tap outside the window is meant to dismiss it. The empty BitmapDrawable gives the
        // window the non-null background that outside touches and the back key rely on, and
        // focusable lets the popup take key events.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        View contentView = mActivity.getWindow().getDecorView();
        setup(contentView, attachView, chat);
    }

    /**
     * Places the popup beside the anchor using screen coordinates from getLocationOnScreen. With
     * NO_GRAVITY, the x and y passed to showAtLocation are taken as absolute positions.
     */
    private void showAt(View parent, View anchor) {
        int pos[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchor.getLocationOnScreen(pos);
        // 计算contentView的高宽
        contentView.measure(0, 0);
        // Passing 0 for both specs means UNSPECIFIED with size 0, so these values are the layout's
        // natural size, with no limit from the screen.
        measuredWidth = contentView.getMeasuredWidth();
        measuredHeight = contentView.getMeasuredHeight();

        // If there is room for a full popup above the
        // anchor, the popup is drawn above it. For example, with anchor top 500 and height 120,
        // 380 >= 120 gives y = 380. With anchor top 100, 100 - 120 < 120, so the popup is drawn at
        // y = 100, over the anchor.
        int top = (pos[1] - measuredHeight) >= measuredHeight ? pos[1] - measuredHeight : pos[1];
        // A popup narrower than the anchor is right-aligned to the anchor and pushed 6 dp further
        // right. For example, anchor x 100, width 300 and popup width 120 give x = 280 plus 6 dp.
        // A wider popup starts 6 dp left of the anchor's left edge.
        if (measuredWidth < anchor.getWidth()) {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, pos[0] + anchor.getWidth() - measuredWidth + DensityUtils.dpToPx(mActivity, 6), top);
        } else {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, pos[0] - DensityUtils.dpToPx(mActivity, 6), top);
        }
    }

    /**
     * Dismisses only when showing, so it is safe to call repeatedly or before the window has
     * appeared.
     */
    public void dismiss() {
        if (popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    /**
     * Inflates a fresh content view on each call and shows the popup at once. Any exception,
     * including one thrown while showing, is swallowed, so a failure leaves no popup and reports
     * nothing.
     */
    public void setup(View parent, View anchor, AiChat chat) {
        try {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.item_chat_pop_window, null);
            popupWindow.setContentView(contentView);
            //复制
            contentView.findViewById(R.id.item_pop_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    try {
                        // If copying throws, for example when the chat has no message, the toast
                        // is skipped and the error ignored, but the popup is still dismissed.
                        KeyboardUtils2.copyText(mActivity, chat.getMessage().getBody());
                        ToastUtils.showLongToastRes(mActivity, R.string.copy_complete);
                    }catch (Exception ignore){

                    }
                    dismiss();
                }
            });
            this.showAt(parent, anchor);
        } catch (Exception e) {
        }
    }

}
