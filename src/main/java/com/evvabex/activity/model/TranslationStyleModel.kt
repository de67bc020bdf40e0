package com.evvabex.activity.model

import java.io.Serializable

/**
 * 翻译风格数据类，封装单个翻译风格的所有属性
 * 包含风格ID、时间戳、表情符号、名称、提示词等核心信息
 */
data class TranslationStyleModel (
    var _id:String?,          // 风格唯一标识符
    var created_at:Int?,     // 创建时间戳
    var emoji:String?,         // 与风格相关的表情符号
    var name:String?,        // 风格名称
    var system_prompt:String?, // 系统提示词
    var type:String?,         // 风格类型
    var updated_at:Int?,      // 最后更新时间戳
    var user_id:String?,       // 用户ID
    var isOfficial:Boolean = false, // 是否为官方风格
):Serializable{
	// 版本UID，用于序列化兼容性验证
	companion object {
		/**
		 * Fixed serialized form version; changing it makes previously serialized instances fail to
		 * deserialize, so keep it unless the field layout changes incompatibly.
		 */
		private const val serialVersionUID = 1474571L
	}
}
