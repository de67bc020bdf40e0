/*
 * Reacts to the chapter-update popup: sync now records the page address, puts the layout into its
 * downloading state and starts a clip download limited to the updated chapters, while continue
 * does nothing.
 */
package com.evvabex.activity.view.webtranslate

import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.activity.reader.data.ReadingModeResult
import com.evvabex.activity.utils.DataTrackingUtil
import org.json.JSONObject
import popup.ChapterUpdatePopup

/**
 * Chapter update callback: "sync now" downloads only the updated chapters again.
 */
class SyncNowListener internal constructor(layout: WebTranslateLayoutV2, supported: ReadingModeResult.Supported, result: ExtractorClipDownloader.UpdateResult):
    ChapterUpdatePopup.ChapterUpdateListener {
                private val v = layout
                private val supported = supported
                private val result = result
    override fun onUpdate() {
        try {
            val data = JSONObject()
            data.put("url", v.getWebUrl())
            DataTrackingUtil.trackEventObject("click_sync_now", data)
            // The flag is set before the view refresh so the view shows downloading; any exception
            // is swallowed.
            v.setDownloading(true)
            v.updateDownloadingView()
            // Scope.Only limits the download to result.chapters instead of the whole work.
            v.startClipDownload(supported, ExtractorClipDownloader.Scope.Only(result.chapters))
        } catch (e: Exception) {
        }
    }

    override fun onContinue() {}
}
