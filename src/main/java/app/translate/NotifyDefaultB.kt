/*
 * Sends CODE_400004 and the JSON to the callback's onError; it does nothing when getCallback
 * returns null.
 */
package app.translate

import org.json.JSONObject

internal class NotifyDefaultB(
    private val viewModel: WebImageViewModel,
    private val data: JSONObject,
) {
    operator fun invoke() {
        viewModel.getCallback()?.onError(WebImageViewModel.ErrorCode.CODE_400004, data)
    }
}
