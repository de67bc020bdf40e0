/*
 * A composable slot taking a SliderState that renders ReaderDisplaySettingsSheetKt.FontScaleThumb
 * and ignores the state. A single instance is kept as INSTANCE and wrapped by the holder class in
 * this package.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import androidx.compose.material3.SliderState;

import kotlin.jvm.functions.Function3;

import kotlin.Unit;

final class ComposableSingletons$ReaderDisplaySettingsSheetKt$1 implements Function3 {

    public static final ComposableSingletons$ReaderDisplaySettingsSheetKt$1 INSTANCE
        = new ComposableSingletons$ReaderDisplaySettingsSheetKt$1();

    /**
     * Generic entry point: casts the arguments, unboxes the change flags and delegates to the
     * typed overload.
     */
    @Override
    public Object invoke(Object it, Object composer, Object changed) {
        invoke((SliderState) it, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(SliderState it, Composer $composer, int $changed) {
        // When the change flags show nothing new and the composer is skipping, it jumps to the
        // group end and keeps the previous output.
        if (($changed & 0x11) == 16 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
            return;
        }
        // The trace key -1952299612 matches the key the holder uses when wrapping this lambda.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1952299612, $changed, -1,
                "com.evvabex.activity.activity.reader.compose.ComposableSingletons$ReaderDisplaySettingsSheetKt.lambda$-1952299612.<anonymous> (ReaderDisplaySettingsSheet.kt:454)");
        }
        ReaderDisplaySettingsSheetKt.FontScaleThumb($composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
