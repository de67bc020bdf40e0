/*
 * Owns one OkHttpClient, built once. Its host-rewriting interceptor runs first, so the auth,
 * logging and token interceptors all see the rewritten URL. Three kinds of helpers sit on top of
 * the client. Call builders return an unstarted Call for the caller to enqueue or execute, and the
 * timeout variants use a copy of the client with other timeouts. Blocking helpers run the call and
 * return body text or a fallback value instead of throwing. request is the suspend path, which
 * serialises a map with Gson and decodes the answer into a Result.
 */
package app.network

import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The app's shared OkHttp client and its request helpers: Call builders for asynchronous use,
 * blocking fetch/post helpers (call them off the main thread) and the suspend JSON [request].
 */
class ApiClient private constructor() {

    /** Shared client; every request gets the auth headers, the log line and the token check. */
    @get:JvmName("client")
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(hostOverride)
        .addInterceptor(AuthInterceptor())
        .addInterceptor(NetworkLogInterceptor())
        .addInterceptor(TokenInterceptor())
        .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    fun getClient(): OkHttpClient = client

    /** The shared client with all three timeouts set to [timeoutMs] (0 = none). */
    private fun clientWithTimeout(timeoutMs: Long): OkHttpClient = client.newBuilder()
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()

    private fun jsonBody(body: JSONObject): RequestBody = body.toString().toRequestBody(JSON)

    fun newRequestBuilder(): Request.Builder = Request.Builder()

    fun newGetCall(url: String): Call = client.newCall(Request.Builder().url(url).get().build())

    /**
     * Uses the shared client unchanged, so the ten-second timeouts apply; postJsonAsyncSSE lifts
     * only the read timeout and keeps the other two.
     */
    fun postJsonAsync(url: String, body: JSONObject): Call =
        client.newCall(Request.Builder().url(url).post(jsonBody(body)).build())

    /** For streamed answers: no read timeout, the body is read until the server closes it. */
    fun postJsonAsyncSSE(url: String, body: JSONObject): Call =
        client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
            .newCall(Request.Builder().url(url).post(jsonBody(body)).build())

    /**
     * Each call builds a client copy through newBuilder, which keeps the shared connection pool
     * and interceptors; timeoutMs 3000 gives 3 s per phase.
     */
    fun postJsonWithTimeout(url: String, body: JSONObject, timeoutMs: Long): Call =
        clientWithTimeout(timeoutMs).newCall(Request.Builder().url(url).post(jsonBody(body)).build())

    fun postCall(url: String, body: JSONObject, timeoutMs: Long): Call = postJsonWithTimeout(url, body, timeoutMs)

    fun postBodyWithTimeout(url: String, body: RequestBody, timeoutMs: Long): Call =
        clientWithTimeout(timeoutMs).newCall(Request.Builder().url(url).post(body).build())

    fun postBuilderWithTimeout(builder: Request.Builder, url: String, body: RequestBody, timeoutMs: Long): Call =
        clientWithTimeout(timeoutMs).newCall(builder.url(url).post(body).build())

    /** Runs the request and returns the body text of a 2xx answer, "" on any failure. */
    private fun bodyOf(request: Request): String = try {
        // use closes the response even when reading fails. A non-2xx answer gives empty text, just
        // like a network error, so callers see both the same way.
        client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
    } catch (e: IOException) {
        ""
    } catch (e: IllegalArgumentException) {
        ""
    }

    /** Blocking JSON POST; the answer's body text, "" on failure. */
    fun postJsonSync(url: String, body: JSONObject): String =
        bodyOf(Request.Builder().url(url).post(jsonBody(body)).build())

    /** Blocking JSON POST with the given X-Authorization value. */
    fun post(token: String, url: String, body: JSONObject): String =
        bodyOf(Request.Builder().url(url).header("X-Authorization", token).post(jsonBody(body)).build())

    /** Blocking GET; the body text, "" on failure. */
    fun fetch(url: String): String = bodyOf(Request.Builder().url(url).get().build())

    fun fetchString(url: String): String = fetch(url)

    /** Size the server gives for the resource (HEAD request), -1 when unknown. */
    fun fetchContentLength(url: String): Long = try {
        client.newCall(Request.Builder().url(url).head().build()).execute().use {
            // Also -1 when the header is absent or not a number, for example on a chunked answer.
            it.header("Content-Length")?.toLongOrNull() ?: -1L
        }
    } catch (e: IOException) {
        -1L
    }

    /**
     * JSON POST of [body]; a 2xx answer's body is decoded with Gson as [type]. Non-2xx answers give
     * an [HttpException], other failures an [ApiException].
     */
    suspend fun request(url: String, body: Map<String, Any?>, type: Type): Result = withContext(Dispatchers.IO) {
        try {
            // Gson leaves out null map entries by default, so a map of a to 1 and b to null is
            // sent as {"a":1}.
            val request = Request.Builder().url(url).post(gson.toJson(body).toRequestBody(JSON)).build()
            // await suspends without blocking the IO thread, and use closes the response after the
            // branch below.
            await(client.newCall(request)).use { response ->
                if (!response.isSuccessful) {
                    Result.ResultError(HttpException(response.code, response.message, null))
                } else {
                    // type must be the full target type, so a generic List<T> needs a TypeToken
                    // type. A parse exception here lands in the catch below as an ApiException.
                    Result.ResultSuccess(gson.fromJson<Any?>(response.body?.string().orEmpty(), type))
                }
            }
        } catch (e: Exception) {
            Result.ResultError(ApiException(e.message ?: "Network error", e))
        }
    }

    /**
     * Bridges OkHttp's callback to the coroutine. Cancelling the coroutine cancels the call, so no
     * request keeps running for a caller that has gone away.
     */
    private suspend fun await(call: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
            // The response is handed over open, and the caller must close it, as request does with
            // use.
            override fun onResponse(call: Call, response: Response) = cont.resume(response)
        })
    }

    companion object {
        /**
         * Ten seconds each for connect, read and write on the shared client; the timeout helpers
         * derive copies that replace these values.
         */
        private const val DEFAULT_TIMEOUT_SECONDS = 10L

        /**
         * Setting of the run: when the system property evvabex.hostOverride holds a base URL (e.g.
         * http://127.0.0.1:8080), every request to one of the app's own servers goes to that host
         * with its own path and query; any other address (a document to translate) goes where it
         * points.
         */
        private val hostOverride = Interceptor { chain ->
            val target = System.getProperty("evvabex.hostOverride")?.toHttpUrlOrNull()
            // The property is read on every request, so it can be set or cleared while the app
            // runs. An unparsable value counts as unset, and requests to other hosts pass through
            // unchanged.
            if (target == null || !isOwnServer(chain.request().url.host)) {
                chain.proceed(chain.request())
            } else {
                // Only scheme, host and port change. A host like cdn.example matches the
                // own-server rule, but notexample does not, because the suffix test includes the
                // dot.
                val url = chain.request().url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
                // Method, headers and body are kept, so a POST reaches the override host as the
                // same POST.
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }

        /** The app's own servers (those of ApiUrls, UrlManager and its config CDNs) are all named under the domain "example". */
        private fun isOwnServer(host: String): Boolean = host == "example" || host.endsWith(".example")

        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Created eagerly with the companion, so the client and its interceptors exist from first
         * access; getInstance and instance() return this same object.
         */
        @JvmField
        val instance = ApiClient()

        /** The user token of the signed-in user, as last loaded. */
        @Volatile
        private var userId: String? = null

        @JvmStatic
        fun getInstance(): ApiClient = instance

        fun instance(): ApiClient = instance

        @JvmStatic
        fun setUserId(userId: String?) {
            // The field is @Volatile, so a value set here is seen by other threads without
            // locking.
            this.userId = userId
        }
    }
}
