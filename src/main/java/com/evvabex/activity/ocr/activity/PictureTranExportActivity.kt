/*
 * Shows the saved recognition and translation results of one record as swipeable pages, and lets
 * the user copy the text, save or share page images, or write a text file. onCreate reads the
 * record key from the intent, initData loads the Information row and its OCRTransResultData rows
 * and builds one PictureItem per result, and initView wires the pager, thumbnail strip and menus.
 * transResults and pictureItems stay index-aligned throughout. The onlyTextMode flag, flipped by
 * the radio group, decides whether pages and exported images use the translated image alone or a
 * composite with the original. Image exports render through saveTransImage, are stored by
 * getPictureTranslationFilePath, and write the stored path back onto the result row.
 */
package com.evvabex.activity.ocr.activity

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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.Information
import com.evvabex.activity.model.OCRTransResultData
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.ocr.view.PictureExportFragment
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView
import com.umeng.analytics.MobclickAgent

import app.adapter.PicturesListAdapter
import popup.PermissionTipPopup

import org.litepal.crud.DataSupport

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date

class PictureTranExportActivity : BaseActivity() {
    /**
     * Views are resolved lazily on first access, so none of these may be read before
     * setContentView runs in onCreate.
     */
    private val backButton: ImageView by lazy { findViewById(R.id.backbutton) }
    private val bottomBar: LinearLayout by lazy { findViewById(R.id.bottom_bar) }
    private val contrastButton: RadioButton by lazy { findViewById(R.id.btn_contrast) }
    private val onlyTextButton: RadioButton by lazy { findViewById(R.id.btn_only_text) }
    private val exportMenu: LinearLayout by lazy { findViewById (R.id.export_menu) }
    private val copyTextMenu: DrawableTextView by lazy { findViewById (R.id.ocr_menu_copy_text) }
    private val downloadMenu: DrawableTextView by lazy { findViewById (R.id.ocr_menu_download) }
    private val shareMenu: DrawableTextView by lazy { findViewById (R.id.ocr_menu_share) }
    private val turnToDocumentMenu: DrawableTextView by lazy { findViewById (R.id.ocr_menu_turn_to_document) }
    private val picturesList: RecyclerView by lazy { findViewById (R.id.pictures_list) }
    private val radioGroup: RadioGroup by lazy { findViewById (R.id.radioGroup) }
    private val sourceLanguage: TextView by lazy { findViewById (R.id.source_language) }
    private val topBar: FrameLayout by lazy { findViewById (R.id.top_bar) }
    private val transLanguage: DrawableTextView by lazy { findViewById (R.id.trans_language) }
    private val transTypeLayout: LinearLayout by lazy { findViewById (R.id.trans_type_layout) }
    private val exportPager: ViewPager by lazy{findViewById<ViewPager>(R.id.vp_export_photo)}

    /**
     * 向Activity返回实例
     */
    val instance by lazy {
        this
    }

    /**
     * Index of the page shown in the pager and highlighted in the thumbnail strip; onPageSelected
     * and the thumbnail listener both update it before moving the highlight.
     */
    private var currentPage: Int = 0
    /**
     * True uses the translated image alone; false pairs it with the original image. initView
     * resets it from the contrast button, and the radio group listener changes it afterwards.
     */
    private var onlyTextMode = true

    companion object {
        /**
         * 启动导出页，information_id 为对应记录的 time 字段
         */
        fun start(context: Context, information_id: String) {
            // The extra name must match the one read in onCreate; the analytics event is sent
            // after the start request, whether or not the activity opens.
            val intent = Intent(context, PictureTranExportActivity::class.java)
            intent.putExtra("information_id", information_id)
            context.startActivity(intent)
            //友盟统计图片导出
            MobclickAgent.onEvent(context,"export_pic")
        }
    }

    /*图片文本翻译结果列表*/
    private val transResults = ArrayList<OCRTransResultData>()

    /**
     * Built in initData with one entry per element of transResults, in the same order, so one
     * index addresses both lists.
     */
    private val pictureItems = ArrayList<PictureItem>()
    /**
     * @property adBitmap 生成含广告图片时需要的广告图片
     *
     * */
    private var adBitmap:Bitmap?=null
    private var storagePermissionDialog: PermissionTipPopup? = null
    private var permissionChecker: PermissionChecker? = null
    private var information: Information? = null
    private var transType = "" //识别和翻译类型
    /**
     * Holds the record's time column value, the key for both database queries in initData.
     */
    private var informationId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pictures_tran_export)
        permissionChecker = PermissionChecker(instance)

        // Any exception here, such as a missing extra or an empty query result, is swallowed,
        // leaving the layout shown with no pages and no click listeners.
        try {
            informationId = intent.getStringExtra("information_id")!!
            initData()
            initView()
        }catch (e:Exception){}

    }

    private fun initData() {
        transType = information?.imageTranslateData?.transType?:""

        //获取数据库中对应的数据
        information = DataSupport.where("time = ?", informationId).find<Information>(Information::class.java,true)[0]

        // Indexing with [0] throws when no row has this time value; the catch in onCreate absorbs
        // it and initView is skipped.
        information = DataSupport.where("time = ?", informationId).find<Information>(Information::class.java,true)[0]
        information?.let {


            // 获取图片源文本翻译列表
            transResults.addAll(DataSupport.where("time = ?", information!!.time.toString()).find<OCRTransResultData>(
                OCRTransResultData::class.java, false))
            // for循环添加图片相关信息
            transResults.forEach {
                // Builds the thumbnail entry for one result; serialNumber later decides export:
                // the result's error value when it is not 0, otherwise 1, and only values above 0
                // count as exportable.
                val item = PictureItem().apply{
                    this.pictureName = it.name
                    this.picturePath = it.originalPath
                    try{
                        // Failures building the URI are ignored, leaving pictureUri at its
                        // default.
                        this.pictureUri = Uri.fromFile(File(it.originalPath)).toString()
                    }catch (e:Exception){}
                    // error不为0时直接作为serialNumber，否则为1
                    if(it.error != 0){
                        this.serialNumber = it.error
                    }else{
                        this.serialNumber = 1
                    }
                }
                pictureItems.add(item)
            }

            transType = information?.imageTranslateData?.transType?:""
        }


    }

    private fun initView() {
        StatusBarUtil.setStatusBarColorRes(this, R.color.dark)

        // Read before the radio group listener is attached, so the first pages follow the button
        // state from the layout.
        onlyTextMode = !contrastButton.isChecked
        // getItem runs only for fragments the manager does not hold yet; instantiateItem below
        // refreshes fragments that it reuses.
        exportPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                if(transResults.size > 0){
                    // A negative error marks a page without a usable translation, so the fragment
                    // gets the original URI, size and that status instead of translated bytes.
                    if(transResults[position].error < 0){
                        return PictureExportFragment.factory.newFromUriWithStatus(pictureItems[position].pictureUri ,
                            pictureItems[position].pictureWidth, pictureItems[position].pictureHeight, transResults[position].error)
                    }else{
                        if(onlyTextMode){
                            return PictureExportFragment.factory.newFromBytes(transResults[position].transImage)
                        }else{
                            return PictureExportFragment.factory.newFromUriAndBytes(transResults[position].originalPath, transResults[position].transImage)

                        }
                    }
                }else{
                    return PictureExportFragment.factory.newFromUri(transResults[position].originalPath,
                        pictureItems[position].pictureWidth, pictureItems[position].pictureHeight)
                }
            }

            override fun getCount(): Int {
                return pictureItems.size
            }

            // Returning POSITION_NONE makes notifyDataSetChanged drop every page, so a mode change
            // re-renders all fragments.
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }

            // The superclass may hand back an existing fragment from the fragment manager; pushing
            // the same content as getItem keeps reused fragments in line with the current
            // onlyTextMode.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var fragment = super.instantiateItem(container, position) as PictureExportFragment
                if(transResults.size > 0){
                    if(transResults[position].error < 0){
                        fragment.setImageUriWithSize(pictureItems[position].pictureUri ,
                            pictureItems[position].pictureWidth, pictureItems[position].pictureHeight, transResults[position].error)
                    }else{
                        if(onlyTextMode){
                            fragment.setImageBytes(transResults[position].transImage)
                        }else{
                            fragment.setImageUriAndBytes(transResults[position].originalPath, transResults[position].transImage)
                        }
                    }
                }
                return fragment
            }
        }

        exportPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Clears the old thumbnail background, then highlights the new one;
            // findViewHolderForAdapterPosition returns null for items not laid out, so the safe
            // calls skip off-screen thumbnails.
            override fun onPageSelected(position: Int) {
                picturesList.findViewHolderForAdapterPosition(currentPage)?.itemView?.background = null
                currentPage = position
                picturesList.findViewHolderForAdapterPosition(position)?.itemView
                    ?.setBackgroundResource(R.color.background_eb)
            }

        })

        if(pictureItems.size > 0){
            // The thumbnail strip is set up and shown only when there is more than one picture;
            // with a single page it keeps its layout visibility.
            if(pictureItems.size > 1){
                picturesList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                picturesList.adapter = PicturesListAdapter(this@PictureTranExportActivity, pictureItems,
                    object : PicturesListAdapter.OnPictureSelectListener{
                        override fun onItemSelected(position: Int) {
                            // Selecting the current page again does nothing; otherwise the pager
                            // jump fires onPageSelected, which applies the new highlight.
                            if(position != currentPage){
                                picturesList.findViewHolderForAdapterPosition(currentPage)?.itemView?.background = null
                                currentPage = position
                                exportPager.currentItem = currentPage
                            }
                        }

                        override fun onItemStateChanged(position: Int, isChecked: Boolean) {}
                    })
                (picturesList.adapter as PicturesListAdapter).setHighlightColor(R.color.background_eb)
                picturesList.visibility = View.VISIBLE
            }
        }

        backButton.setOnClickListener {
            Tracker.onClick(it)
            instance.closeActivity()
        }

        // The adapter cast relies on the strip having been set up above, which holds because
        // pictureItems has one entry per element of transResults.
        if(transResults.size > 1) {
            (picturesList.adapter as PicturesListAdapter).apply {
                setSelectable(true)//设置图片列表可多选
                notifyDataSetChanged()
            }
        }

        // Saves every exportable page as an image in the current mode, records the path on its row
        // and asks the media scanner to index it. No permission check runs here, unlike share.
        downloadMenu.setOnClickListener {
            Tracker.onClick(it)

            for (i in pictureItems.indices){
                // serialNumber大于0表示该页可导出
                if(pictureItems[i].serialNumber > 0){
                    val path:String?
                    if(onlyTextMode){
                        path = transResults[i].run{
                            instance.saveTransImage(this.transImage, pictureItems[i].pictureName)
                        }
                    }else{
                        path = transResults[i].run {
                            instance.saveTransImage(this.originalPath, this.transImage, pictureItems[i].pictureName)
                        }
                    }
                    // getPictureTranslationFilePath returns an empty string on failure and the
                    // original-plus-translation saveTransImage returns null when the original file
                    // is gone; both skip recording and scanning.
                    if (!TextUtils.isEmpty(path)) {//保存成功
                        transResults[i].transPath = path
                        transResults[i].save()

                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) //更新到系统相册
                        val uri = Uri.fromFile(File(path!!))
                        intent.data = uri
                        instance.sendBroadcast(intent)
                    }
                }
            }
            // Shown after the loop whatever the outcome, naming the public Pictures directory.
            ToastUtils.showLongToast(instance, "${this.getString(R.string.save_in)}${Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path}")
        }
        // Builds the text for the clipboard from every page, adding a numbered header per page
        // when there is more than one picture.
        copyTextMenu.setOnClickListener {
            Tracker.onClick(it)
            val sb = StringBuilder()
            if(onlyTextMode){
                for(i in pictureItems.indices){
                    // In this mode the header is added for every page, but the translation only
                    // for exportable pages, so skipped pages appear as bare headers.
                    if(pictureItems.size != 1){
                        val pageNumberFormat = this.getString(R.string.page_number)
                        sb.append(pageNumberFormat.format(i+1))
                        sb.append("\n  \n")
                    }
                    if(pictureItems[i].serialNumber > 0){
                        sb.append(transResults[i].trans)
                        sb.append("\n")
                    }

                }
            }else{
                for(i in pictureItems.indices){
                    if(pictureItems[i].serialNumber > 0){
                        if(pictureItems.size != 1){
                            val pageNumberFormat = this.getString(R.string.page_number)
                            sb.append(pageNumberFormat.format(i+1))
                            sb.append("\n  \n")
                        }

                        // Contrast mode interleaves lines by index: text "a\nb\nc" with
                        // translation "x\ny" gives a, x, blank, b, y, blank, then c alone, since
                        // surplus source lines get no partner.
                        val sourceLanguages = transResults[i].text.split("\n")
                        val transLanguages = transResults[i].trans.split("\n")
                        for(j in sourceLanguages.indices){
                            sb.append(sourceLanguages[j])
                            sb.append("\n")
                            if(j < transLanguages.size){
                                sb.append(transLanguages[j])
                                sb.append("\n  \n")
                            }
                        }
                    }

                }
            }
            // Blank translations still add line breaks, so the empty-text toast appears only when
            // nothing was appended at all.
            if(sb.isEmpty()){
                ToastUtils.showLongToast(instance, "无可复制文本")
            }else{
                KeyboardUtils2.copyToClipboard(instance, sb)//复制到剪切板
                ToastUtils.showLongToastRes(instance, R.string.copy_complete)
            }
            MobclickAgent.onEvent(instance, "ocr_copy")
        }

        // Writes the recognised text to a new timestamped .txt file in the public Documents
        // directory, then opens a text share of that file.
        turnToDocumentMenu.setOnClickListener {
            Tracker.onClick(it)
            try {
                // Second-resolution timestamp, so two taps in the same second produce the same
                // file name.
                val format = SimpleDateFormat("yyyyMMddHHmmss")
                val fileName = "${getString(R.string.ocr_file_title)}_${format.format(Date())}.txt"
                val file = File(
                    Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    fileName
                )
                // createNewFile leaves an existing file untouched.
                file.createNewFile()

                val sb = StringBuilder()
                // With one picture, page 0 is written without checking serialNumber and without a
                // page header; only-text mode writes translation lines only.
                if(pictureItems.size == 1){
                    val sourceLanguages = transResults[0].text.split("\n")
                    val transLanguages = transResults[0].trans.split("\n")
                    for (i in sourceLanguages.indices) {
                        if (!onlyTextMode){
                            sb.append(sourceLanguages[i])
                            sb.append("\n")
                        }
                        if (i < transLanguages.size) {
                            sb.append(transLanguages[i])
                            sb.append("\n  \n")
                        }
                    }
                    // The path is stored before the file content is written, so a write failure
                    // still leaves it recorded.
                    information?.imageTranslateData?.txtPath = file.path
                    information?.imageTranslateData?.save()
                }else{
                    // Counts the pages written; the path is stored only when every page was
                    // exportable.
                    var successCount  = 0
                    for(i in pictureItems.indices){
                        if(pictureItems[i].serialNumber > 0){
                            val pageNumberFormat = this.getString(R.string.page_number)
                            sb.append(pageNumberFormat.format(i+1))
                            sb.append("\n  \n")

                            val sourceLanguages = transResults[i].text.split("\n")
                            val transLanguages = transResults[i].trans.split("\n")
                            for (j in sourceLanguages.indices) {
                                if (!onlyTextMode){
                                    sb.append(sourceLanguages[j])
                                    sb.append("\n")
                                }
                                if (j < transLanguages.size) {
                                    sb.append(transLanguages[j])
                                    sb.append("\n  \n")
                                }
                            }
                            sb.append("\n")
                            successCount++
                        }
                    }

                    // 所有页都成功时才记录文本路径
                    if(successCount == pictureItems.size){
                        information?.imageTranslateData?.txtPath = file.path
                        information?.imageTranslateData?.save()
                    }
                }


                // Opened with synchronous writes and positioned at the end, so a file with the
                // same name from an earlier tap in the same second is appended to rather than
                // overwritten.
                val randomAccessFile = RandomAccessFile(file, "rwd")
                randomAccessFile.seek(file.length())
                randomAccessFile.write(sb.toString().toByteArray(Charsets.UTF_8))
                randomAccessFile.close()
                ToastUtils.showLongToast(
                    instance, "${this.getString(R.string.save_in)}${Environment
                        .getExternalStoragePublicDirectory(
                            Environment
                                .DIRECTORY_DOCUMENTS
                        )
                        .path}"
                )
                // Shares the file that was just written.
                KeyboardUtils2.shareAsText(instance, file)//分享
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same save loop as download, but gated by the storage permission and handing the stored
        // paths to a share intent instead of the media scanner.
        shareMenu.setOnClickListener {
            Tracker.onClick(it)

            try {
                // When any permission is missing the request is made and this tap ends; the user
                // must tap again after granting.
                if (!checkStoragePermission()) return@setOnClickListener
                PermissionCollector.setDocStorageGranted(this)

                val paths = ArrayList<String>()
                for(i in pictureItems.indices){
                    if(pictureItems[i].serialNumber > 0){
                        val path:String?
                        if(onlyTextMode){
                            path = transResults[i].run{
                                instance.saveTransImage(this.transImage, pictureItems[i].pictureName)
                            }
                        }else{
                            path = transResults[i].run {
                                instance.saveTransImage(this.originalPath, this.transImage, pictureItems[i].pictureName)
                            }
                        }
                        if (!TextUtils.isEmpty(path)) {//保存成功
                            transResults[i].transPath = path
                            transResults[i].save()
                            paths.add(transResults[i].transPath)

                        }
                    }
                }
                // Several images use a multi-image share, one uses a single-file share, and none
                // shares nothing.
                if(paths.size > 1){
                    KeyboardUtils2.shareImages(instance, paths)
                } else if(paths.size > 0){
                    KeyboardUtils2.shareImage(instance, File(paths[0]))
                }
                MobclickAgent.onEvent(instance, "ocr_share")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                Tracker.onCheckedChanged(group, checkedId)
                // 对照模式显示原图与译文，否则只显示译文
                when (checkedId) {
                    // Other checked ids leave the mode unchanged, yet the pager is still
                    // refreshed.
                    R.id.btn_contrast -> onlyTextMode = false
                    R.id.btn_only_text -> onlyTextMode = true
                }
                (exportPager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
            }
        })

    }

    /**
     * 关闭Activity
     */
    private fun closeActivity() {
        this.finish()
    }

    // 检查存储权限，未授权时请求权限并返回false
    private fun checkStoragePermission(): Boolean {
        try {
            // Builds its own checker rather than the one kept in permissionChecker.
            val deniedPermissions = PermissionChecker(this)
                .getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
            // Returns true when nothing is denied, and also when any exception is thrown during
            // the check.
            if (deniedPermissions != null && deniedPermissions.isNotEmpty()) {
                /*是否曾经提示过*/
                val never = PreferenceHelper.get(
                    this,
                    "EXTERNAL_STORAGE_Permissions",
                    "0"
                ) as String

                // The stored flag goes from "0" to "-1" on first use, so the tip popup is built
                // only once per install; the permission request follows every time.
                if (!TextUtils.equals(never, "-1")) {//尚未提示过
                    storagePermissionDialog = PermissionTipPopup(
                        this,
                        "在您使用本软件中的图片分享功能时，本软件需要获取您的文件存储权限，以便更好的为您提供翻译功能，我们会实时处理，向您返回翻译结果。"
                    )
                    /*保存为真值，表示曾经提示过*/
                    PreferenceHelper.put(
                        this,
                        "EXTERNAL_STORAGE_Permissions",
                        "-1"
                    )
                }
                //先弹窗再请求权限
                ActivityCompat.requestPermissions(
                    this, deniedPermissions,
                    1
                )
                // Request code 1 identifies this request in the permission result callback.
                return false
            }
        } catch (e: Exception) {
        }

        return true
    }

    // 原图无法读取时生成带提示文字的占位图
    private fun createDeletedPlaceholder(pictureWidth: Int, pictureHeight: Int, overlay: Bitmap) : Bitmap{
        val pWidth = pictureWidth
        val pHeight = pictureHeight
        // The placeholder takes the size of the translated image, so it lines up when drawn in the
        // composite.
        val placeholder = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(placeholder)
        canvas.drawFilter = PaintFlagsDrawFilter(
            0,Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(overlay, 0f, 0f, paint)
        // Fills over the drawn overlay to darken it before the centred notice is added.
        canvas.drawColor(0xb2000000.toInt())
        val textView = TextView(this)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val pictureDrawable = resources.getDrawable(R.drawable.error_blue)
        pictureDrawable.setBounds(1, 1, 100, 100)
        textView.let{
            it.layoutParams = layoutParams
            it.gravity = Gravity.CENTER
            // Text size scales with the width, e.g. a 700 px wide image gives 700/35 = 20.
            it.textSize = (pWidth/35).toFloat()
            it.setTextColor(Color.WHITE)
            it.setCompoundDrawables(pictureDrawable, null, null, null)
            it.setPadding(40,6,40,6)
            it.text = getString(R.string.original_image_deleted)
        }
        // The TextView is never attached to a window; ImageUtils.getViewBitmap renders it into a
        // bitmap.
        val textBitmap = ImageUtils.getViewBitmap(textView)
        // Centres the notice by offsetting half of its size from the image centre.
        canvas.drawBitmap(textBitmap, pWidth/2f-textBitmap.width/2f, pHeight/2f-textBitmap.height/2f, paint)
        return placeholder
    }

    // 图片缩放方法
    private fun scaleBitmap(bitmap: Bitmap,targetWidth:Int,targetHeight:Int):Bitmap{
        // Filtering is on, so resizing uses smoothing rather than nearest-pixel copying.
        return Bitmap.createScaledBitmap(bitmap,targetWidth,targetHeight,true)

    }

    /*
     *
     * @param image_uri 识别源文件path
     * @param imageByteArray 译文图片的字节数组
     * @param pictureTitle 图片标题
     *
     * 生成原图与译文对照并带广告图的分享图片，返回保存路径；原图文件不存在时返回null
     * */
    fun saveTransImage(image_uri: String, imageByteArray: ByteArray, pictureTitle: String?): String? {
        // byte[] 转bitmap
        val resultBitmap = BitmapFactory.decodeByteArray(imageByteArray,0,imageByteArray.size)
        // A missing original ends the export with null, so the placeholder path below applies only
        // when the file exists but cannot be decoded.
        if (!File(image_uri).exists()) {//原图已删除
            return null
        }
        var sourceBitmap = BitmapFactory.decodeFile(image_uri)
        if(sourceBitmap == null) {
            val pictureWidth = resultBitmap.width
            val pictureHeight = resultBitmap.height
            sourceBitmap = createDeletedPlaceholder(pictureWidth, pictureHeight, resultBitmap)
        }

        // 加载广告图片
        if (adBitmap == null) {
            // Decoded once and cached in the field, so later pages reuse the same ad bitmap.
            adBitmap = BitmapFactory.decodeResource(
                resources,
                R.drawable.share_ad_map,
                BitmapFactory.Options()
            )
        }

        // Only the width is compared, but both sides are forced to the translated image size,
        // which can change the original's aspect ratio.
        if(sourceBitmap.width != resultBitmap.width){
            sourceBitmap = scaleBitmap(sourceBitmap, resultBitmap.width, resultBitmap.height)
        }

        var shareFinalWidth = 0 //最终分享图片宽
        var shareFinalHeight = 0     //最终分享图片高

        // E.g. with an ad of 1080x200: wide 800x600 pages give 600+600+214 = 1414, plus
        // 200*800/1080 = 148 (integer division) and 14, so 1576 by 800; tall 600x800 pages give
        // 900 high and 600+600+14 = 1214 wide, plus 224 and 14, so 1138.
        if (sourceBitmap.width > sourceBitmap.height) {
            // 1、源图宽大于高，即宽图，原图与译文上下排列
            shareFinalWidth = sourceBitmap.width
            shareFinalHeight = sourceBitmap.height + resultBitmap.height + 214

        } else {
            // 2、源图高不小于宽，即高图，原图与译文左右排列
            shareFinalHeight = sourceBitmap.height + 100    // +上边距
            shareFinalWidth = sourceBitmap.width + resultBitmap.width + 14
        }

        // 高度再加上缩放后广告栏的高度和14像素留白
        shareFinalHeight += adBitmap!!.height*shareFinalWidth/adBitmap!!.width + 14


        //重新创建一份画布
        val normalBitmap = Bitmap.createBitmap(
            shareFinalWidth,
            shareFinalHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(normalBitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(
            0,Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
            // White background shows through the margins and the label strips.
            canvas.drawColor(instance.resources.getColor(R.color.white))

        val paint = Paint()
        paint.isAntiAlias = true

        // 将原图画到上方
        canvas.drawBitmap(sourceBitmap, 0f,100f, paint)
        // 生成"原文"、"译文"标签
        val textMap = resultBitmap
        // One unattached TextView is rendered twice, once per label text, to produce both label
        // bitmaps.
        val ocrViewTip = TextView(this)
        ocrViewTip.let{

            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            it.setTextColor(Color.WHITE)
            it.setBackgroundResource(R.drawable.trans_gray_button_bg)
            it.setPadding(40,6,40,6)
        }
        ocrViewTip.text = this.getString(R.string.original_text)
        val originalLabel = ImageUtils.getViewBitmap(ocrViewTip)
        ocrViewTip.text = this.getString(R.string.translate_text)
        val translationLabel = ImageUtils.getViewBitmap(ocrViewTip)

        // Equal widths mean the stacked layout, because the tall layout always adds the translated
        // width plus 14 to the original's width.
        if(sourceBitmap.width == shareFinalWidth){
            canvas.drawBitmap(originalLabel, shareFinalWidth/2f - originalLabel.width/2f, 20f, paint)
            // Stacked layout: original at y 100, translation label at source height + 120,
            // translated image at source height + 214.
            canvas.drawBitmap(translationLabel, shareFinalWidth/2f - originalLabel.width/2f, sourceBitmap.height +120f, paint)
            canvas.drawBitmap(textMap, 0f, sourceBitmap.height + 14f + 200f, paint)
        }else {
            canvas.drawBitmap(
                originalLabel,
                resultBitmap.width.div(2f) - originalLabel.width.div(2f),
                20f,
                paint
            )
            // Centres over the right column: with width 1214 and a 600 px image, 607 + 7 + 300 =
            // 914, the middle of the column starting at x 614.
            canvas.drawBitmap(
                translationLabel,
                shareFinalWidth / 2f + (7f) + resultBitmap.width.div(2f) - translationLabel.width.div(2f),
                20f, paint
            )
            // The 14 px offset leaves a gap between the original and translated columns.
            canvas.drawBitmap(textMap, sourceBitmap.width + 14f, 100f, paint)
        }

        // The ad is scaled to the full width and drawn at the bottom, using the same integer
        // height as the size sum, so the extra 14 px lie between the content and the ad.
        if(shareFinalWidth != adBitmap!!.width){
            val matrix = Matrix()
            val scaleSize = shareFinalWidth.toFloat() / adBitmap!!.width.toFloat()
            matrix.postScale(scaleSize,scaleSize)
            matrix.postTranslate(0f, shareFinalHeight.toFloat() - (adBitmap!!.height*shareFinalWidth/adBitmap!!.width))
            canvas.drawBitmap(adBitmap!!, matrix, paint)
        }else{
            canvas.drawBitmap(adBitmap!!, 0f, shareFinalHeight.toFloat() - adBitmap!!.height, paint)
        }

        // The result is an empty string when saving fails.
        return getPictureTranslationFilePath(normalBitmap, pictureTitle)
    }

    /**
     * Stacks the translated image above the width-scaled ad, without any labels or the original.
     */
    fun saveTransImage(imageByteArray: ByteArray, pictureTitle: String?): String? {
        // byte[] 转bitmap
        val sourceBitmap = BitmapFactory.decodeByteArray(imageByteArray,0,imageByteArray.size)
        // 加载广告图片
        if (adBitmap == null) {
            adBitmap = BitmapFactory.decodeResource(
                resources,
                R.drawable.share_ad_map,
                BitmapFactory.Options()
            )
        }

        var shareFinalWidth = 0 //最终分享图片宽
        var shareFinalHeight = 0     //最终分享图片高

        shareFinalWidth = sourceBitmap.width
        // E.g. a 540x900 image with a 1080x200 ad gives 200*540/1080 = 100, so a 540x1000 canvas.
        shareFinalHeight = sourceBitmap.height + adBitmap!!.height*shareFinalWidth/adBitmap!!.width

        //重新创建一份画布
        val normalBitmap = Bitmap.createBitmap(
            shareFinalWidth,
            shareFinalHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(normalBitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(
            0,Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
            canvas.drawColor(instance.resources.getColor(R.color.white))

        val paint = Paint()
        paint.isAntiAlias = true

        // 将译文图画到上半部分
        canvas.drawBitmap(sourceBitmap, 0f,0f, paint)

        if(sourceBitmap.width != adBitmap!!.width){
            val matrix = Matrix()
            val scaleSize = sourceBitmap.width.toFloat() / adBitmap!!.width.toFloat()
            matrix.postScale(scaleSize,scaleSize)
            // Scales first and then translates, so the ad starts right under the translated image
            // at its scaled size.
            matrix.postTranslate(0f, sourceBitmap.height.toFloat())
            canvas.drawBitmap(adBitmap!!, matrix, paint)
        }else{
            canvas.drawBitmap(adBitmap!!, 0f, sourceBitmap.height.toFloat(), paint)
        }

        return getPictureTranslationFilePath(normalBitmap, pictureTitle)
    }

    /**
     * 获取图片翻译文件路径
     */
    fun getPictureTranslationFilePath(bitmap: Bitmap, pictureTitle:String?) :String{
        try {
            val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")
            val imageName:String
            val defaultType = "png"
            // Takes the text after the last dot when the title has a dot, otherwise png.
            val type: (List<String>) -> String = {
                if (it.size > 1) {
                    it[it.size -1]
                } else {
                    defaultType
                }
            }

            //图片标题、图片类型
            val imageInformation:Pair<String, String> = if(TextUtils.isEmpty(pictureTitle)){
                // Untitled images get a fixed prefix plus a millisecond timestamp and png.
                val title = "xiaoyi${formatter.format(Date())}"
                Pair(title, defaultType)

            }else{
                // "scan.page.jpg" splits into scan, page and jpg, giving
                // "scan_translation<timestamp>" with type jpg; "photo" gives
                // "photo_translation<timestamp>" with png.
                val strings = pictureTitle!!.split(".")
                val title ="${strings[0]}_translation${formatter.format(Date())}"
                Pair(title, type(strings))
            }

            //图片文件存放路径
            val picturePath = ImageUtils.saveBitmapToPictures(bitmap, imageInformation.first, imageInformation.second)
            return picturePath.path
        } catch (e : Exception){
            // The empty string is what callers test with TextUtils.isEmpty to skip failed saves.
            return ""
        }
    }
}
