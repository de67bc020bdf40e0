/*
 * Handles the three actions of the offline save dialog for a layout: start a download, open the
 * offline list, or resume. A start uses the bean given at construction; without one it falls back
 * to the cache manager's current work. Each path has its own progress listener, and that listener
 * finishes the save once progress reaches the chapter count.
 */
package com.evvabex.activity.view.webtranslate;

import dialog.SaveOfflineDialog;

import android.content.Intent;

import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.utils.DataTrackingUtil;

class OfflineSaveDialogListener implements SaveOfflineDialog.Listener {

    final WebTranslateLayout layout;
    final WebWorkBean bean;

    OfflineSaveDialogListener(WebTranslateLayout layout, WebWorkBean bean) {
        this.layout = layout;
        this.bean = bean;
    }

    @Override
    public void onStartDownload() {
        // Both branches call rmSuccessOffline on the work first, then show progress starting at 1
        // rather than 0.
        if (bean != null) {
            bean.rmSuccessOffline();

            if (bean != null) {
                layout.updateDownloadProgress(1, bean.getChapters().size());
            }

            layout.webCache.downloadChapters(bean.getChapters(), new DownloadProgressListener(this));

        } else if (layout.webCache.getCurrentWork() != null) {
            layout.webCache.getCurrentWork().rmSuccessOffline();

            // Only the first progress display is guarded by this null check; the download call
            // below runs either way.
            if (layout.webCache.getCurrentWork().getChapters() != null) {
                layout.updateDownloadProgress(1, layout.webCache.getCurrentWork().getChapters().size());
            }

            layout.webCache.downloadCurrentWorkChapters(new CurrentBookProgressListener(this));
        }
    }

    @Override
    public void onViewOfflineList() {
        DataTrackingUtil.trackSimpleEvent("enter_save_offline_list");

        Intent intent = new Intent(layout.getContext(), MyHistoryCollectionActivity.class);
        // The history activity opens in offline mode for the layout's user, through the user_id
        // and type extras.
        intent.putExtra("user_id", layout.userId);
        intent.putExtra("type", "offline");

        layout.getContext().startActivity(intent);
    }

    @Override
    public void onContinue() {
        layout.webCache.resumeDownload();
    }

}
