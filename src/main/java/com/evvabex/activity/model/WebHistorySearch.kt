package com.evvabex.activity.model

// 网页翻译历史查询结果数据类
data class WebHistorySearch(
	var link:String,
	var created_at:Long,
	var orig:String,
	var title_chinese:String
)
