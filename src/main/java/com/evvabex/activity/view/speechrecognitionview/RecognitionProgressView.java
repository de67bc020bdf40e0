/*
 * Draws four rounded bars that animate to show speech recognition volume, and moves them through a
 * fixed sequence of effects. The bars are built once the view has a nonzero width, and every
 * animator receives the same shared list, so effects move the same items that onDraw paints.
 * start() begins an idle wave, the first setProgress of 1 or more while running switches to a
 * chain effect fed by each level, stopAnimation() plays a spread that hands over to an orbit, and
 * reset() stops whichever effect is active. While animating, onDraw advances the active effect and
 * invalidates itself, which drives frames continuously.
 */
package com.evvabex.activity.view.speechrecognitionview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evvabex.activity.R;

import animation.ChainEffect;
import animation.CornerSpreadEffect;
import animation.Effect;
import animation.OrbitEffect;
import animation.WaveEffect;
import androidx.core.content.ContextCompat;
import items.AnimatedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别音量进度条
 */
public class RecognitionProgressView extends View {
    /**
     * Holds AnimatedItem instances, filled by createDots and shared by reference with every
     * effect.
     */
    private final List dots; //四个小球
    private float dotRadius;
    private float dotSpacing;
    private float dotMinHeight;
    private float dotHeight;
    private float maxHeight;

    /**
     * Truncated integer copies of the dimensions above, e.g. a radius of 6.6 px becomes 6; layout
     * and the effects use these, while maxHeight stays a float.
     */
    private int dotRadiusPx;
    private int dotSpacingPx;
    private int dotHeightPx;
    private int dotMinHeightPx;

    private Effect animator;

    private Paint paint;
    private int viewWidth, singleColor;
    /**
     * running means start() was called since the last stopAnimation and decides whether volume and
     * stop requests change effects; animating keeps the frame loop in onDraw going until reset().
     */
    private boolean running, animating;

    private int[] colors;

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dots = new ArrayList();
        // -1 marks that no single color was set, so onDraw falls back to the resource color.
        singleColor = -1;
        initAttributes(context, attrs);
    }

    public RecognitionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dots = new ArrayList();
        singleColor = -1;
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.RecognitionProgressView);
        // getDimension returns pixels, and the defaults given here are used as pixel values
        // without density scaling.
        this.dotRadius = attr.getDimension(R.styleable.RecognitionProgressView_rpDotRadius, 6.0F);
        this.dotSpacing = attr.getDimension(R.styleable.RecognitionProgressView_rpDotSpacing, 18.0F);
        this.dotMinHeight = attr.getDimension(R.styleable.RecognitionProgressView_rpMinHeight, 6.0F);
        this.dotHeight = attr.getDimension(R.styleable.RecognitionProgressView_rpNormalHeight, 32.0F);
        this.maxHeight = attr.getDimension(R.styleable.RecognitionProgressView_rpBarMax, 70.0F);
        this.paint = new Paint();
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.GRAY);
        this.dotRadiusPx = (int)this.dotRadius;
        this.dotSpacingPx = (int)this.dotSpacing;
        this.dotHeightPx = (int)this.dotHeight;
        this.dotMinHeightPx = (int)this.dotMinHeight;
    }

    private void createDots() {
        this.dots.clear();
        // The left edge is chosen so the four bars are centred: with width 300, spacing 18 and
        // radius 6 it is 150 - 27 - 18 = 105, giving centres 105, 135, 165, 195 around 150. The
        // spacing is halved with integer division first, so an odd spacing shifts the row
        // slightly.
        int strartX = this.viewWidth / 2 - (this.dotSpacingPx / 2 * 3) - this.dotRadiusPx * 3;

        for(int i = 0; i < 4; ++i) {
            int dotCentreX = strartX + (this.dotRadiusPx * 2 + this.dotSpacingPx) * i;
            // Each bar is two radii wide and centred vertically using the measured height at
            // creation time; later height-only changes do not move it.
            AnimatedItem item = new AnimatedItem(dotCentreX, this.getMeasuredHeight() / 2, this.dotRadiusPx * 2, this.maxHeight, this.dotRadiusPx);
            this.dots.add(item);
        }

    }

    private void resetDots() {
        // Returns every bar to its created position with a height equal to its width, so a new
        // effect starts from the same resting shape.
        for (Object dot : dots) {
            AnimatedItem item = (AnimatedItem) dot;
            item.setX(item.getInitialX());
            item.setY(item.getInitialY());
            item.setHeight(this.dotRadiusPx * 2);
            item.update();
        }
    }

    private void startDotsAnimation() {
        this.resetDots();
        this.animator = new ChainEffect(this.dots);
        this.animator.start();
    }

    private void startLoadingAnimation() {
        this.animator = new OrbitEffect(this.dots, this.getWidth() / 2, this.getHeight() / 2);
        this.animator.start();
    }

    private void startFinishAnimation() {
        try {
            this.resetDots();
            this.animator = new CornerSpreadEffect(this.dots, this.getWidth() / 2, this.getHeight() / 2, this.dotHeightPx);
            // The listener is attached after start(); its callback starts the orbit effect as the
            // last stage after the spread finishes.
            this.animator.start();
            ((CornerSpreadEffect)this.animator).setListener(new CornerSpreadEffect.Callback2() {
                @Override
                public void onFinish() {
                    RecognitionProgressView.this.startLoadingAnimation();
                }
            });
        } catch (Exception ignored) {
        }

    }

    public boolean isRunning() {
        return this.running;
    }

    public void stopAnimation() {
        // The finish effect plays only if start() ran since the last stop. running is cleared
        // either way, so later setProgress calls no longer switch to the chain effect.
        if (this.running) {
            this.startFinishAnimation();
        }

        this.running = false;
    }

    public void setProgress(int power) {
        if ((float)power >= 1.0F) {
            // Levels below 1 are ignored. The switch happens once per run: after it the animator
            // is a ChainEffect and later levels are only pushed. When running is false no switch
            // happens.
            if (!(this.animator instanceof ChainEffect) && this.running) {
                this.startDotsAnimation();
            }
            if (this.animator instanceof ChainEffect) {
                ((ChainEffect)this.animator).push((float)power);
            }

        }
    }

    public void start() {
        this.startIdleAnimation();
        this.running = true;
        this.animating = true;
    }

    public void startIdleAnimation() {
        // Public so the wave can run without marking the view as running; only start() sets
        // running.
        this.animator = new WaveEffect(this.dots, this.dotMinHeightPx);
        this.animator.start();
    }

    public void reset() {
        // Clearing animating ends the invalidate loop after the next draw; running is left as it
        // was.
        if (this.animator != null) {
            this.animator.stop();
            this.animator = null;
        }

        this.animating = false;
        this.resetDots();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has created the bars.
        if (!this.dots.isEmpty()) {
            if (this.animating && this.animator != null) {
                this.animator.update();
            }

            for(int i = 0; i < this.dots.size(); ++i) {
                AnimatedItem dot = (AnimatedItem)this.dots.get(i);
                // A per-bar color list takes priority, then singleColor, then the app color
                // resource.
                if (this.colors != null && this.colors.length != 0 && this.colors.length >= i) {
                    this.paint.setColor(this.colors[i]);
                } else if (this.singleColor != -1) {
                    this.paint.setColor(this.singleColor);
                } else {
                    this.paint.setColor(ContextCompat.getColor(this.getContext(), R.color.color1));
                }

                canvas.drawRoundRect(dot.getRect(), (float)this.dotRadiusPx, (float)this.dotRadiusPx, this.paint);
            }

            // Requesting another draw each frame while animating keeps the effect advancing
            // without a separate timer.
            if (this.animating) {
                this.invalidate();
            }

        }
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bars are rebuilt only when the width actually changes to a nonzero value.
        if (w != 0 && this.viewWidth != w) {
            this.viewWidth = w;
            this.createDots();
        }

    }

    public void setColors(int[] colors) {
        // Always stores exactly four colors, one per bar. Null fills all with -1; a shorter array
        // is padded with its first color, e.g. {A, B} becomes {A, B, A, A}; entries beyond four
        // are dropped.
        this.colors = new int[4];
        if (colors == null) {
            byte length = 4;

            for(int i = 0; i < length; ++i) {
                this.colors[i] = -1;
            }

        } else {
            if (colors.length >= 4) {
                System.arraycopy(colors, 0, this.colors, 0, 4);
            } else {
                System.arraycopy(colors, 0, this.colors, 0, colors.length);

                for(int i = colors.length; i < 4; ++i) {
                    this.colors[i] = colors[0];
                }
            }

        }
    }

    public void setSingleColor(int color) {
        this.singleColor = color;
    }
}
