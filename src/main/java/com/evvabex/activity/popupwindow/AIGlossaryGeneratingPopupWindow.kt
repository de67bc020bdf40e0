/*
 * Shows a full-screen loading popup while an AI glossary is generated from promptContent. On first
 * show it puts a rounded snapshot of anchorView in the icon, starts a looping bounce-and-shake
 * animation and submits the request on the IO dispatcher. A non-empty dict_generate_id switches it
 * to waiting: it registers a broadcast receiver, enables interception, records the pending task
 * and starts the status service. Completion broadcasts pass the id to onResult and dismiss, while
 * failures turn the popup into a red error state for the user to close; onDismiss then unregisters
 * the receiver, stops the animation and disables interception.
 */
package com.evvabex.activity.popupwindow

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.api.GlossaryApi
import app.core.AppInitializer
import app.network.HttpException
import app.network.Result
import com.bumptech.glide.Glide
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.model.AIGlossaryGenerateResponse
import com.evvabex.activity.service.AIGlossaryGenerateStatusService
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.ThreadUtils
import com.evvabex.activity.utils.ToastUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlinx.coroutines.Dispatchers

/**
 * AI 词汇生成中弹窗
 * 1. 显示 Loading 弹窗
 * 2. 调用接口获取 dictGenerateId
 * 3. 监听生成结果
 * 4. 处理成功、失败逻辑
 *
 * 对应的key：AI_GLOSSARY_GENERATE_COMPLETED
 */
class AIGlossaryGeneratingPopupWindow(
    context: Context,
    private val promptContent: String,
    private val sourceId: String?,
    private val anchorView: View?
) : BasePopupWindow(context, R.layout.popup_ai_glossary_generating) {

    companion object {
        /**
         * Corner radius in dp for the anchor snapshot, converted to pixels in
         * loadBlurredBackground.
         */
        private const val CORNER_RADIUS_DP = 8
    }

    /**
     * Full-screen, centered, undimmed and not closed by outside touches, so the user leaves only
     * through continueBrowseButton or a completion.
     */
    override fun getGravity(): Int = Gravity.CENTER
    override fun getWidth(): Int = ViewGroup.LayoutParams.MATCH_PARENT
    override fun getHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT
    override fun isDimEnabled(): Boolean = false
    override fun isOutsideTouchable(): Boolean = false
    override fun getAnimationStyle(): Int = 0

    // Views
    private lateinit var loadingIconImageView: ImageView
    /**
     * Banner text; both failure paths replace it with a failure string in white.
     */
    private lateinit var loadingSuffixTextView: TextView
    private lateinit var continueBrowseButton: View
    /**
     * Hidden on either failure path.
     */
    private lateinit var tvAiGlossaryLoadingAi: TextView
    /**
     * Set to the close label on failure, since the popup then stays open until the user taps the
     * button.
     */
    private lateinit var aiGlossaryBottomText: TextView
    /**
     * Target of the bounce animation and the view whose background turns red on failure.
     */
    private lateinit var aiGlossaryLoadingLayout: LinearLayout

    // State
    private var initialized = false
    /**
     * Holds the running AnimatorSet so stopLoadingAnimation can cancel it; null before the first
     * start and after each stop.
     */
    private var loadingAnimator: Animator? = null
    /**
     * Keeps registration and unregistration paired: it registers at most once and skips
     * unregistering a receiver that was never registered.
     */
    private var receiverRegistered = false
    /**
     * Gets the trimmed id on completion; when null, completion only cleans up and dismisses.
     */
    private var onResult: ((String) -> Unit)? = null

    private val glossaryService = GlossaryApi()

    // BroadcastReceiver：监听词库生成状态
    private val statusReceiver = object : BroadcastReceiver() {
        // Broadcasts are dropped once the popup is hidden. Both handlers run through
        // postToMainThread because they touch views, and each checks isShowing again because the
        // popup may close between posting and running.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isShowing || intent == null) return
            when (intent.action) {
                "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED" -> {
                    // Null when the sender omits the extra; handleGenerateCompleted turns it into
                    // an empty string.
                    val id = intent.getStringExtra("extra_dict_generate_id")
                    ThreadUtils.postToMainThread {
                        handleGenerateCompleted(id)
                    }
                }

                "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED" -> {
                    ThreadUtils.postToMainThread {
                        handleGenerateFailed()
                    }
                }
            }
        }
    }

    /**
     * Returns this so it can be chained before showing; passing null clears the callback.
     */
    fun setOnResult(onResult: ((String) -> Unit)?): AIGlossaryGeneratingPopupWindow = apply {
        this.onResult = onResult
    }

    override fun initView(contentView: View) {
        loadingIconImageView = contentView.findViewById(R.id.iv_ai_glossary_loading_icon)
        loadingSuffixTextView = contentView.findViewById(R.id.tv_ai_glossary_loading_suffix)
        continueBrowseButton = contentView.findViewById(R.id.cv_ai_glossary_continue_browse)
        tvAiGlossaryLoadingAi = contentView.findViewById(R.id.tv_ai_glossary_loading_ai)
        aiGlossaryBottomText = contentView.findViewById(R.id.ai_glossary_bottom_text)
        aiGlossaryLoadingLayout = contentView.findViewById(R.id.iv_ai_glossary_loading_layout)

        // 设置继续浏览按钮点击事件
        continueBrowseButton.setOnClickListener {
            Tracker.onClick(it)
            // onDismiss does not clear the pending task, so a generation that was already
            // submitted stays recorded after the user leaves.
            dismiss()
        }
    }

    /**
     * The initialized flag makes setup run once per instance, so a later onShown neither restarts
     * the animation nor submits a second request.
     */
    override fun onShown() {
        if (initialized) return
        // 加载背景图
        applyBlurWhenLaidOut()

        // 启动动画
        startLoadingAnimation()

        // 初始化完成
        initialized = true

        // 开始生成词库
        submitGlossaryGenerate()
    }

    /**
     * Runs on every dismissal, including those started inside submitGlossaryGenerate, so the
     * receiver and animation never outlive the popup.
     */
    override fun onDismiss() {
        unregisterStatusReceiver()
        stopLoadingAnimation()
        // 确保关闭时取消拦截
        AiGlossaryTaskManager.setInterceptEnabled(false)
    }

    /**
     * 如果 anchorView 尚未布局，使用 View.post 等待布局完成后再加载，
     * 否则直接加载。
     */
    private fun applyBlurWhenLaidOut() {
        // With no anchor the icon keeps its layout content. A zero width or height means the
        // anchor is not yet laid out, so loading waits one post.
        val anchor = anchorView ?: return
        if (anchor.width > 0 && anchor.height > 0) {
            // 已布局，直接加载，不延迟
            loadBlurredBackground(anchor)
        } else {
            // 未布局，等待布局完成后加载
            anchor.post {
                // applyBlur checks the size again. If it is still zero, nothing loads and there is
                // no further retry.
                applyBlur(anchor)
            }
        }
    }

    /**
     * anchor 已有尺寸时加载背景图
     */
    private fun applyBlur(anchor: View) {
        if (anchor.width <= 0 || anchor.height <= 0) return
        loadBlurredBackground(anchor)
    }

    /**
     * 截取 anchor 视图，缩放为 251dp 高，以圆角加载到图标中
     */
    private fun loadBlurredBackground(anchor: View) {
        // 截取视图
        val bitmap = ImageUtils.captureView(anchor)
        // The snapshot is scaled to 251dp tall. If scaling returns null, the icon keeps whatever
        // it already shows.
        val scaledBitmap = ImageUtils.scaleBitmapToHeight(bitmap, DensityUtils.dpToPx(context, 251f))
        if (scaledBitmap == null) return
        val radiusPx = DensityUtils.dpToPx(context, CORNER_RADIUS_DP.toFloat())
        Glide.with(context)
            .load(scaledBitmap)
            .override(Int.MIN_VALUE)
            .transform(RoundedCorners(radiusPx))
            .into(loadingIconImageView)
    }

    private fun registerStatusReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED")
            addAction("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(statusReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterStatusReceiver() {
        if (!receiverRegistered) return
        try {
            context.unregisterReceiver(statusReceiver)
        } catch (_: Exception) {
        } finally {
            receiverRegistered = false
        }
    }

    /**
     * 启动加载动画。动画目标为 aiGlossaryLoadingLayout
     * 包括：上下弹跳动画 + 左右摇晃动画
     */
    private fun startLoadingAnimation() {
        // Cancels any previous set first, so repeated calls, including the posted retry below,
        // never leave two animations driving the same view.
        stopLoadingAnimation()

        // 等待容器布局完成
        val loadingLayout = aiGlossaryLoadingLayout

        // The entrance distance depends on the measured height, so while height is 0 the method
        // reposts itself, once per post, until it is non-zero.
        if (loadingLayout.height == 0) {
            loadingLayout.post {
                startLoadingAnimation()
            }
            return
        }

        // Symmetric ease-in-out curve, shared by the entrance and every keyframe.
        val pathInterpolator = PathInterpolator(0.333f, 0f, 0.667f, 1f)
        val bounceHeight = DensityUtils.dpToPx(context, 28f).toFloat()
        loadingLayout.rotation = 0f
        loadingLayout.translationY = 0f

        // 从 -1.5倍容器高度 进入到动画容器初始位置
        val adjustmentAnimator = ObjectAnimator.ofPropertyValuesHolder(
            loadingLayout,
            PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 5f),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -loadingLayout.height * 1.5f, 0f)
        ).apply {
            // Entrance lasts 256 ms: the layout drops from 1.5 times its height above rest (for a
            // 100px layout, from -150px to 0) while tilting to 5°, which matches the shake's first
            // keyframe, so the handoff has no jump.
            duration = 256
            interpolator = pathInterpolator
        }

        // One 1920 ms cycle swings rotation 5° to -5° to 5° while Y bounces up twice, 960 ms per
        // bounce, reaching -5° at the landing between them. Both tracks end on their start values,
        // so each restart is seamless.
        val characterShakeAnimator = ObjectAnimator.ofPropertyValuesHolder(
            loadingLayout,
            PropertyValuesHolder.ofKeyframe(
                View.ROTATION,
                Keyframe.ofFloat(0f, 5f).apply { interpolator = pathInterpolator },
                Keyframe.ofFloat(0.5f, -5f).apply { interpolator = pathInterpolator },
                Keyframe.ofFloat(1f, 5f).apply { interpolator = pathInterpolator }
            ),
            PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_Y,
                // 上弹 28dp，下弹到原位，再上弹 28dp，下弹到原位
                // 0.25/0.75 两个关键帧控制上弹高度
                Keyframe.ofFloat(0f, 0f).apply { interpolator = pathInterpolator },
                Keyframe.ofFloat(0.25f, -bounceHeight).apply { interpolator = pathInterpolator },
                Keyframe.ofFloat(0.5f, 0f).apply { interpolator = pathInterpolator },
                Keyframe.ofFloat(0.75f, -bounceHeight).apply { interpolator = pathInterpolator },
                Keyframe.ofFloat(1f, 0f).apply { interpolator = pathInterpolator }
            )
        ).apply {
            duration = 1920
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        // 组合
        val combinedAnimatorSet = AnimatorSet().apply {
            // The shake starts when the entrance ends. Because it repeats forever, the set never
            // ends on its own and only stopLoadingAnimation stops it.
            playSequentially(adjustmentAnimator, characterShakeAnimator)
        }
        combinedAnimatorSet.start()
        loadingAnimator = combinedAnimatorSet
    }

    private fun stopLoadingAnimation() {
        loadingAnimator?.cancel()
        loadingAnimator = null
        // cancel leaves the view mid-motion, so it is reset to rest. The isInitialized check lets
        // this run from onDismiss even if initView never assigned the layout.
        if (::aiGlossaryLoadingLayout.isInitialized) {
            aiGlossaryLoadingLayout.rotation = 0f
            aiGlossaryLoadingLayout.translationY = 0f
        }
    }

    private fun submitGlossaryGenerate() {
        val content = promptContent.trim()

        // 检查是否已有待处理任务
        if (AiGlossaryTaskManager.hasPendingTask()) {
            ToastUtils.showLongToast(context, context.getString(R.string.ai_glossary_extract_pending_toast))
            dismiss()
            return
        }

        // Falls back to an empty language code when the web language has none.
        val languageCode = LanguageManager.getInstance().webLanguage2.language_code ?: ""
        // Only the network call runs on IO; after withContext returns, the result is handled back
        // on the coroutine's original dispatcher, where views are updated.
        scope.launch {
            when (val result = withContext(Dispatchers.IO) {
                glossaryService.generateAiGlossary(content, languageCode, sourceId)
            }) {
                is Result.ResultSuccess -> {
                    val response = result.data as AIGlossaryGenerateResponse
                    // Null data, a null id or a blank id after trimming are all treated as a
                    // submit failure.
                    val generateId = response.data?.dict_generate_id?.trim().orEmpty()

                    if (generateId.isEmpty()) {
                        ToastUtils.showLongToast(
                            context,
                            context.getString(R.string.ai_glossary_error_submit_failed)
                        )
                        dismiss()
                        return@launch
                    }

                    // 显示"继续浏览"按钮
                    continueBrowseButton.visibility = View.VISIBLE

                    // 注册广播接收器监听生成状态
                    registerStatusReceiver()

                    // 开启消息拦截
                    AiGlossaryTaskManager.setInterceptEnabled(true)
                    // 记录待处理任务并启动后台状态查询服务
                    AiGlossaryTaskManager.updatePendingTask(true, generateId)
                    // The receiver was registered before the service starts, so no result
                    // broadcast from the service can come before listening begins.
                    AIGlossaryGenerateStatusService.start(AppInitializer.getContext())

                    AgentLogger.logMessage(
                        "ai glossary submit success by popup",
                        mapOf("dictGenerateId" to generateId)
                    )
                }

                is Result.ResultError -> {
                    val exception = result.exception
                    val errorMessage = if (exception is HttpException) {
                        exception.errorDetail
                    } else {
                        null
                    }
                    // 显示"继续浏览"按钮
                    continueBrowseButton.visibility = View.VISIBLE

                    // 更新UI为失败状态
                    stopLoadingAnimation()
                    // Request-error state: nothing was recorded in AiGlossaryTaskManager and no
                    // receiver was registered, so only the UI changes and the user closes the
                    // popup.
                    aiGlossaryLoadingLayout.setBackgroundResource(R.drawable.web_red_round_circle_background)
                    loadingSuffixTextView.setText(R.string.ai_glossary_generate_failed_banner)
                    loadingSuffixTextView.setTextColor(context.getColor(R.color.white))
                    tvAiGlossaryLoadingAi.visibility = View.GONE
                    aiGlossaryBottomText.setText(R.string.close)
                }
            }
        }
    }

    /**
     * onResult runs before cleanup and dismissal. The isShowing check drops a completion that was
     * posted before the popup closed but runs after it.
     */
    private fun handleGenerateCompleted(dictGenerateId: String?) {
        if (!isShowing) return

        val id = dictGenerateId?.trim().orEmpty()

        AgentLogger.logMessage(
            "AIGlossaryGeneratingPopupWindow receive completed",
            mapOf("dictGenerateId" to id)
        )

        // 调用回调
        onResult?.invoke(id)

        // 停止加载动画
        stopLoadingAnimation()

        // 清除待处理任务状态
        AiGlossaryTaskManager.clearPendingTask()

        // 隐藏弹窗
        dismiss()
    }

    /**
     * Unlike completion, failure clears the pending task but leaves the popup open in the red
     * error state. The receiver stays registered until dismissal.
     */
    private fun handleGenerateFailed() {
        if (!isShowing) return

        // 停止加载动画
        stopLoadingAnimation()

        // 清除待处理任务状态
        AiGlossaryTaskManager.clearPendingTask()

        // 更新UI为失败状态
        aiGlossaryLoadingLayout.setBackgroundResource(R.drawable.web_red_round_circle_background)
        loadingSuffixTextView.setText(R.string.ai_glossary_error_submit_failed)
        loadingSuffixTextView.setTextColor(Color.parseColor("#FFFFFF"))
        tvAiGlossaryLoadingAi.visibility = View.GONE
        aiGlossaryBottomText.setText(R.string.close)

    }
}
