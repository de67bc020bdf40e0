package com.evvabex.activity.model

// 网页图片翻译结果数据类
data class WebImageTranslateResult(
	val ocr_image_url:String? = null,   // OCR图片URL
	val trans_type:Int = 0,           // 翻译类型标识
	val result_image_url:String? = null  // 翻译结果图片URL
)
