/*
 * One instance carries a view from attach through show to dismiss, and attach and show return this
 * so the calls can chain. dismiss clears the view. After that, show does nothing, isShowing
 * reports false and a second dismiss is a no-op.
 */
package com.evvabex.activity.view

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

/**
 * A view shown over a layout for a while (the "edit succeeded" note of the web page): attach puts
 * it into the parent, show plays the entry animation and removes it after the duration.
 */
class OverlayPopup {
    private var parent: ViewGroup? = null
    private var view: View? = null

    companion object {
        @JvmStatic
        fun defaultDuration(): Long = 3000L
    }

    fun attach(parent: ViewGroup, view: View, params: ViewGroup.LayoutParams): OverlayPopup {
        this.parent = parent
        this.view = view
        parent.addView(view, params)
        return this
    }

    fun show(animRes: Int, duration: Long): OverlayPopup {
        val v = view ?: return this
        v.startAnimation(AnimationUtils.loadAnimation(v.context, animRes))
        // The removal is posted on the view itself; with defaultDuration the view disappears 3000
        // ms after show.
        v.postDelayed({ dismiss() }, duration)
        return this
    }

    fun isShowing(): Boolean = view?.parent != null

    fun dismiss() {
        view?.let { parent?.removeView(it) }
        view = null
    }
}
