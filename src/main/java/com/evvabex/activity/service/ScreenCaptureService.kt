/*
 * Runs a foreground service that captures the screen and turns what it shows into translated text
 * for an overlay. A SET_PROJECTION broadcast must arrive first: it supplies the MediaProjection
 * grant, and the service mirrors the display into a square ImageReader through a VirtualDisplay.
 * Each frame is converted on a dedicated handler thread into a cached Bitmap guarded by cacheLock.
 * A CAPTURE_SCREEN or CAPTURE_REGION broadcast copies that cached frame, or pulls the latest
 * image, and trims it to the real screen content. It then crops to the region or drops the
 * navigation bar, runs ML Kit OCR, translates the blocks concurrently and broadcasts either
 * SHOW_OVERLAY or an OCR_RESULT error. The releasing flag and projectionGeneration coordinate
 * teardown between the main thread and the handler thread.
 */
package com.evvabex.activity.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.api.InterpretationApi
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.model.TextBlock
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min

/**
 * ScreenCaptureService — 屏幕捕获与 OCR 翻译服务。
 *
 * 流程：
 * 1. 通过 ACTION_SET_PROJECTION 广播接收 MediaProjection 的 resultCode + data
 * 2. 通过 MediaProjectionManager 获取 MediaProjection 实例，创建 ImageReader 与 VirtualDisplay
 * 3. 收到 ACTION_CAPTURE_SCREEN / ACTION_CAPTURE_REGION 广播后取当前帧
 * 4. 用 ML Kit 识别文字，并通过 InterpretationApi 翻译识别出的文本块
 * 5. 将翻译结果通过 Broadcast 发出，用于展示覆盖层
 *
 * releasing / projectionStopped 使用 @Volatile，在各线程间即时可见。
 */
class ScreenCaptureService : Service() {

    companion object {
        /**
         * Passed to startForeground in both API branches, so the same ongoing notification is
         * reused for the service's lifetime.
         */
        private const val NOTIFY_ID = 1001

        /**
         * Set at the start of onCreate and cleared in onDestroy; only the service can write it,
         * while other code can read it to see whether an instance is alive.
         */
        @Volatile
        var isRunning = false
            private set
    }

    // MediaProjection 相关
    private var mediaProjection: MediaProjection? = null
    /**
     * Obtained once in onCreate with a safe cast; if it stays null, getMediaProjection yields null
     * and setMediaProjection takes its error path.
     */
    private var projectionManager: MediaProjectionManager? = null
    /**
     * The VirtualDisplay and ImageReader are created as a pair by createVirtualDisplay and are
     * torn down by setMediaProjection, releaseAfterStop and releaseCaptureResources.
     */
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Each teardown path that closes this reader sets the field to null, which is what
     * captureImmediately and createVirtualDisplay test to decide whether one exists.
     */
    private var imageReader: ImageReader? = null

    // 后台线程，处理截图帧
    private var handlerThread: HandlerThread? = null
    /**
     * Built in onCreate from the HandlerThread's looper; the image listener, projection callbacks
     * and capture runnables are all posted here, so frame work never runs on the main thread.
     */
    private var handler: Handler? = null
    /**
     * Set when an immediate capture finds no image; the next processLatestImage call consumes it,
     * clears it and processes the frame it has just cached.
     */
    private var needCapture = false
    /**
     * Raised before a frame is handed to processScreenshot and lowered in a finally.
     * processScreenshot only launches the OCR coroutine, so the flag drops once the OCR is
     * started, not when the translation finishes.
     */
    private var isProcessing = false
    /**
     * Set right after super.onDestroy; every asynchronous path checks it before touching the
     * reader or broadcasting, including OCR coroutines that finish late.
     */
    @Volatile private var isDestroyed = false

    // 缓存最近一帧的 Bitmap
    @Volatile private var cachedBitmap: Bitmap? = null

    // 区域截图参数，默认为 -1 表示全屏
    private var regionX = -1
    private var regionY = -1
    /**
     * processScreenshot uses the region crop only when x and y are at least 0 and width and height
     * are above 0. For example, a CAPTURE_REGION intent without a region_width extra gets width 0
     * and is handled as full screen.
     */
    private var regionWidth = 0
    private var regionHeight = 0

    // 实时翻译器
    private var translator = InterpretationApi()

    // 是否正在释放或重建资源，期间到达的帧被丢弃
    @Volatile private var releasing = false

    // MediaProjection 生命周期
    // projectionStopped 为 true 时 startCapture 直接报错
    @Volatile private var projectionStopped = false

    /** @Volatile 保证主线程写入的代数对 handler 线程即时可见
     */
    @Volatile private var projectionGeneration = 0

    // ML Kit 文字识别器，复用实例以提升性能。
    private val textRecognizers = mutableMapOf<String, TextRecognizer>()
    /**
     * Held by getTextRecognizer for both lookup and insertion, and by releaseTextRecognizers, so
     * creating a recognizer and closing the whole map never interleave.
     */
    private val recognizerLock = Any()  // 只用于同步访问 textRecognizers Map

    // 按代数区分回调，旧代回调不处理
    private inner class ProjectionCallback(
        private val generation: Int,
        private val service: ScreenCaptureService
    ) : MediaProjection.Callback() {

        // Registered with the handler, so this runs on the handler thread. setMediaProjection
        // increments the generation before it stops the old projection. When a callback created at
        // generation 1 then gets onStop while the current generation is 2, it returns here without
        // touching the new resources.
        override fun onStop() {
            val current = service.projectionGeneration
            if (generation != current) {
                Logger.d("ScreenCaptureService", "Ignoring onStop from old MediaProjection (callbackGen=$generation, currentGen=$current)")
                return
            }
            Logger.d("ScreenCaptureService", ">>> MediaProjection.Callback.onStop() triggered (gen=$generation) <<<")
            // Once set, startCapture broadcasts the projection-expired error until a later
            // SET_PROJECTION clears it. The mediaProjection field itself is left in place.
            service.projectionStopped = true

            // 在 handler 线程中执行资源释放
            service.handler?.post {
                // The generation is checked again when the runnable actually runs, because a new
                // grant may arrive between onStop and the moment this message is handled.
                releaseAfterStop(generation, service)
            }
        }

        /** MediaProjection 停止后，统一释放所有仍在持有的资源。
         *  会检查代数，防止旧代码在新代注册后释放新资源。
         */
        private fun releaseAfterStop(gen: Int, service: ScreenCaptureService) {
            if (gen != service.projectionGeneration) {
                Logger.d("ScreenCaptureService", "Ignoring resource release from old generation (callbackGen=$gen, currentGen=${service.projectionGeneration})")
                return
            }
            // While this is true, requestImmediateCapture, captureImmediately and
            // processLatestImage drop their work instead of reading a reader that is being closed.
            service.releasing = true
            // 解绑 Listener，再释放 VirtualDisplay 与 ImageReader
            service.imageReader?.setOnImageAvailableListener(null, null)
            // The listener is detached before this release, so no new frame dispatch can refer to
            // the reader after it is closed below.
            service.virtualDisplay?.release()
            service.virtualDisplay = null
            service.imageReader?.close()
            service.imageReader = null

            // 清理缓存的 Bitmap
            synchronized(service.cacheLock) {
                // Taken under cacheLock because frame handling and startCapture read or replace
                // the cache under the same lock.
                service.cachedBitmap?.recycle()
                service.cachedBitmap = null
            }

            service.releasing = false
            Logger.d("ScreenCaptureService", "Resources released after MediaProjection stopped (gen=$gen)")
        }
    }

    // 广播接收器，监听截图与投影设置请求
    private val captureReceiver = object : BroadcastReceiver() {
        // Registered without a scheduler handler, so broadcasts arrive on the main thread. Capture
        // requests and setMediaProjection therefore run there, while frames are handled on the
        // handler thread.
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger.d("ScreenCaptureService", "Broadcast received: ${intent?.action}")
            when (intent?.action) {
                "com.evvabex.action.CAPTURE_SCREEN" -> {
                    Logger.d("ScreenCaptureService", "ACTION_CAPTURE_SCREEN received, starting capture")
                    captureFullScreen()
                }
                "com.evvabex.action.CAPTURE_REGION" -> {
                    Logger.d("ScreenCaptureService", "ACTION_CAPTURE_REGION received, starting region capture")
                    // The default values match the full-screen sentinels, so missing extras make
                    // processScreenshot fall back to the navigation-bar crop.
                    val x = intent.getIntExtra("region_x", -1)
                    val y = intent.getIntExtra("region_y", -1)
                    val width = intent.getIntExtra("region_width", 0)
                    val height = intent.getIntExtra("region_height", 0)
                    captureRegion(x, y, width, height)
                }
                "com.evvabex.action.SET_PROJECTION" -> {
                    Logger.d("ScreenCaptureService", "ACTION_SET_PROJECTION received")
                    val resultCode = intent.getIntExtra("resultCode", -1)
                    val data = intent.getParcelableExtra<android.content.Intent>("data")
                    // A missing data extra is only logged. No OCR_RESULT error is sent, so the
                    // sender gets no broadcast back.
                    if (data != null) {
                        setMediaProjection(resultCode, data)
                    } else {
                        Logger.d("ScreenCaptureService", "MediaProjection data is null")
                    }
                }
            }
        }
    }

    /**
     * Binding is not supported; the service is driven only by broadcasts and start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        Logger.d("ScreenCaptureService", "Service onCreate")

        // The notification is posted first, so the service is already in the foreground with the
        // media projection type before any projection grant can be handled.
        startForegroundNotification()

        // 获取 MediaProjectionManager
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager

        // API 33 及以上注册时须显式声明非导出
        val filter = IntentFilter().apply {
            // All three actions share one receiver, and onReceive dispatches them by action
            // string.
            addAction("com.evvabex.action.CAPTURE_SCREEN")
            addAction("com.evvabex.action.CAPTURE_REGION")
            addAction("com.evvabex.action.SET_PROJECTION")
        }

        // A registration failure is only logged. The service then keeps running in the foreground
        // but never receives capture or projection broadcasts.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(captureReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                // Both branches register the receiver as not exported, so only broadcasts from
                // this app reach it; ContextCompat applies the flag on older APIs.
                ContextCompat.registerReceiver(this, captureReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
            Logger.d("ScreenCaptureService", "Broadcast receiver registered successfully")
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Failed to register receiver: ${e.message}")
        }

        // 创建后台线程，处理截图帧
        handlerThread = HandlerThread("ScreenCapture").apply {
            start()
        }
        // onReceive also runs on the main thread and cannot run until onCreate returns, so handler
        // is set before any SET_PROJECTION broadcast is processed.
        handler = Handler(handlerThread!!.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d("ScreenCaptureService", "Service onStartCommand")
        // The system may recreate the service after it is killed, but the projection is not
        // restored because it only ever arrives through the SET_PROJECTION broadcast.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before anything is released, so OCR coroutines and queued runnables that check it
        // stop sending broadcasts from this point.
        isDestroyed = true
        isRunning = false
        Logger.d("ScreenCaptureService", "Service onDestroy")
        try {
            // Unregistered first so no further capture request can start while resources are being
            // torn down.
            unregisterReceiver(captureReceiver)
            Logger.d("ScreenCaptureService", "Broadcast receiver unregistered")
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Failed to unregister receiver: ${e.message}")
        }

        // 先解绑所有回调和消息队列，防止后续 onImageAvailable 进入
        imageReader?.setOnImageAvailableListener(null, null)
        // Drops queued frame runnables, delayed retries and pending releaseAfterStop posts before
        // the thread is asked to quit.
        handler?.removeCallbacksAndMessages(null)

        // 等待 handler 线程结束，超时后强制退出
        handlerThread?.let { thread ->
            try {
                // quitSafely lets any message already due finish. If the thread is still alive
                // after a 500 ms join, quit discards what remains.
                thread.quitSafely()
                thread.join(500)
                if (thread.isAlive) {
                    Logger.d("ScreenCaptureService", "HandlerThread still alive after join, forcing quit")
                    thread.quit()
                }
            } catch (e: Exception) {
                Logger.d("ScreenCaptureService", "Error waiting for handler thread: ${e.message}")
            }
        }

        // 释放资源
        releaseCaptureResources()

        // 关闭所有文字识别器
        releaseTextRecognizers()

        // The notification is removed last, after the capture resources and recognizers have been
        // released.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * 接收 MediaProjection 授权结果并重建截图资源。
     */
    private fun setMediaProjection(resultCode: Int, data: Intent) {
        // 递增代数，使旧的 callback 失效
        val gen = ++projectionGeneration
        // For example, the previous grant ran at generation 1 and this call makes it 2; when the
        // old projection is stopped below, its callback's onStop sees 1 != 2 and leaves the new
        // resources alone.
        Logger.d("ScreenCaptureService", "setMediaProjection called, resultCode=$resultCode, gen=$gen")

        // 先设置 releasing，避免 onImageAvailable 在中间状态访问
        releasing = true

        // 解绑旧 Listener，释放旧的 VirtualDisplay 与 ImageReader
        imageReader?.setOnImageAvailableListener(null, null)
        // The old pair is released before a new projection is requested, so at most one
        // VirtualDisplay ever writes into a reader.
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null

        // 清理缓存的 Bitmap，避免旧 MediaProjection 的帧残留
        synchronized(cacheLock) {
            cachedBitmap?.recycle()
            cachedBitmap = null
        }

        // releasing can be cleared here because imageReader is now null, so no frame can be
        // delivered until createVirtualDisplay builds a new reader.
        releasing = false

        // 停止旧 MediaProjection 实例
        mediaProjection?.stop()
        // The old projection has already been stopped above, so if this returns null the service
        // holds no projection and later capture requests get the projection-expired error.
        mediaProjection = projectionManager?.getMediaProjection(resultCode, data)

        if (mediaProjection == null) {
            Logger.d("ScreenCaptureService", "Failed to create MediaProjection, getMediaProjection returned null")
            val errorMsg = getString(R.string.screen_translate_projection_failed)
            // Reported through the same OCR_RESULT error broadcast as OCR failures, with a
            // projection-specific message.
            sendOcrError(errorMsg)
            return
        }
        Logger.d("ScreenCaptureService", "MediaProjection created successfully (gen=$gen)")

        // 注册回调，处理 MediaProjection 被系统停止的情况
        mediaProjection?.registerCallback(ProjectionCallback(gen, this@ScreenCaptureService), handler)
        // The callback carries this call's generation, so onStop from this projection only acts
        // while no newer grant has replaced it.
        Logger.d("ScreenCaptureService", "MediaProjection callback registered (gen=$gen)")

        // Cleared only after the callback is registered, so a stop from this projection is already
        // being observed when capture is re-enabled.
        projectionStopped = false

        // ✅ 创建 VirtualDisplay
        createVirtualDisplay()

        Logger.d("ScreenCaptureService", "setMediaProjection completed (gen=$gen): " +
                "mediaProjection=${mediaProjection != null}, " +
                "virtualDisplay=${virtualDisplay != null}, " +
                "isMediaProjectionStopped=$projectionStopped")
    }

    /**
     * 创建 ImageReader，固定为正方形，边长为屏幕长边，maxImages=2。
     * 横竖屏切换时无需重建，实际内容区域由 cropToScreenContent 裁出。
     */
    private fun createImageReader() {
        // The reader is square at the screen's long side. For example, a 1080x2400 screen gives a
        // 2400x2400 RGBA buffer that fits either orientation.
        val metrics = getScreenMetrics()
        val maxDim = maxOf(metrics.widthPixels, metrics.heightPixels)

        // 用 maxDim 固定缓冲尺寸
        imageReader = ImageReader.newInstance(maxDim, maxDim, PixelFormat.RGBA_8888, 2).apply {
            // The listener already runs on handler, but it posts again, so frame conversion runs
            // as a separate message after the listener returns.
            setOnImageAvailableListener({ reader ->
                dispatchImageAvailable(reader)
            }, handler)
        }
        Logger.d("ScreenCaptureService", "ImageReader created: ${maxDim}x${maxDim} (maxDim, screen=${metrics.widthPixels}x${metrics.heightPixels})")
    }

    private fun createVirtualDisplay() {
        val metrics = getScreenMetrics()
        val maxDim = maxOf(metrics.widthPixels, metrics.heightPixels)
        // densityDpi comes from the same metrics call as the size, so the mirrored display uses
        // the current screen density.
        val densityDpi = metrics.densityDpi

        // 已存在时不重新创建
        if (virtualDisplay != null) {
            // The early return keeps an existing display and its reader untouched; resetting them
            // is left to the release paths.
            Logger.d("ScreenCaptureService", "VirtualDisplay already exists, skip creation")
            return
        }

        // ImageReader 不存在时先创建
        if (imageReader == null) {
            // The reader must exist first because its surface is the output target passed to
            // createVirtualDisplay below.
            createImageReader()
        }

        try {
            Logger.d("ScreenCaptureService", "Creating VirtualDisplay: ${maxDim}x${maxDim}, density=$densityDpi")
            // AUTO_MIRROR mirrors the default display onto the square surface. cropToScreenContent
            // assumes the mirrored image is centred with padding, and recovers it from there.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "ScreenCapture",
                maxDim,
                maxDim,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface,
                null,
                handler
            )
            if (virtualDisplay != null) {
                // These record the square size of the display that was created; each crop still
                // works from the bitmap's own dimensions.
                virtualWidth = maxDim
                virtualHeight = maxDim
                Logger.d("ScreenCaptureService", "VirtualDisplay created successfully: ${maxDim}x${maxDim}")
            } else {
                Logger.d("ScreenCaptureService", "createVirtualDisplay returned null, MediaProjection may be invalid")
                // Each failure branch skips the error broadcast once the service is destroyed,
                // because it can be reached during teardown.
                if (!isDestroyed) {
                    val msg = getString(R.string.screen_translate_projection_expired)
                    sendOcrError(msg)
                }
            }
        } catch (e: SecurityException) {
            // 可能是 token 被重复使用
            // 标记投影已停止，不再尝试
            Logger.d("ScreenCaptureService", "SecurityException creating VirtualDisplay (token reuse?): ${e.message}")
            // Marking the projection stopped makes later startCapture calls report expiry right
            // away instead of trying to create the display again.
            projectionStopped = true
            if (!isDestroyed) {
                val msg = getString(R.string.screen_translate_projection_expired)
                sendOcrError(msg)
            }
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Failed to create VirtualDisplay: ${e.message}")
            if (!isDestroyed) {
                val msg = getString(R.string.screen_translate_projection_expired)
                sendOcrError(msg)
            }
        }
    }

    // VirtualDisplay 的尺寸
    private var virtualWidth = 0
    private var virtualHeight = 0

    // 保护 cachedBitmap 的锁
    private val cacheLock = Any()

    /** 在 handler 线程上请求立即截取一帧 */
    private fun requestImmediateCapture() {
        // These flags are read on the calling thread before posting; captureImmediately checks
        // isDestroyed and releasing again on the handler thread, where they may have changed.
        if (!isProcessing && !isDestroyed && !releasing) {
            handler?.post {
                captureImmediately()
            }
        } else {
            Logger.d("ScreenCaptureService", "Already processing, destroying or recreating, ignore immediate capture request")
        }
    }

    private fun captureImmediately() {
        if (isDestroyed || releasing) return

        // 优先使用缓存的 Bitmap（每次 onImageAvailable 都会更新 cachedBitmap）
        // 此时不走 ImageReader，避免访问可能已被释放的资源
        val cachedBmp = synchronized(cacheLock) {
            // A copy is taken under the lock because the next frame recycles cachedBitmap; the
            // copy belongs to this capture and is recycled once OCR finishes.
            cachedBitmap?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }
        }
        if (cachedBmp != null) {
            Logger.d("ScreenCaptureService", "Using cached bitmap for immediate capture: ${cachedBmp.width}x${cachedBmp.height}")
            // Set on the handler thread so startCapture, reading it on the main thread, turns away
            // new requests while this frame is cropped and OCR is launched.
            isProcessing = true
            try {
                // processScreenshot takes ownership of the copy: the crops recycle the bitmaps
                // they replace, and runOcrAndTranslate recycles the final one.
                processScreenshot(cachedBmp)
            } catch (e: Exception) {
                Logger.d("ScreenCaptureService", "Error processing cached bitmap: ${e.message}")
            } finally {
                isProcessing = false
                Logger.d("ScreenCaptureService", "Frame processing completed")
            }
            return
        }

        // 无缓存时，尝试从 ImageReader 直接获取
        Logger.d("ScreenCaptureService", "No cached bitmap, trying to acquire from ImageReader")
        var image: Image? = null
        try {
            // Checked again inside the try so the finally still closes any image, while a
            // concurrent release stops this path before it touches the reader.
            if (isDestroyed || releasing) return
            val reader = imageReader ?: return
            // acquireLatestImage returns the newest queued frame and discards older ones; null
            // means no frame has been produced since the last acquire.
            image = reader.acquireLatestImage()
            if (image != null) {
                Logger.d("ScreenCaptureService", "Capturing frame from ImageReader: ${image!!.width}x${image!!.height}")
                isProcessing = true
                try {
                    // The copied pixels outlive the Image, which the finally closes so the reader
                    // can deliver the next frame.
                    val bitmap = imageToBitmap(image!!)
                    processScreenshot(bitmap)
                } catch (e: Exception) {
                    Logger.d("ScreenCaptureService", "Error processing captured image: ${e.message}")
                } finally {
                    isProcessing = false
                    Logger.d("ScreenCaptureService", "Frame processing completed")
                }
            } else {
                Logger.d("ScreenCaptureService", "No image available in ImageReader, fallback to waiting for callback")
                // 标记需要截图，待下一帧 onImageAvailable 回调处理
                if (!isDestroyed && !releasing) {
                    // The request is deferred instead of dropped: the next frame the listener
                    // delivers will be cached and processed.
                    needCapture = true
                }
            }
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Error capturing image immediately: ${e.message}")
            if (!isDestroyed && !releasing) {
                needCapture = true
            }
        } finally {
            // Closing in finally frees the reader slot on every path, including the early returns
            // inside the try.
            image?.close()
        }
    }

    /**
     * 区域截图：保存区域参数并触发截图
     */
    private fun captureRegion(x: Int, y: Int, width: Int, height: Int) {
        Logger.d("ScreenCaptureService", "captureRegion called, regionX=$x, regionY=$y, regionWidth=$width, regionHeight=$height")
        // The region fields are written on the main thread and read later on the handler thread
        // when processScreenshot decides which crop to use.
        regionX = x
        regionY = y
        regionWidth = width
        regionHeight = height
        // Coordinates are screen pixels; cropRegionBitmap converts them to bitmap pixels when the
        // frame is processed.
        startCapture()
    }

    /**
     * 全屏截图：清除区域参数并触发截图
     */
    private fun captureFullScreen() {
        Logger.d("ScreenCaptureService", "captureScreen called (fullscreen mode)")
        // 明确重置区域参数，确保进入全屏分支
        regionX = -1
        // Any one sentinel would already fail the region test in processScreenshot; all four are
        // reset so no stale region survives.
        regionY = -1
        regionWidth = 0
        regionHeight = 0
        startCapture()
    }

    /**
     * 裁剪底部导航条（仅竖屏模式）。
     */
    private fun cropNavigationBar(bitmap: Bitmap): Bitmap {
        try {
            val metrics = getScreenMetrics()
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels

            // 横屏时导航条不在底部，不裁剪
            val isLandscape = screenWidth > screenHeight
            // In landscape this method returns the bitmap unchanged and sends the full frame to
            // OCR.
            if (isLandscape) {
                Logger.d("ScreenCaptureService", "Landscape mode detected, skip bottom navigation bar crop")
                return bitmap
            }

            // Read from the framework dimen resource; a result of 0 skips cropping entirely.
            val navigationBarHeight = getNavigationBarHeight()
            if (navigationBarHeight > 0) {
                // 按位图与屏幕高度之比换算导航条高度
                val scaledNavHeight = (navigationBarHeight * (bitmap.height.toFloat() / screenHeight)).toInt()
                // The bar height is scaled by bitmap height over screen height. For example, a 126
                // px bar on a 2400 px screen with a 1200 px bitmap becomes 63, leaving 1137 rows.
                val finalHeight = bitmap.height - scaledNavHeight
                // This guards against a scaled bar taller than the bitmap, which would make
                // createBitmap throw.
                if (finalHeight > 0 && finalHeight <= bitmap.height) {
                    Logger.d("ScreenCaptureService", "Cropping navigation bar: height=$scaledNavHeight, remaining height=$finalHeight")
                    // 只裁剪底部，其余区域保持原图
                    val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, finalHeight)
                    // createBitmap may return its source when the crop covers it entirely, so the
                    // input is recycled only when a new bitmap was made.
                    if (bitmap != newBitmap) {
                        bitmap.recycle()
                    }
                    return newBitmap
                } else {
                    Logger.d("ScreenCaptureService", "Invalid finalHeight=$finalHeight, skip cropping")
                }
            }
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Failed to crop navigation bar: ${e.message}")
        }
        // Every failure path returns the original bitmap, so the caller still owns exactly one
        // bitmap to send to OCR.
        return bitmap
    }

    /**
     * 将位图裁剪到所选区域。
     *
     * 处理流程：
     * 1. 读取系统栏 inset 与屏幕尺寸
     * 2. 朝向判断：若 bitmap 横竖方向与屏幕不一致，跳过裁剪
     * 3. 比例换算：屏幕坐标 -> bitmap 坐标
     */
    private fun cropRegionBitmap(bitmap: Bitmap): Bitmap {
        try {
            // 1. 所有比例计算以 bitmap 自身尺寸为基准
            val bitmapWidth = bitmap.width
            // The bitmap here has already been trimmed by cropToScreenContent, so its aspect ratio
            // should match the screen's.
            val bitmapHeight = bitmap.height

            // 2. 系统栏 inset
            val systemBarInsets = getSystemBarInsets()
            // Only the left inset is applied, and only to x. On API 30 and above it comes from the
            // real insets; below that it is estimated from the size difference, and only in
            // landscape.
            val navBarLeftInset = systemBarInsets.left
            val navBarTop = systemBarInsets.top

            // 3. 可见区域尺寸（仅用于日志）
            val visibleScreenSize = getVisibleScreenSize()
            val visibleScreenWidth = visibleScreenSize.first
            // Visible size and top inset are only logged; the mapping below uses only the real
            // screen size and the left inset.
            val visibleScreenHeight = visibleScreenSize.second

            // 4. 真实屏幕尺寸
            val metrics = getScreenMetrics()
            val realScreenWidth = metrics.widthPixels
            // These are the current metrics, so a rotation between capture and processing shows up
            // as the orientation mismatch checked below.
            val realScreenHeight = metrics.heightPixels

            Logger.d("ScreenCaptureService", "cropRegionBitmap: bitmap=${bitmapWidth}x$bitmapHeight")
            Logger.d("ScreenCaptureService", "cropRegionBitmap: realScreen=${realScreenWidth}x${realScreenHeight}, visibleScreen=${visibleScreenWidth}x${visibleScreenHeight}")
            Logger.d("ScreenCaptureService", "cropRegionBitmap: systemBarInsets=left:$navBarLeftInset, top:$navBarTop")
            Logger.d("ScreenCaptureService", "cropRegionBitmap: region=($regionX, $regionY, $regionWidth x $regionHeight)")

            // 5. 朝向校验：真实屏幕方向与 bitmap 方向不一致时跳过裁剪
            val isScreenLandscape = realScreenWidth > realScreenHeight
            val isBitmapLandscape = bitmapWidth > bitmapHeight
            // A square bitmap counts as portrait here, so it only passes on a portrait screen.
            if (isScreenLandscape != isBitmapLandscape) {
                Logger.d("ScreenCaptureService", "Orientation mismatch between screen and bitmap, returning original")
                return bitmap
            }

            // 6. 缩放比例：bitmap ↔ 实际屏幕（统一用 realScreen 定比例）
            val scaleX = bitmapWidth.toFloat() / realScreenWidth
            // scaleX is used only to convert the left inset; the region itself is mapped with
            // integer arithmetic below.
            val scaleY = bitmapHeight.toFloat() / realScreenHeight

            // 7. 补偿左侧系统栏偏移
            val navBarLeftOffsetInBitmap = (navBarLeftInset * scaleX).toInt()
            Logger.d("ScreenCaptureService", "cropRegionBitmap: scaleRatio=($scaleX, $scaleY), navBarLeftOffsetInBitmap=$navBarLeftOffsetInBitmap")

            // 8. 区域坐标从屏幕像素换算到位图像素
            val regionXInBitmap = (regionX * bitmapWidth / realScreenWidth) + navBarLeftOffsetInBitmap
            // Multiplying before dividing keeps integer precision. For example, with a 540x1200
            // bitmap and a 1080x2400 screen, region x 100 and width 500 become 50 and 250 plus the
            // inset offset.
            val regionYInBitmap = regionY * bitmapHeight / realScreenHeight
            val regionWidthInBitmap = regionWidth * bitmapWidth / realScreenWidth
            val regionHeightInBitmap = regionHeight * bitmapHeight / realScreenHeight

            // 9. 边界校正：确保裁剪区域不越界
            val adjustedRegionX = regionXInBitmap.coerceIn(0, bitmapWidth - 1)
            // x and y are clamped to the last pixel, so the width and height upper bounds stay at
            // least 1 and coerceIn never gets an empty range. A region starting past the right
            // edge shrinks to a one-pixel column.
            val adjustedRegionY = regionYInBitmap.coerceIn(0, bitmapHeight - 1)
            val safeRegionWidth = regionWidthInBitmap.coerceIn(1, bitmapWidth - adjustedRegionX)
            val safeRegionHeight = regionHeightInBitmap.coerceIn(1, bitmapHeight - adjustedRegionY)

            Logger.d("ScreenCaptureService", "Cropping region: x=$adjustedRegionX, y=$adjustedRegionY, width=$safeRegionWidth, height=$safeRegionHeight (original: ${bitmapWidth}x$bitmapHeight)")

            // The clamping keeps this call inside the bitmap, so createBitmap does not reject the
            // rectangle as out of bounds.
            val cropped = Bitmap.createBitmap(bitmap, adjustedRegionX, adjustedRegionY, safeRegionWidth, safeRegionHeight)
            if (bitmap != cropped) {
                bitmap.recycle()
            }

            Logger.d("ScreenCaptureService", "Cropped bitmap size: ${cropped.width}x${cropped.height}")
            return cropped
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Failed to crop bitmap: ${e.message}")
        }
        // An exception in any step, including createBitmap, leaves the bitmap uncropped so OCR
        // still runs on the full frame.
        return bitmap
    }

    /**
     * 裁掉 padding 区域：屏幕内容按屏幕宽高比居中缩放到位图中，
     * scale = min(bw/sw, bh/sh)，其余区域是 padding。
     */
    private fun cropToScreenContent(bitmap: Bitmap): Bitmap {
        val metrics = getScreenMetrics()
        val sw = metrics.widthPixels.toFloat()
        val sh = metrics.heightPixels.toFloat()
        val bw = bitmap.width
        // The input is either a raw 2400x2400 style reader frame or a copy of it, so its size
        // normally differs from the screen's.
        val bh = bitmap.height

        // 位图尺寸与屏幕一致时无需裁剪
        if (bw == sw.toInt() && bh == sh.toInt()) {
            // An exact size match means there is no padding to remove, and the same bitmap is
            // returned.
            return bitmap
        }

        // 保持屏幕宽高比的缩放比例
        val scale = min(bw / sw, bh / sh)

        // px 空间完整内容尺寸
        val cropW = (sw * scale).toInt()
        // For example, screen 1080x2400 and bitmap 2400x2400 give scale min(2.22, 1.0) = 1.0, so
        // the content is 1080x2400. In landscape, 2400x1080 gives a 2400x1080 content area.
        val cropH = (sh * scale).toInt()

        // 居中内容四周的 padding 量
        val padX = (bw - cropW) / 2
        // Continuing the example, padX = (2400 - 1080) / 2 = 660 and padY = 0, so the crop starts
        // at (660, 0).
        val padY = (bh - cropH) / 2

        // 切除多余空隙
        val cropX = padX.coerceIn(0, bw - 1)
        // As in the region crop, clamping x and y first keeps the width and height bounds at least
        // 1 for coerceIn.
        val cropY = padY.coerceIn(0, bh - 1)
        val safeW = cropW.coerceIn(1, bw - cropX)
        val safeH = cropH.coerceIn(1, bh - cropY)

        Logger.d("ScreenCaptureService", "cropToScreenContent: bitmap=${bw}x${bh}, screen=${sw.toInt()}x${sh.toInt()}, scale=$scale, content=($cropX,$cropY,${safeW}x${safeH})")

        try {
            val cropped = Bitmap.createBitmap(bitmap, cropX, cropY, safeW, safeH)
            // Identity comparison: only a new bitmap causes the source to be recycled, since
            // createBitmap may return its source.
            if (bitmap !== cropped) bitmap.recycle()
            return cropped
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "cropToScreenContent failed: ${e.message}")
        }
        // On failure the padded bitmap goes through unchanged, and the later crops treat it as the
        // whole screen.
        return bitmap
    }

    /**
     * ML Kit OCR 识别，协程挂起直到 Task 完成。
     */
    private suspend fun recognizeText(bitmap: Bitmap): List<TextBlock> = suspendCancellableCoroutine { cont ->
        // 从 Bitmap 创建 InputImage
        val image = InputImage.fromBitmap(bitmap, 0)

        // 按当前源语言选择识别器（已缓存复用）
        val lang = LanguageManager.getInstance().screenLanguage1
        // The recognizer is chosen by the source language's code; a null language falls back to
        // the Latin recognizer.
        val recognizer = getTextRecognizer(lang?.language_code)

        Logger.d("ScreenCaptureService", "Starting ML Kit OCR...")

        // The recognizer works on the InputImage built from the bitmap, so the bitmap must stay
        // unrecycled until this task completes; runOcrAndTranslate keeps it alive until then.
        val task = recognizer.process(image)

        // Task listeners added without an executor run on the main thread, where the OCR coroutine
        // resumes.
        task.addOnSuccessListener { visionText ->
            Logger.d("ScreenCaptureService", "ML Kit OCR success, found ${visionText.textBlocks.size} text blocks")
            val blocks = mutableListOf<TextBlock>()
            for (block in visionText.textBlocks) {
                // Line breaks inside a block are flattened to spaces, and blocks with no bounding
                // box or only whitespace are dropped. A screen with no usable text therefore
                // returns an empty list.
                val cleanText = block.text.replace("\n", " ")
                val boundingBox = block.boundingBox
                if (boundingBox != null && cleanText.isNotBlank()) {
                    Logger.d("ScreenCaptureService", "Block: $cleanText at $boundingBox")
                    blocks.add(TextBlock(text = cleanText, boundingBox = boundingBox))
                }
            }
            cont.resume(blocks)
        }

        // A failed recognition resumes the coroutine with the exception, which runOcrAndTranslate
        // catches and reports as an OCR failure.
        task.addOnFailureListener { e ->
            cont.resumeWithException(e)
        }

        // Cancelling the coroutine does not stop the ML Kit task; a resume after cancellation is
        // ignored by the cancellable continuation.
        cont.invokeOnCancellation {
            // 取消时只记录日志
            Logger.d("ScreenCaptureService", "OCR task cancelled")
        }
    }

    /**
     * 获取导航条高度
     */
    private fun getNavigationBarHeight(): Int {
        val resources = resources
        // getIdentifier returns 0 when the framework has no such dimen, so the method then returns
        // 0 and no bar is cropped.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 获取真实屏幕尺寸（含系统栏）。
     * API 30+ 使用 WindowMetrics.bounds，以下用 Display.getRealMetrics。
     */
    private fun getScreenMetrics(): DisplayMetrics {
        // A fresh query on every call: the width and height follow the current rotation, and the
        // orientation checks in startCapture and the crops rely on that.
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            metrics.widthPixels = bounds.width()
            metrics.heightPixels = bounds.height()
            // On API 30 and above only the bounds come from WindowMetrics; density still comes
            // from the app's resources.
            metrics.densityDpi = resources.displayMetrics.densityDpi
        } else {
            // Below API 30, getRealMetrics fills size and density together and includes the system
            // bar areas.
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
        }
        return metrics
    }

    /**
     * 获取系统栏 inset（区分横竖屏）。
     * API 30+ 使用 getInsetsIgnoringVisibility，不受系统栏显示状态影响。
     */
    private fun getSystemBarInsets(): Rect {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30 and above, insets are read ignoring visibility, so hidden system bars still
        // count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = wm.currentWindowMetrics
            val insets = windowMetrics.windowInsets
            val systemBarInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            // The system-bar insets are copied into a plain Rect with the same left, top, right
            // and bottom order.
            return Rect(
                systemBarInsets.left,
                systemBarInsets.top,
                systemBarInsets.right,
                systemBarInsets.bottom
            )
        }

        // API 30 以下：通过全屏和非全屏尺寸之差推导 inset
        // 注意：getRealMetrics（含 inset）vs getMetrics（不含 inset）之差 = 每侧 inset 之和
        // 无法可靠区分左右或上下的分配，此处按方向给出近似值
        val realMetrics = DisplayMetrics()
        val visibleMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(realMetrics)
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getMetrics(visibleMetrics)

        val widthDiff = realMetrics.widthPixels - visibleMetrics.widthPixels
        // For example, real 1080x2400 and visible 1080x2274 give heightDiff 126 and widthDiff 0.
        val heightDiff = realMetrics.heightPixels - visibleMetrics.heightPixels

        val isLandscape = realMetrics.widthPixels > realMetrics.heightPixels
        // In portrait the example gives Rect(0, 0, 0, 126); in landscape a width difference is
        // reported as the left inset, which cropRegionBitmap adds to x.
        return if (isLandscape) {
            // 横屏：宽度差计为左侧 inset，高度差计为底部 inset
            Rect(widthDiff, 0, 0, heightDiff)
        } else {
            // 竖屏：高度差计为底部 inset
            Rect(0, 0, 0, heightDiff)
        }
    }

    /**
     * 根据语言码返回对应的 ML Kit 文字识别器。
     * 识别器实例缓存复用，避免重复创建开销。
     */
    private fun getTextRecognizer(languageCode: String?): TextRecognizer {
        // Only the exact strings "zh", "ja" and "ko" choose a script-specific recognizer; every
        // other code, including null, shares the "latin" entry.
        val key = when (languageCode) {
            "zh" -> "zh"
            "ja" -> "ja"
            "ko" -> "ko"
            else -> "latin"
        }
        // Lookup and insertion happen under one lock, so two callers cannot both create and cache
        // a recognizer for the same key.
        synchronized(recognizerLock) {
            val cached = textRecognizers[key]
            if (cached != null) return cached

            val recognizer = when (key) {
                "zh" -> {
                    Logger.d("ScreenCaptureService", "Creating ChineseTextRecognizer for language: $languageCode")
                    TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
                }
                "ja" -> {
                    Logger.d("ScreenCaptureService", "Creating JapaneseTextRecognizer for language: $languageCode")
                    TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
                }
                "ko" -> {
                    Logger.d("ScreenCaptureService", "Creating KoreanTextRecognizer for language: $languageCode")
                    TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
                }
                else -> {
                    Logger.d("ScreenCaptureService", "Creating LatinTextRecognizer for language: ${languageCode ?: "unknown"}")
                    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                }
            }

            // A recognizer is kept until releaseTextRecognizers closes it in onDestroy, so the map
            // holds at most four entries.
            textRecognizers[key] = recognizer
            Logger.d("ScreenCaptureService", "TextRecognizer cached for key: $key, cache size: ${textRecognizers.size}")
            return recognizer
        }
    }

    /**
     * 获取屏幕可见区域尺寸（排除系统栏）。
     */
    private fun getVisibleScreenSize(): Pair<Int, Int> {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = wm.currentWindowMetrics
            val insets = windowMetrics.windowInsets
            val systemBarInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            val bounds = windowMetrics.bounds
            // For example, bounds of 1080x2400 with a 126 px bottom inset and no side insets give
            // 1080x2274.
            val width = bounds.width() - systemBarInsets.left - systemBarInsets.right
            val height = bounds.height() - systemBarInsets.top - systemBarInsets.bottom
            return Pair(width, height)
        }

        // API 30 以下回退：用非全屏窗口尺寸（不含系统栏）
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getMetrics(metrics)
        // Below API 30 this is the app's display size from getMetrics, which leaves out system bar
        // areas.
        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    // 将 RGBA 帧转为 Bitmap，并去除行尾填充
    private fun imageToBitmap(image: Image): Bitmap {
        val planes = image.planes
        // RGBA_8888 frames have a single plane, so all pixels are in plane 0's buffer.
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // rowPadding is counted in bytes. For example, width 2400, pixelStride 4 and rowStride
        // 9728 give 9728 - 9600 = 128 bytes, which is 32 extra pixels per row.
        val rowPadding = rowStride - image.width * pixelStride

        // The bitmap is widened by the padding, 2432 pixels in the example, so each of its rows is
        // exactly rowStride bytes and the buffer copy lines up row for row.
        val bitmap = Bitmap.createBitmap(
            image.width + rowPadding / pixelStride,
            image.height,
            Bitmap.Config.ARGB_8888
        )

        // 从 buffer 一次性拷贝像素
        bitmap.copyPixelsFromBuffer(buffer)

        // 移除 padding 列；padding==0 时直接返回，避免额外裁剪
        if (rowPadding == 0) return bitmap

        // The crop keeps the first image.width columns, which drops the padding pixels at the
        // right end of each row.
        val croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
        return croppedBitmap
    }

     /**
      * 执行 ML Kit OCR 识别 + 逐块翻译 + 叠加层展示。
      *
      * 流程：recognizeText(协程挂起) -> translateBlocks -> showTranslationOverlay -> finally recycle
      *
      * 所有 Bitmap 操作在同一协程内顺序执行，bitmap 只在 finally 中回收
      */
    private fun runOcrAndTranslate(bitmap: Bitmap) {
        // Ownership of the bitmap passes to this method, so even the early return recycles it.
        if (isDestroyed) {
            bitmap.recycle()
            return
        }

        // Each call launches on its own Main-dispatcher scope. The isDestroyed checks after each
        // suspension stop finished jobs from broadcasting once the service is gone.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Returning here still runs the finally below, so the bitmap is recycled on this
                // path too.
                if (isDestroyed) return@launch

                // suspend 直到真正识别完成，确保 bitmap 在 recycle 前一直有效
                val textBlocks = recognizeText(bitmap)

                // An empty list also covers a frame whose only blocks were blank or had no
                // bounding box.
                if (textBlocks.isEmpty()) {
                    if (!isDestroyed) {
                        val msg = getString(R.string.screen_translate_ocr_failed)
                        sendOcrError(msg)
                    }
                    return@launch
                }

                // 翻译所有文本块
                val translatedBlocks = translateBlocks(textBlocks)

                // 只有当至少有一个文本块翻译成功时才显示叠加层
                val hasSuccessfulTranslation = translatedBlocks.any { !it.translation.isNullOrEmpty() }
                // The overlay is sent if any block has text, and it includes the blocks whose
                // translation is empty. For example, three blocks with one translated produces an
                // overlay of all three.
                if (hasSuccessfulTranslation) {
                    if (!isDestroyed) {
                        showTranslationOverlay(translatedBlocks)
                    }
                } else {
                    if (!isDestroyed) {
                        sendOcrError(getString(R.string.translate_failed))
                    }
                }
            } catch (e: Exception) {
                // Reached by recognition failures; translation errors do not get here because
                // translateBlock turns them into empty translations.
                Logger.d("ScreenCaptureService", "ML Kit OCR failed: ${e.message}")
                if (!isDestroyed) {
                    val errorMsg = getString(R.string.screen_translate_ocr_failed)
                    sendOcrError(errorMsg)
                }
            } finally {
                // bitmap 在此单一路径 recycle，避免多处 recycle 导致提前释放
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    /**
     * 处理截图：先裁掉 padding，再按区域或导航条裁剪，最后交给 OCR。
     */
    private fun processScreenshot(bitmap: Bitmap) {
        // Each caller passes a bitmap it owns; every path below ends either in a recycle or in
        // runOcrAndTranslate, which recycles it.
        Logger.d("ScreenCaptureService", "Screen captured, raw bitmap size: ${bitmap.width}x${bitmap.height}")

        // cropToScreenContent：从所有情况裁掉 padding 区域
        val cleaned = cropToScreenContent(bitmap)
        // The padding is removed before the region crop, because region coordinates are screen
        // pixels and only line up once the bitmap matches the screen's aspect.
        Logger.d("ScreenCaptureService", "After cropToScreenContent: ${cleaned.width}x${cleaned.height}")

        // The region fields are read here, on the handler thread, at the time the frame is
        // processed.
        val toOcr = if (regionX >= 0 && regionY >= 0 && regionWidth > 0 && regionHeight > 0) {
            // 区域截图：裁剪到区域范围
            cropRegionBitmap(cleaned)
        } else {
            // 全屏：只裁剪底部导航条
            cropNavigationBar(cleaned)
        }

        runOcrAndTranslate(toOcr)
    }

    /**
     * 依次释放 VirtualDisplay、ImageReader 与 MediaProjection，并清空缓存帧。
     */
    private fun releaseCaptureResources() {
        // onDestroy detaches the listener before calling this, so no new frame dispatch refers to
        // the reader while it is closed.
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        // The field is cleared right after stop, so startCapture sees no projection until a new
        // SET_PROJECTION arrives.
        mediaProjection?.stop()
        mediaProjection = null
        // projectionStopped is reset because mediaProjection is now null, and startCapture already
        // treats a null projection as expired.
        projectionStopped = false

        synchronized(cacheLock) {
            cachedBitmap?.recycle()
            cachedBitmap = null
        }

        Logger.d("ScreenCaptureService", "All capture resources released")
    }

    private fun releaseTextRecognizers() {
        synchronized(recognizerLock) {
            textRecognizers.forEach { (key, recognizer) ->
                try {
                    // Each recognizer is closed in its own try, so one failure is logged and the
                    // rest are still closed before the map is cleared.
                    recognizer.close()
                    Logger.d("ScreenCaptureService", "TextRecognizer closed for key: $key")
                } catch (e: Exception) {
                    Logger.d("ScreenCaptureService", "Failed to close TextRecognizer for key: $key, error: ${e.message}")
                }
            }
            textRecognizers.clear()
            Logger.d("ScreenCaptureService", "All TextRecognizers released")
        }
    }

    /** 发送 OCR 失败广播 */
    private fun sendOcrError(message: String) {
        val errorIntent = Intent("com.evvabex.action.OCR_RESULT").apply {
            // OCR_RESULT is sent only to report failure here; a successful run signals through
            // SHOW_OVERLAY instead.
            putExtra("success", false)
            putExtra("error", message)
            // setPackage limits delivery to receivers in this app, which matches the not-exported
            // receivers registered here.
            setPackage(packageName)
        }
        sendBroadcast(errorIntent)
    }

    /**
     * 把帧到达事件投递到 handler 线程处理。
     */
    private fun dispatchImageAvailable(reader: ImageReader) {
        // The actual frame work runs as a separate message, behind any capture or release
        // runnables already queued on the handler.
        handler?.post { processImageAsync(reader) }
    }

    /**
     * ImageReader 回调：处理截图帧。
     *
      * 线程模型：
      * - 帧处理和 Bitmap 转换都在 handler 线程顺序执行。
      * - requestImmediateCapture 投递到 handler 线程执行。
      * - cachedBitmap 通过 cacheLock 保护。
    */
    private fun processLatestImage(reader: ImageReader) {
        // releasing is checked before the reader is touched, because a release path may be closing
        // it at this moment.
        if (isDestroyed || releasing) {
            Logger.d("ScreenCaptureService", "Service is destroying or recreating, ignoring image capture")
            return
        }

        var image: Image? = null
        try {
            // The elvis return still runs the finally, where image is null, so nothing is closed
            // twice.
            image = reader.acquireLatestImage() ?: return

            if (isDestroyed || releasing) return

            // 总是将当前帧转换为 Bitmap 并缓存
            try {
                // A frame is converted even when no capture is pending, so captureImmediately
                // usually finds a recent cached bitmap.
                val bitmap = imageToBitmap(image)
                synchronized(cacheLock) {
                    // The release paths set releasing before they take cacheLock to clear the
                    // cache. Checking again under the lock stops a frame that passed the earlier
                    // checks from refilling a cache that was just emptied.
                    if (isDestroyed || releasing) {
                        bitmap.recycle()
                        return
                    }
                    // Readers only ever take copies, so recycling the previous cache here does not
                    // affect a bitmap that OCR is using.
                    cachedBitmap?.recycle()
                    cachedBitmap = bitmap
                }
            } catch (e: Exception) {
                Logger.d("ScreenCaptureService", "Error converting image to bitmap: ${e.message}")
            }

            // 如果有挂起的截图请求且不在处理中，直接处理缓存
            if (needCapture && !isProcessing && !isDestroyed && !releasing) {
                Logger.d("ScreenCaptureService", "Processing pending capture request")
                // needCapture is cleared and isProcessing raised in this same step, so later
                // frames do not start a second capture for the same request.
                needCapture = false
                isProcessing = true
                
                // A copy again, because the next frame recycles cachedBitmap before processBitmap
                // runs.
                val bitmapToProcess = synchronized(cacheLock) {
                    cachedBitmap?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }
                }
                
                if (bitmapToProcess != null) {
                    // Posted instead of run inline, so this frame's Image is closed and the
                    // listener returns before the copy is cropped and sent to OCR.
                    handler?.post {
                        processBitmap(bitmapToProcess)
                    }
                } else {
                    // isProcessing is reset here because no processBitmap will run to reset it
                    // when frame conversion failed.
                    isProcessing = false
                    Logger.d("ScreenCaptureService", "No cached bitmap available for processing")
                }
            }
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Error in image listener: ${e.message}")
        } finally {
            image?.close()
        }
    }

    // handler 线程上处理新到达的帧
    private fun processImageAsync(reader: ImageReader) {
        // A thin wrapper so dispatchImageAvailable can post a single call that runs the whole
        // frame handler.
        processLatestImage(reader)
    }

    // handler 线程上处理挂起的截图请求
    private fun processBitmap(bitmap: Bitmap) {
        // processLatestImage raised isProcessing before posting, so both this early exit and the
        // finally must lower it.
        if (isDestroyed || releasing) {
            bitmap.recycle()
            isProcessing = false
            return
        }

        try {
            // The copy's ownership passes on to processScreenshot; any exception escapes after the
            // finally resets the flag.
            processScreenshot(bitmap)
        } finally {
            isProcessing = false
            Logger.d("ScreenCaptureService", "Frame processing completed")
        }
    }

    /**
     * 通过广播请求展示翻译叠加层。
     */
    private fun showTranslationOverlay(textBlocks: List<TextBlock>) {
        try {
            val overlayIntent = Intent("com.evvabex.action.SHOW_OVERLAY").apply {
                // An ArrayList copy of the blocks goes through the Serializable overload of
                // putExtra.
                putExtra("text_blocks", ArrayList(textBlocks))
                setPackage(packageName)
            }
            // Delivered only within this package, so the overlay is drawn by a receiver in this
            // app.
            sendBroadcast(overlayIntent)

            Logger.d("ScreenCaptureService", "Translation overlay broadcast sent with ${textBlocks.size} blocks")
            Logger.d("ScreenCaptureService", "OCR completed broadcast sent")
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Failed to show translation overlay: ${e.message}")
        }
    }

    /**
     * 开始截图：检查投影状态，必要时创建 VirtualDisplay，再请求一帧。
     */
    private fun startCapture() {
        Logger.d("ScreenCaptureService", "startCapture called, needCapture=$needCapture, isProcessing=$isProcessing, virtualDisplay=${virtualDisplay != null}")
        // isProcessing is also raised while a deferred capture waits in processLatestImage, so a
        // second request arriving then is ignored.
        if (isProcessing || isDestroyed) {
            Logger.d("ScreenCaptureService", "Already processing or destroying, ignore this request")
            return
        }

        // 检查 mediaProjection 有效性
        if (mediaProjection == null || projectionStopped) {
            // A projection stopped by the system, or lost to a SecurityException, is reported here
            // until a new SET_PROJECTION arrives.
            Logger.d("ScreenCaptureService", "MediaProjection unavailable: " +
                    "mediaProjection=${if (mediaProjection == null) "null" else "non-null"}, " +
                    "isMediaProjectionStopped=$projectionStopped")
            val errorMsg = getString(R.string.screen_translate_projection_expired)
            sendOcrError(errorMsg)
            return
        }

        // 检查缓存帧方向是否与当前屏幕一致（防止旋转后使用旧尺寸的缓存）
        val metrics = getScreenMetrics()
        // Orientation is judged from the current real screen metrics, so a rotation since the last
        // frame is detected.
        val isScreenLandscape = metrics.widthPixels > metrics.heightPixels
        val isCacheLandscape = synchronized(cacheLock) {
            cachedBitmap?.takeIf { it.width != it.height }?.let { it.width > it.height }
        }
        // Null means there is no cached frame, or it is square and carries no orientation. Only a cached frame whose orientation disagrees
        // with the screen is discarded, and the request then uses the reader instead.
        if (isCacheLandscape != null && isCacheLandscape != isScreenLandscape) {
            // Dropping a cached frame of the wrong orientation makes captureImmediately fall
            // through to acquireLatestImage or wait for the next frame.
            Logger.d("ScreenCaptureService", "Cached bitmap orientation mismatch, clearing cache")
            synchronized(cacheLock) {
                cachedBitmap?.recycle()
                cachedBitmap = null
            }
        }

        // With a valid projection this branch is reached when an earlier createVirtualDisplay
        // failed without marking the projection stopped.
        if (virtualDisplay == null) {
            // 虚拟显示未创建时先创建，100ms 后重试截图
            Logger.d("ScreenCaptureService", "VirtualDisplay is null, creating it now")
            // If creation fails again, the error has already been broadcast, and the delayed retry
            // finds no reader and no cache and returns silently.
            createVirtualDisplay()
            if (!isDestroyed) {
                // 等待一帧时间让虚拟显示准备好
                handler?.postDelayed({
                    // The 100 ms delay gives the new display time to deliver a first frame, which
                    // the listener caches before captureImmediately runs.
                    retryCapture()
                }, 100)
            }
        } else {
            // 尝试从缓存的 Bitmap 中获取图像（若有），否则等待下一帧
            requestImmediateCapture()
        }
    }

    private fun retryCapture() {
        // The delayed retry can fire after destruction starts, so it checks isDestroyed before
        // requesting a capture.
        if (!isDestroyed) {
            requestImmediateCapture()
        }
    }

    private fun startForegroundNotification() {
        // Android O 及以上需要通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to NotificationCompat.Builder below;
            // creating an existing channel again has no further effect.
            val channel = NotificationChannel(
                "screen_capture_channel",
                "屏幕翻译服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "屏幕翻译正在运行"
                setShowBadge(false)
            }
            // A null NotificationManager only skips channel creation; the foreground notification
            // is still built and posted.
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }

        val notification: Notification = NotificationCompat.Builder(this, "screen_capture_channel")
            .setContentTitle("屏幕翻译")
            .setContentText("屏幕翻译服务正在运行")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        // API 29+ 指定前台服务类型为媒体投影
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above the media projection service type is declared, which the
            // platform checks for a service holding a MediaProjection.
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFY_ID, notification)
        }
    }

    /**
     * 翻译单个文本块，并返回带有译文的新 block。
     * 翻译失败时 translation 为空。
     */
    private suspend fun translateBlock(
        block: TextBlock,
        commonOptions: HashMap<String, String>
    ): TextBlock {
        // OCR has already flattened line breaks; a null text is translated as an empty string.
        val textToTranslate = block.text?.replace("\n", " ") ?: ""
        return try {
            when (val networkResult = translator.translate(
                textToTranslate,
                commonOptions,
                "",
                "",
                null,
                null
            )) {
                is Result.ResultSuccess -> {
                    // A data value that is not a Map throws ClassCastException, which the catch
                    // below turns into an empty translation.
                    val targetResult = (networkResult.data as Map<*, *>)["target"]
                    val translated = when (targetResult) {
                        is ArrayList<*> -> targetResult.joinToString(separator = "\n") {
                            // A list target becomes its elements joined by newlines. For example,
                            // ["Hi", "there"] gives "Hi\nthere", and a missing target gives "".
                            it.toTextString()
                        }
                        else -> targetResult?.toString() ?: ""
                    }
                    // copy keeps the original text and bounding box, so the overlay can place the
                    // translation where the text was found.
                    block.copy(translation = translated)
                }
                else -> {
                    Logger.d("ScreenCaptureService", "Translation error for block: ${block.text}")
                    // Any non-success result yields an empty translation; runOcrAndTranslate
                    // counts only non-empty ones as successful.
                    block.copy(translation = "")
                }
            }
        } catch (e: Exception) {
            Logger.d("ScreenCaptureService", "Translation exception for block: ${block.text}, error: ${e.message}")
            block.copy(translation = "")
        }
    }

    /**
     * Because toString is called on a nullable receiver, a null list element becomes the text
     * "null".
     */
    private fun Any?.toTextString(): CharSequence = this.toString()

    /**
     * 翻译所有文本块，并返回带有译文的 TextBlock 列表。
     * 单块翻译失败不影响其他块的翻译结果。
     * 所有翻译请求并发执行。
     */
    private suspend fun translateBlocks(textBlocks: List<TextBlock>): List<TextBlock> {
        val commonOptions = HashMap<String, String>()
        commonOptions["mode"] = "normal"
        // These reads are non-null, unlike the null-safe read in recognizeText.
        commonOptions["source_lang"] = LanguageManager.getInstance().screenLanguage1.language_code
        commonOptions["target_lang"] = LanguageManager.getInstance().screenLanguage2.language_code

        // The options map is shared read-only by all block coroutines on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // One async per block; awaitAll returns results in input order, so translations stay
            // paired with their bounding boxes.
            textBlocks.map { textBlock ->
                async {
                    // translateBlock catches its own exceptions, so one failed block yields an
                    // empty translation and the others still complete.
                    translateBlock(textBlock, commonOptions)
                }
            }.awaitAll()
        }
    }
}
