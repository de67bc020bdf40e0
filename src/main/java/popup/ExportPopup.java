/*
 * Shows a full-screen dialog for choosing an export format (ZIP, PDF or CBZ) and reports the
 * choice through OnExportFormatListener. The constructor inflates the layout, caches the option,
 * check-mark and label views, attaches click handlers and shows the popup centred at once. Option
 * clicks only update selectedFormat and the highlight through selectFormat. Nothing is reported
 * until the use button is pressed, which passes the current selectedFormat to the listener and
 * dismisses the popup. Closing without confirming reports nothing.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.internal.Intrinsics;

import kotlin.NoWhenBranchMatchedException;

public final class ExportPopup {

    /**
     * The value none means nothing is selected. It is the starting value and can still be passed
     * to the listener.
     */
    public enum ExportFormat {
        ZIP, PDF, CBZ, none
    }

    public interface OnExportFormatListener {
        /**
         * Called once when the use button is pressed, with the format selected at that moment.
         */
        void onFormatSelected(ExportFormat format);
    }

    private Activity activity;
    private PopupWindow popupWindow;
    private final View contentView;
    private View closeView;
    private TextView useButton;
    private LinearLayout zipOption;
    private LinearLayout pdfOption;
    private LinearLayout cbzOption;
    private ImageView zipCheck;
    private ImageView pdfCheck;
    private ImageView cbzCheck;
    private TextView zipText;
    private TextView pdfText;
    private TextView cbzText;

    /**
     * Starts as none and changes only through selectFormat.
     */
    private ExportFormat selectedFormat;

    public ExportPopup(Activity activity, OnExportFormatListener onEventListener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Both arguments are required. A null one throws before the window is created.
        Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");
        this.activity = activity;
        selectedFormat = ExportFormat.none;
        // Covers the whole window, so the dim layout in the popup acts as a backdrop over the
        // activity.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        contentView = LayoutInflater.from(this.activity).inflate(R.layout.comic_export_popwindow, null);
        // findViewById returns null when the layout has no such id, which is why every use of
        // these fields checks for null first.
        closeView = contentView.findViewById(R.id.close);
        useButton = contentView.findViewById(R.id.use_bt);
        zipOption = contentView.findViewById(R.id.file_zip);
        pdfOption = contentView.findViewById(R.id.file_pdf);
        cbzOption = contentView.findViewById(R.id.file_cbz);
        zipCheck = contentView.findViewById(R.id.file_zip_check);
        pdfCheck = contentView.findViewById(R.id.file_pdf_check);
        cbzCheck = contentView.findViewById(R.id.file_cbz_check);
        zipText = contentView.findViewById(R.id.file_zip_text);
        pdfText = contentView.findViewById(R.id.file_pdf_text);
        cbzText = contentView.findViewById(R.id.file_cbz_text);
        
        // Errors while wiring or showing are printed and swallowed, so the constructor still
        // returns an object even if no popup appeared.
        try {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);
            View close = closeView;
            if (close != null) {
                // The handlers are static and receive this instance explicitly, so they read and
                // change its state through the popup argument.
                close.setOnClickListener(view -> onCloseClick(this, view));
            }
            LinearLayout zipOptionView = zipOption;
            if (zipOptionView != null) {
                zipOptionView.setOnClickListener(view -> onZipClick(this, view));
            }
            LinearLayout pdfOptionView = pdfOption;
            if (pdfOptionView != null) {
                pdfOptionView.setOnClickListener(view -> onPdfClick(this, view));
            }
            LinearLayout cbzOptionView = cbzOption;
            if (cbzOptionView != null) {
                cbzOptionView.setOnClickListener(view -> onCbzClick(this, view));
            }
            TextView use = useButton;
            if (use != null) {
                // The listener is captured here, so onUseClick can report to it without a field.
                use.setOnClickListener(view -> onUseClick(onEventListener, this, view));
            }
            // Shown immediately, centred over the decor view with no offset. Because the popup is
            // full-screen, the offset has no visible effect.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses without calling the listener, so the selection is discarded.
     */
    private static final void onCloseClick(ExportPopup popup, View view) {
        Tracker.onClick(view);
        popup.popupWindow.dismiss();
    }

    /**
     * Each option handler only changes the selection. Clicking an option again keeps it selected;
     * it does not toggle off.
     */
    private static final void onZipClick(ExportPopup popup, View view) {
        Tracker.onClick(view);
        popup.selectFormat(ExportFormat.ZIP);
    }

    private static final void onPdfClick(ExportPopup popup, View view) {
        Tracker.onClick(view);
        popup.selectFormat(ExportFormat.PDF);
    }

    private static final void onCbzClick(ExportPopup popup, View view) {
        Tracker.onClick(view);
        popup.selectFormat(ExportFormat.CBZ);
    }

    /**
     * Reports selectedFormat, even if it is none, and then dismisses. The caller has to handle the
     * case where nothing was chosen.
     */
    private static final void onUseClick(OnExportFormatListener onEventListener, ExportPopup popup, View view) {
        Tracker.onClick(view);
        onEventListener.onFormatSelected(popup.selectedFormat);
        popup.popupWindow.dismiss();
    }

    /**
     * Stores the format, then gives exactly one option the checked icon and title colour and the
     * other two the unchecked icon and tip colour. For example, selectFormat(PDF) after ZIP checks
     * PDF and clears ZIP and CBZ. A null format throws a NullPointerException at the switch.
     */
    private final void selectFormat(ExportFormat format) {
        selectedFormat = format;
        switch (format) {
            case ZIP: {
                ImageView zipCheckView = zipCheck;
                if (zipCheckView != null) {
                    zipCheckView.setImageResource(R.drawable.baseline_checked_circle);
                }
                ImageView pdfCheckView = pdfCheck;
                if (pdfCheckView != null) {
                    pdfCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                ImageView cbzCheckView = cbzCheck;
                if (cbzCheckView != null) {
                    cbzCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                TextView zipTextView = zipText;
                if (zipTextView != null) {
                    zipTextView.setTextColor(activity.getColor(R.color.comic_translation_title));
                }
                TextView pdfTextView = pdfText;
                if (pdfTextView != null) {
                    pdfTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                TextView cbzTextView = cbzText;
                if (cbzTextView != null) {
                    cbzTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                return;
            }
            case PDF: {
                ImageView pdfCheckView = pdfCheck;
                if (pdfCheckView != null) {
                    pdfCheckView.setImageResource(R.drawable.baseline_checked_circle);
                }
                ImageView zipCheckView = zipCheck;
                if (zipCheckView != null) {
                    zipCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                ImageView cbzCheckView = cbzCheck;
                if (cbzCheckView != null) {
                    cbzCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                TextView zipTextView = zipText;
                if (zipTextView != null) {
                    zipTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                TextView pdfTextView = pdfText;
                if (pdfTextView != null) {
                    pdfTextView.setTextColor(activity.getColor(R.color.comic_translation_title));
                }
                TextView cbzTextView = cbzText;
                if (cbzTextView != null) {
                    cbzTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                return;
            }
            case CBZ: {
                ImageView cbzCheckView = cbzCheck;
                if (cbzCheckView != null) {
                    cbzCheckView.setImageResource(R.drawable.baseline_checked_circle);
                }
                ImageView zipCheckView = zipCheck;
                if (zipCheckView != null) {
                    zipCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                ImageView pdfCheckView = pdfCheck;
                if (pdfCheckView != null) {
                    pdfCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                TextView zipTextView = zipText;
                if (zipTextView != null) {
                    zipTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                TextView pdfTextView = pdfText;
                if (pdfTextView != null) {
                    pdfTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                TextView cbzTextView = cbzText;
                if (cbzTextView != null) {
                    cbzTextView.setTextColor(activity.getColor(R.color.comic_translation_title));
                }
                return;
            }
            // Clears all three options. Nothing in this class calls it, since the option handlers
            // only pass ZIP, PDF or CBZ.
            case none: {
                ImageView zipCheckView = zipCheck;
                if (zipCheckView != null) {
                    zipCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                ImageView pdfCheckView = pdfCheck;
                if (pdfCheckView != null) {
                    pdfCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                ImageView cbzCheckView = cbzCheck;
                if (cbzCheckView != null) {
                    cbzCheckView.setImageResource(R.drawable.baseline_uncheck_circle);
                }
                TextView zipTextView = zipText;
                if (zipTextView != null) {
                    zipTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                TextView pdfTextView = pdfText;
                if (pdfTextView != null) {
                    pdfTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                TextView cbzTextView = cbzText;
                if (cbzTextView != null) {
                    cbzTextView.setTextColor(activity.getColor(R.color.comic_translation_text_tip));
                }
                return;
            }
            // Not reachable with the four current values. It throws if a new enum value is added
            // without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
