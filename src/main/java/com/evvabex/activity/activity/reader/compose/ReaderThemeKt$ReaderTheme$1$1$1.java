/*
 * Innermost layer of the reader theme. It overrides LocalIndication with NoRippleIndication and
 * sets LocalRippleConfiguration to null, then composes the wrapped content inside that scope. When
 * the changed flags report nothing different and the composer is skipping, it skips the whole
 * group instead.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.compose.foundation.IndicationKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidedValue;

import androidx.compose.material3.RippleKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Holds the caller's content lambda. The composer calls it through the boxed two-argument invoke,
 * which unboxes the flag and returns Unit.
 */
final class ReaderThemeKt$ReaderTheme$1$1$1 implements Function2 {
   final Function2 content;

   ReaderThemeKt$ReaderTheme$1$1$1(Function2 content) {
      this.content = content;
   }

   @Override
   public Object invoke(Object composer, Object changed) {
      invoke((Composer) composer, ((Number) changed).intValue());
      return Unit.INSTANCE;
   }

   public final void invoke(Composer composer, int changed) {
      // Low two bits equal to 2 mean the argument is reported unchanged and the call is not
      // forced; only then, and only while the composer is skipping, is the body bypassed.
      if ((changed & 3) != 2 || !composer.getSkipping()) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-250778305, changed, -1, "com.evvabex.activity.activity.reader.compose.ReaderTheme.<anonymous>.<anonymous>.<anonymous> (ReaderTheme.kt:101)");
         }

         // The null ripple configuration is provided alongside the indication, so material3
         // components reading LocalRippleConfiguration also receive null.
         ProvidedValue[] values = new ProvidedValue[]{IndicationKt.getLocalIndication().provides(NoRippleIndication.INSTANCE), RippleKt.getLocalRippleConfiguration().provides(null)};
         CompositionLocalKt.CompositionLocalProvider(values, this.content, composer, ProvidedValue.$stable);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }

   }
}
