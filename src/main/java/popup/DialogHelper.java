/*
 * Builds two custom AlertDialogs through the single Companion instance, each inflating its own
 * layout with a content text, a negative button and a positive button. Each of the three views
 * gets a lambda that first logs the click with Tracker.onClick and then forwards it to one method
 * of the caller's DialogClickListener. The dialogs are only created, not shown. No handler
 * dismisses them, so the caller calls show() and closes the dialog from its listener.
 */
package popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public abstract class DialogHelper {
    
    /**
     * Receives the three clicks of a dialog built here. Each method runs after the click is
     * logged, and the dialog stays open unless the implementation dismisses it.
     */
    public interface DialogClickListener {
        void onNegativeClick();
        void onPositiveClick();
        void onContentClick();
    }
    
    /**
     * Static entry point; the private Companion constructor makes this the only instance.
     */
    public static final Companion Companion = new Companion();
    
    public static final class Companion {
        private Companion() {
        }
        
        /**
         * content must be non-null, since its length is read. clickListener must be non-null by
         * the time any view is clicked, because the handlers call it without a check.
         */
        public final AlertDialog createAlertDialog(Context context, String content, DialogClickListener clickListener) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.comic_alert_dialog_layout, null);
            builder.setView(dialogView);
            
            TextView contentText = dialogView.findViewById(R.id.dialog_content);
            Button negativeButton = dialogView.findViewById(R.id.negative_button);
            Button positiveButton = dialogView.findViewById(R.id.positive_button);
            
            // An empty string collapses the text view with GONE so it takes no space; any other
            // text keeps it visible.
            if (content.length() == 0) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
            }
            // The text is parsed as HTML, so markup renders as styled text rather than raw tags.
            contentText.setText(Html.fromHtml(content));
            
            negativeButton.setOnClickListener(v -> onNegativeClick(clickListener, v));
            positiveButton.setOnClickListener(v -> onPositiveClick(clickListener, v));
            // The content text is clickable too, and its taps are reported through onContentClick.
            contentText.setOnClickListener(v -> onContentClick(clickListener, v));
            
            AlertDialog dialog = builder.create();
            return dialog;
        }
        
        /**
         * Same flow as createAlertDialog, differing only in the inflated layout and in routing
         * clicks through the onDownload helpers, which forward to the same three listener methods.
         */
        public final AlertDialog createDownloadFailDialog(final Context context, String content, DialogClickListener clickListener) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.comic_download_fail_dialog_layout,null);
            builder.setView(dialogView);
            
            TextView contentText = dialogView.findViewById(R.id.dialog_content);
            Button negativeButton = dialogView.findViewById(R.id.negative_button);
            Button positiveButton = dialogView.findViewById(R.id.positive_button);
            
            if (content.length() == 0) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
            }
            contentText.setText(Html.fromHtml(content));

            negativeButton.setOnClickListener(v -> onDownloadNegativeClick(clickListener, v));
            positiveButton.setOnClickListener(v -> onDownloadPositiveClick(clickListener, v));
            contentText.setOnClickListener(v -> onDownloadContentClick(clickListener, v));
            
            AlertDialog dialog = builder.create();
            return dialog;
        }

        /**
         * Tracking comes before the callback, so the click is recorded even if the listener
         * throws.
         */
        private static void onNegativeClick(DialogClickListener clickListener, View v) {
            Tracker.onClick(v);
            clickListener.onNegativeClick();
        }

        private static void onPositiveClick(DialogClickListener clickListener, View v) {
            Tracker.onClick(v);
            clickListener.onPositiveClick();
        }

        private static void onContentClick(DialogClickListener clickListener, View v) {
            Tracker.onClick(v);
            clickListener.onContentClick();
        }

        private static void onDownloadNegativeClick(DialogClickListener clickListener, View v) {
            Tracker.onClick(v);
            clickListener.onNegativeClick();
        }

        private static void onDownloadPositiveClick(DialogClickListener clickListener, View v) {
            Tracker.onClick(v);
            clickListener.onPositiveClick();
        }

        private static void onDownloadContentClick(DialogClickListener clickListener, View v) {
            Tracker.onClick(v);
            clickListener.onContentClick();
        }
    }
}
