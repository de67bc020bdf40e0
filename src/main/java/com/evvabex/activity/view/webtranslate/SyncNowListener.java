/*
 * Handles the story update dialog. Choosing sync logs a click_sync_now event and downloads the
 * chapters of the work the dialog was shown for; continuing does nothing.
 */
package com.evvabex.activity.view.webtranslate;

import dialog.StoryUpdateDialog;

import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.utils.DataTrackingUtil;

import org.json.JSONObject;

class SyncNowListener implements StoryUpdateDialog.Listener {
    final StoryUpdateListener outer;
    final WebWorkBean bean;
    SyncNowListener(StoryUpdateListener a, WebWorkBean b) {
        outer = a;
        bean = b;
    }
    @Override
    public void onUpdate() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", outer.layout.getWebUrl());
            DataTrackingUtil.trackEventObject("click_sync_now", jsonObject);

            // Sync starts the progress display at 0, while the offline save paths start it at 1.
            outer.layout.updateDownloadProgress(0, bean.getChapters().size());

            outer.layout.webCache.downloadChapters(bean.getChapters(), new SyncProgressListener(this));

        } catch (Exception ignore) {
        }
    }

    @Override
    public void onContinue() {

    }
}
