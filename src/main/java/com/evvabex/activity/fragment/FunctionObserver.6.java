/*
 * Adapts a Kotlin Function1 into a LiveData Observer: onChanged hands each new value to the
 * wrapped function and discards its Unit result.
 */
package com.evvabex.activity.fragment;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver<T> implements Observer<T>, FunctionAdapter {
    private final Function1<T, Unit> function;

    FunctionObserver(Function1<T, Unit> function) {
        this.function = function;
    }

    /**
     * Two wrappers are equal when the other object is both an Observer and a FunctionAdapter and
     * holds an equal function; hashCode uses that same function, so the two stay consistent.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof Observer) || !(obj instanceof FunctionAdapter)) {
            return false;
        }
        return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
    }

    public final Function<?> getFunctionDelegate() {
        return function;
    }

    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

    public final void onChanged(T obj) {
        function.invoke(obj);
    }
}
