/*
 * Checks a loaded work for chapters. When there is at least one, it logs a
 * show_story_updated_notify event with the page URL and shows the story update dialog, whose sync
 * action downloads those chapters.
 */
package com.evvabex.activity.view.webtranslate;

import dialog.StoryUpdateDialog;

import android.app.Activity;

import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.WebCacheManager;

import org.json.JSONObject;

class StoryUpdateListener implements WebCacheManager.WorkListener {
    final WebTranslateLayout layout;
    StoryUpdateListener(WebTranslateLayout a) {
        layout = a;
    }
    @Override
    public void onWorkLoaded(WebWorkBean webWorkBean) {

        // A null work, a null chapter list and an empty list all mean no update, and nothing is
        // shown.
        if (webWorkBean != null && webWorkBean.getChapters() != null && webWorkBean.getChapters().size() > 0) {

            // 这里是有更新
            JSONObject jsonObject = new JSONObject();

            // Any exception, including one from building the dialog, is ignored, so the dialog
            // simply does not appear.
            try {
                jsonObject.put("url", layout.getWebUrl());
                DataTrackingUtil.trackEventObject("show_story_updated_notify", jsonObject);

                new StoryUpdateDialog(((Activity)layout.getContext()), webWorkBean, new SyncNowListener(this, webWorkBean));

            } catch(Exception ignore) {}
        }
    }
}
