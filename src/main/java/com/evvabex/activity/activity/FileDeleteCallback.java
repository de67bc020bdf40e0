/*
 * Carries a tapped file, its list position and the search activity into the options popup, so that
 * choosing delete can act on that one entry.
 */
package com.evvabex.activity.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.model.MyFile;

import app.network.SolmeTiaApi;
import app.dialogue.FileOptionsPopup;

public final class FileDeleteCallback implements FileOptionsPopup.FileOptionsListener {
    final SearchFileActivity activity;
    final int position;
    final MyFile file;

    FileDeleteCallback(MyFile file, SearchFileActivity activity, int position) {
        this.file = file;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onDelete() {
        SolmeTiaApi.companion.deleteDocAsync(this.file.getId());
        // The local list entry is removed by the index captured when the popup opened, while the
        // server request above goes by the file's id.
        this.activity.files.remove(this.position);
        RecyclerView.Adapter adapter = this.activity.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
