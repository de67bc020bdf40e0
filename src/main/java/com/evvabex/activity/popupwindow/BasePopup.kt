/*
 * Inflates a layout into a focusable, screen-filling PopupWindow and shows it centered over the
 * hosting activity's decor view.
 */
package com.evvabex.activity.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import com.evvabex.activity.R

/**
 * Everything is built in init before onInit runs, so subclass properties are not yet initialized
 * when an onInit override runs.
 */
abstract class BasePopup(context: Context, layoutRes: Int) {

    val context: Context = context
    protected val contentView: View
    protected val popupWindow: PopupWindow

    init {
        contentView = LayoutInflater.from(context).inflate(layoutRes, null)
        popupWindow = PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        popupWindow.isOutsideTouchable = true
        popupWindow.setAnimationStyle(R.style.popup_anim)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isFocusable = true
        // With clipping off, the window may extend past the screen bounds.
        popupWindow.setClippingEnabled(false)

        onInit()
    }

    protected open fun onInit() {}

    open fun show() {
        if (!popupWindow.isShowing) {
            try {
                // Requires an Activity context. Any other context, or a failing showAtLocation, is
                // caught, and show does nothing.
                val activity = context as Activity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    popupWindow.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
