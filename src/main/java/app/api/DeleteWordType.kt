/*
 * Gson type token capturing Any?, passed with delete-word requests.
 */
package app.api

import com.google.gson.reflect.TypeToken

class DeleteWordType : TypeToken<Any?>()
