package app.cache.transition;

import com.bumptech.glide.load.DataSource;

/**
 * Picks the transition per image source: memory-cache hits get the no-op transition, everything
 * else shares one lazily built cross-fade.
 */
public class TransitionCacheFactory implements TransitionFactory
{

    private final int duration;
    private final boolean crossFade;

    /**
     * Created on first non-memory build and then reused; the lazy check is not synchronized.
     */
    private CrossFadeTransition cachedTransition;

    protected TransitionCacheFactory(int duration, boolean crossFade)
    {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    private DrawableTransition getOrCreateTransition()
    {
        if (cachedTransition == null)
        {
            cachedTransition = new CrossFadeTransition(duration, crossFade);
        }

        return cachedTransition;
    }

    @Override
    public DrawableTransition build(DataSource dataSource, boolean isFirstResource)
    {
        // Drawables served from the memory cache are shown without a transition
        if (dataSource == DataSource.MEMORY_CACHE)
        {
            return NoOpDrawableCache.getInstance();
        }
        return getOrCreateTransition();
    }

    /**
     * crossFade is never set here, so built factories always use false.
     */
    public static class Builder
    {
        private final int duration;
        private boolean crossFade;

        public Builder()
        {
            // Default duration of 300 is passed to TransitionDrawable.startTransition as
            // milliseconds.
            this(300);
        }

        public Builder(int duration)
        {
            this.duration = duration;
        }

        public TransitionCacheFactory build()
        {
            return new TransitionCacheFactory(duration, crossFade);
        }

    }

}
