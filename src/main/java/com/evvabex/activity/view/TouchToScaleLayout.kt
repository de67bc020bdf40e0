/*
 * Lets a two-finger pinch lift the first child out of this layout, scale and move it under the
 * fingers, and animate it back on release. On the second pointer down the child's screen position
 * and params are saved, a ScaleDialog is shown, and 80 ms later the child is removed and passed to
 * the dialog. Up or cancel runs animateRestore, which tweens scale and position back;
 * checkScaledViewAttached then re-adds the child and clears state 300 ms later.
 */
package com.evvabex.activity.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.sqrt
import popup.ScaleDialog

class TouchToScaleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var pivotPoint: Point? = null
    private var screenLocation: IntArray? = null
    private var startSpan = 0
    private var currentSpan = 0
    private var scaleFactor = 0f
    private var scaleDelta = 0f
    private var scaledView: View? = null
    private var originalLayoutParams: ViewGroup.LayoutParams? = null
    private var scaledLayoutParams: LayoutParams? = null
    private var hintDialog: ScaleDialog? = null
    private var scaleListener: OnScaleListener? = null
    private var animating = false

    interface OnScaleListener {
        fun onScale(scaleFactor: Float)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true makes this layout the touch target even when no child takes the down
        // event, so later pointer events keep arriving.
        return true
    }

    private fun resetState() {
        if (hintDialog != null) hintDialog!!.dismiss()
        hintDialog = null
        scaledView = null
        animating = false
    }

    private fun checkScaledViewAttached() {
        if (scaledView == null) {
            resetState()
            return
        }
        val parent = scaledView!!.parent ?: run {
            resetState()
            return
        }
        // If the child sits under another parent, it is moved back here with the layout params it
        // had before the pinch.
        if ((parent as ViewGroup) != this) {
            parent.removeView(scaledView)
            addView(scaledView!!, originalLayoutParams)
        }
        // animating stays true for these 300 ms, which blocks a new detach or restore until
        // resetState runs.
        postDelayed({ this.scheduleReset() }, 300)
    }

    private fun scheduleReset() {
        resetState()
    }

    private fun animateRestore() {
        if (scaledView == null || screenLocation == null) return
        // If the fingers lifted within the 80 ms detach delay, the child never left, so only state
        // is reset.
        if (scaledView!!.parent === this) {
            resetState()
            return
        }
        if (scaleListener != null) scaleListener!!.onScale(scaleDelta)
        animating = true
        val scale = scaledView!!.scaleY
        val left = scaledLayoutParams!!.leftMargin
        val top = scaledLayoutParams!!.topMargin
        val alpha = if (hintDialog != null) hintDialog!!.shadowAlpha else 0f
        val x = screenLocation!![0]
        val y = screenLocation!![1]


        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.setDuration(200)
        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            if (scaledView != null) {
                // Interpolates from the pinch scale back to 1; scale 2 at fraction 0.5 gives 0.5 *
                // (1 - 2) + 2 = 1.5.
                scaledView!!.scaleX = animation.animatedFraction * (1 - scale) + scale
            }
            if (scaledView != null) {
                scaledView!!.scaleY = animation.animatedFraction * (1 - scale) + scale
            }
            setViewPosition(
                animation.animatedFraction * (x - left) + left,
                animation.animatedFraction * (y - top) + top
            )
            if (hintDialog != null) hintDialog!!.shadowAlpha =
                Math.max(Math.min(0.8f, (0f - alpha) * animation.animatedFraction + alpha), 0f)
            // animatedFraction reaches exactly 1 on the final frame, where the child is
            // re-parented once and the listener dropped.
            if (animation.animatedFraction == 1f) {
                checkScaledViewAttached()
                animator.removeAllUpdateListeners()
            }
        })
        animator.start()
    }

    private fun detachScaledView() {
        // Skips when the child was cleared, already moved out, or a restore is running, so a
        // release inside the 80 ms delay leaves the child in place.
        if (scaledView == null || scaledView!!.parent !== this@TouchToScaleLayout || animating) return
        removeView(scaledView)
        if (hintDialog != null) hintDialog!!.addZoomableView(
            scaledView!!,
            scaledLayoutParams
        )
    }

    private fun spanDistance(ev: MotionEvent): Int {
        // Distance in pixels between pointers 0 and 1; points (0,0) and (30,40) give 50.
        return sqrt(
            Math.pow(ev.getX(1).toDouble() - ev.getX(), 2.0) + Math.pow(
                ev.getY(1).toDouble() - ev.getY(),
                2.0
            )
        ).toInt()
    }

    private fun midpointX(ev: MotionEvent): Int {
        return ((ev.getX(0) + ev.getX(1)) / 2).toInt()
    }

    private fun midpointY(ev: MotionEvent): Int {
        return ((ev.getY(0) + ev.getY(1)) / 2).toInt()
    }

    private fun setViewPosition(x: Float, y: Float) {
        val params = scaledLayoutParams
        if (params != null) {
            params.leftMargin = x.toInt()
            params.topMargin = y.toInt()
        }
        if (scaledView != null) scaledView!!.layoutParams = params
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // With no child to lift and none lifted, touches pass through unchanged.
        if (childCount == 0 && scaledView == null) {
            return super.dispatchTouchEvent(ev)
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                requestDisallowInterceptTouchEvent(false)
                if (scaledView != null) {
                    if (!animating) animateRestore()
                    return true
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // Only the moment the second finger lands starts a pinch; a third finger is
                // consumed without effect.
                if (ev.pointerCount == 2) {
                    requestDisallowInterceptTouchEvent(true)
                    if (scaledView == null && childCount > 0) {
                        scaledView = getChildAt(0)
                        screenLocation =
                            IntArray(2)
                        if (scaledView != null) scaledView!!.getLocationOnScreen(
                            screenLocation
                        )
                        hintDialog = ScaleDialog(getContext())
                        hintDialog!!.show()
                        originalLayoutParams = scaledView!!.layoutParams
                        val w = scaledView!!.width
                        val h = scaledView!!.height
                        // New params keep the child's pixel size and put its top-left corner at
                        // its screen coordinates.
                        scaledLayoutParams = LayoutParams(w, h)
                        scaledLayoutParams!!.leftMargin = screenLocation!![0]
                        scaledLayoutParams!!.topMargin = screenLocation!![1]
                        postDelayed({ this.detachScaledView() }, 80)
                    }
                    // Span and midpoint are recorded each time a second pointer lands and become
                    // the baseline for later moves.
                    startSpan = spanDistance(ev)
                    if (pivotPoint == null) pivotPoint = Point()
                    if (pivotPoint != null) pivotPoint!!.x = midpointX(ev)
                    if (pivotPoint != null) pivotPoint!!.y = midpointY(ev)
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Scaling applies only after the delayed detach has moved the child out of this
                // layout.
                if (scaledView != null && scaledView!!.parent !== this && ev.pointerCount == 2) {
                    currentSpan = spanDistance(ev)
                    // Start span 100 and current span 250 give delta 1.5 and factor 2.5; the
                    // factor is then clamped to 0.5 through 5.
                    scaleDelta = (currentSpan.toFloat() - startSpan) / startSpan
                    scaleFactor = 1 + scaleDelta
                    scaleFactor = Math.max(0.5f, scaleFactor)
                    scaleFactor = Math.min(5f, scaleFactor)
                    // Scaling about the top-left corner lets the margins below place the pinch
                    // point under the fingers.
                    scaledView!!.pivotX = 0f
                    scaledView!!.pivotY = 0f
                    scaledView!!.scaleX = scaleFactor
                    scaledView!!.scaleY = scaleFactor
                    if (pivotPoint != null && screenLocation != null) {
                        // The point at the saved pivot distance, scaled, is kept under the current
                        // midpoint: pivot x 100, factor 2, midpoint 150 and screen x 20 give
                        // margin 150 - 200 + 20 = -30.
                        setViewPosition(
                            (midpointX(ev) - pivotPoint!!.x * scaleFactor) + screenLocation!![0],
                            (midpointY(ev) - pivotPoint!!.y * scaleFactor) + screenLocation!![1]
                        )
                    }
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun setOnScaleListener(onScaleListener: OnScaleListener) {
        this.scaleListener = onScaleListener
    }
}
