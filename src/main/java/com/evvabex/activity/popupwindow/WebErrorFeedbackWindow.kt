/*
 * Shows a plain dialog with a sentence as its title and its translation as the message. The
 * feedback button opens TranslationFeedbackActivity with those texts and the language pair as
 * extras. Nothing is kept between calls, so each show builds a new dialog.
 */
package com.evvabex.activity.popupwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.evvabex.activity.R
import com.evvabex.activity.activity.TranslationFeedbackActivity

/**
 * The page script's report of a translation error: the sentence and the translation the page
 * shows for it, and a way to send feedback on that translation (with the page's language pair).
 */
class WebErrorFeedbackWindow(private val activity: Activity) {

    fun show(text: String?, translation: String?, url: String?, transType: String?) {
        // Building a dialog on a finishing or destroyed activity fails when the window is
        // attached, so such calls are dropped silently.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(text)
            .setMessage(translation)
            .setPositiveButton(R.string.web_error_feedback) { _, _ ->
                val intent = Intent(activity, TranslationFeedbackActivity::class.java)
                // When no sentence text came with the report, the page url is sent as the source
                // instead.
                intent.putExtra("source", text ?: url)
                intent.putExtra("translation", translation)
                intent.putExtra("transType", transType)
                activity.startActivity(intent)
            }
            .setNegativeButton(R.string.web_translation_edit_cancel, null)
            .show()
    }
}
