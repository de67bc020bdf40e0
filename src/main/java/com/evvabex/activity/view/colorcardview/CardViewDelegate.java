/*
 * Operations the card implementations need from the host view: getting and setting the background,
 * the view itself, its two layout flags, padding and minimum size.
 */
package com.evvabex.activity.view.colorcardview;

import android.graphics.drawable.Drawable;
import android.view.View;

interface CardViewDelegate {
    Drawable getCardBackground();

    void setCardBackground(Drawable drawable);

    View getCardView();

    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    void setPadding(int left, int top, int right, int bottom);

    void setMinWidthHeightInternal(int minWidth, int minHeight);
}
