package app.cache.transition;

import android.graphics.drawable.Drawable;

/**
 * Applies a loaded value to a target; returns whether the target was updated.
 */
public interface DrawableTransition {
    boolean transition(Object data, TransitionTarget target);

    interface TransitionTarget {
        void setDrawable(Drawable drawable);
        Drawable getCurrentDrawable();
    }

}
