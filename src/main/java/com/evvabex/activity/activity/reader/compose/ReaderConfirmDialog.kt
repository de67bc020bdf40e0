/*
 * Shows a modal confirmation with a title, a scrollable message and two equal buttons, cancel on
 * the left and confirm on the right. ReaderConfirmDialog lays out the dialog, and
 * DialogActionButton draws each rounded button. Text colors come from the reader palette, and the
 * button backgrounds switch between day and night values through ReaderColorPalette.color. Neither
 * button hides the dialog itself; it shows while composed, so the caller must drop it in onConfirm
 * or onDismiss.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evvabex.activity.R

// Kotlin form of ReaderConfirmDialogKt.java (kept out of the build: a decompiled Java composable cannot
// be called from Kotlin as @Composable).

/** A two-button confirmation dialog in the reader palette; cancelText falls back to R.string.cancel. */
@Composable
fun ReaderConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelText: String = stringResource(R.string.cancel),
    centered: Boolean = false,
) {
    val c = ReaderColorPalette.current
    val shape = RoundedCornerShape(16.dp)
    // The first two flags let Back and a tap outside call onDismiss, the same lambda as the cancel
    // button.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(true, true, false)) {
        Column(
            Modifier.widthIn(280.dp, 340.dp).clip(shape).background(c.sheetBg)
                .padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 24.dp),
        ) {
            Text(
                title, Modifier.fillMaxWidth().padding(bottom = 12.dp), color = c.textPrimary, fontSize = 18.sp,
                fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            )
            // A long message scrolls inside a 240dp cap, so the buttons always stay on screen.
            Box(Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                // A null textAlign leaves the default start alignment when centered is false.
                Text(message, color = c.textTertiary, fontSize = 16.sp, textAlign = if (centered) TextAlign.Center else null)
            }
            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth().height(40.dp)) {
                // Both buttons take weight 1f with a 12dp gap, so they split the row evenly;
                // cancel uses the accent color for its text.
                DialogActionButton(cancelText, c.accent, ReaderColorPalette.color(Color(4292672229L), Color(4279907108L)), onDismiss, Modifier.weight(1f))
                Spacer(Modifier.width(12.dp))
                DialogActionButton(confirmText, c.textPrimary, ReaderColorPalette.color(Color(4293651435L), Color(4280756009L)), onConfirm, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DialogActionButton(text: String, textColor: Color, bgColor: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(6.dp)
    // Clipping before clickable keeps the press area inside the rounded 6dp shape.
    Box(modifier.fillMaxHeight().clip(shape).background(bgColor, shape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, Modifier.fillMaxWidth(), color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}
