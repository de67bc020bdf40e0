/*
 * Positions a popup beside its anchor, flipping it above the anchor when there is no room below.
 * It is built from a shadow inset and a gap, both in pixels.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.annotation.NonNull;
import androidx.compose.ui.window.PopupPositionProvider;

import androidx.compose.ui.unit.IntOffset;
import androidx.compose.ui.unit.IntRect;
import androidx.compose.ui.unit.LayoutDirection;

/**
 * 浮层宽高先扣掉两侧阴影内边距；横向按锚点 g() 边减去浮层宽度摆放，
 * 纵向优先放在锚点下方 gapPx 处，超出窗口高度时改放到锚点上方 gapPx 处。
 */
final class AnchoredPopupPositionProvider implements PopupPositionProvider {

    private final int shadowInsetPx;

    private final int gapPx;

    public AnchoredPopupPositionProvider(int shadowInsetPx, int gapPx) {
        this.shadowInsetPx = shadowInsetPx;
        this.gapPx = gapPx;
    }

    @Override
    public long calculatePosition_llwVHH4(
        @NonNull IntRect anchorBounds,
        long windowSize,
        @NonNull LayoutDirection layoutDirection,
        long popupContentSize
    ) {
        // The packed size holds width in the high 32 bits and height in the low 32 bits. The inset
        // is counted twice because the shadow pads both sides.
        int contentHeight = (int) (popupContentSize & 0xFFFFFFFFL) - shadowInsetPx * 2;
        int contentWidth = (int) (popupContentSize >> 32) - shadowInsetPx * 2;
        int winHeight = (int) (windowSize & 0xFFFFFFFFL);

        int sideX = anchorBounds.getRight() - contentWidth;
        int belowY = anchorBounds.getBottom() + gapPx;
        int aboveY = anchorBounds.getTop() - gapPx - contentHeight;
        // For example, with bottom 500, gap 8, height 200 and window 600: belowY is 508, and 708 >
        // 600, so with top 450 it uses aboveY = 450 - 8 - 200 = 242.
        int sideY = contentHeight + belowY > winHeight
            ? aboveY
            : belowY;
        // Subtracting the inset moves the popup so that its shadow padding lies outside the
        // computed content edge. x is packed high and y low, as in the input.
        return IntOffset.d(((long) (sideX - shadowInsetPx) << 32) | ((sideY - shadowInsetPx) & 0xFFFFFFFFL));
    }
}
