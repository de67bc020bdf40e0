/*
 * Hosts a multi-tab web page container. It shows open tabs as a two-column grid and page fragments
 * in a frame, all managed by WebTabsViewModel. Incoming intents (shared text, URL extras, intent
 * data) are turned into new tabs through handleIntent, and the view model's LiveData values drive
 * the grid, the frame visibility and scrolling through the observers set in initView. Tabs beyond
 * 30 raise a tip that opens WebTabOverflowActivity, whose result under request code 2201 closes or
 * selects tabs. The dialog listeners and the overflow result all act through the one shared
 * webContainerViewModel.
 */
package com.evvabex.activity.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseShareActivity
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.main.MainActivity
import com.evvabex.activity.model.WebContainerTabInfo
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.UserManager

import app.adapter.WebTabAdapter
import app.network.ApiUrls
import app.network.UserLoader
import app.translate.WebTabsViewModel
import com.evvabex.activity.utils.ThemeManager
import com.evvabex.activity.view.GridSpacingDecoration
import kotlin.jvm.internal.Ref
import popup.DialogHelper2
import popup.PermissionTipPopup

class WebContainerActivity : BaseShareActivity() {
    private val activityHelper by lazy { ThemeManager.from(this) }
    private val emptyLayout by lazy {
        findViewById<LinearLayout>(R.id.icon_web_container_empty)
    }
    private val tabRecyclerView by lazy {
        findViewById<RecyclerView>(R.id.tab_recycler_view)
    }
    private val webContainerFrame by lazy {
        findViewById<FrameLayout>(R.id.web_container)
    }
    private val addButton by lazy {
        findViewById<ImageView>(R.id.web_container_add)
    }
    private val backButton by lazy {
        findViewById<ImageView>(R.id.web_container_back)
    }
    private val clearButton by lazy {
        findViewById<ImageView>(R.id.web_container_clear)
    }
    private val limitTipLayout by lazy {
        findViewById<LinearLayout>(R.id.web_tab_limit_tip)
    }
    private val limitTipClearView by lazy {
        findViewById<TextView>(R.id.web_tab_limit_tip_clear)
    }
    private val limitTipTitleView by lazy {
        findViewById<TextView>(R.id.web_tab_limit_tip_title)
    }
    private val limitTipView by lazy {
        findViewById<TextView>(R.id.web_tab_limit_tip_view)
    }
    /**
     * URL resolved by handleIntent from the current intent, or read back from the saved state
     * bundle under "webUrl" on re-creation.
     */
    private var webUrl: String? = null
    /**
     * Value of the "from" extra; when it equals "offline" the created tab is flagged
     * isShowOffline.
     */
    private var fromSource: String? = null

    private lateinit var tabAdapter: WebTabAdapter

    /**
     * Public so the nested dialog listeners can close tabs through it; it is only assigned in
     * onCreate after setContentView.
     */
    var webContainerViewModel: WebTabsViewModel? = null
    private var permissionDialog: PermissionTipPopup? = null

    /**
     * TARGET names the intent extra; any value other than WEB sends the container to its home tab
     * instead of opening a URL.
     */
    companion object{
        const val TARGET = "target"

        const val WEB = "web"
        const val CONTAINER = "Container"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTranslucentStatusBar(this)
        StatusBarUtil.setLightNavigationBar(this)
        // User info is fetched on a background thread only when a user id resolves but no user
        // info is cached yet.
        val userId = UserManager.getInstance().resolveUserId(this)
        if (UserManager.getInstance().userInfo == null && !TextUtils.isEmpty(userId)){
            Thread{ openUrlInBrowser(userId) }.start()
        }

        KeyboardUtils2.disableHiddenApiWarning()
        KeyboardUtils2.hideCurrentKeyboard(this)
        try {
            // Asks for the storage permissions that are still denied, with request code 1; the
            // popup built here is dismissed in onRequestPermissionsResult, and any exception from
            // the check is swallowed so the screen still opens.
            val permissions  = PermissionChecker(this).getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
            // 创建窗口
            if (permissions != null && permissions!!.isNotEmpty()) {
                permissionDialog = PermissionTipPopup(this,"在您使用本软件中的网页翻译功能时，本软件需要获取您的文件存储权限，以便更好的为您提供翻译功能，我们会实时处理，向您返回翻译结果。")
                ActivityCompat.requestPermissions(this,permissions!!,1)
            }
        }catch (e : java.lang.Exception){

        }
        UserLoader.loadVipProductsForCurrentUser(null)
        // The layout must be set before the view model is built, since it attaches fragments to
        // R.id.web_container, and before initView touches the lazy views.
        setContentView(R.layout.activity_web_container);
        webContainerViewModel = WebTabsViewModel(this,supportFragmentManager,10,R.id.web_container)
        // The cached tabs are restored before initView, so the adapter is created on the restored
        // tab list.
        webContainerViewModel!!.onRestoreTabCache()
        initView()
        // On re-creation the tab whose fragment tag was saved under the view model's FRAGMENT_TAG
        // key is reselected; without that tag the page is loaded from the intent as on a first
        // launch.
        if (savedInstanceState != null){
            webUrl = savedInstanceState.getString("webUrl")
            val fragmentTag = savedInstanceState.getString(webContainerViewModel?.FRAGMENT_TAG)
            if (fragmentTag != null){
                webContainerViewModel?.selectTabByTag(fragmentTag,false)
            }else{
                loadInitialPage()
            }
        }else{
            loadInitialPage()
        }
        // 清除窗口的背景图
        window.setBackgroundDrawable(null)
    }

    /**
     * Routes the launch intent: for example, TARGET set to "home" opens the "web_trans_index" home
     * tab and scrolls the grid down, while a missing TARGET or "web" builds a tab from the intent
     * without notifying.
     */
    private fun loadInitialPage(){
        val target = intent.getStringExtra(TARGET)
        if (target != null && target != WEB){
            webContainerViewModel?.onTabGoHome("web_trans_index")
            webContainerViewModel?.onScrollBottom()
        }else{
            handleIntent(intent, false)
        }
    }

    /**
     *  返回上一页
     */
    private fun onBackClick(view : View){
        Tracker.onClick(view)
        // With the page frame hidden and no current tab there is nothing to go back through, so
        // the activity closes at once.
        if (webContainerFrame.visibility == View.GONE && webContainerViewModel?.currentTab?.value == null){
            finishActivity()
            return
        }
        // A false or null result, meaning the view model did not consume the back press, also
        // closes the activity.
        if (webContainerViewModel?.handleBackPress() != true){
            finishActivity()
        }
    }

    /**
     * 关闭网页
     */
    private fun onCloseClick(view:View){
        Tracker.onClick(view)
        finishActivity()
    }

    /**
     * 超限提示点击时打开处理页面
     */
    private fun onOverflowClick(view: View) {
        Tracker.onClick(view)
        openOverflowPage()
    }

    private fun onClearFolderClick(view: View){
        Tracker.onClick(view)
        // The holder lets the listener dismiss a dialog that only exists after the listener is
        // constructed; element is assigned before show, so it is set by any click.
        val holder = Ref.ObjectRef<AlertDialog>()
        holder.element =
            DialogHelper2.factory.createAlertDialog(
                this,
                getString(R.string.clear_folder_web),
                ClearWebListener(
                    holder,
                    this
                )
            )
        holder.element?.window?.setBackgroundDrawableResource(R.drawable.white_night_card_bg_r12)
        holder.element?.show()
    }

    /**
     * 关闭所有网页
     */
    private fun onClearAllClick(view:View){
        Tracker.onClick(view)
        // Returns early only when the tab list exists and is empty; a null list value makes the
        // check false and the dialog still opens.
        if (webContainerViewModel?.webTabs?.value?.isNullOrEmpty() == true){
            return
        }
        val holder = Ref.ObjectRef<AlertDialog>()
        holder.element =
            DialogHelper2.factory.createAlertDialog(
                this,
                getString(R.string.clear_all_web),
                ClearAllListener(
                    holder,
                    this
                )
            )
        holder.element?.window?.setBackgroundDrawableResource(R.drawable.white_night_card_bg_r12)
        holder.element?.show()
    }

    private fun applyContainerVisibility(visible: Boolean) {
        webContainerFrame.visibility = if (visible) View.VISIBLE else View.GONE
    }


    /**
     * Wires the click handlers, builds the two-column grid with its adapter on the view model's
     * current tab list, then subscribes to the view model's LiveData, so later changes redraw the
     * grid.
     */
    private fun initView(){
        // 添加点击事件监听器
        backButton.setOnClickListener{this.onBackClick(it)}
        addButton.setOnClickListener{this.onCloseClick(it)}
        // 给超限提示添加点击事件
        limitTipView.setOnClickListener { this.onOverflowClick(it) }
        limitTipClearView.setOnClickListener { onClearFolderClick(it) }
        clearButton.setOnClickListener(this::onClearAllClick)
        tabRecyclerView.layoutManager = GridLayoutManager(this, 2)
        // 添加网格间距装饰器
        tabRecyclerView.addItemDecoration(GridSpacingDecoration(2, 36, 36))
        val tabList = webContainerViewModel?.webTabs?.value
        // 创建适配器
        tabAdapter = WebTabAdapter(tabList, object : WebTabAdapter.WebTabListener{
            override fun onTabSelected(tab: WebContainerTabInfo) {
                webContainerViewModel?.onTabSelected(tab)
            }

            override fun onTabClose(tab: WebContainerTabInfo) {
                webContainerViewModel?.onTabClose(tab)
            }

        })
        tabRecyclerView.adapter = tabAdapter
        // 注册观察事件监听器
        webContainerViewModel?.loading?.observe(this) { applyContainerVisibility(it) }
        webContainerViewModel?.webTabs?.observe(this) { onTabListChanged(it) }
        webContainerViewModel?.atBottom?.observe(this) { onTabAdded(it) }
        webContainerViewModel?.currentTab?.observe(this) { onTabInfoUpdated(it) }
    }

    /**
     * The received list is sorted in place by ascending timeStamp, oldest first, before the tip,
     * the empty view and the clear icon are updated and the whole adapter is refreshed.
     */
    private fun onTabListChanged (tabList: ArrayList<WebContainerTabInfo>){
        if (tabList.size > 1){
            tabList.sortWith(TabTimeOrderComparator())
        }
        // 更新超限提示显示状态
        updateTabLimitTip(tabList.size)

        if (tabList.size > 0){
            emptyLayout.visibility = View.GONE
            clearButton.setImageResource(R.drawable.icon_web_container_clear)
        } else{
            clearButton.setImageResource(R.drawable.icon_web_container_clear_unable)
            emptyLayout.visibility = View.VISIBLE
        }
        tabAdapter.notifyDataSetChanged()
    }

    /**
     * When the flag is true, the grid jumps to the last item and the view model clears the flag;
     * with zero items lastPosition is -1 and only the reset runs.
     */
    private fun onTabAdded (isToBottom: Boolean){
        if (isToBottom){
            val itemCount = tabAdapter.itemCount
            val lastPosition = itemCount - 1
            if (lastPosition >= 0){
                tabRecyclerView.scrollToPosition(lastPosition)
            }
            webContainerViewModel?.resetAtBottom()
        }
    }

    private fun onTabInfoUpdated(tabInfo: WebContainerTabInfo?){
        tabAdapter.currentTab = tabInfo
        tabAdapter.notifyDataSetChanged()
    }



    /**
     * Resolves a URL in order: the "webUrl" extra, then text shared through ACTION_SEND with a
     * plain-text type, then the "web_url" extra, then the intent data URI. The result becomes a
     * new tab tagged with the current time in milliseconds.
     */
    private fun handleIntent(intent: Intent, isNotify: Boolean) {
        fromSource = intent.getStringExtra("from")
        webUrl = intent.getStringExtra("webUrl")
        if (TextUtils.isEmpty(webUrl)) {
            if (Intent.ACTION_SEND == intent.getAction() &&
                (TextUtils.equals(
                    "text/plain",
                    intent.getType()
                ) ||
                        TextUtils.equals("text/*", intent.getType()))
            ) {
                webUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (webUrl == null || TextUtils.isEmpty(webUrl)) {
                    Toast.makeText(this, "请确认您的网址", Toast.LENGTH_SHORT).show()
                } else {
                    var parts = webUrl!!.split(Regex("http://")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.size > 1 && !TextUtils.isEmpty(parts[0])) {
                        for (i in 1 until parts.size) {
                            if (i == 1) {
                                webUrl = "http://"
                            }
                            webUrl = webUrl + parts[i]
                        }
                    } else {
                        // Same trimming for https; it only runs when the http split found nothing
                        // to strip.
                        parts = webUrl!!.split(Regex("https://")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (parts.size > 1 && !TextUtils.isEmpty(parts[0])) {
                            for (i in 1 until parts.size) {
                                if (i == 1) {
                                    webUrl = "https://"
                                }
                                webUrl = webUrl + parts[i]
                            }
                        }
                    }
                    // Text that SdkUtil.isURL rejects is appended to ApiUrls.bingSearchUrl and
                    // opened as a search.
                    if (!SdkUtil.isURL(webUrl)) {
                        webUrl = ApiUrls.bingSearchUrl + webUrl
                    }
                }
            } else {
                val targetWeb = intent.getStringExtra("web_url")
                if (!TextUtils.isEmpty(targetWeb)) {
                    webUrl = targetWeb
                } else {
                    val uri = intent.data
                    if (uri != null) {
                        webUrl = uri.toString()
                    }
                }
            }
        } else {
            if (TextUtils.equals("moblink://com.evvabex.activity", webUrl)) {
                val mainIntent = Intent(this, MainActivity::class.java)
                startActivity(mainIntent)
                finish()
            }
        }
        if (!TextUtils.isEmpty(webUrl) && webUrl!!.startsWith("moblink://")) {
            return
        }
        val tabInfo = WebContainerTabInfo()
        tabInfo.url = webUrl
        tabInfo.tag = ""+System.currentTimeMillis()
        if (!TextUtils.isEmpty(fromSource) && TextUtils.equals(fromSource,"offline")){
            tabInfo.isShowOffline = true
        }
        webContainerViewModel?.onTabCreate(tabInfo,isNotify)
    }

    private fun openUrlInBrowser(userId:String){
        UserLoader.loadUserInfo(this, userId, "", false)
    }

    /**
     * 打开网页超限处理页面
     */
    private fun openOverflowPage() {
        // 获取超限网页列表
        val overflowList = getOverflowTabs()
        // 跳转到处理页面
        val intent = Intent(this, WebTabOverflowActivity::class.java)
        // 传递网页列表（使用 Serializable 序列化）
        intent.putExtra("extra_overflow_list", overflowList)
        // 使用 startActivityForResult 以便接收处理结果
        startActivityForResult(intent, 2201)
    }

    /**
     * 更新超限提示信息
     */
    fun updateTabLimitTip(totalTabs: Int) {
        // For example, 35 tabs give an overflow of 5 and show the tip, while 30 or fewer give 0
        // and hide it; the title text is set in both cases.
        val overflowCount = (totalTabs - 30).coerceAtLeast(0)
        if (overflowCount <= 0) {
            limitTipLayout.visibility = View.GONE
        } else {
            limitTipLayout.visibility = View.VISIBLE
        }
        // 更新提示文字（动态显示超限数量）
        limitTipTitleView.text = getString(R.string.web_tab_limit_tip_title, overflowCount)
    }

    /**
     * 获取超限的网页列表
     * @return 按时间排序的超限网页列表
     */
    fun getOverflowTabs(): ArrayList<WebContainerTabInfo> {
        // toMutableList works on a copy, so this sort leaves the view model's list order alone; a
        // null list counts as empty.
        val allTabs = (webContainerViewModel?.webTabs?.value ?: arrayListOf()).toMutableList().apply {
            if (size > 1) {
                sortWith(TabTimeComparator())
            }
        }
        val overflowCount = (allTabs.size - 30).coerceAtLeast(0)
        if (overflowCount <= 0) {
            return arrayListOf()
        }
        // The oldest tabs are the overflow: with 33 tabs the first 3 by ascending timeStamp are
        // returned.
        return ArrayList(allTabs.take(overflowCount))
    }

    /**
     * Orders tabs by ascending timeStamp; used to sort the observed list in place.
     */
    class TabTimeOrderComparator: Comparator<WebContainerTabInfo>{
        override fun compare(first: WebContainerTabInfo, second: WebContainerTabInfo): Int {
            return compareValues(first.timeStamp, second.timeStamp)
        }
    }

    /**
     * Same ascending timeStamp order, used on the copy in getOverflowTabs.
     */
    class TabTimeComparator: Comparator<WebContainerTabInfo>{
        override fun compare(first: WebContainerTabInfo, second: WebContainerTabInfo): Int {
            return compareValues(first.timeStamp, second.timeStamp)
        }
    }

    private class ClearWebListener(val holder: Ref.ObjectRef<AlertDialog>,val activity: WebContainerActivity) :
        DialogHelper2.DialogClickListener {

        override fun onNegativeClick() {
            holder.element?.dismiss()
        }
        /**
         * Closes every overflow tab one by one, then recomputes the tip from the remaining count,
         * treating a null list as 0.
         */
        override fun onPositiveClick() {
            holder.element?.dismiss()
            activity.getOverflowTabs().forEach { activity.webContainerViewModel?.onTabClose(it) }
            val count = activity.webContainerViewModel?.webTabs?.value?.size ?: 0
            activity.updateTabLimitTip(count)
        }

        override fun onContentClick() {
        }

    }

    private class ClearAllListener(val holder: Ref.ObjectRef<AlertDialog>,val activity: WebContainerActivity) : DialogHelper2.DialogClickListener {

        override fun onNegativeClick() {
            holder.element?.dismiss()
        }

        /**
         * Dismisses first, then asks the view model to close every tab; the webTabs observer then
         * updates the grid and the empty view.
         */
        override fun onPositiveClick() {
            holder.element?.dismiss()
            activity.webContainerViewModel?.onCloseAllTabs()
        }

        override fun onContentClick() {
        }

    }

    /**
     * Mirrors onBackClick for the hardware back key and always consumes the event, so the default
     * back handling never runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webContainerFrame.visibility == View.GONE && webContainerViewModel?.currentTab?.value == null) {
                finishActivity()
                return true
            }
            if (webContainerViewModel?.handleBackPress() != true) {
                finishActivity()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Same routing as loadInitialPage but with notify set to true and no scroll to the bottom when
     * going home.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val target = intent.getStringExtra(TARGET)
        if (target != null && target != WEB){
            webContainerViewModel?.onTabGoHome("web_trans_index")
        }else{
            handleIntent(intent, true)
        }
    }

    /**
     * A touch that starts outside the focused text field clears its focus and hides the keyboard;
     * the event is always passed on afterwards, so the touched view still gets it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * When the intent came from a notification, the main activity is started before this one
     * finishes.
     */
    fun finishActivity(){
        if (KeyboardUtils2.isFromNotification(intent)){
            KeyboardUtils2.startMainActivity(this)
        }
        finish()
    }

    // 处理网页超限页面返回的结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The screens the page's layout started (login, favourite login, settings, glossary ...)
        // answer here, its host activity; the tab shown hands them to its layout.
        if (requestCode != 2201) {
            webContainerViewModel?.findVisibleFragment()?.onLayoutResult(requestCode, resultCode, data)
        }
        // Tabs listed in "extra_closed_tabs" are closed first; a missing or non-list extra yields
        // an empty list.
        if (requestCode == 2201 && resultCode == RESULT_OK && data != null) {
            val extraClosedList = (data.getSerializableExtra("extra_closed_tabs") as? ArrayList<WebContainerTabInfo>) ?: arrayListOf()
            extraClosedList.forEach { tab -> webContainerViewModel?.onTabClose(tab) }

            // 取出标记，判断用户选择了哪个操作
            val action = data.getStringExtra("extra_action")

            when (action) {
                "action_clear_all" -> {
                    // Only when the other screen closed nothing itself are the current overflow
                    // tabs closed here.
                    if (extraClosedList.isEmpty()) {
                        getOverflowTabs().forEach { tab -> webContainerViewModel?.onTabClose(tab) }
                    }
                }
                "action_select" -> {
                    val tabInfo = (data.getSerializableExtra("extra_tab_info") as? WebContainerTabInfo)
                    // Stamping the time now makes the chosen tab sort as the newest, so it drops
                    // out of the overflow before it is stored and selected.
                    tabInfo?.timeStamp = System.currentTimeMillis()
                    webContainerViewModel?.updateWebTab(tabInfo)
                    webContainerViewModel?.onTabSelected(tabInfo)
                }
                "action_close_page" -> {
                    // 用户直接点击了关闭按钮，仅更新超限提示状态
                    val currentTotal = webContainerViewModel?.webTabs?.value?.size ?: 0
                    updateTabLimitTip(currentTotal)
                }
            }
        }
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionDialog?.dismiss()
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model writes its own tab state into the bundle that onCreate reads back.
        webContainerViewModel?.onSaveInstanceState(outState)
    }

    /**
     * Passes the content straight to the view model's collection handling.
     */
    fun addCollection(content: String) {
        webContainerViewModel?.addCollection(content)
    }

}
