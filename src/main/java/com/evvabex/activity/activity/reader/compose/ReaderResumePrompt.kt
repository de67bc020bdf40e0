/*
 * Shows a one-line pill that offers to resume reading at a saved position, fading in on first
 * composition and fading out before it reports the user's choice. Local state drives everything:
 * `visible` controls the fade and `countdown` switches the ignore text into a live countdown. A
 * timer started on entry waits, counts down, and then dismisses on its own. Every exit path goes
 * through `dismissWith`, so the caller's `onContinue` or `onDismiss` runs only after the fade-out
 * has had its full duration. `softShadow` draws a blurred rounded shadow behind the pill.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.WebReaderViewModel
import com.evvabex.activity.utils.DataTrackingUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val IGNORE_DELAY_MS = 3_000L
private const val COUNTDOWN_SECONDS = 5
private const val FADE_DURATION_MS = 250

@Composable
fun ReaderResumePrompt(
    info: WebReaderViewModel.ResumeInfo,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = ReaderColorPalette.current
    val scope = rememberCoroutineScope()
    // Starts false and is flipped to true by an effect, so `AnimatedVisibility` plays the fade-in
    // instead of showing the pill at once.
    var visible by remember { mutableStateOf(false) }
    // Null means the countdown has not started yet, and the last text shows the plain ignore
    // string.
    var countdown by remember { mutableStateOf<Int?>(null) }

    // Hides the pill first and waits `FADE_DURATION_MS` (250 ms), so the exit fade finishes before
    // the callback runs, which may remove this composable.
    fun dismissWith(finalAction: () -> Unit) {
        scope.launch {
            visible = false
            delay(FADE_DURATION_MS.toLong())
            finalAction()
        }
    }

    LaunchedEffect(Unit) { visible = true }

    // count down from COUNTDOWN_SECONDS to 1 after an initial delay, then auto-dismiss
    LaunchedEffect(Unit) {
        // With the values above, ticks show 5 down to 1 from 3 s to 8 s after entry, and the pill
        // is gone at about 8.25 s.
        delay(IGNORE_DELAY_MS)
        for (n in COUNTDOWN_SECONDS downTo 1) {
            countdown = n
            delay(1000L)
        }
        dismissWith(onDismiss)
    }

    // Falls back from a blank or null `label` to `translatedLabel`, then to an empty string; for
    // example, `label` "  " with `translatedLabel` "Ch 3" gives "Ch 3".
    val label = info.label?.takeIf { it.isNotBlank() }
        ?: info.translatedLabel?.takeIf { it.isNotBlank() }
        ?: ""

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(FADE_DURATION_MS)),
        exit = fadeOut(animationSpec = tween(FADE_DURATION_MS))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .softShadow(
                    color = Color.Black.copy(alpha = 0.05f),
                    blurRadius = 12.dp,
                    offsetY = 4.dp,
                    cornerRadius = 12.dp
                )
                .clip(RoundedCornerShape(22.dp))
                .background(palette.sheetBg)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.reader_resume_last_read_label, label),
                modifier = Modifier.weight(1f),
                color = palette.textPrimary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(R.string.reader_resume_continue),
                modifier = Modifier.clickable {
                    // The event is sent at tap time, while `onContinue` runs only after the 250 ms
                    // fade.
                    DataTrackingUtil.trackEvent("click_continue_read", "url", info.url)
                    dismissWith(onContinue)
                },
                color = palette.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Once the timer starts, each tick recomposes this text with the current number, for
            // example the countdown string formatted with 5.
            val ignoreText = countdown?.let {
                stringResource(R.string.reader_resume_close_countdown, it)
            } ?: stringResource(R.string.reader_resume_ignore)

            Text(
                text = ignoreText,
                modifier = Modifier.clickable { dismissWith(onDismiss) },
                color = palette.textTertiary,
                fontSize = 14.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Paints a rounded rect whose own fill is transparent, so only its shadow layer is visible,
 * blurred by `blurRadius` and shifted down by `offsetY`.
 */
private fun Modifier.softShadow(
    color: Color,
    blurRadius: Dp,
    offsetY: Dp,
    cornerRadius: Dp
): Modifier = this.drawBehind {
    // A transparent fill keeps the rect itself invisible, leaving only the shadow drawn under the
    // pill's background.
    val shadowColor = android.graphics.Color.TRANSPARENT
    val paint = Paint().asFrameworkPaint().apply {
        this.color = shadowColor
        setShadowLayer(blurRadius.toPx(), 0f, offsetY.toPx(), color.toArgb())
    }
    drawIntoCanvas { canvas ->
        canvas.nativeCanvas.drawRoundRect(
            0f, 0f,
            size.width,
            size.height,
            cornerRadius.toPx(),
            cornerRadius.toPx(),
            paint
        )
    }
}
