/*
 * Manages the current user's new-word list through four calls under the base URL's /new_words
 * path: add, existence check, delete by content, and delete by ID. The first three send the user
 * ID (empty when absent), the content and the translation type. The by-ID delete sends only the
 * word's ID. Each call passes its own Gson type token and returns ApiClient's result as is.
 */
package app.api

import app.network.ApiClient
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager

/**
 * 生词相关的四个接口封装
 */
class NewWordApi {

    suspend fun addNewWord(
        content: String,
        transType: String,
        sentence: String? = null,
        origUrl: String? = null,
        tag: String? = null,
        offsetStart: Int = 0,
        offsetEnd: Int = 0
    ): Any? {
        val url = UrlManager.getInstance().getBaseUrl() + "/new_words/add"
        val uid = UserManager.getInstance().getUserId() ?: ""
        val body = mutableMapOf<String, Any?>(
            "user_id" to uid,
            "content" to content,
            "trans_type" to transType
        ).apply {
            // Sentence context is attached only when the sentence is non-null and non-empty. In
            // that case, a missing orig_url or tag becomes an empty string, and the default
            // offsets give offset [0, 0].
            if (!sentence.isNullOrEmpty()) {
                this["sentence_info"] = mapOf(
                    "sentence" to sentence,
                    "orig_url" to (origUrl ?: ""),
                    "tag" to (tag ?: ""),
                    "offset" to listOf(offsetStart, offsetEnd)
                )
            }
        }
        return ApiClient.instance().request(url, body, AddWordType().type)
    }

    /**
     * The body is the same as deleteNewWord's; only the path and reply type differ.
     */
    suspend fun isNewWordExists(content: String, transType: String): Any? {
        val url = UrlManager.getInstance().getBaseUrl() + "/new_words/is_exists"
        val uid = UserManager.getInstance().getUserId() ?: ""
        val body = mapOf(
            "user_id" to uid,
            "content" to content,
            "trans_type" to transType
        )
        return ApiClient.instance().request(url, body, IsExistsType().type)
    }

    suspend fun deleteNewWord(content: String, transType: String): Any? {
        val url = UrlManager.getInstance().getBaseUrl() + "/new_words/delete"
        val uid = UserManager.getInstance().getUserId() ?: ""
        val body = mapOf(
            "user_id" to uid,
            "content" to content,
            "trans_type" to transType
        )
        return ApiClient.instance().request(url, body, DeleteWordType().type)
    }

    /**
     * This call uses the same /new_words/delete path as deleteNewWord. It identifies the word by
     * new_word_id and sends no user_id or content.
     */
    suspend fun deleteNewWordById(id: String): Any? {
        val url = UrlManager.getInstance().getBaseUrl() + "/new_words/delete"
        val body = mapOf("new_word_id" to id)
        return ApiClient.instance().request(url, body, DeleteByIdType().type)
    }
}
