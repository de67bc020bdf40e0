package com.evvabex.activity.view.webtranslate

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.view.DrawableTextView

import addressbar.AddressBarPosition
import addressbar.DisplayState
import addressbar.DisplayStateChangeListener
import addressbar.RightButtonType
import addressbar.WebAddressBarListener

import java.net.URI

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import androidx.core.view.animation.PathInterpolatorCompat

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

class WebAddressBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var expandedHeightPx: Int = 0
        private set
    var collapsedHeightPx: Int = 0
        private set

    // region Views (lateinit, initialized in inflateViews)
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var leftButton: DrawableTextView
    private lateinit var titleLayout: RelativeLayout
    private lateinit var titleRow: LinearLayout
    private lateinit var addressBarLayout: ConstraintLayout
    private lateinit var collapsedBarLayout: LinearLayout
    private lateinit var collapsedTitleText: DrawableTextView
    private lateinit var titleTextView: DrawableTextView
    private lateinit var refreshButton: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var readIcon: ImageView
    private lateinit var guideText: TextView
    // endregion

    // region Reading mode state
    private var readingModeAvailable = false
    private var titleAnimatorSet: AnimatorSet? = null
    private var titleFlashActive = false
    private var pendingTitleReset: Runnable? = null
    // endregion

    private var actionListener: WebAddressBarListener? = null
    private var initialized = false

    // region Drawing state for rounded+shadow rendering
    private val shadowPaint: Paint
    private val expandedCornerRadius: Float
    private val collapsedCornerRadius: Float
    private val cornerInset: Float
    private val tmpRect = Rect()
    // endregion

    private val easeInterpolator: Interpolator = PathInterpolatorCompat.create(
        0.0f,
        0.0f,
        0.58f,
        1.0f
    )

    // region Enums and configuration
    /** Current visual state of the address bar (expanded or collapsed). */
    private var displayState: DisplayState = DisplayState.EXPANDED

    /** Screen position of the address bar (top or bottom). */
    var position: AddressBarPosition = AddressBarPosition.TOP
        set(value) {
            // The constraints are re-applied even when unchanged, but a relayout happens only on a
            // real change. Before inflation only the field is stored.
            val changed = field != value
            field = value
            if (initialized) {
                applyPositionConstraints()
                if (changed) layoutForFraction(expansionFraction)
            }
        }

    /** Current URL displayed in the bar. Updates title text and collapsed width cache. */
    var url: String? = null
        set(value) {
            AgentLogger.logMessage("setUrl", mapOf("url" to value))
            field = value
            // The collapsed pill's width depends on the host text, so a new URL must re-measure
            // it.
            cachedCollapsedWidth = -1
            updateTitleText()
            if (initialized && displayState == DisplayState.COLLAPSED) {
                collapsedTitleText.text = getDisplayTitle()
            }
        }

    /** Current page title. */
    val title: String? = null

    /** Progress value of the loading bar. */
    var progress: Int
        get() = progressBar.progress
        set(v) { progressBar.progress = v }

    private var inputMode = false

    /** Current type of the right button. */
    var rightButtonType: RightButtonType = RightButtonType.REFRESH
        set(value) {
            field = value
            AgentLogger.logMessage("setRightButtonType", mapOf("type" to value.name))
            val res = when (value) {
                RightButtonType.REFRESH -> R.drawable.icon_web_refresh
                RightButtonType.ALL_TABS -> R.drawable.icon_browser_all_tabs
                RightButtonType.HISTORY -> R.drawable.icon_browser_history
                RightButtonType.ADJUST_TRANS -> R.drawable.icon_browser_adjust_trans
            }
            refreshButton.setImageResource(res)
        }
    // endregion

    // region Cached measurement and animation state
    private var cachedCollapsedWidth: Int = -1
    private var expansionFraction: Float = 0f
    private var progressActive = false
    private var dragStarted = false
    private var animating = false
    private var expandAnimator: ValueAnimator? = null
    // endregion

    init {
        // The shadow color comes from setShadowLayer: a 12dp blur, offset 4dp down, at about 16%
        // black.
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            setShadowLayer(
                DensityUtils.dp(context, 12f).toFloat(),
                0f,
                DensityUtils.dp(context, 4f).toFloat(),
                Color.argb(40, 0, 0, 0)
            )
        }
        expandedCornerRadius = DensityUtils.dp(context, 24f).toFloat()
        collapsedCornerRadius = DensityUtils.dp(context, 12f).toFloat()
        cornerInset = DensityUtils.dp(context, 1f).toFloat()
        inflateViews()
        setupClickListeners()
    }

    /**
     * Instantly snaps to expanded (0.0f) or collapsed (1.0f) state with no animation.
     * Used at the end of animations and when the remaining distance is too small to animate.
     */
    private fun settleState(fraction: Float) {
        // Any fraction of 0.5 or more snaps to collapsed, otherwise to expanded. Both paths reset
        // the width and height to MATCH_PARENT/WRAP_CONTENT, undoing the pixel sizes set mid-drag.
        val settledProgress = if (fraction >= 0.5f) 1f else 0f
        expansionFraction = settledProgress

        if (settledProgress >= 1f) {
            val displayTop = isTopPosition()
            displayState = DisplayState.COLLAPSED
            collapsedTitleText.text = getDisplayTitle()
            addressBarLayout.visibility = GONE
            val params = addressBarLayout.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            addressBarLayout.layoutParams = params
            leftButton.alpha = 1f
            refreshButton.alpha = 1f
            titleLayout.alpha = 1f
            collapsedBarLayout.visibility = if (displayTop) GONE else VISIBLE
            collapsedBarLayout.alpha = 1f
            alpha = if (displayTop) 0f else 1f
            progressBar.visibility = GONE
            updateTitleText()
            // Invalidated after every settle so the next drag re-measures the pill with the
            // current title.
            cachedCollapsedWidth = -1
            return
        }

        displayState = DisplayState.EXPANDED
        // On expanding, a pending collapsed-title flash is dropped without re-rendering the
        // collapsed text, because that pill is being hidden.
        cancelTitleReset(false)
        collapsedBarLayout.visibility = GONE
        addressBarLayout.visibility = VISIBLE
        alpha = 1f
        val expandedParams = addressBarLayout.layoutParams
        expandedParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        expandedParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        addressBarLayout.layoutParams = expandedParams
        leftButton.alpha = 1f
        refreshButton.alpha = 1f
        titleLayout.alpha = 1f
        if (progressActive && !inputMode) {
            progressBar.visibility = VISIBLE
        }
        updateTitleText()
        cachedCollapsedWidth = -1
    }

    private fun isTopPosition(): Boolean {
        return position == AddressBarPosition.TOP
    }

    private fun inflateViews() {
        // The layout is inflated directly into this FrameLayout. Every lateinit view is bound
        // before initialized is set true, and setters check that flag.
        LayoutInflater.from(context).inflate(R.layout.view_web_address_bar, this)
        rootLayout = findViewById(R.id.address_bar_root)
        leftButton = findViewById(R.id.address_bar_left_button)
        titleLayout = findViewById(R.id.address_bar_title_layout)
        titleRow = findViewById(R.id.address_bar_title_row)
        titleTextView = findViewById(R.id.address_bar_title_text)
        refreshButton = findViewById(R.id.address_bar_refresh_button)
        addressBarLayout = findViewById(R.id.address_bar_layout)
        collapsedBarLayout = findViewById(R.id.collapsed_bar_layout)
        collapsedTitleText = findViewById(R.id.collapsed_title_text)
        progressBar = findViewById(R.id.address_bar_progressbar)
        readIcon = findViewById(R.id.address_bar_read_icon)
        guideText = findViewById(R.id.address_bar_guide_text)
        collapsedBarLayout.visibility = GONE
        progressBar.visibility = GONE
        expandedHeightPx = DensityUtils.dp(context, 48f)
        collapsedHeightPx = DensityUtils.dp(context, 32f)
        applyPositionConstraints()
        initialized = true
    }

    /**
     * Interpolates the pixel height between [expandedHeightPx] and [collapsedHeightPx]
     * at the given [fraction] (0.0 = expanded, 1.0 = collapsed).
     */
    private fun computeHeightPx(fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f)
        val lerped = expandedHeightPx + (collapsedHeightPx - expandedHeightPx) * f
        // The clamp keeps rounding within the two heights. With 48dp and 32dp at 3x density, f=0.5
        // gives 144 + (96-144)*0.5 = 120px.
        return lerped.toInt().coerceIn(min(collapsedHeightPx, expandedHeightPx), max(collapsedHeightPx, expandedHeightPx))
    }

    /**
     * Measures and caches the collapsed bar's natural width based on the current title.
     * Cached until URL or title flash state changes.
     */
    private fun measureCollapsedWidth(): Int {
        // Only a positive value is a valid cache. -1 marks it stale, and the measured width is at
        // least 1, so a measured 0 can't be mistaken for a cache hit.
        if (cachedCollapsedWidth > 0) return cachedCollapsedWidth
        collapsedTitleText.text = getDisplayTitle()
        // This is measured unconstrained, so the pill's natural content width is found regardless
        // of the current layout.
        val widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        collapsedBarLayout.measure(widthSpec, widthSpec)
        cachedCollapsedWidth = collapsedBarLayout.measuredWidth.coerceAtLeast(1)
        return cachedCollapsedWidth
    }

    /**
     * Returns the full-width target pixel value for the expanded bar, derived from the
     * parent container's width minus 32dp.
     */
    private fun computeExpandedWidth(): Int {
        val parentView = parent as? android.view.View
        val parentWidth = parentView?.width ?: 0
        // Before the parent is laid out its width is 0. The bar's own measured width is used then,
        // never less than 1.
        if (parentWidth <= 0) return measuredWidth.coerceAtLeast(1)
        val margin = DensityUtils.dp(context, 32f)
        return (parentWidth - margin).coerceAtLeast(1)
    }

    /**
     * Snaps the guide-text overlay back to hidden and restores readIcon + titleRow alphas.
     * Called when a drag interrupts the intro animation.
     */
    private fun hideGuideText() {
        if (titleAnimatorSet != null) {
            cancelTitleAnimation()
            guideText.visibility = GONE
            guideText.alpha = 1f
            titleRow.alpha = 1f
            if (readingModeAvailable) {
                readIcon.visibility = VISIBLE
                readIcon.alpha = 1f
            }
        }
    }

    private fun setupClickListeners() {
        leftButton.setOnClickListener {
            Tracker.onClick(it)
            AgentLogger.logMessage("leftButton clicked", mapOf("isInputMode" to inputMode))
            actionListener?.onLeftButtonClick()
        }

        titleLayout.setOnClickListener {
            Tracker.onClick(it)
            AgentLogger.logMessage("titleLayout clicked", mapOf("currentUrl" to url))
            actionListener?.onTitleClick(url)
        }

        collapsedTitleText.setOnClickListener {
            Tracker.onClick(it)
            AgentLogger.logMessage("titleLayout clicked", mapOf("currentUrl" to url))
            actionListener?.onTitleClick(url)
        }

        readIcon.setOnClickListener {
            Tracker.onClick(it)
            AgentLogger.logMessage("readIcon clicked", mapOf("currentUrl" to url))
            actionListener?.onReadIconClick()
        }

        refreshButton.setOnClickListener {
            Tracker.onClick(it)
            AgentLogger.logMessage("rightButton clicked", mapOf("type" to rightButtonType.name, "currentUrl" to url))
            actionListener?.onRightButtonClick(rightButtonType)
        }
    }

    /**
     * Flashes the collapsed bar title to show reading-mode availability.
     * After 2 seconds the flash is switched off automatically.
     */
    private fun showCollapsedTitleTemporarily() {
        // Any earlier flash is dropped silently, without a re-render, because new text is set just
        // below.
        cancelTitleReset(restoreTitle = false)
        titleFlashActive = true
        cachedCollapsedWidth = -1
        collapsedTitleText.text = getDisplayTitle()
        // The runnable clears its own handle before calling cancelTitleReset, so removeCallbacks
        // doesn't target itself. The default restoreTitle=true puts the host text back after 2
        // seconds.
        val resetRunnable = Runnable {
            pendingTitleReset = null
            cancelTitleReset()
        }
        pendingTitleReset = resetRunnable
        postDelayed(resetRunnable, 2000L)
    }

    /**
     * Plays the first-time reading-mode intro animation on the expanded bar.
     * The title text fades out; readIcon and guideText fade in; guideText fades out after
     * a pause; titleRow fades back in. The underlying URL title is never mutated.
     * AnimatorSet ensures all fade transitions are cancelled together if interrupted.
     */
    private fun playReadingModeIntro() {
        cancelTitleAnimation()
        readIcon.alpha = 0f
        readIcon.visibility = VISIBLE
        guideText.alpha = 0f
        guideText.visibility = VISIBLE
        AnimatorSet().apply {
            // All five fades run concurrently with staggered delays of 250ms each. The title fades
            // out at 0ms, the icon and guide fade in at 500ms, the guide fades out at 2750ms, and
            // the title returns at 3250ms, about 3.5s in total.
            playTogether(
                createAlphaAnimator(titleRow, 1f, 0f, 0L),
                createAlphaAnimator(readIcon, 0f, 1f, 500L),
                createAlphaAnimator(guideText, 0f, 1f, 500L),
                createAlphaAnimator(guideText, 1f, 0f, 2750L),
                createAlphaAnimator(titleRow, 0f, 1f, 3250L)
            )
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // This also runs on cancel, because AnimatorSet calls onAnimationEnd after
                    // cancel. That is why the final alphas are forced here.
                    titleAnimatorSet = null
                    guideText.visibility = GONE
                    titleRow.alpha = 1f
                    readIcon.alpha = 1f
                }
            })
            titleAnimatorSet = this
            start()
        }
    }

    private fun syncProgressWithState() {
        expansionFraction = when (displayState) {
            DisplayState.COLLAPSED -> 1f
            DisplayState.EXPANDED -> 0f
        }
    }

    /**
     * Extracts the host (without www prefix) from the current URL and sets it as the
     * expanded bar's title text. Falls back to the raw URL string if parsing fails.
     */
    private fun updateTitleText() {
        if (!initialized) return
        val displayTitle = extractHost(url) ?: title ?: ""
        titleTextView.text = displayTitle
    }

    /**
     * Animates the layout from the current [expansionFraction] to [targetFraction] using a
     * BezierInterpolator. After the animation ends, calls [settleState] to snap the views
     * to their final state.
     */
    private fun animateToFraction(targetFraction: Float) {
        // Any running animator is cancelled first, so its end listener can never settle to a stale
        // target.
        expandAnimator?.cancel()
        expandAnimator = null
        val start = expansionFraction.coerceIn(0f, 1f)
        val end = targetFraction.coerceIn(0f, 1f)
        // A gap under 0.03 settles right away rather than starting an animator too short to be
        // seen.
        if (abs(start - end) < 0.03f) {
            animating = false
            settleState(end)
            return
        }
        animating = true
        val animator = ValueAnimator.ofFloat(start, end).apply {
            // The duration grows with the distance. A full 0 to 1 run gives 140 + 160 = 300ms, and
            // a 0.3 run gives 188ms, kept within 140 to 300ms.
            duration = (140L + (abs(end - start) * 160).toLong()).coerceIn(140L, 300L)
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                expansionFraction = value
                layoutForFraction(value)
            }
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false

                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    expandAnimator = null
                    // settleState runs only on a natural end. A cancel leaves expansionFraction
                    // wherever the last frame put it, so a following drag continues from that
                    // spot.
                    if (!cancelled) settleState(end)
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                    animating = false
                    expandAnimator = null
                }
            })
            start()
        }
        expandAnimator = animator
    }

    /**
     * Applies a [fraction] (0.0 = fully expanded, 1.0 = fully collapsed) to every animated
     * property simultaneously (width, height, alpha, visibility). Called during both drag and
     * animator frames.
     */
    private fun layoutForFraction(fraction: Float) {
        if (!initialized) return
        val f = fraction.coerceIn(0f, 1f)
        val displayTop = isTopPosition()
        collapsedTitleText.text = getDisplayTitle()
        // Near 0 the bar snaps to the expanded look instead of interpolating, so small drag jitter
        // never shrinks the layout width or height.
        if (f <= 0.02f) {
            alpha = 1f
            collapsedBarLayout.visibility = GONE
            addressBarLayout.visibility = VISIBLE
            val params = addressBarLayout.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            addressBarLayout.layoutParams = params
            leftButton.alpha = 1f
            refreshButton.alpha = 1f
            titleLayout.alpha = 1f
            if (progressActive && !inputMode) progressBar.visibility = VISIBLE
            return
        }

        if (f >= 0.98f) {
            addressBarLayout.visibility = GONE
            val params = addressBarLayout.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            addressBarLayout.layoutParams = params
            leftButton.alpha = 1f
            refreshButton.alpha = 1f
            titleLayout.alpha = 1f
            collapsedBarLayout.visibility = if (displayTop) GONE else VISIBLE
            collapsedBarLayout.alpha = 1f
            alpha = if (displayTop) 0f else 1f
            progressBar.visibility = GONE
            return
        }

        // This is the mid-drag band. The width runs linearly from the parent width minus 32dp down
        // to the pill's natural width. For example, a parent of 1080, a 96px margin and a 300px
        // pill at f=0.5 give 984 + (300-984)*0.5 = 642.
        val expandedWidth = computeExpandedWidth()
        val collapsedWidth = measureCollapsedWidth()
        val interpWidth = (expandedWidth + (collapsedWidth - expandedWidth) * f).toInt()
            .coerceIn(min(collapsedWidth, expandedWidth), max(collapsedWidth, expandedWidth))
        collapsedBarLayout.visibility = GONE
        addressBarLayout.visibility = VISIBLE
        addressBarLayout.layoutParams = addressBarLayout.layoutParams.apply {
            width = interpWidth
            height = computeHeightPx(f)
        }
        leftButton.alpha = 1f - f
        refreshButton.alpha = 1f - f
        titleLayout.alpha = 1f - f
        // Only a top bar fades the whole view. A bottom bar keeps the container opaque and fades
        // just the inner controls.
        this@WebAddressBarView.alpha = if (displayTop) 1f - f else 1f
        progressBar.visibility = GONE
    }

    /**
     * Applies the correct ConstraintLayout constraints based on [position].
     * TOP pins the address bar to the top of the parent; BOTTOM pins it to the bottom.
     */
    private fun applyPositionConstraints() {
        val addrParams = addressBarLayout.layoutParams as ConstraintLayout.LayoutParams
        val collapsedParams = collapsedBarLayout.layoutParams as ConstraintLayout.LayoutParams

        when (position) {
            AddressBarPosition.TOP -> {
                addrParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                addrParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                addrParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                addrParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                collapsedParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                collapsedParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                collapsedParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                collapsedParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                collapsedParams.verticalBias = 0.5f
            }
            AddressBarPosition.BOTTOM -> {
                addrParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                addrParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                addrParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                addrParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                collapsedParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                collapsedParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                collapsedParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                collapsedParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            }
        }
        addressBarLayout.layoutParams = addrParams
        collapsedBarLayout.layoutParams = collapsedParams
        rootLayout.requestLayout()
    }

    /**
     * Cancels any pending reading-mode title flash. Optionally re-renders
     * the collapsed title with the URL component so the bar returns to its resting label.
     */
    private fun cancelTitleReset(restoreTitle: Boolean = true) {
        pendingTitleReset?.let { removeCallbacks(it) }
        pendingTitleReset = null
        // The width cache and text are touched only if a flash was actually active.
        // restoreTitle=false is for callers that hide or redraw the pill themselves.
        if (titleFlashActive) {
            titleFlashActive = false
            cachedCollapsedWidth = -1
            if (restoreTitle) {
                collapsedTitleText.text = getDisplayTitle()
                collapsedBarLayout.requestLayout()
            }
        }
    }

    private fun cancelTitleAnimation() {
        titleAnimatorSet?.let {
            // The field is cleared before cancel so the end listener and hideGuideText see no
            // active set.
            titleAnimatorSet = null
            it.cancel()
        }
    }

    private fun hideReadingMode() {
        cancelTitleAnimation()
        cancelTitleReset()
        readIcon.visibility = GONE
        readIcon.alpha = 1f
        guideText.visibility = GONE
        guideText.alpha = 1f
        titleRow.alpha = 1f
    }

    /**
     * Returns the string to display when the bar renders in collapsed mode.
     * During the reading-mode title flash, shows the reading-mode hint text;
     * otherwise the host of the URL, falling back to the page title.
     */
    private fun getDisplayTitle(): CharSequence {
        return if (titleFlashActive) {
            context.getString(R.string.web_address_reading_mode_available_collapsed)
        } else {
            extractHost(url) ?: title ?: ""
        }
    }

    /**
     * Draws a soft drop shadow for [target] using [shadowPaint] before the child views are drawn.
     * Skips views that are not visible or have no size.
     */
    private fun drawRoundedShadow(canvas: Canvas, target: android.view.View, radius: Float) {
        if (target.visibility != VISIBLE || target.width == 0 || target.height == 0) return
        tmpRect.set(0, 0, target.width, target.height)
        // This turns the child's bounds into this view's coordinates, so the shadow sits under the
        // child wherever the constraints placed it.
        offsetDescendantRectToMyCoords(target, tmpRect)
        // The 1dp inset keeps the white fill hidden under the child's edges, so only the blurred
        // shadow shows past it.
        val left = tmpRect.left + cornerInset
        val top = tmpRect.top + cornerInset
        val right = tmpRect.right - cornerInset
        val bottom = tmpRect.bottom - cornerInset
        canvas.drawRoundRect(
            left,
            top,
            right,
            bottom,
            radius - cornerInset,
            radius - cornerInset,
            shadowPaint
        )
    }

    private fun extractHost(url: String?): String? {
        if (url.isNullOrEmpty()) return null
        return try {
            val uri = URI(url)
            // A URI with no host, such as a bare word, is shown as typed. A string that fails to
            // parse is also returned raw.
            val host = uri.host ?: return url
            if (host.startsWith("www.")) host.substring(4) else host
        } catch (e: Exception) {
            url
        }
    }

    private fun createAlphaAnimator(target: android.view.View, start: Float, end: Float, delay: Long): ObjectAnimator {
        return ObjectAnimator.ofFloat(target, View.ALPHA, start, end).apply {
            duration = 250L
            startDelay = delay
            interpolator = easeInterpolator
        }
    }

    fun hideProgress() {
        progressActive = false
        progressBar.visibility = GONE
    }

    fun isProgressVisible(): Boolean {
        return progressBar.visibility == VISIBLE
    }

    /**
     * Finalizes a drag gesture. A fling faster than 900 px/s decides the direction
     * (negative velocity collapses, positive velocity expands); otherwise the
     * 0.38 progress threshold is used. Delegates to [animateToFraction] for the final transition.
     */
    fun onDragEnd(velocityY: Float) {
        // Drags are ignored in input mode. dragStarted is cleared here so the next drag re-syncs
        // its start fraction from displayState.
        if (inputMode || !initialized) return
        dragStarted = false
        val targetFraction: Float
        // A fling faster than 900 px/s in either direction wins over position. A negative velocity
        // collapses and a positive one expands. Without a fling, more than 38% collapsed leads to
        // collapse.
        when {
            velocityY < -900f -> targetFraction = 1f
            velocityY > 900f -> targetFraction = 0f
            else -> {
                targetFraction = if (expansionFraction > 0.38f) 1f else 0f
            }
        }
        animateToFraction(targetFraction)
    }

    /**
     * Resets the loading bar to 0 and makes it visible. Delegates to [showProgress].
     */
    fun resetProgress() {
        progressBar.progress = 0
        showProgress()
    }

    /**
     * Marks loading as active and shows the loading bar when the bar is nearly expanded
     * and not in input mode.
     */
    fun showProgress() {
        progressActive = true
        // Progress shows only while the bar is under 12% collapsed. Otherwise it stays pending in
        // progressActive until the bar settles expanded.
        if (!inputMode && expansionFraction < 0.12f) {
            progressBar.visibility = VISIBLE
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (initialized) {
            // The shadows are drawn before the children so the child views paint over the shadow
            // fill.
            drawRoundedShadow(canvas, addressBarLayout, expandedCornerRadius)
            drawRoundedShadow(canvas, collapsedBarLayout, collapsedCornerRadius)
        }
        super.dispatchDraw(canvas)
    }

    /**
     * Returning false lets alpha fades on this view skip an offscreen layer. Overlapping children
     * may then blend through each other while partly transparent.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        expandAnimator?.cancel()
        expandAnimator = null
        cancelTitleAnimation()
        // The title is not restored here since the view is detaching. Only the pending callback
        // matters.
        cancelTitleReset(restoreTitle = false)
        actionListener = null
    }

    /**
     * Drives progressive expansion/collapse from raw scroll deltas during WebView dragging.
     * [dy] is the change in scrollY (positive = scrolling down → collapse, negative → expand).
     * [range] is the drag distance for a full transition; when null or not positive, 72dp is used.
     * Updates [expansionFraction] clamped to [0, 1] and calls [layoutForFraction] each time.
     */
    fun handleDrag(dy: Float, range: Float?) {
        if (inputMode || dy == 0f || !initialized) return
        // A drag cuts the intro animation short and restores the final alphas, so the title is
        // never left faded out.
        hideGuideText()
        expandAnimator?.cancel()
        expandAnimator = null
        animating = false
        // Only the first delta of a drag resyncs from displayState. This is so a drag that starts
        // after a settle begins exactly at 0 or 1.
        if (!dragStarted) {
            syncProgressWithState()
            dragStarted = true
        }
        // A null, zero or negative range falls back to 72dp, and the result is never below 1px, so
        // the division below never blows up.
        val dragRange = range?.takeIf { it > 0f } ?: DensityUtils.dp(context, 72f).toFloat()
        val dragFraction = dragRange.coerceAtLeast(1f)
        // With a 72dp range (for example 216px at 3x density), a dy of 54 moves the fraction by
        // 0.25.
        expansionFraction = (expansionFraction + dy / dragFraction).coerceIn(
            0f,
            1f
        )
        layoutForFraction(expansionFraction)
    }

    /**
     * Shows or hides the [R.drawable.offline_ic] drawable at the left of the title pill.
     * Uses [DrawableTextView] left-drawable API.
     */
    fun setOfflineIconVisible(visible: Boolean) {
        if (visible) {
            titleTextView.setLeftDrawable(R.drawable.offline_ic)
        } else {
            titleTextView.setLeftDrawable(null)
        }
    }

    fun setOnActionListener(listener: WebAddressBarListener) {
        actionListener = listener
    }

    fun setOnDisplayStateChangeListener(listener: DisplayStateChangeListener) {
    }

    /**
     * Enables or disables the reading-mode availability indicator. When enabled in the expanded
     * state, plays the intro animation; in the collapsed state, shows the read icon and, for a
     * bottom bar, briefly flashes the collapsed title. When disabled, calls [hideReadingMode].
     */
    fun setReadingModeAvailable(available: Boolean) {
        if (!initialized) return
        // Repeated calls with the same value do nothing, so the intro plays once per availability
        // change.
        if (readingModeAvailable == available) return
        readingModeAvailable = available
        AgentLogger.logMessage("setReadingModeAvailable", mapOf(
            "available" to available,
            "state" to displayState.name,
            "position" to position.name)
        )
        if (!available) {
            hideReadingMode()
            return
        }
        // Availability is still recorded in input mode, but no indicator is shown.
        if (inputMode) return
        if (displayState != DisplayState.COLLAPSED) {
            playReadingModeIntro()
            return
        }
        readIcon.alpha = 1f
        readIcon.visibility = VISIBLE
        // The flash shows only on a bottom bar, because a collapsed top bar is fully transparent.
        if (position == AddressBarPosition.BOTTOM) {
            showCollapsedTitleTemporarily()
        }
    }
}
