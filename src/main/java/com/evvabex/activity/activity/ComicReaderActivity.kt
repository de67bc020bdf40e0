/*
 * Shows a comic as a vertical list of page images with a horizontal thumbnail strip, a title bar
 * and a bottom control bar, all fed by ComicReaderViewModel. onCreate reads the comic id and start
 * page from the intent, binds views and adapters, gets the view model and registers observers,
 * then asks the view model to load the preview and fetch the result. The image list observer fills
 * both adapters, and the result observer maps the translation status onto the bottom progress
 * area. currentPage is shared state: scrolling, thumbnail taps and image taps change it, and it is
 * reported to the view model when scrolling settles and in onDestroy. Scrolling past a threshold
 * slides both bars away, taps toggle them, and a long press adds a small save/share menu to the
 * container at the touch point.
 */
package com.evvabex.activity.activity

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.ComicImage
import com.evvabex.activity.model.ComicTranslateStatus
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView

import app.adapter.ComicImageAdapter
import app.adapter.ComicThumbnailAdapter
import app.translate.ComicReaderViewModel

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.abs

class ComicReaderActivity : BaseActivity() {

    /**
     * Intent extra keys read by initData; the start page is a zero-based index.
     */
    companion object {
        const val EXTRA_COMIC_ID = "comic_id"
        const val EXTRA_START_PAGE = "start_page"
    }

    private lateinit var viewModel: ComicReaderViewModel
    private lateinit var imageAdapter: ComicImageAdapter
    private lateinit var thumbnailAdapter: ComicThumbnailAdapter

    private var progressAnimator: ObjectAnimator? = null
    /**
     * Zero-based index of the page treated as current; it is displayed one higher.
     */
    private var currentPage = 0
    /**
     * Stays 0 until the first non-null result arrives, which sets it and sends the
     * "enter_reading_graphic" event; the 0 check keeps that event to one per activity.
     */
    private var imageCount = 0
    /**
     * Set only when the intent asks for a start page above 0, and cleared by the first image list
     * emission.
     */
    private var pendingInitialScroll = false

    // UI组件
    private lateinit var rv_comic_images: RecyclerView
    private lateinit var rv_comic_thumbnails: RecyclerView
    private lateinit var ll_thumbnail_container: LinearLayout
    private lateinit var ll_control_bar: LinearLayout
    private lateinit var ll_title_bar: LinearLayout
    private lateinit var tv_comic_name: DrawableTextView
    private lateinit var im_back: ImageView
    private lateinit var tv_show_raw: DrawableTextView
    private lateinit var tv_thumbnail: DrawableTextView
    private lateinit var tv_progress: TextView
    private lateinit var tv_view_progress: TextView
    private lateinit var iv_progress: ImageView
    private lateinit var ll_progress: LinearLayout
    private lateinit var iv_index: TextView
    private lateinit var iv_thumbnail_close: ImageView
    /**
     * Holds the long-press menu while it is attached to contentView and is null otherwise;
     * hideLongPressMenu depends on this.
     */
    private var longPressMenu: View? = null
    private lateinit var contentView : FrameLayout

    private var comicId: String = ""
    /**
     * Replaced on every result; retry taps on failed pages only call pollStatus when this is
     * PARTIALLY_COMPLETED.
     */
    private var translateStatus: ComicTranslateStatus = ComicTranslateStatus.INIT
    /**
     * Resting translations of the two bars, captured after the first layout; hide and show animate
     * relative to these values.
     */
    private var titleBarTranslationY = 0f
    private var controlBarTranslationY = 0f
    private var isControlBarVisible = true // 控制栏显示状态
    /**
     * Compared with the per-callback scroll delta dy in pixels, so only fast scrolls hide the
     * bars.
     */
    private var scrollThreshold = 20 // 滚动阈值

    /**
     * Order matters: initData sets comicId before initViewModel copies it into the view model, and
     * initView creates the adapters and views that the observers in registerLiveData write to.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_reader)
        StatusBarUtil.setStatusBarColorHex(this, "#000000")

        // 获取传入参数
        initData()
        // 初始化UI
        initView()
        // 初始化ViewModel
        initViewModel()
        // 注册LiveData监听
        registerLiveData()

        // Loading starts only after the observers are registered, so the adapters receive the
        // results.
        viewModel.loadPreview(comicId)
        viewModel.fetchResult()
    }

    private fun initView() {
        rv_comic_images = findViewById(R.id.rv_comic_images)
        rv_comic_thumbnails = findViewById(R.id.rv_comic_thumbnails)
        ll_thumbnail_container = findViewById(R.id.ll_thumbnail_container)
        ll_control_bar = findViewById(R.id.ll_control_bar)
        ll_title_bar = findViewById(R.id.ll_title_bar)
        tv_comic_name = findViewById(R.id.tv_comic_name)
        im_back = findViewById(R.id.im_back)
        tv_show_raw = findViewById(R.id.tv_show_raw)
        tv_thumbnail = findViewById(R.id.tv_thumbnail)
        tv_progress = findViewById(R.id.tv_progress)
        tv_view_progress = findViewById(R.id.tv_view_progress)
        iv_progress = findViewById(R.id.iv_progress)
        ll_progress = findViewById(R.id.ll_progress)
        iv_index = findViewById(R.id.iv_index)
        iv_thumbnail_close = findViewById(R.id.iv_thumbnail_close)
        contentView = findViewById(R.id.container)

        val imageLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_comic_images.layoutManager = imageLayoutManager

        // Registered before the first layout so the bars' resting translations are captured before
        // any hide animation runs.
        llTitleBarObserver()

        // 设置缓存的视图数量
        rv_comic_images.setItemViewCacheSize(30)

        // The four callbacks handle a tap, a long press with touch coordinates, and save and share
        // by URL.
        imageAdapter = ComicImageAdapter(
            this,
            { position, comicImage ->
                // 点击图片切换控制栏
                hideLongPressMenu()
                // While the thumbnail panel is open, a tap on a page only closes the long-press
                // menu.
                if (ll_thumbnail_container.visibility != View.VISIBLE) {
                    // 点击图片
                    handleImageClick(position, comicImage)
                }
            },
            { position, comicImage, x, y ->
                // 长按：显示菜单
                showLongPressMenu(position, comicImage, x, y)
            },
            { imageUrl ->
                // 保存图片
                viewModel.saveRemoteImage(imageUrl, this)
            },
            { imageUrl ->
                // 分享图片
                viewModel.shareRemoteImage(imageUrl, this)
            }
        )
        rv_comic_images.adapter = imageAdapter

        // 缩略图列表
        val thumbnailLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_comic_thumbnails.layoutManager = thumbnailLayoutManager

        // Thumbnails whose translateStatus is 2 act as retry buttons and never jump; the retry
        // only happens when the whole comic is PARTIALLY_COMPLETED.
        thumbnailAdapter = ComicThumbnailAdapter(this) { position, comicImage ->
            // 失败页，点击重试
            if(comicImage.translateStatus==2){
                if(translateStatus==ComicTranslateStatus.PARTIALLY_COMPLETED){
                    viewModel.pollStatus()
                }
                return@ComicThumbnailAdapter
            }
            // 点击缩略图，跳转到对应页
            toggleControlBar()
            // currentPage is set directly here; the idle-scroll listener may recompute it from the
            // visible range afterwards.
            currentPage = position
            thumbnailAdapter.setSelectedIndex(position)
            rv_comic_thumbnails.scrollToPosition(position)
            // scrollToPosition jumps without animation.
            rv_comic_images.scrollToPosition(position)

        }
        rv_comic_thumbnails.adapter = thumbnailAdapter

        // 监听滚动，自动隐藏顶部栏，更新当前页码
        rv_comic_images.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Page tracking runs only once the list settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动停止时关闭长按菜单
                    hideLongPressMenu()
                    // 根据可见项范围更新当前页码
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // With no page fully visible (-1), the first partly visible page is used instead.
                    val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
                        .takeIf { it >= 0 } ?: layoutManager.findFirstVisibleItemPosition()
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    // 选择中间位置作为当前页
                    val centerPosition = (firstVisible + lastVisible) / 2
                    // The midpoint uses integer division: with pages 3 to 6 visible, (3 + 6) / 2 =
                    // 4. Thumbnails, the counter and the view model are updated only when that
                    // page changes.
                    if (centerPosition != currentPage) {
                        currentPage = centerPosition
                        thumbnailAdapter.setSelectedIndex(currentPage)
                        updateProgress(currentPage, imageCount)
                        // 记录当前页
                        viewModel.updatePage(currentPage)
                    }
                }
            }

            // Every scroll frame is passed on, so one fast fling can hide the bars even before the
            // list settles.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 检测滚动距离
                handleScroll(dy)
            }
        })

        // 返回按钮
        im_back.setOnClickListener {
            Tracker.onClick(it)
            finish()
        }

        // Only the thumbnail panel is hidden; the bars are left as they are.
        iv_thumbnail_close.setOnClickListener {
            Tracker.onClick(it)
            ll_thumbnail_container.visibility = View.GONE
        }
        // 设置查看缩率图
        tv_thumbnail.setOnClickListener {
            Tracker.onClick(it)
            // The thumbnail button toggles the panel's visibility.
            if(ll_thumbnail_container.visibility==View.VISIBLE){
                ll_thumbnail_container.visibility = View.GONE
            }else{
                ll_thumbnail_container.visibility = View.VISIBLE
            }
        }
        // 切换原图/译图
        tv_show_raw.setOnClickListener {
            Tracker.onClick(it)
            // The label and icon change in the resultMode observer, not here.
            viewModel.toggleResultMode()
        }

        ll_progress.setOnClickListener {
            Tracker.onClick(it)
            // Only PARTIALLY_COMPLETED does anything when the status bar is tapped; it asks the
            // view model to poll again.
            when (translateStatus) {
                ComicTranslateStatus.PROCESSING -> {
                    // 点击状态那一栏，什么也不做
                }

                ComicTranslateStatus.PARTIALLY_COMPLETED -> {
                    // 点击状态那一栏，重试翻译
                    viewModel.pollStatus()
                }

                ComicTranslateStatus.COMPLETED -> {
                    // 点击状态那一栏，什么也不做

                }

                else -> {
                    // 点击状态那一栏，什么也不做
                }
            }
        }
    }

    // 记录顶部栏和控制栏的初始位移
    private fun llTitleBarObserver() {
        // The listener removes itself on its first call, so later layouts or animations never
        // overwrite the captured resting translations.
        ll_title_bar.viewTreeObserver.addOnGlobalLayoutListener( object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                titleBarTranslationY = ll_title_bar.translationY
                controlBarTranslationY = ll_control_bar.translationY
                ll_title_bar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Scrolling only hides the bars; they come back through toggleControlBar on an image or
     * thumbnail tap.
     */
    private fun handleScroll(dy: Int) {
        // 滚动距离超过阈值，隐藏主布局
        if (abs(dy) > scrollThreshold) {
            if (isControlBarVisible) {
                hideContentView()
            }
        }
    }

    /**
     * The title bar moves up and the control bar down by their own heights over 300 ms; for
     * example a 120 px title bar resting at 0 ends at -120.
     */
    private fun hideContentView() {
        if (isControlBarVisible) {
            isControlBarVisible = false
            // 使用属性动画平滑隐藏
           ll_title_bar.animate()
                .translationY(titleBarTranslationY - ll_title_bar.height)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()

            ll_control_bar.animate()
                .translationY(controlBarTranslationY + ll_control_bar.height)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }
    }

    /**
     * Both bars return to the translations captured in llTitleBarObserver.
     */
    private fun showContentView() {
        if (!isControlBarVisible) {
            isControlBarVisible = true

            ll_title_bar.animate()
                .translationY(titleBarTranslationY)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()

            ll_control_bar.animate()
                .translationY(controlBarTranslationY)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }
    }

    /**
     * 切换控制栏显示/隐藏
     */
    private fun toggleControlBar() {
        // The flag is flipped inside hide and show, so repeated toggles alternate correctly even
        // while an animation is still running.
        if (isControlBarVisible) {
            hideContentView()
        } else {
            showContentView()
        }
    }

    private fun initViewModel() {
        // Scoped to this activity, so the same view model instance is returned after a
        // configuration change.
        viewModel = ViewModelProvider(this).get(ComicReaderViewModel::class.java)
        viewModel.comicId = comicId
    }

    private fun registerLiveData() {
        // 监听页面数据
        viewModel.images.observe(this, Observer { list ->
            imageAdapter.setData(list)
            // Both adapters get the same list, so thumbnail positions match page positions.
            thumbnailAdapter.setImages(list)

            // 延迟处理initial scroll
            if (pendingInitialScroll) {
                // Cleared before scrolling so later emissions never jump back to the start page.
                pendingInitialScroll = false
                // A start page beyond the delivered list is ignored, which leaves the reader at
                // the top.
                if (currentPage < list.size) {
                    try {
                        // The jump is posted 500 ms later on the main looper instead of running at
                        // once; it moves the pages, the selected thumbnail and the thumbnail strip
                        // together.
                        Handler().postDelayed({
                            rv_comic_images.scrollToPosition(currentPage)
                            thumbnailAdapter.setSelectedIndex(currentPage)
                            rv_comic_thumbnails.scrollToPosition(currentPage)
                        }, 500)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

        // 监听是否显示原文
        viewModel.resultMode.observe(this, Observer { showOriginal ->
        })

        // 监听翻译结果
        viewModel.result.observe(this, Observer { result ->
            if (result == null) {
               // A null result leaves every view unchanged.
               return@Observer
            }
            tv_comic_name.text = result.filename

            // 更新基本信息
            if (imageCount == 0) {
                // For example, a result with image_count 12 and start page 0 shows "1/12" and
                // sends the enter event with the file name, page and user id.
                imageCount = result.image_count
                updateProgress(currentPage, imageCount)
                val params = JSONObject()
                try {
                    params.put("image_name", result.filename)
                    params.put("current_page", currentPage)
                    params.put("user_id", UserManager.getInstance()?.getUserInfo()?.id)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                DataTrackingUtil.trackEventObject("enter_reading_graphic", params)
            }

            // An unrecognised status string falls back to INIT, and both adapters get the same
            // status so page and thumbnail retry states agree.
            translateStatus = ComicTranslateStatus.fromString(result.status) ?: ComicTranslateStatus.INIT
            thumbnailAdapter.setTranslateStatus(translateStatus)
            imageAdapter.setTranslateStatus(translateStatus)

            // 全局状态（用于底部进度）
            when (ComicTranslateStatus.fromString(result.status)) {
                // Each status has its own progress layout; INIT or an unknown status leaves the
                // area as it was.
                ComicTranslateStatus.PROCESSING -> {
                    // The completed and total counts go into an HTML-formatted string resource,
                    // for example 5 and 12 as the two arguments.
                    val progressText = String.format(getString(R.string.comic_progress_reader), "${result.completed_image_count}${""}", "${result.image_count}${""}")
                    tv_progress.text = Html.fromHtml(progressText)

                    iv_progress.visibility = View.VISIBLE
                    tv_view_progress.visibility = View.GONE
                    // The spinner is created only if none is running, so a stream of PROCESSING
                    // results never restarts it; a null animator counts as not running.
                    if (progressAnimator?.isRunning != true) {
                        iv_progress.setImageResource(R.drawable.comic_read_progress)
                        // 旋转动画
                        progressAnimator = ObjectAnimator.ofFloat(iv_progress, "rotation", 0f, 360f).apply {
                            duration = 1000
                            repeatCount = ObjectAnimator.INFINITE
                            start()
                        }
                    }

                }
                // The partial text reports failed images, and the rotation is ended before the
                // icon turns into the retry image.
                ComicTranslateStatus.PARTIALLY_COMPLETED -> {
                    val progressText = String.format(getString(R.string.comic_partially_completed_reader), "${result.failed_image_count}${""}", "${result.image_count}${""}")
                    tv_progress.text = Html.fromHtml(progressText)
                    progressAnimator?.end()
                    iv_progress.visibility = View.VISIBLE
                    tv_view_progress.visibility = View.GONE
                    iv_progress.setImageResource(R.drawable.comic_read_retry)
                }
                // On completion the icon is hidden and the page counter takes its place, refreshed
                // from the current page.
                ComicTranslateStatus.COMPLETED ->{
                    tv_progress.text = getString(R.string.comic_reader_current)
                    progressAnimator?.end()
                    tv_view_progress.visibility = View.VISIBLE
                    iv_progress.visibility = View.GONE
                    updateProgress(currentPage, imageCount)
                }
                else -> {}
            }

        })

        // 监听消息
        viewModel.errorMessage.observe(this, Observer { message ->
            if (message.isNotEmpty()) {
            }
        })

        // 监听原文/译文显示切换
        viewModel.resultMode.observe(this, Observer { page ->
            val params = JSONObject()
            // Mode 0 is reported as "translated" and any other value as "original", and an event
            // is sent on every emission.
            try {
                params.put("type", if (page == 0) "translated" else "original")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            DataTrackingUtil.trackEventObject("switch_graphic_view",params)
            // In translated mode the button offers the raw images, and in the other mode it offers
            // the translation.
            if (page == 0) {
                tv_show_raw.text = getString(R.string.comic_show_raw)
                tv_show_raw.setTopDrawable(R.drawable.comic_read_raw)
            } else {
                tv_show_raw.text = getString(R.string.comic_show_translate)
                tv_show_raw.setTopDrawable(R.drawable.comic_read_translate)
            }
        })
    }

    /**
     * A missing id becomes an empty string, and a missing start page defaults to 0, which needs no
     * initial scroll.
     */
    private fun initData() {
        intent?.let {
            comicId = it.getStringExtra(EXTRA_COMIC_ID) ?: ""
            currentPage = it.getIntExtra(EXTRA_START_PAGE, 0)
            if (currentPage > 0) {
                pendingInitialScroll = true
            }
        }
    }

    /**
     * Every tap toggles the bars; status 1 pages also sync the thumbnail selection, status 2 pages
     * retry when partially completed, and any other status does nothing more.
     */
    private fun handleImageClick(position: Int, image: ComicImage) {
        toggleControlBar()
        when (image.translateStatus) {
            1 -> {
                // 成功页，同步缩略图位置
                currentPage = position
                thumbnailAdapter.setSelectedIndex(position)
                rv_comic_thumbnails.scrollToPosition(position)
            }

            2 -> {
                // 失败页，点击重试
                if(translateStatus == ComicTranslateStatus.PARTIALLY_COMPLETED) {
                    viewModel.pollStatus()
                }
            }
        }
    }

    /**
     * Shows one-based numbering, for example currentPage 4 with 12 images gives "5/12"; the second
     * view puts the current number in white and the total in grey.
     */
    private fun updateProgress(currentPage: Int, imageCount: Int) {
        iv_index.text = String.format("%d/%d", currentPage + 1, imageCount) // 页码从1开始显示
        tv_view_progress.text = Html.fromHtml(String.format("<font color=\"#FFFFFF\">%d</font>/<font color=\"#828385\">%d</font>", currentPage + 1, imageCount))
    }

    /**
     * Only one menu exists at a time because any earlier one is removed first.
     */
    private fun showLongPressMenu(position: Int, image: ComicImage, x: Float, y: Float) {
        // 先隐藏之前的菜单
        hideLongPressMenu()

        // 加载布局
        val inflater = layoutInflater
        // Inflated without a parent, so the size and position come from the FrameLayout params set
        // below.
        val popupView = inflater.inflate(R.layout.scale_dialog_long_press_menu, null)
        val saveText = popupView.findViewById<DrawableTextView>(R.id.menu_save)
        val shareText = popupView.findViewById<DrawableTextView>(R.id.menu_share)
        saveText.setOnClickListener {
            Tracker.onClick(it)
            if (image.imageUrl != null) {
                viewModel.saveRemoteImage(image.imageUrl!!, this@ComicReaderActivity)
            }
            hideLongPressMenu()
        }
        shareText.setOnClickListener {
            Tracker.onClick(it)
            if (image.imageUrl != null) {
                viewModel.shareRemoteImage(image.imageUrl!!, this@ComicReaderActivity)
            }
            hideLongPressMenu()
        }
        // 设置弹窗大小
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // 屏幕宽高
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels

        // 菜单尺寸
        val menuWidth = DensityUtils.dp2px(this, 108f);  // 108dp
        val menuHeight = DensityUtils.dp2px(this, 96f); // 96dp

        val margin = 20 // 与手指保持的距离

        // 应用边界检测
        val leftMargin = when {
            // With a 1080 px screen and a 324 px menu, x = 900 gives 1080 - 324 - 20 = 736; x =
            // 200 gives 20; x = 500 centres at 500 - 162 = 338.
            x + menuWidth > screenWidth -> (screenWidth - menuWidth - margin).toInt() // 靠近右边缘
            x - menuWidth < 0 -> margin // 靠近左边缘
            else -> (x - menuWidth / 2).toInt() // 默认居中
        }

        // Near the bottom the menu sits above the finger, near the top it sits below, and
        // otherwise it is centred on the touch point.
        val topMargin = when {
            y + menuHeight > screenHeight -> (y - menuHeight - margin).toInt() // 靠近底部
            y - menuHeight < 0 -> (y + margin).toInt() // 靠近顶部
            else -> (y - menuHeight / 2).toInt() // 默认居中
        }

        layoutParams.leftMargin = leftMargin
        layoutParams.topMargin = topMargin

        // 添加到contentView
        contentView.addView(popupView, layoutParams)
        // Kept so that scroll, taps and the menu's own buttons can remove it later.
        longPressMenu = popupView

        // 添加点击其他区域关闭弹窗
        contentView.setOnClickListener {
            // The container listener stays set after the menu is gone; later taps just call
            // hideLongPressMenu, which does nothing when no menu is showing.
            Tracker.onClick(it)
            hideLongPressMenu()
        }
    }

    /**
     * Does nothing when no menu is showing, so callers may call it freely.
     */
    private fun hideLongPressMenu() {
        longPressMenu?.let {
            contentView.removeView(it)
            longPressMenu = null
        }
    }

    /**
     * The last current page is handed to the view model with the comic id, and any running spinner
     * is cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 保存阅读进度
        viewModel.onPageChanged(comicId, currentPage)
        progressAnimator?.cancel()
    }
}
