/*
 * Applies what the picture preview window reports to the activity. On close it takes the window's
 * size total, redraws the grid and finish button, and shows or clears the size tip. On confirm it
 * opens translation.
 */
package com.evvabex.activity.ocr.activity

import android.text.TextUtils
import android.view.View

import com.evvabex.activity.ocr.popupwindow.ViewPictureWindow

class ViewPictureCallback(private val activity: PictureSelectActivity) : ViewPictureWindow.ViewPictureListener {

    override fun onSelectionClosed(newTotalSize: Long, errorTips: String) {
        activity.totalPictureSize = newTotalSize
        activity.pictureAdapter.notifyDataSetChanged()
        activity.setSelectFinishButton()
        if (!TextUtils.isEmpty(errorTips)) {
            activity.showTip(errorTips)
        } else if (activity.imageSizeErrorTip.visibility == View.VISIBLE) {
            activity.resetSelectionTip()
        }
    }

    override fun onConfirm() {
        activity.openTranslation()
    }
}
