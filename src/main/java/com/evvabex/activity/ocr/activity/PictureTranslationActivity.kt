/*
 * Shows a batch of pictures and their server OCR translations in a swipeable pager, with a
 * thumbnail strip when there is more than one picture. Pictures come from a send intent (capped at
 * nine), a view intent, a serialized "selected" list, or a stored history record looked up by
 * time. Shared or viewed pictures pass through a crop loader before translating. startTranslation
 * uploads every picture in one protobuf message and, when the reply has one result per picture,
 * fills translationResults and saves a history record. The pager reads pictures and
 * translationResults by the same index, and each change to them or to isShowingTranslation is
 * followed by notifyDataSetChanged so pages are rebuilt.
 */
package com.evvabex.activity.ocr.activity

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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppSettings
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.fragment.ViewPictureFragment
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.ImageTranslateData
import com.evvabex.activity.model.Information
import com.evvabex.activity.model.OCRTransResultData
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.model.PictureProto
import com.evvabex.activity.ocr.view.PictureDirectionLayout
import com.evvabex.activity.ocr.view.ViewPictureViewpager
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.InformationFactory
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.view.DrawableTextView
import com.google.protobuf.ByteString
import com.umeng.analytics.MobclickAgent

import app.adapter.PicturesListAdapter
import app.network.ApiClient
import crop.PictureCropLoader

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject
import org.litepal.crud.DataSupport

/**
 * pictures and translationResults are read with the same position by the pager adapter, so every
 * path that fills them adds entries in the same order, one result per picture.
 */
class PictureTranslationActivity : BaseActivity() {

    private val backButton by lazy { findViewById<ImageView>(R.id.backbutton) }
    private val bottomBar by lazy { findViewById<LinearLayout>(R.id.bottom_bar) }
    private val exportButton by lazy { findViewById<DrawableTextView>(R.id.export_button) }
    private val inTranslationView by lazy { findViewById<View>(R.id.in_translation_view) }
    private val pictureTransLayout by lazy { findViewById<FrameLayout>(R.id.picture_trans_layout) }
    private val pictureTypeButton by lazy { findViewById<TextView>(R.id.picture_type_button) }
    private val pictureViewpager by lazy { findViewById<ViewPictureViewpager>(R.id.picture_viewpager) }
    private val picturesList by lazy { findViewById<RecyclerView>(R.id.pictures_list) }
    private val toContrast by lazy { findViewById<DrawableTextView>(R.id.to_contrast) }
    private val topBar by lazy { findViewById<ConstraintLayout>(R.id.top_bar) }
    private val transActionBar by lazy { findViewById<RelativeLayout>(R.id.trans_action_bar) }
    private val transTypeLayout by lazy { findViewById<PictureDirectionLayout>(R.id.trans_type_layout) }
    /**
     * Looping scan animation on inTranslationView, kept in a field so both network callbacks can
     * cancel it.
     */
    private var backAnimation: TranslateAnimation? = null
    /**
     * Index of the highlighted thumbnail and shown page; the old value is needed to clear the
     * previous highlight before moving.
     */
    private var currentPosition: Int = 0
    /**
     * History record for the current batch; informationId holds its time as a string and is the
     * key for lookups and export.
     */
    private var information: Information? = null
    private var informationId: String? = null
    /**
     * Lazily resolves to this activity so code inside anonymous listeners can pass it as a Context
     * through getInstance.
     */
    private val selfHolder by lazy { this }
    private var pictures = ArrayList<PictureItem>()
    private var translationResults = ArrayList<OCRTransResultData>()
    /**
     * Whether the top and bottom bars are meant to be on screen; flipped by pager taps once
     * results exist.
     */
    private var isBarsShown: Boolean = true
    /**
     * When true, or when there are no results, pages show the source pictures; when false they
     * show translated images or error pages.
     */
    private var isShowingTranslation: Boolean = true
    /**
     * Set for the length of a request and reset in both network callbacks.
     */
    private var isTranslating: Boolean = false
    /**
     * When true the raw file bytes are uploaded; otherwise each picture is decoded, downscaled and
     * re-encoded as JPEG. Reused when the translation direction changes.
     */
    private var isOriginalPicture: Boolean = false
    /**
     * True from the start of a bar show or hide until the bottom bar's animation ends.
     */
    private var isAnimating = false
    /**
     * Shows or hides both bars with 300 ms slides measured in parent heights: the top bar moves
     * between -1 and 0, the bottom bar between +1 and 0. Visibility is set to VISIBLE when a show
     * starts and to GONE only after a hide ends, so the slide stays visible.
     */
    private fun toggleBars(show: Boolean) {
        isBarsShown = show
        if (show) {
            isAnimating = true
            // Starts one parent height above the resting place and slides down into it.
            val toNext = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f
            )
            toNext.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {
                    topBar.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    // fillAfter keeps the final transform applied; clearing it leaves the view at
                    // its plain layout position.
                    topBar.clearAnimation()
                }
            })
            toNext.duration = 300
            toNext.fillAfter = true
            topBar.startAnimation(toNext)
            val bottomToNext = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f
            )
            bottomToNext.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {
                    bottomBar.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Only the bottom bar's end clears isAnimating; both animations start together
                    // and last 300 ms.
                    isAnimating = false
                    bottomBar.clearAnimation()
                }
            })
            bottomToNext.duration = 300
            bottomToNext.fillAfter = true
            bottomBar.startAnimation(bottomToNext)
        } else {
            isAnimating = true
            // Moves the top bar from its resting place up by one parent height.
            val prevAnim = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -1f
            )
            prevAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    topBar.clearAnimation()
                    // Clearing before GONE drops the held transform, so the next show starts from
                    // the layout position.
                    topBar.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation) {

                }
            })
            prevAnim.fillAfter = true
            prevAnim.duration = 300
            topBar.startAnimation(prevAnim)
            // Moves the bottom bar from its resting place down by one parent height.
            val nextAnim = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1f
            )
            nextAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    bottomBar.clearAnimation()
                    bottomBar.visibility = View.GONE
                    isAnimating = false
                }

                override fun onAnimationStart(animation: Animation) {

                }
            })
            nextAnim.fillAfter = true
            nextAnim.duration = 300
            bottomBar.startAnimation(nextAnim)
        }
    }

    private fun exitActivity() {
        finish()
    }

    /**
     * Returns the activity itself so listeners can pass it where a Context is needed.
     */
    fun getInstance(): PictureTranslationActivity = selfHolder

    /**
     * Back simply finishes; there is no confirmation or in-progress check.
     */
    override fun onBackPressed() {
        exitActivity()
    }

    /**
     * Picks one of three entry routes from the intent. Any Throwable from the routes is caught and
     * ignored, leaving the screen as far as it got.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pictures_translation)
        try {
            // Send intents must carry clipData; without it the !! throws into the outer catch and
            // nothing loads.
            if (Intent.ACTION_SEND == intent.action || Intent.ACTION_SEND_MULTIPLE == intent.action) {
                val imageUris = intent.clipData!!
                var itemCount = imageUris.itemCount
                // Example: 12 shared images show the limit toast and only the first 9 are kept.
                if (imageUris.itemCount > 9) {
                    ToastUtils.showLongToastRes(getInstance(), R.string.image_maximum_tips)
                    itemCount = 9
                }
                for (i in 0 until itemCount) {
                    val pictureItem = PictureItem()
                    pictureItem.pictureUri = imageUris.getItemAt(i).uri.toString()
                    pictureItem.picturePath = SdkUtil.getSelectFilePath(this, imageUris.getItemAt(i).uri)
                    // 1 marks a picture with no failure; failures later store negative codes here,
                    // such as -1 after a network error.
                    pictureItem.serialNumber = 1
                    pictures.add(pictureItem)
                }
                // Pictures go through the crop loader first; initView and the request wait for its
                // onLoaded callback.
                loadPictures()
            } else if (Intent.ACTION_VIEW == intent.action) {
                val pictureItem = PictureItem()
                pictureItem.pictureUri = intent.data.toString()
                pictureItem.picturePath = SdkUtil.getSelectFilePath(this, intent.data)
                pictureItem.serialNumber = 1
                pictures.add(pictureItem)

                loadPictures()
            } else {
                // In-app route: either a fresh selection to translate or a saved record to reopen.
                StatusBarUtil.setTranslucentStatusBar(this)
                val selectedPictures = intent.getSerializableExtra("selected")
                // A "selected" extra starts a new translation with the direction from
                // "trans_Type", returning before any history lookup.
                if (selectedPictures != null) {
                    pictures = selectedPictures as ArrayList<PictureItem>
                    initView()
                    transTypeLayout.applyTransType(intent.getStringExtra("trans_Type"))
                    isOriginalPicture = intent.getBooleanExtra("isOriginalPicture", false)
                    startTranslation(isOriginalPicture)
                    return
                }
                try {
                    // The "information_id" extra is a record time; an empty query result makes [0]
                    // throw, which is caught and leaves information null.
                    informationId = intent.getStringExtra("information_id")
                    information = DataSupport.where("time = ?", informationId).find(
                        Information::class.java,
                        true
                    )[0]
                } catch (e: Exception) {
                }
                if (information != null) {
                    // All result rows stored with the record's time are loaded, and each one
                    // becomes a PictureItem in the same order, keeping both lists aligned.
                    translationResults.addAll(
                        DataSupport.where("time = ?", information?.time.toString())
                            .find(OCRTransResultData::class.java, false)
                    )

                    for (result in translationResults) {
                        val pictureItem = PictureItem()
                        pictureItem.pictureName = result.name
                        pictureItem.picturePath = result.originalPath
                        try {
                            // If building the file URI throws, the item keeps its default
                            // pictureUri.
                            pictureItem.pictureUri = Uri.fromFile(File(result.originalPath)).toString()
                        } catch (e: Exception) {
                        }
                        // A stored nonzero error is copied into serialNumber so the thumbnail
                        // reflects it; zero maps to 1.
                        if (result.error != 0) {
                            pictureItem.serialNumber = result.error
                        } else {
                            pictureItem.serialNumber = 1
                        }
                        pictures.add(pictureItem)
                    }

                    // Reopened records start on the translated images, with the saved direction
                    // applied.
                    isShowingTranslation = false
                    transTypeLayout.applyTransType(information?.imageTranslateData?.transType)
                }
                // The action bar appears only when results exist, and the strip gets a dark
                // background when there are several.
                if (translationResults.size > 0) {
                    transActionBar.visibility = View.VISIBLE
                    if (translationResults.size > 1) {
                        picturesList.setBackgroundResource(R.color.black_background)
                    }
                }
                // No request runs on this route, so the progress view is hidden.
                inTranslationView.visibility = View.GONE
                initView()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Wires the pager adapter, pager events, the thumbnail strip and all buttons. Each route calls
     * it once before any translation result arrives.
     */
    private fun initView() {
        window.setBackgroundDrawableResource(R.color.black_background)
        pictureViewpager.adapter =
            object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    try {
                        // Source image when showing originals or when no results exist yet, as
                        // during a request.
                        if (isShowingTranslation || translationResults.size <= 0) {
                            return ViewPictureFragment.companion.newInstance(pictures[position].pictureUri, pictures[position].pictureWidth, pictures[position].pictureHeight)
                        } else {
                            // A negative error code gets an error page over the source picture;
                            // any other code shows the translated image bytes.
                            if (translationResults[position].error < 0) {
                                return ViewPictureFragment.companion.newErrorInstance(pictures[position].pictureUri,
                                    pictures[position].pictureWidth,
                                    pictures[position].pictureHeight,
                                    translationResults[position].error)
                            }
                            return ViewPictureFragment.companion.newInstanceFromBytes(translationResults[position].transImage)
                        }
                    } catch (e: Exception) {
                        // Any failure, such as an index beyond translationResults, yields an empty
                        // page instead of crashing the pager.
                        return ViewPictureFragment.companion.newInstance("", 0, 0)
                    }
                }

                override fun getCount(): Int {
                    return pictures.size
                }


                // POSITION_NONE makes notifyDataSetChanged re-create every page, so flipping the
                // view mode or adding results refreshes visible pages.
                override fun getItemPosition(`object`: Any): Int {
                    return POSITION_NONE
                }

                // FragmentPagerAdapter reuses a fragment already held by the manager without
                // calling getItem again, so the current image is applied here on every
                // instantiation using the same rules as getItem.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val fragment = super.instantiateItem(container, position) as ViewPictureFragment
                    try {
                        if (isShowingTranslation || translationResults.size <= 0) {
                            fragment.setImage(
                                pictures[position].pictureUri,
                                pictures[position].pictureWidth,
                                pictures[position].pictureHeight
                            )
                        } else {
                            if (translationResults[position].error < 0) {
                                fragment.setImageWithError(pictures[position].pictureUri,
                                    pictures[position].pictureWidth,
                                    pictures[position].pictureHeight,
                                    translationResults[position].error)
                            } else {
                                fragment.setImageBytes(translationResults[position].transImage)
                            }
                        }
                    } catch (e: Exception) {
                    }
                    return fragment
                }
            }

        // Taps toggle the bars only once results exist; page changes move the thumbnail highlight.
        pictureViewpager.setup(supportFragmentManager, object : ViewPictureViewpager.OnPagerEventListener {
            override fun onClick() {
                if (translationResults.size > 0) {
                    toggleBars(!isBarsShown)
                }
            }

            override fun onPageSelected(position: Int) {
                // findViewHolderForAdapterPosition returns null for thumbnails not laid out, so ?.
                // skips them.
                picturesList.findViewHolderForAdapterPosition(currentPosition)?.itemView?.background = null
                currentPosition = position
                picturesList.findViewHolderForAdapterPosition(position)?.itemView?.setBackgroundResource(R.color.medium_grey_background)
            }

        })

        // The strip is shown only for two or more pictures; a single picture has no thumbnails.
        if (pictures.size > 0) {
            if (pictures.size > 1) {
                picturesList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                picturesList.adapter = PicturesListAdapter(
                    this, pictures,
                    object : PicturesListAdapter.OnPictureSelectListener {
                        override fun onItemSelected(position: Int) {
                            // Tapping the current thumbnail does nothing; otherwise the old
                            // highlight is dropped and the pager moves to the tapped page.
                            if (position != currentPosition) {
                                picturesList.findViewHolderForAdapterPosition(currentPosition)?.itemView?.background = null
                                currentPosition = position
                                pictureViewpager.setCurrentItem(position)
                            }
                        }

                        override fun onItemStateChanged(position: Int, isChecked: Boolean) {//not used here
                        }

                    }
                )
                picturesList.visibility = View.VISIBLE
            }
        }
        backButton.setOnClickListener {
            Tracker.onClick(it)
            exitActivity()
        }
        // Flips between source and translated pages, rebuilds them, and updates the label and
        // analytics event to match the new state.
        pictureTypeButton.setOnClickListener {
            Tracker.onClick(it)
            isShowingTranslation = !isShowingTranslation
            (pictureViewpager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
            if (isShowingTranslation) {
                pictureTypeButton.text = getString(R.string.view_trabslation_image)
                MobclickAgent.onEvent(getInstance(), "image_translate_look_translation")
            } else {
                pictureTypeButton.text = getString(R.string.view_original_image)
                MobclickAgent.onEvent(getInstance(), "image_translate_look_original")
            }
        }
        // The contrast screen receives the record time and current direction.
        toContrast.setOnClickListener {
            Tracker.onClick(it)
            val intent = Intent(this, OCRContrastActivity::class.java)
            intent.putExtra("information_id", information?.time.toString() + "")
            intent.putExtra("trans_Type", transTypeLayout.getTransType())
            startActivity(intent)
        }
        // Export needs informationId; while it is null the !! throws and the tap is ignored.
        exportButton.setOnClickListener {
            Tracker.onClick(it)
            try {
                PictureTranExportActivity.start(getInstance(), informationId!!)
            } catch (e: Exception) {
            }
        }
        // A new direction empties translationResults, so pages fall back to source pictures, then
        // re-requests with the same upload form.
        transTypeLayout.setOnEventListener(object : PictureDirectionLayout.OnTransTypeChangedListener {
            override fun onTransTypeChanged(newTransType: String) {
                translationResults.clear()
                (pictureViewpager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
                startTranslation(isOriginalPicture)
            }
        })
    }

    /**
     * Starts the progress animation, uploads all pictures in one request, and handles the reply on
     * OkHttp's background thread. Setup errors before the request is sent are caught and ignored,
     * leaving the progress view running.
     */
    private fun startTranslation(isOriginalPicture: Boolean) {
        try {
            isTranslating = true
            // Marks the direction layout busy until a callback clears it.
            transTypeLayout.setTranslating(true)

            inTranslationView.visibility = View.VISIBLE
            // Scan line runs from 100 dp above the view down to the screen height, repeating every
            // 1200 ms.
            backAnimation =
                TranslateAnimation(0f, 0f, DensityUtils.dpToPx(getInstance(), -100f).toFloat(), ScreenUtils.getScreenHeight(this).toFloat())
            backAnimation?.repeatCount = Animation.INFINITE
            backAnimation?.duration = 1200
            inTranslationView.startAnimation(backAnimation)

            // One image entry per picture, in pictures order; the server's results are matched
            // back by that index.
            val imageBuilder = PictureProto.Image_info.newBuilder()
            for (pictureItem in pictures) {
                if (isOriginalPicture) {
                    imageBuilder.addImages(
                        ByteString.copyFrom(KeyboardUtils2.readFileBytes(pictureItem.picturePath))
                    )
                } else {
                    // Decoded with bounds 1080 and 4320 and re-encoded at JPEG quality 90; a
                    // picture that fails to decode is skipped, so the upload can hold fewer images
                    // than pictures.
                    val rect = ImageUtils.decodeSampledBitmapFromPath(
                        getInstance(), pictureItem.pictureUri, pictureItem.picturePath,
                        pictureItem.pictureWidth, pictureItem.pictureHeight, 1080, 4320
                    )
                    if (rect != null) {
                        imageBuilder.addImages(
                            ByteString.copyFrom(KeyboardUtils2.bitmapToJpegBytes(rect, 90))
                        )
                    }
                }
            }
            var token = AppSettings.getString("translate_token")
            if (TextUtils.isEmpty(token)) {
                token = "YOUR_TRANSLATE_TOKEN"
            }
            // The whole protobuf message is sent as an octet-stream body.
            val requestBody = RequestBody.create("application/octet-stream".toMediaTypeOrNull(), imageBuilder.build().toByteArray())
            // newBuilder makes a separate client with 60-second connect and read timeouts, leaving
            // the shared client's settings unchanged.
            val okHttpClient = ApiClient.getInstance().client.newBuilder().connectTimeout(60000, TimeUnit.MILLISECONDS).readTimeout(60000, TimeUnit.MILLISECONDS).build()
            // The stored token goes in the subscription-key header; the direction is sent as the
            // trans_type query parameter.
            val request = Request.Builder()
                .addHeader("subscription-key", token)
                .url("${UrlManager.getInstance().interpreterBase}/v1/image_translator?app=android&trans_type=${transTypeLayout.getTransType()}")
                .post(requestBody)
                .build()
            // Callbacks run on an OkHttp background thread, so view changes are posted with
            // runOnUiThread.
            okHttpClient.newCall(request).enqueue(object : Callback {
                // Network failure marks every picture -1, refreshes the strip and stops the
                // progress view.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("PictureTranslation", "onFailure..." + e.message)
                    this@PictureTranslationActivity.runOnUiThread {
                        ToastUtils.showNetError(getInstance())
                        for (item in pictures) {
                            item.serialNumber = -1
                        }
                        picturesList.adapter?.notifyDataSetChanged()
                        backAnimation?.cancel()
                        inTranslationView.clearAnimation()
                        inTranslationView.visibility = View.GONE
                    }
                    // These flags are reset on the background thread after the UI work has been
                    // posted.
                    isTranslating = false
                    transTypeLayout.setTranslating(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A body that is not a valid result list throws here and goes to the catch
                        // below.
                        val rawBytes = ByteString.copyFrom(response.body?.bytes())
                        val resultList = PictureProto.OCR_trans_result_list.parseFrom(rawBytes)

                        var failedNum = 0
                        // Results are stored only when there is exactly one per picture; on a
                        // count mismatch no record is saved and translationResults stays
                        // unchanged.
                        if (resultList.ocrTransResultsList.size == pictures.size) {
                            /*保存信息记录*/
                            information = Information()
                            // The current time becomes the record key, shared by its result rows
                            // and by informationId.
                            information!!.time = System.currentTimeMillis()
                            information!!.type = 12
                            informationId = information!!.time.toString()
                            for (i in 0 until resultList.ocrTransResultsList.size) {
                                // A nonzero rc is stored negated; for example rc 3 gives
                                // serialNumber -3. Each one counts as a failure and refreshes that
                                // thumbnail when the strip exists.
                                if (resultList.getOcrTransResults(i).rc != 0) {
                                    pictures[i].serialNumber = -resultList.getOcrTransResults(i).rc
                                    failedNum = failedNum + 1
                                    if (pictures.size > 1) {
                                        this@PictureTranslationActivity.runOnUiThread {
                                            picturesList.adapter?.notifyItemChanged(i)
                                        }
                                    }
                                }
                                // A row is added for every picture, failed ones included, so
                                // indexes stay aligned with pictures.
                                val resultData = InformationFactory.buildOcrTransResultData(
                                    resultList.getOcrTransResults(i),
                                    pictures[i].pictureName, pictures[i].picturePath, information!!.time
                                )
                                translationResults.add(resultData)
                                // A tracking event is sent per picture with the source and target
                                // language codes; a missing language makes !! throw and that event
                                // is skipped.
                                try {
                                    val event = JSONObject()
                                    event.put("source", transTypeLayout.getSourceLanguage()!!.language_code)
                                    event.put("target", transTypeLayout.getTargetLanguage()!!.language_code)
                                    DataTrackingUtil.trackEventObject("pic_translation", event)
                                } catch (e: Exception) {
                                }
                            }
                            // The record is saved only if at least one picture succeeded; with 3
                            // pictures and 3 failures nothing is stored.
                            if (failedNum < pictures.size) {
                                val translateData =
                                    ImageTranslateData()
                                translateData.time = information!!.time
                                translateData.transType = transTypeLayout.getTransType()
                                try {
                                    // The cover comes from the first uploaded image,
                                    // centre-cropped to 192 by 96 dp and saved at JPEG quality 50;
                                    // failures leave the cover unset but the record is still
                                    // saved.
                                    val firstImageBuffer =
                                        imageBuilder.getImages(0).toByteArray()
                                    var image = BitmapFactory.decodeByteArray(firstImageBuffer, 0, firstImageBuffer.size)
                                    image = ImageUtils.centerCropBitmap(image, DensityUtils.dpToPx(getInstance(), 192f), DensityUtils.dpToPx(getInstance(), 96f))!!
                                    translateData.cover = KeyboardUtils2.bitmapToJpegBytes(image, 50)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                                translateData.number = pictures.size
                                try {
                                    // The translate data is saved, attached to the record, and the
                                    // record saved; RESULT_OK is set only if all of this succeeds.
                                    translateData.save()
                                    information!!.imageTranslateData = translateData
                                    information!!.save()
                                    setResult(RESULT_OK)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Switches to translated pages and shows the action bar when the server
                        // returned any result, then stops the progress view.
                        this@PictureTranslationActivity.runOnUiThread {
                            isShowingTranslation = false
                            if (resultList.ocrTransResultsCount > 0) {
                                (pictureViewpager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
                                transActionBar.visibility = View.VISIBLE
                            }
                            if (translationResults.size > 1) {
                                picturesList.setBackgroundResource(R.color.black_background)
                            }
                            // When every picture failed there is nothing to compare or export, so
                            // both buttons are hidden.
                            if (failedNum == pictures.size) {
                                toContrast.visibility = View.GONE
                                exportButton.visibility = View.GONE
                            }
                            backAnimation?.cancel()
                            inTranslationView.clearAnimation()
                            inTranslationView.visibility = View.GONE
                        }
                    } catch (ex: Exception) {
                        // Any parse or processing error shows the network error toast and stops
                        // the progress view.
                        ex.printStackTrace()
                        this@PictureTranslationActivity.runOnUiThread {
                            ToastUtils.showNetError(getInstance())
                            backAnimation?.cancel()
                            inTranslationView.clearAnimation()
                            inTranslationView.visibility = View.GONE
                        }
                    }
                    // Runs after both the success and error paths.
                    isTranslating = false
                    transTypeLayout.setTranslating(false)
                }
            })
        } catch (_: Exception) {
        }
    }

    /**
     * Hides the top bar and progress view while PictureCropLoader works inside pictureTransLayout
     * with the first picture and the count. Its onLoaded callback supplies the direction, restores
     * the bars, builds the view and starts a translation from downscaled images.
     */
    private fun loadPictures() {
        topBar.visibility = View.GONE
        inTranslationView.visibility = View.GONE
        // Needs at least one picture; an empty list makes pictures[0] throw into onCreate's catch.
        PictureCropLoader(this, pictureTransLayout, pictures[0].pictureUri, pictures.size,
            object : PictureCropLoader.OnLoadListener {
                override fun onLoaded(transType: String) {
                    StatusBarUtil.setTranslucentStatusBar(getInstance())
                    topBar.visibility = View.VISIBLE
                    inTranslationView.visibility = View.VISIBLE
                    initView()
                    transTypeLayout.applyTransType(transType)
                    startTranslation(false)
                }

            })
    }
}
