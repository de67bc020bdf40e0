/*
 * Builds the reader's floating bottom bar from two pills. ReaderBottomBar lays them out inside
 * AnimatedVisibility. Pill gives each group its shape, stroke and the shadow drawn by
 * readerPillShadow, and the buttons inside are IconButton40 or ImageButton40. All colors come from
 * ReaderColorPalette.current, so these composables must run under ReaderTheme, where
 * LocalReaderColors is provided. The bar keeps no state; callers pass visibility, the mode and the
 * click lambdas.
 */
package com.evvabex.activity.activity.reader.compose

import android.graphics.Paint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evvabex.activity.R
import com.evvabex.activity.view.webtranslate.TranslateMode

// Kotlin form of ReaderBottomBarKt.java (kept out of the build: a decompiled Java composable cannot be
// called from Kotlin as @Composable). Parameter names follow the Kotlin caller, ReaderScreen.

/** The reader's bottom bar: a back pill on the left, the action pill on the right; slides in and out. */
@Composable
fun ReaderBottomBar(
    visible: Boolean,
    transMode: TranslateMode,
    onBack: () -> Unit,
    onTransModeClick: () -> Unit,
    onDisplayClick: () -> Unit,
    onInfoClick: () -> Unit,
    onChaptersClick: () -> Unit,
    modifier: Modifier = Modifier,
    showChaptersButton: Boolean = true,
) {
    // navigationBarsPadding sits on the outer modifier, so the bar stays above the system
    // navigation bar while shown and during the animation.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.navigationBarsPadding(),
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 48dp minus 2 × 4dp padding leaves exactly 40dp, so the single back button fills the
            // square pill.
            Pill(Modifier.size(48.dp), 4.dp) { IconButton40(R.drawable.web_back_arrow_enable, onBack) }
            // The weighted spacer takes all free width and pushes the action pill to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Pill {
                // The when is exhaustive, so a new TranslateMode value does not compile until it
                // gets an icon here.
                val glyph = when (transMode) {
                    TranslateMode.BILINGUAL -> R.drawable.icon_web_show_bilingual
                    TranslateMode.ORIGINAL -> R.drawable.icon_web_show_original
                    TranslateMode.TRANSLATED -> R.drawable.icon_web_show_trs
                }
                // The mode glyph goes through ImageButton40 and keeps its drawable's own colors;
                // the other buttons are tinted with textPrimary.
                ImageButton40(glyph, onTransModeClick)
                IconButton40(R.drawable.web_reader_info, onInfoClick)
                // With showChaptersButton false the pill holds three buttons and gets narrower,
                // because Pill takes its width from its content.
                if (showChaptersButton) {
                    IconButton40(R.drawable.web_reader_list, onChaptersClick)
                }
                IconButton40(R.drawable.web_reader_font_setting, onDisplayClick)
            }
        }
    }
}

/** A 40dp touch target with a 24dp icon tinted with the palette's primary text color. */
@Composable
internal fun IconButton40(glyph: Int, onClick: () -> Unit) {
    val c = ReaderColorPalette.current
    Box(Modifier.size(40.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(painterResource(glyph), null, Modifier.size(24.dp), tint = c.textPrimary)
    }
}

/** A 40dp touch target with a 24dp untinted image. */
@Composable
internal fun ImageButton40(resId: Int, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Image(painterResource(resId), null, Modifier.size(24.dp))
    }
}

/** A 48dp high fully rounded pill with a 1dp stroke and a soft shadow behind it. */
@Composable
private fun Pill(modifier: Modifier = Modifier, horizontalPadding: Dp = 8.dp, content: @Composable () -> Unit) {
    val c = ReaderColorPalette.current
    // A 24dp radius on a 48dp height makes both ends full semicircles.
    val shape = RoundedCornerShape(24.dp)
    // The shadow modifier comes before clip, so its drawing is not cut by the rounded clip. The
    // background and border follow the clip, and the padding applies inside them.
    Row(
        modifier = modifier.height(48.dp).readerPillShadow().clip(shape).background(c.pillBg)
            .border(1.dp, c.pillStroke, shape).padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** Draws a 12dp blurred shadow, 4dp down, behind a rounded rect inset by 1dp. */
private fun Modifier.readerPillShadow(): Modifier = drawBehind {
    // The blurred shadow comes from the framework Paint's shadow layer, drawn on the native
    // canvas.
    val paint = Paint()
    paint.isAntiAlias = true
    // -1 is opaque white as an ARGB int.
    paint.color = -1
    paint.setShadowLayer(12.dp.toPx(), 0f, 4.dp.toPx(), Color.Black.copy(alpha = 0.16f).toArgb())
    val r = 1.dp.toPx()
    // Insetting by 1dp and shrinking the radius by the same 1dp keeps the drawn rect concentric
    // with the 24dp pill shape.
    val radius = 24.dp.toPx() - r
    drawIntoCanvas { it.nativeCanvas.drawRoundRect(r, r, size.width - r, size.height - r, radius, radius, paint) }
}
