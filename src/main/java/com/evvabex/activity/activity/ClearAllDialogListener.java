/*
 * Handles the buttons of the clear-all confirmation dialog opened by WebTabOverflowActivity. Both
 * buttons dismiss the dialog stored in the shared ObjectRef, which the activity fills only after
 * creating the dialog. Confirming also records every overflow tab as closed, then finishes the
 * activity with the clear-all action.
 */
package com.evvabex.activity.activity;

import android.app.AlertDialog;

import com.evvabex.activity.model.WebContainerTabInfo;

import kotlin.jvm.internal.Ref.ObjectRef;

import popup.DialogHelper2;

public final class ClearAllDialogListener implements DialogHelper2.DialogClickListener {
    final ObjectRef holder;

    final WebTabOverflowActivity activity;

    ClearAllDialogListener(ObjectRef holder, WebTabOverflowActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onNegativeClick() {
        Object dialog = holder.element;
        if (dialog != null) {
            ((AlertDialog) dialog).dismiss();
        }
    }

    @Override
    public void onPositiveClick() {
        Object dialog = holder.element;
        if (dialog != null) {
            ((AlertDialog) dialog).dismiss();
        }

        // addClosedTab skips tags already recorded, so tabs closed one by one earlier are not
        // added twice.
        for (Object tabObj : activity.overflowTabs) {
            WebContainerTabInfo tab = (WebContainerTabInfo) tabObj;
            activity.addClosedTab(tab);
        }
        activity.finishWithResult(WebTabOverflowActivity.ACTION_CLEAR_ALL, null);
    }

    @Override
    public void onContentClick() {
    }
}
