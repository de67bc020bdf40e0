/*
 * Maps a parsed work record into the reader's display metadata by looking up tag keys in the
 * work's tag map. "rating" and "category" keep only their first link, while "fandom",
 * "relationship", "character" and "freeform" convert every link in order. Each link becomes a
 * MetaItem with its text and href and a null middle field. Missing keys give null single items or
 * empty lists, never null lists.
 */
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
    private static final MetaItem toMetaItem(LinkText linkText) {
        return new MetaItem(linkText.getText(), null, linkText.getHref());
    }

    public static final WorkMeta toWorkMeta(WorkInfo workInfo) {
        Intrinsics.checkNotNullParameter(workInfo, "<this>");
        String title = workInfo.getWorkTitle();
        MetaItem noItem = null;
        LinkText firstLink;
        List ratingLinks = (List) workInfo.getTags().get("rating");
        // A missing "rating" key and an empty list both end as null; a list of two ratings yields
        // a MetaItem for the first one only.
        MetaItem rating = (ratingLinks == null || (firstLink = (LinkText) CollectionsKt.firstOrNull(ratingLinks)) == null) ? noItem : toMetaItem(firstLink);
        List categoryLinks = (List) workInfo.getTags().get("category");
        MetaItem category = (categoryLinks == null || (firstLink = (LinkText) CollectionsKt.firstOrNull(categoryLinks)) == null) ? noItem : toMetaItem(firstLink);
        List<LinkText> fandomLinks = (List) workInfo.getTags().get("fandom");
        List fandoms = null;
        if (fandomLinks != null) {
            // Pre-sizes the result to the source list's size, so three fandom links allocate
            // capacity three, and the loop keeps their order.
            fandoms = new ArrayList(CollectionsKt.collectionSizeOrDefault(fandomLinks, 10));
            for (LinkText linkText : fandomLinks) {
                fandoms.add(toMetaItem(linkText));
            }
        }
        // An absent key becomes an empty list, so WorkMeta is not given a null fandom list.
        if (fandoms == null) {
            fandoms = CollectionsKt.emptyList();
        }
        List<LinkText> relationshipLinks = (List) workInfo.getTags().get("relationship");
        List relationships = null;
        if (relationshipLinks != null) {
            relationships = new ArrayList(CollectionsKt.collectionSizeOrDefault(relationshipLinks, 10));
            for (LinkText linkText : relationshipLinks) {
                relationships.add(toMetaItem(linkText));
            }
        }
        // Same absent-key-to-empty-list rule as for fandoms.
        if (relationships == null) {
            relationships = CollectionsKt.emptyList();
        }
        List<LinkText> characterLinks = (List) workInfo.getTags().get("character");
        List characters = null;
        if (characterLinks != null) {
            characters = new ArrayList(CollectionsKt.collectionSizeOrDefault(characterLinks, 10));
            for (LinkText linkText : characterLinks) {
                characters.add(toMetaItem(linkText));
            }
        }
        // Same absent-key-to-empty-list rule as for fandoms.
        if (characters == null) {
            characters = CollectionsKt.emptyList();
        }
        List<LinkText> freeformLinks = (List) workInfo.getTags().get("freeform");
        List freeformItems = null;
        if (freeformLinks != null) {
            freeformItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(freeformLinks, 10));
            for (LinkText linkText : freeformLinks) {
                freeformItems.add(toMetaItem(linkText));
            }
        }
        // Same rule, written as a single conditional.
        List freeforms = freeformItems == null ? CollectionsKt.emptyList() : freeformItems;
        LinkText author = workInfo.getAuthor();
        // A work with no author yields a null author item rather than an empty one.
        MetaItem authorItem = author != null ? toMetaItem(author) : noItem;
        // The title passes through unchanged and the last WorkMeta argument is passed as null.
        return new WorkMeta(title, rating, category, fandoms, relationships, characters, freeforms, authorItem, null);
    }
}
