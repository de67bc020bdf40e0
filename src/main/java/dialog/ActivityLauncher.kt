/*
 * launch runs synchronously inside the constructor, or is silently dropped when the activity is
 * finishing or destroyed.
 */
package dialog

import android.app.Activity

/** Starts a screen from a web page callback, only while the page's activity is still shown. */
class ActivityLauncher(activity: Activity, launch: () -> Unit) {
    init {
        if (!activity.isFinishing && !activity.isDestroyed) {
            launch()
        }
    }
}
