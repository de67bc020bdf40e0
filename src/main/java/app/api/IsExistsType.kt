package app.api

import com.google.gson.reflect.TypeToken

/**
 * Untyped Gson token, so the exists-check response keeps Gson's generic form.
 */
class IsExistsType : TypeToken<Any?>()
