/*
 * Turns glossary generation completed and failed broadcasts into a banner drawn over the top of
 * the current activity's decor view. The receiver drops the event when there is no user id or when
 * interception is on. It then hands the event to dispatchEvent, which switches to the main thread.
 * On that thread the event is either shown at once or kept in pendingEvent. onActivityResumed
 * records the current activity and replays the cached event, so registerReceiver and the resume
 * calls must both run for a banner to appear. The banner buttons clear the pending task and the
 * cache, then animate the banner out.
 */
package com.evvabex.activity.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import app.core.AppInitializer
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.AIGlossaryResultEntryActivity
import com.evvabex.activity.popupwindow.AIGlossaryEditorPopupWindow
import java.lang.ref.WeakReference
import org.json.JSONObject

object AIGlossaryTopBannerManager {

    private enum class BannerType { SUCCESS, FAILED }
    /**
     * dictGenerateId and status come straight from the broadcast extras and may be null.
     */
    private data class BannerEvent(val type: BannerType, val dictGenerateId: String?, val status: String?)

    private const val DISPLAY_MARGIN_DP = 8

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var isRegistered = false
    /**
     * Holds the application context, so the receiver registration is not tied to any single
     * activity.
     */
    private var appContext: Context? = null

    private var currentActivityRef: WeakReference<Activity>? = null
    private var bannerView: View? = null
    private var pendingDismiss: Runnable? = null
    /**
     * Last event not yet acknowledged by a button. It stays set after a banner is shown, so each
     * later resumed activity redraws the banner until dismiss or view is clicked.
     */
    private var pendingEvent: BannerEvent? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val userId = UserManager.getInstance().getUserId()
            // No user id means the broadcast is dropped rather than cached, so it will not show
            // after a later login.
            if (userId == null) {
                return
            }
            val action = intent?.action ?: return
            val dictGenerateId = intent.getStringExtra("extra_dict_generate_id")
            val status = intent.getStringExtra("extra_status")
            val event = when (action) {
                "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED" ->
                    BannerEvent(BannerType.SUCCESS, dictGenerateId, status)
                "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED" ->
                    BannerEvent(BannerType.FAILED, dictGenerateId, status)
                else -> null
            }
            if (event == null) {
                return
            }
            AgentLogger.logMessage(
                "AIGlossaryTopBannerMgr receive",
                mapOf("action" to action, "dictGenerateId" to dictGenerateId, "status" to status)
            )
            // An intercepted event is not cached either, so it is lost for the banner.
            if (AiGlossaryTaskManager.isInterceptEnabled()) {
                AgentLogger.logMessage(
                    "AIGlossaryTopBannerMgr intercept event",
                    mapOf("action" to action, "dictGenerateId" to dictGenerateId, "status" to status)
                )
                return
            }
            dispatchEvent(event)
        }
    }

    fun registerReceiver(context: Context?) {
        if (isRegistered || context == null) return
        // Double-checked with the volatile flag, so concurrent callers register the receiver only
        // once.
        synchronized(this) {
            if (isRegistered) return
            appContext = context.applicationContext
            val filter = IntentFilter().apply {
                addAction("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED")
                addAction("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED")
            }
            // From API 33 an export flag is required. Not exported means this receiver only gets
            // broadcasts sent from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext?.registerReceiver(
                    statusReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                @Suppress("DEPRECATION")
                appContext?.registerReceiver(statusReceiver, filter)
            }
            isRegistered = true
            AgentLogger.logEvent("AIGlossaryTopBannerMgr init")
        }
    }

    fun onActivityResumed(activity: Activity?) {
        if (activity == null) return
        
        // 如果当前页面是 AI 词典相关页面，不保存引用，不展示横幅，并清除缓存的事件
        if (activity is AIGlossaryResultEntryActivity || activity is AIGlossaryEditorPopupWindow) {
            // A cached result is discarded when the user returns on a glossary page. The
            // previously stored activity reference is left unchanged.
            pendingEvent = null
            return
        }

        currentActivityRef = WeakReference(activity)
        // Replays a result that arrived while the app was in the background or while no valid
        // activity was available.
        pendingEvent?.let { showBanner(it, activity) }
    }

    fun detachActivity(activity: Activity?) {
        val current = currentActivityRef?.get()
        // Only the activity that is currently tracked is affected. Its banner is removed without
        // animation before the reference is dropped.
        if (current != null && activity == current) {
            dismissBanner(animate = false)
            currentActivityRef = null
        }
    }

    /**
     * Unlike detachActivity, this only forgets the reference and leaves any banner view in place.
     */
    fun clearCurrentActivity(activity: Activity?) {
        val current = currentActivityRef?.get()
        if (current != null && activity == current) {
            currentActivityRef = null
        }
    }

    private fun dispatchEvent(event: BannerEvent) {
        // Posting to the main looper keeps all view work and state changes on the UI thread,
        // whatever thread delivered the broadcast.
        mainHandler.post {
            if (!AppInitializer.isForeground) {
                pendingEvent = event
                AgentLogger.logEvent("AIGlossaryTopBannerMgr cache event because app in background")
                return@post
            }
            val activity = currentActivityRef?.get()
            // No tracked activity drops the event entirely. This differs from the finishing case
            // below, which keeps the event for the next resume.
            if (activity == null || activity is AIGlossaryResultEntryActivity || activity is AIGlossaryEditorPopupWindow) {
                pendingEvent = null
                return@post
            }
            if (activity.isFinishing || activity.isDestroyed) {
                pendingEvent = event
                AgentLogger.logEvent("AIGlossaryTopBannerMgr cache event because no valid activity")
                return@post
            }
            // The event stays cached even though it is shown (see pendingEvent).
            pendingEvent = event
            showBanner(event, activity)
        }
    }

    private fun showBanner(event: BannerEvent, activity: Activity) {
        // If the window has no decor view yet, the event is cached so the next resume can try
        // again.
        val decorView = activity.window?.decorView as? ViewGroup
        if (decorView == null) {
            pendingEvent = event
            AgentLogger.logEvent("AIGlossaryTopBannerMgr decorView unavailable")
            return
        }
        // The old banner is removed first, so at most one banner is attached at a time.
        dismissBanner(animate = false)

        val bannerRoot = LayoutInflater.from(activity)
            .inflate(R.layout.layout_ai_glossary_top_banner, decorView, false)
        val icon = bannerRoot.findViewById<ImageView>(R.id.iv_ai_glossary_top_banner_icon)
        val title = bannerRoot.findViewById<TextView>(R.id.tv_ai_glossary_top_banner_title)
        val dismissBtn = bannerRoot.findViewById<TextView>(R.id.tv_ai_glossary_top_banner_dismiss)
        val viewBtn = bannerRoot.findViewById<TextView>(R.id.tv_ai_glossary_top_banner_view)

        if (event.type == BannerType.SUCCESS) {
            bannerRoot.setBackgroundResource(R.drawable.bg_ai_glossary_top_banner)
            icon.setImageResource(R.drawable.ic_ai_glossary_banner_success)
            title.setText(R.string.ai_glossary_generate_success_banner)
            dismissBtn.visibility = View.VISIBLE
            dismissBtn.setText(R.string.ai_glossary_generate_banner_dismiss)
            viewBtn.visibility = View.VISIBLE
            viewBtn.setText(R.string.ai_glossary_generate_banner_view)
            viewBtn.setTypeface(null, Typeface.BOLD)
        } else {
            bannerRoot.setBackgroundResource(R.drawable.bg_ai_glossary_top_banner_error)
            icon.setImageResource(R.drawable.ic_ai_glossary_banner_failed)
            title.setText(R.string.ai_glossary_generate_failed_banner)
            // The failure banner has only one button. It shows the close text, and onViewClicked
            // just clears state for non-success events.
            dismissBtn.visibility = View.GONE
            viewBtn.visibility = View.VISIBLE
            viewBtn.setText(R.string.ai_glossary_generate_banner_close)
            viewBtn.setTypeface(null, Typeface.NORMAL)
        }

        dismissBtn.setOnClickListener {
            onDismissClicked(it)
        }
        viewBtn.setOnClickListener {
            onViewClicked(event, activity, it)
        }

        // For example, at density 2.75 with a 66 px status bar, the top margin is 66 + 22 = 88 px
        // and the side margins are 33 px.
        val topMargin = getStatusBarHeight(activity) + dpToPx(activity, DISPLAY_MARGIN_DP)
        val horizontalMargin = dpToPx(activity, 12)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP
            marginStart = horizontalMargin
            marginEnd = horizontalMargin
            this.topMargin = topMargin
        }
        bannerRoot.isFocusable = false
        bannerRoot.isFocusableInTouchMode = false
        bannerRoot.alpha = 0f
        // The banner starts 100 dp above its place and fully transparent, then slides down and
        // fades in over 220 ms.
        bannerRoot.translationY = -dpToPx(activity, 100).toFloat()
        decorView.addView(bannerRoot, layoutParams)
        bannerView = bannerRoot

        bannerRoot.animate().alpha(1f).translationY(0f).setDuration(220L).start()
        AgentLogger.logMessage(
            "AIGlossaryTopBannerMgr show",
            mapOf("type" to event.type.name, "dictGenerateId" to event.dictGenerateId, "status" to event.status)
        )
    }

    private fun onDismissClicked(view: View) {
        Tracker.onClick(view)
        val param = JSONObject()
        try {
            param.put("user_id", UserManager.getInstance().getUserId())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Giving up clears the stored task, so the status service finds no id and stops on its
        // next pass.
        AiGlossaryTaskManager.clearPendingTask()
        DataTrackingUtil.trackEventObject("click_giveup_ai_gen_glossary_result", param)
        pendingEvent = null
        dismissBanner(animate = true)
    }

    private fun onViewClicked(event: BannerEvent, activity: Activity, view: View) {
        Tracker.onClick(view)
        if (event.type == BannerType.SUCCESS) {
            openResultPage(activity, event.dictGenerateId)
        }
        // Runs for both banner types, so closing a failure banner also forgets the task.
        pendingEvent = null
        AiGlossaryTaskManager.clearPendingTask()
        dismissBanner(animate = true)
    }

    private fun dismissBanner(animate: Boolean) {
        val view = bannerView ?: return
        // Cancels any dismiss runnable queued on the handler before starting a new removal.
        pendingDismiss?.let { mainHandler.removeCallbacks(it) }
        pendingDismiss = null
        val remove = Runnable {
            removeBannerView(view)
        }
        if (animate) {
            view.animate()
                .alpha(0f)
                .translationY(-view.height.toFloat().coerceAtLeast(dpToPx(view.context, 60).toFloat()))
                .setDuration(180L)
                .withEndAction(remove)
                .start()
        } else {
            remove.run()
        }
    }

    private fun removeBannerView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // A newer banner may already have replaced this one while the exit animation ran. In that
        // case the newer reference is kept.
        if (bannerView == view) {
            bannerView = null
        }
        AgentLogger.logEvent("AIGlossaryTopBannerMgr dismiss")
    }

    private fun openResultPage(activity: Activity, dictGenerateId: String?) {
        val param = JSONObject()
        try {
            param.put("user_id", UserManager.getInstance().getUserId())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        DataTrackingUtil.trackEventObject("click_view_ai_gen_glossary_result", param)
        // An empty string is passed when no web URL is stored. The same applies to a null generate
        // id on the next lines.
        val pendingWeb = AiGlossaryTaskManager.getPendingWebUrl().orEmpty()
        val intent = Intent(activity, AIGlossaryResultEntryActivity::class.java).apply {
            putExtra("extra_dict_generate_id", dictGenerateId.orEmpty())
            putExtra("extra_web_url", pendingWeb)
        }
        try {
            // A failure to start the result page is logged and does not stop the banner from being
            // dismissed by the caller.
            ActivityCompat.startActivityForResult(activity, intent, 3002, null)
            AgentLogger.logMessage(
                "AIGlossaryTopBannerMgr open result page",
                mapOf("dictGenerateId" to dictGenerateId)
            )
        } catch (e: Exception) {
            AgentLogger.logMessage(
                "AIGlossaryTopBannerMgr open result page failed",
                mapOf("msg" to e.message)
            )
        }
    }

    private fun dpToPx(context: Context, dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        // The result is truncated, not rounded. For example, 12 dp at density 2.625 gives 31.5,
        // which becomes 31 px.
        return (dp * scale).toInt()
    }

    private fun getStatusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the resource is absent, so the banner then sits just 8 dp
        // below the window top.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
}
