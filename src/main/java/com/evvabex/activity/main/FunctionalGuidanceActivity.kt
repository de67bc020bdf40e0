/*
 * Runs a five-step walkthrough drawn over a mock of the main screen, where each step is a layout
 * Group shown or hidden by button clicks. Each "next" button hides the current step's group and
 * reveals the next one, sometimes also swapping which mock screen sections and home-tab styling
 * are visible. Every skip button, and the last step's button, goes to MainActivity through one
 * shared exit. The preference write and touch forwarding to Tracker run alongside this flow and do
 * not depend on which step is showing.
 */
package com.evvabex.activity.main

import com.bytedance.applog.tracker.Tracker
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.evvabex.activity.R
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.view.DrawableTextView

class FunctionalGuidanceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTranslucentStatusBar(this)
        StatusBarUtil.applyNavigationBarColor(this, R.color.transparant)
        window.setBackgroundDrawableResource(R.drawable.dialogue_head_bg)
        setContentView(R.layout.functional_guidance_view)

        // The status bar is made translucent above, so the title image's top margin is 14 dp plus
        // the status bar height, to keep it from sitting under the bar.
        val layoutParams = findViewById<ImageView>(R.id.title_iv)!!.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = DensityUtils.dp(this, 14.0f) + ScreenUtils.getStatusBarHeight(this)
        // Assigning the params back is what makes the view lay out again with the new margin.
        findViewById<ImageView>(R.id.title_iv)!!.layoutParams = layoutParams

        // Step 1 to 2: swaps the home mock for the web and history mocks and greys the home tab
        // with its unselected icon, so the tab bar no longer shows home as chosen.
        findViewById<ImageView>(R.id.guidance1_next)!!.setOnClickListener {
            Tracker.onClick(it)
            findViewById<Group>(R.id.guidance1_group)!!.visibility = View.GONE
            findViewById<Group>(R.id.home_group)!!.visibility = View.GONE
            findViewById<Group>(R.id.web_group)!!.visibility = View.VISIBLE
            findViewById<Group>(R.id.history_group)!!.visibility = View.VISIBLE

            findViewById<Group>(R.id.guidance2_group)!!.visibility = View.VISIBLE
            findViewById<DrawableTextView>(R.id.web_view_tv2)!!.visibility = View.VISIBLE
            findViewById<DrawableTextView>(R.id.main_view_tv)!!.setTextColor(Color.parseColor("#5D615F"))
            findViewById<DrawableTextView>(R.id.main_view_tv)!!.setTopDrawable(R.drawable.main_tab_home_unselected)
        }
        findViewById<ImageView>(R.id.guidance1_skip)!!.setOnClickListener {
            Tracker.onClick(it)
            openMainAndFinish()
        }
        // Step 2 to 3 only swaps the guide overlays; the mock screen underneath is left as step 2
        // set it.
        findViewById<ImageView>(R.id.guidance2_next)!!.setOnClickListener {
            Tracker.onClick(it)
            findViewById<Group>(R.id.guidance2_group)!!.visibility = View.GONE
            findViewById<Group>(R.id.guidance3_group)!!.visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.guidance2_skip)!!.setOnClickListener {
            Tracker.onClick(it)
            openMainAndFinish()
        }

        // Step 3 to 4: removes the web mock and the extra web label shown in step 1 before
        // revealing the doc section.
        findViewById<ImageView>(R.id.guidance3_next)!!.setOnClickListener {
            Tracker.onClick(it)
            findViewById<Group>(R.id.guidance3_group)!!.visibility = View.GONE
            findViewById<Group>(R.id.web_group)!!.visibility = View.GONE
            findViewById<DrawableTextView>(R.id.web_view_tv2)!!.visibility = View.GONE
            findViewById<Group>(R.id.doc_group)!!.visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.guidance3_skip)!!.setOnClickListener {
            Tracker.onClick(it)
            openMainAndFinish()
        }
        // Step 4 to 5 undoes step 1's tab styling, with dark text and the selected icon, and
        // brings the home mock back.
        findViewById<ImageView>(R.id.guidance4_next)!!.setOnClickListener {
            Tracker.onClick(it)
            findViewById<Group>(R.id.doc_group)!!.visibility = View.GONE
            findViewById<Group>(R.id.home_group)!!.visibility = View.VISIBLE
            findViewById<DrawableTextView>(R.id.main_view_tv)!!.setTextColor(Color.parseColor("#0F1A14"))
            findViewById<DrawableTextView>(R.id.main_view_tv)!!.setTopDrawable(R.drawable.main_tab_home_selected)
            findViewById<Group>(R.id.guidance5_group)!!.visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.guidance4_skip)!!.setOnClickListener {
            Tracker.onClick(it)
            openMainAndFinish()
        }

        // The last step has no skip button; its button goes straight to the main screen.
        findViewById<TextView>(R.id.guidance5_next)!!.setOnClickListener {
            Tracker.onClick(it)
            openMainAndFinish()
        }
        // This is written as soon as the guide opens, before any button is pressed, so leaving
        // early still stores the value.
        PreferenceHelper.putString(this, "firstLaunch", "4")
    }

    /**
     * Passing zero for both animations removes the transition, and finish drops this guide from
     * the back stack, so Back from the main screen does not return to it.
     */
    private fun openMainAndFinish() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * Each touch is handed to Tracker before normal dispatch, and the result of normal dispatch is
     * returned as is.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        Tracker.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
