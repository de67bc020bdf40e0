/*
 * Adapts a Kotlin one-argument function into a LiveData Observer, so a lambda can be handed to
 * observe(). Each changed value is passed to the wrapped function and its result is ignored.
 */
package com.evvabex.activity.activity;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    @Override
    public final boolean equals(Object object) {
        // Two adapters are equal when they wrap equal functions, even if the adapter objects
        // differ.
        if (object instanceof Observer && object instanceof FunctionAdapter) {
            return Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter) object).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final int hashCode() {
        // Uses the same delegate as equals, so adapters that compare equal also hash alike.
        return this.getFunctionDelegate().hashCode();
    }

    @Override
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }

    FunctionObserver(Function1 function) {
        this.function = function;
    }
}
