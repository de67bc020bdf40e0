/*
 * Gson type token capturing Any?, passed with delete-by-id requests.
 */
package app.api

import com.google.gson.reflect.TypeToken

class DeleteByIdType : TypeToken<Any?>()
