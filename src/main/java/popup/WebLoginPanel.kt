/*
 * Sets up a full-screen, focusable, unclipped popup from the web_view_image_translate_window
 * layout and keeps its title and image views. The next button only dismisses it. Construction
 * configures the window but does not show it. Setup failures are printed, leaving the lateinit
 * fields unset.
 */
package popup

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R

class WebLoginPanel(private val context: Context) {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.web_view_image_translate_window, null)
    private var popupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    private lateinit var titleView: TextView
    private lateinit var imageView: ImageView

    init {
        try {
            popupWindow.isOutsideTouchable = true
            popupWindow.setAnimationStyle(R.style.popup_anim)
            popupWindow.setBackgroundDrawable(BitmapDrawable())
            popupWindow.isFocusable = true
            // With clipping off, the window may extend past the screen bounds.
            popupWindow.isClippingEnabled = false
            popupWindow.setOnDismissListener { popupWindow.dismiss() }

            titleView = view.findViewById<TextView>(R.id.title_tv)
            // This cast throws if the layout's view is not an ImageView, and the catch below then
            // prints the error.
            imageView = view.findViewById<View>(R.id.web_image_iv) as ImageView

            view.findViewById<View>(R.id.next_bt).setOnClickListener { v ->
                Tracker.onClick(v)
                popupWindow.dismiss()
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}
