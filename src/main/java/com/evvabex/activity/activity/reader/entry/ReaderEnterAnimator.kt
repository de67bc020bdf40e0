/*
 * Captures a downscaled bitmap of the launching activity's window and parks it in
 * ReaderEnterSnapshotStore, then runs the launch callback. The target activity later calls
 * playSnapshotOverlay, which consumes that bitmap and lays it over its own window. On API 33+ with
 * a ready ShaderSnapView it drives a shader progress; otherwise it fades an ImageView out. The
 * store is the only state shared between the two activities, so captureAndLaunch must run before
 * playSnapshotOverlay. When the animation ends or is cancelled, the overlay is removed and the
 * bitmap recycled.
 */
package com.evvabex.activity.activity.reader.entry

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import com.evvabex.activity.utils.Logger

import java.lang.ref.WeakReference

/**
 * 入口截图 shader 动画协调器。
 *
 * 流程：先截 decorView 位图并 `ReaderEnterSnapshotStore.put`，再调用宿主传入的 onLaunch。
 * 目标 activity 通过 [playSnapshotOverlay] 取出 bitmap 并渲染 shader 动画；
 * Android < 13 fallback 到普通 alpha 淡出。
 *
 * Orchestrates the snapshot + shader animation on the reader entry path.
 * Captures the decorView bitmap, stores it in [ReaderEnterSnapshotStore]
 * and calls the provided onLaunch callback; the target activity then
 * retrieves the bitmap and plays the shader animation.
 *
 * On Android < 13 (API 33), or when the shader view is not ready, a
 * simple alpha fade-out is played instead.
 *
 * Snapshot failures (OOM or any other throwable) are caught and result in
 * a direct `onLaunch()` call with no visual transition.
 */
object ReaderEnterAnimator {

    private const val TAG = "ReaderEnterAnimator"

    /** Cap for the snapshot's long side. */
    private const val SNAPSHOT_MAX_LONG_SIDE = 1280

    /** Duration of the fallback fade (API < 33 or shader not ready). */
    private const val FALLBACK_DURATION_MS = 320L
    private const val SHADER_DURATION_MS = 1400L
    /**
     * The shader progress runs from 0 to this value rather than to 1, and the overlay is removed
     * when it gets there.
     */
    private const val PROGRESS_END = 0.80f

    @JvmStatic
    fun captureAndLaunch(
        activity: Activity,
        onLaunch: () -> Unit
    ) {
        // Every exit path calls safeLaunch, and this flag makes onLaunch run at most once.
        // Anything onLaunch throws is logged and not rethrown to the caller.
        val launched = java.util.concurrent.atomic.AtomicBoolean(false)
        val safeLaunch = {
            if (launched.compareAndSet(false, true)) {
                try { onLaunch() } catch (t: Throwable) {
                    Logger.e(TAG, "onLaunch threw: ${t.message}")
                }
            }
        }

        val decorView: View? = activity.window?.decorView
        // A zero-sized window cannot back a bitmap, so the reader launches with no snapshot and
        // the target finds nothing to consume.
        if (decorView !is ViewGroup || decorView.width <= 0 || decorView.height <= 0) {
            Logger.d(TAG, "decorView not ready, fallback to direct launch")
            safeLaunch()
            return
        }

        // Both catch branches leave bitmap null, so any capture failure degrades to a plain
        // launch.
        var bitmap: Bitmap? = null
        try {
            bitmap = captureBitmap(decorView)
        } catch (t: OutOfMemoryError) {
            Logger.e(TAG, "snapshot OOM: ${t.message}")
        } catch (t: Throwable) {
            Logger.e(TAG, "snapshot failed: ${t.message}")
        }

        if (bitmap == null) {
            safeLaunch()
            return
        }

        // The bitmap is stored before onLaunch runs, so it is already waiting when the started
        // activity calls playSnapshotOverlay.
        ReaderEnterSnapshotStore.INSTANCE.put(bitmap)
        safeLaunch()
    }

    private fun captureBitmap(decorView: ViewGroup): Bitmap {
        val w = decorView.width
        val h = decorView.height
        val longSide = maxOf(w, h)
        // Only the long side is capped. For example, a 1080x2400 window gives scale 1280/2400 ≈
        // 0.533 and a 576x1280 bitmap. A 720x1280 window keeps scale 1.
        val scale = if (longSide > SNAPSHOT_MAX_LONG_SIDE) {
            SNAPSHOT_MAX_LONG_SIDE.toFloat() / longSide.toFloat()
        } else 1f
        // Flooring can reach 0 for a very thin window, and createBitmap rejects 0, so each side is
        // held at 1 or more.
        val outW = (w * scale).toInt().coerceAtLeast(1)
        val outH = (h * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scaling the canvas lets the decorView draw at its normal size while filling the smaller
        // bitmap.
        if (scale != 1f) canvas.scale(scale, scale)
        decorView.draw(canvas)
        Logger.d(TAG, "captureBitmap src=${w}x$h out=${outW}x${outH} scale=$scale")
        return bitmap
    }

    /**
     * Plays the entry overlay on the given activity. No-op if no snapshot
     * is pending.
     */
    @JvmStatic
    fun playSnapshotOverlay(activity: Activity) {
        // consume empties the store, so a second call, for example on a recreated activity,
        // returns here and does nothing.
        val bitmap = ReaderEnterSnapshotStore.INSTANCE.consume() ?: return
        val decorView: View? = activity.window?.decorView
        val parent = if (decorView is ViewGroup) decorView else null
        if (parent == null) {
            // No overlay will own the bitmap, so it is recycled at once.
            recycle(bitmap)
            return
        }
        attachSnapshotOverlay(activity, parent, bitmap)
    }

    private fun attachSnapshotOverlay(
        activity: Activity,
        parent: ViewGroup,
        bitmap: Bitmap
    ) {
        // The animator listeners keep only a weak reference, so a running animation does not hold
        // the activity alive. cleanup only logs when the activity is gone.
        val weakActivity = WeakReference(activity)
        // API < 33 or shader not ready: simple alpha fade below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val overlay = ShaderSnapView(activity, bitmap).apply {
                // 让 overlay 占满整个 decorView。
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // overlay 自己消费点击 / 触摸，避免穿透到下方页面。
                isClickable = true
                isFocusable = true
            }
            // A view that is not ready is never added to the hierarchy, and control falls through
            // to the fade path below.
            if (!overlay.isReady()) {
                Logger.e(TAG, "ShaderSnapView not ready, fallback to fade")
            } else {
                parent.addView(overlay)
                Logger.d(TAG, "playSnapshotOverlay (shader) attached")
                playShader(overlay, bitmap, weakActivity)
                return
            }
        }
        val fallback = ImageView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_XY
            isClickable = true
            isFocusable = true
            // A hardware layer lets each alpha frame be composited from the cached layer instead
            // of redrawing the bitmap.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        parent.addView(fallback)
        Logger.d(TAG, "playSnapshotOverlay (fallback fade) attached")
        playFallbackFade(fallback, bitmap, weakActivity)
    }

    private fun playShader(
        view: ShaderSnapView,
        bitmap: Bitmap,
        weakActivity: WeakReference<Activity>
    ) {
        // A cancelled ValueAnimator also delivers onAnimationEnd, so this flag makes cleanup run
        // once.
        val ended = java.util.concurrent.atomic.AtomicBoolean(false)
        val safeCleanup = {
            if (ended.compareAndSet(false, true)) cleanup(listOf(view), bitmap, weakActivity)
        }
        val animator = ValueAnimator.ofFloat(0f, PROGRESS_END).apply {
            duration = SHADER_DURATION_MS
            // The accelerating curve keeps early progress slow and speeds it up toward
            // PROGRESS_END.
            interpolator = AccelerateInterpolator(1.1f)
            addUpdateListener { view.setProgress(it.animatedValue as Float) }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) { safeCleanup() }
            override fun onAnimationCancel(animation: Animator) { safeCleanup() }
        })
        animator.start()
    }

    private fun playFallbackFade(
        view: ImageView,
        bitmap: Bitmap,
        weakActivity: WeakReference<Activity>
    ) {
        val animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = FALLBACK_DURATION_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener { view.alpha = it.animatedValue as Float }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                cleanup(listOf(view), bitmap, weakActivity)
            }

            override fun onAnimationCancel(animation: Animator) {
                // A second cleanup call does no harm, because the view has no parent by then and
                // the bitmap is already recycled.
                cleanup(listOf(view), bitmap, weakActivity)
            }
        })
        animator.start()
    }

    private fun cleanup(
        views: List<View>,
        bitmap: Bitmap,
        weakActivity: WeakReference<Activity>
    ) {
        // The activity is read only for the log below. Views and the bitmap are released whether
        // or not it still exists.
        val activity = weakActivity.get()
        for (v in views) {
            // A view whose parent is already gone is skipped, so repeated calls are harmless.
            val p = v.parent as? ViewGroup
            p?.removeView(v)
        }
        try {
            if (!bitmap.isRecycled) bitmap.recycle()
        } catch (t: Throwable) {
            Logger.e(TAG, "bitmap recycle failed: ${t.message}")
        }
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Logger.d(TAG, "cleanup: source activity gone")
        }
    }

    /**
     * Used only when no overlay was attached and so no animation will release the bitmap.
     */
    private fun recycle(bitmap: Bitmap) {
        try {
            if (!bitmap.isRecycled) bitmap.recycle()
        } catch (t: Throwable) {
            Logger.e(TAG, "bitmap recycle failed: ${t.message}")
        }
    }
}
