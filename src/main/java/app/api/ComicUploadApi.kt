/*
 * Wraps the comic and page-translation HTTP endpoints, plus a two-step file upload, as suspend
 * calls on the shared ApiClient2 instance. Each request method builds its URL from a base URL
 * supplied by UrlManager, sends a parameter map, and passes a Gson TypeToken that describes the
 * expected response body; the result comes back untyped as Any. An upload first asks for a
 * credential (getComicUploadCredential or getPageImageUploadCredential), then hands the returned
 * UploadCheckEntity to uploadFile or uploadFromUri, which post its signed fields plus the file as
 * a multipart form to the entity's host. Upload failures come back as Result.ResultError instead
 * of being thrown.
 */
package app.api

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.network.ApiClient2
import app.network.ApiException
import app.network.ProgressCallback
import app.network.Result
import app.network.UploadHelper
import app.network.UploadPart
import com.evvabex.activity.model.ComicCheckResult
import com.evvabex.activity.model.ComicExport
import com.evvabex.activity.model.ComicTranslateResult
import com.evvabex.activity.model.ComicTranslateView
import com.evvabex.activity.model.ComicUploadResult
import com.evvabex.activity.model.UploadCheckEntity
import com.evvabex.activity.model.WebImageTranslateResult
import com.evvabex.activity.utils.UrlManager
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Holds no state of its own; every method fetches the singletons it needs on each call, so any
 * instance behaves the same.
 */
class ComicUploadApi {

    /**
     * Each null argument is sent as an empty string, so all four keys are always present.
     * translateComic sends the same payload to a different endpoint, and this call parses the
     * reply as ComicCheckResult.
     */
    suspend fun submitComicUpload(
        filename: String?,
        format: String?,
        transType: String?,
        uploadId: String?,
    ): Any {

        val params = mapOf(
            "filename" to (filename ?: ""),
            "format" to (format ?: ""),
            "trans_type" to (transType ?: ""),
            "upload_id" to (uploadId ?: "")
        )

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/upload",
            params = params,
            type = object : TypeToken<ComicCheckResult>() {
            }.type
        )
    }

    /**
     * Sent as a GET with the image URL and translation type; the reply has the same
     * WebImageTranslateResult shape that translatePage returns.
     */
    suspend fun cacheWebImage(ocrImageUrl: String, transType: String): Any {

        return ApiClient2.getInstance().get(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/page/comic/cache",
            params = mapOf(
                "ocr_image_url" to ocrImageUrl,
                "trans_type" to transType
            ),
            type = object : TypeToken<WebImageTranslateResult>() {
            }.type
        )
    }
    /**
     * comicId is placed into the path as-is, and TypeToken<Unit> means the reply carries no typed
     * body.
     */
    suspend fun deleteComic(comicId: String): Any {

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId/delete",
            params = null,
            type = object : TypeToken<Unit>() {
            }.type
        )
    }

    suspend fun exportComic(comicId: String, format: String): Any {

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId/export",
            params = mapOf("format" to format),
            type = object : TypeToken<ComicExport>() {
            }.type
        )
    }

    /**
     * The paging values are passed through as the strings given; the reply is decoded as a list
     * with one ComicTranslateResult per record.
     */
    suspend fun getComicRecords(page: String, pageSize: String, orderBy: String): Any {

        return ApiClient2.getInstance().get(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/records",
            params = mapOf("page" to page, "page_size" to pageSize, "order_by" to orderBy),
            type = object :
                TypeToken<List<ComicTranslateResult>>() {
            }.type
        )
    }

    suspend fun getComicView(comicId: String): Any {

        return ApiClient2.getInstance().get(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId/view",
            params = null,
            type = object : TypeToken<ComicTranslateView>() {
            }.type
        )
    }

    /**
     * Fetches the single record at /v1/comic/{id}. updateComic and readComicPage decode into the
     * same ComicTranslateResult type, so callers can treat all three replies alike.
     */
    suspend fun getComic(comicId: String): Any {

        return ApiClient2.getInstance().get(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId",
            params = null,
            type = object : TypeToken<ComicTranslateResult>() {
            }.type
        )
    }

    /**
     * A POST with no parameters; only success or failure matters, because the body type is Unit.
     */
    suspend fun retryFailedComic(comicId: String): Any {

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId/retry_failed",
            params = null,
            type = object : TypeToken<Unit>() {
            }.type,
        )
    }

    suspend fun translateComic(
        fileName: String?,
        format: String?,
        transType: String?,
        uploadId: String?
    ): Any {

        val params = mapOf(
            "filename" to (fileName ?: ""),
            "format" to (format ?: ""),
            "trans_type" to (transType ?: ""),
            "upload_id" to (uploadId ?: "")
        )

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/translate",
            params = params,
            type = object :
               TypeToken<ComicTranslateResult>() {
            }.type,
        )
    }

    suspend fun translatePage(
        uploadId: String,
        format: String,
        transType: String,
        ocrImageUrl: String,
        pageId: String,
        sourceType: Int,
        userId: String
    ): Any {

        // A sourceType of 1 selects the comic translator; any other value, such as 0 or 2, selects
        // the image translator. Both paths receive the same six parameters.
        val path = if (sourceType == 1) "/v1/page/comic/translator" else "/v1/page/image/translator"

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}$path",
            params = mapOf(
                "upload_id" to uploadId,
                "format" to format,
                "trans_type" to transType,
                "ocr_image_url" to ocrImageUrl,
                "page_id" to pageId,
                "user_id" to userId
            ),
            type = object :
                TypeToken<WebImageTranslateResult>() {
            }.type
        )
    }

    suspend fun updateComic(comicId: String, fileName: String): Any {

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId/update",
            params = mapOf(
                "filename" to fileName
            ),
            type = object :
                TypeToken<ComicTranslateResult>() {
            }.type,
        )
    }

    /**
     * Unlike the other methods, page goes into the map as an Int rather than a String.
     */
    suspend fun readComicPage(comicId: String, page: Int): Any {

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getComicBaseUrl()}/v1/comic/$comicId/read",
            params = mapOf(
                "page" to page
            ),
            type = object :
                TypeToken<ComicTranslateResult>() {
            }.type,
        )
    }

    /**
     * Requests signed upload fields for the "comic" type; the UploadCheckEntity it returns is the
     * input that uploadFile and uploadFromUri expect.
     */
    suspend fun getComicUploadCredential(fileName: String, imageFormat: String): Any {

        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getApiBaseUrl()}api/v2/upload_credential",
            params = mapOf(
                "format" to imageFormat,
                "type" to "comic",
                "filename" to fileName
            ),
            type = object : TypeToken<UploadCheckEntity>() {
            }.type
        )
    }

    /**
     * Unlike the request methods above, this returns a Result: a missing host or any exception
     * yields ResultError rather than propagating.
     */
    suspend fun uploadFile(
        file: File,
        entity: UploadCheckEntity?,
        callback: ProgressCallback? = null
    ): Result {

        // TextUtils.isEmpty is true for both null and "", so a credential without a host fails
        // here, before any parts are built.
        if (entity == null || TextUtils.isEmpty(entity.host)) {
            return Result.ResultError(ApiException("uploadFile error"))
        }

        return try {

            // Falls back to a generic binary type when the file's type cannot be determined.
            val mimeType = UploadHelper.getMimeType(file) ?: "application/octet-stream"

            // The signed fields are copied from the credential entity. The text fields come first,
            // and the file itself is the last part, under the key "file".
            val parts = listOf(
                UploadPart.TextPart("OSSAccessKeyId", entity.accessid.toString()),
                UploadPart.TextPart("success_action_status", "200"),
                UploadPart.TextPart("policy", entity.policy.toString()),
                UploadPart.TextPart("signature", entity.signature.toString()),
                UploadPart.TextPart("expire", entity.expire.toString()),
                UploadPart.TextPart("callback", entity.callback.toString()),
                UploadPart.TextPart("key", entity.key.toString()),

                // 文件字段
                UploadPart.FilePart(
                    key = "file",
                    file = file,
                    mediaType = mimeType
                )
            )

            // The check above has already rejected a null or empty host, so the empty-string
            // fallback is never reached here. Progress is forwarded to the optional callback.
            ApiClient2.getInstance().upload(
                url = entity.host ?: "",
                list = parts,
                type = object : TypeToken<ComicUploadResult>() {}.type,
                connectTimeout = 30L,
                readTimeout = 120L,        // 上传阶段给个合理 read timeout
                listener = callback
            )
        } catch (t: Throwable) {
            // Any failure, whether I/O, parsing or otherwise, is logged and mapped to the same
            // generic error as the missing-host case, so callers cannot tell the two apart.
            t.printStackTrace()
            Result.ResultError(ApiException("uploadFile error"))
        }
    }

    /**
     * 上传图像翻译上传凭证
     */
    suspend fun getPageImageUploadCredential(fileName: String, imageFormat: String, pageIndex: Int): Any {

        // Hits the same endpoint as getComicUploadCredential; only the type value differs.
        return ApiClient2.getInstance().post(
            url = "${UrlManager.getInstance().getApiBaseUrl()}api/v2/upload_credential",
            params = mapOf(
                "format" to imageFormat,
                "type" to "interpreter_page_image",
                "filename" to fileName
            ),
            type = object : TypeToken<UploadCheckEntity>() {
            }.type
        )
    }

    /**
     * A content-Uri variant of uploadFile: the name, content type and bytes come from the
     * ContentResolver instead of a File.
     */
    suspend fun uploadFromUri(
        uri: Uri,
        context: Context,
        entity: UploadCheckEntity?,
        callback: ProgressCallback?
    ): Result {

        // The same guard as uploadFile, written with isNullOrEmpty.
        if (entity == null || entity.host.isNullOrEmpty()) {
            return Result.ResultError(ApiException("uploadFile error"))
        }

        return try {

            val helper = UploadHelper

            val fileName = helper.getFileName(context, uri)

            val mime = helper.getContentType(context, uri)
            // openInputStream may return null; the !! turns that into a NullPointerException,
            // which the catch below converts into ResultError.
            val inputStream = context.contentResolver.openInputStream(uri)!!

            // Carries the same signed fields as uploadFile. The stream part needs an explicit
            // filename because a Uri has no File to take it from.
            val parts = listOf(
                UploadPart.TextPart("OSSAccessKeyId", entity.accessid.toString()),
                UploadPart.TextPart("success_action_status",
                    "200"
                ),
                UploadPart.TextPart("policy", entity.policy.toString()),
                UploadPart.TextPart("signature", entity.signature.toString()),
                UploadPart.TextPart("expire", entity.expire.toString()),
                UploadPart.TextPart("callback", entity.callback.toString()),
                UploadPart.TextPart("key", entity.key.toString()),

                UploadPart.StreamPart(
                    key = "file",
                    inputStream = inputStream,
                    filename = fileName,
                    mediaType = mime
                )
            )

            // Uses the same timeouts and response type as uploadFile, so both upload paths produce
            // interchangeable results.
            ApiClient2.getInstance().upload(
                url = entity.host ?: "",
                list = parts,
                type = object : TypeToken<ComicUploadResult>() {}.type,
                connectTimeout = 30L,
                readTimeout = 120L,
                listener = callback
            )

        } catch (t: Throwable) {
            // As in uploadFile, every exception collapses into one generic upload error.
            t.printStackTrace()
            Result.ResultError(ApiException("uploadFile error"))
        }
    }
}
