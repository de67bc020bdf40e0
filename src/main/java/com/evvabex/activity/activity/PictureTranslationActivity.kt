/*
 * Shows one or more pictures in a swipeable pager, sends them in one protobuf request to an OCR
 * translation endpoint, and lets the user flip the pages between the source pictures and their
 * translated images. onCreate picks one of three entry paths from the intent. Pictures shared from
 * another app go through a language popup first. A picture list with a chosen type is translated
 * at once. A stored record id reloads earlier results from the local database. The pager adapter
 * reads pictureItems, ocrTransResultList and showTranslation each time it builds a page, so each
 * change to them is followed by notifyDataSetChanged.
 */
package com.evvabex.activity.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.ImageTranslateData
import com.evvabex.activity.model.Information
import com.evvabex.activity.model.OCRTransResultData
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.model.PictureProto
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.OcrUtils
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.ActivityUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.FileShareUtils
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.ViewPictureViewpager
import com.google.protobuf.ByteString
import com.umeng.analytics.MobclickAgent

import adapter.PictureListAdapter

import com.evvabex.activity.fragment.ViewPictureFragment

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject
import org.litepal.crud.DataSupport

import dialog.TransTypePopup
import popup.LanguageSelectPopup

import com.evvabex.activity.utils.PreferenceHelper
import com.bytedance.applog.tracker.Tracker
import app.network.ApiClient

/**
 * All state lives in fields and none of it is written to the saved instance state, so each
 * onCreate rebuilds the screen from the intent alone.
 */
class PictureTranslationActivity : BaseActivity() {
    /**
     * Index of the page shown in the pager and of the highlighted thumbnail. Both pager swipes and
     * thumbnail taps update it, and each clears the old thumbnail's background before moving.
     */
    private var currentPosition: Int = 0
    /**
     * Read from the intent on the direct-translation path and passed again when the type popup
     * starts a retranslation, so the second request uses the same mode as the first. The
     * shared-picture path leaves it false and requests compressed images.
     */
    private var isOriginalPicture: Boolean = false
    // header表头隐藏和显示
    private var barsShown: Boolean = true
    /**
     * When true the pager shows the plain source pictures; when false it shows translated or error
     * pages. It is set false after a response and when a stored record is reopened.
     */
    private var showTranslation: Boolean = true
    /**
     * Record for the current batch. It is loaded from the database on the history path or created
     * fresh in onResponse. Its time value also serves as the key that links the result rows to it.
     */
    private var information: Information? = null
    /**
     * String form of information.time, handed to the export screen. While it is null the export
     * tap throws inside its own try and does nothing.
     */
    private var informationId: String? = null
    // 传过来的图片列表
    private var pictureItems = arrayListOf<PictureItem>()
    // 传过来的源语言类型
    private var transType: String = ""
    // 图片翻译结果列表
    private val ocrTransResultList = arrayListOf<OCRTransResultData>()
    /**
     * True while a request is in flight; the type popup refuses a new type until a callback clears
     * it.
     */
    private var isTranslating: Boolean = false
    // 语言选择 Popup
    private var transTypePopup: TransTypePopup? = null
    // 动画
    private var loadingAnimation: TranslateAnimation? = null
    private var isAnimating: Boolean = false

    /**
     * Lazily yields the activity itself, so that lambdas and anonymous listeners have a named
     * reference to use as context.
     */
    val instance: PictureTranslationActivity by lazy { this }

    /**
     * The system back press takes the same path as the on-screen back button.
     */
    override fun onBackPressed() {
        closePage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pictures_translation)

        val context = instance
        try {
            // 其它应用发过来的要进行图片翻译
            if (Intent.ACTION_SEND == intent.action || Intent.ACTION_SEND_MULTIPLE == intent.action) {
                // clipData is required on this path; if it is null, the assertion throws and the
                // outer catch ends onCreate with no pictures loaded.
                val clipData = intent.clipData!!
                // At most nine pictures are taken. With 12 shared items the user sees a toast and
                // only indices 0 to 8 are read.
                val itemCount = if (clipData.itemCount > 9) {
                    ToastUtils.show(context, R.string.image_maximum_tips)
                    9
                } else {
                    clipData.itemCount
                }

                for (index in 0 until itemCount) {
                    val pictureItem = PictureItem()
                    @Suppress("USE_EXPERIMENTAL_API_USAGE")
                    pictureItem.apply {
                        // Both the URI string and a resolved file path are kept. The URI feeds the
                        // pager and the compressed decode, and the path is what an
                        // original-quality request reads.
                        pictureUri = clipData.getItemAt(index).uri.toString()
                        picturePath = SdkUtil.getSelectFilePath(context, clipData.getItemAt(index ).uri)
                        // serialNumber is the per-picture status handed to the thumbnail adapter.
                        // Here 1 marks a normal picture; failures later set it to -1 or to the
                        // negated server code.
                        serialNumber = 1
                    }
                    pictureItems.add(pictureItem)
                }
                // No request starts yet; the language popup builds the views and starts
                // translation once the user picks a type.
                showLanguageSelector()
            } else if (Intent.ACTION_VIEW == intent.action) {
                val pictureItem = PictureItem()
                @Suppress("USE_EXPERIMENTAL_API_USAGE")
                pictureItem.apply {
                    // A single viewed picture is handled the same way as a shared one, through the
                    // language popup.
                    pictureUri = intent.data.toString()
                    picturePath = SdkUtil.getSelectFilePath(context, intent.data)
                    serialNumber = 1
                }
                pictureItems.add(pictureItem)
                showLanguageSelector()
            } else {
                ActivityUtils.setFullScreen(context)
                if (intent.getSerializableExtra("selected") != null) {
                    // The caller supplies the picture list under "selected" and the type under
                    // "trans_Type". A missing type makes the assertion throw into the outer catch
                    // before any views are built.
                    pictureItems = intent.getSerializableExtra("selected") as ArrayList<PictureItem>
                    transType = intent.getStringExtra("trans_Type")!!
                    // Views are built before the request so the pager already shows the source
                    // pictures while the loading overlay runs.
                    initView()
                    isOriginalPicture = intent.getBooleanExtra("isOriginalPicture", false)
                    requestTranslation(isOriginalPicture)
                } else {
                    // 传过informationId，查看上次的图片翻译结果
                    try {
                        // Finds the stored record whose time column equals the passed id. The
                        // second argument to find asks LitePal to load associated rows eagerly,
                        // which is how imageTranslateData is available below. A missing id or no
                        // match throws here, leaving information null so the block below is
                        // skipped.
                        informationId = intent.getStringExtra("information_id")
                        information = DataSupport.where("time = ?", informationId).find(Information::class.java, true)[0]
                    } catch (ex: Exception) {
                    }

                    // Result rows are matched to the record by the same time value and turned back
                    // into PictureItems in the order found, so page i shows result i.
                    information?.let { information ->
                        // 将上次的识别结果存到列表里
                        with(ocrTransResultList) { addAll(DataSupport.where("time = ?", information.time.toString())
                                .find(OCRTransResultData::class.java, false)) }
                        for (item in ocrTransResultList) {
                            val pictureItem = PictureItem()
                            @Suppress("USE_EXPERIMENTAL_API_USAGE")
                            pictureItem.apply {
                                pictureName = item.name
                                picturePath = item.originalPath
                                // If building the file URI throws, the exception is swallowed and
                                // pictureUri is simply not assigned here.
                                try {
                                    pictureUri = Uri.fromFile(File(item.originalPath)).toString()
                                } catch (ex: Exception) {
                                }
                                // A stored non-zero error carries over to the thumbnail status, so
                                // error -3 gives serialNumber -3, while 0 becomes the normal
                                // status 1.
                                serialNumber = if (item.error != 0) item.error else 1
                            }
                            pictureItems.add(pictureItem)
                        }
                        // 默认显示翻译结果
                        showTranslation = false
                        // Restores the type used for that batch, so the labels and any
                        // retranslation from the popup match it.
                        information.imageTranslateData?.transType?.run { transType = this }
                    }

                    // The action bar appears only when there is at least one result, and with two
                    // or more the thumbnail strip gets the dark background.
                    if (ocrTransResultList.size > 0) {
                        findViewById<RelativeLayout>(R.id.trans_action_bar).visibility = View.VISIBLE
                        if (ocrTransResultList.size > 1) {
                            findViewById<RecyclerView>(R.id.pictures_list).setBackgroundResource(R.color.black_background)
                        }
                    }
                    // This path makes no request, so the loading overlay is hidden before the
                    // views are built.
                    findViewById<View>(R.id.in_translation_view).visibility = View.GONE
                    initView()
                }
            }
        } catch (ignored: Throwable) {
        }
    }

    /**
     * 初始化viewPager和RecyclerView
     */
    private fun initView() {
        val context = instance
        window.setBackgroundDrawableResource(R.color.black_background)
        val pictureViewPager = findViewById<ViewPictureViewpager>(R.id.picture_viewpager)
        // Every page is rebuilt on notifyDataSetChanged, because getItemPosition below returns
        // POSITION_NONE.
        pictureViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return try {
                    // Chooses the page kind. The source picture is used when showTranslation is
                    // true or no results exist. Otherwise a negative error code gives the error
                    // page over the source picture, and any other code gives the translated image.
                    // Results are read at the same index as pictureItems.
                    if (showTranslation || ocrTransResultList.isEmpty()) {
                        ViewPictureFragment.newInstance(pictureItems[position].pictureUri, pictureItems[position].pictureWidth,
                                pictureItems[position].pictureHeight)
                    } else {
                        if (ocrTransResultList[position].error < 0) {
                            ViewPictureFragment.newErrorInstance(pictureItems[position].pictureUri, pictureItems[position].pictureWidth,
                                    pictureItems[position].pictureHeight, ocrTransResultList[position].error)
                        } else {
                            ViewPictureFragment.newTransImageInstance(ocrTransResultList[position].transImage)
                        }
                    }
                } catch (ignored: Exception) {
                    // Any failure, such as a result list shorter than the picture list, falls back
                    // to an empty fragment so the pager still gets a page.
                    ViewPictureFragment.newInstance("", 0, 0)
                }
            }

            override fun getCount(): Int {
                // The page count follows the picture list, not the result list, so the two may
                // differ in length after a mismatched response.
                return pictureItems.size
            }

            override fun getItemPosition(`object`: Any): Int {
                // Returning POSITION_NONE makes the pager drop and recreate each page after
                // notifyDataSetChanged. Toggling the view and receiving results rely on this to
                // refresh pages already on screen.
                return POSITION_NONE
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // FragmentPagerAdapter can hand back a fragment it already created for this
                // position without calling getItem. The same choice as in getItem is therefore
                // applied again to that existing fragment.
                val fragment = super.instantiateItem(container, position) as ViewPictureFragment
                try {
                    if (showTranslation || ocrTransResultList.isEmpty()) {
                        fragment.setPicture(pictureItems[position].pictureUri, pictureItems[position].pictureWidth,
                                pictureItems[position].pictureHeight)
                    } else {
                        if (ocrTransResultList[position].error < 0) {
                            fragment.setErrorPicture(pictureItems[position].pictureUri, pictureItems[position].pictureWidth,
                                    pictureItems[position].pictureHeight, ocrTransResultList[position].error)
                        } else {
                            fragment.setTransImage(ocrTransResultList[position].transImage)
                        }
                    }
                } catch (ignored: Exception) {
                }
                return fragment
            }
        }
        findViewById<ViewPictureViewpager>(R.id.picture_viewpager).setPageListener(supportFragmentManager,
                object : ViewPictureViewpager.OnEventListener {
            override fun onTap() {
                // Taps toggle the bars only once results exist; before any result arrives the bars
                // stay as they are.
                if (ocrTransResultList.size > 0) {
                    animateBars(!barsShown)
                }
            }

            override fun onPageSelected(index: Int) {
                // Clears the highlight on the previously current thumbnail, if its view holder is
                // bound, before moving the highlight to the new index.
                findViewById<RecyclerView>(R.id.pictures_list).findViewHolderForAdapterPosition(currentPosition)?.itemView?.let { currentView ->
                    currentView.background = null
                }
                currentPosition = index
                findViewById<RecyclerView>(R.id.pictures_list).findViewHolderForAdapterPosition(index)?.itemView?.let { currentView ->
                    currentView.setBackgroundResource(R.color.medium_grey_background)
                }
            }
        })

        // The thumbnail strip is set up only for two or more pictures; with one picture it stays
        // in its layout default state.
        if (pictureItems.isNotEmpty() && pictureItems.size > 1) {
            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.pictures_list).layoutManager = linearLayoutManager
            findViewById<RecyclerView>(R.id.pictures_list).adapter = PictureListAdapter(context, pictureItems,
                    object : PictureListAdapter.OnItemListener {
                override fun onItemClick(position: Int) {
                    // Tapping the current thumbnail again does nothing. Otherwise the old
                    // highlight is cleared and currentPosition moves before the pager switches
                    // pages.
                    if (position != currentPosition) {
                        findViewById<RecyclerView>(R.id.pictures_list).findViewHolderForAdapterPosition(currentPosition)?.itemView?.let {
                            currentView ->
                            currentView.background = null
                        }
                        currentPosition = position
                        findViewById<ViewPictureViewpager>(R.id.picture_viewpager).setCurrentItem(position)
                    }
                }

                override fun onItemPreview(position: Int, isLocal: Boolean) {
                }
            })
            findViewById<RecyclerView>(R.id.pictures_list).visibility = View.VISIBLE
        }

        // 创建源语言和目标语言类型
        updateLanguageLabels()

        // 返回
        findViewById<ImageView>(R.id.backbutton).setOnClickListener {
            // Each click is reported to the click tracker before its action runs.
            Tracker.onClick(it)
            closePage()
        }
        // 查看译文或原图
        findViewById<TextView>(R.id.picture_type_button).setOnClickListener {
            Tracker.onClick(it)
            // Flipping showTranslation and then notifying rebuilds every page in the new mode. The
            // button label and the analytics event both follow the new value.
            val adapter = findViewById<ViewPictureViewpager>(R.id.picture_viewpager).adapter as FragmentPagerAdapter
            showTranslation = !showTranslation
            adapter.notifyDataSetChanged()
            if (showTranslation) {
                findViewById<TextView>(R.id.picture_type_button).setText(R.string.view_trabslation_image)
                MobclickAgent.onEvent(instance, "image_translate_look_translation")
            } else {
                findViewById<TextView>(R.id.picture_type_button).setText(R.string.view_original_image)
                MobclickAgent.onEvent(instance, "image_translate_look_original")
            }
        }
        // 对比翻译结果
        findViewById<DrawableTextView>(R.id.to_contrast).setOnClickListener {
            Tracker.onClick(it)
            val intent = Intent(context, OCRContrastActivity::class.java)
            // The record's time is passed as the id; when information is null, the string passed
            // is "null".
            intent.putExtra("information_id", information?.time.toString() + "")
            intent.putExtra("trans_Type", transType)
            startActivity(intent)
        }
        // 导出
        findViewById<DrawableTextView>(R.id.export_button).setOnClickListener {
            Tracker.onClick(it)
            try {
                // The export screen needs the record id. When no record exists yet, the assertion
                // throws and the tap is ignored.
                PictureTranExportActivity.start(context, informationId!!)
            } catch (ignored: Exception) {
            }
        }
        // 源语言类型选择
        findViewById<LinearLayout>(R.id.trans_type_layout).setOnClickListener {
            Tracker.onClick(it)
            // The arrow turns while the popup is open and returns to 0 in onDismiss.
            findViewById<ImageView>(R.id.trans_type_triangle).rotation = 90f
            // The popup is built once and kept; later taps only call show with the current type.
            if (transTypePopup == null) {
                transTypePopup = TransTypePopup(context, findViewById<LinearLayout>(R.id.trans_type_layout), transType,
                        object : TransTypePopup.OnTransTypeListener {
                    override fun onTransTypeSelected(trans_type: String) {
                        // A new type is refused while a request runs, so a second response cannot
                        // append to the result list while the first is still filling it.
                        if (isTranslating) {
                            ToastUtils.show(context, R.string.photo_try_again_later)
                        } else {
                            transType = trans_type
                            updateLanguageLabels()
                            // Old results are cleared and the pages rebuilt before the new
                            // request, so the pager falls back to the source pictures while the
                            // translation runs.
                            ocrTransResultList.clear()
                            val adapter = findViewById<ViewPictureViewpager>(R.id.picture_viewpager).adapter as FragmentPagerAdapter
                            adapter.notifyDataSetChanged()
                            requestTranslation(isOriginalPicture)
                        }
                    }

                    override fun onDismiss() {
                        findViewById<ImageView>(R.id.trans_type_triangle).rotation = 0f
                    }
                })
            }
            transTypePopup?.show(transType)
        }
    }

    private fun closePage() {
        // Finishes with no extra cleanup; an in-flight request callback can still run after this
        // and post view updates.
        finish()
    }

    /**
     * 显示或隐藏顶部栏和底部栏
     */
    private fun animateBars(show: Boolean) {
        // barsShown changes at once, so a tap during a running slide starts the opposite animation
        // right away.
        barsShown = show
        if (show) {
            isAnimating = true
            // With RELATIVE_TO_PARENT, a Y offset running from -1 to 0 slides the top bar down
            // into place from one parent height above. The bottom bar mirrors this from +1.
            val topAnimation = TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, -1f,
                    Animation.RELATIVE_TO_PARENT, 0f
            )
            topAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Visibility is restored when the slide starts, so the bar is drawn while it
                    // moves in.
                    findViewById<FrameLayout>(R.id.top_bar).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Clearing the animation at the end drops the transform held by fillAfter,
                    // leaving the bar at its layout position.
                    findViewById<FrameLayout>(R.id.top_bar).clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            topAnimation.duration = 300
            topAnimation.fillAfter = true
            findViewById<FrameLayout>(R.id.top_bar).startAnimation(topAnimation)

            val bottomAnimation = TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 1f,
                    Animation.RELATIVE_TO_PARENT, 0f)

            bottomAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    isAnimating = false
                    findViewById<LinearLayout>(R.id.bottom_bar).clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            bottomAnimation.duration = 300
            bottomAnimation.fillAfter = true
            findViewById<LinearLayout>(R.id.bottom_bar).startAnimation(bottomAnimation)
        } else {
            isAnimating = true
            // Hiding reverses the offsets: the top bar goes from 0 to -1 and the bottom bar from 0
            // to +1.
            val topAnimation = TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, -1f)
            topAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<FrameLayout>(R.id.top_bar).clearAnimation()
                    // The bar is set GONE only after the slide ends, so it is visible for the
                    // whole movement.
                    findViewById<FrameLayout>(R.id.top_bar).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            // fillAfter holds the off-screen frame until onAnimationEnd clears it and hides the
            // view.
            topAnimation.fillAfter = true
            topAnimation.duration = 300
            findViewById<FrameLayout>(R.id.top_bar).startAnimation(topAnimation)

            val bottomAnimation = TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 1f
            )
            bottomAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<LinearLayout>(R.id.bottom_bar).clearAnimation()
                    // GONE is applied after clearAnimation, so the view is hidden as the held
                    // frame is dropped.
                    findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.GONE
                    isAnimating = false
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            bottomAnimation.fillAfter = true
            bottomAnimation.duration = 300
            findViewById<LinearLayout>(R.id.bottom_bar).startAnimation(bottomAnimation)
        }
    }

    /**
     * 图片翻译请求
     * @param isOriginal 是否是原图
     */
    private fun requestTranslation(isOriginal: Boolean) {
        val context = instance
        try {
            // The flag goes up before any bytes are prepared, so the type popup rejects changes
            // during compression as well.
            isTranslating = true
            findViewById<View>(R.id.in_translation_view).visibility = View.VISIBLE
            // The loading bar sweeps from 100 dp above its position to the screen height every
            // 1200 ms, repeating until the request callback cancels it.
            loadingAnimation = TranslateAnimation(
                    0f,
                    0f,
                    DensityUtils.dp2px(context, -100f),
                    ScreenUtils.getScreenHeight(instance)
            )
            loadingAnimation?.run {
                repeatCount = Animation.INFINITE
                duration = 1200
            }
            findViewById<View>(R.id.in_translation_view).startAnimation(loadingAnimation)
            // All pictures go into one Image_info message in list order. The server's results are
            // matched back to pictureItems by that same index.
            val imagesInfo = PictureProto.Image_info.newBuilder()
            for (pictureItem in pictureItems) {
                // 压缩图片
                if (!isOriginal) {
                    // In compressed mode, each picture is decoded via decodeSampledBitmap with the
                    // arguments 972 and 3240 and re-encoded at quality 75. A null bitmap leaves
                    // that picture out, so the message can hold fewer images than pictureItems.
                    ImageUtils.decodeSampledBitmap(context, pictureItem.pictureUri, pictureItem.picturePath,
                            pictureItem.pictureWidth, pictureItem.pictureHeight, 972,
                            3240)?.let { bitmap ->
                        imagesInfo.addImages(ByteString.copyFrom(FileShareUtils.bitmapToBytes(bitmap, 75)))
                    }
                } else {
                    // Original mode sends the file bytes read from picturePath without decoding
                    // them.
                    imagesInfo.addImages(ByteString.copyFrom(FileShareUtils.readFileBytes(pictureItem.picturePath)))
                }
            }
            // Sends the token stored under translate_token; when none is stored, the fixed literal
            // below is sent instead.
            var translateToken = PreferenceHelper.getString("translate_token")
            if (TextUtils.isEmpty(translateToken)) {
                translateToken = "YOUR_TRANSLATE_TOKEN"
            }
            // The serialized protobuf is posted raw as an octet-stream body.
            val body = RequestBody.create(MediaType.parse("application/octet-stream"), imagesInfo.build().toByteArray())
            // Derives a client from the shared one with 60-second connect and read timeouts.
            // newBuilder keeps the shared client's other settings.
            val httpClient = ApiClient.getInstance().getClient().newBuilder()
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                    .readTimeout(60000L, TimeUnit.MILLISECONDS)
                    .build()
            // The chosen type travels as the trans_type query parameter and the token as the
            // subscription-key header.
            val request = Request.Builder().addHeader("subscription-key", translateToken)
                    .url(UrlManager.getInstance().getApiUrl() + "/ocr/ocr_translate?app=android" + "&trans_type=" +
                            transType)
                    .post(body)
                    .build()
            // OkHttp runs these callbacks on a worker thread, so each view change below is wrapped
            // in runOnUiThread.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("PictureTranslation", "onFailure..." + e.message)
                    runOnUiThread {
                        ToastUtils.showNetworkError(context)
                        // On a network failure every picture is set to status -1, and the
                        // thumbnail strip is rebound to show it.
                        pictureItems.forEach { it.serialNumber = -1 }
                        findViewById<RecyclerView>(R.id.pictures_list).adapter?.notifyDataSetChanged()
                        loadingAnimation?.cancel()
                        findViewById<View>(R.id.in_translation_view).clearAnimation()
                        findViewById<View>(R.id.in_translation_view).visibility = View.GONE
                    }
                    isTranslating = false
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // bytes() reads the whole body. A null body or an unparsable payload
                        // throws into the catch below, which shows the retry toast.
                        val responseBytes = ByteString.copyFrom(response.body()?.bytes())
                        val resultList = PictureProto.OCR_trans_result_list.parseFrom(responseBytes)
                        var errorCount = 0
                        // 返回结果和图片数一致
                        if (resultList.ocrTransResultsCount == pictureItems.size) {
                            // A record is created only when the server returns exactly one result
                            // per picture. Its time in milliseconds becomes both the id and the
                            // key written onto each result row.
                            information = Information()
                            information?.time = System.currentTimeMillis()
                            information?.type = 12
                            informationId = information?.time.toString()
                            for (index in 0 until resultList.ocrTransResultsCount) {
                                if (resultList.getOcrTransResults(index).rc != 0) {
                                    // A non-zero rc marks the picture with the negated code, so rc
                                    // 3 gives serialNumber -3, and counts one error. The thumbnail
                                    // is refreshed only when the strip exists, which needs two or
                                    // more pictures.
                                    pictureItems[index].serialNumber = -resultList.getOcrTransResults(index).rc
                                    errorCount++
                                    if (pictureItems.size > 1) {
                                        runOnUiThread {
                                            findViewById<RecyclerView>(R.id.pictures_list).adapter?.notifyItemChanged(index)
                                        }
                                    }
                                }
                                // Each result, failed or not, is converted and appended, which
                                // keeps ocrTransResultList aligned with pictureItems by index for
                                // the pager.
                                val ocrTransResultData = OcrUtils.toOcrTransResultData(resultList.getOcrTransResults(index),
                                        pictureItems[index].pictureName, pictureItems[index].picturePath, information!!.time)
                                ocrTransResultList.add(ocrTransResultData)
                                // 统计
                                try {
                                    // The source language comes from the result's language field,
                                    // or from detection on the recognized text when that yields no
                                    // name. The target is detected from the translated text. Any
                                    // failure here is swallowed, so analytics cannot stop result
                                    // handling.
                                    val properties = JSONObject()
                                    var sourceLanguage = KeyboardUtils2.getLanguageName(ocrTransResultData.language)
                                    if (TextUtils.isEmpty(sourceLanguage)) {
                                        sourceLanguage = KeyboardUtils2.getLanguageName(SdkUtil.judgmentlanguage(
                                                ocrTransResultData.text))
                                    }
                                    properties.put("source", sourceLanguage)
                                    properties.put("target", KeyboardUtils2.getLanguageName(SdkUtil.judgmentlanguage(
                                            ocrTransResultData.trans)))
                                    DataTrackingUtil.trackEventObject("pic_translation", properties)
                                } catch (ignored: Exception) {
                                }
                            }
                            // The batch is saved only if at least one picture succeeded. With 3
                            // pictures and 3 errors, nothing is stored and no result is set for
                            // the caller.
                            if (errorCount < pictureItems.size) {
                                val imageTranslateData = ImageTranslateData()
                                imageTranslateData.time = information!!.time
                                imageTranslateData.transType = transType
                                try {
                                    // The first image sent becomes the cover: it is decoded,
                                    // resized via resizeBitmap with 192 by 96 dp, and compressed
                                    // at quality 50. If this fails, the cover is left unset but
                                    // the rest is still saved.
                                    val image = imagesInfo.getImages(0).toByteArray()
                                    val coverBitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                                    val transparentCover = ImageUtils.resizeBitmap(coverBitmap,
                                            DensityUtils.dp2px(context, 192f), DensityUtils.dp2px(context, 96f))
                                    imageTranslateData.cover = FileShareUtils.bitmapToBytes(transparentCover, 50)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                imageTranslateData.number = pictureItems.size
                                try {
                                    // The child row is saved before the record that refers to it.
                                    // RESULT_OK is set only after both saves succeed.
                                    imageTranslateData.save()
                                    information?.imageTranslateData = imageTranslateData
                                    information?.save()
                                    setResult(Activity.RESULT_OK)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // This block runs even when the counts did not match. In that case the
                        // list stays empty, so the pages rebuild as source pictures while the
                        // action bar can still appear.
                        runOnUiThread {
                            showTranslation = false
                            if (resultList.ocrTransResultsCount > 0) {
                                (findViewById<ViewPictureViewpager>(R.id.picture_viewpager).adapter as FragmentPagerAdapter)
                                        .notifyDataSetChanged()
                                findViewById<RelativeLayout>(R.id.trans_action_bar).visibility = View.VISIBLE
                            }
                            if (ocrTransResultList.size > 1) {
                                findViewById<RecyclerView>(R.id.pictures_list).setBackgroundResource(R.color.black_background)
                            }
                            // When every picture failed, no record was saved, so the compare and
                            // export buttons are hidden.
                            if (errorCount == pictureItems.size) {
                                findViewById<DrawableTextView>(R.id.to_contrast).visibility = View.GONE
                                findViewById<DrawableTextView>(R.id.export_button).visibility = View.GONE
                            }
                            // The loading overlay is stopped and hidden on success and on a count
                            // mismatch alike.
                            loadingAnimation?.cancel()
                            findViewById<View>(R.id.in_translation_view).clearAnimation()
                            findViewById<View>(R.id.in_translation_view).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            // Parse or handling errors show the retry toast and stop the overlay,
                            // but leave the thumbnail statuses unchanged.
                            ToastUtils.show(context, R.string.photo_try_again_later)
                            loadingAnimation?.cancel()
                            findViewById<View>(R.id.in_translation_view).clearAnimation()
                            findViewById<View>(R.id.in_translation_view).visibility = View.GONE
                        }
                    }
                    // The flag is cleared after either branch, which lets the type popup start
                    // another request.
                    isTranslating = false
                }
            })
        } catch (ignored: Exception) {
        }
    }

    /**
     * 选择源语言和目标语言
     */
    private fun showLanguageSelector() {
        val context = instance
        // The top bar and loading overlay stay hidden while the popup covers the screen. The popup
        // gets the first picture's URI and the picture count.
        findViewById<FrameLayout>(R.id.top_bar).visibility = View.GONE
        findViewById<View>(R.id.in_translation_view).visibility = View.GONE
        LanguageSelectPopup(context, findViewById<FrameLayout>(R.id.picture_trans_layout),
                pictureItems[0].pictureUri, pictureItems.size, object : LanguageSelectPopup.OnLanguageSelectedListener {
            override fun onLanguageSelected(trans_type: String) {
                // Picking a language restores the bars, builds the views and always requests
                // compressed images.
                ActivityUtils.setFullScreen(context)
                transType = trans_type
                findViewById<FrameLayout>(R.id.top_bar).visibility = View.VISIBLE
                findViewById<View>(R.id.in_translation_view).visibility = View.VISIBLE
                initView()
                requestTranslation(false)
            }
        })
    }

    /**
     * 更新源语言和目标语言标签
     */
    private fun updateLanguageLabels() {
        // Maps the type string to the source and target labels. The three automatic types show one
        // combined label and hide the target. Any other unlisted string leaves the labels as they
        // were.
        when (transType) {
            AppConstant.OCR_TYPE_EN_ZH_AUTO -> {
                findViewById<TextView>(R.id.source_language).setText(R.string.zh_en_auto)
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.GONE
            }
            "zh2en" -> {
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
                findViewById<TextView>(R.id.source_language).setText(R.string.language_zh)
                findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_en)
            }
            "en2zh" -> {
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
                findViewById<TextView>(R.id.source_language).setText(R.string.language_en)
                findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_zh)
            }
            AppConstant.OCR_TYPE_JP_ZH_AUTO -> {
                findViewById<TextView>(R.id.source_language).setText(R.string.zh_jp_auto)
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.GONE
            }
            "zh2ja" -> {
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
                findViewById<TextView>(R.id.source_language).setText(R.string.language_zh)
                findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_jp)
            }
            "ja2zh" -> {
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
                findViewById<TextView>(R.id.source_language).setText(R.string.language_jp)
                findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_zh)
            }
            AppConstant.OCR_TYPE_KO_ZH_AUTO -> {
                findViewById<TextView>(R.id.source_language).setText(R.string.zh_ko_auto)
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.GONE
            }
            "zh2ko" -> {
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
                findViewById<TextView>(R.id.source_language).setText(R.string.language_zh)
                findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_ko)
            }
            "ko2zh" -> {
                findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
                findViewById<TextView>(R.id.source_language).setText(R.string.language_ko)
                findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_zh)
            }
        }
    }
}
