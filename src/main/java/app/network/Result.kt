/*
 * Sealed nesting closes the set of kinds, so checking for ResultSuccess and treating anything else
 * as a failure covers every case.
 */
package app.network

/**
 * Outcome of an API call. Success and Error are the two kinds; ResultSuccess and ResultError are
 * the values the clients return.
 */
sealed class Result {
    sealed class Success(val data: Any?) : Result()
    sealed class Error(val exception: Exception) : Result()

    class ResultSuccess(data: Any?) : Success(data)
    class ResultError(exception: Exception) : Error(exception)
}
