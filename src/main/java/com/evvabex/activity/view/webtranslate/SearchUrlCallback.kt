/*
 * Handles the three actions of the page-load error popup by calling back into the layout: reload,
 * search for the current address without its scheme, or load it again over https.
 */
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
                private val layout = layout
    override fun refresh() {
        layout.reloadWeb2(true)
    }

    override fun onSearch() {
        try {
            val currentUrl = layout.getCurrentUrl()
            val address = currentUrl?.let {
                currentUrl.replace("http://", "")
            }?.replace("https://", "")?:""
            // Both schemes are stripped, so only host and path follow the search URL; a null
            // current URL searches for an empty address.
            layout.loadWebPage(ApiUrls.bingSearchUrl + address,
                ApiUrls.bingSearchUrl + address,
                "",
                false)
            DataTrackingUtil.trackEvent("click_search_website", "url", address)
        } catch (e: Exception) {
            // Failures are only logged, so the action quietly does nothing.
            Logger.d(e.message)
        }
    }

    override fun onOpenInHttps() {
        try {
            val currentUrl = layout.getCurrentUrl()
            val httpsUrl = currentUrl?.let {
                currentUrl.replace("http://", "https://")
            }?:""
            layout.loadWebPage("", httpsUrl, "", false)
            DataTrackingUtil.trackEvent("click_use_https_protocal", "url", httpsUrl.replace("https://", ""))
        } catch (e: Exception) {
            Logger.d(e.message)
        }
    }
}
