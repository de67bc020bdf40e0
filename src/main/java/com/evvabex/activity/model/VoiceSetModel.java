/*
 * Holds one selectable option: a title, a key and a selected flag, where title and key may not be
 * null.
 */
package com.evvabex.activity.model;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceSetModel {
    public static final int $stable = 8;
    private String key;
    private boolean selected;
    private String title;

    /**
     * Intrinsics.checkNotNullParameter throws on a null title or key before any field is assigned,
     * so a half-built instance is never left behind.
     */
    public VoiceSetModel(String title, String key, boolean selected) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(key, "key");
        this.title = title;
        this.key = key;
        this.selected = selected;
    }

    public final String getKey() {
        return this.key;
    }

    public final boolean getSelected() {
        return this.selected;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Setters keep the same non-null rule as the constructor; setSelected needs no check because
     * the flag is a primitive boolean.
     */
    public final void setKey(String key) {
        Intrinsics.checkNotNullParameter(key, "<set-?>");
        this.key = key;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }
}
