/*
 * Passes sync download progress to the layout against the synced work's chapter count. When
 * progress reaches that count, it finishes the save with that work; exceptions are not caught
 * here.
 */
package com.evvabex.activity.view.webtranslate;

import com.evvabex.activity.utils.WebCacheManager;

class SyncProgressListener implements WebCacheManager.ProgressListener {
    final SyncNowListener outer;
    SyncProgressListener(SyncNowListener a) {
        outer = a;
    }

    @Override
    public void onProgress(int currentProgress) {
        if (outer.bean != null) {
            outer.outer.layout.updateDownloadProgress(currentProgress, outer.bean.getChapters().size());
            if (currentProgress >= outer.bean.getChapters().size()) {
                outer.outer.layout.saveOfflineChapters(false, null, outer.bean);
            }
        }
    }
}
