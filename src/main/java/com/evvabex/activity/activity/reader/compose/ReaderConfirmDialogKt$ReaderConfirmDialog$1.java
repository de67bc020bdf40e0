/*
 * Lays out the body of the reader confirmation dialog: a sheet clipped to the captured shape,
 * holding a column with the title, a scrollable message box, a spacer and a row with the cancel
 * and confirm buttons. ReaderConfirmDialog creates a new instance on each run it does not skip,
 * capturing its shape, colors, texts and callbacks, and passes it to ComposableLambdaKt.d; the
 * runtime then calls invoke with a composer and a change mask. Each container is opened with
 * composer.H() and set up in the same fixed order before its children are emitted. The three
 * composer.v() calls close them in reverse nesting order.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.compose.ui.layout.MeasurePolicy;

import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import androidx.compose.foundation.shape.RoundedCornerShape;

import androidx.compose.ui.Modifier;

import androidx.compose.material3.TextKt;

import androidx.compose.ui.graphics.ColorKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import androidx.compose.ui.text.font.FontWeight;

import androidx.compose.foundation.BackgroundKt;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;

import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;

final class ReaderConfirmDialogKt$ReaderConfirmDialog$1 implements Function2 {
    /**
     * All eight fields are final and set once in the constructor; invoke copies them into locals
     * and never writes them, so every rerun of this instance sees the same captured values.
     */
    final RoundedCornerShape $shape;
    final ReaderColors $c;
    final String $title;
    final String $message;
    /**
     * Holds the cancel label as ReaderConfirmDialog resolved it, which is the R.string.cancel text
     * when its caller left cancelText defaulted.
     */
    final String $cancelText;
    final Function0 $onDismiss;
    final String $confirmText;
    final Function0 $onConfirm;

    ReaderConfirmDialogKt$ReaderConfirmDialog$1(RoundedCornerShape shape, ReaderColors colors, String title, String message,
            String cancelText, Function0 onDismiss, String confirmText, Function0 onConfirm) {
        $shape = shape;
        $c = colors;
        $title = title;
        $message = message;
        $cancelText = cancelText;
        $onDismiss = onDismiss;
        $confirmText = confirmText;
        $onConfirm = onConfirm;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // Only the low two bits of changed are tested: the early return needs them to equal 2 (for
        // example changed 6 gives 6 & 3 = 2) and composer.h() to be true; otherwise the whole body
        // is emitted again.
        if ((changed & 3) == 2 && composer.h()) {
            composer.K();
            return;
        }
        if (ComposerKt.k()) {
            // The number 209143292 is the same key ReaderConfirmDialog passes to
            // ComposableLambdaKt.d for this content.
            ComposerKt.o(209143292, changed, -1,
                    "com.evvabex.activity.activity.reader.compose.ReaderConfirmDialog.<anonymous> (ReaderConfirmDialog.kt:70)");
        }
        Modifier.Companion modifierCompanion = Modifier.Companion;
        // The chain is built inside out: the 280 and 340 size values first, then the clip to
        // $shape, then the sheet color from $c applied on top of the clipped modifier.
        Modifier sheetModifier = BackgroundKt.b(androidx.compose.ui.draw.ClipKt.a(SizeKt.q(modifierCompanion, Dp.h(280), Dp.h(340)), $shape),
                $c.getSheetBg_0d7_KjU(), null, 2, null);
        float largeSpacing = 24;
        float startPadding = Dp.h(largeSpacing);
        float endPadding = Dp.h(largeSpacing);
        // Padding values are passed in the order 24, 32, 24, 24, with the 32 between the two
        // values held in startPadding and endPadding.
        Modifier paddedModifier = PaddingKt.i(sheetModifier, startPadding, Dp.h(32), endPadding, Dp.h(largeSpacing));
        ReaderColors colors = $c;
        String title = $title;
        String message = $message;
        String cancelText = $cancelText;
        Function0 onDismiss = $onDismiss;
        String confirmText = $confirmText;
        Function0 onConfirm = $onConfirm;
        Arrangement arrangement = Arrangement.INSTANCE;
        Arrangement.Vertical verticalArrangement = arrangement.getTop();
        c1.b_2.a_2 alignment = c1.b_2.a;
        // Column holding title, scrollable message and the button row.
        MeasurePolicy columnPolicy = ColumnKt.a(verticalArrangement, alignment.getStart(), composer, 0);
        // The box and the row repeat this setup: read the key hash and local map, open the node
        // with H(), build it through the factory when composer.e() is true and otherwise call s(),
        // then apply measure policy, locals, key hash and modifier through the updater in that
        // order.
        int columnKeyHash = ComposablesKt.a(composer, 0);
        CompositionLocalMap columnLocalMap = composer.r();
        Modifier columnModifier = androidx.compose.ui.ComposedModifierKt.e(composer, paddedModifier);
        androidx.compose.ui.node.ComposeUiNode.Companion nodeCompanion = androidx.compose.ui.node.ComposeUiNode.Companion;
        Function0 columnFactory = nodeCompanion.b();
        if (composer.j() == null) {
            ComposablesKt.c();
        }
        composer.H();
        if (composer.e()) {
            composer.B(columnFactory);
        } else {
            composer.s();
        }
        Composer columnUpdater = Updater.b(composer);
        Updater.e(columnUpdater, columnPolicy, nodeCompanion.d());
        Updater.e(columnUpdater, columnLocalMap, nodeCompanion.f());
        Function2 columnSetKeyHash = nodeCompanion.c();
        // The key hash is written only when the updater's e() is true or its stored C() value
        // differs from columnKeyHash, so a node whose hash is unchanged skips the write.
        if (columnUpdater.e() || !Intrinsics.areEqual(columnUpdater.C(), columnKeyHash)) {
            columnUpdater.t(columnKeyHash);
            columnUpdater.P(columnKeyHash, columnSetKeyHash);
        }
        Updater.e(columnUpdater, columnModifier, nodeCompanion.e());
        ColumnScopeInstance columnScope = ColumnScopeInstance.INSTANCE;
        long titleColor = colors.getTextPrimary_0d7_KjU();
        long titleFontSize = TextUnitKt.e(18);
        FontWeight titleWeight = FontWeight.Companion.d();
        int titleAlign = w2.i_2.b.a();
        Modifier fullWidth = SizeKt.f(modifierCompanion, 0.0F, 1, null);
        float smallSpacing = 12;
        // The padding call passes only the fourth value, 12; default mask 7 leaves the first three
        // at their defaults, so the title gets a gap on one side only.
        TextKt.b(title, PaddingKt.j(fullWidth, 0.0F, 0.0F, 0.0F, Dp.h(smallSpacing), 7, null), titleColor, titleFontSize,
                null, titleWeight, null, 0L, null, w2.i_2.h(titleAlign), 0L, 0, false, 0, 0, null, null, composer,
                199728, 0, 130512);
        // The message box gets 240 as its second size value, with mask 1 defaulting the first, and
        // is then wrapped with the scroll state from ScrollKt.a.
        Modifier scrollModifier = androidx.compose.foundation.ScrollKt.e(SizeKt.i(SizeKt.f(modifierCompanion, 0.0F, 1, null), 0.0F, Dp.h(240), 1, null),
                androidx.compose.foundation.ScrollKt.a(0, composer, 0, 1), false, null, false, 14, null);
        MeasurePolicy boxPolicy = BoxKt.g(alignment.getTopStart(), false);
        int boxKeyHash = ComposablesKt.a(composer, 0);
        CompositionLocalMap boxLocalMap = composer.r();
        Modifier boxModifier = androidx.compose.ui.ComposedModifierKt.e(composer, scrollModifier);
        Function0 boxFactory = nodeCompanion.b();
        if (composer.j() == null) {
            ComposablesKt.c();
        }
        composer.H();
        if (composer.e()) {
            composer.B(boxFactory);
        } else {
            composer.s();
        }
        Composer boxUpdater = Updater.b(composer);
        Updater.e(boxUpdater, boxPolicy, nodeCompanion.d());
        Updater.e(boxUpdater, boxLocalMap, nodeCompanion.f());
        Function2 boxSetKeyHash = nodeCompanion.c();
        if (boxUpdater.e() || !Intrinsics.areEqual(boxUpdater.C(), boxKeyHash)) {
            boxUpdater.t(boxKeyHash);
            boxUpdater.P(boxKeyHash, boxSetKeyHash);
        }
        Updater.e(boxUpdater, boxModifier, nodeCompanion.e());
        androidx.compose.foundation.layout.BoxScopeInstance boxScope = androidx.compose.foundation.layout.BoxScopeInstance.INSTANCE;
        TextKt.b(message, null, colors.getTextTertiary_0d7_KjU(), TextUnitKt.e(16), null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 3072, 0, 131058);
        // Closes the message box before the spacer, so the spacer and the button row are children
        // of the column rather than of the box.
        composer.v();
        SpacerKt.a(SizeKt.g(modifierCompanion, Dp.h(largeSpacing)), composer, 6);
        // The row has full width and height 40; cancel comes first and confirm second, each given
        // the same 1.0 value through RowScope.b and separated by a 12 spacer.
        Modifier rowModifier = SizeKt.g(SizeKt.f(modifierCompanion, 0.0F, 1, null), Dp.h(40));
        MeasurePolicy rowPolicy = RowKt.b(arrangement.getStart(), alignment.getCenterVertically(), composer, 0);
        int rowKeyHash = ComposablesKt.a(composer, 0);
        CompositionLocalMap rowLocalMap = composer.r();
        Modifier rowMaterialized = androidx.compose.ui.ComposedModifierKt.e(composer, rowModifier);
        Function0 rowFactory = nodeCompanion.b();
        if (composer.j() == null) {
            ComposablesKt.c();
        }
        composer.H();
        if (composer.e()) {
            composer.B(rowFactory);
        } else {
            composer.s();
        }
        Composer rowUpdater = Updater.b(composer);
        Updater.e(rowUpdater, rowPolicy, nodeCompanion.d());
        Updater.e(rowUpdater, rowLocalMap, nodeCompanion.f());
        Function2 rowSetKeyHash = nodeCompanion.c();
        if (rowUpdater.e() || !Intrinsics.areEqual(rowUpdater.C(), rowKeyHash)) {
            rowUpdater.t(rowKeyHash);
            rowUpdater.P(rowKeyHash, rowSetKeyHash);
        }
        Updater.e(rowUpdater, rowMaterialized, nodeCompanion.e());
        RowScopeInstance rowScope = RowScopeInstance.INSTANCE;
        long accent_0d7_KjU = colors.getAccent_0d7_KjU();
        ReaderColorPalette palette = ReaderColorPalette.INSTANCE;
        // The cancel button uses the accent color for its text and invokes onDismiss; its
        // background is one of two literal colors chosen through palette.color_6vV8vXo.
        ReaderConfirmDialogKt._access$DialogActionButton_DTcfvLk(cancelText, accent_0d7_KjU,
                palette.color_6vV8vXo(ColorKt.d(4292672229L), ColorKt.d(4279907108L), composer, 438), onDismiss,
                RowScope.b(rowScope, modifierCompanion, 1.0F, false, 2, null), composer, 0, 0);
        SpacerKt.a(SizeKt.p(modifierCompanion, Dp.h(smallSpacing)), composer, 6);
        // The confirm button uses the primary text color and invokes onConfirm, with its own pair
        // of literal colors chosen the same way.
        ReaderConfirmDialogKt._access$DialogActionButton_DTcfvLk(confirmText, colors.getTextPrimary_0d7_KjU(),
                palette.color_6vV8vXo(ColorKt.d(4293651435L), ColorKt.d(4280756009L), composer, 438), onConfirm,
                RowScope.b(rowScope, modifierCompanion, 1.0F, false, 2, null), composer, 0, 0);
        // These close the row and then the column, mirroring the H() calls in reverse; together
        // with the box close above, all three opened nodes are closed before ComposerKt.n().
        composer.v();
        composer.v();
        if (ComposerKt.k()) {
            ComposerKt.n();
        }
    }
}
