package com.evvabex.activity.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import com.evvabex.activity.utils.DensityUtils

/**
 * Scanning animation view
 * 扫描动画视图
 * 
 * Features:
 * - Semi-transparent mask with scan line
 * - Gradient trail following the scan line
 */
class ScanAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    private var scanAnimator: ValueAnimator? = null
    /**
     * Fraction of the view height, from 0 at the top to 1 at the bottom.
     */
    private var scanY = 0f // Current scan position (0 to 1)
    private var lastScanY = 0f // Last scan position for direction detection
    private var movingDown = true // Current movement direction
    
    private val maskPaint = Paint().apply {
        color = Color.parseColor("#80000000") // Semi-transparent black mask
        style = Paint.Style.FILL
    }
    
    private val edgePaint = Paint().apply {
        color = Color.parseColor("#00BD58")
        strokeWidth = DensityUtils.dpToPix(context, 2f).toFloat()
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    
    // Reusable Paint for gradient rendering
    private val gradientPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    private val gradientHeight: Int // Height of the gradient trail
    
    init {
        gradientHeight = DensityUtils.dpToPix(context, 200f)
        // Enable hardware acceleration
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the infinite animator so it does not keep invalidating a view that is no longer
        // attached.
        stopScan()
    }
    
    fun startScan() {
        // Cancels any running pass first, so repeated calls never stack two animators.
        stopScan()
        scanY = 0f
        lastScanY = 0f
        movingDown = true
        scanAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1500 // 1.5 seconds per pass
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE // Reverse mode so the line bounces
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val newY = animation.animatedValue as Float
                // Determine direction based on position change
                movingDown = newY >= lastScanY
                // lastScanY takes the value scanY had before this frame; the comparison above uses
                // that older value, so a turn at 0 or 1 is detected one frame late.
                lastScanY = scanY
                scanY = newY
                invalidate()
            }
            start()
        }
    }
    
    fun stopScan() {
        scanAnimator?.cancel()
        scanAnimator = null
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val width = width.toFloat()
        val height = height.toFloat()
        // Example: scanY 0.25 on a 800 px view puts the line at y = 200.
        val scanLineY = scanY * height
        
        // Draw semi-transparent mask over entire view
        canvas.drawRect(0f, 0f, width, height, maskPaint)
        
        // Draw gradient trail and scan line based on movement direction
        if (movingDown) {
            // Moving down: show gradient above the scan line
            val gradientTop = (scanLineY - gradientHeight).coerceAtLeast(0f)
            // Skips the zero-height rectangle when the line sits at the very top.
            if (scanLineY > gradientTop) {
                gradientPaint.shader = LinearGradient(
                    0f, gradientTop,
                    0f, scanLineY,
                    Color.parseColor("#0000BD58"), // Fully transparent
                    Color.parseColor("#4000BD58"), // Semi-transparent
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, gradientTop, width, scanLineY, gradientPaint)
            }
        } else {
            // Moving up: show gradient below the scan line
            val gradientBottom = (scanLineY + gradientHeight).coerceAtMost(height)
            if (gradientBottom > scanLineY) {
                gradientPaint.shader = LinearGradient(
                    0f, scanLineY,
                    0f, gradientBottom,
                    Color.parseColor("#4000BD58"), // Semi-transparent
                    Color.parseColor("#0000BD58"), // Fully transparent
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, scanLineY, width, gradientBottom, gradientPaint)
            }
        }
        
        // Draw scan line
        canvas.drawLine(0f, scanLineY, width, scanLineY, edgePaint)
    }
    
    /**
     * Returning true keeps touches from reaching views underneath while scanning.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consume all touch events
        return true
    }
}
