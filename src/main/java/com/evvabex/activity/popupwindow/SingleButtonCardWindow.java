/*
 * Shows a one-button card whose title is the given tip; closing it by the button or any other way
 * is reported through DismissListener.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public final class SingleButtonCardWindow extends BasePopup {

    public interface DismissListener {
        void dismiss();
    }
    private final Activity activity;
    private final DismissListener dismissListener;

    public SingleButtonCardWindow(@NonNull Activity activity, DismissListener dismissListener) {
        super(activity, R.layout.card_pop_window_single_button);
        this.activity = activity;
        this.dismissListener = dismissListener;
    }

    @Override
    protected void onInit() {
        ((TextView)getContentView().findViewById(R.id.action_bt)).setText(R.string.confirm);
        ((TextView)getContentView().findViewById(R.id.action_bt)).setOnClickListener(v -> {
            Tracker.onClick(v);
            getPopupWindow().dismiss();
        });
        // The listener is registered on the popup itself, so it runs for every dismissal,
        // including the button's, and is skipped when null.
        getPopupWindow().setOnDismissListener(() -> {if(dismissListener!=null){dismissListener.dismiss();}});
    }

    /**
     * The title is set before show, so the card opens with the given text.
     */
    public void showTip(@NonNull String tip){
        ((TextView)getContentView().findViewById(R.id.title_tv)).setText(tip);
        show();
    }
}
