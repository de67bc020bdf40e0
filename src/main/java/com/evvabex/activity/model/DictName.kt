/*
 * Pairs the common and custom dictionary name lists; either list may be null.
 */
package com.evvabex.activity.model

data class DictName (
    val common_dict: List<String>?,
    val custom_dict: List<String>?
)
