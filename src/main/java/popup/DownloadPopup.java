/*
 * Shows a full-screen dialog-style popup, centred over the activity, in which the user picks
 * whether to export the current item or all items, and reports the choice through
 * SelectionListener. Everything happens in the constructor: it inflates the layout, wires the
 * click handlers and shows the window, so creating an instance is what displays it. The two option
 * rows only change selectedType and swap the check icons and text colours. Only the use button
 * hands selectedType to the listener. Closing the popup by any other route dismisses it without a
 * callback.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public final class DownloadPopup {
    /**
     * Called at most once per popup, from the use button, with whichever scope was last selected.
     */
    public interface SelectionListener {
        void onSelect(ExportScope type);
    }

    public enum ExportScope {
        CURRENT,
        ALL
    }

    private final Activity activity;
    private final boolean currentEnabled;
    private final boolean allEnabled;
    private final SelectionListener listener;
    private Activity currentActivity;
    /**
     * Starts as ALL. It becomes CURRENT only when the current row is clicked while currentEnabled
     * is true, and returns to ALL only through the all row while allEnabled is true.
     */
    private ExportScope selectedType = ExportScope.ALL;
    private PopupWindow popupWindow;
    private final View contentView;

    public DownloadPopup(Activity activity, boolean currentEnabled, boolean allEnabled, SelectionListener listener) {
        this.activity = activity;
        this.currentEnabled = currentEnabled;
        this.allEnabled = allEnabled;
        this.listener = listener;
        this.currentActivity = activity;
        // The window is sized to fill the screen rather than wrap the content, so the inflated
        // layout, including its root frame, covers the whole activity.
        this.popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View inflated = LayoutInflater.from(currentActivity)
                .inflate(R.layout.web_download_popwindow, null);
        this.contentView = inflated;

        try {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);

            ((FrameLayout) contentView.findViewById(R.id.file_type_select_window_layout))
                    .setOnClickListener(v -> {
                        Tracker.onClick(v);
                        // Dismissing from the root frame or the close icon never calls the
                        // listener, so the caller sees no selection at all.
                        DownloadPopup.this.popupWindow.dismiss();
                    });

            ((ImageView) contentView.findViewById(R.id.close))
                    .setOnClickListener(v -> {
                        Tracker.onClick(v);
                        DownloadPopup.this.popupWindow.dismiss();
                    });

            ((LinearLayout) contentView.findViewById(R.id.offline_clipboard_current))
                    .setOnClickListener(v -> {
                        Tracker.onClick(v);
                        // When currentEnabled is false a tap on this row does nothing, and the
                        // icons and colours stay as they were.
                        if (DownloadPopup.this.currentEnabled) {
                            // The selection and the four views are updated together so that the
                            // visible check mark always matches selectedType.
                            DownloadPopup.this.selectedType = ExportScope.CURRENT;
                            ((ImageView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_all_check))
                                    .setImageResource(R.drawable.baseline_uncheck_circle);
                            ((ImageView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_current_check))
                                    .setImageResource(R.drawable.baseline_checked_circle);
                            ((TextView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_current_text))
                                    .setTextColor(DownloadPopup.this.activity.getResources().getColor(R.color.web_cache_type_select));
                            ((TextView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_all_text))
                                    .setTextColor(DownloadPopup.this.activity.getResources().getColor(R.color.web_cache_type_unselect));
                        }
                    });

            ((LinearLayout) contentView.findViewById(R.id.offline_clipboard_all))
                    .setOnClickListener(v -> {
                        Tracker.onClick(v);
                        // The all row is also disabled when allEnabled is false, and this check
                        // additionally keeps a programmatic click from switching the selection
                        // back to ALL.
                        if (DownloadPopup.this.allEnabled) {
                            DownloadPopup.this.selectedType = ExportScope.ALL;
                            ((ImageView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_all_check))
                                    .setImageResource(R.drawable.baseline_checked_circle);
                            ((ImageView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_current_check))
                                    .setImageResource(R.drawable.baseline_uncheck_circle);
                            ((TextView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_current_text))
                                    .setTextColor(DownloadPopup.this.activity.getResources().getColor(R.color.web_cache_type_unselect));
                            ((TextView) DownloadPopup.this.contentView.findViewById(R.id.offline_clipboard_all_text))
                                    .setTextColor(DownloadPopup.this.activity.getResources().getColor(R.color.web_cache_type_select));
                        }
                    });

            ((TextView) contentView.findViewById(R.id.use_bt))
                    .setOnClickListener(v -> {
                        Tracker.onClick(v);
                        // The listener receives the current selectedType even if neither row was
                        // ever tapped, in which case the value is the default ALL.
                        DownloadPopup.this.listener.onSelect(DownloadPopup.this.selectedType);
                        DownloadPopup.this.popupWindow.dismiss();
                    });

            // Without the "all" option, grey it out and preselect the current one
            if (!allEnabled) {
                ((LinearLayout) contentView.findViewById(R.id.offline_clipboard_all)).setAlpha(0.3F);
                ((LinearLayout) contentView.findViewById(R.id.offline_clipboard_all)).setEnabled(false);
                ((LinearLayout) contentView.findViewById(R.id.offline_clipboard_current)).callOnClick();
            }

            // When allEnabled is false, the current row's handler has already run through
            // callOnClick at this point. selectedType is therefore CURRENT if currentEnabled is
            // true, and stays ALL if both flags are false.
            this.popupWindow.showAtLocation(
                    activity.getWindow().getDecorView(),
                    android.view.Gravity.CENTER,
                    0,
                    0
            );
        } catch (Exception e) {
            // Any exception thrown while wiring or showing the popup is only printed. The
            // constructor still returns normally, but the popup may not be on screen.
            e.printStackTrace();
        }
    }
}
