/*
 * Adapts a Kotlin Function1 into a LiveData Observer by passing every emitted value to the wrapped
 * function. equals and hashCode use the wrapped function, so two adapters around the same function
 * count as the same observer.
 */
package com.evvabex.activity.activity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Function;

final class TranslationComparisonActivity$PageStateObserver implements androidx.lifecycle.Observer,  FunctionAdapter {
    private final Function1 function;

    TranslationComparisonActivity$PageStateObserver(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }


    @Override
    public final Function getFunctionDelegate() {
        return function;
    }

    @Override
    public final boolean equals(Object other) {
        // Matches only objects that are both an Observer and a FunctionAdapter, and then compares
        // their wrapped functions.
        if ((other instanceof androidx.lifecycle.Observer) && (other instanceof  FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

}
