package com.evvabex.activity.activity;

import functions.Consumer;

import internal.FunctionBase;
import internal.Intrinsics;

import runtime.FunctionDelegate;

/**
 * Adapts a Consumer into a LiveData Observer. Equality and hash code follow the wrapped function,
 * so two wrappers of the same function count as one observer.
 */
final class TranslationComparisonPopWindowActivity$PageStateObserver implements androidx.lifecycle.Observer,  FunctionBase {
    private final Consumer function;

    TranslationComparisonPopWindowActivity$PageStateObserver(Consumer function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override
    public final void onChanged(Object p0) {
        this.function.invoke(p0);
    }


    @Override
    public final FunctionDelegate getFunctionDelegate() {
        return  (FunctionDelegate) function;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof androidx.lifecycle.Observer && other instanceof FunctionBase) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionBase) other).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

}
