/*
 * Shows a full-screen, bottom-anchored menu of file actions as soon as it is constructed: share
 * link, share file, download, open with another app, refresh and close. While it is visible the
 * host activity's window is dimmed to half opacity. The dismiss listener restores full opacity, so
 * every path that closes the popup also undoes the dimming. Each action button goes through
 * onClick, which logs an analytics event, forwards to the optional FileMenuListener and then
 * dismisses.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.umeng.analytics.MobclickAgent;

public class FileMenuPopup implements View.OnClickListener {
    private Activity activity;
    private PopupWindow popupWindow;
    /**
     * Stays null until setListener is called; a button pressed before that still logs its event
     * and closes the menu, but nothing is forwarded.
     */
    private FileMenuListener listener = null;
    private View contentView;

    public interface FileMenuListener {
        void onShare();

        void onDownload();

        void onOpenByOther();

        void onRefresh();

        void onShareFile();
    }

    public FileMenuPopup(Activity activity, View parent) {
        this.activity = activity;
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.file_menu, null);
        this.contentView.findViewById(R.id.file_menu_share).setOnClickListener(this);
        this.contentView.findViewById(R.id.file_menu_close).setOnClickListener(this);
        this.contentView.findViewById(R.id.file_menu_download).setOnClickListener(this);
        this.contentView.findViewById(R.id.file_menu_refresh).setOnClickListener(this);
        this.contentView.findViewById(R.id.file_menu_openbyother).setOnClickListener(this);
        this.contentView.findViewById(R.id.file_menu_share_file).setOnClickListener(this);
        // The last argument makes the popup focusable, so it receives key input such as the back
        // key.
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setAnimationStyle(R.style.paypop_anim_style);
        // A non-null background is set together with outside-touchable so that touches outside the
        // content can dismiss the popup.
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dimming happens before showAtLocation, and the matching restore lives only in the
        // dismiss listener below; without that listener the activity would stay dimmed.
        setWindowAlpha(0.5f);
        this.popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // The content fills the screen, so a tap on its root (any area a button does not consume)
        // closes the menu.
        this.contentView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Tracker.onClick(v);
                FileMenuPopup.this.popupWindow.dismiss();
            }
        });
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override // android.widget.PopupWindow.OnDismissListener
            public void onDismiss() {
                FileMenuPopup.this.setWindowAlpha(1.0f);
            }
        });
    }

    /**
     * The attributes must be written back with setAttributes for the new alpha to reach the
     * window. For example, 0.5f is applied while the menu shows and 1.0f after it is dismissed.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
        params.alpha = alpha;
        this.activity.getWindow().setAttributes(params);
    }

    public void setListener(FileMenuListener listener) {
        this.listener = listener;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.file_menu_close:
                this.popupWindow.dismiss();
                return;
            case R.id.file_menu_download:
                MobclickAgent.onEvent(this.activity, "file_download");
                if (this.listener != null) {
                    this.listener.onDownload();
                }
                this.popupWindow.dismiss();
                return;
            case R.id.file_menu_openbyother:
                MobclickAgent.onEvent(this.activity, "file_openbyother");
                if (this.listener != null) {
                    this.listener.onOpenByOther();
                }
                this.popupWindow.dismiss();
                return;
            case R.id.file_menu_refresh:
                MobclickAgent.onEvent(this.activity, "file_refresh");
                if (this.listener != null) {
                    this.listener.onRefresh();
                }
                this.popupWindow.dismiss();
                return;
            // Unlike the other actions, sharing a link dismisses first and only then logs and
            // notifies the listener, so the menu is already closed when onShare runs.
            case R.id.file_menu_share:
                this.popupWindow.dismiss();
                MobclickAgent.onEvent(this.activity, "file_share_link");
                if (this.listener != null) {
                    this.listener.onShare();
                    return;
                }
                return;
            case R.id.file_menu_share_file:
                MobclickAgent.onEvent(this.activity, "file_share_file");
                if (this.listener != null) {
                    this.listener.onShareFile();
                }
                this.popupWindow.dismiss();
                return;
            // Clicks from any other view id are ignored and leave the popup open.
            default:
                return;
        }
    }
}
