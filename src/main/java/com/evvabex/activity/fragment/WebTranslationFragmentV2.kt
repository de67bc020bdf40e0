/*
 * A fragment showing one web tab through a WebTranslateLayoutV2 that is inflated as its root view.
 * Addresses come from the newInstance arguments, from saved state or from openTab, and all of them
 * go through loadUrl, which turns translation on and reloads under the no-translate list. The
 * layout's callbacks become WebContainerTabInfo updates, stamped with the current time and sent to
 * the container activity's view model. Results of screens the layout started come back through
 * onLayoutResult and are routed by request code. The layout reference exists only between
 * onCreateView and onDestroyView, and every method that needs it returns early when it is null.
 */
package com.evvabex.activity.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.evvabex.activity.R
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.model.WebContainerTabInfo
import com.evvabex.activity.popupwindow.AIGlossaryEditorPopupWindow
import com.evvabex.activity.popupwindow.FavoriteEditPopup
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.webtranslate.WebBottomBarView
import com.evvabex.activity.view.webtranslate.WebTranslateLayoutV2

/**
 * One browser tab of WebContainerActivity: hosts a WebTranslateLayoutV2, loads the tab's url and
 * reports title and url changes back to the container's WebTabsViewModel.
 */
class WebTranslationFragmentV2 : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView after destroyWeb, so it is null whenever no
     * view exists.
     */
    private var webTranslateLayout: WebTranslateLayoutV2? = null
    /** Tag of the tab shown now (openTab stores it in the arguments for a recreated view). */
    var tabTag: String? = null
        private set
    /**
     * When true, a back press the layout does not consume sends the container to its tab overview
     * instead of letting the caller leave.
     */
    private var goHomeOnBack = false

    /**
     * Null before onCreateView and after onDestroyView.
     */
    val webView: WebView?
        get() = webTranslateLayout?.webView

    companion object {
        @JvmStatic
        fun newInstance(url: String, tag: String, offline: Boolean): WebTranslationFragmentV2 {
            val fragment = WebTranslationFragmentV2()
            // The keys are "webUrl", "tag" and "isOffline"; onViewCreated reads the first two, and
            // openTab rewrites "tag".
            fragment.arguments = Bundle().apply {
                putString("webUrl", url)
                putString("tag", tag)
                putBoolean("isOffline", offline)
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_web_translation_v2, container, false)
        // The inflated root is the WebTranslateLayoutV2 itself, and this cast throws if the layout
        // file's root becomes anything else.
        val layout = view as WebTranslateLayoutV2
        webTranslateLayout = layout
        layout.setUser(UserManager.getInstance().userInfo)
        layout.setOnWebTranslationListener(object : WebTranslateLayoutV2.EditCallback {
            // The page changed (its title and address): the tab takes both, as on a finished load.
            override fun onEditConfirmed(content: String, update: String?) {
                updateWebTab(content, update)
            }

            // The tab overview: the container shows its tab list.
            override fun onClose2() {
                goHome()
            }

            // A page finished loading: the tab takes its title and url.
            override fun onDismiss() {
                // The title and url are read from the layout when the callback fires, so the tab
                // gets the page as it stands after the load.
                updateWebTab(layout.title, layout.getWebUrl())
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read from the arguments on every view creation, so a tag that openTab stored there
        // survives a recreated view.
        tabTag = arguments?.getString("tag")
        // Saved state wins over the arguments, so after recreation the last page shown is loaded
        // rather than the tab's first address; an empty result loads nothing.
        val url = savedInstanceState?.getString("webUrl") ?: arguments?.getString("webUrl")
        if (!url.isNullOrEmpty()) {
            loadUrl(url)
        }
    }

    override fun onResume() {
        super.onResume()
        webTranslateLayout?.onWebResume()
        // Night mode and the translation's text style follow the current theme.
        webTranslateLayout?.loadTranslate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the layout has no url, null is saved and onViewCreated falls back to the arguments'
        // url.
        outState.putString("webUrl", webTranslateLayout?.getWebUrl())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The web view is destroyed while the layout can still be reached, and only then is the
        // reference dropped.
        webTranslateLayout?.destroyWeb()
        webTranslateLayout = null
    }

    fun setGoHomeOnBack(goHomeOnBack: Boolean) {
        this.goHomeOnBack = goHomeOnBack
    }

    /** Shows another tab in this fragment. */
    fun openTab(tab: WebContainerTabInfo) {
        tabTag = tab.tag
        // Without arguments, that is a fragment not made by newInstance, the tag is kept only in
        // the field and is lost on recreation.
        arguments?.putString("tag", tab.tag)
        tab.url?.let { loadUrl(it) }
    }

    /**
     * Loads the address with translation on, unless the page is on the no-translate list: the
     * layout checks that list itself only for a signed-in user, reloadWithUrl checks it for a
     * visitor too.
     */
    fun loadUrl(url: String) {
        // A call without a view is dropped, not queued.
        val layout = webTranslateLayout ?: return
        // Translation and the address are set before the reload, so the reload runs with both.
        layout.setTrans(true)
        layout.setWebUrl(url)
        applyNoTransList(layout)
    }

    /**
     * reloadWithUrl applies the no-translate list and shows the bar's buttons (model, glossary,
     * style); a visitor's bar keeps its sign-in card instead.
     */
    private fun applyNoTransList(layout: WebTranslateLayoutV2) {
        layout.reloadWithUrl()
        // Checked after the reload, so the visitor's bar ends in its signed-out state whatever the
        // reload showed.
        if (UserManager.getInstance().userInfo == null) {
            layout.findViewById<WebBottomBarView>(R.id.web_bottom_bar)?.setLoginState(false)
        }
    }

    /** Results of the screens the layout started (their request codes are the layout's). */
    fun onLayoutResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val layout = webTranslateLayout ?: return
        // A cancelled or failed result changes nothing, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // signed in from the bar, the page, a glossary word or the VIP offer
            2110, 2113, 2114, 2118, 2888 -> layout.onUserLogin(UserManager.getInstance().userInfo)
            // signed in from the favourite prompt: the page is favourited
            2111 -> {
                layout.onUserLogin(UserManager.getInstance().userInfo)
                // After the sign-in, the favourite window opens for the page the layout shows now.
                bindPopupFavorites(layout.getWebUrl())
            }
            // the no-translate list was edited
            2116 -> applyNoTransList(layout)
            2117 -> layout.markAvailable()
            // the translation settings or style editor: style and translation again
            2119 -> layout.refreshAll(true)
            // a glossary made from the page
            3002 -> layout.refreshAll(false)
            // terms generated from a selected passage: the result page shows them to be saved
            AIGlossaryEditorPopupWindow.REQUEST_CODE ->
                layout.openGlossaryResult(data?.getStringExtra("extra_dict_generate_id").orEmpty())
        }
    }

    fun handleBackPress(): Boolean {
        // The layout gets the first chance to consume back; goHomeOnBack applies only when it
        // declines, and false leaves the press to the caller.
        if (webTranslateLayout?.handleBackPress() == true) {
            return true
        }
        if (goHomeOnBack) {
            goHome()
            return true
        }
        return false
    }

    /**
     * The favourite window in add form, with the page's title as its name; once saved the page is
     * marked favorited.
     */
    fun bindPopupFavorites(url: String?) {
        val layout = webTranslateLayout ?: return
        val host = activity ?: return
        // Needs an attached activity; with none, nothing opens.
        val popup = FavoriteEditPopup(host, null)
        popup.setListener(object : FavoriteEditPopup.OnFavoriteListener() {
            override fun onFavoriteAdded(link: String?) {
                // The saved link is compared with the layout's url at save time, so if the tab has
                // moved to another page meanwhile, that page is not marked.
                if (link == layout.getWebUrl()) {
                    layout.setFaved(true)
                }
            }
        })
        popup.showWithTranslation(url, layout.title)
    }

    private fun goHome() {
        // Outside WebContainerActivity, or before its view model exists, nothing happens.
        val container = (activity as? WebContainerActivity)?.webContainerViewModel ?: return
        // The container first switches this tab to its overview and then scrolls that list to its
        // end.
        container.onTabGoHome("web_page_view")
        container.onScrollBottom()
    }

    private fun updateWebTab(title: String?, url: String?) {
        val container = (activity as? WebContainerActivity)?.webContainerViewModel ?: return
        // A fresh info object carries only tag, title, url and time; the tag is what ties it to
        // this tab.
        val tab = WebContainerTabInfo()
        tab.tag = tabTag
        tab.title = title
        // A null url is not copied, so the new info keeps the url it was created with.
        if (url != null) {
            tab.url = url
        }
        tab.timeStamp = System.currentTimeMillis()
        container.updateWebTab(tab)
    }
}
