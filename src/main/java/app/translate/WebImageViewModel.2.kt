/*
 * Downloads a web image into the app cache, choosing its format from the Content-Type header, then
 * the leading bytes, then the URL suffix. It can also push a cached file to storage through
 * ComicUploadApi using a per-page upload credential. downloadImage builds the Referer with
 * buildReferer, gets the suffix from extractExtension and resolves the format with
 * detectImageExtension. uploadFileToOss fetches a credential, uploads the file and then deletes
 * it. dispatchResult probes a URL in the background through validateUrl and reports to the stored
 * callback on the main thread only when the probe rejects the URL.
 */
package app.translate

import app.api.ComicUploadApi
import app.network.ApiClient2
import app.network.ApiException
import app.network.HttpException
import app.network.Result
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.ComicUploadResult
import com.evvabex.activity.model.UploadCheckEntity
import com.evvabex.activity.model.WebImageTranslateResult
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class WebImageViewModel {
    constructor() {
    }

    @JvmName(name = "getCallback")
    fun getCallback(): ResultCallback? {
        return this.callback
    }

    @JvmName(name = "setCallback")
    fun setCallback(resultCallback: ResultCallback?) {
        this.callback = resultCallback
    }

    /**
     * Fixed string codes handed to ResultCallback.onError; dispatchResult passes the one from
     * getCode400005.
     */
    object ErrorCode {
        private val CODE_400001: String = "400001"
        private val CODE_400002: String = "400002"
        private val CODE_400003: String = "400003"
        private val CODE_400004: String = "400004"
        private val CODE_400005: String = "400005"
        private val CODE_500001: String = "500001"
        private val CODE_500002: String = "500002"

        @JvmName(name = "getCode400001")
        fun getCode400001(): String {
            return CODE_400001
        }

        @JvmName(name = "getCode400002")
        fun getCode400002(): String {
            return CODE_400002
        }

        @JvmName(name = "getCode400003")
        fun getCode400003(): String {
            return CODE_400003
        }

        @JvmName(name = "getCode400004")
        fun getCode400004(): String {
            return CODE_400004
        }

        @JvmName(name = "getCode400005")
        fun getCode400005(): String {
            return CODE_400005
        }

        @JvmName(name = "getCode500001")
        fun getCode500001(): String {
            return CODE_500001
        }

        @JvmName(name = "getCode500002")
        fun getCode500002(): String {
            return CODE_500002
        }

    }

    /**
     * filePath is the absolute cache path including the extension, while fileName is the base name
     * without it, e.g. web_image_<millis> with extension png lives at
     * <cacheDir>/web_image_<millis>.png.
     */
    data class DownloadedImage(
        val filePath: String,
        val fileName: String,
        val extension: String
    ) {
    }

    /**
     * Outcome of validateUrl: OK for a 2xx reply, INVALID for a 4xx reply, UNKNOWN for other
     * codes, a missing client or any exception; dispatchResult also treats a null url as INVALID.
     */
    private enum class UrlStatus {
        OK,
        INVALID,
        UNKNOWN
    }

    /**
     * dispatchResult invokes onError on Dispatchers.Main, passing back the same JSONObject it was
     * given.
     */
    interface ResultCallback {

        fun onError(code: String, jsonObject: JSONObject?)

        fun onSuccess(result: WebImageTranslateResult?, jsonObject: JSONObject?)
    }

    companion object {
        /**
         * Lower-case whitelist checked twice: for a URL-derived suffix in detectImageExtension,
         * and on the final choice in downloadImage. jpeg can only come from the URL, because the
         * MIME mapping turns image/jpeg into jpg.
         */
        private val allowedExtensions = setOf("jpg", "jpeg", "png", "webp")
    }

    /**
     * Read when the coroutine in dispatchResult finishes, so the callback set at that moment
     * receives the result; if it is null the error is dropped.
     */
    private var callback: ResultCallback? = null
    private val uploadRepository: ComicUploadApi

    init {
        this.uploadRepository = ComicUploadApi()
    }

    /**
     * No user info or a non-VIP user gives normal; a VIP whose vip_type equals svip exactly,
     * case-sensitive, gives svip; any other VIP gives vip.
     */
    private fun getUserPlan(): String {
        val userInfo = UserManager.getInstance().getUserInfo()
        return if (userInfo == null)
            "normal"
        else if (userInfo.isVIP())
            if ("svip" == userInfo.getVip_type())
                "svip"
            else
                "vip"
        else
            "normal"
    }

    /**
     * Priority is MIME type, then magic bytes, then a whitelisted URL suffix; null when none
     * match. Parameters after ';' are dropped and case is folded, so "Image/PNG; charset=binary"
     * yields png, while a real JPEG served as text/html still gets jpg from its bytes.
     */
    private fun detectImageExtension(contentType: String?, bytes: ByteArray, extFromUrl: String?): String? {
        val normalizedMime = contentType?.substringBefore(";")?.trim()?.lowercase()
        var extFromMime: String? = when (normalizedMime) {
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            "image/jpg" -> "jpg"
            "image/png" -> "png"
            else -> null
        }
        if (extFromMime != null) return extFromMime

        // JPEG: FF D8 FF
        if (bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
            return "jpg"
        }

        // PNG: 89 50 4E 47 0D 0A 1A 0A
        if (bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() && bytes[4] == 0x0D.toByte() && bytes[5] == 0x0A.toByte() && bytes[6] == 0x1A.toByte() && bytes[7] == 0x0A.toByte()) {
            return "png"
        }

        // WebP: "RIFF" + size + "WEBP"
        if (bytes.size >= 12 && bytes[0] == 0x52.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte() && bytes[3] == 0x46.toByte() && bytes[8] == 0x57.toByte() && bytes[9] == 0x45.toByte() && bytes[10] == 0x42.toByte() && bytes[11] == 0x50.toByte()) {
            return "webp"
        }

        // Last resort, so a body with unrecognised leading bytes at a .png address still yields
        // png. An empty suffix from extractExtension is not in the set and falls through to null.
        if (extFromUrl != null && extFromUrl in allowedExtensions) {
            return extFromUrl
        }

        return null
    }

    private fun extractExtension(url: String): String {
        return try {
            val cleanUrl = url.substringBefore('?').substringBefore('#')
            val fileName = cleanUrl.substringAfterLast('/')
            if (!fileName.contains('.')) return ""

            val lastDot = cleanUrl.lastIndexOf('.')
            // Rejects a trailing dot such as photo. where nothing follows it.
            if (lastDot in 1 until cleanUrl.length - 1) {
                val ext = cleanUrl.substring(lastDot + 1).lowercase()
                if (ext.matches(Regex("[a-z0-9]{1,10}"))) ext else ""
            } else ""
        } catch (e: Exception) {
            Logger.e(
                "WebImageViewModel",
                "从URL提取后缀失败 | url=$url, error=${e.message}"
            )
            ""
        }
    }

    private fun buildReferer(imageUrl: String, referer: String?): String {
        return if (!referer.isNullOrEmpty() && referer.startsWith("http")) {
            referer
        } else {
            try {
                val urlObj = HttpUrl.parse(imageUrl)
                urlObj?.let { "${it.scheme()}://${it.host()}/" } ?: imageUrl
            } catch (e: Exception) {
                Logger.e(
                    "WebImageViewModel",
                    "解析 Referer 失败 | imageUrl=$imageUrl, error=${e.message}"
                )
                imageUrl
            }
        }
    }

    /**
     * Two steps in order: request a credential for the name, extension and page number, then
     * upload the file with it. Returns null when the credential request fails or its data is not
     * an UploadCheckEntity; otherwise returns the upload Result, whether success or error.
     */
    private suspend fun uploadFileToOss(
        fileName: String,
        file: File,
        extension: String,
        pageNumber: Int
    ): Result? {
        Logger.d(
            "WebImageViewModel",
            "uploadFileToOss 开始 | fileName=$fileName, size=${file.length()}bytes, extension=$extension"
        )
        val credentialResult = uploadRepository.getPageImageUploadCredential(
            fileName,
            extension,
            pageNumber
        )
        when (credentialResult) {
            is Result.ResultError -> {
                Logger.e(
                    "WebImageViewModel",
                    "获取上传凭证失败 | fileName=$fileName, error=${credentialResult.exception.message}"
                )
                return null
            }
            is Result.ResultSuccess<*> -> {
                val data = credentialResult.data
                if (data is UploadCheckEntity) {
                    Logger.d(
                        "WebImageViewModel",
                        "获取上传凭证成功，开始上传字节数组 | fileName=$fileName, size=${file.length()}bytes"
                    )
                    val uploadResult = uploadRepository.uploadFile(file, data)
                    when (uploadResult) {
                        is Result.ResultError -> {
                            Logger.e(
                                "WebImageViewModel",
                                "uploadFileToOss 失败 | fileName=$fileName, error=${uploadResult.exception.message}"
                            )
                        }
                        is Result.ResultSuccess<*> -> {
                            // The cast expects uploadFile to wrap a ComicUploadResult; any other
                            // data type throws ClassCastException out of this method.
                            val udata = uploadResult.data as ComicUploadResult
                            Logger.d(
                                "WebImageViewModel",
                                "uploadFileToOss 成功 | fileName=$fileName, uploadId=${udata.upload_id}"
                            )
                        }
                    }
                    // The cached file is removed after the upload attempt whatever its outcome, so
                    // the same path cannot be uploaded again.
                    if (file.exists()) {
                        file.delete()
                    }
                    return uploadResult
                }
                Logger.e("WebImageViewModel", "上传凭证数据格式异常 | fileName=$fileName")
                return null
            }
        }
        // Reached only when credentialResult matches neither branch above.
        Logger.e("WebImageViewModel", "获取上传凭证结果异常 | fileName=$fileName")
        return null
    }

    /**
     * Runs on Dispatchers.IO. A missing client, a non-2xx status, a null body, an unsupported
     * format and any caught exception all come back as ResultError instead of being thrown. On
     * success the bytes are written to the cache directory and a DownloadedImage is returned.
     */
    suspend fun downloadImage(url: String, referer: String?): Result {
        Logger.d(
            "WebImageViewModel",
            "downloadImage 开始 | url=$url"
        )
        return withContext(Dispatchers.IO) {
            try {
                val client = ApiClient2.getInstance().getOkHttpClient()
                if (client == null) {
                    Logger.e("WebImageViewModel", "Network client 未初始化 | url=$url")
                    return@withContext Result.ResultError(ApiException("Network client not initialized"))
                }

                // 从 URL 提取后缀
                val extFromUrl = extractExtension(url)
                Logger.d(
                    "WebImageViewModel",
                    "从URL提取后缀 | url=$url, extFromUrl=$extFromUrl"
                )

                // Base name only; the extension is appended after the body has been inspected.
                val fileName = "web_image_${System.currentTimeMillis()}"
                val cacheDir = EvvaBex.getInstance().context.cacheDir.apply { mkdirs() }
                // 下载原图
                val finalRefererWithSlash = buildReferer(url, referer)
                Logger.d(
                    "WebImageViewModel",
                    "下载原图 | url=$url, referer=$finalRefererWithSlash"
                )
                val request = Request.Builder()
                    .header(
                        "Referer",
                        finalRefererWithSlash
                    )
                    .url(url)
                    .get()
                    .build()
                Logger.d(
                    "WebImageViewModel",
                    "开始执行HTTP请求 | url=$url"
                )
                // use closes the response on every path, including the early returns out of
                // withContext.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Logger.e(
                            "WebImageViewModel",
                            "HTTP请求失败 | url=$url,  message=${response.body()?.string()}"
                        )
                        return@withContext Result.ResultError(
                            HttpException(
                                response.code(),
                                response.message(),
                                null as String?
                            )
                        )
                    }
                    val body = response.body() ?: run {
                        Logger.e("WebImageViewModel", "响应体为空 | url=$url")
                        return@withContext Result.ResultError(ApiException("Image body is null"))
                    }
                    val contentType = response.header("Content-Type")
                    // The whole body is held in memory because both the magic-byte check and the
                    // file write need it.
                    val bytes = body.bytes()


                    val finalExt = detectImageExtension(contentType, bytes, extFromUrl)

                    // Second guard: detectImageExtension already returns only whitelisted values
                    // or null.
                    if (finalExt == null || finalExt !in allowedExtensions) {
                        Logger.e(
                            "WebImageViewModel",
                            "文件格式错误，仅支持 jpg/jpeg/png/webp | url=$url, contentType=$contentType, extFromUrl=$extFromUrl"
                        )
                        return@withContext Result.ResultError(ApiException("Unsupported image format"))
                    }
                    val file = File(cacheDir, "$fileName.$finalExt")
                    file.writeBytes(bytes)
                    Logger.d(
                        "WebImageViewModel",
                        "downloadImage 成功 | url=$url, filePath=${file.absolutePath}, size=${bytes.size}bytes, extension=$finalExt"
                    )

                    Result.ResultSuccess(DownloadedImage(file.absolutePath, fileName, finalExt))
                }
            } catch (e: Exception) {
                Logger.e(
                    "WebImageViewModel",
                    "downloadImage 异常 | url=$url, error=${e.message}"
                )
                Result.ResultError(ApiException("Download image failed: ${e.message}", e))
            }
        }
    }

    /**
     * Probes with a GET limited by Range bytes=0-0 to a single byte. It runs on a copy of the
     * shared client with 5-second connect and read timeouts, so the shared client keeps its own
     * settings. A 206 partial reply or a 200 from a server that ignores Range both count as OK.
     */
    private suspend fun validateUrl(url: String): UrlStatus = withContext(Dispatchers.IO) {
        return@withContext try {
            val client = ApiClient2.getInstance().getOkHttpClient() ?: return@withContext UrlStatus.UNKNOWN
            val request = Request.Builder()
                .url(url)
                .header("Range", "bytes=0-0")
                .get()
                .build()
            val response = client.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
                .newCall(request).execute()
            response.use {
                if (it.isSuccessful) {
                    UrlStatus.OK
                } else {
                    // Only client errors such as 403 or 404 mark the URL invalid; a 503, for
                    // example, gives UNKNOWN.
                    if (it.code() in 400..499) {
                        Logger.e(
                            "WebImageViewModel",
                            "译图地址不可访问 | url=$url, code=${it.code()}"
                        )
                        UrlStatus.INVALID
                    } else {
                        Logger.e(
                            "WebImageViewModel",
                            "译图地址校验未通过，按未知处理 | url=$url, code=${it.code()}"
                        )
                        UrlStatus.UNKNOWN
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(
                "WebImageViewModel",
                "译图地址校验异常 | url=$url, error=${e.message}"
            )
            UrlStatus.UNKNOWN
        }
    }

    /**
     * Returns at once; the check runs in GlobalScope. onError fires later on Main with the
     * getCode400005 code and the same jsonObject, only when url is null or answers 4xx. OK and
     * UNKNOWN produce no callback at all.
     */
    fun dispatchResult(jsonObject: JSONObject, url: String?) {
        GlobalScope.launch(Dispatchers.IO) {
            val status = if (url != null) validateUrl(url) else UrlStatus.INVALID
            if (status == UrlStatus.INVALID) {
                withContext(Dispatchers.Main) {
                    callback?.onError(ErrorCode.getCode400005(), jsonObject)
                }
            }
        }
    }
}
