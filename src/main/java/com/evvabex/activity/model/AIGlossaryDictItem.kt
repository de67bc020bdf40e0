/*
 * Holds one glossary entry pairing a source term with its target and tag, all optional.
 */
package com.evvabex.activity.model

data class AIGlossaryDictItem(
    val source: String? = null,
    val target: String? = null,
    val tag: String? = null,
)
