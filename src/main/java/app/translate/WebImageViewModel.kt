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

/**
 * Drives one web-page image through format check, quota check, result cache, upload and
 * translation; every exit path notifies the caller exactly once on the main dispatcher, so the JS
 * side always gets a reply.
 */
class WebImageViewModel {

    /**
     * 翻译图片的主方法
     */
    suspend fun translateImage(json: JSONObject, pageUrl: String) {
        // The outer catch turns any unexpected exception into a plain failure notification, so
        // callers never see the coroutine throw; the finally block only logs.
        try {
            val ocrImageUrl = JsonUtils.getString(json, "ocr_image_url")
            val transType = JsonUtils.getString(json, "trans_type")
            val pageId = JsonUtils.getString(json, "page_id")
            val type = JsonUtils.getInt(json, "type")

            val userId = UserManager.getInstance().userId
            // Checked before any network or file work: without a user id neither the quota lookup
            // nor translatePage can be attributed.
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
            if (!TextUtils.isEmpty(imageBase64)) {
                Logger.d("WebImageViewModel", "image_base64 参数存在，优先使用 base64 数据 | pageId=$pageId")
                try {
                    var base64Data = imageBase64
                    var mimeType: String? = null

                    // A data URL such as "data:image/png;base64,AAAA" yields mimeType "image/png"
                    // and the payload after the first comma; a bare base64 string skips this and
                    // leaves mimeType null so detection falls back to the bytes.
                    if (base64Data.startsWith("data:")) {
                        val commaIndex = base64Data.indexOf(',')
                        // commaIndex > 0 rather than >= 0: a header must exist before the comma,
                        // otherwise the whole string is decoded as-is.
                        if (commaIndex > 0) {
                            val header = base64Data.substring(0, commaIndex)
                            mimeType = header.substringAfter("data:").substringBefore(";")
                            base64Data = base64Data.substring(commaIndex + 1)
                        }
                    }

                    // Base64.decode throws IllegalArgumentException on bad input; the surrounding
                    // catch turns that into a failure instead of reaching the outer handler.
                    val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
                    val detectedExtension = detectImageExtension(mimeType, imageBytes, "")

                    // Same whitelist as the URL-suffix check below, but applied to the decoded
                    // content, so a mislabeled data URL is still rejected.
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
                    // The millisecond timestamp keeps names distinct across calls; two decodes
                    // within the same millisecond would share a name and the later write
                    // overwrites the earlier file.
                    val fileName = "web_image_base64_" + System.currentTimeMillis()

                    // mkdirs is a no-op when the cache directory already exists; it guards against
                    // the directory having been cleared.
                    saveDir.mkdirs()

                    val imageFile = File(saveDir, "$fileName.$detectedExtension")
                    imageFile.writeBytes(imageBytes)
                    Logger.d("WebImageViewModel", "base64 图片保存成功 | filePath=${imageFile.absolutePath}, size=${imageBytes.size}bytes, extension=$detectedExtension")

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
                // An empty extension (no suffix in the URL) is let through here; the real format
                // is decided during download, which reports "Unsupported image format" handled
                // further down.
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
            // Reloads user info so the quota read next reflects the server, not a stale local
            // copy.
            UserLoader.loadUserInfo(EvvaBex.getInstance().context, userId, "", false)
            Logger.d("WebImageViewModel", "用户信息获取完成")

            val isVip = UserManager.getInstance().isVip
            val ctranslate = UserManager.getInstance().userInfo.comicTranslate
            Logger.d("WebImageViewModel", "用户权限检查: isVip=$isVip, comicTranslate余额=$ctranslate")
            // Zero or negative comic-translate balance fails before the cache lookup, so even
            // cached results require remaining quota.
            if (ctranslate <= 0) {
                Logger.e("WebImageViewModel", "用户余额不足，翻译失败 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, 余额=$ctranslate")
                withContext(Dispatchers.Main) {
                    notifyFailure(json)
                }
                return
            }

            // 查询缓存
            Logger.d("WebImageViewModel", "开始检查缓存 | ocrImageUrl=$ocrImageUrl, transType=$transType")
            // The cache is keyed by the original image URL and transType, so a base64 image whose
            // ocr_image_url matches an earlier request can be served from cache.
            val cacheResult = getUploadRepository().cacheWebImage(ocrImageUrl, transType.toString())
            val cachedData = (cacheResult as? Result.ResultSuccess)?.data
            val cachedUrl = cachedData?.result_image_url

            if (cachedData != null && !cachedUrl.isNullOrEmpty()) {
                Logger.d("WebImageViewModel", "缓存命中 | ocrImageUrl=$ocrImageUrl, result_image_url=$cachedUrl")

                // 缓存命中后校验地址是否有效，无效则丢弃缓存重新翻译
                val cacheUrlResult = validateUrl(cachedUrl)
                // Only a definite INVALID discards the cache; any other check outcome is trusted
                // so a flaky check does not force a paid retranslation.
                if (cacheUrlResult != UrlCheckResult.INVALID) {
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
            // Reached on a cache miss or an invalid cached URL; the base64 file saved earlier is
            // reused instead of downloading.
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
                    // The error message text is the only signal distinguishing a bad format from a
                    // network failure, so the two get different codes for the caller.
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
                    downloadedImage = downloadResult.data
                    Logger.d("WebImageViewModel", "图片下载成功 | ocrImageUrl=$ocrImageUrl, filePath=${downloadedImage.filePath}, 扩展名=${downloadedImage.extension}")

                    val imageFile = File(downloadedImage.filePath)
                    // 4 * 1024 * 1024 = 4194304 bytes; a file exactly that size is accepted. The
                    // oversized file is deleted so the cache directory does not accumulate
                    // rejects.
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

            // A null upload result is treated as a failure just like an explicit error.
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
                    // Any other payload type cannot supply an upload id and ends the flow as a
                    // failure.
                    if (uploadData is ComicUploadResult) {
                        // A null upload_id becomes an empty string and is still sent to
                        // translatePage rather than failing here.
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
                    val translateResult = getUploadRepository().translatePage(
                        uploadId,
                        downloadedImage.extension ?: "",
                        transType.toString(),
                        ocrImageUrl,
                        pageId,
                        type,
                        userId
                    )

                    val jsonError = JSONObject()
                    when (translateResult) {
                        is Result.ResultSuccess -> {
                            Logger.d("WebImageViewModel", "图片翻译成功 | ocrImageUrl=$ocrImageUrl, pageId=$pageId, result_image_url=${translateResult.data.result_image_url}")
                            val finalResultUrl = translateResult.data.result_image_url

                            // A success response is only reported as success when it carries a
                            // result URL that is not definitively unreachable; otherwise it falls
                            // through to the failure branch below.
                            if (!finalResultUrl.isNullOrEmpty()) {
                                val urlCheck = validateUrl(finalResultUrl)
                                if (urlCheck != UrlCheckResult.INVALID) {
                                    try {
                                        // Tracking fields: empty code and msg mark a successful
                                        // translation in the "web_manga_translation_res" event.
                                        jsonError.put("page_url", pageUrl)
                                        jsonError.put("image_url", ocrImageUrl)
                                        jsonError.put("translated_image_url", translateResult.data.result_image_url)
                                        jsonError.put("code", "")
                                        jsonError.put("msg", "")
                                        jsonError.put("user_id", UserManager.getInstance().userId)
                                        // user_type is "svip" only for VIP users whose vip_type is
                                        // exactly "svip", "vip" for other VIPs, "normal"
                                        // otherwise.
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
                                    // Tracking is sent even if filling the object threw partway,
                                    // carrying whatever fields were set.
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
                                // Shares the success event name; the RESULT_UNREACHABLE code is
                                // what separates this outcome in tracking.
                                jsonError.put("code", ErrorCode.RESULT_UNREACHABLE)
                                jsonError.put("msg", "result image unreachable")
                                jsonError.put("user_id", UserManager.getInstance().userId)
                                jsonError.put("user_type", getUserType())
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
                            // Only HttpException carries a status code; every other exception is
                            // reported as "unknown".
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

                            // Status 430006 goes through notifyTranslateError while every other
                            // code is forwarded with the code attached, so the caller can tell
                            // this case apart.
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

}
