/*
 * Shadow-drawing card implementation. initialize creates a RoundRectDrawableWithShadow and
 * installs it as the card's background, and every other method casts that background back and
 * forwards to it. Changes to radius, max elevation or the corner-overlap flag are followed by
 * updatePadding. updatePadding copies the drawable's shadow padding to the card and sets the
 * card's minimum size. initialize must run first, because getRoundRectDrawable's cast fails on any
 * other background type.
 */
package com.evvabex.activity.view.colorcardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

abstract class CardViewBaseImpl implements CardViewImpl {
    private final RectF shadowBounds = new RectF();

    CardViewBaseImpl() {
    }

    /**
     * Throws ClassCastException if the card's background has been replaced by another drawable
     * type.
     */
    private RoundRectDrawableWithShadow getRoundRectDrawable(CardViewDelegate cardView) {
        return (RoundRectDrawableWithShadow) cardView.getCardBackground();
    }

    private RoundRectDrawableWithShadow createRoundRectDrawable(Context context, ColorStateList backgroud, float radius, float elevation, float maxElevation, @Nullable ColorStateList startColor, @Nullable ColorStateList endColor) {
        return new RoundRectDrawableWithShadow(context.getResources(), backgroud, radius, elevation, maxElevation, startColor, endColor);
    }

    @Override
    public void initialize(CardViewDelegate cardView, Context context, ColorStateList backgroud, float radius, float elevation, float maxElevation, @Nullable ColorStateList startColor, @Nullable ColorStateList endColor) {
        RoundRectDrawableWithShadow bg = this.createRoundRectDrawable(context, backgroud, radius, elevation, maxElevation, startColor, endColor);
        // The corner flag is set before installation so the first padding pass already includes
        // it.
        bg.setAddPaddingForCorners(cardView.getPreventCornerOverlap());
        cardView.setCardBackground(bg);
        // Runs after setCardBackground because updatePadding reads the drawable back from the
        // card.
        this.updatePadding(cardView);
    }

    @Override
    public float getElevation2(CardViewDelegate cardView) {
        return getRoundRectDrawable(cardView).getElevation();
    }

    @Override
    public void setElevation2(CardViewDelegate cardView, float elevation) {
        // Unlike radius and max elevation, this does not recompute padding.
        getRoundRectDrawable(cardView).setElevation(elevation);
    }

    @Override
    public float getMaxElevation(CardViewDelegate cardView) {
        return this.getRoundRectDrawable(cardView).getMaxElevation();
    }

    @Override
    public float getMinWidth(CardViewDelegate cardView) {
        return this.getRoundRectDrawable(cardView).getMinWidth();
    }

    @Override
    public float getMinHeight(CardViewDelegate cardView) {
        return this.getRoundRectDrawable(cardView).getMinHeight();
    }

    @Override
    public void setBackground(CardViewDelegate cardView, ColorStateList color) {
        this.getRoundRectDrawable(cardView).setColor(color);
    }

    @Override
    public ColorStateList getBackground(CardViewDelegate cardView) {
        return this.getRoundRectDrawable(cardView).getColor();
    }

    @Override
    public float getRadius(CardViewDelegate cardView) {
        return this.getRoundRectDrawable(cardView).getRadius();
    }

    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        this.getRoundRectDrawable(cardView).setCornerRadius(radius);
        this.updatePadding(cardView);
    }

    @Override
    public void onCompatPaddingChanged(CardViewDelegate cardView) {
    }

    @Override
    public void onPreventCornerOverlapChanged(CardViewDelegate cardView) {
        this.getRoundRectDrawable(cardView).setAddPaddingForCorners(cardView.getPreventCornerOverlap());
        this.updatePadding(cardView);
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardView, float maxElevation) {
        this.getRoundRectDrawable(cardView).setMaxElevation(maxElevation);
        this.updatePadding(cardView);
    }

    /**
     * Called through this, so a subclass's getMinWidth and getMinHeight overrides decide the
     * minimum size.
     */
    public void updatePadding(CardViewDelegate cardView) {
        Rect shadowPadding = new Rect();
        this.getRoundRectDrawable(cardView).getShadowPadding(shadowPadding);
        // Minimum sizes are rounded up, e.g. 12.3 becomes 13, and are set before the padding.
        cardView.setMinWidthHeightInternal((int) Math.ceil(this.getMinWidth(cardView)), (int) Math.ceil(this.getMinHeight(cardView)));
        cardView.setPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right, shadowPadding.bottom);
    }
}
