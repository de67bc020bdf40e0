package com.evvabex.activity.view.webtranslate

import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.Logger
import app.network.ApiUrls
import popup.WebLoadErrorPopup

/**
 * Actions offered when a page fails to load: reload, search for the address,
 * or open it again over https.
 */
class SearchUrlCallback internal constructor(layout: WebTranslateLayoutV2): WebLoadErrorPopup.ErrorListener {
                private val v = layout
    override fun refresh() {
        v.reloadWeb2(true)
    }

    override fun onSearch() {
        try {
            val currentUrl = v.getCurrentUrl()
            val replace = currentUrl?.let {
                currentUrl.replace("http://", "")
            }?.replace("https://", "")?:""
            // The search URL is passed as both the first and second argument.
            v.loadWebPage(ApiUrls.bingSearchUrl + replace,
                ApiUrls.bingSearchUrl + replace,
                "",
                false)
            DataTrackingUtil.trackEvent("click_search_website", "url", replace)
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }

    override fun onOpenInHttps() {
        try {
            val currentUrl = v.getCurrentUrl()
            val replace = currentUrl?.let {
                // Only a plain http prefix is rewritten; a URL already using https passes
                // unchanged and a null URL loads an empty address.
                currentUrl.replace("http://", "https://")
            }?:""
            v.loadWebPage("", replace, "", false)
            // The tracked URL omits the scheme.
            DataTrackingUtil.trackEvent("click_use_https_protocal", "url", replace.replace("https://", ""))
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }
}
