/*
 * Runs one web-page image through a translate pipeline and reports the outcome through a single
 * ResultCallback on the main dispatcher. translateImage reads its inputs from a JSONObject and
 * takes the image either from an inline base64 payload or by downloading the URL. It then checks
 * the user's comicTranslate count, reuses a cached result whose URL still answers, or uploads the
 * file with a fetched credential and requests a translation. Each early exit calls the callback
 * exactly once with an ErrorCode string, and the page URL, image URL, code and user type are sent
 * as a tracking event for results from the translate request.
 */
package app.translate

import android.text.TextUtils
import android.util.Base64
import app.network.HttpException
import app.network.JsonUtils
import app.network.Result
import app.network.UserLoader
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.ComicUploadResult
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.UserManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.api.ComicUploadApi
import app.network.ApiClient2
import app.network.ApiException
import com.evvabex.activity.model.UploadCheckEntity
import com.evvabex.activity.model.WebImageTranslateResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Each instance owns one ComicUploadApi and one optional callback; every result path of
 * translateImage ends in a notify helper that forwards to that callback.
 */
class WebImageViewModel {

    /**
     * 翻译图片的主方法
     */
    suspend fun translateImage(json: JSONObject, pageUrl: String) {
        // Any exception thrown by the steps below, including from JSON reads or casts, is turned
        // into notifyFailure (500001); the finally block logs the end on every exit, early returns
        // included.
        try {
            val ocrImageUrl = JsonUtils.getString(json, "ocr_image_url")
            val transType = JsonUtils.getString(json, "trans_type")
            val pageId = JsonUtils.getString(json, "page_id")
            // type is passed on twice: as pageNumber when the upload credential is requested, and
            // as type in translatePage.
            val type = JsonUtils.getInt(json, "type")

            val userId = UserManager.getInstance().userId
            // An empty user id stops the flow before any file is written or any network call is
            // made.
            if (TextUtils.isEmpty(userId)) {
                Logger.e("WebImageViewModel", "用户ID为空，无法翻译图片 | ocrImageUrl=$ocrImageUrl, pageId=$pageId")
                withContext(Dispatchers.Main) {
                    notifyFailure(json)
                }
                return
            }
            Logger.d("WebImageViewModel", "========== translateImage 开始 ==========")
            Logger.d("WebImageViewModel", "参数: ocrImageUrl=$ocrImageUrl, transType=$transType, pageId=$pageId, userId=$userId")

            // 优先处理 image_base64 参数
            val imageBase64 = JsonUtils.getString(json, "image_base64")
            var base64Result: DownloadedImage? = null
            // A non-empty image_base64 takes priority over ocrImageUrl as the image source;
            // ocrImageUrl is still used as the cache key and sent to translatePage.
            if (!TextUtils.isEmpty(imageBase64)) {
                Logger.d("WebImageViewModel", "image_base64 参数存在，优先使用 base64 数据 | pageId=$pageId")
                try {
                    var base64Data = imageBase64
                    var mimeType: String? = null

                    // A data URI such as "data:image/png;base64,<payload>" gives header
                    // "data:image/png;base64", mimeType "image/png" and keeps only the text after
                    // the first comma; plain base64 without the prefix keeps mimeType null.
                    if (base64Data.startsWith("data:")) {
                        val commaIndex = base64Data.indexOf(',')
                        if (commaIndex > 0) {
                            val header = base64Data.substring(0, commaIndex)
                            mimeType = header.substringAfter("data:").substringBefore(";")
                            base64Data = base64Data.substring(commaIndex + 1)
                        }
                    }

                    // Malformed base64 makes Base64.decode throw, which the catch below turns into
                    // notifyFailure.
                    val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
                    // An empty string is passed as the URL extension, so only the MIME type or the
                    // magic bytes can decide; for example mimeType "image/gif" maps to nothing,
                    // and PNG signature bytes then yield "png".
                    val detectedExtension = detectImageExtension(mimeType, imageBytes, "")

                    if (detectedExtension == null || !allowedExtensions.contains(detectedExtension)) {
                        Logger.e("WebImageViewModel", "base64 图片格式不支持，仅支持 jpg/jpeg/png/webp | pageId=$pageId, mimeType=$mimeType")
                        withContext(Dispatchers.Main) {
                            notifyFailure(json)
                        }
                        return
                    }

                    val evvaBex = EvvaBex.getInstance()
                    val app = evvaBex.context
                    val saveDir = app.cacheDir
                    // The file is written to the cache directory before the cache lookup, so it
                    // exists even when a cached result is returned later.
                    val fileName = "web_image_base64_" + System.currentTimeMillis()

                    saveDir.mkdirs()

                    val imageFile = File(saveDir, "$fileName.$detectedExtension")
                    imageFile.writeBytes(imageBytes)
                    Logger.d("WebImageViewModel", "base64 图片保存成功 | filePath=${imageFile.absolutePath}, size=${imageBytes.size}bytes, extension=$detectedExtension")

                    // fileName is kept without the extension, because uploadFileToOss takes the
                    // name and the extension as separate arguments.
                    base64Result = DownloadedImage(imageFile.absolutePath, fileName, detectedExtension)
                } catch (e: Exception) {
                    Logger.e("WebImageViewModel", "base64 图片解析失败 | pageId=$pageId, error=${e.message}")
                    withContext(Dispatchers.Main) {
                        notifyFailure(json)
                    }
                    return
                }
            }

            // 校验文件格式（仅当没有 base64 时才校验 URL 后缀）
            if (base64Result == null) {
                val ext = extractExtension(ocrImageUrl)
                if (ext.isNotEmpty()) {
                    if (!allowedExtensions.contains(ext)) {
                        Logger.e("WebImageViewModel", "文件格式错误，仅支持 jpg/jpeg/png/webp 格式 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, ext=$ext")
                        withContext(Dispatchers.Main) {
                            notifyFailure(json)
                        }
                        return
                    }
                }
            }

            // 获取用户信息进行权限校验
            Logger.d("WebImageViewModel", "开始获取用户信息, userId=$userId")
            // This refreshes UserManager before isVip and comicTranslate are read on the next
            // lines, so those reads depend on it running first.
            UserLoader.loadUserInfo(EvvaBex.getInstance().context, userId, "", false)
            Logger.d("WebImageViewModel", "用户信息获取完成")

            val isVip = UserManager.getInstance().isVip
            val ctranslate = UserManager.getInstance().userInfo.comicTranslate
            Logger.d("WebImageViewModel", "用户权限检查: isVip=$isVip, comicTranslate余额=$ctranslate")
            // A comicTranslate value of zero or below ends the flow; isVip is only logged and does
            // not change the outcome.
            if (ctranslate <= 0) {
                Logger.e("WebImageViewModel", "用户余额不足，翻译失败 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, 余额=$ctranslate")
                withContext(Dispatchers.Main) {
                    notifyFailure(json)
                }
                return
            }

            // 查询缓存
            Logger.d("WebImageViewModel", "开始检查缓存 | ocrImageUrl=$ocrImageUrl, transType=$transType")
            // The lookup is keyed by ocrImageUrl and transType; an error result, or data that is
            // not a WebImageTranslateResult, leaves cachedData null and counts as a miss.
            val cacheResult = uploadRepository.cacheWebImage(ocrImageUrl, transType.toString())
            val cachedData = (cacheResult as? Result.ResultSuccess)?.data as? WebImageTranslateResult
            val cachedUrl = cachedData?.result_image_url

            if (cachedData != null && !cachedUrl.isNullOrEmpty()) {
                Logger.d("WebImageViewModel", "缓存命中 | ocrImageUrl=$ocrImageUrl, result_image_url=$cachedUrl")

                // 缓存命中后校验地址是否有效，无效则丢弃缓存重新翻译
                val cacheUrlResult = validateUrl(cachedUrl)
                // Only INVALID (a 4xx answer) discards the cached entry; OK and UNKNOWN (5xx,
                // timeout, exception or no client) both return the cached result.
                if (cacheUrlResult != UrlStatus.INVALID) {
                    withContext(Dispatchers.Main) {
                        notifyCachedResult(json, cachedData)
                    }
                    return
                } else {
                    Logger.e("WebImageViewModel", "缓存的译图地址已失效，丢弃缓存重新翻译 | ocrImageUrl=$ocrImageUrl, result_image_url=$cachedUrl")
                    // 继续走翻译流程（使用 base64 或下载后上传）
                }
            }

            // 确定文件来源：base64 优先，否则从 URL 下载
            Logger.d("WebImageViewModel", "开始下载原图 | ocrImageUrl=$ocrImageUrl")
            // The base64 image is wrapped in ResultSuccess so that both sources go through the
            // same when below without a second download.
            val downloadResult = if (base64Result != null) {
                Logger.d("WebImageViewModel", "使用 base64 图片，跳过下载 | filePath=${base64Result.filePath}")
                Result.ResultSuccess(base64Result)
            } else {
                downloadImage(ocrImageUrl, pageUrl)
            }

            val downloadedImage: DownloadedImage
            when (downloadResult) {
                is Result.ResultError -> {
                    val errorMsg = downloadResult.exception.message
                    // The "Unsupported image format" message from downloadImage maps to 400002;
                    // any other download error, including HTTP failures, maps to 500001.
                    val errorCode = if (errorMsg?.contains("Unsupported image format", ignoreCase = true) == true) {
                        ErrorCode.UNSUPPORTED_FORMAT
                    } else {
                        ErrorCode.DOWNLOAD_FAILED
                    }
                    Logger.e("WebImageViewModel", "图片下载失败 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, error=${downloadResult.exception?.message}")
                    withContext(Dispatchers.Main) {
                        notifyFailureWithCode(json, errorCode)
                    }
                    return
                }
                is Result.ResultSuccess -> {
                    downloadedImage = downloadResult.data as DownloadedImage
                    Logger.d("WebImageViewModel", "图片下载成功 | ocrImageUrl=$ocrImageUrl, filePath=${downloadedImage.filePath}, 扩展名=${downloadedImage.extension}")

                    val imageFile = File(downloadedImage.filePath)
                    // The limit is 4 * 1024 * 1024 = 4,194,304 bytes; a 4,194,305-byte file is
                    // rejected and deleted, while a file of exactly that size continues.
                    if (imageFile.length() > 4 * 1024 * 1024) {
                        Logger.e("WebImageViewModel", "文件大小超过4MB | filePath=${downloadedImage.filePath}")
                        withContext(Dispatchers.Main) {
                            notifyFailure(json)
                        }
                        if (imageFile.exists()) {
                            imageFile.delete()
                        }
                        return
                    }
                }
            }

            // 上传图片到OSS
            val uploadResult = uploadFileToOss(
                downloadedImage.fileName,
                File(downloadedImage.filePath),
                downloadedImage.extension,
                type
            )

            // null from uploadFileToOss means the credential step failed or returned unexpected
            // data; it is reported as 500001.
            if (uploadResult == null) {
                withContext(Dispatchers.Main) {
                    notifyFailure(json)
                }
                return
            }

            when (uploadResult) {
                is Result.ResultError -> {
                    Logger.d("WebImageViewModel", "上传图片到OSS失败 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, error=${uploadResult.exception.message}${uploadResult.exception}")
                    withContext(Dispatchers.Main) {
                        notifyFailure(json)
                    }
                }
                is Result.ResultSuccess -> {
                    val uploadId: String
                    val uploadData = uploadResult.data
                    // A null upload_id becomes "" and is still sent to translatePage.
                    if (uploadData is ComicUploadResult) {
                        uploadId = uploadData.upload_id ?: ""
                    } else {
                        Logger.e("WebImageViewModel", "上传结果格式异常 | ocrImageUrl=$ocrImageUrl, pageId=$pageId")
                        withContext(Dispatchers.Main) {
                            notifyFailure(json)
                        }
                        return
                    }

                    Logger.d("WebImageViewModel", "上传图片到OSS成功 | ocrImageUrl=$ocrImageUrl, uploadId=$uploadId")
                    Logger.d("WebImageViewModel", "开始提交翻译请求 | uploadId=$uploadId, extension=${downloadedImage.extension}, transType=$transType, pageId=$pageId")

                    // 调用翻译接口
                    val translateResult = uploadRepository.translatePage(
                        uploadId,
                        downloadedImage.extension ?: "",
                        transType.toString(),
                        ocrImageUrl,
                        pageId,
                        type,
                        userId
                    )

                    // One JSONObject collects the tracking fields for both the success and the
                    // failure branches of the translate request.
                    val jsonError = JSONObject()
                    when (translateResult) {
                        is Result.ResultSuccess -> {
                            Logger.d("WebImageViewModel", "图片翻译成功 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, result_image_url=${(translateResult.data as WebImageTranslateResult).result_image_url}")
                            val finalResultUrl = (translateResult.data as WebImageTranslateResult).result_image_url

                            // The returned image URL is checked again; an empty URL or an INVALID
                            // status falls through to the failure block below, while OK and
                            // UNKNOWN count as success.
                            if (!finalResultUrl.isNullOrEmpty()) {
                                val urlCheck = validateUrl(finalResultUrl)
                                if (urlCheck != UrlStatus.INVALID) {
                                    try {
                                        jsonError.put("page_url", pageUrl)
                                        jsonError.put("image_url", ocrImageUrl)
                                        jsonError.put("translated_image_url", (translateResult.data as WebImageTranslateResult).result_image_url)
                                        jsonError.put("code", "")
                                        jsonError.put("msg", "")
                                        jsonError.put("user_id", UserManager.getInstance().userId)
                                        // user_type follows the same rule as getUserPlan, svip,
                                        // vip or normal, but reads userInfo here without a null
                                        // check.
                                        if (UserManager.getInstance().userInfo.isVIP) {
                                            if (UserManager.getInstance().userInfo.vip_type == "svip") {
                                                jsonError.put("user_type", "svip")
                                            } else {
                                                jsonError.put("user_type", "vip")
                                            }
                                        } else {
                                            jsonError.put("user_type", "normal")
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // The tracking event is sent before the callback, with empty
                                    // code and msg on success.
                                    DataTrackingUtil.trackEventObject("web_manga_translation_res", jsonError)

                                    withContext(Dispatchers.Main) {
                                        notifyTranslateSuccess(json, translateResult)
                                    }
                                    return
                                }
                            }

                            // 译图地址为空或不可访问
                            Logger.e("WebImageViewModel", "译图地址无效 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, result_image_url=$finalResultUrl")
                            try {
                                jsonError.put("page_url", pageUrl)
                                jsonError.put("image_url", ocrImageUrl)
                                jsonError.put("translated_image_url", finalResultUrl ?: "")
                                // Tracking records 500002 for an unreachable result image, while
                                // the callback receives 500001 through notifyFailure.
                                jsonError.put("code", ErrorCode.RESULT_UNREACHABLE)
                                jsonError.put("msg", "result image unreachable")
                                jsonError.put("user_id", UserManager.getInstance().userId)
                                jsonError.put("user_type", getUserPlan())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            DataTrackingUtil.trackEventObject("web_manga_translation_res", jsonError)
                            withContext(Dispatchers.Main) {
                                notifyFailure(json)
                            }
                            return
                        }
                        is Result.ResultError -> {
                            val errorException = translateResult.exception
                            // Only an HttpException supplies a numeric status code as text; every
                            // other exception gives "unknown".
                            val errorCode = if (errorException is HttpException) {
                                errorException.statusCode.toString()
                            } else {
                                "unknown"
                            }
                            Logger.e("WebImageViewModel", "图片翻译失败 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, errorCode=$errorCode, error=${errorException.message}")
                            try {
                                jsonError.put("page_url", pageUrl)
                                jsonError.put("image_url", ocrImageUrl)
                                jsonError.put("translated_image_url", "")
                                jsonError.put("code", errorCode)
                                jsonError.put("msg", errorException.message)
                                jsonError.put("user_id", UserManager.getInstance().userId)
                                if (UserManager.getInstance().userInfo.isVIP) {
                                    if (UserManager.getInstance().userInfo.vip_type == "svip") {
                                        jsonError.put("user_type", "svip")
                                    } else {
                                        jsonError.put("user_type", "vip")
                                    }
                                } else {
                                    jsonError.put("user_type", "normal")
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            DataTrackingUtil.trackEventObject("web_manga_translation_res", jsonError)

                            // "430006" is reported through notifyTranslateError as CODE_400002;
                            // any other HttpException code is reported as that code itself, and
                            // "unknown" ends in notifyFailure (500001).
                            if (TextUtils.equals(errorCode, "430006")) {
                                withContext(Dispatchers.Main) {
                                    notifyTranslateError(json, translateResult)
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    notifyTranslateErrorWithCode(json, translateResult, errorCode)
                                }
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger.e("WebImageViewModel", "translateImage 异常 , error=${e.message}")
            withContext(Dispatchers.Main) {
                notifyFailure(json)
            }
        } finally {
            Logger.d("WebImageViewModel", "========== translateImage 结束 ==========")
        }
    }

    /**
     * The constructor does nothing; uploadRepository is assigned in the init block further down.
     */
    constructor() {
    }

    /**
     * The getter and setter keep Java-style names; the callback set here receives all later
     * results from this instance.
     */
    @JvmName(name = "getCallback")
    fun getCallback(): ResultCallback? {
        return this.callback
    }

    @JvmName(name = "setCallback")
    fun setCallback(resultCallback: ResultCallback?) {
        this.callback = resultCallback
    }

    /**
     * Codes are strings handed to ResultCallback.onError; the three named aliases are the codes
     * this class chooses for bad format, download failure and an unreachable result image.
     */
    object ErrorCode {
        const val CODE_400001: String = "400001"
        const val CODE_400002: String = "400002"
        const val CODE_400003: String = "400003"
        const val CODE_400004: String = "400004"
        const val CODE_400005: String = "400005"
        const val CODE_500001: String = "500001"
        const val CODE_500002: String = "500002"
        const val UNSUPPORTED_FORMAT: String = CODE_400002
        const val DOWNLOAD_FAILED: String = CODE_500001
        const val RESULT_UNREACHABLE: String = CODE_500002

        /**
         * The getCode functions return the matching constants, so Java callers can read them
         * through method calls.
         */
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
     * filePath is absolute and ends with the extension, while fileName is the bare
     * "web_image_<millis>" or "web_image_base64_<millis>" name without it.
     */
    data class DownloadedImage(
        val filePath: String,
        val fileName: String,
        val extension: String
    ) {
    }

    /**
     * Result of probing a URL: OK for a 2xx answer, INVALID for 4xx, UNKNOWN for any other status,
     * a missing client or an exception.
     */
    private enum class UrlStatus {
        OK,
        INVALID,
        UNKNOWN
    }

    /**
     * onError gets an ErrorCode string and onSuccess a WebImageTranslateResult; both also get the
     * JSONObject passed to translateImage or dispatchResult, and all calls in this class are made
     * on the main dispatcher.
     */
    interface ResultCallback {

        fun onError(code: String, jsonObject: JSONObject)

        fun onSuccess(result: WebImageTranslateResult, jsonObject: JSONObject)
    }

    companion object {
        /**
         * The extensions are lowercase, and extractExtension lowercases before comparing; both
         * "jpg" and "jpeg" are accepted, though MIME and byte detection only ever return "jpg".
         */
        private val allowedExtensions = setOf("jpg", "jpeg", "png", "webp")
    }

    /**
     * With no callback set, every result is silently dropped because each notify uses a safe call.
     */
    private var callback: ResultCallback? = null
    private val uploadRepository: ComicUploadApi

    init {
        this.uploadRepository = ComicUploadApi()
    }

    /**
     * Maps the current user to "svip" when isVIP is set and vip_type equals "svip", to "vip" for
     * any other VIP, and to "normal" when there is no user info or no VIP.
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
     * Detection order is MIME type first, then signature bytes, then the URL extension, so a
     * correct Content-Type wins even if the URL suffix differs; null means none of the three
     * matched.
     */
    private fun detectImageExtension(contentType: String?, bytes: ByteArray, extFromUrl: String?): String? {
        // A header such as "Image/JPEG; charset=binary" becomes "image/jpeg" and maps to "jpg".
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

        // The URL extension is used only when it is one of the allowed ones; "" or "gif" here
        // gives null.
        if (extFromUrl != null && extFromUrl in allowedExtensions) {
            return extFromUrl
        }

        return null
    }

    private fun extractExtension(url: String): String {
        return try {
            // Query and fragment are cut first so that a dot inside them cannot be taken as the
            // suffix.
            val cleanUrl = url.substringBefore('?').substringBefore('#')
            val fileName = cleanUrl.substringAfterLast('/')
            if (!fileName.contains('.')) return ""

            val lastDot = cleanUrl.lastIndexOf('.')
            // A dot at index 0 or as the last character, such as "file.", gives "".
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
                val urlObj = imageUrl.toHttpUrlOrNull()
                urlObj?.let { "${it.scheme}://${it.host}/" } ?: imageUrl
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
     * Requests an upload credential, then uploads the file with it; null means the credential
     * request failed or returned data other than UploadCheckEntity, and otherwise the upload
     * Result is returned unchanged.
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
        // The credential is requested with the bare file name and the extension passed separately.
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
            is Result.ResultSuccess -> {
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
                        is Result.ResultSuccess -> {
                            val udata = uploadResult.data as ComicUploadResult
                            Logger.d(
                                "WebImageViewModel",
                                "uploadFileToOss 成功 | fileName=$fileName, uploadId=${udata.upload_id}"
                            )
                        }
                    }
                    // The local file is deleted after an upload attempt, whether it succeeded or
                    // failed; on the null returns the file stays in the cache directory.
                    if (file.exists()) {
                        file.delete()
                    }
                    return uploadResult
                }
                Logger.e("WebImageViewModel", "上传凭证数据格式异常 | fileName=$fileName")
                return null
            }
        }
        // This line runs only when credentialResult is neither ResultError nor ResultSuccess.
        Logger.e("WebImageViewModel", "获取上传凭证结果异常 | fileName=$fileName")
        return null
    }

    /**
     * Fetches the image on the IO dispatcher with a Referer header and checks its format from the
     * response bytes. It saves the file to the cache directory and returns ResultSuccess with a
     * DownloadedImage, or ResultError for a missing client, an HTTP failure, an empty body, an
     * unsupported format or any exception.
     */
    suspend fun downloadImage(url: String, referer: String?): Result {
        Logger.d(
            "WebImageViewModel",
            "downloadImage 开始 | url=$url"
        )
        return withContext(Dispatchers.IO) {
            try {
                val client = ApiClient2.getInstance().okHttpClient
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

                // The timestamp name has no extension yet; the extension is appended once the
                // bytes have been examined.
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
                // use closes the response on every path, including the early returns from
                // withContext inside it.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Logger.e(
                            "WebImageViewModel",
                            "HTTP请求失败 | url=$url,  message=${response.body?.string()}"
                        )
                        // The HTTP status code and message are carried in HttpException;
                        // translateImage still maps this case to 500001.
                        return@withContext Result.ResultError(
                            HttpException(
                                response.code,
                                response.message,
                                null as String?
                            )
                        )
                    }
                    val body = response.body ?: run {
                        Logger.e("WebImageViewModel", "响应体为空 | url=$url")
                        return@withContext Result.ResultError(ApiException("Image body is null"))
                    }
                    val contentType = response.header("Content-Type")
                    // The whole body is read into memory, since the signature check and the file
                    // write both need the bytes.
                    val bytes = body.bytes()


                    // All three sources are given, so a server that sends no Content-Type can
                    // still be accepted by signature or URL suffix.
                    val finalExt = detectImageExtension(contentType, bytes, extFromUrl)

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
                // The wrapped message starts with "Download image failed:", so translateImage maps
                // it to 500001 unless the cause's own message contains "Unsupported image format".
                Result.ResultError(ApiException("Download image failed: ${e.message}", e))
            }
        }
    }

    /**
     * Probes a URL with a one-byte GET and sorts the outcome into UrlStatus, so callers can treat
     * only a definite 4xx as broken.
     */
    private suspend fun validateUrl(url: String): UrlStatus = withContext(Dispatchers.IO) {
        return@withContext try {
            val client = ApiClient2.getInstance().okHttpClient ?: return@withContext UrlStatus.UNKNOWN
            val request = Request.Builder()
                .url(url)
                .header("Range", "bytes=0-0")
                .get()
                .build()
            // newBuilder derives a client from the shared one, so the 5-second connect and read
            // timeouts apply only to this probe.
            val response = client.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
                .newCall(request).execute()
            response.use {
                if (it.isSuccessful) {
                    UrlStatus.OK
                } else {
                    // For example, 404 gives INVALID, while 503 gives UNKNOWN and the URL is still
                    // treated as usable.
                    if (it.code in 400..499) {
                        Logger.e(
                            "WebImageViewModel",
                            "译图地址不可访问 | url=$url, code=${it.code}"
                        )
                        UrlStatus.INVALID
                    } else {
                        Logger.e(
                            "WebImageViewModel",
                            "译图地址校验未通过，按未知处理 | url=$url, code=${it.code}"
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
     * Probes url in the background and calls onError with 400005 on the main dispatcher only when
     * the url is null or answers 4xx; OK and UNKNOWN produce no callback.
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

    private fun notifyFailure(data: JSONObject) {
        // The generic failure code is CODE_500001, the same value as DOWNLOAD_FAILED.
        callback?.onError(ErrorCode.CODE_500001, data)
    }

    private fun notifyFailureWithCode(data: JSONObject, code: String) {
        callback?.onError(code, data)
    }

    private fun notifyCachedResult(data: JSONObject, result: WebImageTranslateResult) {
        callback?.onSuccess(result, data)
    }

    private fun notifyTranslateSuccess(data: JSONObject, result: Result) {
        // The cast assumes a ResultSuccess holding a WebImageTranslateResult; translateImage calls
        // this only from its ResultSuccess branch.
        callback?.onSuccess((result as Result.ResultSuccess).data as WebImageTranslateResult, data)
    }

    private fun notifyTranslateError(data: JSONObject, result: Result) {
        // translateImage reaches this only when the code is "430006", which can come only from an
        // HttpException, so the callback with CODE_400002 is always made on that path.
        if ((result as Result.ResultError).exception is HttpException) {
            callback?.onError(ErrorCode.CODE_400002, data)
        }
    }

    private fun notifyTranslateErrorWithCode(data: JSONObject, result: Result, code: String) {
        // An HttpException forwards its status code; any other error becomes notifyFailure with
        // 500001.
        if ((result as Result.ResultError).exception is HttpException) {
            callback?.onError(code, data)
        } else {
            notifyFailure(data)
        }
    }
}
