/*
 * Shows a self-hiding tip bar with either a two-part message looked up by key or a fixed
 * network-error message. Both show methods restyle the text, drawable, background and click
 * handling, then call scheduleHide, which makes the bar visible and posts a delayed hide check.
 */
package com.evvabex.activity.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.NetErrorActivity
import com.evvabex.activity.utils.TipMessageUtils

/**
 * 自动隐藏的提示条。
 * - showTip：显示 TipMessageUtils 返回的两段提示
 * - showNetworkError：显示网络异常提示（可点击跳转 NetErrorActivity）
 */
class DialogueTipsBar(context: Context, attrs: AttributeSet?) : DrawableTextView(context, attrs) {
    /** 最近一次展示时间戳，配合延迟任务用于判断是否需要自动隐藏。 */
    private var lastShownTime: Long = 0
    fun showTip(key: String) {
        val messages: Array<String> = TipMessageUtils.getTipMessages(key)
        text = messages[0] + " \\ " + messages[1]
        rightDrawable = null
        setBackgroundColor(Color.parseColor("#2D3330"))
        setOnClickListener { v: View? -> Tracker.onClick(v) }
        scheduleHide()
    }

    fun showNetworkError() {
        text = "糟糕，没连上网！请检查网络设置 \\ Network Error. Please check your network and try again"
        setRightDrawable(R.drawable.more_white)
        setBackgroundColor(Color.parseColor("#FA4652"))
        scheduleHide()
        setOnClickListener { v: View? ->
            Tracker.onClick(v)
            (context as Activity).startActivity(Intent(context, NetErrorActivity::class.java))
        }
    }

    private fun scheduleHide() {
        visibility = View.VISIBLE
        lastShownTime = System.currentTimeMillis()
        postDelayed(Runnable {
            // Each show moves lastShownTime forward, so only the newest check hides the bar: shows
            // at 0 and 1000 ms post checks at 3000 and 4000; the first sees 2000 ms elapsed and
            // skips, the second sees 3000 and hides.
            if (System.currentTimeMillis() - lastShownTime > 2900) {
                visibility = GONE
            }
        }, 3000)
    }
}
