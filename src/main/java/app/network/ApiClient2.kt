/*
 * Wraps OkHttp so coroutine callers can make GET, POST, multipart upload and file download
 * requests. Each request is built on the IO dispatcher, and errors come back as a Result rather
 * than being thrown. get, post and upload go through performRequest, which picks a client via
 * clientFor and suspends in awaitResponse until the enqueued call answers. It then turns non-2xx
 * replies into HttpException and parses successful bodies with Gson into the caller's Type,
 * unwrapping an "rc"/"data" envelope when present. init must run before any request that uses the
 * shared client; otherwise the IllegalStateException thrown is returned as a ResultError.
 */
@file:Suppress("DEPRECATION_ERROR")

package app.network

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

class ApiClient2 {

    /**
     * Assigned at most once, by initClient; used whenever no timeout override is given, and always
     * by download.
     */
    private var client: OkHttpClient? = null
    private var appContext: Context? = null
    val gson: Gson = Gson()

    /**
     * Holds one client per distinct timeout combination, keyed by the encoding built in clientFor.
     */
    private val clientCache = mutableMapOf<Long, OkHttpClient>()
    /**
     * In seconds; fills in any timeout left null once at least one other timeout is given.
     */
    private val defaultTimeout = 10L

    companion object {
        private var instance: ApiClient2? = null
        fun getOrCreate(): ApiClient2 =
            instance ?: synchronized(this) {
                instance ?: ApiClient2().also { instance = it }
            }

        @JvmStatic
        fun getInstance(): ApiClient2 = getOrCreate()
    }

    val okHttpClient: OkHttpClient?
        get() = client

    fun init(context: Context) {
        // Keeps the application context rather than the passed one, so an Activity is not retained
        // by the singleton.
        appContext = context.applicationContext
        initClient()
    }

    private fun initClient() {
        // Calling init again keeps the existing client instead of replacing it.
        if (client == null) {
            client = ApiClient.instance.getClient()
        }
    }
    private class ProgressSink(
        delegate: Sink,
        private val listener: ProgressCallback,
        private val totalBytes: Long
    ) : ForwardingSink(delegate) {

        private var bytesWritten = 0L

        override fun write(source: Buffer, byteCount: Long) {
            // Forwards first and counts afterwards, so the listener sees the running total of
            // bytes already handed on; writes of 8192 then 100 bytes report 8192 and then 8292 out
            // of totalBytes.
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener.onProgress(bytesWritten, totalBytes)
        }
    }

    private class MultipartRequestBody(
        private val body: MultipartBody,
        private val listener: ProgressCallback,
    ) : RequestBody() {

        override fun contentLength(): Long = body.contentLength()
        override fun contentType(): MediaType? = body.contentType()

        override fun writeTo(sink: BufferedSink) {
            // The buffered wrapper lets every chunk the multipart body emits pass through
            // ProgressSink's write.
            val progressSink =
                ProgressSink(sink, listener, contentLength()).buffer()
            body.writeTo(progressSink)
            // Without this flush the tail held in the wrapper's buffer would not reach the real
            // sink before writeTo returns, and the final progress call would be skipped.
            progressSink.flush()
        }
    }
    // ==============================
    // Upload body builder
    // ==============================
    private fun createRequestBody(
        list: List<LoadItem>,
        progressListener: ProgressCallback
    ): RequestBody {

        val multipartBody =
            UploadHelper.instance.buildMultipart(list)

        return MultipartRequestBody(multipartBody, progressListener)
    }

    // ==============================
    // Client per connect/read/write
    // ==============================
private fun createClientBuilder(
    connectTimeout: Long,
    readTimeout: Long,
    writeTimeout: Long
): OkHttpClient.Builder {

    // Interceptors run in the order they are added: AuthInterceptor, NetworkLogInterceptor, then
    // TokenInterceptor; all three timeouts are in seconds.
    return OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor())
        .addInterceptor(NetworkLogInterceptor())
        .addInterceptor(TokenInterceptor())
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
}

    private fun clientFor(
        connectTimeout: Long?,
        readTimeout: Long?,
        writeTimeout: Long?
    ): OkHttpClient {

        // With no overrides the shared client is returned, which is why get and post depend on
        // init.
        if (connectTimeout == null &&
            readTimeout == null &&
            writeTimeout == null
        ) {
            return client
                ?: throw IllegalStateException(
                    "NetworkManager not initialized"
                )
        }

        // Null parts count as -1, so connect 30, read 60 and write null give 30_000_000 + 60_000 -
        // 1 = 30_059_999; an explicit 10 yields a different key than null even though both build a
        // 10-second timeout.
        val key =
            (connectTimeout ?: -1L) * 1_000_000 +
                    (readTimeout ?: -1L) * 1_000 +
                    (writeTimeout ?: -1L)

        // Each key's client is built once and reused; these clients come from a fresh builder and
        // do not share the shared client's configuration.
        return clientCache.getOrPut(key) {

            createClientBuilder(
                connectTimeout = connectTimeout ?: defaultTimeout,
                readTimeout = readTimeout ?: defaultTimeout,
                writeTimeout = writeTimeout ?: defaultTimeout
            ).build()
        }
    }

    // ==============================
    // 🔹 UPLOAD
    // ==============================
    suspend fun upload(
        url: String,
        list: List<LoadItem>,
        type: Type,
        connectTimeout: Long? = null,
        readTimeout: Long? = null,
        writeTimeout: Long? = null,
        listener: ProgressCallback? = null
    ): Result = withContext(Dispatchers.IO) {

        try {
            val requestBody =
                if (listener != null)
                    createRequestBody(list, listener)
                else
                    UploadHelper.instance.buildMultipart(list)

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            performRequest(
                request,
                type,
                connectTimeout,
                readTimeout,
                writeTimeout
            )

        } catch (e: Exception) {
            // Catches failures while building the body or the request, such as the
            // IllegalArgumentException Request.Builder.url throws for a malformed URL.
            Result.ResultError(ApiException(e.message ?: "Upload failed", e))
        }
    }

    // ==============================
    // Core request executor
    // ==============================
    private suspend fun performRequest(
        request: Request,
        type: Type,
        connectTimeout: Long? = null,
        readTimeout: Long? = null,
        writeTimeout: Long? = null
    ): Result {

        // Covers both an uninitialised shared client and transport failures resumed from
        // awaitResponse.
        val response = try {
            val targetClient =
                clientFor(connectTimeout, readTimeout, writeTimeout)

            awaitResponse(targetClient, request)
        } catch (e: Exception) {
            return Result.ResultError(
                ApiException(e.message ?: "Network error", e)
            )
        }

        try {

            if (!response.isSuccessful) {
                // Reads and so consumes the error body; its {code, message} (null when it does
                // not parse) goes to the callers as the exception's errorDetail.
                return Result.ResultError(
                    HttpException(response.code(), response.message(), reportError(response))
                )
            }

            // A missing body becomes an empty string; reading it with string() consumes the body.
            val body = response.body()?.string().orEmpty()

            // Unit targets skip parsing entirely, so an empty or non-JSON body still succeeds.
            if (type == Unit::class.java)
                return Result.ResultSuccess(Unit)

            return try {
                // A body that is not a JSON object, including a top-level JSON array, throws here
                // and ends as "Failed to parse response".
                val json = JSONObject(body)

                if (json.has("rc")) {
                    if (json.getInt("rc") != 0) {
                        // Any non-zero rc fails the call, with the whole raw body as the exception
                        // message.
                        return Result.ResultError(ApiException(body))
                    }

                    when {
                        // An object or primitive under data is parsed on its own into the target
                        // type, dropping the envelope.
                        json.has("data") &&
                                json.get("data") !is JSONArray -> {
                            Result.ResultSuccess(
                                gson.fromJson(json.get("data").toString(), type)
                            )
                        }

                        json.has("data") &&
                                json.get("data") is JSONArray -> {

                            // Since && binds tighter than ||, the bare array is parsed when the
                            // envelope is exactly {rc, data, total}, exactly {rc, data}, or the
                            // target is a collection type; {"rc":0,"data":[],"msg":"ok"} into a
                            // non-list type falls to the whole-body branch.
                            if (
                                json.has("total") && json.length() == 3 ||
                                json.length() == 2 ||
                                isListType(type)
                            ) {
                                Result.ResultSuccess(
                                    gson.fromJson(
                                        json.get("data").toString(),
                                        type
                                    )
                                )
                            } else {
                                Result.ResultSuccess(
                                    gson.fromJson(body, type)
                                )
                            }
                        }

                        else -> Result.ResultSuccess(
                            gson.fromJson(body, type)
                        )
                    }
                } else {
                    // Bodies without rc are parsed whole.
                    Result.ResultSuccess(
                        gson.fromJson(body, type)
                    )
                }

            } catch (e: Exception) {
                Result.ResultError(
                    ApiException("Failed to parse response", e)
                )
            }

        } catch (e: Exception) {

            // Reached mainly when reading the body with string() fails.
            return Result.ResultError(
                ApiException(
                    e.message ?: "Network error",
                    e
                )
            )
        }
    }
    private fun isListType(type: Type): Boolean {

        // A TypeToken type for List<User> is a ParameterizedType whose raw type is java.util.List,
        // so it matches; GenericArrayType and wildcard types fall to false.
        return when (type) {

            is ParameterizedType -> {

                val raw = type.rawType

                raw == List::class.java ||
                        raw == java.util.List::class.java ||
                        raw == ArrayList::class.java ||
                        raw == java.util.Collection::class.java
            }

            is Class<*> -> {

                // For plain classes, any implementation of List or Collection counts, including
                // subclasses such as LinkedList.
                List::class.java.isAssignableFrom(type) ||
                        java.util.Collection::class.java
                            .isAssignableFrom(type)
            }

            else -> false
        }
    }
    private suspend fun awaitResponse(
        client: OkHttpClient,
        request: Request
    ): Response = suspendCancellableCoroutine { cont ->

        val call = client.newCall(request)

        // Cancelling the awaiting coroutine cancels the OkHttp call, so the network request is
        // aborted too.
        cont.invokeOnCancellation {
            call.cancel()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The live Response is handed to the caller, who must consume or close it.
                cont.resume(response)
            }
        })
    }
    // ==============================
    // Error handler
    // ==============================
    private fun reportError(response: Response): ErrorModels.ErrorDetail? {
        try {
            // Consumes the error body, so it can be called only once per response; a blank or
            // unparsable body yields null.
            val body = response.body()?.string().orEmpty()
            return gson.fromJson(body, ErrorModels.ErrorDetail::class.java)
        } catch (_: Exception) {
        }
        return null
    }

    // ==============================
    // GET
    // ==============================
    suspend fun get(
        url: String,
        params: Map<String, String>?,
        type: Type
    ): Result = withContext(Dispatchers.IO) {

        try {

            // HttpUrl.parse returns null for an invalid URL; the null is carried through until the
            // build step throws "Invalid URL".
            val httpUrl = HttpUrl.parse(url)?.newBuilder()

            params?.forEach {
                // Values are URL-encoded by addQueryParameter; null params leave the query
                // unchanged.
                httpUrl?.addQueryParameter(it.key, it.value)
            }

            val finalUrl = httpUrl?.build()
                ?: throw IllegalArgumentException("Invalid URL")

            val request = Request.Builder()
                .url(finalUrl)
                .get()
                .build()

            performRequest(request, type)

        } catch (e: Exception) {
            Result.ResultError(ApiException(e.message ?: "Unknown error", e))
        }
    }

    // ==============================
    // POST
    // ==============================
    suspend fun post(
        url: String,
        params: Map<String, Any>?,
        type: Type,
    ): Result = withContext(Dispatchers.IO) {

        try {

            val mediaType = MediaType.parse("application/json; charset=utf-8")

            // Gson serialises the map to a JSON object; null params still send an empty body
            // labelled as JSON.
            val requestBody =
                params?.let {
                    RequestBody.create(
                        mediaType,
                        gson.toJson(it)
                    )
                } ?: RequestBody.create(mediaType, "")

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            performRequest(request, type)

        } catch (e: Exception) {
            Result.ResultError(ApiException(e.message ?: "Unknown error", e))
        }
    }

    // ==============================
    // DOWNLOAD
    // ==============================
    suspend fun download(
        url: String,
        path: String,
        options: Options? = null
    ): Result = withContext(Dispatchers.IO) {

        try {

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

                // Downloads always use the shared client, with no timeout overrides.
                val currentClient =
                    client ?: throw IllegalStateException(
                        "NetworkManager not initialized"
                    )

            val response = awaitResponse(currentClient, request)

            if (!response.isSuccessful) {
                // The body is not read on this path, so it is closed here to release the
                // connection.
                response.close()
                return@withContext Result.ResultError(
                    HttpException(response.code(), response.message(), null)
                )
            }

            val body = response.body()
                ?: throw IOException("Response body is null")

            val total = body.contentLength()

            val file = File(path)
            // Creates any missing parent directories; FileOutputStream then truncates an existing
            // file at the path.
            file.parentFile?.mkdirs()

            val input = body.byteStream()
            val output = FileOutputStream(file)
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            val buffer = ByteArray(8 * 1024)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                }
                output.flush()
            } finally {
                // Closing the input stream also closes the response body, releasing the connection
                // even when a write fails.
                input.close()
                output.close()
            }

            // On success the Result carries the destination path the caller passed in.
            Result.ResultSuccess(path)

        } catch (e: Exception) {
            Result.ResultError(ApiException("Download failed: ${
                e.message}", e))
        }
    }

    interface Options

    abstract class ErrorResponse
}
