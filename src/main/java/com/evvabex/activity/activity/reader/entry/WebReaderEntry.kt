package com.evvabex.activity.activity.reader.entry

import android.webkit.WebView

import com.evvabex.activity.R
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.activity.reader.WebReaderActivity
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.view.webtranslate.TranslateWebView

/**
 * 把"打开阅读"的流程收敛到一个函数：
 * 1) 取可见页面 WebView 的 [ReadingModeState]，仅在 Supported 时继续；
 * 2) [ReaderEnterAnimator.captureAndLaunch] —— 截图后调用 launch；
 * 3) launch 内部调 [WebReaderActivity.start]。
 *
 * Single-entry point for opening the native WebReader. Captures the
 * decorView, stores the snapshot in [ReaderEnterSnapshotStore] and
 * launches `WebReaderActivity`.
 */
object WebReaderEntry {

    private const val TAG = "WebReaderEntry"

    @JvmStatic
    fun openReader(activity: WebContainerActivity) {
        // Reads the WebView of whichever page fragment is visible now; without one there is
        // nothing to open.
        val webView: WebView? = activity.webContainerViewModel
            ?.findVisibleFragment()?.webView
        if (webView == null) {
            Logger.d(TAG, "openReader: webView unavailable")
            return
        }
        val state = ReadingModeState.INSTANCE.current(webView)
        // Pending probes and NotSupported both stop here, so no snapshot is taken for a page that
        // cannot open.
        val supported = (state as? ReadingModeResult.Supported) ?: run {
            Logger.d(TAG, "openReader: ReadingModeState not supported (probe pending or NotSupported)")
            return
        }

        Logger.d(TAG, "openReader chapterUrl=${supported.chapterUrl} " +
            "navigateUrl=${supported.navigateUrl} rawJsonChars=${supported.rawJson.length}")

        ReaderEnterAnimator.captureAndLaunch(activity) {
            // onLaunch closure — runs after the snapshot (if any) is stored.
            val sessionId = (webView as? TranslateWebView)?.readSessionId ?: 0L
            WebReaderActivity.start(
                activity,
                supported,
                sessionId
            )
            // 替换系统默认的 Activity 切换动画。
            activity.overridePendingTransition(
                R.anim.fake_anim, R.anim.fake_anim
            )
        }
    }
}
