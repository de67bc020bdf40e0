/*
 * Sends CODE_500002 and the JSON to the callback's onError; it does nothing when getCallback
 * returns null.
 */
package app.translate

import org.json.JSONObject

internal class NotifyDefaultH(
    private val viewModel: WebImageViewModel,
    private val data: JSONObject,
) {
    operator fun invoke() {
        viewModel.getCallback()?.onError(WebImageViewModel.ErrorCode.CODE_500002, data)
    }
}
