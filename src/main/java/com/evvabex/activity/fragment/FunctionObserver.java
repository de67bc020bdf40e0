package com.evvabex.activity.fragment;

import androidx.lifecycle.Observer;

import kh.l_2;

import lh.k_2;
import lh.q_2;

import yg.e_2;

// Adapts a Kotlin function to a LiveData observer.
final class FunctionObserver implements Observer, k_2 {
    private final l_2 function;

    FunctionObserver(l_2 function) {
        this.function = function;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        function.invoke(obj);
    }

    @Override // lh.k_2
    public final e_2 getFunctionDelegate() {
        return function;
    }

    /**
     * Equality and hash both go through the wrapped function. Wrapping the same function twice
     * yields observers that compare equal.
     */
    @Override
    public final boolean equals(Object other) {
        // The other object must be both an Observer and a k_2.
        if (!(other instanceof Observer) || !(other instanceof k_2)) {
            return false;
        }
        return q_2.c(getFunctionDelegate(), ((k_2) other).getFunctionDelegate());
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
