/*
 * Ends a single-page offline save by telling the layout to finish with the page's web URL and no
 * bean, whatever the success flag says.
 */
package com.evvabex.activity.view.webtranslate;

import com.evvabex.activity.utils.WebCacheManager;

class CurrentChapterSaveListener implements WebCacheManager.SaveListener {
    final SaveOfflineOptionListener o;
    CurrentChapterSaveListener(SaveOfflineOptionListener o) {
        this.o = o;
    }

    @Override
    public void onSaved(boolean succ) {
        o.outer.layout.saveOfflineChapters(true, o.outer.layout.getWebUrl(), null);
    }
}
