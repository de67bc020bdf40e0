/*
 * Middle layer: wraps the content in MaterialTheme using the color scheme that ReaderTheme chose,
 * passing it a remembered lambda that applies the no-ripple overrides. Both the scheme and the
 * content are captured at construction and read on every recomposition of this group.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ReaderThemeKt$ReaderTheme$1$1 implements Function2 {
   final ColorScheme scheme;
   final Function2 content;

   ReaderThemeKt$ReaderTheme$1$1(ColorScheme scheme, Function2 content) {
      this.scheme = scheme;
      this.content = content;
   }

   @Override
   public Object invoke(Object composer, Object changed) {
      invoke((Composer) composer, ((Number) changed).intValue());
      return Unit.INSTANCE;
   }

   public final void invoke(Composer composer, int changed) {
      if ((changed & 3) != 2 || !composer.getSkipping()) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1691909013, changed, -1, "com.evvabex.activity.activity.reader.compose.ReaderTheme.<anonymous>.<anonymous> (ReaderTheme.kt:100)");
         }

         // Default mask 6 sets bits 1 and 2, so the second and third MaterialTheme arguments, both
         // passed as null, take their defaults. 3072 is 3 shifted left by 10, the static value in
         // the fourth argument's flag slot, because the remembered lambda keeps its identity
         // across recompositions.
         MaterialThemeKt.MaterialTheme(this.scheme, null, null, (Function2) ComposableLambdaKt.rememberComposableLambda(-250778305, true, new ReaderThemeKt$ReaderTheme$1$1$1(this.content), composer, 54), composer, 3072, 6);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }

   }
}
