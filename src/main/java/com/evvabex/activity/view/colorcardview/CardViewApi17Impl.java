/*
 * Installs a round-rect drawer into RoundRectDrawableWithShadow's static hook that calls
 * canvas.drawRoundRect with equal x and y corner radii.
 */
package com.evvabex.activity.view.colorcardview;

abstract class CardViewApi17Impl extends CardViewBaseImpl {

    @Override
    public void initialize() {
        RoundRectDrawableWithShadow.sRoundRectDrawer = (canvas, bounds, cornerRadius, paint) -> canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}
