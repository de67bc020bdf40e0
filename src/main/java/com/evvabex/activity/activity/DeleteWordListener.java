/*
 * Handles a confirmed delete from the delete popup. It sends the entry's id to the server's
 * delete_word endpoint, then removes that row from GlossaryActivity's entries and its adapter,
 * using the activity's package-private state.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.model.GlossaryEntry;
import com.evvabex.activity.popupwindow.DeleteEntryPopupWindow;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient3;

public final class DeleteWordListener implements DeleteEntryPopupWindow.OnEntryDeleteListener {
    final GlossaryActivity activity;

    DeleteWordListener(GlossaryActivity activity){
        this.activity = activity;
    }

    @Override
    public void onEntryDelete(int position) {
        try {
            final JSONObject body = new JSONObject();
            final JSONArray words = new JSONArray();
            body.put("user_id", UserManager.getInstance().getUserId());
            words.put(((GlossaryEntry) activity.entries.get(position)).getId());
            body.put("words", words);
            // No callback is passed, so the row is removed as soon as the request is sent, without
            // waiting for the server's answer. An exception here or earlier, such as an
            // out-of-range position in entries.get, skips the removal.
            ApiClient3.postDefault(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "delete_word", body, null);
            activity.entries.remove(position);
            // Notifying only the removed position, after the list has shrunk, lets the adapter
            // drop that single row.
            activity.getAdapter().notifyItemRemoved(position);
        } catch(Exception e){

        }
    }
}
