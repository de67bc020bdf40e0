/*
 * Shows a vertical page of tappable rows built from a fixed item list, each with an icon and a
 * title, and sends each tap to one method of an optional listener. The constructor inflates the
 * page into this view, finds the inner list and fills it through refreshState.
 */
package com.evvabex.activity.main.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evvabex.activity.R

/**
 * The More page of the main screen: one row per function (two-person dialogue, landscape
 * simultaneous interpretation); a tap hands the choice to the listener MainActivityView sets.
 */
class MoreFunctionView(context: Context) : LinearLayout(context) {

    interface OnEventListener {
        fun onDialogTranslate()
        fun onSimulTranslate()
    }

    private var listener: OnEventListener? = null
    private val list: LinearLayout
    /**
     * Each action reads listener when tapped, not when built, so a listener set after construction
     * still gets taps; with none set, a tap does nothing.
     */
    private val items = listOf(
        MoreFunctionItem(R.drawable.alternate, R.string.more_dialogue_translate) { listener?.onDialogTranslate() },
        MoreFunctionItem(R.drawable.simultaneous_landscape, R.string.more_simul_translate) { listener?.onSimulTranslate() }
    )

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so items is ready
     * here; moving this block above items would leave it null in refreshState.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.more_function_view, this)
        list = findViewById(R.id.more_function_list)
        refreshState()
    }

    fun setOnEventListener(listener: OnEventListener?) {
        this.listener = listener
    }

    /** Lays the rows out again from the item list. */
    fun refreshState() {
        // Clearing first lets refreshState run again without duplicating rows.
        list.removeAllViews()
        for (item in items) {
            val row = LayoutInflater.from(context).inflate(R.layout.more_function_item, list, false)
            row.findViewById<ImageView>(R.id.more_function_icon).setImageResource(item.icon)
            row.findViewById<TextView>(R.id.more_function_title).setText(item.title)
            row.setOnClickListener { item.onClick.invoke() }
            list.addView(row)
        }
    }
}
