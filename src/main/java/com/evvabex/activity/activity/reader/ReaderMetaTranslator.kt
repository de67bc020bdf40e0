/*
 * Translates a work's metadata and its chapter labels through InterpretationApi, then puts each
 * result back beside its source text. Metadata texts are gathered into one flat list, and a
 * MetaSourcePlan records where each text sits in that list. translateLines joins the list into a
 * single request and turns the reply into a list of the same length, so a reply's position matches
 * its source's position. The public suspend functions call translateLines only when there is
 * non-blank text, and on failure they return the input unchanged or all nulls.
 */
package com.evvabex.activity.activity.reader

import app.api.InterpretationApi
import app.network.Result
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.AppSession

class ReaderMetaTranslator(
    private val repository: InterpretationApi = InterpretationApi()
) {
    companion object {
        private const val TAG = "ReaderMetaTranslator"
        /**
         * Used when the session has no AI model or its value is blank.
         */
        private const val DEFAULT_MODEL = "model_multi:v4"
    }

    // 收集元信息原文并记录索引映射，供翻译后回填。
    private fun collectMetaSources(meta: WorkMeta): MetaSourcePlan {
        val sources = mutableListOf<String>()

        // Blank or null text is not sent and gets index -1; otherwise the index is its position in
        // sources, so for a null title the first rating gets 0.
        fun add(text: String?): Int {
            if (text.isNullOrBlank()) return -1
            sources.add(text)
            return sources.size - 1
        }

        // Keeps one index per item, including -1, so index i always belongs to item i.
        fun addList(items: List<MetaItem>): List<Int> {
            return items.map { add(it.original) }
        }

        // The order of these calls sets the order of sources and of the reply, so the plan's
        // indices depend on it.
        val titleIdx = add(meta.title)
        val ratingIdx = add(meta.rating?.original)
        val fandomIdx = addList(meta.fandoms)
        val relationshipIdx = addList(meta.relationships)
        val characterIdx = addList(meta.characters)
        val freeformIdx = addList(meta.freeforms)

        return MetaSourcePlan(
            sources = sources,
            titleIdx = titleIdx,
            ratingIdx = ratingIdx,
            fandomIdx = fandomIdx,
            relationshipIdx = relationshipIdx,
            characterIdx = characterIdx,
            freeformIdx = freeformIdx
        )
    }

    /**
     * An index of -1, an index outside the reply or a blank reply all count as no translation.
     */
    private fun pick(list: List<String>, index: Int): String? {
        if (index < 0 || index >= list.size) return null
        val text = list[index]
        return if (text.isBlank()) null else text
    }

    private fun applyList(list: List<String>, items: List<MetaItem>, indices: List<Int>): List<MetaItem> {
        return items.mapIndexed { i, item ->
            val idx = indices.getOrElse(i) { -1 }
            val translated = pick(list, idx)
            if (translated == null) {
                item
            } else {
                item.copy(translated = translated)
            }
        }
    }

    // 将翻译结果回填到结构化标签中。
    private fun applyMetaTranslations(meta: WorkMeta, plan: MetaSourcePlan, list: List<String>): WorkMeta {
        val title = pick(list, plan.titleIdx)
        val ratingTranslated = pick(list, plan.ratingIdx)
        // A null rating stays null, and a rating without a translation keeps its old translated
        // value.
        val rating = meta.rating?.let { item ->
            if (ratingTranslated == null) {
                item
            } else {
                item.copy(translated = ratingTranslated)
            }
        }
        return meta.copy(
            translatedTitle = title,
            rating = rating,
            fandoms = applyList(list, meta.fandoms, plan.fandomIdx),
            relationships = applyList(list, meta.relationships, plan.relationshipIdx),
            characters = applyList(list, meta.characters, plan.characterIdx),
            freeforms = applyList(list, meta.freeforms, plan.freeformIdx)
        )
    }

    // 拼装翻译接口需要的语言参数。
    private fun buildLangParams(): HashMap<String, String> {
        val langPair = LanguageManager.getInstance().webLanguagePair
        // The pair is split on "2", so "en2zh" gives source "en" and target "zh", and a missing or
        // blank part falls back to "auto" or "zh".
        val pairs = langPair.split("2")
        val params = hashMapOf(
            "mode" to "normal",
            "source_lang" to (pairs.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "auto"),
            "target_lang" to (pairs.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "zh")
        )
        return params
    }

    // 解析接口返回的 target 列表，长度不足用空字符串补齐；缺少 target 时返回 null。
    private fun parseTarget(map: Map<String, Any?>, expect: Int): List<String>? {
        val target = map["target"]
        if (target == null) {
            Logger.e(TAG, "parseTarget target=null")
            return null
        }
        // The reply may be a list or one string, and a single string is split back into lines on
        // newlines.
        val list = if (target is List<*>) {
            target.map { it?.toString().orEmpty() }
        } else {
            target.toString().split("\n")
        }
        if (list.size != expect) {
            Logger.d(TAG, "parseTarget size mismatch got=${list.size} expect=$expect")
        }
        // The result is padded with "" or cut to expect entries, so with expect 3 and ["a","b"] it
        // gives ["a","b",""].
        return MutableList(expect) { idx -> list.getOrNull(idx).orEmpty() }
    }

    // 批量翻译文本，失败时返回 null。
    private suspend fun translateLines(lines: List<String>): List<String>? {
        // An empty input returns an empty list without making a request.
        if (lines.isEmpty()) return emptyList()
        val joined = lines.joinToString("\n")
        val langParams = buildLangParams()
        val model = AppSession.getInstance().webAiModel?.value?.takeIf { it.isNotBlank() }
            ?: DEFAULT_MODEL
        val style = AppSession.getInstance().webStyle?.system_prompt.orEmpty()
        val customDict = AppSession.getInstance().webCustomDict?.nameRequest
        val commonDict = AppSession.getInstance().webCommonDict?.nameRequest
        Logger.d(
            TAG,
            "translateLines lines=${lines.size} model=$model style=${style.isNotEmpty()} lang=$langParams " +
                "customDict=$customDict commonDict=$commonDict"
        )

        // A thrown exception is logged and turned into null, the same result as an API error.
        val result = try {
            repository.translate(
                joined,
                langParams,
                model,
                style,
                customDict,
                commonDict
            )
        } catch (e: Exception) {
            Logger.e(TAG, "translateLines request err=${e.message}")
            return null
        }
        return when (result) {
            is Result.ResultSuccess -> parseTarget(result.data as Map<String, Any?>, lines.size)
            is Result.ResultError -> {
                Logger.e(TAG, "translateLines api err=${result.exception.message}")
                null
            }
            else -> null
        }
    }

    // 翻译章节目录条目，返回与原列表一一对应的翻译结果。
    suspend fun translateChapterLabels(original: List<String>): List<String?> {
        if (original.isEmpty()) return emptyList()
        // withIndex keeps each label's original position, so replies can be placed back among the
        // blank labels.
        val nonBlank = original.withIndex().filter { !it.value.isBlank() }
        if (nonBlank.isEmpty()) {
            return MutableList(original.size) { null }
        }
        val lines = nonBlank.map { it.value }
        val translated = translateLines(lines)
        if (translated == null) {
            return MutableList(original.size) { null }
        }
        val results = arrayOfNulls<String>(original.size)
        // The reply at position pos belongs to nonBlank[pos], so for ["A","","B"] the replies
        // [x,y] go to slots 0 and 2, and slot 1 stays null.
        nonBlank.forEachIndexed { pos, entry ->
            val value = translated.getOrNull(pos)
            if (!value.isNullOrBlank()) {
                results[entry.index] = value
            }
        }
        return results.toList()
    }

    // 对作品信息进行翻译并回写。
    suspend fun translateWorkMeta(meta: WorkMeta): WorkMeta {
        val plan = collectMetaSources(meta)
        // With no text to translate, no request is made.
        if (plan.sources.isEmpty()) return meta
        val translated = translateLines(plan.sources) ?: return meta
        return applyMetaTranslations(meta, plan, translated)
    }

    /**
     * Each index points into sources, and -1 means that field or item was not sent.
     */
    private data class MetaSourcePlan(
        val sources: List<String>,
        val titleIdx: Int,
        val ratingIdx: Int,
        val fandomIdx: List<Int>,
        val relationshipIdx: List<Int>,
        val characterIdx: List<Int>,
        val freeformIdx: List<Int>
    )
}
