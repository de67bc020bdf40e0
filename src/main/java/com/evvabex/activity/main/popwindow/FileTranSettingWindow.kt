/*
 * Shows a full-screen popup where the user reviews a chosen document, either a local file or a
 * URL, picks a source and target language, an optional translation mode and optional public and
 * private glossaries, and then confirms the translation. The caller passes the document to
 * setFileSource or setUrlSource, which fill the file fields and then show the window; all click
 * handlers are wired in init before that. Every language change goes through updateLanguageViews,
 * which resets transMode and decides whether the glossary rows are shown. Glossary choices come
 * back through the listener of the lazily created GlossaryPicker, and glossaryView tells it which
 * row was tapped. On confirmation a MyFile is built and handed to
 * FileSettingListener.onFileCreated, then the window closes and analytics events are sent.
 */
package com.evvabex.activity.main.popwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.GlossaryActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.model.MyFile
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.AppUtils
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.InformationFactory
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.TransDirectionButton

import java.util.Locale

import org.json.JSONObject

import popup.DialogHelper2
import popup.GlossaryPicker
import popup.LanguageDirectionPopup2
import popup.TransModePopup

/**
 * activity is used to inflate the layout, start other screens and host dialogs, and listener
 * receives the MyFile built when the user confirms.
 */
class FileTranSettingWindow(val activity: Activity, val listener: FileSettingListener) {
    /**
     * The currently chosen glossaries, where null means none. Both are cleared by
     * updateLanguageViews when the language pair has no glossary row.
     */
    private var publicGlossary: Glossary? = null
    private var privateGlossary: Glossary? = null
    private val rootView = LayoutInflater.from(activity).inflate(R.layout.doc_translation_popwindow, null)
    /**
     * Both dimensions are MATCH_PARENT, so the popup covers the whole screen, and showWindow adds
     * margins so the content stays clear of the system bars.
     */
    private val popupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    /**
     * filePath, fileName, fileType and fileSize are filled by setFileSource or setUrlSource before
     * showWindow runs, and fileSize holds text that is already formatted for display.
     */
    private var filePath = ""
    private var fileSize = ""
    private var fileName = ""
    private var fileType = ""
    /**
     * The starting pair comes from LanguageManager's languageMode1 and languageMode2, and only the
     * swap button, the language picker and nothing else change it afterwards.
     */
    private var sourceLanguage: CLanguage = LanguageManager.getInstance().languageMode1
    private var targetLanguage: CLanguage = LanguageManager.getInstance().languageMode2
    /**
     * An empty string means general mode; any non-empty value is labelled as academic and tracked
     * as "academic_model".
     */
    private var transMode = ""
    private var vipRequested = false
    /**
     * This is the glossary row tapped last. The picker listener compares it with the
     * public_glossary view to decide which glossary field receives a selection.
     */
    private var glossaryView: TextView? = null
    /**
     * This flag selects the submission path in the confirm handler: submitDocumentTranslation for
     * a URL, transDocument for a local file.
     */
    private var isUrl = false
    private var tipsDialog: AlertDialog? = null
    private var confirmDialog: AlertDialog? = null
    /**
     * The picker is lazy, so it is created and bound on the first glossary tap or VIP refresh, not
     * when the window is built.
     */
    private val glossaryPicker by lazy {
        createGlossaryPicker()
    }

    interface FileSettingListener {
        fun onFileCreated(myFile: MyFile)
    }
    init {
        popupWindow.isOutsideTouchable = true
        popupWindow.animationStyle = R.style.popup_anim
        // A background drawable, together with outside touch and focus, lets a tap outside the
        // content or the back key dismiss the PopupWindow.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isFocusable = true
        // Clipping is turned off only below Android 15, so the window may extend past the screen
        // bounds. The same version check gates the margin work in showWindow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            popupWindow.isClippingEnabled = false
        }
        // The value is not stored; only the access to instance happens here.
        GlossaryManager.instance
        // Fills the direction buttons, the mode label and the glossary area from the starting pair
        // before any user input.
        updateLanguageViews()
        // Any user can open the public picker, but non-VIP users also get vipRequested set.
        // masking_view is a dim overlay that the picker's onDismissed or onGlossarySelected hides
        // again.
        rootView.findViewById<View>(R.id.public_glossary).setOnClickListener {
            Tracker.onClick(it)
            glossaryView = rootView.findViewById(R.id.public_glossary)
            glossaryPicker.selectPublicGlossary(publicGlossary)
            rootView.findViewById<View>(R.id.masking_view).visibility=View.VISIBLE
            if (!UserManager.getInstance().isVip) {
                vipRequested = true
            }
        }
        // The private glossary needs VIP. Other users are sent to VIPCenterActivity, and
        // onVipStatusChanged can update the window after their status changes.
        rootView.findViewById<View>(R.id.private_glossary).setOnClickListener {
            Tracker.onClick(it)
            if (UserManager.getInstance().isVip) {
                glossaryView = rootView.findViewById(R.id.private_glossary)
                glossaryPicker.selectPrivateGlossary(privateGlossary)
                rootView.findViewById<View>(R.id.masking_view).visibility=View.VISIBLE
            } else {
                vipRequested = true
                activity.startActivity(Intent(activity, VIPCenterActivity::class.java))
                DataTrackingUtil.trackSimpleEvent("from_doc_trans_glossary_to_vippage")
            }
        }
        rootView.findViewById<View>(R.id.close).setOnClickListener {
            Tracker.onClick(it)
            popupWindow.dismiss()
        }
        // After the swap, updateLanguageViews resets the mode to general, and if the swapped pair
        // has no glossary support it also clears both glossaries.
        rootView.findViewById<View>(R.id.direction_change).setOnClickListener {
            Tracker.onClick(it)
            val language = sourceLanguage
            sourceLanguage = targetLanguage
            targetLanguage = language
            updateLanguageViews()
        }
        rootView.findViewById<TransDirectionButton>(R.id.language_original).applyState(false)
        rootView.findViewById<TransDirectionButton>(R.id.language_target).applyState(false)
        // The boolean tells showWithLanguages which side the picker opens on: true for the source
        // side, false for the target side.
        rootView.findViewById<View>(R.id.language_original).setOnClickListener {
            Tracker.onClick(it)
            showLanguagePicker(true)
        }
        rootView.findViewById<View>(R.id.language_target).setOnClickListener {
            Tracker.onClick(it)
            showLanguagePicker(false)
        }
        rootView.findViewById<DrawableTextView>(R.id.trans_mode).setOnClickListener {
            Tracker.onClick(it)
            // The direction key joins the two codes with "2", so English to Chinese gives "en2zh".
            // Only that key opens the mode popup; taps for any other pair do nothing, which
            // matches the arrow drawable shown only for en2zh.
            val direction = sourceLanguage.language_code + "2" + targetLanguage.language_code
            if (TextUtils.equals(direction, "en2zh")) {
                TransModePopup(activity, 0, object : TransModePopup.TransModeListener() {
                    override fun onModeSelected(select: String) {
                        transMode = select
                        if (TextUtils.isEmpty(transMode)) {
                            rootView.findViewById<DrawableTextView>(R.id.trans_mode).setText(R.string.file_trans_mode_general)
                        } else {
                            rootView.findViewById<DrawableTextView>(R.id.trans_mode).setText(R.string.file_trans_mode_academic)
                        }
                    }
                    override fun onPopupDismissed() {
                        rootView.findViewById<View>(R.id.masking_view).visibility=View.GONE
                    }
                }).show(transMode)
                // The overlay is shown after the mode popup opens, and that popup's
                // onPopupDismissed hides it.
                rootView.findViewById<View>(R.id.masking_view).visibility=View.VISIBLE
            }
        }
        // This only acts when a private glossary is selected. It opens GlossaryActivity for that
        // glossary, and the result returns to the host activity under request code 3002.
        rootView.findViewById<TextView>(R.id.look_selected_private_glossary).setOnClickListener {
            Tracker.onClick(it)
            privateGlossary?.also { glossary ->
                val intent = Intent(activity, GlossaryActivity::class.java)
                intent.putExtra("dict_name", glossary.name)
                intent.putExtra("dict_id", glossary.id)
                intent.putExtra("trans_type", glossary.trans_type)
                activity.startActivityForResult(intent, 3002)
            }
        }

        rootView.findViewById<View>(R.id.file_tips).setOnClickListener {
            Tracker.onClick(it)
            // The body joins the limit text and the tip text with "<br><br>" markup, and only the
            // positive button closes the dialog.
            tipsDialog = DialogHelper2.factory.createTipsDialog(activity,activity.getString(R.string.document_restrictions_description),activity.getString(R.string.file_tran_pop_limit_tip)+"<br><br>"+activity.getString(R.string.file_tran_pop_tip),
                object : DialogHelper2.DialogClickListener {
                    override fun onContentClick() {

                    }
                    override fun onNegativeClick() {

                    }
                    override fun onPositiveClick() {
                        tipsDialog?.dismiss()
                    }
                })
            tipsDialog?.window?.setBackgroundDrawableResource(R.drawable.white_card_bg_r12)
            tipsDialog?.show()
        }

        rootView.findViewById<TextView>(R.id.to_translate).setOnClickListener {
            Tracker.onClick(it)
            // The message puts "source-target" language names between the two confirm strings with
            // "<br>" breaks, for example "…<br>English-Chinese<br>…".
            confirmDialog= DialogHelper2.createAlertDialog(activity,activity.getString(R.string.file_translate_confirm1)+"<br>"+sourceLanguage.language_name+"-"+targetLanguage.language_name+"<br>"+activity.getString(R.string.file_translate_confirm2),
                object : DialogHelper2.DialogClickListener {
                    override fun onContentClick() {

                    }
                    override fun onNegativeClick() {
                        confirmDialog?.dismiss()
                    }
                    override fun onPositiveClick() {
                        confirmDialog?.dismiss()

                        // An empty string stands for no glossary. The public glossary contributes
                        // nameRequest and the private one contributes name, and both go to the
                        // translation call and to analytics.
                        val publicName = if (null == publicGlossary) "" else publicGlossary?.nameRequest
                        val privateName = if (null ==privateGlossary) "" else privateGlossary?.name
                        val transDirection = sourceLanguage.language_code + "2" + targetLanguage.language_code
                        val myFile : MyFile
                        // For a local file, transDocument returns the id used to build MyFile,
                        // which starts at progress 20. For a URL, InformationFactory builds the
                        // MyFile itself.
                        if (!isUrl) {
                            val fileId = EvvaBex.getInstance().transDocument(activity, Uri.parse(filePath), fileName, fileType, transDirection, privateName, publicName,transMode)
                            myFile = InformationFactory.createMyFile(fileId, filePath, transDirection, fileName, fileType, fileSize, privateName, publicGlossary, transMode)
                            myFile.progress = 20
                        } else {
                            myFile = InformationFactory.submitDocumentTranslation(activity, filePath, transDirection, fileName, fileType, fileSize, privateName, publicGlossary,transMode)
                        }
                        // The listener gets the file before the window is dismissed and before any
                        // analytics run.
                        listener.onFileCreated(myFile)
                        popupWindow.dismiss()

                        //点击确定按钮
                        try {
                            // This event is wrapped in a try, so a JSON error cannot stop the
                            // flow. The model name depends only on whether transMode is empty.
                            val paramsObject = JSONObject()
                            if (TextUtils.isEmpty(transMode)) {
                                paramsObject.put("name", "general_model")
                            } else {
                                paramsObject.put("name", "academic_model")
                            }
                            paramsObject.put("source", sourceLanguage.language_code)
                            paramsObject.put("target", targetLanguage.language_code)
                            DataTrackingUtil.trackEventObject("doc_trans_model", paramsObject)
                        } catch (e: Exception) {
                        }

                        //确定按钮点击完成
                        val glossaryParamsObject = JSONObject()
                        // Glossary names are reported as empty strings when none is chosen, so
                        // both keys are always present in the event.
                        if (!TextUtils.isEmpty(publicName)) {
                            glossaryParamsObject.put("selected_pub_glossary", publicName)
                        } else {
                            glossaryParamsObject.put("selected_pub_glossary", "")
                        }

                        if (!TextUtils.isEmpty(privateName)) {
                            glossaryParamsObject.put("selected_person_glossary", privateName)
                        } else {
                            glossaryParamsObject.put("selected_person_glossary", "")
                        }
                        DataTrackingUtil.trackEventObject("click_glossary_doc_trans_confrim", glossaryParamsObject)

                        // Closes the restrictions dialog too in case it is still open behind the
                        // confirm dialog.
                        tipsDialog?.dismiss()

                    }
                })
            confirmDialog?.window?.setBackgroundDrawableResource(R.drawable.white_card_bg_r12)
            confirmDialog?.show()
        }
    }

    /**
     * Fills the file header, shows the VIP hints for non-VIP users, sets the margins and shows the
     * popup. Any exception inside is caught and ignored, in which case the window is not shown.
     */
    private fun showWindow() {
        try {
            rootView.findViewById<ImageView>(R.id.file_im).setImageResource(AppUtils.getBigFileIconRes(fileType))
            rootView.findViewById<TextView>(R.id.file_title).text = fileName + "." + fileType
            rootView.findViewById<TextView>(R.id.file_size).text = fileSize
            if (!UserManager.getInstance().isVip) {
                rootView.findViewById<View>(R.id.go_vip1).visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.go_vip2).visibility = View.VISIBLE
            }
            // The cast requires the setting layout's parent to be a FrameLayout. The top margin
            // equals the status bar height so the content starts below it.
            val relativeParams = rootView.findViewById<ConstraintLayout>(R.id.file_trans_setting_layout).layoutParams as FrameLayout.LayoutParams
            relativeParams.topMargin = ScreenUtils.getStatusBarHeight(activity)
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    if (sdkInt > Build.VERSION_CODES.P) {
                        // Above Android 9 and below 15, the gap is the real height minus the
                        // usable height plus the status bar. For example, 2400 − (2232 + 72) = 96
                        // px, which is above 10 dp (30 px at density 3), so the bottom margin
                        // becomes 96. On Android 9 and below the status bar is not subtracted.
                        val dif = ScreenUtils.getRealScreenHeight(activity) - (ScreenUtils.getScreenHeight(activity) + ScreenUtils.getStatusBarHeight(activity))
                        if (dif > DensityUtils.dpToPx(activity, 10F)) {
                            relativeParams.bottomMargin = dif
                        }
                    } else {
                        val dif = ScreenUtils.getRealScreenHeight(activity) - (ScreenUtils.getScreenHeight(activity) )
                        if (dif > DensityUtils.dpToPx(activity, 10F)) {
                            relativeParams.bottomMargin = dif
                        }
                    }
            }
            rootView.findViewById<ConstraintLayout>(R.id.file_trans_setting_layout).layoutParams = relativeParams
            // Checked just before showing, because attaching a popup to a finishing or destroyed
            // activity's window fails.
            if (activity.isFinishing||activity.isDestroyed) {
                return
            }
            popupWindow.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
            if (sdkInt < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                StatusBarUtil.setLightNavigationBarIcons(activity)
            }
        } catch (_: Exception) {

        }
    }


    /**
     * Every path resets transMode to "" and the label to general, so any language change drops
     * academic mode. The when block shows glossaries for zh2en, en2zh, ja2zh, ko2zh and zh2ja, and
     * gives only en2zh the arrow drawable.
     */
    private fun updateLanguageViews() {
        val transDirection = sourceLanguage.language_code + "2" + targetLanguage.language_code
        rootView.findViewById<TransDirectionButton>(R.id.language_original).setCLanguage(sourceLanguage)
        rootView.findViewById<TransDirectionButton>(R.id.language_target).setCLanguage(targetLanguage)
        transMode=""
        rootView.findViewById<DrawableTextView>(R.id.trans_mode).setText(R.string.file_trans_mode_general)
        when (transDirection) {
            "zh2en" -> {
                rootView.findViewById<ConstraintLayout>(R.id.glossary_layout).visibility = View.VISIBLE
                rootView.findViewById<DrawableTextView>(R.id.trans_mode).setRightDrawable(null)
            }
            "en2zh" -> {
                rootView.findViewById<ConstraintLayout>(R.id.glossary_layout).visibility = View.VISIBLE
                rootView.findViewById<DrawableTextView>(R.id.trans_mode).setRightDrawable(R.drawable.more_dark_gray)
            }
            "ja2zh", "ko2zh", "zh2ja" -> {
                rootView.findViewById<DrawableTextView>(R.id.trans_mode).setRightDrawable(null)
                rootView.findViewById<ConstraintLayout>(R.id.glossary_layout).visibility = View.VISIBLE
            }
            else -> {
                rootView.findViewById<DrawableTextView>(R.id.trans_mode).setRightDrawable(null)
                rootView.findViewById<ConstraintLayout>(R.id.glossary_layout).visibility = View.GONE
                publicGlossary = null
                privateGlossary = null
                rootView.findViewById<TextView>(R.id.public_glossary).setTextColor(Color.parseColor("#5D615F"))
                rootView.findViewById<TextView>(R.id.public_glossary).setText(R.string.public_glossary)
                rootView.findViewById<TextView>(R.id.private_glossary).setTextColor(Color.parseColor("#5D615F"))
                rootView.findViewById<TextView>(R.id.private_glossary).setText(R.string.personal_glossary)
                rootView.findViewById<TextView>(R.id.look_selected_private_glossary).visibility=View.GONE
            }
        }
    }

    private fun showLanguagePicker(source: Boolean) {
        // The callback replaces both languages together and then refreshes the views through
        // updateLanguageViews.
        val popup = LanguageDirectionPopup2(activity, 1, object : LanguageDirectionPopup2.LanguagesSelectedListener {
            override fun onLanguagesSelected(from: CLanguage, to: CLanguage) {
                sourceLanguage = from
                targetLanguage = to
                updateLanguageViews()
            }
        })
        popup.showWithLanguages(sourceLanguage, targetLanguage, source)
    }

    /**
     * Acts only while the window is showing and the user is now VIP. It refreshes the picker and
     * hides the VIP hints, and if the public row was the last one tapped it reopens the public
     * picker.
     */
    fun onVipStatusChanged() {
        if (popupWindow.isShowing&&UserManager.getInstance().isVip) {
            glossaryPicker.refresh()
            rootView.findViewById<View>(R.id.go_vip1).visibility = View.GONE
            rootView.findViewById<View>(R.id.go_vip2).visibility = View.GONE
            if (glossaryView == rootView.findViewById<View>(R.id.public_glossary)) {
                glossaryPicker.selectPublicGlossary(publicGlossary)
                rootView.findViewById<View>(R.id.masking_view).visibility=View.VISIBLE
            }
        }
    }

    private fun createGlossaryPicker(): GlossaryPicker {
        val picker = GlossaryPicker(activity, 1, object : GlossaryPicker.Listener() {


            // If the selected private glossary's name no longer appears in userGlossaries, for
            // example after it was deleted, the selection and its label are reset. The overlay is
            // hidden in every case.
            override fun onDismissed(changed: Boolean) {
                super.onDismissed(changed)
                if (privateGlossary != null) {
                    var delete = true
                    for (glossary in GlossaryManager.instance.userGlossaries) {
                        if (TextUtils.equals(glossary.name, privateGlossary?.name)) {
                            delete = false
                            break
                        }
                    }
                    if (delete) {
                        privateGlossary = null
                        rootView.findViewById<DrawableTextView>(R.id.private_glossary).setTextColor(Color.parseColor("#5D615F"))
                        rootView.findViewById<DrawableTextView>(R.id.private_glossary).setText(R.string.personal_glossary)
                    }
                }
                rootView.findViewById<View>(R.id.masking_view).visibility=View.GONE
            }

            // glossaryView decides which field is set. A null glossary clears that row; otherwise
            // the label shows name1, and the link for viewing the glossary appears only for the
            // private row.
            override fun onGlossarySelected(glossary: Glossary?) {
                if (glossaryView == rootView.findViewById<View>(R.id.public_glossary)) {
                    publicGlossary = glossary
                } else {
                    privateGlossary = glossary
                }
                if (glossary != null) {
                    glossaryView?.setTextColor(Color.parseColor("#333333"))
                    glossaryView?.setText(glossary.name1)
                    if (glossaryView == rootView.findViewById<View>(R.id.private_glossary)) {
                        rootView.findViewById<TextView>(R.id.look_selected_private_glossary).visibility=View.VISIBLE
                    }
                } else {
                    glossaryView?.setTextColor(Color.parseColor("#5D615F"))
                    if (glossaryView == rootView.findViewById<View>(R.id.public_glossary)) {
                        glossaryView?.setText(R.string.public_glossary)
                    } else {
                        glossaryView?.setText(R.string.personal_glossary)
                        rootView.findViewById<TextView>(R.id.look_selected_private_glossary).visibility=View.GONE
                    }
                }
                rootView.findViewById<View>(R.id.masking_view).visibility=View.GONE
            }
        })
        // bind runs once, at lazy creation, before the picker is first used.
        picker.bind()
        return picker
    }

    fun setUrlSource(url: String, fileSize: String) {
        // This marks the source as a URL so the confirm handler uses submitDocumentTranslation.
        isUrl = true
        this.filePath = url
        // The query string is dropped, the name is taken after the last '/', and the type is
        // everything after the last '.'. For example, ".../a.b.pdf" gives the name "a.b" and the
        // type "pdf". If there is no '.', lastIndexOf returns -1, so the name substring(0, -1) throws.
        val fileNameStr = url.substringBefore('?').substringAfterLast('/')
        val splitIndex = fileNameStr.lastIndexOf(".")
        this.fileName = fileNameStr.substring(0, splitIndex)
        this.fileType = fileNameStr.substring(splitIndex + 1, fileNameStr.length).lowercase(Locale.getDefault())
        this.fileSize = fileSize
        showWindow()
    }

    /**
     * The array holds the name at index 0, the type at index 1 and the byte count as a decimal
     * string at index 2. toLong throws if that count is not numeric.
     */
    fun setFileSource(filePath: String, fileNameTypeSize: Array<String>) {
        this.filePath = filePath
        fileName = fileNameTypeSize[0]
        fileType = fileNameTypeSize[1]
        fileSize = KeyboardUtils2.formatFileSize(fileNameTypeSize[2].toLong())
        showWindow()
    }
    /**
     * Reloads the picker, then looks up the selected private glossary in userGlossaries by id and
     * replaces it with the fresh object so its label shows the current name. If no id matches, the
     * old selection stays unchanged.
     */
    fun refreshPrivateGlossary() {
        glossaryPicker.reload()
        privateGlossary?.let {
            for (glossary in GlossaryManager.instance.userGlossaries) {
                if (TextUtils.equals(glossary.id, privateGlossary?.id)) {
                    privateGlossary=glossary
                    val tv = rootView.findViewById<DrawableTextView>(R.id.private_glossary)
                    tv.text = privateGlossary?.name
                    break
                }
            }
        }
    }
}
