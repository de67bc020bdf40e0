/*
 * Keeps the set of host names treated as Ao3 hosts and rewrites matching URLs so they carry
 * view_adult=true. The singleton loads a host list cached in preferences when it is built.
 * fetchHostList later replaces that list from the network and writes the raw JSON array back under
 * the same preference key, so the next launch starts from the last fetched list. isAo3Url checks
 * the built-in domain plus every listed host, and addViewAdultParam relies on it to decide whether
 * to touch a URL.
 */
package com.evvabex.activity.utils

import app.core.AppInitializer
import app.network.ApiClient
import app.network.RawApiClient
import org.json.JSONObject

class Ao3HostManager private constructor() {
    /**
     * Host substrings matched by isAo3Url; the list is replaced as a whole, never edited in place.
     */
    private var hostList = ArrayList<String>()
    private var cachedHostsJson = ""

    private object InstanceHolder {
        val instance = Ao3HostManager()
    }

    init {
        loadCachedHosts()
    }

    /**
     * Failures are swallowed, and a non-empty reply is kept only in cachedHostsJson without
     * changing hostList.
     */
    private fun loadHostsFromNetwork() {
        try {
            val json = ApiClient.getInstance().fetchString(UrlManager.getInstance().getAo3HostConfigUrl())
            if (json != null && json.isNotEmpty()) {
                cachedHostsJson = json
            }
        } catch (e: Exception) {
        }
    }

    /**
     * For example ".../works/1#top" becomes ".../works/1?view_adult=true#top", and
     * ".../works/1?page=2" gets "&view_adult=true" appended. Null gives "", and URLs that don't
     * match or already carry the flag come back unchanged.
     */
    fun addViewAdultParam(url: String?): String {
        var url = url
        if (url.isNullOrEmpty()) return url ?: ""
        if (!isAo3Url(url)) return url
        if (url.contains("view_adult=true")) return url
        // Insert the query parameter before any fragment
        val hashIndex = url.indexOf('#')
        val base = if (hashIndex >= 0) url.substring(0, hashIndex) else url
        val fragment = if (hashIndex >= 0) url.substring(hashIndex) else ""
        val separator = if (base.contains("?")) "&" else "?"
        url = base + separator + "view_adult=true" + fragment
        return url
    }

    fun fetchHostList() {
        RawApiClient.getWithCode(UrlManager.getInstance().getAo3HostListUrl(), object : RawApiClient.StatusCallback() {
            override fun onFailure3() {
                Logger.d("getAo3HostList onNetError")
            }

            override fun onSuccess(jo: JSONObject?) {
                super.onSuccess(jo)
                try {
                    Logger.d("getAo3HostList", "$jo")
                    val dataArray = jo?.getJSONArray("dataList")
                    val dataString = "$dataArray"
                    val dataList: List<String?> = GsonUtils.fromJsonList(dataString, String::class.java)
                    // The list is swapped only after parsing succeeds; a missing dataList throws
                    // and leaves both the old list and the cache as they were.
                    hostList = dataList as ArrayList<String>
                    saveCache(dataString)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun refreshAsync() {
        Thread { loadHostsFromNetwork() }.start()
    }

    fun getHostList(): ArrayList<String> {
        return hostList
    }

    fun isAo3Url(url: String): Boolean {
        if (url.contains("archiveofourown.org")) return true
        // This is a substring match, so a host also matches when it appears anywhere in the URL,
        // including its path or query.
        for (host in hostList) {
            if (url.contains(host)) {
                return true
            }
        }
        return false
    }

    private fun loadCachedHosts() {
        try {
            val context = AppInitializer.getContext()
            val cached = PreferenceHelper.get(context, Ao3HostCacheKey, "") as? String
            if (cached.isNullOrEmpty()) return
            val list = GsonUtils.fromJsonList(cached, String::class.java) as? ArrayList<String>
            if (list != null && list.isNotEmpty()) {
                hostList = list
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveCache(json: String?) {
        try {
            if (json.isNullOrEmpty()) return
            PreferenceHelper.put(AppInitializer.getContext(), Ao3HostCacheKey, json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setHostList(hostList: ArrayList<String>) {
        this.hostList = hostList
    }

    companion object {
        private const val Ao3HostCacheKey = "ao3_host_list_cache"
        @JvmField
        val instance = InstanceHolder.instance
    }
}
