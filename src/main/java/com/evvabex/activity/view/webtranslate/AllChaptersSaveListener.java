/*
 * Shows progress while a save-offline option listener downloads all chapters, and reaches the
 * layout through that listener and its outer listener. When the count reaches the chapter total,
 * it finishes the save without a URL or bean.
 */
package com.evvabex.activity.view.webtranslate;

import com.evvabex.activity.utils.WebCacheManager;

class AllChaptersSaveListener implements WebCacheManager.ProgressListener {
    final SaveOfflineOptionListener outer;
    AllChaptersSaveListener(SaveOfflineOptionListener a) {
        outer = a;
    }

    @Override
    public void onProgress(int currentProgress) {
        try {
            if (outer.bean != null) {
                outer.outer.layout.updateDownloadProgress(currentProgress, outer.bean.getChapters().size());
                // Completion means progress equals or passes the chapter count, for example 12 of
                // 12; any exception along the listener chain is silently dropped.
                if (currentProgress >= outer.bean.getChapters().size()) {
                    outer.outer.layout.saveOfflineChapters(false, null, null);
                }
            }
        } catch (Exception ignore) {}
    }
}
