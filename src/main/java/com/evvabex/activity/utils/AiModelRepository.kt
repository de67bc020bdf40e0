/*
 * A process-wide cache of AI translation models fetched from a config URL with OkHttp. The first
 * access to the object runs init, which starts a refresh. refresh parses the JSON list and
 * replaces the full list and the two scene-filtered lists together under the object's lock.
 * Readers can therefore see empty lists until the first response arrives. The default-model
 * getters pick the entry flagged isDefault == 1 within a scene list.
 */
package com.evvabex.activity.utils

import app.network.ApiClient
import com.evvabex.activity.model.AiModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The AI translation models of the model config (UrlManager.transModelConfigUrl): all of them, and
 * those offered for text ("text" in support_scene) and for web pages ("web"). Loaded on first use
 * and again on refresh.
 */
object AiModelRepository {

    @JvmField
    val instance: AiModelRepository = this

    val models = ArrayList<AiModel>()
    val textModels: MutableList<AiModel> = ArrayList()
    val webModels: MutableList<AiModel> = ArrayList()

    init {
        // No callback here: the first load is fire-and-forget, and callers that must wait call
        // refresh with their own callback.
        refresh(null)
    }

    @JvmStatic
    fun getInstance(): AiModelRepository = this

    fun getAiModels(): List<AiModel> = models

    @JvmStatic
    fun getAiModelList(): List<AiModel> = models

    /**
     * Falls back to the first text model when none has isDefault == 1, and returns null when the
     * list is empty, e.g. before the first load.
     */
    fun getDefaultTextModel(): AiModel? = textModels.firstOrNull { it.isDefault == 1 } ?: textModels.firstOrNull()

    fun getDefaultWebModel(): AiModel? = webModels.firstOrNull { it.isDefault == 1 } ?: webModels.firstOrNull()

    /** Loads the model list again; [callback] runs once it is in (or failed). */
    @JvmStatic
    fun refresh(callback: Runnable?) {
        // enqueue runs asynchronously and OkHttp calls back on its own thread, so the callback is
        // not on the main thread.
        ApiClient.getInstance().newGetCall(UrlManager.getInstance().transModelConfigUrl).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("AiModelRepository: " + e.message)
                callback?.run()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // HTTP error statuses also land in onResponse; a body that does not parse as a
                    // model list throws and is caught below, leaving the previous lists in place.
                    val list: List<AiModel> = Gson().fromJson(response.body!!.string(), object : TypeToken<List<AiModel>>() {}.type)
                    // Locks on the object so the three lists are replaced together; filtering by
                    // supportScene means one model can appear in both textModels and webModels.
                    synchronized(this@AiModelRepository) {
                        models.clear()
                        models.addAll(list)
                        textModels.clear()
                        textModels.addAll(list.filter { it.supportScene?.contains("text") == true })
                        webModels.clear()
                        webModels.addAll(list.filter { it.supportScene?.contains("web") == true })
                    }
                } catch (e: Exception) {
                    Logger.e("AiModelRepository: " + e.message)
                }
                // Runs after both success and a parse failure, so callers learn the load has ended
                // but not whether it worked.
                callback?.run()
            }
        })
    }
}
