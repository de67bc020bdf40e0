/*
 * Shows the source and target OCR language names and lets the user swap them or pick a new pair in
 * a popup. The pair lives in sourceLanguage and targetLanguage. A popup choice or a swap refreshes
 * both labels, passes getTransType() to the listener and saves the pair through LanguageManager.
 * While the translating flag is set, each tap shows a try-later toast and changes nothing. The
 * pair is first filled by loadDefaultLanguages or applyTransType, and neither of those notifies
 * the listener or saves anything.
 */
package com.evvabex.activity.ocr.view

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.model.SupportingLanguage
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView

import popup.LanguageDirectionPopup2

class PictureDirectionLayout(context: Context,attrs: AttributeSet) : ConstraintLayout(context,attrs) {
    private var onEventListener: OnTransTypeChangedListener? = null
    private var sourceLanguage: CLanguage? = null
    private var targetLanguage: CLanguage? = null
    /**
     * Set from outside through setTranslating; while true, the swap and both label clicks return
     * right after the toast.
     */
    private var translating = false

    /**
     * Each lazy view is looked up on first use in init, after inflation; the !! in the find
     * helpers throws if the layout lacks that id.
     */
    private val interactiveIv: ImageView by lazy {
        findInteractiveIv()
    }

    private val sourceLangTv: DrawableTextView by lazy {
        findSourceLangTv()
    }

    private val targetLangTv: DrawableTextView by lazy {
        findTargetLangTv()
    }

    interface OnTransTypeChangedListener{
        fun onTransTypeChanged(transType : String)
    }

    /**
     * A null language gives its label null text.
     */
    private fun updateLanguageTexts(){
        sourceLangTv.text = sourceLanguage?.language_name
        targetLangTv.text = targetLanguage?.language_name
    }

    private fun showLanguagePicker(fromSource : Boolean){
        try {
            // If the context is not an Activity, or either language is null at the !! below, the
            // exception is swallowed and no popup appears.
            val thisActivity : Activity = (context as Activity)
            val languageDirectionPopup2 = LanguageDirectionPopup2(thisActivity,2
            , object : LanguageDirectionPopup2.LanguagesSelectedListener { override fun onLanguagesSelected(sourceLanguage: CLanguage, targetLanguage: CLanguage) {
                // The fields are assigned before the listener runs, so getTransType() already
                // returns the new pair.
                this@PictureDirectionLayout.sourceLanguage = sourceLanguage
                this@PictureDirectionLayout.targetLanguage = targetLanguage

                updateLanguageTexts()
                onEventListener?.onTransTypeChanged(getTransType())

                LanguageManager.getInstance().setOcrLanguage(sourceLanguage, targetLanguage)
            } })
            languageDirectionPopup2.showWithLanguages(sourceLanguage!!, targetLanguage!!, fromSource)
        }
        catch (_ : Exception){

        }
    }

    private fun onSourceLangClick(view: View) {
        Tracker.onClick(view)
        if (translating){
            ToastUtils.showLongToastRes(context,R.string.photo_try_again_later)
            return
        }

        showLanguagePicker(true)
    }

    private fun onTargetLangClick(view: View) {
        Tracker.onClick(view)
        if (translating){
            ToastUtils.showLongToastRes(context,R.string.photo_try_again_later)
            return
        }

        showLanguagePicker(false)
    }

    /**
     * If one side is null, the swap still happens and the listener receives "" from
     * getTransType(), but nothing is saved.
     */
    private fun swapLanguages(view: View){
        Tracker.onClick(view)

        try {
            if (translating){
                ToastUtils.showLongToastRes(context,R.string.photo_try_again_later)
                return
            }

            val swapTemp : CLanguage? = sourceLanguage
            sourceLanguage = targetLanguage
            targetLanguage = swapTemp

            updateLanguageTexts()
            onEventListener?.onTransTypeChanged(getTransType())

            if (sourceLanguage != null && targetLanguage != null){
                    LanguageManager.getInstance().setOcrLanguage(sourceLanguage!!, targetLanguage!!)
            }
        }
        catch (exception : Exception){
            Logger.e(exception.message)
        }
    }

    private fun findSourceLangTv(): DrawableTextView{
        return findViewById<DrawableTextView>(R.id.source_lang_tv)!!
    }

    private fun findTargetLangTv(): DrawableTextView{
        return findViewById<DrawableTextView>(R.id.target_lang_tv)!!
    }

    private fun findInteractiveIv(): ImageView{
        return findViewById<ImageView>(R.id.interactive_iv)!!
    }

    /**
     * Index 0 is the source and index 1 the target; this method does not catch a list shorter than
     * two.
     */
    fun loadDefaultLanguages() {
        val savedOcrLanguages = LanguageManager.getInstance().savedOcrLanguages
        sourceLanguage = savedOcrLanguages[0]
        targetLanguage = savedOcrLanguages[1]

        updateLanguageTexts()
    }

    // transType has the form "<source code>2<target code>"
    fun applyTransType(transType: String?) {
        try {
            // For example "en2ja" splits into ["en", "ja"]. A null string or a missing second part
            // throws and falls back to the saved defaults; a code with no match keeps the previous
            // language.
            val splitArr: Array<String> = transType!!.split("2").toTypedArray()
            for (item in LanguageManager.getInstance().ocrLanguages as List<SupportingLanguage>) {
                if (TextUtils.equals(splitArr[0], item.language_code)) {
                    sourceLanguage = CLanguage(item)
                    break
                }
            }

            for (item in LanguageManager.getInstance().ocrLanguages as List<SupportingLanguage>) {
                if (TextUtils.equals(splitArr[1], item.language_code)) {
                    targetLanguage = CLanguage(item)
                    break
                }
            }

            updateLanguageTexts()
        }
        catch (exception : Exception){
            loadDefaultLanguages()
        }
    }

    /**
     * Inflating into this layout first is what lets the lazy lookups below find their ids.
     */
    init {
        LayoutInflater.from(getContext()).inflate(R.layout.ocr_trans_direction_layout, this)
        setBackgroundResource(R.drawable.ocr_direction_layout_bg)

        interactiveIv.setOnClickListener { view ->
            swapLanguages(view)
        }

        sourceLangTv.setOnClickListener { view ->
            onSourceLangClick(view)
        }

        targetLangTv.setOnClickListener { view ->
            onTargetLangClick(view)
        }
    }

    fun getSourceLanguage(): CLanguage? {
        return sourceLanguage
    }

    fun getTargetLanguage(): CLanguage? {
        return targetLanguage
    }

    /**
     * For example codes "en" and "ja" give "en2ja"; if either language is null the NPE is caught
     * and "" is returned.
     */
    fun getTransType(): String {
            try {
                return sourceLanguage!!.language_code + "2" + targetLanguage!!.language_code
            }
            catch (exception : Exception){
                return ""
            }
        }

    /**
     * The setters only store the value; labels are not refreshed and the listener is not called.
     */
    fun setSourceLanguage(sourceLanguage: CLanguage?) {
        this.sourceLanguage = sourceLanguage
    }

    fun getOnEventListener(): OnTransTypeChangedListener?{
        return onEventListener
    }

    fun setTranslating(translating: Boolean) {
        this.translating = translating
    }

    fun setTargetLanguage(targetLanguage: CLanguage?) {
        this.targetLanguage = targetLanguage
    }

    fun setOnEventListener(onEventListener: OnTransTypeChangedListener?) {
        this.onEventListener = onEventListener
    }
}
