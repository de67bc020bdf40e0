/*
 * Adapts a Kotlin one-argument function to a LiveData Observer, so lambdas can be passed to
 * observe. onChanged forwards each value to the function. Equality and the hash code go by the
 * wrapped function, so two adapters around the same function count as the same observer.
 */
package com.evvabex.activity.activity;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 consumer;

    FunctionObserver(Function1 consumer) {
        Intrinsics.checkNotNullParameter(consumer, "function");
        this.consumer = consumer;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.consumer;
    }

    @Override
    public final void onChanged(Object obj) {
        this.consumer.invoke(obj);
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
