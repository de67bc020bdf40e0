/*
 * Carries only the saved dictionary's name, which may be null.
 */
package com.evvabex.activity.model

data class AIGlossarySaveData(
    val dict_name: String? = null,
)
