/*
 * Groups a generated dictionary's id, status and entry list, each of which may be null.
 */
package com.evvabex.activity.model

data class AIGlossaryGenerateData(
    val dict_generate_id: String? = null,
    val dict: List<AIGlossaryDictItem>? = null,
    val status: String? = null,
)
