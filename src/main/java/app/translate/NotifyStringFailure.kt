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
     * Precondition: result must be a ResultError. Every error reaches the callback: an
     * HttpException with the label, any other error as CODE500001 (the generic failure).
     */
    operator fun invoke() {
        when((result as Result.ResultError).exception) {
            is HttpException -> {
                viewModel.getCallback()?.onError(label, data)
            }
            else -> {
                viewModel.getCallback()?.onError(WebImageViewModel.ErrorCode.CODE_500001, data)
            }
        }
    }
}
