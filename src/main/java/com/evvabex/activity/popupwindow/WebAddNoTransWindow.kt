/*
 * A dialog fragment that asks for a site to exclude from translation. The positive button
 * normalises the typed address and saves it as a WebNoTrans row, then passes the saved row to the
 * listener. newInstance is the only place the listener is attached, so windows must be created
 * through it. Blank input closes the dialog without saving.
 */
package com.evvabex.activity.popupwindow

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.evvabex.activity.R
import com.evvabex.activity.model.WebNoTrans

/**
 * Asks for a site the browser must not translate and stores it (LitePal WebNoTrans, the address
 * in lower case without its scheme), then tells the listener.
 */
class WebAddNoTransWindow : DialogFragment() {

    interface OnUrlAddedListener {
        fun onUrlAdded(webNoTrans: WebNoTrans)
    }

    /**
     * Held only in this field, not in fragment arguments; a dialog the fragment manager rebuilds
     * after recreation has no listener, and the ?. call then skips the notification.
     */
    private var listener: OnUrlAddedListener? = null

    companion object {
        @JvmStatic
        fun newInstance(activity: FragmentActivity, listener: OnUrlAddedListener): WebAddNoTransWindow {
            val window = WebAddNoTransWindow()
            window.listener = listener
            return window
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext())
        // The URI input variation gives a keyboard suited to addresses; it does not validate what
        // is typed.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        editText.setHint(R.string.web_no_trans_add_hint)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.web_no_trans_add_title)
            .setView(editText)
            .setPositiveButton(R.string.web_translation_edit_confirm) { _, _ ->
                val url = editText.text.toString().trim().lowercase()
                    .replace("http://", "").replace("https://", "")
                if (url.isNotEmpty()) {
                    val webNoTrans = WebNoTrans()
                    webNoTrans.url = url
                    // Saved before the listener runs, so the row passed on has already been
                    // written by LitePal.
                    webNoTrans.save()
                    listener?.onUrlAdded(webNoTrans)
                }
            }
            .setNegativeButton(R.string.web_translation_edit_cancel, null)
            .create()
    }
}
