/*
 * Gson type token capturing Any?, passed with add-new-word requests.
 */
package app.api

import com.google.gson.reflect.TypeToken

class AddWordType : TypeToken<Any?>()
