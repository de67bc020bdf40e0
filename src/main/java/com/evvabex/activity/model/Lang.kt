/*
 * Pairs a source language with a target language, both mutable strings.
 */
package com.evvabex.activity.model

data class Lang(
    var source_lang: String,
    var target_lang: String
)
