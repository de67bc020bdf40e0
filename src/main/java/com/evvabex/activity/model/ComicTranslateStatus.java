/*
 * Lists six states of a comic translation job; fromString maps status text to one of them through
 * a single shared Companion.
 */
package com.evvabex.activity.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.Locale;

public enum ComicTranslateStatus {
    INIT, PROCESSING, COMPLETED, PARTIALLY_COMPLETED, FAILED, EXPIRED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public static ComicTranslateStatus fromString(String status) {
        return Companion.fromString(status);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ComicTranslateStatus fromString(String status) {
            // A null status throws here, before the try, so it reaches the caller instead of
            // becoming null.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
            try {
                // Locale.ROOT fixes the case mapping: "failed" becomes "FAILED" on every device,
                // where a Turkish default locale would produce a dotted capital I.
                String upperCase = status.toUpperCase(Locale.ROOT);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                return ComicTranslateStatus.valueOf(upperCase);
            } catch (Exception unused) {
                return null;
            }
        }
    }
}
