/*
 * Sets up a full-screen, focusable, unclipped popup from the web_view_ao3_translate_window layout
 * and looks up its title, use button, image and close views. Its next button opens
 * CommonWebActivity at the help wiki URL and then dismisses the popup. Construction only
 * configures the window and does not show it. Any failure during setup is printed and leaves the
 * remaining fields unset.
 */
package popup

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.CommonWebActivity

import app.network.ApiUrls

class WebEditPanel(private var context: Context) {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.web_view_ao3_translate_window, null)
    private var popupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    private lateinit var titleView: TextView
    private lateinit var useButton: TextView
    private lateinit var imageView: ImageView
    private lateinit var closeButton: ImageView

    init {
        try {
            popupWindow.isOutsideTouchable = true
            popupWindow.setAnimationStyle(R.style.popup_anim)
            popupWindow.setBackgroundDrawable(BitmapDrawable())
            popupWindow.isFocusable = true
            // With clipping off, the window may extend past the screen bounds, for example under
            // the status bar.
            popupWindow.isClippingEnabled = false
            popupWindow.setOnDismissListener { popupWindow.dismiss() }

            titleView = view.findViewById<TextView>(R.id.title_tv)
            // If the layout holds another view type, these casts throw, the error is printed, and
            // the later lateinit fields stay uninitialized.
            useButton = view.findViewById<View>(R.id.use_bt) as TextView
            imageView = view.findViewById<View>(R.id.web_image_iv) as ImageView
            closeButton = view.findViewById<View>(R.id.close) as ImageView

            view.findViewById<View>(R.id.next_bt).setOnClickListener { v ->
                Tracker.onClick(v)
                val intent = Intent(context, CommonWebActivity::class.java)
                // Passes the help wiki address under the "webview_url" extra, which
                // CommonWebActivity receives.
                intent.putExtra("webview_url", ApiUrls.helpWikiUrl)
                context.startActivity(intent)
                popupWindow.dismiss()
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}
