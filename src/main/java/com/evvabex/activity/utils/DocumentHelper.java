/*
 * Copies a document's latest status onto its row model and reports whether anything visible
 * changed. The caller can then redraw only rows that moved.
 */
package com.evvabex.activity.utils;

import android.text.TextUtils;

import com.evvabex.activity.interpreter.session.Doc;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.model.MyFile;

/**
 * Brings a listed document up to the state a status report gave its Doc: server id, statuses,
 * preview readiness and progress (the upload progress until the server id is known). Returns true
 * when the row has to be shown again.
 */
public class DocumentHelper {

    /**
     * Example: while doc.getDocId() is empty, status.getUploadProgress() of 40 becomes the
     * progress; once the id is set, getProgress() is used instead.
     */
    public static boolean isSameDocument(Doc doc, MyFile myFile) {
        SolmeTiaStatus status = doc.getSolmeTiaStatus();
        // Without a status report there is nothing to copy, and the row is left untouched.
        if (status == null) {
            return false;
        }
        // Statuses are converted to strings because the row model stores them as strings; this
        // also turns a null into "null".
        String translateStatus = String.valueOf(status.getStatus());
        String previewStatus = String.valueOf(status.getPreviewStatus());
        int progress = TextUtils.isEmpty(doc.getDocId()) ? status.getUploadProgress() : status.getProgress();
        // Change is computed before any setter runs, so the comparison uses the row's old values.
        boolean changed = !TextUtils.equals(myFile.getId(), doc.getDocId())
                || !TextUtils.equals(myFile.getTranslate_status(), translateStatus)
                || !TextUtils.equals(myFile.getPreview_status(), previewStatus)
                || myFile.isIs_preview_docx_ready() != status.isPreviewDocxReady()
                || myFile.getProgress() != progress;
        // An empty doc id never overwrites an id the row already has, although the comparison
        // above still counts the difference as a change.
        if (!TextUtils.isEmpty(doc.getDocId())) {
            myFile.setId(doc.getDocId());
        }
        myFile.setTranslate_status(translateStatus);
        myFile.setPreview_status(previewStatus);
        myFile.setIs_preview_docx_ready(status.isPreviewDocxReady());
        myFile.setProgress(progress);
        return changed;
    }
}
