/*
 * Passes PictureSelectDialog events on to the activity that created it. A selection change copies
 * the dialog's total into the activity, refreshes the grid and finish label, then shows the
 * dialog's tip or, when there is none, clears a tip still showing; done opens the translation
 * screen.
 */
package com.evvabex.activity.activity;

import android.text.TextUtils;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.view.DrawableTextView;

import dialog.PictureSelectDialog;

public final class PictureSelectDialogCallback implements PictureSelectDialog.Callback {
    final PictureSelectActivity activity;

    PictureSelectDialogCallback(PictureSelectActivity pictureSelectActivity) {
        this.activity = pictureSelectActivity;
    }

    @Override
    public void onSelectionChanged(long selectedTotalSize, String errorTips) {
        activity.selectedTotalSize = selectedTotalSize;
        activity.pictureSelectAdapter.notifyDataSetChanged();
        activity.setSelectFinishButton();
        if (!TextUtils.isEmpty(errorTips)) {
            activity.showErrorTip(errorTips);
        }else if (((DrawableTextView) activity.findViewById(R.id.image_size_error_tip)).getVisibility()==View.VISIBLE){
            activity.enableFinishButton();
        }
    }

    @Override
    public void onDone() {
        activity.goToTranslation();
    }
}
