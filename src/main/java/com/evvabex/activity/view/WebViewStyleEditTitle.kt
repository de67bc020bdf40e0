/*
 * Inflates its own layout into itself and routes both buttons to one listener. Each tap is first
 * reported to Tracker and then passed to the listener. Before setOnStyleEditListener is called, a
 * tap is only tracked. setEditEnabled does nothing but toggle the model-limit note.
 */
package com.evvabex.activity.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R

/**
 * Title bar shown while the web page's translation style is being adjusted: back leaves the
 * adjusting mode, refresh translates again with the edited style.
 */
class WebViewStyleEditTitle(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnStyleEditListener {
        fun onBackClick()

        fun onRefreshClick()
    }

    /**
     * Public, so callers can change the refresh icon or its state directly.
     */
    val web_style_edit_refresh: ImageView
    private val modelLimitView: View
    private var listener: OnStyleEditListener? = null

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.web_view_style_edit_title, this)
        web_style_edit_refresh = findViewById(R.id.web_style_edit_refresh)
        modelLimitView = findViewById(R.id.web_style_edit_model_limit)
        findViewById<View>(R.id.web_style_edit_back).setOnClickListener {
            Tracker.onClick(it)
            listener?.onBackClick()
        }
        web_style_edit_refresh.setOnClickListener {
            Tracker.onClick(it)
            listener?.onRefreshClick()
        }
    }

    fun setOnStyleEditListener(listener: OnStyleEditListener) {
        this.listener = listener
    }

    /** true: the current model cannot take a style, and the title says so. */
    fun setEditEnabled(modelLimited: Boolean) {
        // GONE rather than INVISIBLE, so the hidden note takes no room in the row.
        modelLimitView.visibility = if (modelLimited) View.VISIBLE else View.GONE
    }
}
