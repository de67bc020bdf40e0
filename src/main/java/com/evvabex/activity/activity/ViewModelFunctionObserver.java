/*
 * Adapts a Kotlin Function1 into a LiveData Observer that forwards each changed value to the
 * function. Two adapters compare equal and hash alike when they wrap the same function, so the
 * wrapped function identifies the observer.
 */
package com.evvabex.activity.activity;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;

/**
 * Passes every LiveData change on to a Kotlin function.
 */
final class ViewModelFunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    ViewModelFunctionObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Observer && other instanceof FunctionAdapter) {
            return getFunctionDelegate().equals(((FunctionAdapter) other).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final Function getFunctionDelegate() {
        return function;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

    @Override
    public final void onChanged(Object value) {
        function.invoke(value);
    }
}
