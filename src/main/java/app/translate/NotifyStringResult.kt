/*
 * Reports the given label as the error code, with the JSON, to the callback, if one exists.
 */
package app.translate

import org.json.JSONObject

internal class NotifyStringResult(
    private val viewModel: WebImageViewModel,
    private val label: String,
    private val data: JSONObject,
) {
    operator fun invoke() {
        viewModel.getCallback()?.onError(label, data)
    }
}
