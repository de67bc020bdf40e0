/*
 * Adapts a Kotlin one-argument function into a LiveData Observer by passing each changed value to
 * that function.
 */
package com.evvabex.activity.fragment;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver  implements Observer, FunctionAdapter {
 private final Function1 consumer;
;
FunctionObserver(Function1 function) {
   this.consumer = function;
}

   @Override
   public final void onChanged(Object origin){
    consumer.invoke(origin);
}

@Override
public final boolean equals(Object other) {
  // Equality and the hash code both come from the wrapped function, so two adapters around equal
  // functions count as the same observer.
  if (other instanceof Observer && other instanceof FunctionAdapter) {
    return Intrinsics.areEqual( getFunctionDelegate(), ((FunctionAdapter)other).getFunctionDelegate());
  } else {
    return false;
  }
}

@Override
public final int hashCode() {
  return this.getFunctionDelegate().hashCode();
}


@Override
public final Function<?> getFunctionDelegate(){
return consumer;
}
}
