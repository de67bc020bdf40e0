/*
 * Positions a Compose popup beside its anchor, allowing for a transparent shadow margin of
 * shadowInsetPx around the visible content. The provider keeps only the two pixel sizes. Compose
 * calls calculatePosition with the anchor and window bounds and places the popup at the offset
 * returned.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Kotlin form of AnchoredPopupPositionProvider.java (kept out of the build: Java cannot override the
// mangled calculatePosition of PopupPositionProvider).

/**
 * The popup size first loses the shadow inset on both sides; it is placed with its right edge on the
 * anchor's right edge, below the anchor by gapPx, or above it by gapPx when below would pass the
 * window's bottom.
 */
internal class AnchoredPopupPositionProvider(
    private val shadowInsetPx: Int,
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Only the visible content counts when testing the fit, so the shadow margin may run past
        // the window edge.
        val contentHeight = popupContentSize.height - shadowInsetPx * 2
        val contentWidth = popupContentSize.width - shadowInsetPx * 2
        val sideX = anchorBounds.right - contentWidth
        val belowY = anchorBounds.bottom + gapPx
        val aboveY = anchorBounds.top - gapPx - contentHeight
        // Example with an anchor of right 1000, top 150 and bottom 200, a 300x200 popup, inset 10
        // and gap 8: the content is 280x180, sideX is 720 and belowY is 208. Below is used when
        // 388 is at most the window height; otherwise aboveY is 150 - 8 - 180 = -38.
        val sideY = if (contentHeight + belowY > windowSize.height) aboveY else belowY
        // Moving back by the inset puts the visible content, not the shadow edge, at the computed
        // point; the example below the anchor returns (710, 198).
        return IntOffset(sideX - shadowInsetPx, sideY - shadowInsetPx)
    }
}
