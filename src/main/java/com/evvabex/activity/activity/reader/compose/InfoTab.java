/*
 * Two-value enum for the article and translation tabs; getEntries returns a list built once from
 * values() in declaration order.
 */
package com.evvabex.activity.activity.reader.compose;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 「原文 / 译文」tab。
 */
enum InfoTab {

    ARTICLE,

    TRANSLATE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
