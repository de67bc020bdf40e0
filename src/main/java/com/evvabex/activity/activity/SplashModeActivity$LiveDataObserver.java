/*
 * Adapts a one-argument function into a LiveData Observer: onChanged forwards each new value to
 * the function. The activity wraps each of its LiveData callbacks in one of these.
 */
package com.evvabex.activity.activity;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class SplashModeActivity$LiveDataObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    SplashModeActivity$LiveDataObserver(Function1 function2) {
        this.function = function2;
    }

    /**
     * Two adapters are equal when the other is both an Observer and a FunctionAdapter and wraps an
     * equal function. hashCode uses the same function, so equal adapters share a hash.
     */
    @Override
    public final boolean equals(Object other) {
        if ((other instanceof Observer) && (other instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

    @Override
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }
}
