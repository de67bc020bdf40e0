/*
 * Builds a WorkInfo record from a JSON object holding optional text fields, an author entry and
 * named tag groups. fromJson reads the tag groups and author through parseLinkTextEntry, then
 * assembles the record, and returns null for null input or any exception.
 */
package com.evvabex.activity.activity.reader.data

import org.json.JSONArray
import org.json.JSONObject

data class WorkInfo(
    val author: LinkText?,
    val workId: String,
    val workTitle: String?,
    val workSummaryPre: String?,
    val workNotesPre: String?,
    val workNotesEnd: String?,
    val tags: Map<String, List<LinkText>> = emptyMap()
) {
    companion object {
        /**
         * A JSONObject goes to LinkText.fromJson; any other non-null value, such as the number 7,
         * becomes the text "7".
         */
        private fun parseLinkTextEntry(o: Any?): LinkText? = when {
            o == null || o == JSONObject.NULL -> null
            o is JSONObject -> LinkText.fromJson(o)
            else -> LinkText.ofText(o.toString())
        }

        @JvmStatic
        fun fromJson(json: JSONObject?): WorkInfo? = json?.runCatching {
            val tagsJson = optJSONObject("tags")
            // linkedMapOf keeps the groups in the order the JSON object yields its keys.
            val tags = linkedMapOf<String, List<LinkText>>()
            if (tagsJson != null) {
                val it = tagsJson.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // A key whose value is not an array is skipped, null entries are dropped, and
                    // a group left empty is not stored.
                    val arr: JSONArray = tagsJson.optJSONArray(k) ?: continue
                    val ts = mutableListOf<LinkText>()
                    for (i in 0 until arr.length()) {
                        val lt = parseLinkTextEntry(arr.opt(i))
                        if (lt != null) ts.add(lt)
                    }
                    if (ts.isNotEmpty()) tags[k] = ts
                }
            }
            WorkInfo(
                author = parseLinkTextEntry(opt("author")),
                workId = optString("workId"),
                workTitle = optString("workTitle").takeIf { !it.isBlank() },
                workSummaryPre = optString("workSummaryPre").takeIf { !it.isBlank() },
                workNotesPre = optString("workNotesPre").takeIf { !it.isBlank() },
                workNotesEnd = optString("workNotesEnd").takeIf { !it.isBlank() },
                tags = tags
            )
        }?.getOrNull()
    }
}
