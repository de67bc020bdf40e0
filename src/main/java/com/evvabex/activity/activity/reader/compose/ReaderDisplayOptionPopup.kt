/*
 * Shows a list of reader display options as an anchored popup. The card sits inside a transparent
 * margin, and a native shadow is drawn in that margin. ReaderDisplayOptionPopup converts the
 * margin and gap to pixels for the position provider. It then opens a focusable Popup and fills a
 * width-capped, height-capped card with one PopupOptionRow per option. readerPopupShadow paints a
 * shadowed rounded rectangle behind the padded content. Its inset must equal the padding so the
 * rectangle lines up with the clipped card.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.evvabex.activity.R

/** 阅读设置面板：锚点弹窗。 */

private val PopupWidth = 200.dp

/** 选项列表最大高度。 */
private val PopupMaxHeight = 320.dp

/** 弹窗圆角半径。 */
private val PopupCornerRadius = 12.dp

/** 阴影四周外扩：给矩形阴影四边留出绘制区域。 */
private val ShadowInset = 32.dp

/** 弹窗与锚点的间距。 */
private val AnchorGap = 4.dp

/**
 * 阅读设置面板：[options] 展示名与选中 id 由调用方提供，本组件只渲染。
 * 点选项回调 [onSelect]（传选项 id），点弹窗外部回调 [onDismiss]。
 */
@Composable
fun ReaderDisplayOptionPopup(
    options: List<DisplayOption>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ReaderColorPalette.current
    // 定位器需要把阴影外扩和锚点间距换算成 px。
    val density = LocalDensity.current
    // Keyed on density, so the provider is rebuilt only when density changes; at density 2.0 it
    // receives 64 px for the shadow margin and 8 px for the gap.
    val positionProvider = remember(density) {
        AnchoredPopupPositionProvider(
            with(density) { ShadowInset.roundToPx() },
            with(density) { AnchorGap.roundToPx() },
        )
    }
    // Because the popup is focusable, a tap outside it or the back key goes to onDismissRequest
    // and reaches onDismiss.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Modifier order matters in the Box below. The shadow draws across the whole box, padding
        // included, while width, height cap, clip and background apply only inside the padding.
        // The outer box is therefore 264dp wide.
        ReaderResourceOverride {
            // 阴影画在卡片背后，ShadowInset padding 给阴影留出空间。
            Box(
                modifier = Modifier
                    .readerPopupShadow(cornerRadius = PopupCornerRadius, insetSides = ShadowInset)
                    .padding(ShadowInset)
                    .width(PopupWidth)
                    // 限制最大高度，超出由 LazyColumn 滚动。
                    .heightIn(max = PopupMaxHeight)
                    .clip(RoundedCornerShape(PopupCornerRadius))
                    .background(colors.popupBg),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Keys must be unique, so duplicate option ids are not allowed here; a null
                    // selectedId marks no row as selected.
                    items(options, key = { it.id }) { option ->
                        PopupOptionRow(
                            option = option,
                            selected = option.id == selectedId,
                            onClick = { onSelect(option.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each row is a fixed 44dp tall. clickable comes before padding so the touch area spans the full
 * width, including the horizontal padding.
 */
@Composable
private fun PopupOptionRow(
    option: DisplayOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ReaderColorPalette.current
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all width left over, which keeps the selection icon
            // pushed to the end.
            Text(
                text = option.display,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal,
            )
            // Only the selected row gets the 8dp spacer and 20dp icon; other rows show just the
            // label.
            if (selected) {
                Spacer(Modifier.width(8.dp))
                Image(
                    painter = painterResource(R.drawable.web_reader_circle_sel),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/** 在组件背后画带阴影的白色圆角矩形：矩形四边内缩 insetSides，阴影落在内缩区域里。 */
private fun Modifier.readerPopupShadow(
    cornerRadius: Dp,
    insetSides: Dp,
    shadowRadius: Dp = 32.dp,
    color: Color = Color.Black,
    alpha: Float = 0.2f,
): Modifier = drawBehind {
    // A new Paint is built on every draw. The zero offsets spread the shadow evenly, and the
    // default 32dp blur equals ShadowInset, so it fits the margin.
    val paint = android.graphics.Paint().apply {
        isAntiAlias = true
        this.color = android.graphics.Color.WHITE
        setShadowLayer(shadowRadius.toPx(), 0f, 0f, color.copy(alpha = alpha).toArgb())
    }
    val cornerPx = cornerRadius.toPx()
    val inset = insetSides.toPx()
    // The rectangle spans inset to size minus inset. With a 528 px width and a 64 px inset, it
    // covers 64 to 464 px, which is 400 px, or 200dp at density 2.0, matching the card.
    drawIntoCanvas { canvas ->
        canvas.nativeCanvas.drawRoundRect(
            inset, inset, size.width - inset, size.height - inset,
            cornerPx, cornerPx, paint,
        )
    }
}
