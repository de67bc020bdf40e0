package com.evvabex.activity.popupwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.evvabex.activity.R
import com.evvabex.activity.activity.TranslationFeedbackActivity

/**
 * The page script's report of a translation error: its title and tips, and a way to send feedback
 * on the page's translation.
 */
class WebErrorFeedbackWindow(private val activity: Activity) {

    fun show(title: String?, tips: String?, url: String?) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(tips)
            .setPositiveButton(R.string.web_error_feedback) { _, _ ->
                val intent = Intent(activity, TranslationFeedbackActivity::class.java)
                intent.putExtra("source", url)
                activity.startActivity(intent)
            }
            .setNegativeButton(R.string.web_translation_edit_cancel, null)
            .show()
    }
}
