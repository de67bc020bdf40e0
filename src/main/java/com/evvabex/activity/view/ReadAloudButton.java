/*
 * Shows a speaker icon that loops through three sound frames while reading aloud, and rests on one
 * static frame otherwise. The constructor builds the AnimationDrawable once from XML attributes.
 * play() and stop() switch between that animation and the static image. show(), hide() and
 * showIdle() change visibility and then call play() or stop() depending on the playing flag.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.evvabex.activity.R;

public final class ReadAloudButton extends AppCompatImageView {
    /**
     * True from play() until stop(); show(), hide() and showIdle() read it to decide whether to
     * start or stop the animation.
     */
    private boolean playing;
    private final int frameDuration = 200;
    private AnimationDrawable animation;
    private boolean colored = true;
    private String theme = "gary";

    public ReadAloudButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The TypedArray is never recycled here.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ReadAloudButton);
        // Colored defaults to true, so the theme only matters when readThemeColored is false. For
        // example, false with theme "white" picks the sound*_white frames, while any other theme
        // except "green", including the "gary" default, picks the gray ones.
        colored = typedArray.getBoolean(R.styleable.ReadAloudButton_readThemeColored, true);
        String themeName = typedArray.getString(R.styleable.ReadAloudButton_readTheme);
        this.theme = themeName == null ? "gary" : themeName;
        this.animation = new AnimationDrawable();
        // Frames run sound3, sound2, sound1 at 200 ms each and then repeat, a 600 ms cycle.
        this.animation.addFrame(getResources().getDrawable(this.colored || "green".equals(this.theme) ? R.drawable.sound3 : "white".equals(this.theme) ? R.drawable.sound3_white : R.drawable.sound3_gray), this.frameDuration);
        this.animation.addFrame(getResources().getDrawable(this.colored || "green".equals(this.theme) ? R.drawable.sound2 : "white".equals(this.theme) ? R.drawable.sound2_white : R.drawable.sound2_gray), this.frameDuration);
        this.animation.addFrame(getResources().getDrawable(this.colored || "green".equals(this.theme) ? R.drawable.sound1 : "white".equals(this.theme) ? R.drawable.sound1_white : R.drawable.sound1_gray), this.frameDuration);
        this.animation.setOneShot(false);
        setImageDrawable(this.animation);
    }

    public final void hide() {
        // INVISIBLE, so the button keeps its layout space.
        setVisibility(View.INVISIBLE);
        if (this.playing) {
            stop();
        }
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    public final void play() {
        this.playing = true;
        // stop() replaces the image with a static resource, so the animation must be set back as
        // the image before start() or it would run without being shown.
        setImageDrawable(this.animation);
        AnimationDrawable animationDrawable = this.animation;
        if (animationDrawable != null) {
            animationDrawable.start();
        }
    }

    public final void stop() {
        this.playing = false;
        AnimationDrawable animationDrawable = this.animation;
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        // Uses the same theme choice as the first animation frame, so the idle icon matches the
        // frame where the loop begins.
        setImageResource(this.colored || "green".equals(this.theme) ? R.drawable.sound3 : "white".equals(this.theme) ? R.drawable.sound3_white : R.drawable.sound3_gray);
    }

    public final void setPlay(boolean playing) {
        // Only updates the flag, without starting or stopping the animation; show(), hide() and
        // showIdle() then act on the new value.
        this.playing = playing;
    }

    public final void show() {
        // play() is skipped if already playing, so a running animation is not
        // restarted.
        setVisibility(View.VISIBLE);
        if (this.playing) {
            return;
        }
        play();
    }

    public final void showIdle() {
        setVisibility(View.VISIBLE);
        if (this.playing) {
            stop();
        }
    }
}
