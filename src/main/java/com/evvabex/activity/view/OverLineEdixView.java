/*
 * An AppCompatEditText that registers a global-layout listener from either constructor; drawing is
 * handed straight to the parent class.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatEditText;

public class OverLineEdixView extends AppCompatEditText {

    /**
     * Set to this instance during construction.
     */
    private AppCompatEditText selfView;

    public OverLineEdixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerLayoutListener();
    }

    public OverLineEdixView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerLayoutListener();
    }

    /**
     * Called from both constructors, so each instance adds exactly one global-layout listener and
     * sets selfView to itself.
     */
    private void registerLayoutListener() {
        selfView = this;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getClass();
            }
        });
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setOnOverLineChangerListener(OverLineChangeListener listener){

    }
    public interface OverLineChangeListener{

    }
}
