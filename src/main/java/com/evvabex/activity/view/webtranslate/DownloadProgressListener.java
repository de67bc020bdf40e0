/*
 * Shows download progress against the chapter count of the bean held by the offline save dialog
 * listener.
 */
package com.evvabex.activity.view.webtranslate;

import com.evvabex.activity.utils.WebCacheManager;

class DownloadProgressListener implements WebCacheManager.ProgressListener {
    final OfflineSaveDialogListener outer;
    DownloadProgressListener(OfflineSaveDialogListener a) {
        outer = a;
    }

    @Override
    public void onProgress(int currentProgress) {
        try {
            if (outer.bean != null) {
                outer.layout.updateDownloadProgress(currentProgress, outer.bean.getChapters().size());
                // At completion the bean itself is passed on, not null, so the layout finishes the
                // save for that work; exceptions are silently ignored.
                if (currentProgress >= outer.bean.getChapters().size()) {
                    outer.layout.saveOfflineChapters(false, null, outer.bean);
                }
            }
        } catch (Exception ignore) { }
    }
}
