/*
 * Keeps an in-memory, newest-first list of history records stored with LitePal, loaded in pages of
 * 10 by descending id. Records created during the session are inserted at the front, and
 * dataOffset counts them so that the next page query skips rows already shown. One instance,
 * created by SingletonHolder, holds the list. Its construction purges types 2 and 11 and loads the
 * first page, and the reload methods zero the counters before querying again.
 */
package com.evvabex.activity.utils;

import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.session.SessionWords;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.interpreter.session.WebLink;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.OCRTransResultData;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public final class TranslationHistory {

    public static final Companion Companion = new Companion();

    private static final TranslationHistory instance = SingletonHolder.INSTANCE.getInstance();
    private int pageIndex;
    /**
     * Counts rows prepended since the last reload; it is added to each page offset and set back to
     * 0 by every reload method.
     */
    private int dataOffset;
    private final int pageSize = 10;
    private volatile boolean refreshed;
    /**
     * Set once a page comes back shorter than pageSize; only resetAndLoad clears it.
     */
    private boolean endReached;

    public static final int maxHistory = 8;

    private List<Information> items = new ArrayList();

    /**
     * Purges rows of type 2 or 11, then loads the first page; any failure leaves an empty list.
     */
    public TranslationHistory() {
        try {
            DataSupport.deleteAll(Information.class, "type=? or type=? ", "2", "11");
            items =
                DataSupport.order("id desc").offset(0).limit(pageSize).find(Information.class, true);
            if (items.size() < pageSize) {
                endReached = true;
            }
        } catch (Throwable throwable) {
        }
    }

    public static TranslationHistory getInstance() {
        return instance;
    }

    public final List<Information> getItems() {
        return items;
    }

    public final boolean isRefreshed() {
        return refreshed;
    }

    public final void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    /**
     * A linear scan for the first record with exactly this time; returns -1 when none matches.
     */
    public final int indexOfTime(long time) {
        int n = instance.items.size();
        for (int i = 0; i < n; i++) {
            Information information = items.get(i);
            if (information.getTime() == time) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deletes each attached record before the record itself. OCR results that share the image
     * translation's time are removed in bulk, and a failure there is printed while deletion
     * continues. The in-memory list is left unchanged.
     */
    public final void deleteItem(Information longClickItem) {
        Information information = longClickItem;
        if (information.getTranslateData() != null) {
            information.getTranslateData().delete();
        }
        if (information.getImageTextData() != null) {
            information.getImageTextData().delete();
        }
        if (information.getDictionaryData() != null) {
            information.getDictionaryData().delete();
        }
        if (information.getFileData() != null) {
            information.getFileData().delete();
        }
        if (information.getImageTranslateData() != null) {
            try {
                DataSupport.deleteAll(OCRTransResultData.class, "time = ?",
                    "" + information.getImageTranslateData().getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            information.getImageTranslateData().delete();
        }
        information.delete();
    }

    /**
     * Moves to the next page and appends it: with pageIndex going to 1 and 3 rows prepended, the
     * query uses offset 13 and limit 10.
     */
    public final int loadMoreWithOffset() {
        pageIndex++;
        List<Information> data = DataSupport.order("id desc")
            .offset(pageIndex * pageSize + dataOffset)
            .limit(pageSize)
            .find(Information.class, true);
        items.addAll(items.size(), data);
        int loadSize = data.size();
        if (loadSize < pageSize) {
            endReached = true;
        }
        // addAll has already copied the elements, so clearing the query result leaves items
        // intact.
        data.clear();
        return loadSize;
    }

    public final int loadMore() {
        pageIndex++;
        // Adds dataOffset, so rows inserted since the last reload do not shift the window.
        List<Information> data = DataSupport.order("id desc").offset(pageIndex * pageSize + dataOffset).limit(pageSize).find(Information.class, true);
        items.addAll(items.size(), data);
        int loadSize = data.size();
        if (loadSize < pageSize) {
            endReached = true;
        }
        data.clear();
        return loadSize;
    }

    public final List<Information> reloadFirstPage() {
        pageIndex = 0;
        dataOffset = 0;
        // Refills the same list object, so references previously obtained from getItems see the
        // new page; endReached keeps its value.
        items.clear();
        items.addAll(DataSupport.order("id desc").offset(0).limit(pageSize).find(Information.class, true));
        return items;
    }

    public final List<Information> resetAndLoad() {
        // Replaces the list object, unlike reloadFirstPage, so older references from getItems keep
        // the previous contents.
        items = DataSupport.order("id desc").offset(0).limit(pageSize).find(Information.class, true);
        pageIndex = 0;
        dataOffset = 0;
        endReached = false;
        return items;
    }

    public final void clearAndReload() {
        pageIndex = 0;
        dataOffset = 0;
        DataSupport.deleteAll(Information.class, "type=? or type=? ", "2", "11");
        items =
                DataSupport.order("id desc").offset(0).limit(pageSize).find(Information.class, true);
        if (items.size() < pageSize) {
            endReached = true;
        }
        // Raises the flag read through isRefreshed, telling readers that the list was rebuilt.
        refreshed = true;
    }

    public final int addSessionWords(SessionWords sessionWords) {

        Information data = (Information)InformationFactory.buildTranslateInformation(InformationFactory.buildSessionTranslateData(sessionWords));
        // The translation is inserted first and the dictionary entry above it, so the dictionary
        // ends up at index 0; the return value equals the number of rows prepended.
        items.add(0, data);
        if (sessionWords.isContainDict() && sessionWords.getDictWords() != null && sessionWords.getDictWords()
            .getDictionaryWord() != null) {
            items.add(0, InformationFactory.buildDictInformation(sessionWords.getDictWords(), ""));
            dataOffset += 2;
            return 2;
        } else {
            dataOffset++;
            return 1;
        }
    }

    public final int addTextWords(TextWords textWords) {

        items.add(0, InformationFactory.buildTranslateInformation(InformationFactory.buildTextTranslateData(textWords)));
        if (textWords.isContainDict() && textWords.getDictWords() != null) {
            items.add(0, InformationFactory.buildDictInformation(textWords.getDictWords(), textWords.getTransType()));
            dataOffset += 2;
            return 2;
        } else {
            dataOffset++;
            return 1;
        }
    }

    /**
     * Drops the record whose time matches the error, then replaces the list with the one the
     * factory returns.
     */
    public final List<Information> updateTranslateError(CError error) {

        int index = indexOfTime(error.getTime().longValue());
        if (index >= 0) {
            items.remove(index);
        }
        items = InformationFactory.addErrorInformation(items, error);
        return items;
    }

    public final int addWebLinks(List<WebLink> webLinks) {

        // Each link is inserted at index 0, so the links end up in reverse order: [x, y] gives y
        // before x.
        for (WebLink webLink : webLinks) {
            items.add(0, InformationFactory.buildWebLinkInformation(webLink));
            dataOffset++;
        }
        return webLinks.size();
    }

    public final List<Information> addUrlInformation(String text) {

        dataOffset++;
        items.add(0, InformationFactory.buildUrlInformation(text));
        return items;
    }

    /**
     * Holds the single instance, which is built when this class initializes; that happens when the
     * outer static instance field is set.
     */
    private static final class SingletonHolder {

        private SingletonHolder() {}

        public final TranslationHistory getInstance() {
            return instance;
        }

        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final TranslationHistory instance = new TranslationHistory();

    }

    public static final class Companion {

        private Companion() {}

        public final TranslationHistory getInstance() {
            return TranslationHistory.getInstance();
        }

    }
}
