/*
 * Builds the app's main screen: a four-page ViewPager with a bottom tab bar, plus an optional
 * landscape dialogue overlay and a dialogue translation window, all held in one ConstraintLayout.
 * The page order is fixed at construction from AppInitializer.homePosition, and tab clicks, page
 * selection and onStart all rely on that order. The view registers itself as the EvvaBex
 * interpreter listener. Speech, text, news, status and error callbacks are sent to the landscape
 * overlay while it is visible and to the vertical dialogue view otherwise, and most view updates
 * are posted to the UI thread. TranslationHistory is the shared list store: items are added to it
 * first and then pushed to the views by position. The hosting MainActivity must forward lifecycle,
 * back, permission and activity-result calls to the matching methods here.
 */
package com.evvabex.activity.main.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.DocumentTranslateActivity
import com.evvabex.activity.activity.MyFileTranslationActivity
import com.evvabex.activity.activity.TranslationStyleActivity
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.Listener.InterpreterListener
import com.evvabex.activity.interpreter.entity.CError
import com.evvabex.activity.interpreter.entity.CServiceStatus
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.session.SessionWords
import com.evvabex.activity.interpreter.session.TextWords
import com.evvabex.activity.interpreter.session.WebLink
import com.evvabex.activity.main.MainActivity
import com.evvabex.activity.model.Information
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.AppUtils
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.InformationFactory
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.TbsReaderEngine
import com.evvabex.activity.utils.TranslationHistory
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.MainViewpager
import androidx.core.content.ContextCompat
import app.core.AppInitializer
import app.dialogue.DialogueTranslationWindow
import app.dialogue.PhoneticTranslationWindow
import app.solmetia.PortalView
import app.solmetia.UserCenterView
import org.json.JSONObject
import popup.PermissionTipPopup

/**
 * Registers itself as a layout-change listener in setupInterpreter so that it can track the soft
 * keyboard through the measure view's height.
 */
class MainActivityView(context: Context) : ConstraintLayout(context), View.OnLayoutChangeListener {
    /**
     * The context must be a MainActivity; any other context makes this cast throw during
     * construction.
     */
    private val activity: MainActivity = context as MainActivity
    private val screenHeight: Int = ScreenUtils.getScreenHeight(context)
    /**
     * Keyboard threshold: a third of the screen height minus 20dp. For example, a 2400px screen at
     * density 3 gives 800 - 60 = 740, so the keyboard counts as shown once the measure view is
     * shorter than 2400 - 740 = 1660px.
     */
    private val measureThreshold: Int = screenHeight / 3 - DensityUtils.dp(context, 20f)
    /**
     * Set in onPause and cleared in onResume; while true, network-disabled errors show no tip.
     */
    private var paused: Boolean = false
    /**
     * Last recognition mode reported by the interpreter. The UI is updated only when the value
     * changes, and scheduleRefresh resyncs it from EvvaBex after landscape closes.
     */
    private var interpreterMode: Int = 2
    private val mainViewTv: DrawableTextView by lazy { findViewById(R.id.main_view_tv) }
    private val webViewTv: DrawableTextView by lazy { findViewById(R.id.web_view_tv) }
    private val bottomTabBg: View by lazy { findViewById(R.id.bottom_tab_bg) }
    private val mainMoreTv: DrawableTextView by lazy { findViewById(R.id.main_more_tv) }
    /**
     * The pages are created eagerly so that the lazy pages array and the listeners wired in init
     * can reference them.
     */
    private val moreFunctionView: MoreFunctionView = MoreFunctionView(context)
    private val mainUserTv: DrawableTextView by lazy { findViewById(R.id.main_user_tv) }
    private val bottomGroup: Group by lazy { findViewById(R.id.bottom_group) }
    private val mainViewpager: MainViewpager by lazy { findViewById(R.id.main_viewpager) }
    private val measureView: View by lazy { findViewById(R.id.measure_view) }
    private val dialogueVerticalView: DialogueVerticalView = DialogueVerticalView(context)
    private val homeView: PortalView = PortalView(context)
    private val profileView: UserCenterView = UserCenterView(context)
    /**
     * Captured once; isModeChanged compares it with the current setting.
     */
    private val webFirst: Boolean = AppInitializer.homePosition == 1
    /**
     * Array index equals ViewPager position. The more page is always 2 and the profile is always
     * 3, while home and dialogue swap between 0 and 1 depending on webFirst.
     */
    private val pages: Array<View> by lazy {
        if (webFirst) arrayOf(homeView, dialogueVerticalView, moreFunctionView, profileView)
        else arrayOf(dialogueVerticalView, homeView, moreFunctionView, profileView)
    }
    /**
     * Created on first use by showHorizontalDialogue or replaced through the setter; a null or
     * non-visible overlay makes every routing method fall back to the vertical dialogue view.
     */
    private var dialogueHorizontalView: LandscapeDialogueView? = null
    private var dialogueTranslationView: DialogueTranslationWindow? = null
    /**
     * Kept so that onRequestPermissionsResult can dismiss the tip shown by onPermissionRequired.
     */
    private var permissionDialog: PermissionTipPopup? = null
    private var voiceInputEnabled = false
    /**
     * True while the bottom tab group is hidden for the keyboard; it makes hiding and showing
     * happen once per transition.
     */
    private var bottomHidden = false
    private var firstLayout = true

    init {
        fitsSystemWindows = true
        // Inflation must precede any access to the lazy findViewById properties, which would
        // otherwise resolve to missing views.
        LayoutInflater.from(context).inflate(com.evvabex.activity.R.layout.main_activity_layout, this)
        mainViewpager.offscreenPageLimit = 1
        // Only the page at index 0 gets the home title.
        if (webFirst) {
            homeView.setHomeTitle(true)
            dialogueVerticalView.setHomeTitle(false)
        } else {
            dialogueVerticalView.setHomeTitle(true)
            homeView.setHomeTitle(false)
        }
        moreFunctionView.setOnEventListener(object : MoreFunctionView.OnEventListener {
            override fun onDialogTranslate() = showTranslationDialogue()
            override fun onSimulTranslate() = showHorizontalDialogue()
        })
        // The pages are fixed instances: instantiateItem re-adds the same view and destroyItem
        // removes it, so page state survives being swapped out, and isViewFromObject compares by
        // identity.
        mainViewpager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pages[position])
                return pages[position]
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(pages[position])
            }
        }
        // The interpreter and listeners are wired before the tab titles. Dialogue setup runs
        // inside the try so that a failure there does not abort construction, and the home page is
        // refreshed up front when it is the first page.
        setupInterpreter()
        initTabTitles()
        try {
            initDialogues()
            if (webFirst) homeView.refresh(100)
        } catch (e: Exception) {
        }
    }

    /**
     * Copies the activity's launch intent, including its data and extras, retargets it at
     * DocumentTranslateActivity and adds a read grant so the target can open a shared content URI.
     * Intents that are not document intents are ignored.
     */
    fun openDocumentIfShared() {
        val intent = (context as Activity).intent
        if (AppUtils.isDocumentIntent(intent)) {
            val shareIntent = Intent(intent).setClass(context, DocumentTranslateActivity::class.java)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(shareIntent)
        }
    }

    /**
     * The web page is at position 0 when webFirst is set and at position 1 otherwise.
     */
    fun selectWebPage() {
        mainViewpager.setCurrentItem(getWebPosition())
    }

    /**
     * True when homePosition has changed since this view was built; the page order and tab titles
     * here stay as built.
     */
    fun isModeChanged() = webFirst != (AppInitializer.homePosition == 1)

    fun refreshUserInfo() = profileView.refreshOnShow()

    /**
     * The back press is consumed in this order: a visible landscape overlay closes through the
     * 100ms scheduleRefresh, the vertical dialogue view may block the exit, and then a showing
     * dialogue window is dismissed. Returning false leaves back handling to the activity.
     */
    fun onBackPressed(): Boolean {
        val horizontalView = dialogueHorizontalView
        if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
            scheduleRefresh()
            return true
        }
        if (!dialogueVerticalView.canExit()) {
            return true
        }
        val translationView = dialogueTranslationView
        if (translationView != null && translationView.isShowing()) {
            translationView.dismissPopup()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every request code above 8000 belongs to the profile view. Codes 3222, 3223 and
        // 4004–4006 open their screen only on RESULT_OK, code 133 reloads the history whatever the
        // result, and any other code is ignored.
        if (requestCode > 8000) {
            profileView.onActivityResult(requestCode, resultCode)
            return
        }
        when (requestCode) {
            3222 -> {
                if (resultCode != Activity.RESULT_OK) return
                activity.startActivity(Intent(context, MyFileTranslationActivity::class.java))
            }
            3223 -> {
                if (resultCode != Activity.RESULT_OK) return
                activity.startActivity(Intent(context, TranslationStyleActivity::class.java))
            }
            4004 -> {
                if (resultCode != Activity.RESULT_OK) return
                AppUtils.openCollection(context as Activity)
            }
            4005 -> {
                if (resultCode != Activity.RESULT_OK) return
                AppUtils.openHistory(context as Activity)
            }
            4006 -> {
                if (resultCode != Activity.RESULT_OK) return
                AppUtils.openOffline(context as Activity)
            }
            133 -> {
                dialogueVerticalView.setRecyclerViewData(TranslationHistory.getInstance().resetAndLoad())
            }
        }
    }


    fun refreshDialogueData() = dialogueVerticalView.setItems(TranslationHistory.getInstance().reloadFirstPage())

    fun onPause() {
        paused = true
        // Recognizers are stopped and the language label cleared only while the screen is on; a
        // pause with the screen off leaves them as they are.
        if ((context.getSystemService(Context.POWER_SERVICE) as PowerManager).isScreenOn()) {
            EvvaBex.getInstance().stopRecognizers()
            setRecognitionLanguageStateView("")
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The tip popups (the page's and the dialogue window's) and the dialogue window's popup are
        // dismissed, and landscape is resumed, whatever the request or outcome.
        permissionDialog?.dismiss()
        val horizontalView = dialogueHorizontalView
        if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
            horizontalView.resumeLandscape()
        }
        dialogueTranslationView?.dismissPermissionTip()
        dialogueTranslationView?.dismissPopup()
        // For request 1 the loop stops at the first RECORD_AUDIO entry, and a denial there shows
        // the no-permission hint. A granted WRITE_EXTERNAL_STORAGE entry prepares the Tbs reader
        // engine.
        if (requestCode == 1) {
            for (i in permissions) {
                if (TextUtils.equals(i, Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showNoPermissionHint()
                    } else {
                        dialogueHorizontalView?.getVisibility()
                    }
                    return
                } else if (TextUtils.equals(i, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        val result = grantResults.size > 0
                    } else {
                        TbsReaderEngine.getInstance().prepare()
                    }
                }
            }
            return
        }
        // Requests 10001 and 10002 are handed back to the vertical dialogue view only when
        // granted; request 10003 opens the dialogue translation window when granted.
        if (requestCode == 10001) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialogueVerticalView.onPermissionGranted(requestCode)
            }
        } else if (requestCode == 10002) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialogueVerticalView.onPermissionGranted(requestCode)
            }
        } else if (requestCode == 10003 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showTranslationDialogue()
        }
    }

    fun onResume() {
        // An exception from any step is swallowed, so a failing page refresh also skips
        // EvvaBex.resume.
        try {
            paused = false
            // Only the page currently visible is resumed. If its call throws,
            // EvvaBex.resume is skipped too.
            val item = pages[mainViewpager.getCurrentItem()]
            if (item === profileView) {
                profileView.refreshOnShow()
            } else if (item === homeView) {
                homeView.refresh(0)
            } else if (item === moreFunctionView) {
                moreFunctionView.refreshState()
            }
            EvvaBex.getInstance().resume()
        } catch (e: Exception) {
        }
    }

    fun onStart() {
        // Clears the session data and refreshes the dialogue list on every start. Index 3 is
        // always the profile page, so only that tab is styled as selected.
        AppSession.getInstance().clearData()
        dialogueVerticalView.refresh()
        if (mainViewpager.getCurrentItem() == 3) {
            profileView.refreshOnShow()
            setUserTabSelectedView()
        } else {
            resetUserTab()
        }
    }

    /**
     * All steps share one try, so a throw in any step skips the later ones, including the
     * shared-document check. The constructor also calls this method.
     */
    fun initDialogues() {
        try {
            dialogueVerticalView.setItems(TranslationHistory.getInstance().getItems())
            dialogueVerticalView.updateLanguages()
            dialogueVerticalView.refreshTranslationSettings()
            dialogueVerticalView.updateBanner()
            dialogueVerticalView.showWelcomeText()
            openDocumentIfShared()
        } catch (e: Exception) {
        }
    }

    /**
     * While the landscape overlay is visible, the batch goes to it and each update increments the
     * voice-recognition count; otherwise the vertical list updates from the given position.
     */
    fun updateDialogueData(datas: List<Information>, position: Int) {
        val horizontalView = dialogueHorizontalView
        if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
            try {
                // Tracking reads only the first item. An empty list throws here, the catch
                // swallows it, and the overlay still receives the list.
                if (datas[0].getTranslateData() != null) {
                    val json = JSONObject()
                    json.put("source", datas[0].getTranslateData()!!.getInputLanguage())
                    json.put("target", datas[0].getTranslateData()!!.getTranslateLanguage())
                    json.put("scenario", "simul_translation")
                    DataTrackingUtil.trackEventObject("voice_translation", json)
                }
            } catch (e: Exception) {
            }
            val landscapeView = dialogueHorizontalView
            if (landscapeView != null) {
                landscapeView.setText(datas)
                PermissionCollector.incrementVoiceRecognizeCount(getContext())
            }
        } else {
            dialogueVerticalView.updateItemsAt(datas, position)
        }
    }

    /**
     * Runs only while the pager is visible and the current page is the dialogue or home page. For
     * example, with the 1660px limit above, a 1200px measure view hides the tabs and a 2300px one
     * restores them.
     */
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val currentItem = pages.getOrNull(mainViewpager.getCurrentItem())
        if (mainViewpager.getVisibility() != View.VISIBLE) {
            return
        }
        if (currentItem !== dialogueVerticalView && currentItem !== homeView) {
            return
        }
        // A measure view shrunk below the threshold means the soft keyboard is shown
        if (measureView.getHeight() < screenHeight - measureThreshold) {
            // The flag is set at once, so further layout changes before the posted hide runs post
            // nothing more. The hide is posted, while the restore below happens immediately.
            if (!bottomHidden) {
                bottomHidden = true
                post {
                    bottomGroup.visibility = View.GONE
                    if (currentItem === dialogueVerticalView) {
                        dialogueVerticalView.onKeyboardVisibilityChanged(bottomHidden)
                    }
                }
            }
            return
        }
        if (bottomHidden) {
            bottomHidden = false
            bottomGroup.setVisibility(View.VISIBLE)
            if (currentItem === dialogueVerticalView) {
                dialogueVerticalView.onKeyboardVisibilityChanged(false)
            } else {
                // The only other page that reaches this point is the home page, which drops its
                // input suggestions when the keyboard closes.
                homeView.clearInputAssociation()
            }
        }
    }

    fun getCurrentPage(): Int = mainViewpager.getCurrentItem()

    fun getDialogueHorizontalView(): LandscapeDialogueView? = dialogueHorizontalView

    fun getDialogueTranslationView(): DialogueTranslationWindow? = dialogueTranslationView

    fun getDialogueVerticalView(): DialogueVerticalView = dialogueVerticalView

    fun setCurrentPage(position: Int) = mainViewpager.setCurrentItem(position)

    /**
     * Passing null sends all later speech and status routing to the vertical dialogue view.
     */
    fun setDialogueHorizontalView(view: LandscapeDialogueView?) {
        dialogueHorizontalView = view
    }

    fun setDialogueTranslationView(view: DialogueTranslationWindow?) {
        dialogueTranslationView = view
    }

    /**
     * The title is used only by a visible landscape overlay. Otherwise the phonetic window, if
     * present, just refreshes its languages and the title is ignored.
     */
    fun setRecognitionLanguageStateView(title: String) {
        val horizontalView = dialogueHorizontalView
        if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
            horizontalView.setRecognitionLanguageStateView(title)
        } else {
            val phoneticWindow: PhoneticTranslationWindow? = dialogueVerticalView.phoneticTranslationWindow
            if (phoneticWindow != null) {
                phoneticWindow.refreshLanguages()
            }
        }
    }

    /**
     * Posted to the UI thread, and the overlay's visibility is checked when the post runs.
     * Waiting-for-speech and speak-end resume recognition if idle, speech-end pauses it, and other
     * statuses do nothing.
     */
    fun postAsrStatus(status: Int) {
        post {
            if (status == AppConstant.STATUS_WAITING_SPEECH || status == AppConstant.STATUS_SPEAK_END) {
                val horizontalView = dialogueHorizontalView
                if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
                    horizontalView.resumeRecognitionIfIdle(true)
                }
            } else if (status == AppConstant.STATUS_SPEECH_END) {
                val horizontalView = dialogueHorizontalView
                if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
                    horizontalView.pauseRecognition()
                }
            }
        }
    }

    /**
     * Not posted: it runs on the thread that delivers onAsrVolume and only reaches a visible
     * overlay.
     */
    fun updateAsrVolume(volume: Int) {
        val horizontalView = dialogueHorizontalView
        if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
            horizontalView.setRmsChanged(volume)
        }
    }

    /**
     * A visible overlay gets a split-translation item for the missing permission. Otherwise the
     * phonetic window is restored and dismissed and the vertical view shows the tip.
     */
    private fun showNoPermissionHint() {
        val horizontalView = dialogueHorizontalView
        if (horizontalView != null && horizontalView.getVisibility() == View.VISIBLE) {
            horizontalView.setText(InformationFactory.buildSplitTranslationInformation("no_permission"))
        } else {
            val phoneticWindow = dialogueVerticalView.phoneticTranslationWindow
            if (phoneticWindow != null) {
                phoneticWindow.restoreAndDismiss()
            }
            dialogueVerticalView.showTips("no_permission")
        }
    }

    /**
     * Wires, in order: the keyboard layout listener, the interpreter callbacks, the four tab
     * clicks, page selection and the vertical dialogue events.
     */
    private fun setupInterpreter() {
        addOnLayoutChangeListener(this)
        EvvaBex.getInstance().launch(context, object : InterpreterListener {
            override fun onAsrResult(recognizerName: String, asrWords: String, volume: Double?) {
            }

            override fun onAsrTransResult(sessionWords: SessionWords) {
                // The history returns the insert position, and refreshRecycler posts the full list
                // with that position to updateDialogueData.
                refreshRecycler(TranslationHistory.getInstance().addSessionWords(sessionWords))
            }

            override fun onReplayStatus(status: Int) {
                dialogueVerticalView.onSpeakStateChanged(status)
            }

            override fun onServiceStatus(status: CServiceStatus) {
            }

            override fun onTextTransResult(textWords: TextWords) {
                // Posted because showTextWords changes the dialogue view.
                post { showTextWords(textWords, this@MainActivityView) }
            }

            // Only a change in the recognition value is applied, to the overlay when visible and
            // to the vertical view otherwise.
            override fun onInterpreterStatus(recognition: Int, mode: Int) {
                if (interpreterMode != recognition) {
                    interpreterMode = recognition
                    val horizontalView = dialogueHorizontalView
                    if (horizontalView == null || horizontalView.getVisibility() != View.VISIBLE) {
                        dialogueVerticalView.setInterpreterMode(recognition)
                    } else {
                        horizontalView.setInterpreterModeButton(recognition)
                    }
                }
            }

            // An empty list is ignored. Links are added to history immediately, while the view
            // update is posted.
            override fun onNewsResult(webLinks: MutableList<WebLink>) {
                if (webLinks.isNotEmpty()) {
                    val pos = TranslationHistory.getInstance().addWebLinks(webLinks)
                    post { showUpdatedItems(this@MainActivityView, pos) }
                }
            }

            // Network errors show a tip only while not paused, permission errors show the hint
            // without posting, and the two LLM errors are posted as an error item. Any other code
            // is ignored.
            override fun onError(error: CError) {
                if (error.code == AppConstant.NETWORK_DISABLED) {
                    if (!paused) {
                        post { showNetworkBad(this@MainActivityView) }
                    }
                } else if (error.code == AppConstant.RECORD_AUDIO_PERMISSION_UNGRANTAED) {
                    showNoPermissionHint()
                } else if (error.code == AppConstant.UNSPPORTED_MODE_LLM || error.code == AppConstant.LLM_REMOTE_CONTENT_ERROR) {
                    try {
                        post { showCError(this@MainActivityView, error) }
                    } catch (e: Exception) {
                    }
                }
            }

            // The vertical view receives the result immediately. The dialogue window receives it
            // later, through a post, and only if the window is showing and the result is not null.
            override fun onAsrResult(receive: CaiyunxiaoyiReceive?) {
                dialogueVerticalView.onXiaoyiReceive(receive)
                post { deliverReceiveToDialogue(this@MainActivityView, receive) }
            }

            override fun onAsrVolume(recognizerName: String, volume: Int) {
                updateAsrVolume(volume)
            }

            override fun onAsrStatus(recognizerName: String, status: Int) {
                postAsrStatus(status)
            }

            private fun deliverReceiveToDialogue(view: MainActivityView, receive: CaiyunxiaoyiReceive?) {
                val window = view.dialogueTranslationView
                if (window != null && window.isShowing() && receive != null) {
                    window.onTranslationReceived(receive)
                }
            }

            private fun showNetworkBad(view: MainActivityView) {
                val landscapeView = view.dialogueHorizontalView
                if (landscapeView != null && landscapeView.getVisibility() == View.VISIBLE) {
                    landscapeView.setText(InformationFactory.buildSplitTranslationInformation("network_status_bad"))
                } else {
                    view.dialogueVerticalView.showTips("network_status_bad")
                }
            }

            private fun showCError(view: MainActivityView, error: CError) {
                val items = TranslationHistory.getInstance().updateTranslateError(error)
                view.dialogueVerticalView.setItems(items)
            }

            private fun showUpdatedItems(view: MainActivityView, position: Int) {
                val items = TranslationHistory.getInstance().getItems()
                view.dialogueVerticalView.updateItemsAt(items, position)
            }

            private fun showTextWords(textWords: TextWords, view: MainActivityView) {
                try {
                    // A positive time marks a replacement: the old item found by that time is
                    // removed first, any failure in the removal is swallowed, and the new words
                    // are still added.
                    if (textWords.time > 0) {
                        val index = TranslationHistory.getInstance().indexOfTime(textWords.time)
                        view.dialogueVerticalView.removeItem(index)
                    }
                } catch (e: Exception) {
                }
                val position = TranslationHistory.getInstance().addTextWords(textWords)
                val items = TranslationHistory.getInstance().getItems()
                view.dialogueVerticalView.updateItemsAt(items, position)
                DataTrackingUtil.trackTextTranslation(textWords)
            }
        })
        // Each tab maps to a fixed index (user 3, web tab 1, main tab 0, more 2), so the main and
        // web tabs show whichever page the pages array holds there.
        mainUserTv.setOnClickListener {
            Tracker.onClick(it)
            mainViewpager.setCurrentItem(3)
        }
        webViewTv.setOnClickListener {
            Tracker.onClick(it)
            mainViewpager.setCurrentItem(1)
        }
        mainViewTv.setOnClickListener {
            Tracker.onClick(it)
            mainViewpager.setCurrentItem(0)
        }
        mainMoreTv.setOnClickListener {
            Tracker.onClick(it)
            DataTrackingUtil.trackSimpleEvent("click_more_functions_tab")
            mainViewpager.setCurrentItem(2)
        }
        mainViewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Refreshes the selected page, restyles all four tabs for the new position and hides
            // the keyboard on every page change.
            override fun onPageSelected(position: Int) {
                val item = pages[position]
                if (item === homeView) {
                    homeView.refresh(100)
                    DataTrackingUtil.trackSimpleEvent("click_web_translate_index")
                } else if (item === moreFunctionView) {
                    moreFunctionView.refreshState()
                } else if (item === profileView) {
                    profileView.refreshOnShow()
                }
                updateTabSelection(position)
                setTabStyle(mainMoreTv, if (position == 2) R.color.tab_title_selected else R.color.tab_title_unselected, if (position == 2) R.drawable.tab_more_sel else R.drawable.tab_more)
                if (position == 3) {
                    setUserTabSelectedView()
                } else {
                    resetUserTab()
                }
                AppUtils.hideCurrentKeyboard(context)
            }
        })
        dialogueVerticalView.onEventListener = object : DialogueVerticalView.DialogueEventListener {
            // A submitted URL closes the keyboard and opens document translation.
            override fun onInputSubmitted(url: String) {
                AppUtils.hideCurrentKeyboard(context)
                DocumentTranslateActivity.start(activity, url)
            }

            override fun onHomeTitleChanged(homeVoiceEnabled: Boolean) {
                voiceInputEnabled = homeVoiceEnabled
            }

            override fun onPermissionRequired(requestCode: Int) {
                // The tip popup is kept in permissionDialog before the request, and only the audio
                // permission is requested with the caller's request code.
                permissionDialog = PermissionTipPopup(context as Activity, "在您使用本软件中的语音翻译和同传功能时，本软件需要获取您的语音权限和文件存储权限，收集您待翻译的语音内容，以便为您提供对应的语音翻译功能我们会实时处理，向您返回处理结果。")
                ActivityCompat.requestPermissions(context as Activity, AppConstant.PERMISSION_ONLY_RECORD_AUDIO, requestCode)
            }
        }
    }

    /**
     * The overlay is created once, placed in the layout and reused. Its close listener takes the
     * same path as the back button.
     */
    private fun showHorizontalDialogue() {
        if (dialogueHorizontalView == null) {
            val landscapeView = LandscapeDialogueView(context)
            dialogueHorizontalView = landscapeView
            landscapeView.setEventListener(object : LandscapeDialogueView.CloseListener {
                override fun onClose() {
                    scheduleRefresh()
                }
            })
            // below the night mask, which stays the last child
            addView(landscapeView, indexOfChild(findViewById(R.id.dark_mask_view)))
        }
        // Landscape mode is entered on every call, including when the overlay is reused.
        dialogueHorizontalView?.let { it.enterLandscape() }
    }

    /**
     * Each call counts a voice recognition and shows a new window, which replaces the earlier
     * reference.
     */
    private fun showTranslationDialogue() {
        PermissionCollector.incrementVoiceRecognizeCount(context)
        val window = DialogueTranslationWindow(activity, object : DialogueTranslationWindow.DismissListener {
            override fun dismiss() {
            }
        })
        dialogueTranslationView = window
        window.show()
    }

    private fun getWebPosition(): Int = if (webFirst) 0 else 1

    private fun isWebPosition(position: Int): Boolean = position == getWebPosition()

    private fun resetUserTab() = setTabStyle(mainUserTv, R.color.tab_title_unselected, R.drawable.tab_mine)

    private fun refreshRecycler(position: Int) {
        post { updateDialogueData(TranslationHistory.getInstance().getItems(), position) }
    }

    /**
     * After 100ms, exits landscape, reloads the vertical list from history, resyncs
     * interpreterMode from EvvaBex and shows the tab bar and pager again.
     */
    private fun scheduleRefresh() = postDelayed({
        dialogueHorizontalView?.exitLandscape()
        dialogueVerticalView.setRecyclerViewData(TranslationHistory.getInstance().getItems())
        interpreterMode = EvvaBex.getInstance().getInterpreterMode()
        bottomGroup.setVisibility(View.VISIBLE)
        mainViewpager.setVisibility(View.VISIBLE)
    }, 100)

    /**
     * The icon follows what each index holds. For example, with webFirst set and position 1, the
     * main tab gets the unselected web icon and the web tab gets the selected text icon.
     */
    private fun updateTabSelection(position: Int) {
        setTabStyle(mainViewTv, if (position == 0) R.color.tab_title_selected else R.color.tab_title_unselected, if (isWebPosition(0)) if (position == 0) R.drawable.tab_web_sel else R.drawable.tab_web else if (position == 0) R.drawable.tab_text_sel else R.drawable.tab_text)
        setTabStyle(webViewTv, if (position == 1) R.color.tab_title_selected else R.color.tab_title_unselected, if (isWebPosition(1)) if (position == 1) R.drawable.tab_web_sel else R.drawable.tab_web else if (position == 1) R.drawable.tab_text_sel else R.drawable.tab_text)
    }

    /**
     * Only the two swappable tabs are styled here, as if index 0 were selected; the more and user
     * tabs keep their layout styling until a page change or onStart.
     */
    private fun initTabTitles() {
        mainViewTv.setText(getTabTitle(0))
        webViewTv.setText(getTabTitle(1))
        updateTabSelection(0)
    }

    /**
     * The tab at the web position gets the web translation title and the other tab gets the daily
     * translation title.
     */
    private fun getTabTitle(position: Int) = if (isWebPosition(position)) activity.getString(R.string.tabbar_web_translation) else activity.getString(R.string.tabbar_daily_translation)

    private fun setTabStyle(textView: DrawableTextView, colorId: Int, drawableId: Int) {
        textView.setTextColor(ContextCompat.getColor(context, colorId))
        textView.setTopDrawable(drawableId)
    }

    private fun setUserTabSelectedView() = setTabStyle(mainUserTv, R.color.tab_title_selected, R.drawable.tab_mine_sel)
}
