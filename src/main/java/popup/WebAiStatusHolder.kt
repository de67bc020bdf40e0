/*
 * The window is created with the object, and release() drops it. After release every call goes
 * through a null window and does nothing, and isShowing() returns false. Both buttons close the
 * tip before calling the listener.
 */
package popup

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R

/**
 * The one-time tip over a web page that can open in reading mode: "try now" opens the reader,
 * "later" only closes the tip.
 */
class WebAiStatusHolder(private val activity: Activity, private val listener: Listener) {

    interface Listener {
        fun onOpenReader()

        fun onLater()
    }

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.web_reader_mode_tip, null)
    /**
     * Nullable only so that release() can drop it; every use goes through ?.
     */
    private var popupWindow: PopupWindow? = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    init {
        popupWindow?.setBackgroundDrawable(BitmapDrawable())
        // Outside touch needs the background set above for a tap outside to close the tip.
        popupWindow?.isOutsideTouchable = true
        view.findViewById<View>(R.id.reader_tip_try).setOnClickListener {
            Tracker.onClick(it)
            dismiss()
            listener.onOpenReader()
        }
        view.findViewById<View>(R.id.reader_tip_later).setOnClickListener {
            Tracker.onClick(it)
            dismiss()
            listener.onLater()
        }
    }

    fun show() {
        popupWindow?.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }

    fun isShowing(): Boolean = popupWindow?.isShowing == true

    fun dismiss() {
        popupWindow?.dismiss()
    }

    /** Closes the tip and drops the window, when the page view goes away. */
    fun release() {
        // Dismissed before the reference is dropped, so a showing window is not left on screen.
        dismiss()
        popupWindow = null
    }
}
