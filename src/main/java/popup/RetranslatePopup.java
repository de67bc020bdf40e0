/*
 * Shows a full-screen dialog for choosing a retranslation mode, ORC or FORMULA, and reports it
 * when the confirm button is pressed. The constructor flags decide which options respond: a
 * disabled option is drawn at alpha 0.3, and its handler ignores clicks. Clicking an enabled
 * option selects it, or deselects it if it is already selected, and updates the check marks and
 * the confirm button's look and confirmEnabled together. The confirm handler reports the mode only
 * when confirmEnabled is true, so an empty selection is never reported.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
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
import com.evvabex.activity.utils.DataTrackingUtil;

import kotlin.jvm.internal.Intrinsics;

public final class RetranslatePopup {

    public enum RetranslateMode {
        /**
         * The value none means no option is selected.
         */
        ORC, FORMULA, none
    }
    public interface OnRetranslateModeListener {
        void onModeSelected(RetranslateMode mode);
    }


    private final boolean ocrEnabled;
    private final boolean formulaEnabled;
    private Activity activity;
    private PopupWindow popupWindow;
    private final View contentView;
    /**
     * True exactly when selectedMode is ORC or FORMULA. Every handler updates it together with
     * selectedMode.
     */
    private boolean confirmEnabled;
    private RetranslateMode selectedMode;


    /**
     * Inflates, wires and shows the popup right away. A null activity or listener throws. The
     * tracking event at the end is sent even if showing the popup failed.
     */
    public RetranslatePopup(Activity activity, boolean ocrEnabled, boolean formulaEnabled, OnRetranslateModeListener onEventListener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.ocrEnabled = ocrEnabled;
        this.formulaEnabled = formulaEnabled;
        Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");
        this.activity = activity;
        selectedMode = RetranslateMode.none;
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView =
                LayoutInflater.from(this.activity).inflate(R.layout.file_retranslate_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(contentView, "inflate(...)");
        this.contentView = contentView;
        try {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);
            ((FrameLayout) contentView.findViewById(R.id.file_type_select_window_layout)).setOnClickListener(view -> onBackgroundClick(this, view));
            ((ImageView) contentView.findViewById(R.id.close)).setOnClickListener(view -> onCloseClick(this, view));
            // A disabled option still gets a click listener below. Only its handler checks the
            // flag, so the option looks faded and does nothing.
            if (!this.formulaEnabled) {
                ((LinearLayout) contentView.findViewById(R.id.file_retranslate_formula)).setAlpha(0.3f);
            }
            if (!this.ocrEnabled) {
                ((LinearLayout) contentView.findViewById(R.id.file_retranslate_ocr)).setAlpha(0.3f);
            }
            ((LinearLayout) contentView.findViewById(R.id.file_retranslate_formula)).setOnClickListener(view -> onFormulaClick(this, view));
            ((LinearLayout) contentView.findViewById(R.id.file_retranslate_ocr)).setOnClickListener(view -> onOcrClick(this, view));
            // The confirm button starts inactive, matching selectedMode none.
            confirmEnabled = false;
            ((TextView) contentView.findViewById(R.id.use_bt)).setOnClickListener(view -> onUseClick(this, onEventListener, view));
            // The popup fills the window and is centred over the decor view, so the offsets have
            // no effect.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER,
                    0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataTrackingUtil.trackSimpleEvent("click_switch_doc_preview_btn");
    }

    /**
     * A click on the full-screen backdrop closes the popup. Clicks on child views that have their
     * own listeners are handled by those views instead.
     */
    private static final void onBackgroundClick(RetranslatePopup popup, View view) {
        Tracker.onClick(view);
        popup.popupWindow.dismiss();
    }

    private static final void onCloseClick(RetranslatePopup popup, View view) {
        Tracker.onClick(view);
        popup.popupWindow.dismiss();
    }

    /**
     * Switches FORMULA on or off. From none or ORC it selects FORMULA, checks it, clears the ORC
     * mark and turns the confirm button green with white text. If FORMULA is already selected it
     * goes back to none and grays the button. When formulaEnabled is false the click does nothing.
     */
    private static final void onFormulaClick(RetranslatePopup popup, View view) {
        Tracker.onClick(view);
        if (popup.formulaEnabled) {
            if (popup.selectedMode != RetranslateMode.FORMULA) {
                popup.selectedMode = RetranslateMode.FORMULA;
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_ocr_check)).setImageResource(R.drawable.baseline_uncheck_circle);
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_formula_check)).setImageResource(R.drawable.baseline_checked_circle);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setBackgroundResource(R.drawable.green_gradient_elliptic_but);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setTextColor(popup.activity.getColor(R.color.white));
                popup.confirmEnabled = true;
            } else {
                //取消选中
                popup.selectedMode = RetranslateMode.none;
                popup.confirmEnabled = false;
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_formula_check)).setImageResource(R.drawable.baseline_uncheck_circle);
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_ocr_check)).setImageResource(R.drawable.baseline_uncheck_circle);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setBackgroundResource(R.drawable.translate_button_gray_radius24_but);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setTextColor(popup.activity.getColor(R.color.login_bt_unable));
            }
        }
    }

    /**
     * Mirror of onFormulaClick for ORC. Selecting either mode always clears the other's check
     * mark, so at most one mode is ever shown as checked.
     */
    private static final void onOcrClick(RetranslatePopup popup, View view) {
        Tracker.onClick(view);
        if (popup.ocrEnabled) {
            if (popup.selectedMode != RetranslateMode.ORC) {
                popup.selectedMode = RetranslateMode.ORC;
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_ocr_check)).setImageResource(R.drawable.baseline_checked_circle);
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_formula_check)).setImageResource(R.drawable.baseline_uncheck_circle);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setBackgroundResource(R.drawable.green_gradient_elliptic_but);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setTextColor(popup.activity.getColor(R.color.white));
                popup.confirmEnabled = true;
            } else {
                popup.confirmEnabled = false;
                //取消选中
                popup.selectedMode = RetranslateMode.none;
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_formula_check)).setImageResource(R.drawable.baseline_uncheck_circle);
                ((ImageView) popup.contentView.findViewById(R.id.file_retranslate_ocr_check)).setImageResource(R.drawable.baseline_uncheck_circle);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setBackgroundResource(R.drawable.translate_button_gray_radius24_but);
                ((TextView) popup.contentView.findViewById(R.id.use_bt)).setTextColor(popup.activity.getColor(R.color.login_bt_unable));
            }
        }
    }

    /**
     * Does nothing while no mode is selected, so the popup stays open. Otherwise it reports ORC or
     * FORMULA and then dismisses.
     */
    private static final void onUseClick(RetranslatePopup popup, OnRetranslateModeListener onEventListener, View view) {
        Tracker.onClick(view);
        if (popup.confirmEnabled) {
            onEventListener.onModeSelected(popup.selectedMode);
            popup.popupWindow.dismiss();
        }
    }
}
