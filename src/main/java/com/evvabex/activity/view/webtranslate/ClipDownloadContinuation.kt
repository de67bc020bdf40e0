package com.evvabex.activity.view.webtranslate

import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.utils.ToastUtils

/**
 * Clips the page with [downloader] and then clears the downloading state.
 * A failed clip shows a network error; otherwise the clipped work is handed
 * to the layout unless [isVip] reports it should be skipped.
 */
internal suspend fun WebTranslateLayoutV2.downloadClip(downloader: ExtractorClipDownloader,
        result: ReadingModeResult.Supported,
        scope: ExtractorClipDownloader.Scope,
        areaBased: Boolean) {
    // The lambda replays scroll deltas reported during clipping onto the layout.
    val bean = downloader.clip(result, scope, webView, areaBased) {
        delta, snapshotMH ->
        applyScrollState(delta, snapshotMH)
    }
    // Web state and the downloading flag are reset before the null check, so a failed clip never
    // leaves the downloading view stuck.
    resetWebState()
    setDownloading(false)
    updateDownloadingView()
    if (bean == null) {
        ToastUtils.showLongToast(context, context.getString(R.string.net_error))
    } else if (!isVip()) {
        applyWorkBean(bean)
        onWorkLoaded(bean, result)
    }
}
