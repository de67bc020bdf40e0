/*
 * Reacts to DocumentDownloader's payment check for one document flow, carrying flowCode through to
 * FileReadActivity. An allowed flow loads the full document, fetching status first when needed.
 * Free-quota and pay-required outcomes go to the activity's popups.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.utils.KeyboardUtils2;

import app.network.SolmeTiaApi;
import app.network.DocumentDownloader;

import popup.DocQuotaPopup;

class TranslateFlowListener implements DocumentDownloader.PayInfoCallback {
    final FileReadActivity activity;
    final int flowCode;

    TranslateFlowListener(FileReadActivity activity, int flowCode) {
        this.activity = activity;
        this.flowCode = flowCode;
    }

    @Override
    public void onAllowed() {
        // && binds first. The document loads at once when status shows both PDF and DOCX ready, or
        // when the type is neither pdf nor a word document. For example, a docx with null status
        // fetches status first.
        if (activity.solmeTiaStatus != null && activity.solmeTiaStatus.isFullPdfReady() && activity.solmeTiaStatus.isFullDocxReady()
                || !"pdf".equalsIgnoreCase(activity.fileType) && !KeyboardUtils2.isWordDocument(activity.fileType)) {
            activity.loadFullDocument(flowCode);
        } else {
            SolmeTiaApi.companion.fetchStatus(activity.fileId, new DocStatusListener(this));
        }
    }

    @Override
    public void onFreeQuota(int quota, boolean flag) {
        activity.checkStatusThenShowVipDownload(quota, flag, flowCode);
    }

    @Override
    public void onPayRequired(long amount, long id, DocQuotaPopup.PayCallback li) {
        activity.showPayPopup(amount, id, li);
    }
}
