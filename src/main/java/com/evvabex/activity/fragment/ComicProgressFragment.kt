/*
 * Shows a comic's translation progress and opens the reader once pages are done. It takes
 * ComicUploadViewModel from the host activity and observes three LiveData values: completed count,
 * image count and preview URLs. From these it sets the HTML title, switches the bottom button
 * between a gray disabled look and a green clickable one, and runs an image carousel. The carousel
 * runs on a main-thread Handler, where a SlideRunnable reposts itself every slideDelayMs.
 * openReader starts ComicReaderActivity and finishes the host activity.
 */
package com.evvabex.activity.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.ComicReaderActivity
import com.facebook.drawee.view.SimpleDraweeView
import app.translate.ComicUploadViewModel

class ComicProgressFragment : Fragment(R.layout.fragment_comic_progress) {
    companion object {
        fun newInstance() = ComicProgressFragment()
    }

    private lateinit var viewModel: ComicUploadViewModel
    
    private lateinit var bottomButton: TextView
    private lateinit var title: TextView
    private lateinit var currentImage: SimpleDraweeView
    private lateinit var nextImage: SimpleDraweeView
    /**
     * Position in the preview list of the image on screen. slideToNextImage advances it, and
     * finishSlide and the preview observer read it.
     */
    private var currentIndex = 0
    private lateinit var slideRunnable: Runnable
    private val handler = Handler(Looper.getMainLooper())

    // 速度控制
    private val slideDelayMs = 3000L // 轮播间隔时间
    /**
     * Keeps the URL list it was built with and always reposts itself, so the loop runs until it is
     * removed from the handler. With a single URL the loop keeps running but never slides.
     */
    private class SlideRunnable(
        private val list: List<String>,
        private val fragment: ComicProgressFragment
    ) : Runnable {
        override fun run() {
            if (list.size > 1) {
                fragment.slideToNextImage(list)
            }
            fragment.handler.postDelayed(this, fragment.slideDelayMs)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity rather than the fragment, so it is the same instance the activity
        // and its other fragments get.
        viewModel = ViewModelProvider(requireActivity())[ComicUploadViewModel::class.java]

        bindViews(view)
        setupBottomButton()
        observeViewModel()
    }

    private fun bindViews(view: View) {
        bottomButton = view.findViewById(R.id.reload_button)
        title = view.findViewById(R.id.comic_progress_title)
        currentImage = view.findViewById(R.id.currentImage)
        nextImage = view.findViewById(R.id.nextImage)
        
        // 初始化图片
        currentImage.setImageResource(R.drawable.cover_image_placeholder)
        nextImage.setImageResource(R.drawable.cover_image_placeholder)

    }

    private fun setupBottomButton() {
        bottomButton.setOnClickListener { onBottomButtonClick(it) }
    }

    private fun onBottomButtonClick(view: View) {
        Tracker.onClick(view)
        openReader()
    }

    /**
     * The index wraps with modulo: with 3 URLs, index 2 becomes 0. currentImage moves up-left by
     * 30% of its width and 50% of its height while fading over 500 ms. For a 400x600 view that is
     * -120 px and -300 px. finishSlide runs only when that animation ends.
     */
    private fun slideToNextImage(list: List<String>) {
        // 准备下一张图片
        currentIndex = (currentIndex + 1) % list.size
        nextImage.setImageURI(list[currentIndex])

        // 确保 nextImage 可见且初始状态正确
        nextImage.visibility = View.VISIBLE
        nextImage.alpha = 1f
        nextImage.animate()
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // currentImage 向左上方滑出并淡出
        currentImage.animate()
            .translationX(-currentImage.width.toFloat() * 0.3f)
            .translationY(-currentImage.height.toFloat() * 0.5f)
            .alpha(0f)
            .setDuration(500)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // 动画结束后，更新主图片
                finishSlide(list)
            }
            .start()
    }
    /**
     * Loads the already advanced index into currentImage and resets its translation and alpha, so
     * the next slide starts from rest. Hiding nextImage then leaves only currentImage showing.
     */
    private fun finishSlide( list: List<String>) {
        // 恢复状态供下次使用
        currentImage.setImageURI(list[currentIndex])
        currentImage.translationX = 0f
        currentImage.translationY = 0f
        currentImage.alpha = 1f
        nextImage.visibility = View.INVISIBLE // 隐藏备用图
    }

    private fun observeViewModel() {
        viewModel.completedCountLiveData.observe(viewLifecycleOwner) { completedCount ->
            updateLoadingState(completedCount)
        }

        viewModel.imageCountLiveData.observe(viewLifecycleOwner) { imageCount ->
            if (imageCount > 0) {

                // 更新标题
                val completedCount = viewModel.completedCountLiveData.value ?: 0
                val titleText = String.format(
                    getString(R.string.comic_progress_title),
                    completedCount.toString(),
                    imageCount.toString()
                )
                title.text = Html.fromHtml(titleText)

            }
        }

        viewModel.previewUrlsLiveData.observe(viewLifecycleOwner) { urls ->
            if (urls?.isNotEmpty() == true) {
                // 确保显示第一张图片
                currentImage.setImageURI(viewModel.previewUrlsLiveData.value?.get(currentIndex))

                // Each non-empty emission calls startSlideshow again, which removes the older
                // runnable before queuing the new one; onDestroyView removes the latest one.
                startSlideshow(viewModel.previewUrlsLiveData.value!!)
            }
        }
    }

    /**
     * Called on every completed-count emission. When the count reaches the image count, for
     * example 5 of 5, the reader opens automatically. While the image count is unset, the title
     * shows "null" and the equality check is false.
     */
    private fun updateLoadingState(completedCount: Int) {

        if (completedCount > 0) {
            bottomButton.setBackgroundResource(R.drawable.green_radius24_but)
            bottomButton.setTextColor(resources.getColor(R.color.white))
            bottomButton.isClickable = true
            
            // 更新标题
            val titleText = String.format(
                getString(R.string.comic_progress_title),
                completedCount.toString(),
                viewModel.imageCountLiveData.value.toString()
            )
            title.text = Html.fromHtml(titleText)
            //自动打开reader
            if (completedCount == viewModel.imageCountLiveData.value) {
                openReader()
            }
        } else {
            // 显示多少张待翻
            val titleText = String.format(
                getString(R.string.comic_progress_title),
                completedCount.toString(),
                viewModel.imageCountLiveData.value.toString()
            )
            title.text = Html.fromHtml(titleText)
            bottomButton.setTextColor(resources.getColor(R.color.comic_translation_loading_text))
            bottomButton.setBackgroundResource(R.drawable.gray27_radius24_but)
            bottomButton.isClickable = false
        }
    }

    /**
     * The first slide comes one full delay (3 s) after the call, not at once. Removing the older
     * runnable first keeps two loops from running together.
     */
    private fun startSlideshow(urls: List<String>) {
        if (::slideRunnable.isInitialized) {
            handler.removeCallbacks(slideRunnable)
        }
        slideRunnable = SlideRunnable(urls, this)
        handler.postDelayed(slideRunnable, slideDelayMs)
    }

    private fun openReader() {
        // Does nothing while translateId is null. Otherwise the reader opens at page 0, and the
        // host activity is finished so Back does not return here.
        viewModel.translateId?.let { comicId ->
            try {
                val intent = Intent(requireContext(), ComicReaderActivity::class.java)
                intent.putExtra("comic_id", comicId)
                intent.putExtra("start_page", 0)
                startActivity(intent)
                (requireContext() as Activity).finish()
            } catch (e: Exception) {
                // Any failure while starting the reader is only printed, and the fragment stays as
                // it is.
                e.printStackTrace()
            }
        }
    }

    override fun onPause() {
        // Each lifecycle and visibility override reports the event to the applog Tracker before
        // calling super.
        Tracker.onPause(this)
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 销毁定时任务
        try {
            handler.removeCallbacks(slideRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }
}
