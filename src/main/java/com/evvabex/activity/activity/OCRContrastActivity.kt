/*
 * Shows a saved OCR record as a pager with one fragment per recognised page, plus a horizontal
 * thumbnail strip when there are two or more pages. The user can switch between bilingual and
 * translation-only views, edit the current page, or export every page as a text file to share.
 * onCreate loads the Information row and its OCRTransResultData rows by matching the
 * "information_id" extra against their time column; initView then wires up all views.
 * browsePosition is the shared cursor: strip clicks, pager selection, the edit button and
 * onActivityResult all read or write it. Edits come back through request code 666 and force the
 * pager to rebuild every page.
 */
package com.evvabex.activity.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.Information
import com.evvabex.activity.model.OCRTransResultData
import com.evvabex.activity.utils.FileShareUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.CommonToolbar
import com.umeng.analytics.MobclickAgent
import e4.OcrPagesAdapter
import i4.OcrPageFragment
import java.io.File
import java.io.RandomAccessFile
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import org.litepal.crud.DataSupport
import com.bytedance.applog.tracker.Tracker

class OCRContrastActivity : BaseActivity() {
    private val contrast_viewpager by lazy { findViewById<ViewPager>(R.id.contrast_viewpager) }
    private val edit_button by lazy { findViewById<View>(R.id.edit_button) }
    private val export_document by lazy { findViewById<View>(R.id.export_document) }
    private val pictures_list by lazy { findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.pictures_list) }
    private val title_bar by lazy { findViewById<CommonToolbar>(R.id.title_bar) }
    private val view_type_button by lazy { findViewById<android.widget.TextView>(R.id.view_type_button) }
    /**
     * Returns the activity itself, for use inside listeners where `this` would mean the anonymous
     * object.
     */
    val instance: OCRContrastActivity by lazy {
        this
    }

    /**
     * Stays null if the lookup in onCreate throws. Export then still builds a file each time but
     * never stores its path.
     */
    private var information: Information? = null
    /**
     * One entry per OCR page. Its indexes are the positions used by the pager, the strip and
     * browsePosition.
     */
    private val ocrTransResultList = ArrayList<OCRTransResultData>()
    /**
     * Passed to each fragment in instantiateItem and flipped by view_type_button.
     */
    private var isBilingual = true
    /**
     * Stays empty if the "trans_Type" extra is missing, because `!!` throws and the catch below
     * swallows it.
     */
    private var transType = ""
    /**
     * Index of the page currently shown; it starts at the first page.
     */
    private var browsePosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ocr_text_contrast)
        window.setBackgroundDrawableResource(R.color.black_background)
        StatusBarUtil.setStatusBar(this)
        try {
            val stringExtra = intent.getStringExtra("information_id")
            // Taking [0] throws when no row matches. The catch then leaves information null and
            // the list empty, so the pager shows no pages.
            information = DataSupport.where("time = ?", stringExtra)
                .find(Information::class.java, true)[0]

            val list = DataSupport.where("time = ?", stringExtra.toString())
                .find(OCRTransResultData::class.java, false)
            ocrTransResultList.addAll(list)
            // This runs after both queries, so a missing extra here still leaves the loaded pages
            // in place.
            transType = intent.getStringExtra("trans_Type")!!
        } catch (e: Exception) {
        }
        // Runs even when loading failed, so all listeners are attached to an empty or partial
        // list.
        initView()
    }

    private fun initView() {
        // Only two or more pages get the strip; with a single page it is never given an adapter
        // and keeps its layout visibility.
        if (ocrTransResultList.size > 0 && ocrTransResultList.size > 1) {
            pictures_list.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            pictures_list.adapter = OcrPagesAdapter(this, ocrTransResultList,
                object : OcrPagesAdapter.OnPageClickListener {
                    override fun onPageClick(position: Int) {
                        // Tapping the page already shown does nothing. Otherwise the old thumbnail
                        // loses its highlight; findViewHolderForAdapterPosition gives null for
                        // items not laid out, so off-screen ones are skipped.
                        if (browsePosition != position) {
                            pictures_list.findViewHolderForAdapterPosition(browsePosition)?.itemView?.background =
                                null
                            browsePosition = position
                            // Moving the pager fires onPageSelected, which sets the highlight on
                            // the new thumbnail.
                            contrast_viewpager.currentItem = browsePosition
                        }
                    }
                })
            pictures_list.visibility = View.VISIBLE
        }
        contrast_viewpager.adapter =
            object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getCount(): Int {
                    return ocrTransResultList.size
                }

                // Returns a blank fragment; its content is supplied in instantiateItem instead.
                override fun getItem(p0: Int): Fragment {
                    return OcrPageFragment()
                }

                // The superclass reuses a fragment already held by the fragment manager, so
                // setData here refreshes both new and reused fragments with the current text and
                // isBilingual.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val fragment =
                        super.instantiateItem(container, position) as OcrPageFragment
                    val text = ocrTransResultList[position].text
                    val trans = ocrTransResultList[position].trans
                    fragment.setData(
                        text,
                        trans,
                        ocrTransResultList[position].error,
                        isBilingual
                    )
                    return fragment
                }

                // POSITION_NONE makes notifyDataSetChanged re-instantiate every page, which is how
                // the view toggle and edits reach fragments already on screen.
                override fun getItemPosition(`object`: Any): Int {
                    return PagerAdapter.POSITION_NONE
                }
            }
        contrast_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Clears the previous thumbnail before moving the cursor, so exactly the selected
                // laid-out item stays grey.
                pictures_list.findViewHolderForAdapterPosition(browsePosition)?.itemView?.background =
                    null
                browsePosition = position
                pictures_list.findViewHolderForAdapterPosition(position)?.itemView?.setBackgroundResource(
                    R.color.medium_grey_background
                )

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        title_bar.setOnEventListener(
            object : CommonToolbar.ToolbarEventListener() {
                // The left toolbar button closes the screen.
                override fun onLeftClick(v: View) {
                    super.onLeftClick(v)
                    finish()
                }
            }
        )
        export_document.setOnClickListener {
            Tracker.onClick(it)
            try {
                // A file exported earlier is shared again as long as it still exists; editing a
                // page clears the stored path so the next export is rebuilt.
                if (information?.imageTranslateData?.txtPath != null && !TextUtils.isEmpty(
                        information?.imageTranslateData?.txtPath
                    ) && File(information?.imageTranslateData?.txtPath).exists()
                ) {
                    FileShareUtils.shareFile(
                        instance, File(
                            information?.imageTranslateData?.txtPath
                        )
                    )
                    return@setOnClickListener
                } else {
                    // A timestamp to the second gives each export its own name in the public
                    // Documents directory.
                    val df: DateFormat = SimpleDateFormat("yyyyMMddHHmmss")
                    val fileName =
                        "${getString(R.string.ocr_file_title)}_${df.format(Date())}.txt"
                    val root = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    )
                    val file = File(root, fileName)
                    // If a file of that name exists, createNewFile returns false and the write
                    // below appends to it, because it seeks to the current length.
                    file.createNewFile()
                    val builder = StringBuilder()
                    // For one page, each text line is followed by the translation line at the same
                    // index. Text lines past the translation's count are written alone, and extra
                    // translation lines are dropped. For example, text "a\nb\nc" with trans "x\ny"
                    // gives "a\nx\n  \nb\ny\n  \nc\n".
                    if (ocrTransResultList.size == 1) {
                        val list = ocrTransResultList[0].text.split("\n")
                        val transList = ocrTransResultList[0].trans.split("\n")
                        for (element in list.indices) {
                            builder.append(list[element])
                            builder.append("\n")
                            if (element < transList.size) {
                                builder.append(transList[element])
                                builder.append("\n  \n")
                            }
                        }
                    } else {
                        // For several pages, only pages with error 0 are written, each under a
                        // heading built from its 1-based index. If page 2 of 3 failed, the
                        // headings are 1 and 3.
                        for (index in ocrTransResultList.indices) {
                            if (ocrTransResultList[index].error == 0) {
                                builder.append(
                                    String.format(
                                        getString(R.string.page_number),
                                        index + 1
                                    )
                                )
                                builder.append("\n  \n")
                                val list = ocrTransResultList[index].text.split("\n")
                                val transList = ocrTransResultList[index].trans.split("\n")
                                for (element in list.indices) {
                                    builder.append(list[element])
                                    builder.append("\n")
                                    if (element < transList.size) {
                                        builder.append(transList[element])
                                        builder.append("\n  \n")
                                    }
                                }
                                builder.append("\n")
                            }
                        }
                    }
                    try {
                        // "rwd" mode writes file content through to storage on each write.
                        val raf = RandomAccessFile(file, "rwd")
                        raf.seek(file.length())
                        raf.write(builder.toString().toByteArray(Charsets.UTF_8))
                        raf.close()
                        FileShareUtils.shareFile(instance, file)
                        // The path is stored only after writing and sharing succeed, so a failed
                        // export leaves no path and the next tap tries again.
                        information?.imageTranslateData?.txtPath = file.path
                        information?.imageTranslateData?.save()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The early return in the reuse branch skips this, so the event is logged only
                // when a new file was built or its write failed.
                MobclickAgent.onEvent(instance, "ocr_contrast_share_txt")
            } catch (e: Exception) {
            }
        }
        edit_button.setOnClickListener {
            Tracker.onClick(it)
            try {
                // With an empty list this throws, and the catch swallows it, so the tap does
                // nothing.
                val data = ocrTransResultList[browsePosition]
                // Pages with a negative error cannot be edited; any other value opens the editor.
                if (data.error < 0) {
                    ToastUtils.show(instance, R.string.ocr_error_unable_edit)
                } else {
                    var type = transType
                    // Auto types are resolved from the page's detected language prefix. For
                    // example, "en-US" gives "en2zh" and anything else gives "zh2en"; the Japanese
                    // case works the same way with "ja".
                    if (transType == AppConstant.OCR_TYPE_EN_ZH_AUTO) {
                        type = if (data.language.startsWith("en")) "en2zh" else "zh2en"
                    } else if (transType == AppConstant.OCR_TYPE_JP_ZH_AUTO) {
                        type = if (data.language.startsWith("ja")) "ja2zh" else "zh2ja"
                    }
                    val intent1 = Intent(instance, OCREditActivity::class.java)
                    intent1.putExtra("text", data.text)
                    intent1.putExtra("trans_Type", type)
                    // 666 is the request code matched in onActivityResult.
                    startActivityForResult(intent1, 666)
                }
            } catch (e: Exception) {
            }
        }
        view_type_button.setOnClickListener {
            Tracker.onClick(it)
            // Re-instantiating the pages applies the new flag. The label then names the mode the
            // next tap switches to.
            isBilingual = !isBilingual
            (contrast_viewpager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
            if (isBilingual) {
                view_type_button.setText(R.string.translation_ontly)
            } else {
                view_type_button.setText(R.string.view_bilingual)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or unrelated results are ignored.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            // The result is applied to the page at browsePosition, meaning the page that was open
            // when editing started. The change is saved, and the stored export path is cleared.
            ocrTransResultList[browsePosition].text = data?.getStringExtra("original_text")
            // A missing extra or a null intent writes null into the page.
            ocrTransResultList[browsePosition].trans = data?.getStringExtra("trans")
            ocrTransResultList[browsePosition].save()
            information?.imageTranslateData?.txtPath = ""
            information?.imageTranslateData?.save()
            (contrast_viewpager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
        }
    }
}
