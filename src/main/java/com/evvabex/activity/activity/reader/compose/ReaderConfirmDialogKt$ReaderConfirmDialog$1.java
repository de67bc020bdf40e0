package com.evvabex.activity.activity.reader.compose;

import a2.o0_2;

import androidx.compose.runtime.f0_2;
import androidx.compose.runtime.j6_2;
import androidx.compose.runtime.m_2;
import androidx.compose.runtime.s_2;
import androidx.compose.runtime.u_2;

import b0.f_2;

import c1.k_2;

import g0.n0_2;

import k1.s1_2;

import kh.a_2;
import kh.p_2;

import lh.q_2;

import p2.r_2;

import r.g_2;

import w.a1_2;
import w.b1_2;
import w.b_2;
import w.d1_2;
import w.e_2;
import w.f1_2;
import w.i_2;
import w.l_2;
import w.q0_2;
import w.y0_2;

import x2.h_2;
import x2.w_2;

import yg.c0_2;

/**
 * Content of the dialog: a column inside a sheet at most 280x340 dp, holding the title, the
 * message and a row of buttons.
 */
final class ReaderConfirmDialogKt$ReaderConfirmDialog$1 implements p_2 {
    final f_2 $shape;
    final ReaderColors $c;
    final String $title;
    final String $message;
    final String $cancelText;
    final a_2 $onDismiss;
    final String $confirmText;
    final a_2 $onConfirm;

    ReaderConfirmDialogKt$ReaderConfirmDialog$1(f_2 shape, ReaderColors colors, String title, String message,
            String cancelText, a_2 onDismiss, String confirmText, a_2 onConfirm) {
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
        invoke((s_2) composer, ((Number) changed).intValue());
        return c0_2.a;
    }

    public final void invoke(s_2 composer, int changed) {
        // Skip only when the caller reports no change (2) and the composer allows skipping.
        if ((changed & 3) == 2 && composer.h()) {
            composer.K();
            return;
        }
        if (u_2.k()) {
            u_2.o(209143292, changed, -1,
                    "com.evvabex.activity.activity.reader.compose.ReaderConfirmDialog.<anonymous> (ReaderConfirmDialog.kt:70)");
        }
        k_2.a_2 modifierCompanion = k_2.a_6;
        // The sheet is clipped to the shared shape before the background colour is painted, so the
        // colour follows the corners.
        k_2 sheetModifier = g_2.b(h1.f_2.a(d1_2.q(modifierCompanion, h_2.h(280), h_2.h(340)), $shape),
                $c.getSheetBg_0d7_KjU(), null, 2, null);
        float largeSpacing = 24;
        float startPadding = h_2.h(largeSpacing);
        float endPadding = h_2.h(largeSpacing);
        // The top padding is 32 dp and the other sides are 24 dp, which leaves more room above the
        // title.
        k_2 paddedModifier = q0_2.i(sheetModifier, startPadding, h_2.h(32), endPadding, h_2.h(largeSpacing));
        ReaderColors colors = $c;
        String title = $title;
        String message = $message;
        String cancelText = $cancelText;
        a_2 onDismiss = $onDismiss;
        String confirmText = $confirmText;
        a_2 onConfirm = $onConfirm;
        b_2 arrangement = b_2.a;
        b_2.l_2 verticalArrangement = arrangement.f();
        c1.b_2.a_2 alignment = c1.b_2.a;
        // Column holding title, scrollable message and the button row.
        o0_2 columnPolicy = i_2.a(verticalArrangement, alignment.j(), composer, 0);
        int columnKeyHash = m_2.a(composer, 0);
        f0_2 columnLocalMap = composer.r();
        k_2 columnModifier = c1.h_2.e(composer, paddedModifier);
        c2.g_2.a_2 nodeCompanion = c2.g_2.C0;
        a_2 columnFactory = nodeCompanion.b();
        if (composer.j() == null) {
            m_2.c();
        }
        composer.H();
        if (composer.e()) {
            composer.B(columnFactory);
        } else {
            composer.s();
        }
        s_2 columnUpdater = j6_2.b(composer);
        j6_2.e(columnUpdater, columnPolicy, nodeCompanion.d());
        j6_2.e(columnUpdater, columnLocalMap, nodeCompanion.f());
        p_2 columnSetKeyHash = nodeCompanion.c();
        if (columnUpdater.e() || !q_2.c(columnUpdater.C(), columnKeyHash)) {
            columnUpdater.t(columnKeyHash);
            columnUpdater.P(columnKeyHash, columnSetKeyHash);
        }
        j6_2.e(columnUpdater, columnModifier, nodeCompanion.e());
        l_2 columnScope = l_2.a;
        long titleColor = colors.getTextPrimary_0d7_KjU();
        long titleFontSize = w_2.e(18);
        r_2 titleWeight = r_2.b.d();
        int titleAlign = w2.i_2.b.a();
        k_2 fullWidth = d1_2.f(modifierCompanion, 0.0F, 1, null);
        float smallSpacing = 12;
        n0_2.b(title, q0_2.j(fullWidth, 0.0F, 0.0F, 0.0F, h_2.h(smallSpacing), 7, null), titleColor, titleFontSize,
                null, titleWeight, null, 0L, null, w2.i_2.h(titleAlign), 0L, 0, false, 0, 0, null, null, composer,
                199728, 0, 130512);
        // The message is capped at 240 dp high and scrolls vertically, so the buttons stay visible
        // even with long text.
        k_2 scrollModifier = r.d1_2.e(d1_2.i(d1_2.f(modifierCompanion, 0.0F, 1, null), 0.0F, h_2.h(240), 1, null),
                r.d1_2.a(0, composer, 0, 1), false, null, false, 14, null);
        o0_2 boxPolicy = e_2.g(alignment.n(), false);
        int boxKeyHash = m_2.a(composer, 0);
        f0_2 boxLocalMap = composer.r();
        k_2 boxModifier = c1.h_2.e(composer, scrollModifier);
        a_2 boxFactory = nodeCompanion.b();
        if (composer.j() == null) {
            m_2.c();
        }
        composer.H();
        if (composer.e()) {
            composer.B(boxFactory);
        } else {
            composer.s();
        }
        s_2 boxUpdater = j6_2.b(composer);
        j6_2.e(boxUpdater, boxPolicy, nodeCompanion.d());
        j6_2.e(boxUpdater, boxLocalMap, nodeCompanion.f());
        p_2 boxSetKeyHash = nodeCompanion.c();
        if (boxUpdater.e() || !q_2.c(boxUpdater.C(), boxKeyHash)) {
            boxUpdater.t(boxKeyHash);
            boxUpdater.P(boxKeyHash, boxSetKeyHash);
        }
        j6_2.e(boxUpdater, boxModifier, nodeCompanion.e());
        w.h_2 boxScope = w.h_2.a;
        n0_2.b(message, null, colors.getTextTertiary_0d7_KjU(), w_2.e(16), null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 3072, 0, 131058);
        // This closes only the message box; the column stays open for the spacer and the button
        // row.
        composer.v();
        // A 24 dp spacer separates the message from the buttons.
        f1_2.a(d1_2.g(modifierCompanion, h_2.h(largeSpacing)), composer, 6);
        // The button row is 40 dp high, and both buttons take weight 1 so they split the width
        // evenly.
        k_2 rowModifier = d1_2.g(d1_2.f(modifierCompanion, 0.0F, 1, null), h_2.h(40));
        o0_2 rowPolicy = y0_2.b(arrangement.e(), alignment.k(), composer, 0);
        int rowKeyHash = m_2.a(composer, 0);
        f0_2 rowLocalMap = composer.r();
        k_2 rowMaterialized = c1.h_2.e(composer, rowModifier);
        a_2 rowFactory = nodeCompanion.b();
        if (composer.j() == null) {
            m_2.c();
        }
        composer.H();
        if (composer.e()) {
            composer.B(rowFactory);
        } else {
            composer.s();
        }
        s_2 rowUpdater = j6_2.b(composer);
        j6_2.e(rowUpdater, rowPolicy, nodeCompanion.d());
        j6_2.e(rowUpdater, rowLocalMap, nodeCompanion.f());
        p_2 rowSetKeyHash = nodeCompanion.c();
        if (rowUpdater.e() || !q_2.c(rowUpdater.C(), rowKeyHash)) {
            rowUpdater.t(rowKeyHash);
            rowUpdater.P(rowKeyHash, rowSetKeyHash);
        }
        j6_2.e(rowUpdater, rowMaterialized, nodeCompanion.e());
        b1_2 rowScope = b1_2.a;
        long accent_0d7_KjU = colors.getAccent_0d7_KjU();
        ReaderColorPalette palette = ReaderColorPalette.INSTANCE;
        // The button background comes from a pair of colour values, with palette.color_6vV8vXo
        // choosing between them.
        ReaderConfirmDialogKt._access$DialogActionButton_DTcfvLk(cancelText, accent_0d7_KjU,
                palette.color_6vV8vXo(s1_2.d(4292672229L), s1_2.d(4279907108L), composer, 438), onDismiss,
                a1_2.b(rowScope, modifierCompanion, 1.0F, false, 2, null), composer, 0, 0);
        f1_2.a(d1_2.p(modifierCompanion, h_2.h(smallSpacing)), composer, 6);
        ReaderConfirmDialogKt._access$DialogActionButton_DTcfvLk(confirmText, colors.getTextPrimary_0d7_KjU(),
                palette.color_6vV8vXo(s1_2.d(4293651435L), s1_2.d(4280756009L), composer, 438), onConfirm,
                a1_2.b(rowScope, modifierCompanion, 1.0F, false, 2, null), composer, 0, 0);
        // The first v() closes the row and the second closes the column, matching the two H()
        // calls still open.
        composer.v();
        composer.v();
        if (u_2.k()) {
            u_2.n();
        }
    }
}
