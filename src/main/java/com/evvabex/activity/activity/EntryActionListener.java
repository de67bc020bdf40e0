/*
 * Handles the delete and edit buttons on a glossary row. Each method finds the row's adapter
 * position from the clicked view. Delete opens the activity's delete popup for that index. Edit
 * opens AddGlossaryEntryActivity filled with that entry's fields. Exceptions are dropped, so a
 * failed lookup makes the click do nothing.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.view.View;

import com.evvabex.activity.model.GlossaryEntry;

import app.adapter.GlossaryEntryAdapter;

public final class EntryActionListener implements GlossaryEntryAdapter.GlossaryEntryListener {
    final GlossaryActivity activity;

    EntryActionListener(GlossaryActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDeleteClick(View view) {
        try {
            int position = activity.getRecyclerView().getChildAdapterPosition(view);
            activity.getDeletePopup().showForIndex(position);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onEditClick(View view) {
        try {
            // getChildAdapterPosition returns -1 when the view is not a current child of the list,
            // and entries.get(-1) then throws into the empty catch.
            int position = activity.getRecyclerView().getChildAdapterPosition(view);
            final Intent intent = new Intent(activity, AddGlossaryEntryActivity.class);
            intent.putExtra("dict_name", this.activity.dictName);
            intent.putExtra("trans_type", this.activity.transType);
            intent.putExtra("word_id", ((GlossaryEntry) activity.entries.get(position)).getId());
            intent.putExtra("tag", ((GlossaryEntry) activity.entries.get(position)).getTag());
            intent.putExtra("target", ((GlossaryEntry) activity.entries.get(position)).getTarget());
            intent.putExtra("source", ((GlossaryEntry) activity.entries.get(position)).getSource());
            intent.putExtra("case_sensitive", ((GlossaryEntry) activity.entries.get(position)).getCase_sensitive());
            // Request code 200. Any RESULT_OK coming back makes GlossaryActivity clear its list
            // and reload it from page 0.
            activity.startActivityForResult(intent, 200);
        } catch(Exception e) {

        }
    }
}
