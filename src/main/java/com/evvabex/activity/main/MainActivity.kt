/*
 * MainActivity hosts the main screen: it builds a MainActivityView, loads user state, registers
 * two local broadcast receivers and starts background fetches. onCreate applies the theme and
 * reads any saved page into pendingPage. It then sets the view and calls initData, which reads the
 * stored uuid and either follows the visitor path or loads the user on a worker thread before
 * refreshing the view on the UI thread. onResume recreates the activity when the view reports a
 * mode change. Otherwise it schedules a one-off integrity check through runAfterLayout, whose
 * layoutReady and layoutPending flags are shared with PreDrawListener.
 */
package com.evvabex.activity.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.widget.Toast

import com.evvabex.activity.R
import com.evvabex.activity.activity.ChatDosageActivity
import com.evvabex.activity.activity.DocumentTranslateActivity
import com.evvabex.activity.activity.DosageActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseShareActivity
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.main.view.MainActivityView
import com.evvabex.activity.service.ClipBoardService
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebClipDataStore
import com.umeng.message.PushAgent

import app.core.AppInitializer
import presenter.MainPresenter
import app.network.ApiClient
import app.network.UserLoader
import com.evvabex.activity.utils.BadgeConfig
import com.evvabex.activity.utils.ThemeManager

import notification.ToolNotification

class MainActivity : BaseShareActivity() {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first press always shows the toast, since the current time minus 0 is far above 10000.
     */
    private var lastBackPressTime: Long = 0
    private var needRefresh: Boolean = false
    /**
     * Page index restored from saved state, or -1 for none; initData uses it once and then resets
     * it to -1.
     */
    private var pendingPage: Int = -1
    /**
     * Set only after the first pre-draw pass; after that runAfterLayout posts straight to the view
     * instead of waiting for a draw.
     */
    private var layoutReady: Boolean = false
    /**
     * Stops more than one integrity check from being queued at once; cleared inside the idle
     * handler when the check runs.
     */
    private var layoutPending: Boolean = false
    private var firstResume: Boolean = true
    
    private lateinit var mainView: MainActivityView
    private lateinit var userLoginReceiver: UserLoginReceiver
    private lateinit var clearDataReceiver: ClearDataReceiver

    /**
     * Must run after mainView is assigned, as onCreate does.
     */
    fun initData() {
        MainPresenter(this, mainView)

        var uuid = PreferenceHelper.get(this, "uuid", "") as String
        // An empty uuid means no stored identity: the view is refreshed, the launch is tracked as
        // a visitor and the no-login toast is shown, with no worker thread.
        if (TextUtils.isEmpty(uuid)) {
            mainView.refreshUserInfo()
            DataTrackingUtil.trackEvent("launch_user_identity", "type", "visitor")
            ToastUtils.show618NoLoginToast(this)
        } else {
            // Network loading runs off the main thread. Each of the two phases has its own try, so
            // a failed load still reaches the UI refresh and the identity tracking.
            Thread {
                try {
                    UserLoader.loadUserInfo(this, uuid, AppInitializer.openAppEventName, AppInitializer.loadUserInfoPending)
                    DataTrackingUtil.setUserUniqueId(uuid)
                    AiModelRepository.refresh(null)
                } catch (e: Exception) {
                }
                
                try {
                    // Posted to the main thread. The points toast appears only when user info
                    // exists and point_effect is above 0; a null value counts as 0.
                    runOnUiThread {
                        if (UserManager.getInstance().getUserInfo() != null) {
                            if (UserManager.getInstance().getUserInfo()?.point_effect ?: 0 > 0) {
                                ToastUtils.showOpenAppPointsToast(
                                    this,
                                    UserManager.getInstance().getUserInfo().action,
                                    UserManager.getInstance().getUserInfo().point_effect
                                )
                            }
                        }
                        mainView.refreshUserInfo()
                    }
                    
                    // Classification: a VIP whose vip_type is "svip" gives "svip", any other VIP
                    // gives "vip", and a non-VIP stays "register". For example, a non-VIP with
                    // loadUserInfoPending true waits 5000 ms, reloads once with an empty event
                    // name and pending false, then is classified again from the fresh info.
                    var eventType = "register"
                    if (UserManager.getInstance().getUserInfo()?.isVIP == true) {
                        if (UserManager.getInstance().getUserInfo()?.vip_type != "svip") {
                            eventType = "vip"
                            AppInitializer.vipExpireTime
                        } else {
                            eventType = "svip"
                        }
                    } else if (AppInitializer.loadUserInfoPending) {
                        Thread.sleep(5000)
                        UserLoader.loadUserInfo(this, uuid, "", false)
                        if (UserManager.getInstance().getUserInfo()?.isVIP == true) {
                            if (UserManager.getInstance().getUserInfo()?.vip_type != "svip") {
                                eventType = "vip"
                            } else {
                                eventType = "svip"
                            }
                        }
                    }
                    // Cleared after either branch.
                    AppInitializer.loadUserInfoPending = false
                    DataTrackingUtil.trackEvent("launch_user_identity", "type", eventType)
                } catch (e: Exception) {
                }
            }.start()
        }
        
        // Page choice in priority order: a restored page, then the "portal" extra selects the web
        // page, then the "file" extra shows page 0 and opens DocumentTranslateActivity, and
        // otherwise page 0.
        if (pendingPage >= 0) {
            mainView.setCurrentPage(pendingPage)
            pendingPage = -1
        } else if (intent.getBooleanExtra("portal", false)) {
            mainView.selectWebPage()
        } else if (intent.getBooleanExtra("file", false)) {
            mainView.setCurrentPage(0)
            startActivity(Intent(this, DocumentTranslateActivity::class.java))
        } else {
            mainView.setCurrentPage(0)
        }
        
        // The glossary load, the badge rules and both JS requests are started on every initData.
        // This includes the visitor path.
        GlossaryManager.instance.loadGlossaries()
        BadgeConfig.fetchBadgeConfig()
        requestWebJs()
        requestPresmartJsJS()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on to the view after the base class handles them.
        mainView.onActivityResult(requestCode, resultCode, data)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeManager.getInstance(this).applyTheme()
        super.onCreate(savedInstanceState)
        
        // Read here, not in onRestoreInstanceState; this gives -1 when there is no bundle or no
        // saved key.
        pendingPage = savedInstanceState?.getInt("key_current_page", -1) ?: -1
        
        // All setup shares one try. An exception skips the remaining steps and can leave the
        // lateinit fields unset, which is why onResume, onSaveInstanceState and onDestroy check
        // isInitialized.
        try {
            Logger.d("MainActivity set status bar color to main_tab_bg")
            StatusBarUtil.applyStatusBarColor(this, R.color.main_tab_bg)

            mainView = MainActivityView(this)
            setContentView(mainView)
            initData()

            userLoginReceiver = UserLoginReceiver()
            var userLogFilter = IntentFilter()
            userLogFilter.addAction("com.evvabex.userlog")
            registerLocalReceiver(userLoginReceiver, userLogFilter)

            clearDataReceiver = ClearDataReceiver()
            val clearDataFilter = IntentFilter()
            clearDataFilter.addAction("com.evvabex.cleardata")
            registerLocalReceiver(clearDataReceiver, clearDataFilter)
            
            // The clipboard service is started here only below API 26, and only when the
            // copy_to_translate preference is on.
            if (Build.VERSION.SDK_INT < 26) {
                if (PreferenceHelper.get(this, "copy_to_translate", false) as Boolean) {
                    val intent = Intent().apply {
                        setClass(this@MainActivity, ClipBoardService::class.java)
                    }
                    startService(intent)
                }
            }
            
            if (PreferenceHelper.get(this, "tool_notify_translate", false) as Boolean) {
                ToolNotification.show(this)
            }
            
            PushAgent.getInstance(this).onAppStart()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; older
     * versions use the two-argument form.
     */
    private fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Each unregister is guarded because onCreate may have failed before that receiver was
        // created, and unregistering one that was never registered throws.
        if (this::userLoginReceiver.isInitialized) {
            unregisterReceiver(userLoginReceiver)
        }
        if (this::clearDataReceiver.isInitialized) {
            unregisterReceiver(clearDataReceiver)
        }
    }

    /**
     * The view gets the back key first. If it does not consume the key, a second press within 10
     * seconds exits. For example, a press at T shows the toast and records T; a press at T+3000
     * shuts down and finishes, but one at T+12000 shows the toast again. The key is reported as
     * handled unless an exception occurs.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (!mainView.onBackPressed()) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastBackPressTime > 10000) {
                        Toast.makeText(this, getString(R.string.back_again_exit), Toast.LENGTH_SHORT).show()
                        lastBackPressTime = System.currentTimeMillis()
                    } else {
                        EvvaBex.destory()
                        finish()
                    }
                }
                return true
            } catch (e: Exception) {
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        try {
            super.onNewIntent(intent)
            // Replaces the stored intent so later getIntent calls, such as in
            // openDocumentIfShared, see the new one.
            setIntent(intent)
            mainView.openDocumentIfShared()
        } catch (e: Exception) {
        }
    }

    protected override fun onPause() {
        super.onPause()
        try {
            mainView.onPause()
        } catch (e: Exception) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mainView.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The saved page is read back in onCreate instead.
    }

    protected override fun onResume() {
        super.onResume()
        needRefresh = false
        
        // recreate rebuilds the activity so the tabs are reordered; the return skips the rest of
        // the resume on this instance.
        if (this::mainView.isInitialized && mainView.isModeChanged()) {
            Logger.d("MainActivity home position changed, recreate to reorder tabs")
            recreate()
            return
        }
        
        // Called on every resume; layoutPending keeps at most one check queued.
        runAfterLayout()
        
        // Later resumes resume the interpreter and the view. The first resume handles the launch
        // deep link and resumes glossary generation instead.
        if (!firstResume) {
            try {
                EvvaBex.getInstance().resume()
                mainView.onResume()
            } catch (e: Exception) {
            }
        } else {
            firstResume = false
            
            // Only these three values open a screen; any other non-empty value is ignored.
            if (!TextUtils.isEmpty(AppInitializer.deepLinkValue)) {
                if (TextUtils.equals(AppInitializer.deepLinkValue, "page_member_view")) {
                    startActivity(Intent(this, VIPCenterActivity::class.java))
                } else if (TextUtils.equals(AppInitializer.deepLinkValue, "doc_quota_view")) {
                    startActivity(Intent(this, DosageActivity::class.java))
                } else if (TextUtils.equals(AppInitializer.deepLinkValue, "ai_quota_view")) {
                    val intent = Intent(this, ChatDosageActivity::class.java)
                    startActivity(intent)
                }
            }
            
            AiGlossaryTaskManager.resumeGenerateService(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::mainView.isInitialized) {
            // Saved under the key that onCreate reads back into pendingPage.
            outState.putInt("key_current_page", mainView.getCurrentPage())
        }
    }

    /**
     * Fetches a string on a worker thread. A non-empty result is stored in UserManager and in
     * preferences, while an empty result leaves the earlier stored value in place.
     */
    fun requestPresmartJsJS() {
        Logger.d("main activity requestPresmartJsJS")
        Thread {
            val url = UrlManager.getInstance().presmartJsUrl
            val result = ApiClient.getInstance().fetchString(url)
            if (!TextUtils.isEmpty(result)) {
                UserManager.getInstance().setCouponCode(result)
                PreferenceHelper.put(this, AppConstant.KEY_PRESMART_JS, result)
            }
        }.start()
    }

    /**
     * Same pattern as requestPresmartJsJS, using the translate URL and a different preference key.
     */
    fun requestWebJs() {
        Logger.d("main activity requestWebJs")
        Thread {
            val url = UrlManager.getInstance().translateJsUrl
            val result = ApiClient.getInstance().fetchString(url)
            if (!TextUtils.isEmpty(result)) {
                UserManager.getInstance().setPromoCode(result)
                PreferenceHelper.put(this, AppConstant.KEY_TRANSLATE_JS, result)
            }
        }.start()
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch the view
     * directly.
     */
    inner class UserLoginReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainView.refreshUserInfo()
        }
    }

    inner class ClearDataReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainView.refreshDialogueData()
        }
    }

    companion object

    // Waits for the first frame to be drawn, then runs the check once the main looper is idle.
    private fun runAfterLayout() {
        // Does nothing before the view exists or while a check is already queued.
        if (!this::mainView.isInitialized) return
        if (layoutPending) return
        
        layoutPending = true
        // The idle handler returns false, so it is removed after one run, once the main queue has
        // no pending work.
        val runnable = Runnable {
            Looper.myQueue().addIdleHandler {
                layoutPending = false
                WebClipDataStore.launchIntegrityCheck()
                false
            }
        }
        
        // Before the first frame, the runnable waits for a pre-draw pass; afterwards it is posted
        // directly.
        if (layoutReady) {
            mainView.post(runnable)
        } else {
            val viewTreeObserver = mainView.viewTreeObserver
            viewTreeObserver.addOnPreDrawListener(PreDrawListener(viewTreeObserver, this, runnable))
        }
    }

    private class PreDrawListener(
        private val observer: ViewTreeObserver,
        private val activity: MainActivity,
        private val runnable: Runnable
    ) : ViewTreeObserver.OnPreDrawListener {
        
        /**
         * The listener removes itself so it fires once, checking isAlive first because removing
         * from a dead observer throws. It returns true so the frame still draws, and the post
         * defers the work until after this pass.
         */
        override fun onPreDraw(): Boolean {
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(this)
            }
            
            activity.mainView.post {
                activity.layoutReady = true
                runnable.run()
            }
            
            return true
        }
    }
}
