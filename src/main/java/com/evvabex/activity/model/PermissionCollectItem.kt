/*
 * Holds one collected item's title, info, purpose, scene, method, canClose flag and CollectType.
 */
package com.evvabex.activity.model

data class PermissionCollectItem(
    val title: String,
    val infoContent: String,
    val purpose: String,
    val scene: String,
    val method: String,
    val canClose: Boolean,
    val collectType: CollectType
)
