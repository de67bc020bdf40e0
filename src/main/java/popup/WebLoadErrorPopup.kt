/*
 * Shows a full-screen popup over an Activity when a web page fails to load, titled by an integer
 * error type and offering search, refresh and an HTTPS retry. The companion's classify turns an
 * error description into that type, and showError fills in the texts before showing the window.
 * The window and its buttons are built once in init. Each button logs the click with Tracker,
 * calls the matching ErrorListener method, and then dismisses the window.
 */
package popup

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R


/**
 * The context must be an Activity, because showError casts it to one before showing the window.
 */
class WebLoadErrorPopup(private val context: Context, onEventListener: ErrorListener) {
    private var contentView: View
    private var popupWindow: PopupWindow
    /**
     * Does nothing while the window is already showing. The title comes from errorType: for
     * example, classify("net::ERR_CONNECTION_TIMED_OUT") gives 2, which selects the timeout title.
     * Every branch sets the same tips text.
     */
    fun showError(url: String, errorType: Int, errorDescription: String?) {
        if (!popupWindow.isShowing) {
            try {
                when (errorType) {
                    1 -> {
                        contentView.findViewById<TextView>(R.id.title_tv).setText("连接被重置")
                        contentView.findViewById<TextView>(R.id.tips_tv).setText(R.string.try_open_following_method)
                    }

                    2 -> {
                        contentView.findViewById<TextView>(R.id.title_tv).setText("连接超时")
                        contentView.findViewById<TextView>(R.id.tips_tv).setText(R.string.try_open_following_method)
                    }

                    3 -> {
                        contentView.findViewById<TextView>(R.id.title_tv).setText("无法找到网站")
                        contentView.findViewById<TextView>(R.id.tips_tv).setText(R.string.try_open_following_method)
                    }

                    else -> {
                        contentView.findViewById<TextView>(R.id.title_tv).setText(R.string.web_access_timeout)
                        contentView.findViewById<TextView>(R.id.tips_tv).setText(R.string.try_open_following_method)
                    }
                }
                if (!url.contains("https://", false)) {
                    contentView.findViewById<TextView>(R.id.open_in_https).visibility = View.VISIBLE
                } else {
                    contentView.findViewById<TextView>(R.id.open_in_https).visibility = View.GONE
                }
                // If the context is not an Activity, the cast throws, the catch below swallows it,
                // and nothing is shown.
                val activity = context as Activity
                // Showing onto a finishing or destroyed Activity's decor view would fail, so in
                // that case the window stays hidden.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    popupWindow.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
                }
            } catch (e: Exception) {
            }
        }
    }

    interface ErrorListener {
        fun onSearch()
        fun onOpenInHttps()
        fun refresh()
    }

    companion object ErrorClassifier {
        // Maps an error description to an error type: 1 reset, 2 timeout, 3 host not found, 0 other
        fun classify(errorDescription: String?): Int {
            if (errorDescription == null || errorDescription.length == 0) {
                return 0
            }
            val upper = errorDescription.uppercase()
            // Checks run in order, so a description containing both RESET and TIMEOUT gives 1.
            // "ERR_CONNECTION_TIMED_OUT" does not contain "TIMEOUT", so both forms are tested.
            return if (upper.contains("ERR_CONNECTION_RESET", false) || upper.contains("CONNECTION_RESET", false)
            ) {
                1
            } else if (upper.contains("ERR_CONNECTION_TIMED_OUT", false) || upper.contains("TIMEOUT", false)) {
                2
            } else if (upper.contains("ERR_NAME_NOT_RESOLVED", false) || upper.contains("HOST", false)) {
                3
            } else {
                0
            }
        }
    }

    /**
     * Builds the content view and window once and wires every button, so showError only updates
     * texts and visibility.
     */
    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.web_load_error_window, null)
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        try {
            popupWindow.isOutsideTouchable = true
            popupWindow.animationStyle = R.style.popup_anim
            popupWindow.setBackgroundDrawable(BitmapDrawable())
            // A focusable popup takes key events, such as back, away from the Activity while it is
            // showing.
            popupWindow.isFocusable = true
            popupWindow.isClippingEnabled = false
            // The close button only logs the click and dismisses; it calls no listener method.
            contentView.findViewById<ImageView>(R.id.close_bt).setOnClickListener(
                OnClickListener { view -> onCloseClick(this, view) })
            contentView.findViewById<TextView>(R.id.search)
                .setOnClickListener(OnClickListener { view ->
                    onSearchClick(
                        onEventListener,
                        this,
                        view
                    )
                })
            contentView.findViewById<TextView>(R.id.open_in_https)
                .setOnClickListener(OnClickListener { view: View? ->
                    onOpenInHttpsClick(
                        onEventListener,
                        this,
                        view
                    )
                })
            contentView.findViewById<TextView>(R.id.refresh)
                .setOnClickListener(OnClickListener { view: View? ->
                    onRefreshClick(
                        onEventListener,
                        this,
                        view
                    )
                })
            popupWindow.setOnDismissListener {
                onDismiss(this)
            }
            // Lets the HTTPS button's text shrink from 16 to 10 in steps of 1; unit 2 is
            // TypedValue.COMPLEX_UNIT_SP.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                contentView.findViewById<TextView>(R.id.open_in_https),
                10,
                16,
                1,
                2
            )
        } catch (e: Exception) {
        }
    }

    private fun onCloseClick(webLoadErrorPopup: WebLoadErrorPopup, view: View?) {
        Tracker.onClick(view)
        webLoadErrorPopup.popupWindow.dismiss()
    }

    /**
     * The listener runs before dismiss, so the callback executes while the popup is still on
     * screen.
     */
    private fun onSearchClick(
        onEventListener: ErrorListener,
        webLoadErrorPopup: WebLoadErrorPopup,
        view: View?
    ) {
        Tracker.onClick(view)
        onEventListener.onSearch()
        webLoadErrorPopup.popupWindow.dismiss()
    }

    private fun onOpenInHttpsClick(
        onEventListener: ErrorListener,
        webLoadErrorPopup: WebLoadErrorPopup,
        view: View?
    ) {
        Tracker.onClick(view)
        onEventListener.onOpenInHttps()
        webLoadErrorPopup.popupWindow.dismiss()
    }

    private fun onRefreshClick(
        onEventListener: ErrorListener,
        webLoadErrorPopup: WebLoadErrorPopup,
        view: View?
    ) {
        Tracker.onClick(view)
        onEventListener.refresh()
        webLoadErrorPopup.popupWindow.dismiss()
    }

    /**
     * Called from the dismiss listener set in init.
     */
    private fun onDismiss(webLoadErrorPopup: WebLoadErrorPopup) {
        webLoadErrorPopup.popupWindow.dismiss()
    }
}
