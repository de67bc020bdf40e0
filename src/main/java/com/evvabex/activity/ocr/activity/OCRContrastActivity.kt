/*
 * Shows the OCR results of one saved record as swipeable pages of original and translated text,
 * with a thumbnail strip when there are several pages. onCreate loads the record and its page rows
 * from the database by the id in the intent, then initView wires the pager, strip and buttons.
 * currentPage is shared by the strip highlight, the pager, editing and the edit result. bilingual
 * is read each time a page is filled, and pages are refilled through notifyDataSetChanged after a
 * mode toggle or an edit. Export writes the pages to a text file, reuses that file while its saved
 * path still exists, and shares it.
 */
package com.evvabex.activity.ocr.activity

import app.adapter.OcrResultAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.fragment.TextContrastFragment
import com.evvabex.activity.model.Information
import com.evvabex.activity.model.OCRTransResultData
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.CommonToolbar
import com.evvabex.activity.view.DrawableTextView
import com.umeng.analytics.MobclickAgent
import org.litepal.crud.DataSupport
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date

class OCRContrastActivity : BaseActivity() {

    private val picturesList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.pictures_list) }

    private val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.contrast_viewpager) }

    private val titleBar: CommonToolbar by lazy { findViewById<CommonToolbar>(R.id.title_bar) }

    private val transActionBar: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.trans_action_bar) }

    private val exportButton: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.export_document) }

    private val editButton: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.edit_button) }

    private val viewTypeButton: TextView by lazy { findViewById<TextView>(R.id.view_type_button) }

    private val pictureTransLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.picture_trans_layout) }

    /**
     * Holds only OCRTransResultData rows, and every reader casts back to that type; list order is
     * the page order used by the pager, the strip and export.
     */
    private var results = ArrayList<Any>()
    /**
     * Index of the page on screen, kept in step with the pager by onPageSelected and read by
     * editing and by onActivityResult.
     */
    private var currentPage = 0
    /**
     * Translation type passed in by the caller; stays empty if loading fails.
     */
    private var transType = ""
    private var information: Information? = null
    /**
     * The activity itself, used as the context inside listeners and export.
     */
    val instance: OCRContrastActivity by lazy { this }
    /**
     * Flipped by the view type button and passed to every page's setContent.
     */
    private var bilingual = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ocr_text_contrast)

        window.setBackgroundDrawableResource(R.color.black_background)
        StatusBarUtil.setTranslucentStatusBar(this)
        // Both queries match rows whose time column equals the intent id. Any exception skips the
        // later assignments, for example leaving results empty and transType empty, and the screen
        // is still built.
        try {
            val id = intent.getStringExtra("information_id")
            information = DataSupport.where("time = ?", id).find(Information::class.java, true)[0]
            results.addAll(DataSupport.where("time = ?", id.toString()).find(OCRTransResultData::class.java, false))
            transType = intent.getStringExtra("trans_Type")!!
        } catch (e: Exception) {
        }
        initView()
    }

    private fun initView() {
        // The thumbnail strip is only set up and shown for two or more pages; with one page it
        // keeps its layout state.
        if (results.size > 0 && results.size > 1) {
            picturesList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            picturesList.adapter = OcrResultAdapter(this, results as ArrayList<OCRTransResultData>,
                object : OcrResultAdapter.OcrItemClickListener {
                    // Clears the old highlight and moves the pager; the pager's onPageSelected
                    // then highlights the new thumbnail.
                    override fun onItemSelected(position: Int) {
                        if (currentPage != position) {
                            val oldView = picturesList.findViewHolderForAdapterPosition(currentPage)
                            oldView?.itemView?.background = null
                            currentPage = position
                            viewPager.currentItem = position
                        }
                    }
                })
            picturesList.visibility = View.VISIBLE
        }
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = results.size

            override fun getItem(position: Int): Fragment {
                return TextContrastFragment()
            }

            // Returning POSITION_NONE makes notifyDataSetChanged treat every page as changed, so
            // open pages go back through instantiateItem and get fresh content.
            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }

            // The base class returns an existing fragment for this position if it has one and only
            // calls getItem otherwise, so this setContent call is what pushes the current text,
            // translation, error and bilingual flag into both new and reused pages.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val fragment = super.instantiateItem(container, position) as TextContrastFragment
                fragment.setContent(
                    (results[position] as OCRTransResultData).text,
                    (results[position] as OCRTransResultData).trans,
                    (results[position] as OCRTransResultData).error,
                    bilingual
                )
                return fragment
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // findViewHolderForAdapterPosition gives null for thumbnails that are not laid out,
            // including when the strip was never set up, so those are skipped.
            override fun onPageSelected(position: Int) {
                val oldView = picturesList.findViewHolderForAdapterPosition(currentPage)
                oldView?.itemView?.background = null
                currentPage = position
                val newView = picturesList.findViewHolderForAdapterPosition(currentPage)
                newView?.itemView?.setBackgroundResource(R.color.medium_grey_background)
            }

        })
        titleBar.setOnEventListener(object : CommonToolbar.ToolbarListener() {
            override fun onLeftClick(view: View?) {
                super.onLeftClick(view)
                finish()
            }
        })

        exportButton.setOnClickListener { onExportClick(it) }
        editButton.setOnClickListener { onEditClick(it) }
        viewTypeButton.setOnClickListener { onBilingualClick(it) }
    }

    private fun onExportClick(view: View) {
        Tracker.onClick(view)
        try {
            // A file from an earlier export is shared again unchanged while its path is recorded
            // and the file still exists.
            val txtPath = information?.imageTranslateData?.txtPath
            if (!TextUtils.isEmpty(txtPath)) {
                val file = File(txtPath)
                if (file.exists()) {
                    KeyboardUtils2.shareAsText(instance, file)
                    return
                }
            }
            val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")  //设置时间格式
            // The name carries the time to the second, so exports made in different seconds get
            // different files.
            val fileName = getString(R.string.ocr_file_title) + "_" + simpleDateFormat.format(Date()) + ".txt"
            val storageDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val file = File(storageDir, fileName)
            file.createNewFile()
            val stringBuilder = StringBuilder()
            // Single page: each original line is followed by the translation line at the same
            // index and then a line of two spaces; original lines beyond the translation count
            // stand alone. For example, text "A\nB" with trans "a" gives "A\na\n  \nB\n".
            if (results.size == 1) {
                val original = (results[0] as OCRTransResultData).text.split("\n")
                val trans = (results[0] as OCRTransResultData).trans.split("\n")
                for (index in original.indices) {
                    stringBuilder.append(original[index]).append("\n")
                    if (index < trans.size) {
                        stringBuilder.append(trans[index]).append("\n").append("  ").append("\n")
                    }
                }
            } else {
                // Several pages: only pages with error 0 are written, each headed by its 1-based
                // page number, so skipped pages leave gaps in the numbering.
                for (position in results.indices) {
                    if ((results[position] as OCRTransResultData).error == 0) {
                        stringBuilder.append(String.format(getString(R.string.page_number), position + 1)).append("\n").append("  ").append("\n")
                        val orig = (results[position] as OCRTransResultData).text.split("\n")
                        val translated = (results[position] as OCRTransResultData).trans.split("\n")
                        for (index in orig.indices) {
                            stringBuilder.append(orig[index]).append("\n")
                            if (index < translated.size) {
                                stringBuilder.append(translated[index]).append("\n").append("  ").append("\n")
                            }
                        }
                        stringBuilder.append("\n")
                    }
                }
            }
            try {
                val outPutStream = RandomAccessFile(file, "rwd")
                // Seeking to the current length appends, so if a file with the same name already
                // exists the new text goes after its content.
                outPutStream.seek(file.length())
                outPutStream.write(stringBuilder.toString().toByteArray(Charsets.UTF_8))
                outPutStream.close()
                KeyboardUtils2.shareAsText(instance, file)
                // The path is recorded only after the write and the share call succeed, so the
                // next export can reuse the file.
                information?.imageTranslateData?.txtPath = file.path
                information?.imageTranslateData?.save()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Sent even when the inner write failed, since that failure is caught above.
            MobclickAgent.onEvent(instance, "ocr_contrast_share_txt")
        } catch (exception: Exception) {

        }
    }

    private fun onEditClick(view: View) {
        Tracker.onClick(view)
        try {
            val result = results[currentPage] as OCRTransResultData
            // Pages with a negative error cannot be edited; pages with a positive error still can.
            if (result.error < 0) {
                ToastUtils.showLongToastRes(instance, R.string.ocr_error_unable_edit)
                return
            }

            // Auto types are resolved per page from its detected language: en_zh_auto with
            // language "en-US" gives "en2zh", and any other language gives "zh2en"; types that are
            // not auto pass through unchanged.
            var translation = transType
            if (transType == "en_zh_auto") {
                translation = if (result.language.startsWith("en")) "en2zh" else "zh2en"
            } else if (transType == "ja_zh_auto") {
                translation = if (result.language.startsWith("ja")) "ja2zh" else "zh2ja"
            }

            val intent = Intent(this, OCREditActivity::class.java)
            intent.putExtra("text", result.text)
            intent.putExtra("trans_Type", translation)
            // Request code 666 is the code onActivityResult checks.
            startActivityForResult(intent, 666)
        } catch (exception: Exception) {

        }
    }

    private fun onBilingualClick(view: View) {
        Tracker.onClick(view)
        // Flipping the flag alone changes nothing on screen; notifyDataSetChanged makes the pager
        // run instantiateItem again, which passes the new flag.
        bilingual = !bilingual
        (viewPager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
        // The label names the mode a tap would switch to, not the current one.
        if (bilingual) viewTypeButton.setText(R.string.translation_ontly) else viewTypeButton.setText(R.string.view_bilingual)
    }

    /**
     * The edited text is applied to the page at currentPage when the editor returns; any other
     * request or result code leaves the data untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The entry for the current page is updated and saved, the earlier export path is
        // dropped so the next export writes the edited text, then the pages are rebuilt.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            (results[currentPage] as OCRTransResultData).text = data?.getStringExtra("original_text")
            (results[currentPage] as OCRTransResultData).trans = data?.getStringExtra("trans")
            (results[currentPage] as OCRTransResultData).save()
            information?.imageTranslateData?.txtPath = ""
            information?.imageTranslateData?.save()
            (viewPager.adapter as FragmentPagerAdapter).notifyDataSetChanged()
        }
    }
}
