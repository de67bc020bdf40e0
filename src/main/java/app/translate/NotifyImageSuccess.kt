/*
 * Unwraps a ResultSuccess into a WebImageTranslateResult for the callback's onSuccess. The casts
 * run only when a callback is set, and they throw on any other type.
 */
package app.translate

import app.network.Result
import com.evvabex.activity.model.WebImageTranslateResult
import org.json.JSONObject

internal class NotifyImageSuccess(
    private val viewModel: WebImageViewModel,
    private val result: Result,
    private val data: JSONObject,
) {
    operator fun invoke() {
        viewModel.getCallback()?.onSuccess((result as Result.ResultSuccess).data as WebImageTranslateResult, data)
    }
}
