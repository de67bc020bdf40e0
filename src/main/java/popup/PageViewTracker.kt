/*
 * Each construction sends one "page_view" event with the given name under "page"; nothing is
 * stored.
 */
package popup

import android.content.Context
import com.evvabex.activity.utils.DataTrackingUtil

/** Records one view of a page (e.g. "user_center") when made. */
class PageViewTracker(context: Context, page: String) {
    init {
        DataTrackingUtil.trackEvent("page_view", "page", page)
    }
}
