package app.network

/** A response with a non-2xx status. */
class HttpException(val statusCode: Int, message: String, val errorDetail: Any?) : Exception(message)
