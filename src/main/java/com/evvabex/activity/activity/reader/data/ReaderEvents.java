/*
 * Declares the callbacks a reader reports to: fetched work info, the chapter list, chapter
 * switches and reading position changes.
 */
package com.evvabex.activity.activity.reader.data;

import java.util.List;

public interface ReaderEvents {

    void onWorkInfoFetched(WorkInfo info);

    void onChapterChanged(String inChapterId, String title);

    void onReadingPositionChanged(ReadingPosition pos);

    void onChaptersFetched(List<ChapterRef> chapters);
}
