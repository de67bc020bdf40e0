/*
 * Receives events from the TBS file reader that ReaderOpenRunnable opened, and writes page
 * position into the FileReadActivity reached through runnable.task.activity. When the user reaches
 * the last page, it reads the activity's document status and dismissal flags to choose between a
 * full-document tip and a preview tip.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.evvabex.activity.R;
import com.tencent.tbs.reader.ITbsReaderCallback;

class ReaderCallback implements ITbsReaderCallback {
    final ReaderOpenRunnable runnable;

    ReaderCallback(ReaderOpenRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCallBackAction(Integer actionId, Object args1, Object args2) {
        // 5048: the reader reports the current page and the page count
        if (5048 == actionId) {
            // Subtracting 1 turns cur_page into the activity's index; e.g. cur_page 5 gives 4.
            // Work happens only when the index changes, so repeated reports for the same page
            // never re-show a tip.
            if (runnable.task.activity.currentPageIndex != ((Bundle) args1).getInt("cur_page") - 1) {
                runnable.task.activity.currentPageIndex = ((Bundle) args1).getInt("cur_page") - 1;
                runnable.task.activity.pageCount = ((Bundle) args1).getInt("page_count");
                // Index 0 never triggers, so a one-page document (page_count 1, cur_page 1) gets
                // no tip. With page_count 5, a tip is considered only at cur_page 5, and only
                // while fullDocPath is empty and no translation runs.
                if (runnable.task.activity.currentPageIndex != 0 && runnable.task.activity.pageCount != -1) {
                    if (runnable.task.activity.pageCount - 1 == runnable.task.activity.currentPageIndex && TextUtils.isEmpty(runnable.task.activity.fullDocPath) && !runnable.task.activity.isTranslating) {
                        // Either ready format picks the full-document tip; otherwise the preview
                        // tip is used. Each is skipped once the matching listener's onClose has
                        // set its dismissed flag.
                        if (runnable.task.activity.solmeTiaStatus != null && (runnable.task.activity.solmeTiaStatus.isFullDocxReady() || runnable.task.activity.solmeTiaStatus.isFullPdfReady())) {
                            if (!runnable.task.activity.fullDocTipDismissed) {
                                runnable.task.activity.showStatusTips(runnable.task.activity.getString(R.string.read_full_document), FileReadActivity.PopupStyle.BLACK, true, new ReadFullDocListener(this));
                            }
                        } else if (!runnable.task.activity.previewTipDismissed) {
                            runnable.task.activity.showStatusTips(runnable.task.activity.getString(R.string.read_preview_document), FileReadActivity.PopupStyle.BLACK, true, new ReadPreviewListener(this));
                        }
                    }
                }
            }
        }
    }
}
