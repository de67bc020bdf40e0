/*
 * Composable entry points for the reader's day and night look. ReaderTheme picks one of two fixed
 * ReaderColors sets and builds a Material color scheme from four of its colors. It then nests four
 * scopes: ProvideReaderResources swaps in a Configuration and Context carrying the reader's night
 * mode, LocalReaderColors carries the chosen set, MaterialTheme applies the scheme, and the
 * innermost layer removes ripples. ReaderResourceOverride reapplies only the Configuration and
 * Context layer, taking the night flag from ReaderColorPalette's current value, and each entry
 * point re-registers itself with its last arguments for recomposition.
 */
package com.evvabex.activity.activity.reader.compose;

import android.content.Context;
import android.content.res.Configuration;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderThemeKt {
    /**
     * Values are compared structurally, so providing an equal ReaderColors does not invalidate
     * readers. With no provider above it, reading this local throws.
     */
    static final ProvidableCompositionLocal<ReaderColors> LocalReaderColors = CompositionLocalKt.compositionLocalOf(androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy(), () -> {
        throw new IllegalStateException("ReaderColors not provided");
    });
    /**
     * Fixed day palette. Its sixteenth argument is false where NightColors passes true, and both
     * palettes pass null last.
     */
    private static final ReaderColors DayColors = new ReaderColors(ColorKt.Color(4294440172L), ColorKt.Color(4294638330L), ColorKt.Color(4294967295L), ColorKt.Color(2130706432), ColorKt.Color(4294967295L), ColorKt.Color(4294967295L), ColorKt.Color(4294638330L), ColorKt.Color(4294967295L), ColorKt.Color(4279179796L), ColorKt.Color(4282402628L), ColorKt.Color(4285954680L), ColorKt.Color(4292927712L), ColorKt.Color(4278238552L), ColorKt.Color(4294967295L), ColorKt.Color(427325568), false, null);
    private static final ReaderColors NightColors = new ReaderColors(ColorKt.Color(4279308561L), ColorKt.Color(4280229663L), ColorKt.Color(4280953387L), ColorKt.Color(3003121664L), ColorKt.Color(4280163871L), ColorKt.Color(4280756009L), ColorKt.Color(4280756009L), ColorKt.Color(4280690214L), ColorKt.Color(4294967295L), ColorKt.Color(4290822848L), ColorKt.Color(4285954680L), ColorKt.Color(4281808952L), ColorKt.Color(4278238552L), ColorKt.Color(4281545523L), ColorKt.Color(4280427042L), true, null);

    /**
     * The flag ints use a low force bit, then three bits per argument: isNight sits in bits 1-3 (2
     * same, 4 different) and content in bits 4-6 (16 same, 32 different).
     */
    public static final void ReaderTheme(boolean isNight, final Function2<? super Composer, ? super Integer, Unit> content, Composer $composer, final int $changed) {
        int $dirty;
        ReaderColors colors;
        ColorScheme colorScheme;
        Intrinsics.checkNotNullParameter(content, "content");
        Composer $composer2 = $composer.startRestartGroup(31001820);
        // When the caller left isNight's bits unset, the composer is asked whether the value
        // differs from last time and the answer is recorded in $dirty; otherwise the caller's bits
        // are kept as given.
        if (($changed & 6) == 0) {
            $dirty = ($composer2.changed(isNight) ? 4 : 2) | $changed;
        } else {
            $dirty = $changed;
        }
        if (($changed & 48) == 0) {
            $dirty |= $composer2.E(content) ? 32 : 16;
        }
        // Example: isNight flipped with content unchanged gives 4|16 = 20, and 20 & 19 = 16, not
        // 18, so the body runs. Only 2|16 with the force bit clear gives 18 and lets a skipping
        // composer skip.
        if ((($dirty & 19) == 18 && $composer2.getSkipping()) ? false : true) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(31001820, $dirty, -1, "com.evvabex.activity.activity.reader.compose.ReaderTheme (ReaderTheme.kt:79)");
            }
            if (isNight) {
                colors = NightColors;
            } else {
                colors = DayColors;
            }
            // Both branches pass the accent, page, sheet and primary text colors in the same
            // argument slots with the same default mask -106498; they differ only in calling e for
            // night and j for day.
            if (isNight) {
                long pageBg_0d7_KjU = colors.getPageBg_0d7_KjU();
                long sheetBg_0d7_KjU = colors.getSheetBg_0d7_KjU();
                long textPrimary_0d7_KjU = colors.getTextPrimary_0d7_KjU();
                colorScheme = ColorSchemeKt.e(colors.getAccent_0d7_KjU(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, pageBg_0d7_KjU, 0L, sheetBg_0d7_KjU, textPrimary_0d7_KjU, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -106498, 15, null);
            } else {
                long pageBg_0d7_KjU2 = colors.getPageBg_0d7_KjU();
                long sheetBg_0d7_KjU2 = colors.getSheetBg_0d7_KjU();
                long textPrimary_0d7_KjU2 = colors.getTextPrimary_0d7_KjU();
                colorScheme = ColorSchemeKt.j(colors.getAccent_0d7_KjU(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, pageBg_0d7_KjU2, 0L, sheetBg_0d7_KjU2, textPrimary_0d7_KjU2, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -106498, 15, null);
            }
            final ReaderColors readerColors = colors;
            final ColorScheme scheme = colorScheme;
            // The resource layer is outermost, so the swapped Configuration and Context are
            // already in place when MaterialTheme and the content read them. The trailing ($dirty
            // & 14) | 48 forwards isNight's flags into the first slot and marks the remembered
            // lambda static in the second.
            ProvideReaderResources(isNight, ComposableLambdaKt.rememberComposableLambda(-62496853, true, new Function2<Composer, Integer, Unit>() {
                @Override
                public Unit invoke(Composer composer, Integer num) {
                    invoke(composer, num.intValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(Composer $composer3, int $changed2) {
                    if (($changed2 & 3) == 2 && $composer3.getSkipping()) {
                        $composer3.skipToGroupEnd();
                        return;
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-62496853, $changed2, -1, "com.evvabex.activity.activity.reader.compose.ReaderTheme.<anonymous> (ReaderTheme.kt:99)");
                    }
                    // The 48 marks the remembered MaterialTheme lambda, the provider's second
                    // argument, as static.
                    CompositionLocalKt.CompositionLocalProvider(ReaderThemeKt.LocalReaderColors.provides(readerColors), (Function2) ComposableLambdaKt.rememberComposableLambda(-1691909013, true, new ReaderThemeKt$ReaderTheme$1$1(scheme, content), $composer3, 54), $composer3, ProvidedValue.$stable | 48);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
            }, $composer2, 54), $composer2, ($dirty & 14) | 48);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        // When endRestartGroup returns null there is no scope to update and the method returns.
        // Otherwise the scope is given a lambda that repeats this call with the same isNight and
        // content.
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup == null) {
            return;
        }
        endRestartGroup.updateScope(new Function2<Composer, Integer, Unit>() {
            @Override
            public Unit invoke(Composer $composer3, Integer num) {
                invoke($composer3, num.intValue());
                return Unit.INSTANCE;
            }

            public final void invoke(Composer $composer3, int $force) {
                // The restart sets bit 0, the force bit included in the skip test's mask 19, so
                // the repeated call runs its body instead of skipping.
                ReaderThemeKt.ReaderTheme(isNight, content, $composer3, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
            }
        });
    }

    /**
     * Reapplies only the night-mode Configuration and Context, reading the night flag from
     * ReaderColorPalette's current value instead of taking it as a parameter.
     */
    public static final void ReaderResourceOverride(Function2<? super Composer, ? super Integer, Unit> content, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter(content, "content");
        Composer $composer2 = $composer.startRestartGroup(736395571);
        int $dirty = $changed;
        // content is this method's only argument, so its flags occupy bits 1-3 (2 same, 4
        // different).
        if (($changed & 6) == 0) {
            $dirty |= $composer2.E(content) ? 4 : 2;
        }
        if (($dirty & 3) == 2 && $composer2.getSkipping()) {
            $composer2.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(736395571, $dirty, -1, "com.evvabex.activity.activity.reader.compose.ReaderResourceOverride (ReaderTheme.kt:121)");
            }
            // Shifting left by 3 moves content's flags into ProvideReaderResources' second slot: 4
            // becomes 32 and 2 becomes 16. Mask 112 keeps only bits 4-6, dropping the force bit
            // and leaving isNight's slot empty so the callee checks it itself.
            ProvideReaderResources(ReaderColorPalette.INSTANCE.getCurrent($composer2, 6).isNight(), content, $composer2, ($dirty << 3) & 112);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new Function2<Composer, Integer, Unit>() {
                @Override
                public Unit invoke(Composer $composer3, Integer num) {
                    invoke($composer3, num.intValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(Composer $composer3, int $force) {
                    ReaderThemeKt.ReaderResourceOverride(content, $composer3, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                }
            });
        }
    }

    /**
     * Builds a Configuration copy whose night-mode bits follow isNight, creates a Context from it,
     * and provides both as LocalConfiguration and LocalContext. Resource lookups under content
     * then resolve against the reader's mode instead of the system's.
     */
    private static final void ProvideReaderResources(boolean isNight, final Function2 content, Composer $composer, final int $changed) {
        int $dirty;
        Composer $composer2 = $composer.startRestartGroup(1901408115);
        if (($changed & 6) == 0) {
            $dirty = ($composer2.changed(isNight) ? 4 : 2) | $changed;
        } else {
            $dirty = $changed;
        }
        if (($changed & 48) == 0) {
            $dirty |= $composer2.E(content) ? 32 : 16;
        }
        // Unlike ReaderTheme's test, the force bit is ORed in separately. The body is skipped only
        // when both arguments report the same value, force is clear and the composer is skipping.
        if (((($dirty & 19) != 18 ? 1 : 0) | ($dirty & 1)) != 0 || !$composer2.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1901408115, $dirty, -1, "com.evvabex.activity.activity.reader.compose.ProvideReaderResources (ReaderTheme.kt:131)");
            }
            Context context = (Context) $composer2.consume(AndroidCompositionLocals_androidKt.getLocalContext());
            $composer2.V(-1633490746);
            // The remembered Configuration is rebuilt when isNight's flags equal 4 (different),
            // when U returns true for context, or when nothing is remembered yet.
            boolean invalid$iv = (($dirty & 14) == 4) | $composer2.U(context);
            Object value$iv = $composer2.rememberedValue();
            if (invalid$iv || value$iv == Composer.Companion.getEmpty()) {
                // Copying the current configuration keeps all its other fields and leaves the
                // Resources' own object untouched. Clearing with -49 removes 0x30, the night-mode
                // mask: uiMode 0x11 with isNight true becomes 0x01, then 0x21; with isNight false
                // it stays 0x11.
                Configuration it$iv = new Configuration(context.getResources().getConfiguration());
                value$iv = it$iv;
                // Copy of the current configuration with the night-mode bits forced to the reader's mode
                it$iv.uiMode = (it$iv.uiMode & (-49)) | (isNight ? 32 : 16);
                $composer2.updateRememberedValue(value$iv);
            }
            Configuration currentConfiguration = (Configuration) value$iv;
            $composer2.O();
            $composer2.V(5004770);
            // The themed Context is cached in its own remembered slot, checked against
            // currentConfiguration, so createConfigurationContext does not run on every
            // recomposition.
            boolean invalid$iv3 = $composer2.U(currentConfiguration);
            Object value$iv3 = $composer2.rememberedValue();
            if (invalid$iv3 || value$iv3 == Composer.Companion.getEmpty()) {
                value$iv3 = context.createConfigurationContext(currentConfiguration);
                $composer2.updateRememberedValue(value$iv3);
            }
            Context themedContext = (Context) value$iv3;
            $composer2.O();
            Intrinsics.checkNotNull(themedContext);
            // ($dirty & 112) passes content's flags through to the provider's content slot.
            // Anything under content that reads LocalContext gets themedContext, not the outer
            // Context.
            CompositionLocalKt.CompositionLocalProvider(new ProvidedValue[]{AndroidCompositionLocals_androidKt.getLocalConfiguration().provides(currentConfiguration), AndroidCompositionLocals_androidKt.getLocalContext().provides(themedContext)}, content, $composer2, ProvidedValue.$stable | ($dirty & 112));
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup == null) {
            return;
        }
        endRestartGroup.updateScope(new Function2<Composer, Integer, Unit>() {
            @Override
            public Unit invoke(Composer $composer3, Integer num) {
                invoke($composer3, num.intValue());
                return Unit.INSTANCE;
            }

            public final void invoke(Composer $composer3, int $force) {
                // As in the other entry points, the restart sets the force bit so the repeated
                // call does not skip.
                ReaderThemeKt.ProvideReaderResources(isNight, content, $composer3, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
            }
        });
    }
}
