/*
 * The dialog is built and shown inside the constructor; each button calls exactly one listener
 * method, and the dialog then closes.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import com.evvabex.activity.R
import com.evvabex.activity.model.WebWorkBean

/**
 * The result of saving a work offline: how many chapters were saved, with save (again), open the
 * offline list, and continue reading.
 */
class SaveOfflineDialog(activity: Activity, bean: WebWorkBean, listener: Listener) {

    interface Listener {
        fun onSave()

        fun onOpenList()

        fun onContinue()
    }

    init {
        // Only chapters whose successOffline is set are counted. With 3 of 10 saved, the message
        // ends in " 3/10"; with no chapters it reads " 0/0".
        val saved = bean.chapters.count { it.successOffline }
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.web_offline_saved) + " " + saved + "/" + bean.chapters.size)
            .setPositiveButton(R.string.web_offline_save) { _, _ -> listener.onSave() }
            .setNegativeButton(R.string.web_offline_continue) { _, _ -> listener.onContinue() }
            .setNeutralButton(R.string.web_offline_open_list) { _, _ -> listener.onOpenList() }
            .show()
    }
}
