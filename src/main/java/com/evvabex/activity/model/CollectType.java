/*
 * Seven collection categories; getEntries returns one list of them, built once from values()
 * through Kotlin's enumEntries.
 */
package com.evvabex.activity.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CollectType {
    LOGIN,
    SDK,
    ENVIRONMENT,
    SECURITY,
    DOCUMENT,
    CAMERA,
    VOICE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
