/*
 * Provides the public ReaderConfirmDialog composable and its private DialogActionButton helper.
 * ReaderConfirmDialog builds a change mask per argument, resolves a defaulted cancel label from
 * R.string.cancel, reads the current ReaderColors and passes a
 * ReaderConfirmDialogKt$ReaderConfirmDialog$1 instance as content to AndroidDialog_androidKt.a,
 * with onDismiss as the first argument. That content reaches DialogActionButton through
 * _access$DialogActionButton_DTcfvLk for both buttons. Each of the two composables registers a
 * restart lambda that goes through a public recompose method and a lambda$ method back into
 * itself.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.compose.ui.layout.MeasurePolicy;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.ui.window.DialogProperties;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

import com.evvabex.activity.R;

import androidx.compose.material3.TextKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import androidx.compose.ui.text.font.FontWeight;

import androidx.compose.foundation.ClickableKt;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.BoxKt;

import androidx.compose.ui.text.style.TextAlign;

import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;

public final class ReaderConfirmDialogKt {
    /**
     * Draws one dialog button: text in a clipped, clickable box filled with bgColor, with content
     * centered. changed holds caller-known change bits in three-bit slots from bit 1 (text 0x6,
     * textColor 0x30, bgColor 0x180, onClick 0xc00, modifier 0x6000), and bit i of defaults marks
     * argument i as defaulted.
     */
    private static final void DialogActionButton_DTcfvLk(String text, long textColor, long bgColor, Function0 onClick,
            Modifier modifier, Composer composer, int changed, int defaults) {
        int dirty = changed;
        Composer restartComposer = composer.g(957212532);
        // For each argument, a defaulted bit sets its slot to 3 (value 6 for text); otherwise,
        // when the caller left the slot at 0, the slot becomes 4 if the composer check on the
        // argument returns true and 2 if not. Example: text not defaulted, changed 0 and U(text)
        // true gives dirty 4.
        if ((defaults & 1) != 0) {
            dirty = changed | 6;
        } else if ((changed & 6) == 0) {
            dirty = (restartComposer.U(text) ? 4 : 2) | changed;
        }
        if ((defaults & 2) != 0) {
            dirty |= 0x30;
        } else if ((changed & 0x30) == 0) {
            dirty |= restartComposer.d(textColor) ? 32 : 16;
        }
        if ((defaults & 4) != 0) {
            dirty |= 0x180;
        } else if ((changed & 0x180) == 0) {
            dirty |= restartComposer.d(bgColor) ? 256 : 128;
        }
        if ((defaults & 8) != 0) {
            dirty |= 0xc00;
        } else if ((changed & 0xc00) == 0) {
            dirty |= restartComposer.E(onClick) ? 2048 : 1024;
        }
        // Only the modifier gets a default value: with bit 0x10 set, buttonModifier becomes
        // Modifier.Companion, but only in the emitting branch after the skip test.
        int modifierDefault = defaults & 0x10;
        Modifier buttonModifier;
        if (modifierDefault != 0) {
            dirty |= 0x6000;
            buttonModifier = modifier;
        } else if ((changed & 0x6000) == 0) {
            buttonModifier = modifier;
            dirty |= restartComposer.U(modifier) ? 16384 : 8192;
        } else {
            buttonModifier = modifier;
        }
        // Skip when no argument changed and the composer allows skipping.
        if ((dirty & 0x2493) == 9362 && restartComposer.h()) {
            restartComposer.K();
        } else {
            if (modifierDefault != 0) {
                buttonModifier = Modifier.Companion;
            }
            if (ComposerKt.k()) {
                ComposerKt.o(957212532, dirty, -1,
                        "com.evvabex.activity.activity.reader.compose.DialogActionButton (ReaderConfirmDialog.kt:143)");
            }
            // The radius-6 shape goes both to ClipKt.a and, with bgColor, to r.g_2.a, so both use
            // the same corners.
            RoundedCornerShape shape = RoundedCornerShapeKt.c(Dp.h(6));
            // The clickable wrapper is outermost, applied after the clip and fill, and receives
            // onClick with mask 7 defaulting its first three options.
            Modifier clickableModifier = ClickableKt.e(r.g_2.a(androidx.compose.ui.draw.ClipKt.a(SizeKt.b(buttonModifier, 0.0F, 1, null), shape), bgColor, shape),
                    false, null, null, onClick, 7, null);
            MeasurePolicy measurePolicy = BoxKt.g(Alignment.Companion.getCenter(), false);
            int compositeKeyHash = ComposablesKt.a(restartComposer, 0);
            CompositionLocalMap localMap = restartComposer.r();
            Modifier materializedModifier = androidx.compose.ui.ComposedModifierKt.e(restartComposer, clickableModifier);
            androidx.compose.ui.node.ComposeUiNode.Companion nodeCompanion = androidx.compose.ui.node.ComposeUiNode.Companion;
            Function0 nodeFactory = nodeCompanion.b();
            if (restartComposer.j() == null) {
                ComposablesKt.c();
            }
            restartComposer.H();
            if (restartComposer.e()) {
                restartComposer.B(nodeFactory);
            } else {
                restartComposer.s();
            }
            Composer updater = Updater.b(restartComposer);
            Updater.e(updater, measurePolicy, nodeCompanion.d());
            Updater.e(updater, localMap, nodeCompanion.f());
            Function2 setCompositeKeyHash = nodeCompanion.c();
            // Here the stored hash is compared through lh.q_2.c rather than Intrinsics.areEqual;
            // the write still happens only when updater.e() is true or that comparison fails.
            if (updater.e() || !lh.q_2.c(updater.C(), compositeKeyHash)) {
                updater.t(compositeKeyHash);
                updater.P(compositeKeyHash, setCompositeKeyHash);
            }
            Updater.e(updater, materializedModifier, nodeCompanion.e());
            androidx.compose.foundation.layout.BoxScopeInstance boxScope = androidx.compose.foundation.layout.BoxScopeInstance.INSTANCE;
            long fontSize = TextUnitKt.e(16);
            FontWeight fontWeight = FontWeight.Companion.b();
            int textAlign = TextAlign.Companion.a();
            // The text call gets its own mask: dirty & 14 keeps the text slot for the first
            // argument, and (dirty << 3) & 896 moves the textColor slot from bits 4-6 to bits 7-9,
            // the third argument; for example a textColor slot of 32 becomes 256.
            TextKt.b(text, SizeKt.f(Modifier.Companion, 0.0F, 1, null), textColor, fontSize, null, fontWeight, null, 0L, null,
                    TextAlign.h(textAlign), 0L, 0, false, 0, 0, null, null, restartComposer,
                    (dirty & 14) | 199728 | ((dirty << 3) & 896), 0, 130512);
            restartComposer.v();
            if (ComposerKt.k()) {
                ComposerKt.n();
            }
        }
        // The restart lambda captures buttonModifier after any default substitution in this run,
        // together with the original changed and defaults.
        ScopeUpdateScope scope = restartComposer.k();
        if (scope != null) {
            Modifier finalModifier = buttonModifier;
            // Recompose with the same arguments when the scope is invalidated.
            scope.a((nextComposer, force) -> recomposeDialogActionButton(text, textColor, bgColor, onClick,
                    finalModifier, changed, defaults, (Composer) nextComposer, (Integer) force));
        }
    }

    /**
     * Reruns DialogActionButton with the captured arguments, passing changed | 1 through
     * RecomposeScopeImplKt.a and the original defaults.
     */
    private static final Unit DialogActionButton_DTcfvLk$lambda$2(String text, long textColor, long bgColor,
            Function0 onClick, Modifier modifier, int changed, int defaults, Composer composer, int force) {
        DialogActionButton_DTcfvLk(text, textColor, bgColor, onClick, modifier, composer, RecomposeScopeImplKt.a(changed | 1), defaults);
        return Unit.INSTANCE;
    }

    /**
     * Shows the confirmation dialog. Six three-bit slots start at bit 1, from title at 0x6 through
     * cancelText at 0x30000; defaults bit 0x20 marks cancelText as defaulted and 0x40 marks flag,
     * whose default is false.
     */
    public static final void ReaderConfirmDialog(String title, String message, String confirmText, Function0 onConfirm,
            Function0 onDismiss, String cancelText, boolean flag, Composer composer, int changed, int defaults) {
        int dirty = changed;
        // lh.q_2.h is called on the five arguments that have no default, before the restart group
        // starts; cancelText and flag get no such call.
        lh.q_2.h(title, "title");
        lh.q_2.h(message, "message");
        lh.q_2.h(confirmText, "confirmText");
        lh.q_2.h(onConfirm, "onConfirm");
        lh.q_2.h(onDismiss, "onDismiss");
        Composer restartComposer = composer.g(-1362255963);
        if ((defaults & 1) != 0) {
            dirty = changed | 6;
        } else if ((changed & 6) == 0) {
            dirty = (restartComposer.U(title) ? 4 : 2) | changed;
        }
        if ((defaults & 2) != 0) {
            dirty |= 0x30;
        } else if ((changed & 0x30) == 0) {
            dirty |= restartComposer.U(message) ? 32 : 16;
        }
        if ((defaults & 4) != 0) {
            dirty |= 0x180;
        } else if ((changed & 0x180) == 0) {
            dirty |= restartComposer.U(confirmText) ? 256 : 128;
        }
        if ((defaults & 8) != 0) {
            dirty |= 0xc00;
        } else if ((changed & 0xc00) == 0) {
            dirty |= restartComposer.E(onConfirm) ? 2048 : 1024;
        }
        if ((defaults & 0x10) != 0) {
            dirty |= 0x6000;
        } else if ((changed & 0x6000) == 0) {
            dirty |= restartComposer.E(onDismiss) ? 16384 : 8192;
        }
        String resolvedCancelText;
        // The cancelText slot is handled apart from the rest: with defaults bit 0x20 set it gets
        // 65536 whatever the argument, otherwise 131072 when the composer check is true and 65536
        // when not; the passed value is kept either way until defaults are resolved below.
        if ((0x30000 & changed) == 0) {
            int cancelTextFlag;
            if ((defaults & 0x20) == 0) {
                resolvedCancelText = cancelText;
                if (restartComposer.U(cancelText)) {
                    cancelTextFlag = 131072;
                } else {
                    cancelTextFlag = 65536;
                }
            } else {
                resolvedCancelText = cancelText;
                cancelTextFlag = 65536;
            }
            dirty |= cancelTextFlag;
        } else {
            resolvedCancelText = cancelText;
        }
        // Skip when no argument changed and the composer allows skipping.
        if ((0x12493 & dirty) == 74898 && restartComposer.h()) {
            restartComposer.K();
        } else {
            restartComposer.F();
            // With bit 0 of changed set and composer.M() false, defaults are not evaluated:
            // resolvedCancelText keeps the value passed in, which on a rerun is the label the
            // restart lambda captured, and the cancelText slot bits are still cleared.
            if ((changed & 1) != 0 && !restartComposer.M()) {
                restartComposer.K();
                if ((defaults & 0x20) != 0) {
                    dirty &= ~0x70000;
                }
            } else {
                if ((defaults & 0x20) != 0) {
                    // The default cancel label is read from R.string.cancel, and bits 16 to 18 are
                    // then cleared, so the mask no longer carries a slot for cancelText.
                    resolvedCancelText = androidx.compose.ui.res.StringResources_androidKt.a(R.string.cancel, restartComposer, 6);
                    dirty &= ~0x70000;
                }
                if ((defaults & 0x40) != 0) {
                    flag = false;
                }
            }
            restartComposer.w();
            if (ComposerKt.k()) {
                ComposerKt.o(-1362255963, dirty, -1,
                        "com.evvabex.activity.activity.reader.compose.ReaderConfirmDialog (ReaderConfirmDialog.kt:58)");
            }
            // Colors are read once here and captured by the content; the sheet shape uses radius
            // 16, against 6 for the buttons.
            ReaderColors current = ReaderColorPalette.INSTANCE.getCurrent(restartComposer, 6);
            RoundedCornerShape shape = RoundedCornerShapeKt.c(Dp.h(16));
            DialogProperties properties = new DialogProperties(true, true, false);
            ReaderConfirmDialogKt$ReaderConfirmDialog$1 content = new ReaderConfirmDialogKt$ReaderConfirmDialog$1(shape,
                    current, title, message, resolvedCancelText, onDismiss, confirmText, onConfirm);
            // onDismiss is the first argument here, so (dirty >> 12) & 14 moves its slot from bits
            // 13-14 down to bits 1-2; for example 16384 becomes 4. The content key 209143292
            // matches the key used inside the content's invoke.
            androidx.compose.ui.window.AndroidDialog_androidKt.a(onDismiss, properties, ComposableLambdaKt.d(209143292, true, content, restartComposer, 54),
                    restartComposer, (dirty >> 12) & 14 | 432, 0);
            if (ComposerKt.k()) {
                ComposerKt.n();
            }
        }
        // The restart lambda captures the resolved cancel text and flag, so a rerun that skips
        // default resolution reuses this pass's label instead of reading R.string.cancel again.
        ScopeUpdateScope scope = restartComposer.k();
        if (scope != null) {
            String finalCancelText = resolvedCancelText;
            boolean finalFlag = flag;
            // Recompose with the same arguments when the scope is invalidated.
            scope.a((nextComposer, force) -> recomposeReaderConfirmDialog(title, message, confirmText, onConfirm,
                    onDismiss, finalCancelText, finalFlag, changed, defaults, (Composer) nextComposer, (Integer) force));
        }
    }

    /**
     * Reruns ReaderConfirmDialog with the captured arguments, passing changed | 1 through
     * RecomposeScopeImplKt.a and the original defaults; since defaults still holds 0x20 when
     * cancelText was defaulted, the label is looked up again only on a pass that resolves
     * defaults.
     */
    private static final Unit ReaderConfirmDialog$lambda$0(String title, String message, String confirmText,
            Function0 onConfirm, Function0 onDismiss, String cancelText, boolean flag, int changed, int defaults, Composer composer,
            int force) {
        ReaderConfirmDialog(title, message, confirmText, onConfirm, onDismiss, cancelText, flag, composer,
                RecomposeScopeImplKt.a(changed | 1), defaults);
        return Unit.INSTANCE;
    }

    /**
     * This is the public entry the button's restart lambda calls; it only forwards to
     * DialogActionButton_DTcfvLk$lambda$2.
     */
    public static Unit recomposeDialogActionButton(String text, long textColor, long bgColor, Function0 onClick,
            Modifier modifier, int changed, int defaults, Composer composer, int force) {
        return DialogActionButton_DTcfvLk$lambda$2(text, textColor, bgColor, onClick, modifier, changed, defaults,
                composer, force);
    }

    /**
     * Gives ReaderConfirmDialogKt$ReaderConfirmDialog$1 a route to the private DialogActionButton,
     * passing every argument through unchanged.
     */
    public static final void _access$DialogActionButton_DTcfvLk(String text, long textColor, long bgColor,
            Function0 onClick, Modifier modifier, Composer composer, int changed, int defaults) {
        DialogActionButton_DTcfvLk(text, textColor, bgColor, onClick, modifier, composer, changed, defaults);
    }

    /**
     * This is the public entry for the dialog's restart lambda, forwarding all eleven values
     * unchanged to ReaderConfirmDialog$lambda$0.
     */
    public static Unit recomposeReaderConfirmDialog(String title, String message, String confirmText, Function0 onConfirm,
            Function0 onDismiss, String cancelText, boolean flag, int changed, int defaults, Composer composer, int force) {
        return ReaderConfirmDialog$lambda$0(title, message, confirmText, onConfirm, onDismiss, cancelText, flag,
                changed, defaults, composer, force);
    }
}
