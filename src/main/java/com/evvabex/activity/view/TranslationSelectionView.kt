/*
 * Draws a dimmed full-screen overlay with a clear rectangular cutout, corner marks and edge grips,
 * and lets the user move or resize that cutout by touch. A caller sets the starting rectangle with
 * setSelectionRect, which grows the cutout out of its center once the view has a size; touches are
 * swallowed until that entry animation reaches full size. setTranslationState switches modes:
 * translating blocks editing, while result mode adds a close button and an upward-swipe exit, both
 * reported through OnExitListener. A hint tooltip shows until the first finished touch, remembered
 * through PreferenceHelper, and the region getters expose the current rectangle in whole pixels.
 */
package com.evvabex.activity.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import com.evvabex.activity.R
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import androidx.core.content.ContextCompat

/**
 * Selection view for translation - frame with rounded corner marks, edge grips and hit zones
 */
class TranslationSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Each state sets interactionEnabled in setTranslationState; RESULT also draws the close
     * button and routes touches through the close and swipe handling first.
     */
    enum class TranslationState {
        SELECTING,
        TRANSLATING,
        RESULT
    }

    /**
     * Remembers what an ACTION_DOWN in RESULT state landed on, so the following MOVE and UP events
     * go to the same target.
     */
    private enum class TouchTarget {
        NONE,
        CLOSE_BUTTON,
        SWIPE,
        SELECTION
    }

    /**
     * Result of hitTest; picks which edges the following MOVE events change.
     */
    enum class DragHandle {
        NONE,
        MOVE,
        TOP, BOTTOM, LEFT, RIGHT,
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private val density = context.resources.displayMetrics.density

    /**
     * Converts density-independent units to pixels, e.g. at density 2.0, dp(16f) gives 32 px.
     */
    private fun dp(value: Float): Float = value * density

    private val strokeWidthPx = dp(3f)
    private val cornerLength = dp(16f)
    private val cornerRadius = dp(3f)
    private val gripLength = dp(16f)
    /**
     * Half-width of the band around each edge that counts as grabbing that edge, applied on both
     * sides of the line.
     */
    private val touchTolerance = dp(30f)

    /**
     * Lower limits the resize functions try to keep; a step that would go below them is dropped
     * unless it grows the rectangle.
     */
    private val minWidth = dp(100f)
    private val minHeight = dp(80f)

    private val tooltipGap = dp(16f)
    private val tooltipPaddingX = dp(16f)
    private val tooltipPaddingY = dp(8f)
    private val tooltipRadius = dp(20f)
    private val shadowRadius = dp(4f)
    private val shadowOffsetY = dp(2f)
    private val textSize = dp(13f)

    private val overlayColor: Int
    private val borderColor: Int
    private val shadowColor: Int

    /**
     * Current selection in view coordinates; hit testing, clamping and the region getters read
     * this, while drawing uses animatedRect.
     */
    private val selectionRect = RectF()
    private val overlayPaint: Paint
    private val clearPaint: Paint
    private val borderPaint: Paint
    private val gripPaint: Paint
    /**
     * Reused for all four corners and reset before each one, so onDraw allocates no new paths for
     * them.
     */
    private val cornerPath = Path()
    private val tooltipPaint: Paint
    private val tooltipTextPaint: Paint
    private val tooltipPrefix: String
    private val tooltipTime: String
    private val tooltipSuffix: String
    private val tooltipText: SpannableString

    /**
     * Loaded from preferences and only ever switched from false to true, by markTooltipShown.
     */
    private var tooltipShown: Boolean
    private val textPaint: TextPaint

    private var translationState = TranslationState.SELECTING
    private var interactionEnabled = true

    // Close button
    private val closeRadius = dp(20f)
    private val closeMarginTop = dp(12f)
    private val closeMarginRight = dp(12f)
    /**
     * Filled in by drawCloseButton, so it holds the button bounds only after a RESULT frame has
     * been drawn; touch handling tests against it.
     */
    private val closeRect = RectF()
    private val closeBgPaint: Paint
    private val closeIconPaint: Paint

    // Swipe gesture
    private val swipeThreshold = dp(80f)
    /**
     * Y of the ACTION_DOWN that started a possible swipe in RESULT state, compared with the UP
     * position.
     */
    private var swipeStartY = 0f
    private var pressTarget = TouchTarget.NONE

    interface OnExitListener {
        fun onExit()
    }

    // Entry animation
    private var animProgress = 0f
    private var animator: ValueAnimator? = null
    /**
     * Set when setSelectionRect is called before layout; onSizeChanged then starts the animation
     * and clears it.
     */
    private var pendingAnimate = false

    private var exitListener: OnExitListener? = null

    private var dragHandle = DragHandle.NONE
    private var touchDownX = 0f
    private var touchDownY = 0f

    interface SelectionListener {
        fun onSelectionStart()
        fun onSelectionEnd()
    }

    private var selectionListener: SelectionListener? = null

    /**
     * These truncate toward zero through toInt, e.g. a left edge of 12.7 px gives regionX 12.
     */
    val regionWidth: Int get() = selectionRect.width().toInt()
    val regionHeight: Int get() = selectionRect.height().toInt()
    val regionX: Int get() = selectionRect.left.toInt()
    val regionY: Int get() = selectionRect.top.toInt()

    init {
        overlayColor = ContextCompat.getColor(context, R.color.screen_translate_overlay)
        borderColor = ContextCompat.getColor(context, R.color.screen_translate_border)
        shadowColor = ContextCompat.getColor(context, R.color.screen_translate_tooltip_shadow)

        overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = overlayColor
            style = Paint.Style.FILL
        }

        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            style = Paint.Style.FILL
        }

        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = strokeWidthPx
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(cornerRadius)
        }

        gripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = strokeWidthPx
            strokeCap = Paint.Cap.ROUND
        }

        tooltipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.screen_translate_tooltip_bg)
            style = Paint.Style.FILL
            setShadowLayer(shadowRadius, 0f, shadowOffsetY, shadowColor)
        }

        tooltipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.screen_translate_tooltip_text)
            textSize = this@TranslationSelectionView.textSize
        }

        tooltipPrefix = context.getString(R.string.screen_translate_selection_tooltip_prefix)
        tooltipTime = context.getString(R.string.screen_translate_selection_tooltip_time)
        tooltipSuffix = context.getString(R.string.screen_translate_selection_tooltip_suffix)
        // The span covers exactly the middle part: with a 5-character prefix and a 3-character
        // time string, characters 5 to 7 take borderColor.
        tooltipText = SpannableString(tooltipPrefix + tooltipTime + tooltipSuffix).apply {
            setSpan(
                ForegroundColorSpan(borderColor),
                tooltipPrefix.length,
                tooltipPrefix.length + tooltipTime.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Same key that markTooltipShown writes, so the hint is skipped in later sessions once
        // dismissed.
        tooltipShown = PreferenceHelper.get(context, "screen_translate_tooltip_shown", false)

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.screen_translate_tooltip_text)
            textSize = this@TranslationSelectionView.textSize
        }

        closeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.screen_translate_close_bg)
            style = Paint.Style.FILL
        }

        closeIconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.screen_translate_close_x)
            style = Paint.Style.STROKE
            strokeWidth = dp(1.5f)
            strokeCap = Paint.Cap.ROUND
        }

        // A software layer gives the view its own buffer, so the CLEAR paint in onDraw erases only
        // the overlay painted into it and the content behind shows through the cutout.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setOnExitListener(listener: OnExitListener?) {
        exitListener = listener
    }

    fun setOnSelectionInteractionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    /**
     * Starts the entry animation at once if the view is laid out, otherwise defers it to
     * onSizeChanged.
     */
    fun setSelectionRect(left: Float, top: Float, right: Float, bottom: Float) {
        selectionRect.set(left, top, right, bottom)
        if (width > 0 && height > 0) {
            startEntryAnimation()
        } else {
            pendingAnimate = true
        }
    }

    /**
     * Cancels any running animation and restarts from 0; the overshoot interpolator makes progress
     * briefly exceed 1 before settling at exactly 1.
     */
    private fun startEntryAnimation() {
        animator?.cancel()
        animProgress = 0f
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 350
            interpolator = OvershootInterpolator(1.2f)
            addUpdateListener {
                animProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops update callbacks from invalidating a view that is no longer attached.
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (width == 0 || height == 0) return

        // Order matters: the overlay fills the screen, the clear paint punches the cutout, then
        // corners and grips are stroked on top of the cleared area.
        val drawRect = animatedRect
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
        canvas.drawRect(drawRect, clearPaint)

        drawCorners(canvas, drawRect)
        drawEdgeGrips(canvas, drawRect)

        // Waits until the cutout is half grown, and only in selecting mode while the hint has not
        // been dismissed.
        if (animProgress >= 0.5f && translationState == TranslationState.SELECTING && !tooltipShown) {
            drawTooltip(canvas, drawRect)
        }

        if (translationState == TranslationState.RESULT) {
            drawCloseButton(canvas)
        }
    }

    /**
     * Returns selectionRect itself at exactly full progress; otherwise a new rect scaled about the
     * center, e.g. 200x100 at progress 0.5 gives 100x50 with the same center, and during overshoot
     * slightly larger than the selection.
     */
    private val animatedRect: RectF
        get() {
            if (animProgress == 1f) return selectionRect
            val cx = selectionRect.centerX()
            val cy = selectionRect.centerY()
            val hw = selectionRect.width() / 2f * animProgress
            val hh = selectionRect.height() / 2f * animProgress
            return RectF(cx - hw, cy - hh, cx + hw, cy + hh)
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs an animation that setSelectionRect deferred because the view had no size yet.
        if (pendingAnimate && w > 0 && h > 0) {
            pendingAnimate = false
            startEntryAnimation()
        }
    }

    /**
     * Each corner is an L of two cornerLength strokes meeting at the rectangle corner;
     * CornerPathEffect rounds the bend.
     */
    private fun drawCorners(canvas: Canvas, r: RectF) {
        val cl = cornerLength

        cornerPath.reset()
        cornerPath.moveTo(r.left + cl, r.top)
        cornerPath.lineTo(r.left, r.top)
        cornerPath.lineTo(r.left, r.top + cl)
        canvas.drawPath(cornerPath, borderPaint)

        cornerPath.reset()
        cornerPath.moveTo(r.right - cl, r.top)
        cornerPath.lineTo(r.right, r.top)
        cornerPath.lineTo(r.right, r.top + cl)
        canvas.drawPath(cornerPath, borderPaint)

        cornerPath.reset()
        cornerPath.moveTo(r.left + cl, r.bottom)
        cornerPath.lineTo(r.left, r.bottom)
        cornerPath.lineTo(r.left, r.bottom - cl)
        canvas.drawPath(cornerPath, borderPaint)

        cornerPath.reset()
        cornerPath.moveTo(r.right - cl, r.bottom)
        cornerPath.lineTo(r.right, r.bottom)
        cornerPath.lineTo(r.right, r.bottom - cl)
        canvas.drawPath(cornerPath, borderPaint)
    }

    private fun drawEdgeGrips(canvas: Canvas, r: RectF) {
        // Half the grip length, so each grip is centered on the midpoint of its edge.
        val gl = gripLength / 2f
        canvas.drawLine(r.centerX() - gl, r.top, r.centerX() + gl, r.top, gripPaint)
        canvas.drawLine(r.centerX() - gl, r.bottom, r.centerX() + gl, r.bottom, gripPaint)
        canvas.drawLine(r.left, r.centerY() - gl, r.left, r.centerY() + gl, gripPaint)
        canvas.drawLine(r.right, r.centerY() - gl, r.right, r.centerY() + gl, gripPaint)
    }

    private fun drawTooltip(canvas: Canvas, r: RectF) {
        // Text width is the rect width minus both paddings, but at least 60dp; at density 2 a 300
        // px rect gives 236 px, so the pill comes out 300 px wide, matching the rect.
        val availW = (r.width() - tooltipPaddingX * 2).coerceAtLeast(dp(60f))
        val layout = StaticLayout.Builder.obtain(tooltipText, 0, tooltipText.length, textPaint, availW.toInt())
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()

        val textW = layout.width.toFloat()
        val textH = layout.height.toFloat()
        val pillW = textW + tooltipPaddingX * 2
        val pillH = textH + tooltipPaddingY * 2
        val pillX = r.centerX() - pillW / 2f
        var pillY = r.top - tooltipGap - pillH
        // If the pill would sit less than 8dp from the top of the view, it is placed below the
        // selection instead.
        if (pillY < dp(8f)) {
            pillY = r.bottom + tooltipGap
        }

        val pillRect = RectF(pillX, pillY, pillX + pillW, pillY + pillH)
        canvas.drawRoundRect(pillRect, tooltipRadius, tooltipRadius, tooltipPaint)

        canvas.save()
        canvas.translate(pillRect.left + tooltipPaddingX, pillRect.top + tooltipPaddingY)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Looks up the platform status bar height by resource name, falling back to 24dp when it is
     * not found.
     */
    private val statusBarHeight: Float
        get() {
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId).toFloat() else dp(24f)
        }

    // ===== Close Button =====
    private fun drawCloseButton(canvas: Canvas) {
        // Button center sits closeRadius plus the margins in from the right edge and below the
        // status bar.
        val buttonX = width - closeMarginRight - closeRadius
        val buttonY = statusBarHeight + closeMarginTop + closeRadius
        // Extra touch area around the close button
        val touchInset = dp(0f)
        closeRect.set(
            buttonX - closeRadius - touchInset, buttonY - closeRadius - touchInset,
            buttonX + closeRadius + touchInset, buttonY + closeRadius + touchInset
        )
        canvas.drawCircle(buttonX, buttonY, closeRadius, closeBgPaint)
        // The X arms run from the center out to 0.4 of the radius along both diagonals.
        val half = closeRadius * 0.4f
        canvas.drawLine(buttonX - half, buttonY - half, buttonX + half, buttonY + half, closeIconPaint)
        canvas.drawLine(buttonX - half, buttonY + half, buttonX + half, buttonY - half, closeIconPaint)
    }

    /**
     * When moving, the whole rect is shifted back inside so its size is kept; when resizing, only
     * the edges that left the view are cut back.
     */
    private fun clampToBounds() {
        val maxW = width.toFloat()
        val maxH = height.toFloat()
        if (dragHandle == DragHandle.MOVE) {
            if (selectionRect.left < 0f) selectionRect.offset(-selectionRect.left, 0f)
            if (selectionRect.top < 0f) selectionRect.offset(0f, -selectionRect.top)
            if (selectionRect.right > maxW) selectionRect.offset(maxW - selectionRect.right, 0f)
            if (selectionRect.bottom > maxH) selectionRect.offset(0f, maxH - selectionRect.bottom)
        } else {
            selectionRect.left = selectionRect.left.coerceAtLeast(0f)
            selectionRect.top = selectionRect.top.coerceAtLeast(0f)
            selectionRect.right = selectionRect.right.coerceAtMost(maxW)
            selectionRect.bottom = selectionRect.bottom.coerceAtMost(maxH)
        }
    }

    /**
     * Persists the flag once, so later touches neither write preferences nor log again.
     */
    private fun markTooltipShown() {
        if (!tooltipShown) {
            tooltipShown = true
            PreferenceHelper.put(context, "screen_translate_tooltip_shown", true)
            Logger.d("TranslationSelectionView", "Tooltip marked as shown after user interaction")
        }
    }

    /**
     * Corner cases are tested first, so where two bands overlap the corner wins; at density 2
     * (tolerance 60 px) with left 100 and top 100, a touch at (130, 90) gives TOP_LEFT. A plain
     * edge needs the touch beyond the corner bands, and anything else strictly inside the rect is
     * MOVE.
     */
    private fun hitTest(tx: Float, ty: Float): DragHandle {
        val r = selectionRect
        val tol = touchTolerance
        val nearLeft = tx in (r.left - tol)..(r.left + tol)
        val nearRight = tx in (r.right - tol)..(r.right + tol)
        val nearTop = ty in (r.top - tol)..(r.top + tol)
        val nearBottom = ty in (r.bottom - tol)..(r.bottom + tol)
        val inMiddleHoriz = tx > r.left + tol && tx < r.right - tol
        val inMiddleVert = ty > r.top + tol && ty < r.bottom - tol

        return when {
            nearTop && nearLeft -> DragHandle.TOP_LEFT
            nearTop && nearRight -> DragHandle.TOP_RIGHT
            nearBottom && nearLeft -> DragHandle.BOTTOM_LEFT
            nearBottom && nearRight -> DragHandle.BOTTOM_RIGHT
            nearTop && inMiddleHoriz -> DragHandle.TOP
            nearBottom && inMiddleHoriz -> DragHandle.BOTTOM
            nearLeft && inMiddleVert -> DragHandle.LEFT
            nearRight && inMiddleVert -> DragHandle.RIGHT
            tx > r.left && tx < r.right && ty > r.top && ty < r.bottom -> DragHandle.MOVE
            else -> DragHandle.NONE
        }
    }

    private fun moveSelection(dx: Float, dy: Float) {
        selectionRect.offset(dx, dy)
    }

    /**
     * Accepts the step if the new height is at least minHeight or larger than now; with minHeight
     * 160 px and height 170, dy of +20 gives 150 and the whole step is dropped rather than
     * clamped.
     */
    private fun resizeTop(dy: Float) {
        val newTop = selectionRect.top + dy
        if ((selectionRect.bottom - newTop) >= minHeight || (selectionRect.bottom - newTop) > selectionRect.height()) {
            selectionRect.top = newTop
        }
    }

    /**
     * Same rule as resizeTop, applied to the bottom edge.
     */
    private fun resizeBottom(dy: Float) {
        val newBottom = selectionRect.bottom + dy
        if ((newBottom - selectionRect.top) >= minHeight || (newBottom - selectionRect.top) > selectionRect.height()) {
            selectionRect.bottom = newBottom
        }
    }

    /**
     * Same rule for width, moving the left edge.
     */
    private fun resizeLeft(dx: Float) {
        val newLeft = selectionRect.left + dx
        if ((selectionRect.right - newLeft) >= minWidth || (selectionRect.right - newLeft) > selectionRect.width()) {
            selectionRect.left = newLeft
        }
    }

    /**
     * Same rule for width, moving the right edge.
     */
    private fun resizeRight(dx: Float) {
        val newRight = selectionRect.right + dx
        if ((newRight - selectionRect.left) >= minWidth || (newRight - selectionRect.left) > selectionRect.width()) {
            selectionRect.right = newRight
        }
    }

    /**
     * In RESULT state touches first pass through close and swipe routing; only presses on the
     * selection fall through to the editing code below.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is consumed and ignored while the entry animation is below full size.
        if (animProgress < 1f) return true
        if (translationState == TranslationState.RESULT) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (closeRect.contains(event.x, event.y)) {
                        pressTarget = TouchTarget.CLOSE_BUTTON
                        return true
                    }
                    // A press outside the selection and its edge bands becomes a swipe candidate
                    // instead of an edit.
                    if (hitTest(event.x, event.y) == DragHandle.NONE) {
                        pressTarget = TouchTarget.SWIPE
                        swipeStartY = event.y
                        return true
                    }
                    pressTarget = TouchTarget.SELECTION
                    // intentionally fall through to interactionEnabled check for selection editing
                }
                MotionEvent.ACTION_MOVE -> {
                    when (pressTarget) {
                        TouchTarget.CLOSE_BUTTON, TouchTarget.SWIPE -> return true
                        TouchTarget.SELECTION -> {
                            // fall through to selection editing
                        }
                        else -> return true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when (pressTarget) {
                        TouchTarget.CLOSE_BUTTON -> {
                            if (event.action == MotionEvent.ACTION_UP && closeRect.contains(event.x, event.y)) {
                                exitListener?.onExit()
                                Logger.d("TranslationSelectionView", "Close button clicked, exiting")
                            }
                            pressTarget = TouchTarget.NONE
                            return true
                        }
                        TouchTarget.SWIPE -> {
                            // Exits when the finger ended more than swipeThreshold above its
                            // start; at density 2 the threshold is 160 px, so down at 900 and up
                            // at 700 (200 px) exits.
                            if (event.action == MotionEvent.ACTION_UP && swipeStartY - event.y > swipeThreshold) {
                                exitListener?.onExit()
                                Logger.d("TranslationSelectionView", "Swipe up detected, exiting")
                            }
                            pressTarget = TouchTarget.NONE
                            return true
                        }
                        TouchTarget.SELECTION -> {
                            pressTarget = TouchTarget.NONE
                        }
                        else -> return true
                    }
                }
            }
        }

        // Events are still consumed while editing is disabled, so nothing under the view receives
        // them.
        if (!interactionEnabled) return true

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                dragHandle = hitTest(event.x, event.y)
                if (dragHandle != DragHandle.NONE) {
                    // onSelectionEnd is called as a drag begins on the selection, and
                    // onSelectionStart when it is released.
                    selectionListener?.onSelectionEnd()
                }
                Logger.d("TranslationSelectionView", "Touch down, mode: $dragHandle")
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragHandle == DragHandle.NONE) return true

                // Deltas are measured from the previous event, since touchDownX/Y are updated
                // after each move, so each step applies only the incremental motion.
                val dx = event.x - touchDownX
                val dy = event.y - touchDownY

                when (dragHandle) {
                    DragHandle.MOVE -> moveSelection(dx, dy)
                    DragHandle.TOP -> resizeTop(dy)
                    DragHandle.BOTTOM -> resizeBottom(dy)
                    DragHandle.LEFT -> resizeLeft(dx)
                    DragHandle.RIGHT -> resizeRight(dx)
                    // A corner handle applies both of its edge resizes, each accepted or dropped
                    // on its own.
                    DragHandle.TOP_LEFT -> { resizeTop(dy); resizeLeft(dx) }
                    DragHandle.TOP_RIGHT -> { resizeTop(dy); resizeRight(dx) }
                    DragHandle.BOTTOM_LEFT -> { resizeBottom(dy); resizeLeft(dx) }
                    DragHandle.BOTTOM_RIGHT -> { resizeBottom(dy); resizeRight(dx) }
                    DragHandle.NONE -> {}
                }

                touchDownX = event.x
                touchDownY = event.y
                // Clamping after the change keeps the rect inside the view before it is redrawn.
                clampToBounds()
                invalidate()
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragHandle != DragHandle.NONE) {
                    selectionListener?.onSelectionStart()
                }
                dragHandle = DragHandle.NONE
                // Any finished touch that reaches this point dismisses the hint, even one that
                // grabbed nothing.
                markTooltipShown()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
        Logger.d("TranslationSelectionView", "Interaction enabled: $enabled")
    }

    /**
     * Resets pressTarget so a gesture begun in the old state is not finished in the new one, and
     * sets interactionEnabled regardless of earlier setInteractionEnabled calls.
     */
    fun setTranslationState(state: TranslationState) {
        translationState = state
        pressTarget = TouchTarget.NONE
        when (state) {
            TranslationState.SELECTING -> interactionEnabled = true
            TranslationState.TRANSLATING -> interactionEnabled = false
            TranslationState.RESULT -> interactionEnabled = true
        }
        invalidate()
        Logger.d("TranslationSelectionView", "Translation state changed to: $state")
    }
}
