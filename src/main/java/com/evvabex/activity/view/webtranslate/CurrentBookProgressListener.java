/*
 * Shows progress while the chapters of the cache manager's current work download; the offline save
 * dialog uses it when it was built without its own bean.
 */
package com.evvabex.activity.view.webtranslate;

import com.evvabex.activity.utils.WebCacheManager;

class CurrentBookProgressListener implements WebCacheManager.ProgressListener {
    final OfflineSaveDialogListener outer;
    CurrentBookProgressListener(OfflineSaveDialogListener a) {
        outer = a;
    }

    @Override
    public void onProgress(int currentProgress) {
        // The current work is fetched again on each callback, so a null work just stops the
        // updates; unlike the bean-based listeners, exceptions are not caught here.
        if (outer.layout.webCache.getCurrentWork() != null) {
            outer.layout.updateDownloadProgress(currentProgress, outer.layout.webCache.getCurrentWork().getChapters().size());

            if (currentProgress >= outer.layout.webCache.getCurrentWork().getChapters().size()) {
                outer.layout.saveOfflineChapters(false, null, null);
            }
        }
    }
}
