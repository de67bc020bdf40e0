/*
 * Holds the list of web tabs and the selected tab as LiveData, and keeps a single
 * WebTranslationFragmentV2 in rootContainer in step with them through the given FragmentManager.
 * The IWebContainer callbacks (create, close, select, close all, update) change the in-memory list
 * first, then persist it with WebContainerStore through saveTabs. The visible fragment is found by
 * scanning for a non-hidden WebTranslationFragmentV2. An existing fragment is reused by calling
 * its openTab, and a new one is added only when none is visible. The loading flag marks that a tab
 * page is showing, and handleBackPress relies on it.
 */
package app.translate

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evvabex.activity.fragment.WebTranslationFragmentV2
import com.evvabex.activity.interpreter.webcontainer.IWebContainer
import com.evvabex.activity.model.WebContainerTabInfo
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.FileUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.WebContainerStore
import org.json.JSONObject

class WebTabsViewModel(
    private var context: Context?,
    private var fragmentManager: FragmentManager?,
    container: Int,
    private var rootContainer: Int
) : ViewModel(), IWebContainer {
    /**
     * Bundle key under which onSaveInstanceState stores the tag of the visible fragment.
     */
    val FRAGMENT_TAG = "current_fragment"
    /**
     * Set through postValue by onScrollBottom, so it can be posted from any thread; resetAtBottom
     * clears it on the calling thread.
     */
    private var _atBottom = MutableLiveData<Boolean>()
    val atBottom: LiveData<Boolean> = _atBottom

    /**
     * True once a tab is opened or selected; false again after exitMultiWindow or after the last
     * tab is removed.
     */
    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    /**
     * The list is changed in place and then assigned back to value, so observers are notified
     * after each change.
     */
    private val _webTabs = MutableLiveData<ArrayList<WebContainerTabInfo>>()
    val webTabs: LiveData<ArrayList<WebContainerTabInfo>> = _webTabs

    private val _currentTab = MutableLiveData<WebContainerTabInfo?>()
    val currentTab: LiveData<WebContainerTabInfo?> = _currentTab


    /**
     * Starting with an empty list keeps _webTabs.value non-null, which the !! in selectTabByTag
     * depends on.
     */
    init {
        _webTabs.value = ArrayList()
        _loading.value = false
    }

    /**
     * 打开新标签
     */
    private fun openTab(tabInfo: WebContainerTabInfo?, goHomeOnBack: Boolean) {
        // A null tab, a missing fragment manager, or an empty url or tag makes the call do
        // nothing.
        if (tabInfo != null && fragmentManager != null && !tabInfo.url.isNullOrEmpty() && !tabInfo.tag.isNullOrEmpty()) {
            tabInfo.timeStamp = System.currentTimeMillis()
            _loading.value = true
            addTab(tabInfo)
            // A visible fragment is told to load the new tab; a fresh fragment is added only when
            // none is found.
            var fragment = findCurrentFragment()
            if (fragment != null) {
                fragment.setGoHomeOnBack(goHomeOnBack)
                fragment.openTab(tabInfo)
            } else {
                showTabFragment(tabInfo, goHomeOnBack)
            }
            _currentTab.value = tabInfo
        }
    }

    /**
     * 添加标签页
     */
    private fun addTab(tabInfo: WebContainerTabInfo) {
        var tabs = _webTabs.value ?: ArrayList()

        // Equality uses WebContainerTabInfo's equals; a duplicate is not added again, but openTab
        // still shows it.
        for (i in tabs.indices) {
            val tab: WebContainerTabInfo = tabs[i]
            if (tabInfo == tab) {
                // 若存在
                return
            }
        }
        // 若不存在
        tabs.add(tabInfo)
        _webTabs.value = tabs
    }

    private fun removeAllTabs() {
        var tabs = _webTabs.value ?: ArrayList()

        //移除缩略图文件
        var i = 0
        // Preview image files are deleted before the list is cleared, because afterwards the paths
        // are no longer reachable.
        while (i < tabs.size) {
            val tabInfo: WebContainerTabInfo = tabs[i]
            if (tabInfo.capturePreview != null) {
                FileUtils.deleteFile(tabInfo.capturePreview)
            }
            i++
        }
        // 重置当前选中标签
        _currentTab.value = null
        //移除所有标签
        tabs.clear()
        _webTabs.value = tabs
        // The persisted store is also cleared; onCloseAllTabs then saves the now empty list.
        context?.apply { WebContainerStore.getInstance().clear(this) }
        removeVisibleFragment()
    }

    /**
     * 移除标签页
     */
    private fun removeTab(tab: WebContainerTabInfo?) {
        if (tab == null) {
            return
        }
        // removeTabFromList also deletes the tab's preview file.
        removeTabFromList(tab)

        // 若删除了当前选中的标签页
        val currentTab = _currentTab.value
        if (tab == currentTab) {
            // 当前选中标签页置空
            _currentTab.value = null
        }

        // 标签列表为空
        if (_webTabs.value?.isEmpty() == true) {
            removeVisibleFragment()
            _loading.value = false
        }
    }


    private fun exitMultiWindow() {
        _loading.value = false
        // Requires the context to be an Activity; a null context or another context type makes the
        // cast throw.
        StatusBarUtil.setTranslucentStatusBar(context as Activity)
        StatusBarUtil.setLightNavigationBar(context as Activity)
    }

    /**
     * 显示多页面切换系列Fragment
     */
    private fun showTabFragment(tabInfo: WebContainerTabInfo, goHomeOnBack: Boolean) {
        fragmentManager?.apply {
            // A fragment is created only when both url and tag are non-null, and the tab tag also
            // becomes the fragment tag.
            tabInfo.url?.let { url ->
                tabInfo.tag?.let { tag ->
                    val webplaceFragment = WebTranslationFragmentV2.newInstance(
                        url,
                        tag,
                        tabInfo.isShowOffline
                    )
                    webplaceFragment.setGoHomeOnBack(goHomeOnBack)
                    beginTransaction()
                        .add(rootContainer, webplaceFragment, tag)
                        .commit()
                }
            }
        }
    }

    /**
     * 查找页面当前WebFragment
     */
    private fun findTabFragment(fragmentManager: FragmentManager?): WebTranslationFragmentV2? {
        if (fragmentManager == null) {
            return null
        }
        val fragments: List<Fragment> = fragmentManager.fragments
        var currentFragment: WebTranslationFragmentV2? = null
        // When several fragments are visible, the last matching one in the manager's list wins.
        for (fragment in fragments) {
            if (fragment.isHidden) continue
            if (fragment is WebTranslationFragmentV2) {
                currentFragment = fragment
            }
        }
        return currentFragment
    }


    /**
     * 查找页面当前WebFragment
     */
    private fun findCurrentFragment(): WebTranslationFragmentV2? {
        return findTabFragment(fragmentManager)
    }


    /**
     * 移除当前显示的Fragment
     */
    private fun removeVisibleFragment() {
        fragmentManager?.apply {
            // Because apply is inline, this return leaves removeVisibleFragment when no fragment
            // is visible.
            val fragment = findTabFragment(this) ?: return
            beginTransaction().remove(fragment).commit()
        }
    }

    private fun removeTabFromList(tabInfo: WebContainerTabInfo) {
        val tabs = _webTabs.value ?: ArrayList()
        // Only the first equal entry is removed; the break stops the loop right after removeAt has
        // shifted the indices.
        for (i in tabs.indices) {
            if (tabInfo == tabs[i]) {
                tabs[i].capturePreview?.apply { FileUtils.deleteFile(this) }
                tabs.removeAt(i)
                _webTabs.value = tabs
                break
            }
        }
    }

    private fun restoreTabs() {
        var tabs = ArrayList<WebContainerTabInfo>()
        // With a null context, an empty list replaces whatever tabs were held.
        context?.apply { tabs = WebContainerStore.getInstance().loadTabs(this@apply) as ArrayList<WebContainerTabInfo> }
        _webTabs.value = tabs
    }

    private fun saveTabs() {
        // The tabs are copied into a new list, so the store gets a snapshot rather than the
        // LiveData's own list.
        val temp = ArrayList<WebContainerTabInfo>()
        _webTabs.value?.apply { temp.addAll(this) }
        context?.apply { WebContainerStore.getInstance().saveTabs(this@apply, temp) }
    }

    /**
     * 选择标签页
     */
    private fun selectTab(target: WebContainerTabInfo, animate: Boolean = true) {
        if (fragmentManager == null) {
            return
        }
        _loading.value = true

        var fragment = findCurrentFragment()
        if (fragment != null) {
            fragment.setGoHomeOnBack(animate)
            // The fragment reloads only when it shows a different tag, so reselecting the same tab
            // does not reload it.
            if (fragment.tabTag != target.tag) {
                fragment.openTab(target)
            }
        } else {
            showTabFragment(target, animate)
        }
        _currentTab.value = target
    }

    override fun addCollection(title: String?) {
        findTabFragment(fragmentManager)?.bindPopupFavorites(title)
    }

    override fun findVisibleFragment(): WebTranslationFragmentV2? {
        return findTabFragment(fragmentManager)
    }


    fun handleBackPress(): Boolean {
        val currentFragment: WebTranslationFragmentV2? = findTabFragment(fragmentManager)
        // While a tab page is loading and a fragment is visible, the fragment handles back.
        // Otherwise the current tab is reselected and true is returned. With no current tab, the
        // method returns false.
        return if (currentFragment != null && _loading.value == true) {
            currentFragment.handleBackPress()
        } else {
            val tab = _currentTab.value
            if (tab != null) {
                selectTab(tab)
                true
            } else {
                false
            }
        }
    }
    fun resetAtBottom() {
        _atBottom.value = false
    }

    override fun onCloseAllTabs() {
        removeAllTabs()
        saveTabs()
    }

    override fun onDestroy() {

    }

    override fun onRestoreTabCache() {
        restoreTabs()
    }

    /**
     * Stores the visible fragment's tag under FRAGMENT_TAG, then lets that fragment add its own
     * state to the same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState ?: return
        findTabFragment(fragmentManager)?.apply {
            outState.putString(FRAGMENT_TAG, this.tag)
        }
        findTabFragment(fragmentManager)?.onSaveInstanceState(outState)
    }

    override fun onScrollBottom() {
        _atBottom.postValue(true)
    }

    override fun onTabClose(mTabInfo: WebContainerTabInfo?) {
        // The tab is removed before saving, so the stored list no longer contains it.
        removeTab(mTabInfo)
        saveTabs()
        DataTrackingUtil.trackEvent("remove_page_window", "url", mTabInfo?.url)
    }

    override fun onTabCreate(mTabInfo: WebContainerTabInfo?, goHomeOnBack: Boolean) {
        openTab(mTabInfo, goHomeOnBack)
        saveTabs()
        DataTrackingUtil.trackEvent("create_page_window","url",mTabInfo?.url)
    }

    override fun onTabGoHome(from: String) {
        val jsonObject = JSONObject()
        try{
            jsonObject.put("from",from)
            // A null list is reported as a window_count of 0; three open tabs give 3.
            jsonObject.put("window_count",_webTabs.value?.size?:0)
        }catch (e:Exception){ }
        DataTrackingUtil.trackEventObject("view_web_multi_window",jsonObject)
        exitMultiWindow()
    }

    override fun onTabSelected(tab: WebContainerTabInfo?) {
        tab?.apply {
            selectTab(this)
            DataTrackingUtil.trackEvent("choose_page_in_multi_window","url",this.url)
        }
    }

    fun selectTabByTag(tag: String?, animate: Boolean) {
        if (fragmentManager == null || tag == null) {
            return
        }

        // Only the first tab with a matching tag is selected.
        for (item in _webTabs.value!!) {
            if (item.tag == tag) {
                selectTab(item, animate)
                break
            }
        }
    }

    /**
     * Finds the entry by tag and copies the incoming fields onto it; saveTabs runs whether or not
     * an entry matched.
     */
    override fun updateWebTab(tab: WebContainerTabInfo?) {
        val tabs = _webTabs.value ?: ArrayList()
        for (i in tabs.indices) {
            val item = tabs[i]
            if (item.tag != tab?.tag) {
                continue
            }
            tab?.apply {
                // Title and url are copied only when non-null, so a partial update keeps the old
                // values.
                tab.title?.apply {tabs[i].title = tab.title}
                tab.url?.apply {tabs[i].url = tab.url}

                // A new preview replaces the old one, and the old file is deleted first; the
                // timestamp below is always copied.
                if(tab.capturePreview!=null){
                    tabs[i].capturePreview?.apply { FileUtils.deleteFile(this) }
                    tabs[i].capturePreview = tab.capturePreview
                }
                tabs[i].timeStamp = tab.timeStamp

            }
            _webTabs.value = tabs
            break
        }
        saveTabs()
    }
}
