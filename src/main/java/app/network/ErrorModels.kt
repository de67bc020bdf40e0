/*
 * ErrorDetail's message is the text the login screens show for an HTTP error.
 */
package app.network

/** Bodies of HTTP error responses. */
class ErrorModels {
    class ErrorDetail {
        var code: String? = null
        var message: String? = null
    }
}
