/*
 * Image view that alternates between a loud and a small voice icon on a main-thread timer while
 * animating, and shows the loud icon otherwise. A static field tracks the one view that is
 * currently animating, so starting one view stops any other. The runnable reposts itself each
 * interval until stopAnimation clears the flag and removes it. Detaching from the window also
 * stops it, and clicks are refused while it runs.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.evvabex.activity.R;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceAnimationView extends AppCompatImageView {
    /**
     * Shared across all instances, and holds a view only while that view is animating.
     */
    private static VoiceAnimationView activeView;

    private final int loudIcon;
    private final int smallIcon;

    @NonNull
    private final Handler handler;

    private boolean isAnimating = false;
    /**
     * Milliseconds between frames. It is read on each repost, so a change applies from the next
     * frame.
     */
    private long animationInterval = 300;
    private int frameIndex = 0;

    @NonNull
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAnimating) {
                // Toggles between 0 and 1, where 0 shows the loud icon and 1 the small one.
                frameIndex = frameIndex == 0 ? 1 : 0;
                applyFrameImage();

                handler.postDelayed(this, getAnimationInterval());
            }
        }
    };

    public VoiceAnimationView(@NonNull final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceAnimationView(@NonNull final Context context,
                              final AttributeSet attrs,
                              final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loudIcon = R.drawable.ic_voice_loud;
        smallIcon = R.drawable.ic_voice_small;
        handler = new Handler(Looper.getMainLooper());

        // Ensure initial icon is loudIcon
        setImageResource(R.drawable.ic_voice_loud);
    }

    private void applyFrameImage() {
        setImageResource(frameIndex == 0 ? loudIcon : smallIcon);
    }

    public long getAnimationInterval() {
        return animationInterval;
    }

    public void setAnimationInterval(final long intervalInMs) {
        this.animationInterval = intervalInMs;
    }

    /**
     * Starts alternating loudIcon and smallIcon.
     * Stops the animation of the previously active view first.
     */
    public void startAnimation() {
        // Returns early when already animating, so repeated calls don't post duplicate runnables.
        if (isAnimating) return;

        if (activeView != null) {
            activeView.stopAnimation();
        }

        activeView = this;
        isAnimating = true;
        frameIndex = 0;

        applyFrameImage();

        // Frame 0 is shown immediately, so the first swap happens one interval later.
        handler.postDelayed(animationRunnable, animationInterval);
    }

    /**
     * Stops animation of this view.
     */
    public void stopAnimation() {
        if (!isAnimating) return;

        // Clears the shared reference only if it still points here, so stopping an older view
        // doesn't drop a newer active one.
        if (Intrinsics.areEqual(activeView, this)) {
            activeView = null;
        }

        isAnimating = false;
        handler.removeCallbacks(animationRunnable);

        setImageResource(loudIcon);
        frameIndex = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    /**
     * Ignore click while animating.
     */
    @Override
    public boolean performClick() {
        // Returning false reports the click as unhandled, and the click listener is not run.
        if (isAnimating) return false;
        return super.performClick();
    }
}
