package app.cache.transition;

import com.bumptech.glide.load.DataSource;

/**
 * Chooses a transition from where the data came from and whether it is the first resource.
 */
public interface TransitionFactory
{

    DrawableTransition build(DataSource dataSource, boolean isFirstResource);

}
