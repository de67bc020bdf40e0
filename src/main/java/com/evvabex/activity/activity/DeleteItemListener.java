/*
 * Removes a tapped row from the no-translation list. It finds the row's adapter position from the
 * clicked view, drops that entry from the activity's shared list, notifies the adapter, refreshes
 * the empty state, deletes the stored record and sets RESULT_OK.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.model.WebNoTrans;
import com.evvabex.activity.utils.ToastUtils;

import app.adapter.WebNoTransAdapter;

public final class DeleteItemListener implements WebNoTransAdapter.OnDeleteClickListener {
    final WebNoTransActivity activity;

    DeleteItemListener(WebNoTransActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDelete(View view) {
        // Any exception ends the handler quietly. An example is a position of -1 for a view no
        // longer bound. Steps already done, such as the toast, stay done.
        try {
            ToastUtils.showLongToastRes(activity, R.string.url_removed_no_translation_list);
            int position = activity.getUrlList().getChildAdapterPosition(view);
            WebNoTrans removed = (WebNoTrans) activity.historyItems.remove(position);
            activity.getAdapter().notifyItemRemoved(position);
            activity.updateEmptyState();
            removed.delete();
            activity.setResult(Activity.RESULT_OK);
        } catch (Exception ex) {

        }
    }
}
