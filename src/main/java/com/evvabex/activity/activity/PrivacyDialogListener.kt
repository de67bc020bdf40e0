/*
 * Handles the privacy dialog shown before a platform login. Accepting only closes the dialog and
 * ticks the box, so the user has to pick the platform again.
 */
package com.evvabex.activity.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import com.evvabex.activity.R
import app.network.ApiUrls
import kotlin.jvm.internal.Ref
import popup.DialogHelper2

/**
 * 隐私对话框点击监听 - 顶级类
 */
internal class PrivacyDialogListener(
    private val holder: Ref.ObjectRef<Dialog?>,
    private val activity: LoginWindowActivity
) : DialogHelper2.DialogClickListener {

    override fun onNegativeClick() {
        if (holder.element != null) {
            (holder.element as AlertDialog?)?.dismiss()
        }
    }

    /**
     * Does nothing if the holder is still empty.
     */
    override fun onPositiveClick() {
        if (holder.element != null) {
            (holder.element as AlertDialog?)?.dismiss()
            activity.privacyCheck!!.setChecked(true)
        }
    }

    override fun onContentClick() {
        val intent =
            Intent(activity, CommonWebActivity::class.java)
        // Uses the fixed userPrivacyUrl, not the language-specific URL used by the phone dialog.
        intent.putExtra("webview_url", ApiUrls.userPrivacyUrl)
        intent.putExtra(
            "webview_title",
            activity.getString(R.string.privacy_clause_title)
        )
        activity.startActivity(intent)
    }
}
