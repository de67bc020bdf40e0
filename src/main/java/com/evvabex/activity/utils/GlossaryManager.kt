/*
 * Holds two glossary lists in memory, one shared by all users and one for the current user. It
 * fills them from a preference cache, a built-in default and network requests. Loading starts as
 * soon as an instance is built, and the companion hands out one shared instance. The common list
 * is first set from the cache or the built-in JSON on an IO coroutine, then replaced by the
 * repository result, which is written back to the cache. The user list is replaced by a POST whose
 * dict_list field is parsed with Gson; failed or unparsable responses leave the lists as they
 * were.
 */
package com.evvabex.activity.utils

import android.text.TextUtils
import app.api.GlossaryRepository
import app.core.AppInitializer
import app.network.ApiClient3
import app.network.Result
import com.evvabex.activity.model.Glossary
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class GlossaryManager {

    /**
     * In this file the list is only replaced as a whole, by the success callbacks of
     * loadGlossaries and fetchUserGlossaries. It stays empty until one of them succeeds.
     */
    var userGlossaries: MutableList<Glossary> = ArrayList()
    /**
     * Set on the IO coroutine in loadGlossaries; code that reads it before that coroutine runs
     * sees an empty list.
     */
    var commonGlossaries: List<Glossary> = ArrayList()
    val dictStore: GlossaryRepository = GlossaryRepository()
    
    /**
     * Every construction, including the shared instance, starts a load at once. The lists then
     * fill in asynchronously, so they may still be empty right after construction.
     */
    init {
        loadGlossaries()
    }

    fun loadGlossaries() {
        // This coroutine and the user request below start independently, so either may finish
        // first, and neither waits for the other.
        CoroutineScope(Dispatchers.IO).launch {
            val key = "common_customer_dicts"
            val json = PreferenceHelper.get(AppInitializer.getContext(), key, "") ?: ""
            // An empty string, the default when nothing is cached, falls through to the built-in
            // list; any non-empty cached value is parsed as a Glossary array.
            if (!TextUtils.equals(json, "")) {
                this@GlossaryManager.commonGlossaries = GsonUtils.fromJsonArray(json, Glossary::class.java) as List<Glossary>
            } else {
                // use the built-in default glossaries when nothing is cached
                val localJson = "[{\"name\":\"ao3_glossary_经典美漫\",\"name_en\":\"American Manga\",\"name_zh\":\"经典美漫\",\"icon\":\"https://cdn.example/xiaoyi-activity/flying-blade/ao3_us.png\",\"trans_type\":\"en2zh\"},{\"name\":\"ao3_glossary_英伦奇幻\",\"name_en\":\"British Fantasy\",\"name_zh\":\"英伦奇幻\",\"icon\":\"https://cdn.example/xiaoyi-activity/flying-blade/ao3_england_v2.png\",\"trans_type\":\"en2zh\"},{\"name\":\"ao3_glossary_经典日漫\",\"name_en\":\"Japanese Manga\",\"name_zh\":\"经典日漫\",\"icon\":\"https://cdn.example/xiaoyi-activity/flying-blade/ao3_japan_v2.png\",\"trans_type\":\"en2zh\"},{\"name\":\"ao3_glossary_唯美韩漫\",\"name_en\":\"Korean Manga\",\"name_zh\":\"唯美韩漫\",\"icon\":\"https://cdn.example/xiaoyi-activity/flying-blade/ao3_korean_v2.png\",\"trans_type\":\"en2zh\"},{\"name\":\"ao3_glossary_国风仙侠\",\"name_en\":\"Chinese Fairy\",\"name_zh\":\"国风仙侠\",\"icon\":\"https://cdn.example/xiaoyi-activity/flying-blade/ao3_zh.png\",\"trans_type\":\"en2zh\"},{\"name\":\"ao3_glossary_热门游戏\",\"name_en\":\"Popular Games\",\"name_zh\":\"热门游戏\",\"icon\":\"https://cdn.example/xiaoyi-activity/flying-blade/ao3_game_v2.png\",\"trans_type\":\"en2zh\"},{\"name\":\"medicine\",\"name_en\":\"Medical\",\"name_zh\":\"医学\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/medicine.png\",\"trans_type\":\"en2zh\"},{\"name\":\"law\",\"name_en\":\"Legal\",\"name_zh\":\"法学\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/law.png\",\"trans_type\":\"en2zh\"},{\"name\":\"economics\",\"name_en\":\"Economics\",\"name_zh\":\"经济学\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/economics.png\",\"trans_type\":\"en2zh\"},{\"name\":\"commerce\",\"name_en\":\"Trade\",\"name_zh\":\"商贸\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/commerce.png\",\"trans_type\":\"en2zh\"},{\"name\":\"computer\",\"name_en\":\"Computer\",\"name_zh\":\"计算机\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/computer.png\",\"trans_type\":\"en2zh\"},{\"name\":\"psychology\",\"name_en\":\"Psychology\",\"name_zh\":\"心理学\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/psychology.png\",\"trans_type\":\"en2zh\"},{\"name\":\"philosophy\",\"name_en\":\"Psychology\",\"name_zh\":\"哲学\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/philosophy.png\",\"trans_type\":\"en2zh\"},{\"name\":\"chemistry\",\"name_en\":\"chemistry\",\"name_zh\":\"化学\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/chemistry.png\",\"trans_type\":\"en2zh\"},{\"name\":\"physics\",\"name_en\":\"Philosophy\",\"name_zh\":\"物理\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/physics.png\",\"trans_type\":\"en2zh\"},{\"name\":\"machinery\",\"name_en\":\"Mechanical\",\"name_zh\":\"机械\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/machinery.png\",\"trans_type\":\"en2zh\"},{\"name\":\"design\",\"name_en\":\"Art Design\",\"name_zh\":\"艺术设计\",\"icon\":\"https://cdn.example/lingoCloud/newVersion/img/design.png\",\"trans_type\":\"en2zh\"}]"
                this@GlossaryManager.commonGlossaries = GsonUtils.fromJsonArray(localJson, Glossary::class.java) as List<Glossary>
            }
            // Runs only after the cache or default has been set, so the list can be used while
            // this request is pending. On success, the map's common_customer_dicts entry replaces
            // the list; if that entry is missing or null, the current list is kept. Either way the
            // resulting list is cached for the next load. An error changes nothing.
            val value = this@GlossaryManager.dictStore.fetchCommonGlossary()
            when (value) {
                is Result.ResultSuccess -> {
                    this@GlossaryManager.commonGlossaries = (value.data as Map<String?, List<Glossary>?>)["common_customer_dicts"] ?: this@GlossaryManager.commonGlossaries
                    PreferenceHelper.put(AppInitializer.getContext(), key, GsonUtils.toJson(this@GlossaryManager.commonGlossaries))
                }
                is Result.ResultError -> {
                }
            }
        }

        // The user part is skipped entirely when resolveUserId returns null or empty. Unlike
        // fetchUserGlossaries, it posts to the fixed dictUrl.
        val userId = UserManager.instance.resolveUserId(AppInitializer.getContext())
        if (!TextUtils.isEmpty(userId)) {
            val post = JSONObject()
            post.put("user_id", userId)
            post.put("os_type", "android")
            ApiClient3.postDefault(
                UrlManager.getInstance().dictUrl + "all", post, object : ApiClient3.ResultCallback() {
                    override fun onSuccess(resultJson: JSONObject) {
                        // A missing dict_list key or unparsable JSON throws inside this block and
                        // is ignored, so userGlossaries keeps its previous value.
                        try {
                            val result = resultJson.getString("dict_list")
                            val glossaryList: List<Glossary?> =
                                Gson().fromJson(result, object : TypeToken<List<Glossary?>?>() {}.type)
                            // Gson builds an ArrayList for a List type, which is why the cast to
                            // MutableList succeeds.
                            this@GlossaryManager.userGlossaries = glossaryList as MutableList<Glossary>
                        } catch (_: Exception) {
                        }
                    }
                })
        }
    }

    /**
     * Same request and handling as the user part of loadGlossaries, but the URL is built from the
     * given userId. An empty or null id sends nothing. onLoaded runs once the new list is held.
     */
    @JvmOverloads
    fun fetchUserGlossaries(userId: String?, onLoaded: Runnable? = null) {
        if (!TextUtils.isEmpty(userId)) {
            val post = JSONObject()
            post.put("user_id", userId)
            post.put("os_type", "android")
            ApiClient3.postDefault(
                UrlManager.getInstance().getUserDictUrl(userId) + "all", post, object : ApiClient3.ResultCallback() {
                    override fun onSuccess(resultJson: JSONObject) {
                        try {
                            val result = resultJson.getString("dict_list")
                            val glossaryList: List<Glossary?> = Gson().fromJson(
                                result,
                                object : TypeToken<List<Glossary?>?>() {}.type
                            )
                            this@GlossaryManager.userGlossaries = glossaryList as MutableList<Glossary>
                            // onLoaded runs on whichever thread delivers onSuccess, and it is
                            // skipped when parsing throws, so callers cannot count on it being
                            // called.
                            onLoaded?.run()
                        } catch (_: Exception) {
                        }
                    }
                })
        }
    }

    /**
     * Holds the only instance the companion hands out. The instance is built when the holder is
     * first initialized, which the JVM does exactly once.
     */
    private object GlossaryManagerHolder {
        val instance: GlossaryManager = GlossaryManager()
    }

    companion object {
        /**
         * The getter is renamed because the property's default JVM getter would also be named
         * getInstance and clash with the function below. Java callers can use either name.
         */
        @get:JvmName("instanceValue")
        val instance: GlossaryManager = GlossaryManagerHolder.instance

        fun getInstance(): GlossaryManager = instance
    }
}
