/*
 * Adapts a Kotlin one-argument function into a LiveData Observer, passing each onChanged value
 * straight to the wrapped function. Equality and hash code come only from the wrapped function, so
 * two adapters around the same function count as the same observer.
 */
package com.evvabex.activity.activity;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class TextSetActivity$FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 consumer;

    TextSetActivity$FunctionObserver(Function1 consumer) {
        // A null function fails here with an exception instead of on the first onChanged call.
        Intrinsics.checkNotNullParameter(consumer, "function");
        this.consumer = consumer;
    }

    @Override
    public final boolean equals(Object other) {
        // Only an object that is both an Observer and a FunctionAdapter can match; the two wrapped
        // functions are then compared.
        if (!(other instanceof Observer) || !(other instanceof FunctionAdapter)) {
            return false;
        }
        return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.consumer;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

    @Override
    public final void onChanged(Object value) {
        this.consumer.invoke(value);
    }
}
