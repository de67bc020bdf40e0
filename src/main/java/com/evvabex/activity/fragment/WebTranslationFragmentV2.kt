package com.evvabex.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.network.ApiClient3
import com.evvabex.activity.R
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.model.WebContainerTabInfo
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.webtranslate.WebTranslateLayoutV2
import org.json.JSONObject

/**
 * One browser tab of WebContainerActivity: hosts a WebTranslateLayoutV2, loads the tab's url and
 * reports title and url changes back to the container's WebTabsViewModel.
 */
class WebTranslationFragmentV2 : Fragment() {

    private var webTranslateLayout: WebTranslateLayoutV2? = null
    /** Tag of the tab shown now (the fragment keeps the tag of the tab it was added for). */
    var tabTag: String? = null
        private set
    private var goHomeOnBack = false

    val webView: WebView?
        get() = webTranslateLayout?.webView

    companion object {
        @JvmStatic
        fun newInstance(url: String, tag: String, offline: Boolean): WebTranslationFragmentV2 {
            val fragment = WebTranslationFragmentV2()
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
        val layout = view as WebTranslateLayoutV2
        webTranslateLayout = layout
        layout.setUser(UserManager.getInstance().userInfo)
        layout.setOnWebTranslationListener(object : WebTranslateLayoutV2.EditCallback {
            override fun onEditConfirmed(content: String, update: String?) {
            }

            // The tab overview: the container shows its tab list.
            override fun onClose2() {
                goHome()
            }

            // A page finished loading: the tab takes its title and url.
            override fun onDismiss() {
                updateWebTab(layout.title, layout.getWebUrl())
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabTag = arguments?.getString("tag")
        val url = savedInstanceState?.getString("webUrl") ?: arguments?.getString("webUrl")
        if (!url.isNullOrEmpty()) {
            webTranslateLayout?.setWebUrl(url)
        }
    }

    override fun onResume() {
        super.onResume()
        webTranslateLayout?.onWebResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("webUrl", webTranslateLayout?.getWebUrl())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webTranslateLayout?.destroyWeb()
        webTranslateLayout = null
    }

    fun setGoHomeOnBack(goHomeOnBack: Boolean) {
        this.goHomeOnBack = goHomeOnBack
    }

    /** Shows another tab in this fragment. */
    fun openTab(tab: WebContainerTabInfo) {
        tabTag = tab.tag
        tab.url?.let { loadUrl(it) }
    }

    fun loadUrl(url: String) {
        webTranslateLayout?.setWebUrl(url)
    }

    fun handleBackPress(): Boolean {
        if (webTranslateLayout?.handleBackPress() == true) {
            return true
        }
        if (goHomeOnBack) {
            goHome()
            return true
        }
        return false
    }

    /** Adds the page to the user's favorites (POST page/favorite) and marks it favorited. */
    fun bindPopupFavorites(url: String?) {
        val layout = webTranslateLayout ?: return
        val params = JSONObject()
        params.put("user_id", UserManager.getInstance().userId)
        params.put("name", layout.title)
        params.put("url", url)
        ApiClient3.postDefault(UrlManager.getInstance().favoriteUrl, params, object : ApiClient3.ResultCallback() {
            override fun onSuccess(result: JSONObject) {
                if (url == layout.getWebUrl()) {
                    layout.setFaved(true)
                }
            }
        })
    }

    private fun goHome() {
        val container = (activity as? WebContainerActivity)?.webContainerViewModel ?: return
        container.onTabGoHome("web_page_view")
        container.onScrollBottom()
    }

    private fun updateWebTab(title: String?, url: String?) {
        val container = (activity as? WebContainerActivity)?.webContainerViewModel ?: return
        val tab = WebContainerTabInfo()
        tab.tag = tabTag
        tab.title = title
        if (url != null) {
            tab.url = url
        }
        tab.timeStamp = System.currentTimeMillis()
        container.updateWebTab(tab)
    }
}
