/*
 * Shows a full-screen chooser for which version of a document to preview: original (0), preview
 * translation (1), preview comparison (2), full translation (3) and full comparison (4). The
 * constructor builds the window and shows it at once. Each option writes its number into fileType,
 * repaints the highlights through refreshVersionHighlight and logs an event. The listener is told,
 * and the window closed, only when the choice differs from the type the popup was opened with. The
 * two full options respond only once the status reports a full DOCX or PDF as ready.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.ResourceUtils;

public final class FileTypeSwitchPopup {

    private Activity activity;
    private PopupWindow popupWindow;
    /**
     * Number of the currently highlighted version, 0 to 4. It starts as the value passed in and is
     * overwritten on each accepted tap.
     */
    private int fileType;
    private View contentView;
    /**
     * May be null, which the code treats the same as a full translation not being ready.
     */
    private SolmeTiaStatus solmeTiaStatus;

    public interface OnVersionSelectedListener {
        void onVersionSelected(int version);
    }

    public FileTypeSwitchPopup(Activity activity, int fileType, SolmeTiaStatus solmeTiaStatus, OnVersionSelectedListener listener) {
        this.solmeTiaStatus = solmeTiaStatus;
        this.activity = activity;
        this.fileType = fileType;
        // The window fills the screen, and a tap on the file_type_select_window_layout view
        // dismisses it.
        popupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        contentView = LayoutInflater.from(activity).inflate(R.layout.file_type_switch_popwindow, null);
        try {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);

            // This tap closes the window without changing the version or notifying the listener.
            contentView.findViewById(R.id.file_type_select_window_layout).setOnClickListener(v -> {
                Tracker.onClick(v);
                popupWindow.dismiss();
            });

            // 原文
            contentView.findViewById(R.id.file_original).setOnClickListener(v -> {
                Tracker.onClick(v);
                this.fileType = 0;
                refreshVersionHighlight();
                DataTrackingUtil.trackEvent("switch_doc_preview", "version", "original");
                // The fileType compared here is the constructor argument captured by the lambda,
                // not the field, so the test always compares against the version the popup opened
                // with. For example, if it opened with 1, tapping this option sets the field to 0,
                // which differs, so the listener gets 0 and the window closes. Tapping the preview
                // option instead only re-highlights it and leaves the window open.
                if(this.fileType != fileType) {
                    listener.onVersionSelected(this.fileType);
                    popupWindow.dismiss();
                }
            });
            // 预览版翻译
            contentView.findViewById(R.id.translation_preview_translate).setOnClickListener(v -> {
                Tracker.onClick(v);
                this.fileType = 1;
                refreshVersionHighlight();
                DataTrackingUtil.trackEvent("switch_doc_preview", "version", "preview");
                if(this.fileType != fileType) {
                    listener.onVersionSelected(this.fileType);
                    popupWindow.dismiss();
                }
            });
            // 预览对照版
            contentView.findViewById(R.id.translation_preview_comparison).setOnClickListener(v -> {
                Tracker.onClick(v);
                this.fileType = 2;
                refreshVersionHighlight();
                DataTrackingUtil.trackEvent("switch_doc_preview", "version", "uncomparison_preview");
                if(this.fileType != fileType) {
                    listener.onVersionSelected(this.fileType);
                    popupWindow.dismiss();
                }
            });
            // 译文版
            contentView.findViewById(R.id.full_translation_translate).setOnClickListener(v -> {
                Tracker.onClick(v);
                if(solmeTiaStatus != null) {
                    // When neither full file is ready, the tap does nothing beyond click tracking,
                    // so fileType and the highlight stay unchanged.
                    if(solmeTiaStatus.isFullDocxReady() || solmeTiaStatus.isFullPdfReady()) {
                        this.fileType = 3;
                        refreshVersionHighlight();
                        DataTrackingUtil.trackEvent("switch_doc_preview", "version", "uncomparison_full");
                        if(this.fileType != fileType) {
                            listener.onVersionSelected(this.fileType);
                            popupWindow.dismiss();
                        }
                    }
                }
            });
            // 对照版
            contentView.findViewById(R.id.full_translation_comparsion).setOnClickListener(v -> {
                Tracker.onClick(v);
                if(solmeTiaStatus != null) {
                    if(solmeTiaStatus.isFullDocxReady() || solmeTiaStatus.isFullPdfReady()) {
                        this.fileType = 4;
                        refreshVersionHighlight();
                        DataTrackingUtil.trackEvent("switch_doc_preview", "version", "full");
                        if(this.fileType != fileType) {
                            listener.onVersionSelected(this.fileType);
                            popupWindow.dismiss();
                        }
                    }
                }
            });
            // Paints the initial selection from the constructor's fileType before the window
            // appears.
            refreshVersionHighlight();
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try block, so the button-click event is logged even if building or
        // showing the window threw.
        DataTrackingUtil.trackSimpleEvent("click_switch_doc_preview_btn");
    }


    /**
     * Repaints every option from scratch. Resetting all five first clears the previous selection.
     * The two full options then get normal text, or greyed text with an in-translation suffix,
     * depending on readiness. Finally the option matching fileType is marked as selected. The
     * order matters, because selectTab must run last to override both the reset and the greyed
     * colour. A fileType outside 0 to 4 leaves nothing selected.
     */
    private void refreshVersionHighlight() {
        // 恢复所有按钮为黑色
        resetTab(contentView.findViewById(R.id.file_original));
        resetTab(contentView.findViewById(R.id.translation_preview_translate));
        resetTab(contentView.findViewById(R.id.translation_preview_comparison));
        resetTab(contentView.findViewById(R.id.full_translation_translate));
        resetTab(contentView.findViewById(R.id.full_translation_comparsion));
        if(solmeTiaStatus != null && (solmeTiaStatus.isFullDocxReady() || solmeTiaStatus.isFullPdfReady())) {
            ((TextView) contentView.findViewById(R.id.full_translation_translate)).setTextColor(ResourceUtils.resolveColor(activity, R.color.user_text_black));
            ((TextView) contentView.findViewById(R.id.full_translation_comparsion)).setTextColor(ResourceUtils.resolveColor(activity, R.color.user_text_black));
            ((TextView) contentView.findViewById(R.id.full_translation_translate)).setText(activity.getResources().getString(R.string.full_translation_translate));
            ((TextView) contentView.findViewById(R.id.full_translation_comparsion)).setText(activity.getResources().getString(R.string.full_translation_comparsion));
        }
        else{
            ((TextView) contentView.findViewById(R.id.full_translation_translate)).setTextColor(ResourceUtils.resolveColor(activity, R.color.portal_history_time));
            ((TextView) contentView.findViewById(R.id.full_translation_translate)).setText(activity.getResources().getString(R.string.full_translation_translate)+"("+activity.getResources().getString(R.string.in_translation)+")");
            ((TextView) contentView.findViewById(R.id.full_translation_comparsion)).setTextColor(ResourceUtils.resolveColor(activity, R.color.portal_history_time));
            ((TextView) contentView.findViewById(R.id.full_translation_comparsion)).setText(activity.getResources().getString(R.string.full_translation_comparsion)+"("+activity.getResources().getString(R.string.in_translation)+")");
        }

        // 选中项设为绿色文字+浅色背景
        switch (fileType) {
            case 0:
                selectTab(contentView.findViewById(R.id.file_original));
                break;
            case 1:
                selectTab(contentView.findViewById(R.id.translation_preview_translate));
                break;
            case 2:
                selectTab(contentView.findViewById(R.id.translation_preview_comparison));
                break;
            case 3:
                selectTab(contentView.findViewById(R.id.full_translation_translate));
                break;
            case 4:
                selectTab(contentView.findViewById(R.id.full_translation_comparsion));
                break;
        }
    }


    private void selectTab(TextView tv) {
        tv.setTextColor(ResourceUtils.resolveColor(activity, R.color.color1));
        tv.setBackgroundResource(R.drawable.filetype_green_outline_lightgreen_r4_bt);
    }

    /**
     * Both helpers set the text colour and the background together, so a reset fully undoes a
     * previous selection.
     */
    private void resetTab(TextView tv) {
        tv.setTextColor(ResourceUtils.resolveColor(activity, R.color.user_text_black));
        tv.setBackgroundResource(R.drawable.file_type_grayf5_bt_bg_r4);
    }

}
