/*
 * Keeps the dictionary list as a raw Gson JsonElement, so callers must check its shape themselves.
 */
package com.evvabex.activity.model

import com.google.gson.JsonElement

data class AIGlossaryPrivateDictListResponse(
    val error_code: Int = 0,
    val message: String? = null,
    val dict_list: JsonElement? = null,
)
