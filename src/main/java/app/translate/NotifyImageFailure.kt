package app.translate

import app.network.HttpException
import app.network.Result
import org.json.JSONObject

internal class NotifyImageFailure(
    private val result: Result,
    private val viewModel: WebImageViewModel,
    private val data: JSONObject,
) {
    /**
     * Precondition: result must be a ResultError. Only an HttpException reaches the callback, as
     * CODE400002.
     */
    operator fun invoke() {
        when((result as Result.ResultError).exception) {
            is HttpException -> {
                viewModel.getCallback()?.onError(WebImageViewModel.ErrorCode.CODE_400002, data)
            }
            else -> {

            }
        }
    }
}
