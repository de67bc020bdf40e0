/*
 * Immutable item pairing an icon resource id and a title resource id with a click action. Equality
 * compares all three fields, and the onClick comparison relies on that function object's own
 * equals.
 */
package com.evvabex.activity.main.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class MoreFunctionItem {
    private final int icon;
    private final int title;
    private final Function0 onClick;

    public MoreFunctionItem(int icon, int title, Function0 onClick) {
        // A null action is rejected here, so hashCode can call onClick.hashCode() without a check.
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        this.icon = icon;
        this.title = title;
        this.onClick = onClick;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final int getTitle() {
        return this.title;
    }

    public final Function0 getOnClick() {
        return this.onClick;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MoreFunctionItem)) {
            return false;
        }
        MoreFunctionItem that = (MoreFunctionItem) other;
        if (this.icon != that.icon) {
            return false;
        }
        if (this.title != that.title) {
            return false;
        }
        if (!Intrinsics.areEqual(this.onClick, that.onClick)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in the same order that equals compares them. For example, icon 2 and
        // title 3 give (2*31+3)*31 = 2015, plus the action's hash.
        int result = Integer.hashCode(this.icon);
        result = result * 31 + Integer.hashCode(this.title);
        result = result * 31 + this.onClick.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MoreFunctionItemData(icon=" + this.icon + ", title=" + this.title + ", onClick=" + this.onClick + ")";
    }
}
