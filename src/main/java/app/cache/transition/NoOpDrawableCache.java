package app.cache.transition;

import com.bumptech.glide.load.DataSource;

/**
 * Transition that never animates; returning false leaves setting the drawable to the caller.
 */
public class NoOpDrawableCache implements DrawableTransition
{

    static final NoOpDrawableCache INSTANCE = new NoOpDrawableCache();

    private static final TransitionFactory FACTORY = new NoOpFactory();

    public static DrawableTransition getInstance()
    {
        return INSTANCE;
    }

    public static TransitionFactory getFactory()
    {
        return FACTORY;
    }

    @Override
    public boolean transition(Object data, TransitionTarget target)
    {
        return false;
    }

    /**
     * Returns the shared instance regardless of data source or first-resource flag.
     */
    public static class NoOpFactory implements TransitionFactory
    {
        @Override
        public DrawableTransition build(DataSource dataSource, boolean isFirstResource)
        {
            return INSTANCE;
        }
    }

}
