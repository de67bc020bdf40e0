package presenter

import android.app.Activity
import android.view.View

/** Presenter of the main screen: holds the activity and its page view. */
class MainPresenter(val activity: Activity, val view: View)
