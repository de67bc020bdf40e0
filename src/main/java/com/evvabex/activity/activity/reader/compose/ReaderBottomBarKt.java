/*
 * Builds a reader's bottom bar in Jetpack Compose. ReaderBottomBar lays out one row: a Pill
 * holding a back IconButton40, a Spacer, then a second Pill holding the translate-mode
 * ImageButton40 and IconButton40s for info, chapters (optional) and text size. It hands that row,
 * together with `visible` and an enter and an exit transition, to AnimatedVisibilityKt.d. Pill
 * wraps its content in a container shaped with RoundedCornerShapeKt at 24, filled and stroked with
 * the current ReaderColors, and readerPillShadow paints a shadow behind it. Every composable here
 * works the same way: it folds each argument into a flag word, runs its body unless the flags and
 * the composer allow a skip, and then registers a restart lambda that calls the same function
 * again.
 */
package com.evvabex.activity.activity.reader.compose;

import android.graphics.Paint;

import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.Updater;

import androidx.compose.animation.AnimatedVisibilityKt;
import androidx.compose.animation.AnimatedVisibilityScope;
import androidx.compose.animation.EnterExitTransitionKt;
import androidx.compose.animation.EnterTransition;
import androidx.compose.animation.ExitTransition;

import com.evvabex.activity.R;
import com.evvabex.activity.view.webtranslate.TranslateMode;

import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.draw.DrawModifierKt;

import androidx.compose.ui.graphics.drawscope.DrawScope;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.BorderKt;
import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.ImageKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import androidx.compose.ui.graphics.AndroidCanvas_androidKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;

import androidx.compose.material3.IconKt;

import androidx.compose.ui.layout.MeasurePolicy;

import androidx.compose.ui.node.ComposeUiNode;

import androidx.compose.ui.graphics.painter.Painter;

import androidx.compose.ui.res.PainterResources_androidKt;

import androidx.compose.foundation.shape.RoundedCornerShapeKt;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;

import androidx.compose.ui.unit.Dp;

import androidx.compose.foundation.layout.WindowInsetsPadding_androidKt;

/**
 * Holds only static composables and no fields, so all state lives in the Composer and in the
 * arguments passed on each call.
 */
public final class ReaderBottomBarKt {
    /**
     * changed carries the caller's flags in three-bit groups, one per argument, starting with
     * visible at bits 1 and 2. defaultFlags has one bit per argument, in parameter order: 1 for
     * visible up to 256 for chaptersVisible. Only bits 128 and 256 replace a value; the other bits
     * only preset the flag group.
     */
    public static final void ReaderBottomBar(
            boolean visible,
            TranslateMode transMode,
            Function0 onBack,
            Function0 onTranslateMode,
            Function0 onTextSize,
            Function0 onInfo,
            Function0 onChapters,
            Modifier modifier,
            boolean chaptersVisible,
            Composer composer,
            int changed,
            int defaultFlags
    ) {
        // Each block below fills one group of flags. It writes 6 when the argument is flagged in
        // defaultFlags, otherwise 4 or 2 from the composer check, and it skips the check when the
        // caller already filled that group.
        int flags = changed;
        Intrinsics.checkNotNullParameter(transMode, "transMode");
        Intrinsics.checkNotNullParameter(onBack, "onBack");
        Intrinsics.checkNotNullParameter(onTranslateMode, "onTranslateMode");
        Intrinsics.checkNotNullParameter(onTextSize, "onTextSize");
        Intrinsics.checkNotNullParameter(onInfo, "onInfo");
        Intrinsics.checkNotNullParameter(onChapters, "onChapters");
        Composer $composer = composer.g(-1103614131);
        if ((defaultFlags & 1) != 0) {
            flags |= 6;
        } else if ((changed & 6) == 0) {
            flags |= $composer.a(visible) ? 4 : 2;
        }
        if ((defaultFlags & 2) != 0) {
            flags |= 48;
        } else if ((changed & 48) == 0) {
            // transMode enters the check as its ordinal int, not as the enum object.
            flags |= $composer.c(transMode.ordinal()) ? 32 : 16;
        }
        if ((defaultFlags & 4) != 0) {
            flags |= 384;
        } else if ((changed & 384) == 0) {
            flags |= $composer.E(onBack) ? 256 : 128;
        }
        if ((defaultFlags & 8) != 0) {
            flags |= 3072;
        } else if ((changed & 3072) == 0) {
            flags |= $composer.E(onTranslateMode) ? 2048 : 1024;
        }
        if ((defaultFlags & 16) != 0) {
            flags |= 24576;
        } else if ((changed & 24576) == 0) {
            flags |= $composer.E(onTextSize) ? 16384 : 8192;
        }
        if ((defaultFlags & 32) != 0) {
            flags |= 196608;
        } else if ((changed & 196608) == 0) {
            flags |= $composer.E(onInfo) ? 131072 : 65536;
        }
        if ((defaultFlags & 64) != 0) {
            flags |= 1572864;
        } else if ((changed & 1572864) == 0) {
            flags |= $composer.E(onChapters) ? 1048576 : 524288;
        }
        if ((defaultFlags & 128) != 0) {
            flags |= 12582912;
        } else if ((changed & 12582912) == 0) {
            flags |= $composer.U(modifier) ? 8388608 : 4194304;
        }
        if ((defaultFlags & 256) != 0) {
            flags |= 100663296;
        } else if ((changed & 100663296) == 0) {
            flags |= $composer.a(chaptersVisible) ? 67108864 : 33554432;
        }
        // 38347922 is the sum of the 2-bit of all nine groups (2, 16, 128, up to 33554432), and
        // the mask adds bit 0. The body is skipped only if bit 0 is clear, every group holds 2 or
        // 6, and $composer.h() is true. For example, a visible group of 4 fails the test and the
        // bar is rebuilt.
        if ((flags & 38347923) == 38347922 && $composer.h()) {
            $composer.K();
        } else {
            // Defaults are resolved here and not earlier. modifier falls back to
            // Modifier.Companion, and chaptersVisible to true, whenever bit 128 or bit 256 is set,
            // whatever value was passed.
            Modifier modifier2 = (defaultFlags & 128) != 0 ? Modifier.Companion : modifier;
            final boolean showChapters = (defaultFlags & 256) != 0 ? true : chaptersVisible;
            if (ComposerKt.k()) {
                ComposerKt.o(-1103614131, flags, -1, "com.evvabex.activity.activity.reader.compose.ReaderBottomBar (ReaderBottomBar.kt:56)");
            }
            // Row content that runs inside the AnimatedVisibilityScope: back pill, Spacer, action
            // pill. It captures transMode, the five callbacks and showChapters, so each run of
            // this body creates a fresh lambda object.
            Function3 qVar = new Function3() {
                @Override
                public Object invoke(Object scope, Object composer2, Object changed2) {
                    invoke((AnimatedVisibilityScope) scope, (Composer) composer2, ((Number) changed2).intValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(AnimatedVisibilityScope AnimatedVisibility, Composer $composer2, int $changed) {
                    Intrinsics.checkNotNullParameter(AnimatedVisibility, "$this$AnimatedVisibility");
                    if (ComposerKt.k()) {
                        ComposerKt.o(1219870069, $changed, -1, "com.evvabex.activity.activity.reader.compose.ReaderBottomBar.<anonymous> (ReaderBottomBar.kt:63)");
                    }
                    Modifier.Companion companionModifier = Modifier.Companion;
                    // The row's own modifier starts from Modifier.Companion, with 16 and 28 passed
                    // to PaddingKt.g. The caller's modifier is not used here; it goes to
                    // AnimatedVisibilityKt.d further down.
                    Modifier fillMaxWidth = PaddingKt.g(SizeKt.f(companionModifier, 0.0f, 1, null), Dp.h(16), Dp.h(28));
                    Alignment.Vertical centerVertically = Alignment.Companion.getCenterVertically();
                    MeasurePolicy rowPolicy = RowKt.b(Arrangement.INSTANCE.e(), centerVertically, $composer2, 48);
                    int currentCompositeKeyHash2 = ComposablesKt.a($composer2, 0);
                    CompositionLocalMap currentCompositionLocalMap2 = $composer2.r();
                    Modifier materialized = ComposedModifierKt.e($composer2, fillMaxWidth);
                    ComposeUiNode.Companion Companion2 = ComposeUiNode.Companion;
                    Function0 nodeFactory = Companion2.b();
                    if ($composer2.j() == null) {
                        ComposablesKt.c();
                    }
                    // The same node emission runs in IconButton40, ImageButton40 and Pill:
                    // nodeFactory goes to B only when e() is true, otherwise s() is called, and
                    // then the policy, locals, key hash and modifier are written through the
                    // Updater.
                    $composer2.H();
                    if ($composer2.e()) {
                        $composer2.B(nodeFactory);
                    } else {
                        $composer2.s();
                    }
                    Composer updater = Updater.b($composer2);
                    Updater.e(updater, rowPolicy, Companion2.d());
                    Updater.e(updater, currentCompositionLocalMap2, Companion2.f());
                    Function2 setKeyHash = Companion2.c();
                    // The key hash is written only when e() is true or updater.C() returns
                    // something not equal to currentCompositeKeyHash; an unchanged hash writes
                    // nothing.
                    if (updater.e() || !Intrinsics.areEqual(updater.C(), currentCompositeKeyHash2)) {
                        updater.t(Integer.valueOf(currentCompositeKeyHash2));
                        updater.P(Integer.valueOf(currentCompositeKeyHash2), setKeyHash);
                    }
                    Updater.e(updater, materialized, Companion2.e());
                    RowScopeInstance rowScope = RowScopeInstance.INSTANCE;
                    // Back pill: SizeKt.m gets 48 and the padding is 4 instead of Pill's default
                    // of 8. defaultFlags is 0, so both values are kept.
                    ReaderBottomBarKt.Pill(SizeKt.m(companionModifier, Dp.h(48)), Dp.h(4), ComposableLambdaKt.d(2003151945, true, new Function2() {
                        @Override
                        public Object invoke(Object composer3, Object changed3) {
                            invoke((Composer) composer3, ((Number) changed3).intValue());
                            return Unit.INSTANCE;
                        }

                        public final void invoke(Composer $composer3, int i) {
                            // (i & 3) == 2 holds only when bit 0 is clear and bit 1 is set. Only
                            // then, and only if $composer3.h() is true, is the lambda body
                            // skipped.
                            if ((i & 3) == 2 && $composer3.h()) {
                                $composer3.K();
                                return;
                            }
                            if (ComposerKt.k()) {
                                ComposerKt.o(2003151945, i, -1, "com.evvabex.activity.activity.reader.compose.ReaderBottomBar.<anonymous>.<anonymous>.<anonymous> (ReaderBottomBar.kt:73)");
                            }
                            // Passing 6 presets the glyph group, so IconButton40 skips the check
                            // on the drawable id and checks only onClick.
                            ReaderBottomBarKt.IconButton40(R.drawable.web_back_arrow_enable, onBack, $composer3, 6);
                            if (ComposerKt.k()) {
                                ComposerKt.n();
                            }
                        }
                    }, $composer2, 54), $composer2, 438, 0);
                    // The Spacer is the only element between the two pills; RowScope.b receives
                    // the companion modifier and 1.0f.
                    SpacerKt.a(RowScope.b(rowScope, companionModifier, 1.0f, false, 2, null), $composer2, 0);
                    // Action pill: it passes null and 0.0f with defaultFlags 3, so Pill discards
                    // both. Bit 1 gives Modifier.Companion and bit 2 gives padding 8.
                    ReaderBottomBarKt.Pill(null, 0.0f, ComposableLambdaKt.d(1932446002, true, new Function2() {
                        @Override
                        public Object invoke(Object composer3, Object changed3) {
                            invoke((Composer) composer3, ((Number) changed3).intValue());
                            return Unit.INSTANCE;
                        }

                        public final void invoke(Composer $composer3, int i) {
                            int glyph;
                            if ((i & 3) == 2 && $composer3.h()) {
                                $composer3.K();
                                return;
                            }
                            if (ComposerKt.k()) {
                                ComposerKt.o(1932446002, i, -1, "com.evvabex.activity.activity.reader.compose.ReaderBottomBar.<anonymous>.<anonymous>.<anonymous> (ReaderBottomBar.kt:79)");
                            }
                            TranslateMode translateMode = transMode;
                            // Maps the mode to its drawable; for example, ORIGINAL selects
                            // icon_web_show_original. Any constant outside the three cases throws
                            // NoWhenBranchMatchedException, so a new TranslateMode value needs its
                            // own case here.
                            switch (translateMode) {
                                case BILINGUAL:
                                    glyph = R.drawable.icon_web_show_bilingual;
                                    break;
                                case ORIGINAL:
                                    glyph = R.drawable.icon_web_show_original;
                                    break;
                                case TRANSLATED:
                                    glyph = R.drawable.icon_web_show_trs;
                                    break;
                                default:
                                    throw new NoWhenBranchMatchedException();
                            }
                            // The mode glyph goes through ImageButton40, which reads no palette
                            // color. The other three buttons use IconButton40 and get the
                            // palette's text-primary color. Call order is mode, info, chapters,
                            // text size.
                            ReaderBottomBarKt.ImageButton40(glyph, onTranslateMode, $composer3, 0);
                            ReaderBottomBarKt.IconButton40(R.drawable.web_reader_info, onInfo, $composer3, 6);
                            // With showChapters false the pill gets three buttons instead of four.
                            // The V/O pair with its fixed key wraps only this optional call, so
                            // the text-size button after it is emitted the same way either way.
                            $composer3.V(1654753658);
                            if (showChapters) {
                                ReaderBottomBarKt.IconButton40(R.drawable.web_reader_list, onChapters, $composer3, 6);
                            }
                            $composer3.O();
                            ReaderBottomBarKt.IconButton40(R.drawable.web_reader_font_setting, onTextSize, $composer3, 6);
                            if (ComposerKt.k()) {
                                ComposerKt.n();
                            }
                        }
                    }, $composer2, 54), $composer2, 384, 3);
                    $composer2.v();
                    if (ComposerKt.k()) {
                        ComposerKt.n();
                    }
                }
            };
            // The enter transition joins the part built by EnterExitTransitionKt.k with the part
            // from EnterExitTransitionKt.r via c, and the exit at 287 is built the same way.
            EnterTransition fadeIn = EnterExitTransitionKt.k(null, 0.0f, 3, null);
            $composer.V(1849434622);
            // A new offset lambda is built only when $composer.C() returns
            // Composer.Companion.getEmpty(), and it is then handed to $composer.t. Otherwise the
            // returned object is cast and reused, so the same Function1 instance is passed on
            // later runs.
            Object slideInOffset = $composer.C();
            Composer.Companion companion = Composer.Companion;
            if (slideInOffset == companion.getEmpty()) {
                // Slides in from half of the bar's height.
                slideInOffset = (Function1) it -> ((Integer) it) / 2;
                $composer.t(slideInOffset);
            }
            Function1 slideIn = (Function1) slideInOffset;
            $composer.O();
            EnterTransition enter = fadeIn.c(EnterExitTransitionKt.r(null, slideIn, 1, null));
            ExitTransition fadeOut = EnterExitTransitionKt.m(null, 0.0f, 3, null);
            $composer.V(1849434622);
            Object slideOutOffset = $composer.C();
            if (slideOutOffset == companion.getEmpty()) {
                // The exit offset mirrors the enter one. Integer division halves the value and
                // drops any remainder: 121 gives 60.
                slideOutOffset = (Function1) it -> ((Integer) it) / 2;
                $composer.t(slideOutOffset);
            }
            Function1 slideOut = (Function1) slideOutOffset;
            $composer.O();
            ExitTransition exit = fadeOut.c(EnterExitTransitionKt.u(null, slideOut, 1, null));
            // The caller's modifier2 is used only here, wrapped by
            // WindowInsetsPadding_androidKt.b. flags & 14 forwards just visible's group (bits 1 to
            // 3).
            AnimatedVisibilityKt.d(visible, WindowInsetsPadding_androidKt.b(modifier2), enter, exit, null, ComposableLambdaKt.d(1219870069, true, qVar, $composer, 54), $composer, (flags & 14) | 200064, 16);
            if (ComposerKt.k()) {
                ComposerKt.n();
            }
            // The resolved defaults are written back so the restart lambda captures them.
            // defaultFlags is passed on too, so bits 128 and 256 still override on the next call.
            // On the skip path the raw arguments are kept instead.
            modifier = modifier2;
            chaptersVisible = showChapters;
        }
        // Runs on both the skip path and the run path. When $composer.k() returns null, no restart
        // lambda is registered.
        ScopeUpdateScope scope = $composer.k();
        if (scope != null) {
            final Modifier restartModifier = modifier;
            final boolean restartChaptersVisible = chaptersVisible;
            // Recomposes with the same arguments when invalidated.
            scope.a(new Function2() {
                @Override
                public Object invoke(Object composer2, Object ignored) {
                    // changed | 1 sets bit 0, which the skip test at the top requires to be clear,
                    // and the result goes through RecomposeScopeImplKt.a.
                    ReaderBottomBarKt.ReaderBottomBar(visible, transMode, onBack, onTranslateMode, onTextSize, onInfo, onChapters, restartModifier, restartChaptersVisible, (Composer) composer2, RecomposeScopeImplKt.a(changed | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Draws a glyph sized 24 inside a box sized 40 with onClick attached. The glyph id sits in
     * bits 1 and 2 of changed and onClick in bits 4 and 5. There is no defaultFlags parameter, so
     * both arguments are always supplied.
     */
    static final void IconButton40(final int glyph, final Function0 onClick, Composer $composer, final int changed) {
        int flags;
        int $dirty;
        Composer $composer2 = $composer.g(581351246);
        // A group the caller already filled is kept as it is. Otherwise the glyph id is checked
        // through c and marked 4 or 2.
        if ((changed & 6) == 0) {
            flags = changed | ($composer2.c(glyph) ? 4 : 2);
        } else {
            flags = changed;
        }
        if ((changed & 48) == 0) {
            $dirty = flags | ($composer2.E(onClick) ? 32 : 16);
        } else {
            $dirty = flags;
        }
        // The expression is zero only when bit 0 is clear and both 2-bits are set. For example, 6
        // | 16 = 22 and 22 & 19 = 18, so the skip can happen if $composer2.h() is true. With
        // onClick marked 32, 38 & 19 leaves 2, not 18, and the button is rebuilt.
        if ((($dirty & 19) ^ 18) == 0 && $composer2.h()) {
            $composer2.K();
        } else {
            if (ComposerKt.k()) {
                ComposerKt.o(581351246, $dirty, -1, "com.evvabex.activity.activity.reader.compose.IconButton40 (ReaderBottomBar.kt:143)");
            }
            // getCurrent is called on every run of the body, and its text-primary color is the
            // value handed to IconKt.a below.
            final ReaderColors readerColors = ReaderColorPalette.INSTANCE.getCurrent($composer2, 6);
            Modifier.Companion companionModifier = Modifier.Companion;
            // onClick goes into the modifier chain of the outer box sized 40, not onto the glyph
            // sized 24.
            Modifier clickModifier = ClickableKt.e(SizeKt.m(companionModifier, Dp.h(40)), false, null, null, onClick, 7, null);
            MeasurePolicy boxPolicy = BoxKt.g(Alignment.Companion.getCenter(), false);
            int currentCompositeKeyHash = ComposablesKt.a($composer2, 0);
            CompositionLocalMap currentCompositionLocalMap = $composer2.r();
            Modifier materialized = ComposedModifierKt.e($composer2, clickModifier);
            ComposeUiNode.Companion Companion = ComposeUiNode.Companion;
            Function0 nodeFactory = Companion.b();
            if ($composer2.j() == null) {
                ComposablesKt.c();
            }
            $composer2.H();
            if ($composer2.e()) {
                $composer2.B(nodeFactory);
            } else {
                $composer2.s();
            }
            Composer updater = Updater.b($composer2);
            Updater.e(updater, boxPolicy, Companion.d());
            Updater.e(updater, currentCompositionLocalMap, Companion.f());
            Function2 setKeyHash = Companion.c();
            if (updater.e() || !Intrinsics.areEqual(updater.C(), currentCompositeKeyHash)) {
                updater.t(Integer.valueOf(currentCompositeKeyHash));
                updater.P(Integer.valueOf(currentCompositeKeyHash), setKeyHash);
            }
            Updater.e(updater, materialized, Companion.e());
            BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;
            long icon = readerColors.getTextPrimary_0d7_KjU();
            // $dirty & 14 passes on only the glyph's group of flag bits to
            // PainterResources_androidKt.c.
            IconKt.a(PainterResources_androidKt.c(glyph, $composer2, $dirty & 14), null, SizeKt.m(companionModifier, Dp.h(24)), icon, $composer2, Painter.g | 432, 0);
            $composer2.v();
            if (ComposerKt.k()) {
                ComposerKt.n();
            }
        }
        // The restart lambda re-invokes IconButton40 with the same glyph and onClick and with bit
        // 0 of changed set.
        ScopeUpdateScope scope = $composer2.k();
        if (scope != null) {
            scope.a(new Function2() {
                @Override
                public Object invoke(Object composer2, Object ignored) {
                    ReaderBottomBarKt.IconButton40(glyph, onClick, (Composer) composer2, RecomposeScopeImplKt.a(changed | 1));
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Same flag handling, click box and node emission as IconButton40. The difference is that the
     * drawable is drawn with ImageKt.a, no color argument is given and ReaderColorPalette is never
     * read.
     */
    static final void ImageButton40(final int resId, final Function0 onClick, Composer $composer, final int changed) {
        int flags;
        int $dirty;
        Composer $composer2 = $composer.g(-1392975852);
        if ((changed & 6) == 0) {
            flags = changed | ($composer2.c(resId) ? 4 : 2);
        } else {
            flags = changed;
        }
        if ((changed & 48) == 0) {
            $dirty = flags | ($composer2.E(onClick) ? 32 : 16);
        } else {
            $dirty = flags;
        }
        if ((($dirty & 19) ^ 18) == 0 && $composer2.h()) {
            $composer2.K();
        } else {
            if (ComposerKt.k()) {
                ComposerKt.o(-1392975852, $dirty, -1, "com.evvabex.activity.activity.reader.compose.ImageButton40 (ReaderBottomBar.kt:166)");
            }
            Modifier.Companion companionModifier = Modifier.Companion;
            Modifier clickModifier = ClickableKt.e(SizeKt.m(companionModifier, Dp.h(40)), false, null, null, onClick, 7, null);
            MeasurePolicy boxPolicy = BoxKt.g(Alignment.Companion.getCenter(), false);
            int currentCompositeKeyHash = ComposablesKt.a($composer2, 0);
            CompositionLocalMap currentCompositionLocalMap = $composer2.r();
            Modifier materialized = ComposedModifierKt.e($composer2, clickModifier);
            ComposeUiNode.Companion Companion = ComposeUiNode.Companion;
            Function0 nodeFactory = Companion.b();
            if ($composer2.j() == null) {
                ComposablesKt.c();
            }
            $composer2.H();
            if ($composer2.e()) {
                $composer2.B(nodeFactory);
            } else {
                $composer2.s();
            }
            Composer updater = Updater.b($composer2);
            Updater.e(updater, boxPolicy, Companion.d());
            Updater.e(updater, currentCompositionLocalMap, Companion.f());
            Function2 setKeyHash = Companion.c();
            if (updater.e() || !Intrinsics.areEqual(updater.C(), currentCompositeKeyHash)) {
                updater.t(Integer.valueOf(currentCompositeKeyHash));
                updater.P(Integer.valueOf(currentCompositeKeyHash), setKeyHash);
            }
            Updater.e(updater, materialized, Companion.e());
            BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;
            ImageKt.a(PainterResources_androidKt.c(resId, $composer2, $dirty & 14), null, SizeKt.m(companionModifier, Dp.h(24)), null, null, 0.0f, null, $composer2, Painter.g | 432, 120);
            $composer2.v();
            if (ComposerKt.k()) {
                ComposerKt.n();
            }
        }
        ScopeUpdateScope scope = $composer2.k();
        if (scope != null) {
            scope.a(new Function2() {
                @Override
                public Object invoke(Object composer2, Object ignored) {
                    ReaderBottomBarKt.ImageButton40(resId, onClick, (Composer) composer2, RecomposeScopeImplKt.a(changed | 1));
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Container shared by both groups of buttons. defaultFlags bit 1 replaces pillModifier with
     * Modifier.Companion, bit 2 replaces horizontalPadding with 8, and bit 4 marks content; each
     * bit presets the matching group to 6, 48 or 384.
     */
    private static final void Pill(Modifier pillModifier, float horizontalPadding, final Function2 content, Composer $composer, final int changed, final int defaultFlags) {
        int i2;
        float h;
        Modifier restartModifier;
        final float restartPadding;
        Composer $composer2 = $composer.g(-934021147);
        if ((defaultFlags & 1) != 0) {
            i2 = changed | 6;
        } else {
            if ((changed & 6) == 0) {
                i2 = changed | ($composer2.U(pillModifier) ? 4 : 2);
            } else {
                i2 = changed;
            }
        }
        int $dirty = i2;
        if ((defaultFlags & 2) != 0) {
            $dirty |= 48;
        } else if ((changed & 48) == 0) {
            $dirty |= $composer2.b(horizontalPadding) ? 32 : 16;
        }
        int $dirty2 = $dirty;
        if ((defaultFlags & 4) != 0) {
            $dirty2 |= 384;
        } else if ((changed & 384) == 0) {
            $dirty2 |= $composer2.E(content) ? 256 : 128;
        }
        int $dirty3 = $dirty2;
        // 147 is bit 0 plus the three 2-bits (2, 16, 128), and 146 is the same without bit 0.
        // Example: the action pill's defaultFlags 3 gives 6 | 48, so with content marked 128 the
        // word is 182, and 182 & 147 = 146, so the skip is allowed.
        if ((($dirty3 & 147) ^ 146) == 0 && $composer2.h()) {
            $composer2.K();
            // On the skip path the unresolved arguments are kept for restart. defaultFlags travels
            // with them, so the defaults are resolved again on the next call.
            restartPadding = horizontalPadding;
            restartModifier = pillModifier;
        } else {
            Modifier modifier = (defaultFlags & 1) != 0 ? Modifier.Companion : pillModifier;
            if ((defaultFlags & 2) != 0) {
                h = Dp.h(8);
            } else {
                h = horizontalPadding;
            }
            if (ComposerKt.k()) {
                ComposerKt.o(-934021147, $dirty3, -1, "com.evvabex.activity.activity.reader.compose.Pill (ReaderBottomBar.kt:103)");
            }
            ReaderColors readerColors = ReaderColorPalette.INSTANCE.getCurrent($composer2, 6);
            // readerPillShadow is applied right after SizeKt.g with 48, ahead of ClipKt.a,
            // BackgroundKt.b, BorderKt.e and PaddingKt.h in the chain. Its inner radius of 24
            // matches the 24 given to both shapes here.
            Modifier shadow = readerPillShadow(SizeKt.g(modifier, Dp.h(48)));
            // Border width 1 matches the inset r used in readerPillShadow. h, which is either the
            // caller's padding or the default 8, is the value handed to PaddingKt.h.
            Modifier vertical = PaddingKt.h(BorderKt.e(BackgroundKt.b(ClipKt.a(shadow, RoundedCornerShapeKt.c(Dp.h(24))), readerColors.getPillBg_0d7_KjU(), null, 2, null), Dp.h(1), readerColors.getPillStroke_0d7_KjU(), RoundedCornerShapeKt.c(Dp.h(24))), h, 0.0f, 2, null);
            Alignment.Vertical centerVertically = Alignment.Companion.getCenterVertically();
            MeasurePolicy rowPolicy = RowKt.b(Arrangement.INSTANCE.b(), centerVertically, $composer2, 54);
            int currentCompositeKeyHash = ComposablesKt.a($composer2, 0);
            CompositionLocalMap currentCompositionLocalMap = $composer2.r();
            Modifier materialized = ComposedModifierKt.e($composer2, vertical);
            ComposeUiNode.Companion Companion = ComposeUiNode.Companion;
            Function0 nodeFactory = Companion.b();
            if ($composer2.j() == null) {
                ComposablesKt.c();
            }
            $composer2.H();
            if ($composer2.e()) {
                $composer2.B(nodeFactory);
            } else {
                $composer2.s();
            }
            Composer updater = Updater.b($composer2);
            Updater.e(updater, rowPolicy, Companion.d());
            Updater.e(updater, currentCompositionLocalMap, Companion.f());
            Function2 setKeyHash = Companion.c();
            if (updater.e() || !Intrinsics.areEqual(updater.C(), currentCompositeKeyHash)) {
                updater.t(Integer.valueOf(currentCompositeKeyHash));
                updater.P(Integer.valueOf(currentCompositeKeyHash), setKeyHash);
            }
            Updater.e(updater, materialized, Companion.e());
            RowScopeInstance rowScope = RowScopeInstance.INSTANCE;
            // ($dirty3 >> 6) & 14 moves content's group (bits 7 and 8) down to bits 1 to 3 before
            // invoking it; for example, 384 >> 6 gives 6.
            content.invoke($composer2, Integer.valueOf(($dirty3 >> 6) & 14));
            $composer2.v();
            if (ComposerKt.k()) {
                ComposerKt.n();
            }
            restartModifier = modifier;
            restartPadding = h;
        }
        ScopeUpdateScope scope = $composer2.k();
        if (scope != null) {
            scope.a(new Function2() {
                @Override
                public Object invoke(Object composer, Object ignored) {
                    ReaderBottomBarKt.Pill(restartModifier, restartPadding, content, (Composer) composer, RecomposeScopeImplKt.a(changed | 1), defaultFlags);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Attaches a DrawScope callback through DrawModifierKt.b. On each draw it paints an opaque
     * rounded rect with an Android shadow layer, using the same 24 and 1 values that Pill uses for
     * its shape and border.
     */
    private static final Modifier readerPillShadow(Modifier $this$readerPillShadow) {
        return DrawModifierKt.b($this$readerPillShadow, new Function1() {
            public final void invoke(DrawScope $this$drawBehind) {
                Intrinsics.checkNotNullParameter($this$drawBehind, "$this$drawBehind");
                // A new Paint is created on every draw call. Color -1 is opaque white, and the
                // shadow comes from setShadowLayer with blur from 12, x offset 0 and y offset from
                // 4, so it falls downward only.
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(-1);
                paint.setShadowLayer($this$drawBehind.r1(Dp.h(12)), 0.0f, $this$drawBehind.r1(Dp.h(4)), ColorKt.i(Color.k(Color.Companion.a(), 0.16f, 0.0f, 0.0f, 0.0f, 14, null)));
                // r is the border width and ro the corner radius, both passed through r1 before
                // use.
                final float r = $this$drawBehind.r1(Dp.h(1));
                final float ro = $this$drawBehind.r1(Dp.h(24));
                // The size is packed: width in the high 32 bits, height in the low 32 bits.
                final float width = Float.intBitsToFloat((int) ($this$drawBehind.a() >> 32)) - r;
                final float height = Float.intBitsToFloat((int) ($this$drawBehind.a() & 0xffffffffL)) - r;
                // The rect runs from (r, r) to (width, height), which are the size minus r, and
                // has corner radius ro - r. For example, with r = 3, ro = 72 and an area of 300 by
                // 144, it spans 3,3 to 297,141 with radius 69.
                final float radius = ro - r;
                // Android's drawRoundRect takes left, top, right, bottom, so width and height here
                // act as the right and bottom edges, not as sizes.
                AndroidCanvas_androidKt.d($this$drawBehind.t1().e()).drawRoundRect(r, r, width, height, radius, radius, paint);
            }

            @Override
            public Object invoke(Object drawScope) {
                invoke((DrawScope) drawScope);
                return Unit.INSTANCE;
            }
        });
    }
}
