/*
 * Shows the stored translation results for one record and exports them as composite images,
 * clipboard text or a text file. onCreate calls initData, which uses LitePal to load the record
 * and its per-image OCR results and builds one PictureItem per result. initView then sets up a
 * ViewPager of ExportPictureFragment pages, an optional horizontal thumbnail strip, the language
 * labels and the bottom menu. The lists pictureItems and ocrTransResultList are index-aligned and
 * shared by every handler. showTransOnly is flipped by the radio group and decides both which page
 * variant is shown and which saveTransImage overload builds saved or shared images.
 */
package com.evvabex.activity.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.ImageTranslateData
import com.evvabex.activity.model.Information
import com.evvabex.activity.model.OCRTransResultData
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.utils.FileSizeUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.ToastUtils
import com.umeng.analytics.MobclickAgent

import adapter.PicturesListAdapter

import fragment.ExportPictureFragment

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date


import org.litepal.crud.DataSupport

import com.bytedance.applog.tracker.Tracker

class PictureTranExportActivity : BaseActivity() {
    /**
     * Views are looked up lazily on first access, so they resolve only after setContentView in
     * onCreate has run.
     */
    private val backbutton by lazy { findViewById<View>(R.id.backbutton) }
    private val btn_contrast by lazy { findViewById<android.widget.RadioButton>(R.id.btn_contrast) }
    private val ocr_menu_copy_text by lazy { findViewById<View>(R.id.ocr_menu_copy_text) }
    private val ocr_menu_download by lazy { findViewById<View>(R.id.ocr_menu_download) }
    private val ocr_menu_share by lazy { findViewById<View>(R.id.ocr_menu_share) }
    private val ocr_menu_turn_to_document by lazy { findViewById<View>(R.id.ocr_menu_turn_to_document) }
    private val pictures_list by lazy { findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.pictures_list) }
    private val radioGroup by lazy { findViewById<android.widget.RadioGroup>(R.id.radioGroup) }
    private val source_language by lazy { findViewById<TextView>(R.id.source_language) }
    private val trans_language by lazy { findViewById<TextView>(R.id.trans_language) }
    private val vp_export_photo by lazy { findViewById<ViewPager>(R.id.vp_export_photo) }

    /**
     * The LitePal record whose time column equals informationId; it supplies transType and the
     * ImageTranslateData whose txt path is recorded on text export.
     */
    private var information: Information? = null
    /**
     * Built in initData with one entry per OCR result in query order, so index i here and in
     * ocrTransResultList always refer to the same image.
     */
    private var pictureItems: ArrayList<PictureItem> = ArrayList()
    private var transType = ""
    private var informationId = ""
    private var ocrTransResultList: ArrayList<OCRTransResultData> = ArrayList()
    /**
     * True shows only translated images; false shows original and translation together. It starts
     * from the contrast radio button's state in initView and is read again at every export click.
     */
    private var showTransOnly = true

    /**
     * Index of the page shown and the thumbnail highlighted; onPageSelected and thumbnail clicks
     * keep it updated.
     */
    private var currentPosition: Int = 0
    /**
     * Lazily resolves to this activity; getInstance returns it as the Context for toasts,
     * clipboard, file opening and sharing.
     */
    private val instance by lazy { this }

    companion object {
        /**
         * Launch helper that puts the record key under "information_id", which onCreate requires.
         * It logs the "export_pic" analytics event after starting the activity.
         */
        fun start(context: Context, informationId: String) {
            val intent = Intent(context, PictureTranExportActivity::class.java)
            intent.putExtra("information_id", informationId)
            context.startActivity(intent)

            MobclickAgent.onEvent(context, "export_pic")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pictures_tran_export)
        // Any exception while loading is swallowed. Examples are a missing extra failing the !!
        // check or a query with no match failing the [0] lookup. The screen can then be left
        // without data or listeners.
        try {
            informationId = intent.getStringExtra("information_id")!!
            initData()
            initView()
        } catch (e: Exception) {
        }
    }

    /**
     * Advertising banner drawn under every exported composite. Either saveTransImage overload
     * decodes it from resources on first use, and later calls reuse it.
     */
    private var shareAdBitmap: Bitmap? = null

    /**
     * Loads the record, then every OCRTransResultData with the same time key, and mirrors each
     * result into a PictureItem for the pager and thumbnail strip.
     */
    private fun initData() {
        transType = information?.imageTranslateData?.transType ?: ""
        // Passing true to find loads associated models eagerly, so information.imageTranslateData
        // is populated for transType and the txt-path save.
        information = DataSupport.where("time = ?", informationId).find(Information::class.java, true)[0]
        information =
            DataSupport.where("time = ?", informationId).find(Information::class.java, true)[0]
        if (information != null) {
            ocrTransResultList.addAll(
                DataSupport.where("time = ?", information!!.time.toString())
                    .find(OCRTransResultData::class.java, false)
            )
            ocrTransResultList.forEach {
                val pictureItem = PictureItem()
                pictureItem.pictureName = it.name
                pictureItem.picturePath = it.originalPath
                try {
                    pictureItem.pictureUri = Uri.fromFile(File(it.originalPath)).toString()
                } catch (e: Exception) {
                }
                // A non-zero OCR error code is copied into serialNumber, and success becomes 1. A
                // negative error therefore gives a negative serialNumber, and the item is excluded
                // wherever serialNumber > 0 is checked. A positive code still counts as
                // exportable.
                if (it.error != 0) {
                    pictureItem.serialNumber = it.error
                } else {
                    pictureItem.serialNumber = 1
                }
                pictureItems.add(pictureItem)
            }
            // Read after the record has loaded; initView maps this value to the language labels.
            transType = information?.imageTranslateData?.transType ?: ""
        }
    }

    private fun initView() {
        showTransOnly = !btn_contrast.isChecked
        // FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem
        // builds a page only the first time. instantiateItem below refreshes reused pages for the
        // current mode.
        vp_export_photo.adapter = object : FragmentPagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): Fragment {
                return if (ocrTransResultList.size > 0) {
                    // A negative error shows the error page, built from the thumbnail's URI and
                    // size. Otherwise the mode picks translated-only or original-plus-translation.
                    if (ocrTransResultList[position].error < 0) {
                        ExportPictureFragment.newErrorInstance(
                            pictureItems[position].pictureUri,
                            pictureItems[position].pictureWidth,
                            pictureItems[position].pictureHeight,
                            ocrTransResultList[position].error
                        )
                    } else {
                        if (showTransOnly) {
                            ExportPictureFragment.newTransInstance(ocrTransResultList[position].transImage)
                        } else {
                            ExportPictureFragment.newContrastInstance(ocrTransResultList[position].originalPath, ocrTransResultList[position].transImage)
                        }
                    }
                } else {
                    ExportPictureFragment.newOriginalInstance(
                        ocrTransResultList[position].originalPath,
                        pictureItems[position].pictureWidth,
                        pictureItems[position].pictureHeight
                    )
                }
            }

            // The page count equals the thumbnail count, which equals the number of OCR results.
            override fun getCount(): Int {
                return pictureItems.size
            }

            // Takes the fragment the base class found or created and pushes the current mode into
            // it. Toggling the radio group therefore updates pages that already exist, not only
            // new ones.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                //获取当前条目
                val fragInstace = super.instantiateItem(container, position) as ExportPictureFragment
                //按当前显示模式刷新已有条目的内容
                if (ocrTransResultList.size > 0) {
                    if (ocrTransResultList[position].error < 0) {
                        fragInstace.showErrorImage(
                            pictureItems[position].pictureUri, pictureItems[position].pictureWidth, pictureItems[position].pictureHeight,
                            ocrTransResultList[position].error
                        )
                    } else {
                        if (showTransOnly) {
                            fragInstace.showTransImage(ocrTransResultList[position].transImage)
                        } else {
                            fragInstace.showContrastImage(ocrTransResultList[position].originalPath, ocrTransResultList[position].transImage)
                        }
                    }
                }
                return fragInstace
            }

            // POSITION_NONE makes notifyDataSetChanged re-run instantiateItem for every live page.
            // Without it, a mode switch would leave existing pages showing the old variant.
            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }
        }
        vp_export_photo.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Clears the previous thumbnail's highlight before moving currentPosition, then
            // highlights the new one. Thumbnails not currently bound give null and are skipped.
            override fun onPageSelected(position: Int) {
                pictures_list.findViewHolderForAdapterPosition(currentPosition)?.itemView?.background = null
                currentPosition = position
                pictures_list.findViewHolderForAdapterPosition(position)?.itemView?.setBackgroundResource(R.color.background_eb)
            }

        })
        // The thumbnail strip gets an adapter and becomes visible only with two or more pictures.
        // With a single picture it stays in its layout state with no adapter.
        if (pictureItems.size > 0 && pictureItems.size > 1) {
            pictures_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            pictures_list.adapter = PicturesListAdapter(this, pictureItems, object : PicturesListAdapter.OnItemClickListener {
                override fun onChecked(position: Int, isChecked: Boolean) {
                }

                // currentPosition is updated before the page changes, so the resulting
                // onPageSelected clears and then re-highlights the same new position. The old
                // highlight was cleared here.
                override fun onItemClick(position: Int) {
                    if (position != currentPosition) {
                        pictures_list.findViewHolderForAdapterPosition(currentPosition)?.itemView?.background = null
                        currentPosition = position
                        vp_export_photo.currentItem = position
                    }
                }
            })
            (pictures_list.adapter as PicturesListAdapter).setSelectedBackground(R.color.background_eb)
            pictures_list.visibility = View.VISIBLE
        }
        // Auto-detect modes show one combined label and hide the target label. Fixed pairs show
        // both source and target. An unrecognised transType leaves the layout's defaults.
        if (transType == AppConstant.OCR_TYPE_EN_ZH_AUTO) {
            source_language.setText(R.string.zh_en_auto)
            trans_language.visibility = View.GONE
        } else if (transType == "zh2en") {
            trans_language.visibility = View.VISIBLE
            source_language.setText(R.string.language_zh)
            trans_language.setText(R.string.language_en)
        } else if (transType == "en2zh") {
            trans_language.visibility = View.VISIBLE
            source_language.setText(R.string.language_en)
            trans_language.setText(R.string.language_zh)
        } else if (transType == AppConstant.OCR_TYPE_JP_ZH_AUTO) {
            source_language.setText(R.string.zh_jp_auto)
            trans_language.visibility = View.GONE
        } else if (transType == "zh2ja") {
            trans_language.visibility = View.VISIBLE
            source_language.setText(R.string.language_zh)
            trans_language.setText(R.string.language_jp)
        } else if (transType == "ja2zh") {
            trans_language.visibility = View.VISIBLE
            source_language.setText(R.string.language_jp)
            trans_language.setText(R.string.language_zh)
        } else if (transType == AppConstant.OCR_TYPE_KO_ZH_AUTO) {
            source_language.setText(R.string.zh_ko_auto)
            trans_language.visibility = View.GONE
        } else if (transType == "ko2zh") {
            trans_language.visibility = View.VISIBLE
            source_language.setText(R.string.language_ko)
            trans_language.setText(R.string.language_zh)
        } else if (transType == "zh2ko") {
            trans_language.visibility = View.VISIBLE
            source_language.setText(R.string.language_zh)
            trans_language.setText(R.string.language_ko)
        }
        backbutton.setOnClickListener { onBackClicked(this, it) }
        // The cast holds because more than one result means more than one picture, which is when
        // the strip adapter was created above.
        if (ocrTransResultList.size > 1) {
            (pictures_list.adapter as PicturesListAdapter).setShowTranslateState(true)
            (pictures_list.adapter as PicturesListAdapter).notifyDataSetChanged()
        }
        ocr_menu_download.setOnClickListener { onDownloadClicked(this, it) }
        ocr_menu_copy_text.setOnClickListener { onCopyClicked(this, it) }
        ocr_menu_turn_to_document.setOnClickListener { onExportTxtClicked(this, it) }
        ocr_menu_share.setOnClickListener { onShareClicked(this, it) }
        // Switching mode only flips showTransOnly and notifies the pager. Export handlers read the
        // flag at click time, so the next save, share, copy or text export follows the selected
        // view.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            Tracker.onCheckedChanged(group, checkedId)
            when (checkedId) {
                R.id.btn_only_text -> {
                    showTransOnly = true
                }
                R.id.btn_contrast -> {
                    showTransOnly = false
                }
            }
            (vp_export_photo.adapter as FragmentPagerAdapter).notifyDataSetChanged()
        }
    }

    /**
     * Returns this activity; the handlers pass it as their Context argument.
     */
    fun getInstance(): PictureTranExportActivity {
        return instance
    }

    private fun closeActivity() {
        finish()
    }

    /**
     * 保存翻译过的图片
     *
     * @param imageUri path/url of original image
     * @param name name of original image
     * @return the path of translation file
     */
    fun saveTransImage(imageUri: String, imageByteArray: ByteArray, name: String?): String {
        // Builds the comparison image, with labels, the original and the translation stacked or
        // side by side, and the banner scaled to full width at the bottom, then saves it through
        // getPictureTranslationFilePath.
        val shareTransImage: Bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
        // decodeFile returns null when the file is missing or cannot be decoded. In that case
        // addDeletedOverlay supplies a placeholder the size of the translated image.
        var oldBitmap: Bitmap? = BitmapFactory.decodeFile(imageUri)
        if (oldBitmap == null) {
            oldBitmap = addDeletedOverlay(shareTransImage.width, shareTransImage.height, shareTransImage)
        }
        if (shareAdBitmap == null) {
            shareAdBitmap = BitmapFactory.decodeResource(resources, R.drawable.share_ad_map, BitmapFactory.Options())
        }
        // Only width is compared, but scaling sets both dimensions to the translated image's. For
        // example, a 1200x900 original with a 600x800 translation becomes 600x800.
        var bitmap: Bitmap? = if (oldBitmap?.width != shareTransImage.width) {
            scaleBitmap(oldBitmap!!, shareTransImage.width, shareTransImage.height)
        } else {
            oldBitmap
        }
        //原图宽大于高时与译文上下排列，否则左右排列
        //adHeight为按宽度等比缩放后广告图的高度
        val imageMargin = 14
        val textHeight = 100
        var adHeight = 200
        val newWidth: Int
        var newHeight: Int
        // Stacked layout example: an 800x600 original and translation give newWidth 800 and
        // newHeight 600+600+14+200 = 1414, then 1428 after the margin below. Side-by-side example:
        // 600x800 each give newWidth 600+600+14 = 1214 and newHeight 100+800 = 900, then 914.
        if (bitmap!!.width > bitmap.height) {
            newWidth = bitmap.width
            newHeight = bitmap.height + shareTransImage.height + imageMargin + adHeight
        } else {
            newWidth = bitmap.width + shareTransImage.width + imageMargin
            newHeight = textHeight + bitmap.height
        }
        newHeight += imageMargin
        // The banner height keeps the banner's aspect ratio at newWidth, using integer division.
        // If the banner were 750x300, width 1214 gives 300*1214/750 = 485, so the side-by-side
        // example ends as a 1214x1399 bitmap.
        adHeight = shareAdBitmap!!.height * newWidth / shareAdBitmap!!.width
        val newBitmap = Bitmap.createBitmap(newWidth, newHeight + adHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        // Turns on anti-aliasing and bitmap filtering for every draw on this canvas, which smooths
        // scaled bitmaps such as the banner.
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The white fill comes first, so margins and any area not covered by an image come out
        // white instead of transparent.
        canvas.drawColor(getInstance().resources.getColor(R.color.white))
        val paint = Paint()
        paint.isAntiAlias = true

        //绘制原图
        canvas.drawBitmap(bitmap, 0f, textHeight.toFloat(), paint)

        //绘制上方原文、译文标识
        val tv = TextView(this)
        // The label TextView is never attached to a window. It is rendered to bitmaps through
        // ImageUtils.viewToBitmap, and the same view serves both labels by changing only its text.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tv.layoutParams = layoutParams
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundResource(R.drawable.trans_gray_button_bg)
        tv.setPadding(40, 6, 40, 6)
        tv.text = getString(R.string.original_text)
        val leftWord = ImageUtils.viewToBitmap(tv)
        tv.text = getString(R.string.translate_text)
        val rightWord = ImageUtils.viewToBitmap(tv)
        // Equal widths identify the stacked layout, because the side-by-side layout adds both
        // widths plus the margin. Each label is centered horizontally over its image, 20 px below
        // that region's top.
        if (bitmap.width == newWidth) {
            //原图放上面
            canvas.drawBitmap(leftWord, newWidth / 2f - leftWord.width / 2f, 20f, paint)
            canvas.drawBitmap(rightWord, newWidth / 2f - rightWord.width / 2f, bitmap.height + textHeight + 20f, paint)
            //译文放下面
            canvas.drawBitmap(shareTransImage, 0f, bitmap.height + imageMargin + 200f, paint)
        } else {
            //原图放左边
            canvas.drawBitmap(leftWord, bitmap.width / 2f - leftWord.width / 2f, 20f, paint)
            canvas.drawBitmap(rightWord, newWidth / 2f + imageMargin / 2f + bitmap.width / 2f - rightWord.width / 2f, 20f, paint)
            canvas.drawBitmap(shareTransImage, bitmap.width + imageMargin.toFloat(), textHeight.toFloat(), paint)
        }
        //底部绘制广告图
        if (newWidth != shareAdBitmap!!.width) {
            val matrix = Matrix()
            val s = newWidth.toFloat() / shareAdBitmap!!.width
            matrix.postScale(s, s)
            matrix.postTranslate(0f, newHeight.toFloat())
            canvas.drawBitmap(shareAdBitmap!!, matrix, paint)
        } else {
            canvas.drawBitmap(shareAdBitmap!!, 0f, newHeight.toFloat(), paint)
        }
        // Returns the saved path, or "" when saving failed.
        return getPictureTranslationFilePath(newBitmap, name)
    }

    /**
     * 保存翻译过的图片
     *
     * @param shareTransImage the image which needs to be saved
     * @param name name of original image
     * @return the path of translation file
     */
    fun saveTransImage(shareTransImage: ByteArray, name: String?): String {
        // Draws the translated image at the top and the banner, scaled to the same width, directly
        // below it. For example, a 600x800 image with a 750x300 banner gives adHeight 600*300/750
        // = 240 and a 600x1040 canvas.
        val byteShareTransImage: Bitmap = BitmapFactory.decodeByteArray(shareTransImage, 0, shareTransImage.size)
        if (shareAdBitmap == null) {
            shareAdBitmap = BitmapFactory.decodeResource(resources, R.drawable.share_ad_map, BitmapFactory.Options())
        }

        //adHeight为按宽度等比缩放后广告图的高度
        val adHeight = byteShareTransImage.width * shareAdBitmap!!.height / shareAdBitmap!!.width
        val newBitmap = Bitmap.createBitmap(byteShareTransImage.width, byteShareTransImage.height + adHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawColor(getInstance().resources.getColor(R.color.white))
        val paint = Paint()
        paint.isAntiAlias = true

        //上方绘制译图
        canvas.drawBitmap(byteShareTransImage, 0f, 0f, paint)

        //底部绘制广告图
        if (byteShareTransImage.width != shareAdBitmap!!.width) {
            val matrix = Matrix()
            val s = byteShareTransImage.width.toFloat() / shareAdBitmap!!.width
            matrix.postScale(s, s)
            matrix.postTranslate(0f, byteShareTransImage.height.toFloat())
            canvas.drawBitmap(shareAdBitmap!!, matrix, paint)
        } else {
            canvas.drawBitmap(shareAdBitmap!!, 0f, byteShareTransImage.height.toFloat(), paint)
        }
        return getPictureTranslationFilePath(newBitmap, name)
    }

    /**
     * save the bitmap as translation file
     *
     * @param newBitmap The bitmap of the translation
     *
     * @return translation file path
     */
    fun getPictureTranslationFilePath(newBitmap: Bitmap, name: String?): String {
        // For "photo.jpg" the name is split into "photo_translation" plus a millisecond timestamp,
        // with suffix "jpg". Only the first two dot-separated parts are used, so "a.b.c" gives
        // base "a" and suffix "b". An empty or null name uses a fixed prefix and png. Any
        // exception returns "", which callers treat as not saved.
        try {
            var suffix = "png"
            // The timestamp goes down to milliseconds, so saves made one after another in a loop
            // normally get distinct names.
            val saveFileTime = SimpleDateFormat("yyyyMMddHHmmssSSS")
            val fileName: String = if (TextUtils.isEmpty(name)) {
                "xiaoyi" + saveFileTime.format(Date())
            } else {
                val strings = name!!.split(".")
                if (strings.size > 1) {
                    suffix = strings[1]
                }
                strings[0] + "_translation" + saveFileTime.format(Date())
            }
            return ImageUtils.saveBitmap(newBitmap, fileName, suffix).path
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * With filter set to true, the scaled bitmap is resampled with bilinear filtering.
     */
    private fun scaleBitmap(origin: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val scaledBitmap = Bitmap.createScaledBitmap(origin, newWidth, newHeight, true)
        return scaledBitmap
    }

    private fun onBackClicked(activity: PictureTranExportActivity, view: View) {
        Tracker.onClick(view)
        activity.closeActivity()
        
    }

    /**
     * 点击底部菜单下载
     */
    private fun onDownloadClicked(activity: PictureTranExportActivity, view: View) {
        // For each item with a positive serialNumber, renders the image for the current mode and
        // saves its path as transPath on the result record. It then broadcasts a media-scan
        // request so the file appears in galleries. The toast naming the Pictures directory is
        // shown even when no file was saved.
        Tracker.onClick(view)
        for (i in 0 until pictureItems.size) {
            if (pictureItems[i].serialNumber > 0) {
                val ocrTransResultData = ocrTransResultList[i]
                val filePath: String = if (showTransOnly) {
                    saveTransImage(ocrTransResultData.transImage, pictureItems[i].pictureName)
                } else {
                    saveTransImage(
                        ocrTransResultData.originalPath, ocrTransResultData
                            .transImage, pictureItems[i].pictureName
                    )
                }
                if (!TextUtils.isEmpty(filePath)) {
                    ocrTransResultData.transPath = filePath
                    ocrTransResultData.save()
                    val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
                    val uri = Uri.fromFile(File(filePath))
                    intent.data = uri
                    sendBroadcast(intent)
                }
            }
        }
        ToastUtils.show(
            activity.getInstance(), getString(R.string.save_in) +
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path
        )
    }

    /**
     * 点击 底部菜单 复制文字
     */
    private fun onCopyClicked(activity: PictureTranExportActivity, view: View) {
        // Builds clipboard text from the stored OCR text and translation, following the current
        // mode, then copies it. The analytics event is logged whether or not anything was copied.
        Tracker.onClick(view)
        val stringBuilder = StringBuilder()
        // In translated-only mode, a page header is written for every page when there are several
        // pictures, but translation text only for items with a positive serialNumber.
        if (showTransOnly) {
            for (i in 0 until pictureItems.size) {
                if (pictureItems.size != 1) {
                    stringBuilder.append(String.format(getString(R.string.page_number), i + 1)).append("\n  \n")
                }
                if (pictureItems[i].serialNumber > 0) {
                    stringBuilder.append(ocrTransResultList[i].trans).append("\n")
                }
            }
        } else {
            // In contrast mode each source line is followed by the translation line at the same
            // index. For example, text "A\nB" with translation "a" yields "A", "a", a spacer line,
            // then "B". Translation lines beyond the number of source lines are dropped.
            for (i in 0 until pictureItems.size) {
                if (pictureItems[i].serialNumber > 0) {
                    if (pictureItems.size != 1) {
                        stringBuilder.append(String.format(getString(R.string.page_number), i + 1)).append("\n  \n")
                    }
                    val textSource = ocrTransResultList[i].text.split("\n")

                    val srcPlain = ocrTransResultList[i].trans.split("\n")

                    for (j in textSource.indices) {
                        stringBuilder.append(textSource[j]).append("\n")
                        if (j < srcPlain.size) {
                            stringBuilder.append(srcPlain[j]).append("\n  \n")
                        }
                    }
                }
            }
        }
        // An empty builder means no page produced any text, so the "nothing to copy" toast is
        // shown and the clipboard is left unchanged.
        if (TextUtils.isEmpty(stringBuilder)) {
            ToastUtils.show(activity.getInstance(), "无可复制文本")
        } else {
            FileSizeUtils.copyToClipboard(activity.getInstance(), stringBuilder)
            ToastUtils.showRes(activity.getInstance(), R.string.copy_complete)
        }
        MobclickAgent.onEvent(activity.getInstance(), "ocr_copy")
    }

    /**
     * 点击 底部菜单 导出txt文档
     */
    private fun onExportTxtClicked(activity: PictureTranExportActivity, view: View) {
        // Writes a .txt file to the public Documents directory, named from a title string and a
        // second-resolution timestamp, then opens it. Any failure is only printed.
        Tracker.onClick(view)
        try {
            var textTransImage: ImageTranslateData? = null
            val time = SimpleDateFormat("yyyyMMddHHmmss")
            val fileName = activity.getString(R.string.ocr_file_title) + "_" + time.format(Date()) + ".txt"
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                fileName
            )
            // createNewFile returns false without error if the file already exists. The write
            // below then appends after the existing content, because it seeks to the file's end.
            file.createNewFile()

            val stringBuilder = StringBuilder()
            // With one picture, index 0 is used without checking serialNumber, and the txt path is
            // always recorded on the record.
            if (pictureItems.size == 1) {
                val textSource = ocrTransResultList[0].text.split("\n")

                val srcPlain = ocrTransResultList[0].trans.split("\n")
                for (j in textSource.indices) {
                    // Source lines are included only in contrast mode. The translation line at the
                    // same index always follows, with a spacer line.
                    if (!showTransOnly) {
                        stringBuilder.append(textSource[j]).append("\n")
                    }
                    if (j < srcPlain.size) {
                        stringBuilder.append(srcPlain[j]).append("\n  \n")
                    }
                }
                textTransImage = information?.imageTranslateData
                textTransImage?.setTxtPath(file.path)

                information?.imageTranslateData?.save()

            } else {
                // count tracks how many pages had a positive serialNumber and were written.
                var count = 0
                for (i in pictureItems.indices) {
                    if (pictureItems[i].serialNumber > 0) {
                        count++
                        stringBuilder.append(String.format(activity.getString(R.string.page_number), i + 1)).append("\n  \n")
                        val textSource = ocrTransResultList[i].text.split("\n")

                        val srcPlain = ocrTransResultList[i].trans.split("\n")
                        for (j in textSource.indices) {
                            if (!showTransOnly) {
                                stringBuilder.append(textSource[j]).append("\n")
                            }
                            if (j < srcPlain.size) {

                                stringBuilder.append(srcPlain[j]).append("\n  \n")
                            }
                        }
                        stringBuilder.append("\n")
                    }
                }
                //仅在全部图片都翻译成功时记录txt路径
                if (count == pictureItems.size) {
                    textTransImage = information?.imageTranslateData
                    textTransImage?.setTxtPath(file.path)
                    information?.imageTranslateData?.save()
                }
            }
            // Mode "rwd" writes file content synchronously to storage. Seeking to the current
            // length makes this write an append.
            val randomFile = RandomAccessFile(file, "rwd")
            randomFile.seek(file.length())
            randomFile.write(stringBuilder.toString().toByteArray())
            randomFile.close()
            ToastUtils.show(
                activity.getInstance(), activity.getString(R.string.save_in) +
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                            .path
            )
            FileSizeUtils.openFile(activity.getInstance(), file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 点击 底部菜单 分享
     */
    private fun onShareClicked(activity: PictureTranExportActivity, view: View) {
        // Renders and saves each exportable image as download does, recording transPath. Two or
        // more paths go to the multi-image share, one path to the single share, and none shares
        // nothing. Exceptions are swallowed.
        Tracker.onClick(view)
        try {
            val arrayListTransPath: ArrayList<String> = ArrayList()
            for (i in 0 until pictureItems.size) {
                if (pictureItems[i].serialNumber > 0) {
                    val ocrTransResultData = ocrTransResultList[i]
                    val filePath: String = if (showTransOnly) {
                        saveTransImage(ocrTransResultData.transImage, pictureItems[i].pictureName)
                    } else {
                        saveTransImage(
                            ocrTransResultData.originalPath, ocrTransResultData.transImage,
                            pictureItems[i].pictureName
                        )
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        ocrTransResultData.transPath = filePath
                        ocrTransResultData.save()
                        arrayListTransPath.add(ocrTransResultData.transPath)
                    }
                }
            }
            if (arrayListTransPath.size > 1) {
                FileSizeUtils.shareImages(
                    activity.getInstance(),
                    arrayListTransPath
                )
            } else if (arrayListTransPath.size > 0) {
                FileSizeUtils.shareImage(
                    activity.getInstance(),
                    File(arrayListTransPath[0])
                )
            }
            MobclickAgent.onEvent(activity.getInstance(), "ocr_share")
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a placeholder for an original that can no longer be decoded. It draws the translated
     * image, covers it with a constant tint, and centers a rendered "original image deleted" label
     * with an icon on top.
     */
    private fun addDeletedOverlay(width: Int, height: Int, newBitmap: Bitmap): Bitmap {
        val combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val combinedCanvas = Canvas(combinedBitmap)
        combinedCanvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val combinedPaint = Paint()
        combinedPaint.isAntiAlias = true
        combinedCanvas.drawBitmap(newBitmap, 0f, 0f, combinedPaint)
        // drawColor uses source-over blending, so the translated image stays partly visible under
        // the tint, depending on the color's alpha.
        combinedCanvas.drawColor(-0x4e000000)
        val tv = TextView(this)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val drawable = this@PictureTranExportActivity.resources.getDrawable(R.drawable.error_blue)
        // setCompoundDrawables draws with the bounds already on the drawable, so they must be set
        // here or the icon would not appear.
        drawable.setBounds(1, 1, 100, 100)
        tv.layoutParams = layoutParams
        tv.gravity = Gravity.CENTER
        // Text size scales with the image width, measured in sp; for example, a 700 px wide image
        // gives 700/35 = 20.
        tv.textSize = (width / 35).toFloat()
        tv.setTextColor(Color.WHITE)

        tv.setCompoundDrawables(drawable, null, null, null)
        tv.setPadding(40, 6, 40, 6)
        tv.text = getString(R.string.original_image_deleted)
        // The label bitmap is centered using its own measured size, so longer localized text stays
        // centered.
        val oriImage = ImageUtils.viewToBitmap(tv)
        combinedCanvas.drawBitmap(
            oriImage, width / 2f - oriImage.width / 2f, height / 2f - oriImage.height / 2f,
            combinedPaint
        )
        return combinedBitmap
    }
}
