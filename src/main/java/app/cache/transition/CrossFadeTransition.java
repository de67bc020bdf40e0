package app.cache.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Fades from the target's current drawable to the new one and always reports the transition as
 * applied.
 */
public class CrossFadeTransition implements DrawableTransition
{

    private final int duration;
    private final boolean crossFade;

    public CrossFadeTransition(int duration, boolean crossFade)
    {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    @Override
    public boolean transition(Object data, TransitionTarget target)
    {
        // The data must be a Drawable; any other type throws ClassCastException.
        return applyCrossFade((Drawable) data, target);
    }

    public boolean applyCrossFade(Drawable drawable, TransitionTarget target)
    {
        Drawable current = target.getCurrentDrawable();
        // TransitionDrawable needs two layers, so an empty target fades in from transparent.
        if (current == null)
        {
            current = new ColorDrawable(Color.TRANSPARENT);
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{current, drawable});
        transitionDrawable.setCrossFadeEnabled(crossFade);
        // The animation starts before the drawable is attached to the target.
        transitionDrawable.startTransition(duration);
        target.setDrawable(transitionDrawable);
        return true;
    }

}
