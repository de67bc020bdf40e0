/*
 * Receives the work loaded for the page. If a work arrived, it shows the save offline dialog with
 * an option listener bound to that work; if the work is null, it shows a network error toast.
 */
package com.evvabex.activity.view.webtranslate;

import dialog.SaveOfflineDialog;

import android.app.Activity;

import com.evvabex.activity.R;
import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.WebCacheManager;

class SaveOfflineListener implements WebCacheManager.WorkListener {
    final WebTranslateLayout layout;

    SaveOfflineListener(WebTranslateLayout a) {
        layout = a;
    }

    @Override
    public void onWorkLoaded(WebWorkBean webWorkBean) {
        if (webWorkBean != null) {
            // The layout's context must be an Activity here, or the cast throws.
            new SaveOfflineDialog((Activity) layout.getContext(), true, true, new SaveOfflineOptionListener(this, webWorkBean));
        } else {
            ToastUtils.show(layout.getContext(), layout.getContext().getString(R.string.net_error));
        }
    }
}
