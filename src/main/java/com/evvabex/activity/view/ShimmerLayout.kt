/*
 * Draws a moving light band over the children while shimmer is running. startShimmer and
 * stopShimmer set the running flag and drive an endlessly restarting animator whose 0 to 1
 * progress invalidates the view each frame; visibility changes pause and resume it only while
 * running. dispatchDraw renders the children into a layer and paints a gradient shifted by
 * progress over them.
 */
package com.evvabex.activity.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

class ShimmerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val shimmerColor = 0x66FFFFFF
    private val durationMs = 1200L
    private val shimmerWidthRatio = 0.5f

    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // SRC_ATOP keeps the band only where the children drew non-transparent pixels, so empty
        // areas stay unlit.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val gradientMatrix = Matrix()
    private var shimmerGradient: LinearGradient? = null
    private var gradientWidth = 0

    private var progress = 0f
    private var running = false

    private val shimmerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = durationMs
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.RESTART
        interpolator = LinearInterpolator()
        addUpdateListener { animator ->
            progress = animator.animatedValue as Float
            invalidate()
        }
    }

    init {
        setWillNotDraw(false)
    }

    fun startShimmer() {
        if (running) return
        running = true
        // While hidden, running is still set, so onVisibilityChanged starts the animator once the
        // view becomes visible.
        if (visibility == VISIBLE) {
            shimmerAnimator.start()
        }
        invalidate()
    }

    fun stopShimmer() {
        if (!running) return
        running = false
        shimmerAnimator.cancel()
        invalidate()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!running) return
        if (visibility == VISIBLE) {
            if (!shimmerAnimator.isStarted) {
                shimmerAnimator.start()
            }
        } else {
            shimmerAnimator.cancel()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        shimmerAnimator.cancel()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (!running || width <= 0 || height <= 0) {
            super.dispatchDraw(canvas)
            return
        }
        updateGradient(width)
        // The layer isolates the children so SRC_ATOP blends against them alone, not against
        // whatever lies behind this view.
        val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)

        // The band starts fully left of the view and ends at the right edge: with width 400 and
        // ratio 0.5, translate runs from -200 at progress 0 to 400 at progress 1.
        val translate = -width * shimmerWidthRatio + progress * (width + width * shimmerWidthRatio)
        gradientMatrix.setTranslate(translate, 0f)
        shimmerGradient?.setLocalMatrix(gradientMatrix)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), shimmerPaint)
        canvas.restoreToCount(save)
    }

    private fun updateGradient(width: Int) {
        if (width <= 0) {
            return
        }
        // The gradient is rebuilt only when the width changes; per-frame draws reuse it and only
        // move its local matrix.
        if (shimmerGradient != null && gradientWidth == width) {
            return
        }
        gradientWidth = width
        val bandWidth = width * shimmerWidthRatio
        // Transparent at both ends with the shimmer color in the middle, spanning half the width
        // from x 0; CLAMP extends the transparent end colors beyond the band.
        shimmerGradient = LinearGradient(
            0f,
            0f,
            bandWidth,
            0f,
            intArrayOf(0, shimmerColor, 0),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        shimmerPaint.shader = shimmerGradient
    }
}
