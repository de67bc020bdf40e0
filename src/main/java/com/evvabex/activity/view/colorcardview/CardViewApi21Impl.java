/*
 * Chooses one of two modes in initialize. With no shadow colours it uses a CardBackground, the
 * view's platform elevation and outline clipping. If either shadow colour is given, it hands
 * everything to the inherited RoundRectDrawableWithShadow path. The choice is stored in
 * delegateToSuper, and every other override checks it first. So initialize must run before any
 * other method, and the flag belongs to this instance rather than to a card.
 */
package com.evvabex.activity.view.colorcardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

class CardViewApi21Impl extends CardViewApi17Impl {
    /**
     * True means every call is forwarded to the shadow-drawable implementation in the superclass.
     */
    private boolean delegateToSuper = false;

    CardViewApi21Impl() {
    }

    @Override
    public void initialize(CardViewDelegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation, ColorStateList shadowStartColor, ColorStateList shadowEndColor) {
        if (shadowStartColor == null && shadowEndColor == null) {       // 不设阴影
            delegateToSuper = false;
            // getCardBackground casts the card's background back to CardBackground, so in this
            // mode the background must stay this object.
            CardBackground bg = new CardBackground(backgroundColor, radius);
            cardView.setCardBackground(bg);

            View view = cardView.getCardView();
            // Content is clipped to the view's outline, and the platform elevation supplies the
            // shadow.
            view.setClipToOutline(true);
            view.setElevation(elevation);
            // These run after the flag is cleared, so they take the CardBackground path; setRadius
            // also recomputes padding.
            this.setMaxElevation(cardView, maxElevation);
            this.setRadius(cardView, radius);
        }
        else {
            delegateToSuper = true;
            super.initialize(cardView, context, backgroundColor, radius, elevation, maxElevation, shadowStartColor, shadowEndColor);
        }
    }

    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        if (delegateToSuper) {
            super.setRadius(cardView, radius);
            return;
        }
        // The radius update takes the compat-padding and corner-overlap flags, and padding is then
        // recomputed to match.
        this.getCardBackground(cardView).updateRadius(radius, cardView.getUseCompatPadding(), cardView.getPreventCornerOverlap());
        this.updatePadding(cardView);
    }

    private CardBackground getCardBackground(CardViewDelegate cardView) {
        return (CardBackground) cardView.getCardBackground();
    }

    @Override
    public float getElevation2(CardViewDelegate cardView) {
        if (delegateToSuper) {
            return super.getElevation2(cardView);
        }
        // Read from the view's own platform elevation rather than from a drawable.
        return cardView.getCardView().getElevation();
    }

    @Override
    public void setElevation2(CardViewDelegate cardView, float elevation) {
        if (delegateToSuper) {
            super.setElevation2(cardView, elevation);
            return;
        }
        cardView.getCardView().setElevation(elevation);
    }

    @Override
    public float getMaxElevation(CardViewDelegate cardView) {
        if (delegateToSuper) {
            return super.getMaxElevation(cardView);
        }
        return this.getCardBackground(cardView).getMaxElevation();
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardView, float radius) {
        if (delegateToSuper) {
            super.setMaxElevation(cardView, radius);
            return;
        }
        this.getCardBackground(cardView).setMaxElevation(radius);
    }

    @Override
    public void onPreventCornerOverlapChanged(CardViewDelegate cardView) {
        if (delegateToSuper) {
            super.onPreventCornerOverlapChanged(cardView);
            return;
        }
        // Re-applies the current radius so the background picks up the new flag and padding is
        // recomputed.
        setRadius(cardView, getRadius(cardView));
    }

    @Override
    public void onCompatPaddingChanged(CardViewDelegate cardView) {
        if (delegateToSuper) {
            super.onCompatPaddingChanged(cardView);
            return;
        }
        // Same re-application as for the corner-overlap flag, here for a compat-padding change.
        setRadius(cardView, getRadius(cardView));
    }

    @Override
    public void setBackground(CardViewDelegate cardView, ColorStateList color) {
        if (delegateToSuper) {
            super.setBackground(cardView, color);
            return;
        }
        this.getCardBackground(cardView).setColor(color);
    }

    @Override
    public ColorStateList getBackground(CardViewDelegate cardView) {
        if (delegateToSuper) {
            return super.getBackground(cardView);
        }
        return this.getCardBackground(cardView).getColor();
    }

    @Override
    public float getRadius(CardViewDelegate cardView) {
        return delegateToSuper ? super.getRadius(cardView) : this.getCardBackground(cardView).getRadius();
    }

    @Override
    public float getMinWidth(CardViewDelegate cardView) {
        // 这里不能直接调，因为它里面有cardBackground的转换，也就是RoundRectDrawableWithShadow
        return delegateToSuper ? super.getMinWidth(cardView) : getMaxElevation(cardView) * 2;
    }

    @Override
    public float getMinHeight(CardViewDelegate cardView) {
        // Mirrors getMinWidth: twice the max elevation in the platform-elevation mode.
        return delegateToSuper ? super.getMinHeight(cardView) : getMaxElevation(cardView) * 2;
    }

    @Override
    public void updatePadding(CardViewDelegate cardView) {
        if (delegateToSuper) {
            super.updatePadding(cardView);
            return;
        }
        // Without compat padding the card gets no padding at all in this mode.
        if (!cardView.getUseCompatPadding()) {
            cardView.setPadding(0, 0, 0, 0);
            return;
        }
        float elevation = getMaxElevation(cardView);
        float radius = getRadius(cardView);
        // Uses the shadow drawable's static helpers even in this mode and rounds up, so a
        // fractional padding of 4.2 becomes 5 and never clips.
        int hPadding = (int) Math.ceil((double) RoundRectDrawableWithShadow.calculateHorizontalPadding(radius, elevation, cardView.getPreventCornerOverlap()));
        int vPadding = (int)Math.ceil((double)RoundRectDrawableWithShadow.calculateVerticalPadding(radius, elevation, cardView.getPreventCornerOverlap()));
        cardView.setPadding(hPadding, vPadding, hPadding, vPadding);
    }
}
