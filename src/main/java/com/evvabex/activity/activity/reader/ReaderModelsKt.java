package com.evvabex.activity.activity.reader;

import com.evvabex.activity.activity.reader.data.LinkText;
import com.evvabex.activity.activity.reader.data.WorkInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

/**
 * 领域数据转换：WorkInfo -> WorkMeta、LinkText -> MetaItem。
 */
public final class ReaderModelsKt {
    /**
     * The middle MetaItem field is always null here; only text and href come from the link.
     */
    private static final MetaItem toMetaItem(LinkText linkText) {
        return new MetaItem(linkText.getText(), null, linkText.getHref());
    }

    /**
     * Missing tag groups never yield null: single-valued rating and category become null, list
     * groups become empty lists.
     */
    public static final WorkMeta toWorkMeta(WorkInfo workInfo) {
        Intrinsics.checkNotNullParameter(workInfo, "<this>");
        String title = workInfo.getWorkTitle();
        MetaItem rating = null;
        LinkText firstLink;
        List list = (List) workInfo.getTags().get("rating");
        // Only the first rating link is kept; an empty or absent list gives null.
        MetaItem rating2 = (list == null || (firstLink = (LinkText) CollectionsKt.firstOrNull(list)) == null) ? rating : toMetaItem(firstLink);
        List list2 = (List) workInfo.getTags().get("category");
        // Same first-only rule for category; extra category links are dropped.
        MetaItem categoryFirst = (list2 == null || (firstLink = (LinkText) CollectionsKt.firstOrNull(list2)) == null) ? rating : toMetaItem(firstLink);
        List<LinkText> list3 = (List) workInfo.getTags().get("fandom");
        List arrayList = null;
        if (list3 != null) {
            // Each list group maps link for link and keeps input order; the same pattern repeats
            // for relationship, character and freeform.
            arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list3, 10));
            for (LinkText linkText : list3) {
                arrayList.add(toMetaItem(linkText));
            }
        }
        if (arrayList == null) {
            arrayList = CollectionsKt.emptyList();
        }
        List<LinkText> list4 = (List) workInfo.getTags().get("relationship");
        List arrayList2 = null;
        if (list4 != null) {
            arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list4, 10));
            for (LinkText linkText2 : list4) {
                arrayList2.add(toMetaItem(linkText2));
            }
        }
        if (arrayList2 == null) {
            arrayList2 = CollectionsKt.emptyList();
        }
        List<LinkText> list5 = (List) workInfo.getTags().get("character");
        List arrayList3 = null;
        if (list5 != null) {
            arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list5, 10));
            for (LinkText linkText3 : list5) {
                arrayList3.add(toMetaItem(linkText3));
            }
        }
        if (arrayList3 == null) {
            arrayList3 = CollectionsKt.emptyList();
        }
        List<LinkText> list6 = (List) workInfo.getTags().get("freeform");
        List arrayList4 = null;
        if (list6 != null) {
            arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list6, 10));
            for (LinkText linkText4 : list6) {
                arrayList4.add(toMetaItem(linkText4));
            }
        }
        List tags = arrayList4 == null ? CollectionsKt.emptyList() : arrayList4;
        LinkText author = workInfo.getAuthor();
        // A work with no author gets a null author item rather than a placeholder.
        MetaItem meta = author != null ? toMetaItem(author) : rating;
        return new WorkMeta(title, rating2, categoryFirst, arrayList, arrayList2, arrayList3, tags, meta, null);
    }
}
