/*
 * Handles the two buttons of the delete-style confirmation dialog built in
 * TranslationStyleListFragment. Both buttons dismiss the dialog kept in the shared holder. Only
 * the positive button then asks the fragment's view model to delete the style by its id.
 */
package com.evvabex.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;

import app.translate.TranslationStyleViewModel;

import com.evvabex.activity.model.TranslationStyleModel;

import kotlin.jvm.internal.Ref;

import popup.DialogHelper2;

public final class DeleteConfirmCallback implements DialogHelper2.DialogClickListener {

    /**
     * The holder is filled only after the dialog is created, so the dialog is read from it at
     * click time rather than passed in here.
     */
    DeleteConfirmCallback(Ref.ObjectRef<Dialog> holder, TranslationStyleListFragment fragment, TranslationStyleModel model) {
        this.holder = holder;
        this.fragment = fragment;
        this.model = model;
    }

    final Ref.ObjectRef<Dialog> holder;
    final TranslationStyleListFragment fragment;
    final TranslationStyleModel model;

    @Override
    public void onPositiveClick() {
        Object dialog = holder.element;
        if (dialog != null) {
            if (((AlertDialog) dialog) != null) {
                ((AlertDialog) dialog).dismiss();
            }
            TranslationStyleViewModel viewModel = TranslationStyleListFragment.getStyleViewModel(fragment);
            if (viewModel != null) {
                // Deletion happens only when the holder held a dialog and the fragment has a view
                // model.
                viewModel.deleteStyle(model.get_id());
            }
        }
    }

    @Override
    public void onNegativeClick() {
        Object dialog = holder.element;
        if (dialog != null) {
            if (((AlertDialog) dialog) != null) {
                ((AlertDialog) dialog).dismiss();
            }
        }
    }

    @Override
    public void onContentClick() {
    }
}
