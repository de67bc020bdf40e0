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
     * Precondition: result must be a ResultError. Every error reaches the callback: an
     * HttpException as CODE400002, any other error as CODE500001 (the generic failure).
     */
    operator fun invoke() {
        when((result as Result.ResultError).exception) {
            is HttpException -> {
                viewModel.getCallback()?.onError(WebImageViewModel.ErrorCode.CODE_400002, data)
            }
            else -> {
                viewModel.getCallback()?.onError(WebImageViewModel.ErrorCode.CODE_500001, data)
            }
        }
    }
}
