/*
 * Owns the portal's web shortcuts and a curated list of suggested websites. Shortcuts are LitePal
 * rows mirrored in an in-memory list: the first launch may seed one from channel extras, later
 * launches load all saved rows, and the add and remove methods update the database, the list, a
 * toast and a tracking event together. The suggested list arrives asynchronously from a JSON file
 * requested in init, so getSelectedWebsites returns an empty list until that response is parsed.
 * Two preference flags record whether the try hint and the long-press guide have been shown.
 */
package com.evvabex.activity.utils

import android.text.TextUtils
import channel.ChannelUtil
import com.evvabex.activity.R
import com.evvabex.activity.model.MyHistory
import com.evvabex.activity.model.PortalShortcut
import app.core.AppInitializer
import app.network.ApiClient
import app.network.JsonUtils
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.crud.DataSupport

class PortalShortcutManager {
    /**
     * A CopyOnWriteArrayList lets callers iterate while the network callback appends to it from
     * another thread.
     */
    private val selectedWebsites: MutableList<MyHistory> = CopyOnWriteArrayList()
    /**
     * Holds the same objects as the saved rows; removing one here without delete() leaves it in
     * the database.
     */
    private val shortcuts: MutableList<PortalShortcut> = ArrayList()
    var isShortcutTry: Boolean = false
        private set
    var isLongPressGuide: Boolean = false
        private set

    private object InstanceHolder {
        val instance = PortalShortcutManager()
    }

    init {
        // Defaults to true, so only the very first launch takes this branch; the flag is cleared
        // below whether or not a shortcut was seeded.
        val initShortcut = PreferenceHelper.get(AppInitializer.getContext(), "init_shortcut", true)
        if (initShortcut) {
            // First launch: seed a shortcut from the channel's extra info, if any
            val channelInfo = ChannelUtil.getChannelInfo(AppInitializer.getContext())
            val map = channelInfo?.getExtras()
            if (map != null) {
                val shortcut_name = map["shortcut_name"]
                val shortcut_url = map["shortcut_url"]

                // Both extras must be present; if either is missing, nothing is seeded or saved.
                if (shortcut_name != null && shortcut_url != null) {
                    val newShortcut = PortalShortcut()
                    newShortcut.setName(shortcut_name)
                    newShortcut.setUrl(shortcut_url)
                    newShortcut.setImageId(1)
                    newShortcut.save()
                    shortcuts.add(newShortcut)
                }
            }
            PreferenceHelper.put(AppInitializer.getContext(), "init_shortcut", false)
        } else {
            // On the first launch this load is skipped, so the list holds at most the seeded
            // shortcut.
            val shortcutList: MutableList<PortalShortcut> =
                DataSupport.findAll<PortalShortcut>(PortalShortcut::class.java)
            if (shortcutList.size > 0) {
                shortcuts.addAll(shortcutList)
            }
        }

        this.isShortcutTry =
            PreferenceHelper.get(AppInitializer.getContext(), "shortcut_try", true)
        this.isLongPressGuide =
            PreferenceHelper.get(AppInitializer.getContext(), "shortcut_long_press_guide", true)

        // Load the curated website list
        val req = ApiClient.getInstance()
            .newGetCall("https://cdn.vendor.example/flying-blade/formal/config/translate/selected_websites.json")
        // A failure or non-success reply leaves the suggested list empty for the rest of the
        // process, since nothing retries the request.
        req.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                var array: JSONArray
                try {
                    if (!response.isSuccessful) return
                    val body = response.body
                    array = JSONArray(body!!.string())
                } catch (e: Exception) {
                    return
                }

                val size = array.length()
                val parsed = ArrayList<MyHistory>()
                // A malformed entry is dropped by the inner catch without stopping the remaining
                // entries.
                for (i in 0..<size) {
                    try {
                        val jsonObject = array.getJSONObject(i)
                        val history = MyHistory()
                        val title = history.Title()
                        title.setZh(JsonUtils.optString(jsonObject, "name"))
                        history.setTitle(title)
                        history.setLink(JsonUtils.optString(jsonObject, "url"))
                        history.setIconUrl(JsonUtils.optString(jsonObject, "logo"))
                        // The tag label comes from a per-language key: "tag_" followed by the tag
                        // KeyboardUtils2 returns for the current context.
                        history.setOrig(
                            JsonUtils.optString(
                                jsonObject,
                                "tag_" + KeyboardUtils2.getLanguageTag(AppInitializer.getContext())
                            )
                        )
                        history.setOrig_color(JsonUtils.optString(jsonObject, "tag_color"))
                        history.setContent_type("s")
                        parsed.add(history)
                    } catch (e: Exception) {
                    }
                }
                // Added in a single call after parsing, so readers never see a partly built list.
                selectedWebsites.addAll(parsed)
            }
        })
    }

    fun addShortcut(url: String, name: String, imageUrl: String, imageId: Int, from: String) {
        insertShortcut(url, name, imageUrl, imageId, from, true)
    }

    /**
     * Runs in this order: optional toast, save to the database, add to the list, then track the
     * URL, name and source in an event. There is no duplicate check, so the same URL can be added
     * twice.
     */
    fun insertShortcut(
        url: String,
        name: String,
        imageUrl: String,
        imageId: Int,
        from: String,
        showToast: Boolean
    ) {
        if (showToast) {
            ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.added_shortcus)
        }
        val shortcut = PortalShortcut()
        shortcut.setUrl(url)
        shortcut.setName(name)
        shortcut.setImageUrl(imageUrl)
        shortcut.setImageId(imageId)
        shortcut.save()
        shortcuts.add(shortcut)

        val jo = JSONObject()
        jo.put("url", url)
        jo.put("name", name)
        jo.put("from", from)
        DataTrackingUtil.trackEventObject("submit_add_web_shortcut", jo)
    }

    fun addShortcutDefaultIcon(url: String, name: String, imageUrl: String, from: String) {
        // Passes image id 0, while the channel-seeded shortcut uses 1.
        this.addShortcut(url, name, imageUrl, 0, from)
    }

    /**
     * Clears the flag and persists false once; later calls do nothing.
     */
    fun markTryShown() {
        if (this.isShortcutTry) {
            this.isShortcutTry = false
            PreferenceHelper.put(AppInitializer.getContext(), "shortcut_try", false)
        }
    }

    fun markLongPressGuideShown() {
        if (this.isLongPressGuide) {
            this.isLongPressGuide = false
            PreferenceHelper.put(AppInitializer.getContext(), "shortcut_long_press_guide", false)
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getSelectedWebsites(): List<MyHistory> {
        return selectedWebsites
    }

    fun getShortcuts(): List<PortalShortcut> {
        return shortcuts
    }

    fun removeShortcut(shortcut: PortalShortcut) {
        // A shortcut not held in the list is ignored, with no toast, tracking or database delete.
        if (!shortcuts.contains(shortcut)) {
            return
        }
        ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.removed_shortcuts)
        shortcuts.remove(shortcut)

        val jo = JSONObject()
        jo.put("url", shortcut.getUrl())
        jo.put("name", shortcut.getName())
        DataTrackingUtil.trackEventObject("submit_remove_web_shortcut", jo)

        shortcut.delete()
    }

    fun removeShortcutByUrlAndName(url: String, name: String) {
        // Removes only the first shortcut that matches both URL and name.
        for (shortcut in shortcuts) {
            if (!TextUtils.equals(shortcut.getUrl(), url) || !TextUtils.equals(shortcut.getName(), name)) {
                continue
            }
            ToastUtils.showLongToast(AppInitializer.getContext(), "已从捷径移除")
            shortcuts.remove(shortcut)

            val jo = JSONObject()
            jo.put("url", shortcut.getUrl())
            jo.put("name", shortcut.getName())
            DataTrackingUtil.trackEventObject("submit_remove_web_shortcut", jo)

            shortcut.delete()
            // Stopping right after the removal is required, since continuing the ArrayList
            // iteration after a removal would throw ConcurrentModificationException.
            break
        }
    }

    companion object {
        private val instance = InstanceHolder.instance
        fun getInstance(): PortalShortcutManager {
            return instance
        }
    }
}
