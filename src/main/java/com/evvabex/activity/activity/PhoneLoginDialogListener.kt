/*
 * Handles the buttons of the privacy dialog shown before phone-code or password login. Cancel
 * closes the dialog, accept ticks the box and continues the login, and the text link opens the
 * privacy page.
 */
package com.evvabex.activity.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import com.evvabex.activity.R
import com.evvabex.activity.utils.KeyboardUtils2
import app.network.ApiUrls
import kotlin.jvm.internal.Ref
import popup.DialogHelper2

internal class PhoneLoginDialogListener(
    private val holder: Ref.ObjectRef<Dialog?>,
    private val activity: LoginWindowActivity
) : DialogHelper2.DialogClickListener {
    /**
     * Only closes the dialog. The box stays unticked, so the login is not sent.
     */
    override fun onNegativeClick() {
        if (holder.element != null) {
            (holder.element as AlertDialog?)?.dismiss()
        }
    }

    /**
     * In SMS mode it submits straight away. In password mode it goes directly to captcha
     * validation, whose onValidate reads the password inputs.
     */
    override fun onPositiveClick() {
        if (holder.element != null) {
            (holder.element as AlertDialog?)?.dismiss()
            activity.privacyCheck!!.setChecked(true)
            if (activity.phoneMode) {
                activity.submitPhoneLogin()
            } else {
                activity.initCaptcha()
                activity.captcha?.validate()
            }
        }
    }

    /**
     * Opens the privacy page in the current language, the same URL the activity's clause link
     * uses.
     */
    override fun onContentClick() {
        val intent =
            Intent(activity, CommonWebActivity::class.java)
        intent.putExtra(
            "webview_url",
            ApiUrls.getPrivacyUrl(KeyboardUtils2.getLanguageConstant(activity))
        )
        intent.putExtra(
            "webview_title",
            activity.getString(R.string.privacy_clause_title)
        )
        activity.startActivity(intent)
    }
}
