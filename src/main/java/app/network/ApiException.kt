package app.network

/** A request that failed without an HTTP error status (network, parse or "rc" failure). */
class ApiException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
