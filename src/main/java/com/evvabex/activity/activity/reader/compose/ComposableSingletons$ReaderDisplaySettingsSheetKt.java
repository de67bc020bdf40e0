/*
 * Creates the font-scale thumb composable once, at class initialization, under key -1952299612,
 * and hands out that same instance through its getter.
 */
package com.evvabex.activity.activity.reader.compose;

import kotlin.jvm.functions.Function3;

import androidx.compose.runtime.internal.ComposableLambdaKt;

public final class ComposableSingletons$ReaderDisplaySettingsSheetKt {

    public static final ComposableSingletons$ReaderDisplaySettingsSheetKt INSTANCE
        = new ComposableSingletons$ReaderDisplaySettingsSheetKt();

    private static Function3 _lambda$_1952299612
        = ComposableLambdaKt.composableLambdaInstance(-1952299612, false, ComposableSingletons$ReaderDisplaySettingsSheetKt$1.INSTANCE);

    public final Function3 getLambda$_1952299612$app_release() {
        return _lambda$_1952299612;
    }
}
