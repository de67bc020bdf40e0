package app.api

import com.google.gson.reflect.TypeToken

/**
 * 通用 Map 结果类型。
 */
class MapResultType : TypeToken<Map<String, Any?>>()
