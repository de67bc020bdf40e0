/*
 * Callback for SolmeTiaApi.fetchStatus that stores the received status on the FileReadActivity
 * reached through its TranslateFlowListener, then loads the full document with that listener's
 * flowCode.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.interpreter.session.SolmeTiaStatus;

import app.network.SolmeTiaApi;

class DocStatusListener implements SolmeTiaApi.StatusListener {
    final TranslateFlowListener flowListener;

    DocStatusListener(TranslateFlowListener flowListener) {
        this.flowListener = flowListener;
    }

    @Override
    public void onResult(SolmeTiaStatus status) {
        flowListener.activity.solmeTiaStatus = status;
        flowListener.activity.loadFullDocument(flowListener.flowCode);
    }
}
