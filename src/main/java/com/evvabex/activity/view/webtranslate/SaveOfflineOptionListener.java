/*
 * Acts on the scope chosen in the save offline dialog. Either scope logs a
 * click_submit_save_offline event with the page URL and a type tag, then starts saving. CURRENT
 * saves only the open page; ALL downloads the current work's chapters, sized by this bean's list.
 */
package com.evvabex.activity.view.webtranslate;

import dialog.SaveOfflineDialog;

import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SaveOfflineOptionListener implements SaveOfflineDialog.Listener {
    final SaveOfflineListener outer;
    final WebWorkBean bean;

    SaveOfflineOptionListener(SaveOfflineListener a, WebWorkBean b) {
        outer = a;
        bean  = b;
    }

    @Override
    public void onScopeSelected(SaveOfflineDialog.Scope whichChapter) {

        // This flag is set before the switch, so it stays set even when ALL has no chapters and
        // starts nothing.
        outer.layout.downloading = true;

        switch (whichChapter) {
            case CURRENT:

                JSONObject jsb = new JSONObject();

                try {
                    // 点击当前章节
                    jsb.put("url", outer.layout.getWebUrl());
                    jsb.put("type", "current_chapter");
                    DataTrackingUtil.trackEventObject("click_submit_save_offline", jsb);
                } catch (JSONException e) {
                    Logger.d(e.getMessage());
                }

                // 保存当前
                outer.layout.updateDownloadProgress(1, 1);
                // The progress shows 1 of 1 before saving, because a single page counts as one
                // step.
                outer.layout.webCache.savePage(outer.layout.getWebUrl(), new CurrentChapterSaveListener(this));

                break;

            case ALL:

                JSONObject jsa = new JSONObject();

                try {
                    // 点击全部章节
                    jsa.put("url", outer.layout.getWebUrl());
                    jsa.put("type", "all_chapters");
                    DataTrackingUtil.trackEventObject("click_submit_save_offline", jsa);
                } catch (JSONException e) {
                    Logger.d(e.getMessage());
                }

                // 保存全部
                if (!bean.getChapters().isEmpty()) {
                    outer.layout.updateDownloadProgress(1, bean.getChapters().size());
                    outer.layout.webCache.downloadCurrentWorkChapters(new AllChaptersSaveListener(this));
                }

                break;
        }
    }
}
