/*
 * Passes an already-built WebImageTranslateResult and its JSON to the callback's onSuccess, and
 * does nothing when getCallback returns null.
 */
package app.translate

import com.evvabex.activity.model.WebImageTranslateResult
import org.json.JSONObject

internal class NotifyImageResult(
    private val viewModel: WebImageViewModel,
    private val result: WebImageTranslateResult,
    private val data: JSONObject,
) {
    operator fun invoke() {
        viewModel.getCallback()?.onSuccess(result, data)
    }
}
