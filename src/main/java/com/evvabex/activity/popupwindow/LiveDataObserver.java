/*
 * Adapts a Kotlin Function1 to a LiveData Observer, forwarding each emitted value to the function.
 * Equality and hashing delegate to the wrapped function, so two adapters around the same function
 * compare equal.
 */
package com.evvabex.activity.popupwindow;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Function;

final class LiveDataObserver<T> implements Observer<T>, FunctionAdapter {
    private final Function1 function;

    LiveDataObserver(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    /**
     * Only another Observer that is also a FunctionAdapter can be equal; anything else returns
     * false.
     */
    public final boolean equals(Object obj) {
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override // lh.FunctionAdapter
    public final Function getFunctionDelegate() {
        return this.function;
    }

    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(T value) {
        this.function.invoke(value);
    }
}
