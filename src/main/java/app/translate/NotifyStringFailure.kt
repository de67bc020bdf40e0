package app.translate

import app.network.HttpException
import app.network.Result
import org.json.JSONObject

internal class NotifyStringFailure(
    private val result: Result,
    private val viewModel: WebImageViewModel,
    private val label: String,
    private val data: JSONObject,
) {
    /**
     * Precondition: result must be a ResultError. Only an HttpException reaches the callback, with
     * the label.
     */
    operator fun invoke() {
        when((result as Result.ResultError).exception) {
            is HttpException -> {
                viewModel.getCallback()?.onError(label, data)
            }
            else -> {

            }
        }
    }
}
