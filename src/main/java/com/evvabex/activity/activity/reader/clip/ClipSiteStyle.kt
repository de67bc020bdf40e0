package com.evvabex.activity.activity.reader.clip

/**
 * 剪藏样式参数 (站点类型 + icon + 背景色).
 */
data class ClipSiteStyle(
  val siteType: String,
  val icon: String,
  val backgroundColor: Int?,
)
