/*
 * Runs a comic translation from picking the source to the translated result, and reports every
 * step to the UI through LiveData. The source is either a list of images (setImages, which sets
 * the "image" mode) or a single archive or PDF picked by URI (onFileSelected). setImageName and
 * updateLanguages feed the submit-button check. submitTranslate tracks the attempt, validates
 * size, count and quota, and then either zips the images on a background thread or uploads the
 * picked file directly. From there uploadSelectedFile gets an upload credential and uploads,
 * uploadAndTranslate registers and starts the job and stores translateId, and startPolling reports
 * progress until the job ends. State shared across these steps lives in images, fileUri, fileSize,
 * languagePair and the value of fileTypeData, which picks the image or file branch throughout.
 */
package app.translate

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ComicUploadApi
import app.network.HttpException
import app.network.ProgressCallback
import app.network.Result
import app.network.UserLoader
import com.evvabex.activity.R
import com.evvabex.activity.model.ComicCheckResult
import com.evvabex.activity.model.ComicTranslateResult
import com.evvabex.activity.model.ComicTranslateStatus
import com.evvabex.activity.model.ComicTranslateView
import com.evvabex.activity.model.ComicUploadResult
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.model.UploadCheckEntity
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.ZipUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import app.network.UploadHelper

class ComicUploadViewModel : ViewModel() {

    /**
     * Every network step (credential, upload, check, translate, status, preview) goes through this
     * one instance.
     */
    private val repository = ComicUploadApi()

    /**
     * Starts as WAIT in init; later changes come from coroutines and a worker thread through
     * postValue, so observers may see them one frame late.
     */
    private val statusData = MutableLiveData<UploadState>()
    val statusLiveData: LiveData<UploadState> = statusData

    private val sourceLanguageData = MutableLiveData<String>()
    val sourceLanguageLiveData: LiveData<String> = sourceLanguageData

    private val targetLanguageData = MutableLiveData<String>()
    val targetLanguageLiveData: LiveData<String> = targetLanguageData

    private val imageNameData = MutableLiveData<String?>()
    val imageNameLiveData: LiveData<String?> = imageNameData

    /**
     * Replaced wholesale by setImages and read by the validity check, the quota check and zip
     * creation; a non-empty list counts as a selected source for the submit button.
     */
    private var images: List<PictureItem> = ArrayList()

    private val fileTypeData = MutableLiveData<String?>()
    val fileTypeLiveData: LiveData<String?> = fileTypeData

    private val submitEnabledData = MutableLiveData<Boolean>()
    val submitEnabledLiveData: LiveData<Boolean> = submitEnabledData

    private val fileInfoData = MutableLiveData<String>()
    val fileInfoLiveData: LiveData<String> = fileInfoData

    private val imageInfoData = MutableLiveData<String>()
    val imageInfoLiveData: LiveData<String> = imageInfoData

    private val fileSizeData = MutableLiveData<String>()
    val fileSizeLiveData: LiveData<String> = fileSizeData

    private val errorMessageData = MutableLiveData<String?>()
    val errorMessageLiveData: LiveData<String?> = errorMessageData

    private val progressData = MutableLiveData<Int>()
    val progressLiveData: LiveData<Int> = progressData

    private val imageCountData = MutableLiveData<Int>()
    val imageCountLiveData: LiveData<Int> = imageCountData

    private val completedCountData = MutableLiveData<Int>()
    val completedCountLiveData: LiveData<Int> = completedCountData

    private val previewUrlsData = MutableLiveData<List<String>>()
    val previewUrlsLiveData: LiveData<List<String>> = previewUrlsData

    private var fileUri: Uri? = null
    /**
     * Size in bytes kept as a decimal string, either from the picked file's info or summed over
     * the images; the upload progress callback divides by it and the file check compares it with 1
     * GiB.
     */
    private var fileSize: String? = null
    /**
     * Built by updateLanguages as source code + "2" + target code, so codes "aa" and "bb" give
     * "aa2bb"; it is sent with both the check and the translate requests.
     */
    private var languagePair: String = ""

    /**
     * Set only after the translate request succeeds; the polling loop rereads it on every pass and
     * stops as soon as it is null.
     */
    var translateId: String? = null
        private set

    private val pollIntervalMs = 2000L

    /**
     * Loads the language names at once so updateSubmitEnabled has values to compare against.
     */
    init {
        statusData.value = UploadState.WAIT
        updateLanguages()
    }

    /**
     * Takes only the path part of the parsed URI string; a URI without a path becomes File(""),
     * which createZipFile then drops through its exists check.
     */
    private fun toLocalFile(context: Context?, uri: String): File? {
        return try {
            File(Uri.parse(uri).path ?: "")
        } catch (e: Exception) {
            null
        }
    }

    // Polls the translation status until it finishes, fails or the id is gone
    private fun startPolling(context: Context?) {
        // Runs in viewModelScope, so clearing the view model cancels the loop, including during
        // the delay.
        viewModelScope.launch {
            while (true) {

                Logger.d("uploadFile", "循环获取翻译状态"+translateId)
                val id = translateId ?: break
                val result = repository.getComic(id)
                // A failed status request does not end the loop; it just waits one interval and
                // asks again.
                if (result is Result.Success) {
                    val data = result.data as ComicTranslateResult
                    val status = ComicTranslateStatus.fromString(data.status)
                    Logger.d("uploadFile", "获取翻译状态"+status)
                    when (status) {
                        // A status string that fromString cannot map to a known value ends polling
                        // without changing the state.
                        null -> break
                        ComicTranslateStatus.INIT,
                        ComicTranslateStatus.PROCESSING -> {
                            completedCountData.postValue(data.completed_image_count)
                        }
                        ComicTranslateStatus.COMPLETED,
                        ComicTranslateStatus.PARTIALLY_COMPLETED -> {
                            completedCountData.postValue(data.completed_image_count)
                            break
                        }
                        ComicTranslateStatus.FAILED -> {
                            statusData.postValue(UploadState.ERROR)
                            errorMessageData.postValue(context?.getString(R.string.comic_zip_error))
                            break
                        }
                        ComicTranslateStatus.EXPIRED -> {
                            statusData.postValue(UploadState.SVIP_QUOTA_EXCEEDED)
                            break
                        }
                    }
                    // The terminal states have already broken out above, so this block runs only
                    // for PROCESSING.
                    if (status != ComicTranslateStatus.INIT) {
                        val current = previewUrlsData.value
                        // Previews are fetched only while no URLs are stored yet, so a response
                        // with an empty list is retried on the next pass.
                        if ((current == null || current.isEmpty())) {
                            Logger.d("uploadFile", "获取预览图")
                            val viewResult = repository.getComicView(id)
                            if (viewResult is Result.Success) {
                                Logger.d("uploadFile", "获取预览图成功")
                                val viewData = viewResult.data as ComicTranslateView
                                val urls = mutableListOf<String>()
                                for (url in viewData.raw_image_urls) {
                                    // Null entries in the server list are dropped so observers get
                                    // only real strings.
                                    url?.let { urls.add(it) }
                                }
                                previewUrlsData.postValue(urls)
                            }
                        }
                    }
                }
                // With pollIntervalMs at 2000, the status is checked at most once every two
                // seconds.
                delay(pollIntervalMs)
            }
        }
    }

    /**
     * Second half of the pipeline: it turns the raw upload result into a checked upload, then into
     * a translation job. Any failed step posts ERROR and returns, so later steps never run.
     */
    private suspend fun uploadAndTranslate(
        result: Result,
        fileName: String,
        format: String,
        context: Context?
    ) {
        if (result !is Result.Success) {
            statusData.postValue(UploadState.ERROR)
            return
        }
        // This id links the uploaded object to the check request.
        val uploadId = (result.data as ComicUploadResult).upload_id

        val submitResult = repository.submitComicUpload(fileName, format, languagePair, uploadId)
        if (submitResult !is Result.Success) {
            statusData.postValue(UploadState.ERROR)
            // Only HTTP failures also get the generic file-error message; any other failure leaves
            // just the ERROR state.
            if (submitResult is Result.Error) {
                val ex = submitResult.exception
                if (ex is HttpException) {
                    val detail = ex.errorDetail
                    errorMessageData.postValue(context?.getString(R.string.comic_file_error))
                }
            }
            return
        }

        val checkData = submitResult.data as ComicCheckResult
        Logger.d("uploadFile", "检查翻译成功"+checkData.image_count)
        // The server's image count replaces the local count posted earlier by checkQuota.
        imageCountData.postValue(checkData.image_count)

        // Uses the upload_id returned by the check, not the one from the first upload result.
        val translateResult = repository.translateComic(fileName, format, languagePair, checkData.upload_id)
        if (translateResult is Result.Success) {
            Logger.d("uploadFile", "提交翻译成功")
            translateId = (translateResult.data as ComicTranslateResult).id
            Logger.d("uploadFile", "循环获取翻译状态")
            // Polling starts before TRANSLATING is posted; both happen in the same coroutine, so
            // the first status request follows the state change by at least the delay.
            startPolling(context)
            statusData.postValue(UploadState.TRANSLATING)
        } else {
            if (translateResult is Result.Error) {
                val ex = translateResult.exception
                if (ex is HttpException) {
                    val detail = ex.errorDetail
                }
            }
            statusData.postValue(UploadState.ERROR)
        }
    }

    /**
     * Picks the upload path from the current mode: images arrive here already zipped as a local
     * file and are labeled "zip", while a picked file is streamed from its URI with the extension
     * UploadHelper reports. A null result from either path becomes ERROR. A null name is sent as
     * an empty string.
     */
    private fun uploadSelectedFile(file: File?, uri: Uri, context: Context, fileName: String?) {
        viewModelScope.launch {
            val result: Result?
            val fileType: String?

            if (fileTypeData.value != "image") {
                result = uploadUriFile(uri, context, fileName ?: "")
                fileType=UploadHelper.getFileExtension(context, uri)
            } else {
                result = uploadZipFile(file, fileName ?: "")
                fileType = "zip"
            }
            if (result == null) {
                statusData.postValue(UploadState.ERROR)
            } else {
                uploadAndTranslate(result, fileName ?: "", fileType ?: "", context)
            }
        }
    }

    /**
     * Uploads a local file in two calls, a credential request keyed by name and extension, then
     * the upload itself with progress reporting. Every failure returns null so the caller can post
     * ERROR.
     */
    private suspend fun uploadZipFile(file: File?, fileName: String): Result? {
        Logger.d("uploadFile", "开始上传漫画")
        if (file == null) return null

        val uploadImg = repository.getComicUploadCredential(fileName, file.extension)
        if (uploadImg is Result.Error) {
            Logger.d("uploadFile", "获取上传凭证失败"+uploadImg.exception.message)
            return null
        }
        if (uploadImg !is Result.Success) return null

        // A success whose payload is not an UploadCheckEntity is treated like a failure.
        val checkEntity = uploadImg.data as? com.evvabex.activity.model.UploadCheckEntity
            ?: return null

        return repository.uploadFile(file, checkEntity, uploadProgressCallback())
    }

    /**
     * Same two-step flow as uploadZipFile, but it streams from the URI, and the extension comes
     * from UploadHelper instead of a File.
     */
    private suspend fun uploadUriFile(uri: Uri?, context: Context, fileName: String): Result? {
        Logger.d("uploadFile", "开始上传漫画")
        if (uri == null) return null

        val fileType = UploadHelper.getFileExtension(context, uri)
        val uploadImg = repository.getComicUploadCredential(fileName, fileType)
        if (uploadImg is Result.Error) {
            Logger.d("uploadFile", "获取上传凭证失败" + uploadImg.exception.message)
            return null
        }
        if (uploadImg !is Result.Success) return null

        val checkEntity = uploadImg.data as? com.evvabex.activity.model.UploadCheckEntity
            ?: return null

        return repository.uploadFromUri(uri, context, checkEntity, uploadProgressCallback())
    }

    // Progress never goes backwards and is capped at 100
    private fun uploadProgressCallback() = ProgressCallback { progress, _ ->
        fileSize?.let { size ->
            Logger.d("uploadFile", "上传进度" + progress / size.toFloat())
            // Example: 512000 bytes sent of a fileSize of "2048000" gives 0.25, then 25. If
            // fileSize is null, no progress is posted.
            val newProgress = ((progress / size.toFloat() * 1.0) * 100).toInt()
            val currentProgress = progressData.value ?: 0
            val clamped = min(100, max(newProgress, currentProgress))
            progressData.postValue(clamped)
        }
    }

    /**
     * Loads the user record on the IO dispatcher; the try only covers starting the coroutine.
     */
    fun fetchUserInfo(context: Context?) {
        Logger.e("ComicUploadViewModel getUserInfo")
        try {
            viewModelScope.launch(Dispatchers.IO) {
                UserLoader.loadUserInfo(context, UserManager.getInstance().userId, "", false)
            }
        } catch (e: Exception) {
            Logger.e("getUserInfo", e.message ?: "")
        }
    }

    fun setImageName(name:String) {
        // Every name change re-evaluates whether submit is allowed.
        imageNameData.value = name
        updateSubmitEnabled()
    }

    /**
     * Returns false and posts ERROR with a specific message on the first limit hit. Image mode
     * allows at most 200 images, each no larger than 4 MiB (4194304 bytes). File mode allows at
     * most 1 GiB and rejects password-protected archives. Exceptions return false without posting
     * any state.
     */
    private fun checkFileIsValid(context: Context?): Boolean {
        Logger.e("checkFileIsValid")
        try {
            val isImage = fileTypeData.value == "image"
            if (isImage) {
                Logger.e("checkFileIsValid","图片")
                if (images.size > 200) {
                    statusData.postValue(UploadState.ERROR)
                    errorMessageData.postValue(context?.getString(R.string.comic_image_limit))
                    return false
                }
                for (item in images) {
                    if (item.pictureSize > 4 * 1024 * 1024) {
                        statusData.postValue(UploadState.ERROR)
                        errorMessageData.postValue(context?.getString(R.string.comic_image_size_limit))
                        return false
                    }
                }
            } else {
                Logger.e("checkFileIsValid","文件")
                if (fileUri != null) {
                    // An unknown size is read as 0, so only the password check can reject it.
                    if ((fileSize?.toLong() ?: 0) > 1024 * 1024 * 1024) {
                        statusData.postValue(UploadState.ERROR)
                        errorMessageData.postValue(context?.getString(R.string.comic_file_size_limit))
                        return false
                    }
                    // Without a context the archive cannot be inspected, so the file is refused.
                    if(context!=null){
                        if (ZipUtils.isPasswordProtected(fileUri!!,context)) {
                            statusData.postValue(UploadState.ERROR)
                            errorMessageData.postValue(context.getString(R.string.comic_file_encrypted))
                            return false
                        }
                        return true
                    }
                    return false
                }
            }
            // Also reached in file mode when no file URI is set.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("checkFileIsValid",e.message?:"")
            return false
        }
    }

    /**
     * Submit needs both language names present and not equal to the two literal label strings, a
     * non-empty image name, and at least one selected source.
     */
    private fun updateSubmitEnabled() {
        val source = sourceLanguageData.value
        val target = targetLanguageData.value
        val name = imageNameData.value
        val enabled = !source.isNullOrEmpty() && !target.isNullOrEmpty() &&
                !name.isNullOrEmpty() && source != "源语言" && target != "目标语言" &&
                (images.isNotEmpty() || fileUri != null)
        submitEnabledData.value = enabled
    }

    /**
     * StringUtils.getFileInfo is read as [name, extension, size]. Any exception is only printed,
     * which can leave the fields partly updated.
     */
    fun onFileSelected(uri:String,context: Context?) {
        try {
            val info = StringUtils.getFileInfo(context, uri.toUri())
            val fileName = info[0]
            val ext = info[1]
            // Only these three extensions change the mode; any other extension keeps the previous
            // mode value.
            if (ext == "cbz" || ext == "zip" || ext == "pdf") {
                fileTypeData.value = ext
            }
            fileInfoData.value = "$fileName.$ext"
            fileSize = info[2]
            fileSizeData.value = formatFileSize(fileSize?.toLong() ?: 0)
            imageInfoData.value = fileName

            fileUri = uri.toUri()
            updateSubmitEnabled()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts images.size as the first count, then checks the remaining comicTranslate allowance. A
     * recorded allowance of 0 always fails. With no user record or no context it passes. Example:
     * an allowance of 10 against a zip holding 12 images returns false.
     */
    private fun checkQuota(context: Context?): Boolean {
        imageCountData.postValue(images.size)
        val defaultInfo= UserManager.getInstance().userInfo
        if(defaultInfo!=null&& defaultInfo.comicTranslate==0){
            return false
        }

        if (fileTypeData.value == "image") {
            if (UserManager.getInstance().userInfo != null) {
                // Image mode: each image costs one unit, so 5 images need an allowance of at least
                // 5.
                return UserManager.getInstance().userInfo.comicTranslate >= images.size
            }
        } else {
            fileUri?.let { uri ->
                val info = StringUtils.getFileInfo(context, uri)
                val ext = info[1]
                // Only zip and cbz archives have their entries counted; any other extension skips
                // the count check and the method returns true.
                if (ext != "zip" && ext != "cbz") {
                    uri.toString().endsWith(".pdf")
                } else {
                    if (context == null) return true
                    val count = ZipUtils.countImageEntries(context, uri)
                    imageCountData.postValue(count)
                    val userInfo = UserManager.getInstance().userInfo ?: return true
                    return userInfo.comicTranslate >= count
                }
            }
        }
        return true
    }

    /**
     * Switches to image mode and fills the display fields. An empty list leaves the earlier info
     * texts untouched but still refreshes the submit state.
     */
    fun setImages(images: ArrayList<PictureItem>,context: Context) {
        this.images = images
        fileTypeData.value = "image"
        if (images.isNotEmpty()) {
            var totalSize = 0L
            val count = images.size
            images.forEach { totalSize += it.pictureSize }

            // Example: images of 1, 2 and 3 MiB give "6291456", which formatFileSize shows as
            // "6MB".
            fileSize = totalSize.toString()
            val sizeStr = formatFileSize(totalSize)

            val imageInfoFormat=context.getString(R.string.comic_image_info_text)
            val imageInfo = "${String.format(imageInfoFormat, "$count")}"

            val fileInfoFormat=context.getString(R.string.comic_image_info)
            val fileInfo = "${String.format(fileInfoFormat, "$count")}"

            fileInfoData.value = fileInfo
            fileSizeData.value = sizeStr
            imageInfoData.value = imageInfo
        }
        updateSubmitEnabled()
    }

    /**
     * Does nothing without a context. The tracking event is sent before validation, so rejected
     * attempts are tracked too, and any non-image source is tagged "zip", PDFs included.
     */
    fun submitTranslate(context: Context?) {
        if(context==null){
            return
        }
        val event = JSONObject()
        try {
            val languageManager = LanguageManager.getInstance()
            event.put("source", languageManager.getComicLanguage1().language_code)
            event.put("target", languageManager.getComicLanguage2().language_code)
            if (fileTypeData.value == "image") {
                event.put("doc_type", "image")
            } else {
                event.put("doc_type", "zip")
            }
            event.put("user_id", UserManager.getInstance()?.userInfo?.id ?: "")
            event.put("image_name", imageNameData.value ?: "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        DataTrackingUtil.trackEventObject("graphic_translation", event)

        Logger.d("translateComic")
        if (checkFileIsValid(context)) {
            Logger.d("translateComic", "checkFileIsValid")
            if (!checkQuota(context)) {
                // checkQuota returns false only after reading a non-null user record, so userInfo
                // is set here.
                if (UserManager.getInstance().userInfo.vip_type.equals("svip", true)) {
                    statusData.postValue(UploadState.SVIP_QUOTA_EXCEEDED)
                } else {
                    statusData.postValue(UploadState.QUOTA_EXCEEDED)
                }
            } else {
                if (fileTypeData.value == "image") {
                    statusData.postValue(UploadState.UPLOADING)
                    progressData.postValue(0)
                    // Compression runs on a plain thread, so both callbacks run off the main
                    // thread; hence postValue, and uploadSelectedFile moves the work back into
                    // viewModelScope.
                    compressImagesAsync(context,
                        onSuccess = { zipPath ->
                            Logger.v("压缩完成")
                            if (imageNameData.value != null) {
                                val zipFile = File(zipPath)
                                val uri = zipPath.toUri()
                                uploadSelectedFile(zipFile, uri, context, imageNameData.value)
                            }
                        },
                        onError = { e ->
                            Logger.v("压缩失败")
                            statusData.postValue(UploadState.ERROR)
                            errorMessageData.postValue(context.getString(R.string.comic_zip_error))
                        }
                    )
                } else {
                    try {
                        statusData.postValue(UploadState.UPLOADING)
                        progressData.postValue(0)
                        // With no URI or no name, the state stays UPLOADING and nothing is
                        // uploaded.
                        if (fileUri != null && imageNameData.value != null) {
                            uploadSelectedFile(null, fileUri!!, context, imageNameData.value)
                        }
                    } catch (e: Exception) {
                        statusData.postValue(UploadState.ERROR)
                        errorMessageData.postValue(context.getString(R.string.comic_file_error))
                    }
                }
            }
        }
    }

    /**
     * An empty image list fails at once on the caller's thread; otherwise zipping and both
     * callbacks run on a new thread.
     */
    private fun compressImagesAsync(
        context: Context,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        if (images.isEmpty()) {
            onError("没有图片数据")
            return
        }
        Thread {
            try {
                val zipFile = createZipFile(context)
                onSuccess(zipFile.absolutePath)
            } catch (e: Exception) {
                onError("压缩失败: ${e.message}")
            }
        }.start()
    }

    // Packs the selected images into a numbered zip in the cache dir; unreadable images are skipped
    private fun createZipFile(context: Context): File {
        Logger.d("createZipFile")
        // The fixed name in the cache dir means each run overwrites the previous temporary zip.
        val zipFile = File(context.cacheDir, "comic_tmp.zip")
        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { out ->
                images.forEachIndexed { index, item ->
                    val order = index + 1
                    try {
                        Logger.e("createZipFile", "正在压缩第" + order + "张图片...")
                        // A skipped image still uses its number, so entry names can have gaps, for
                        // example 001 then 003.
                        val srcFile = toLocalFile(context, item.pictureUri) ?: return@forEachIndexed
                        if (!srcFile.exists()) return@forEachIndexed

                        // Example: the 7th image "a.jpg" becomes "007-a.jpg"; the zero padding
                        // keeps name order equal to selection order for up to 999 images.
                        val entryName = String.format("%03d-%s", order, srcFile.name)
                        val entry = ZipEntry(entryName)
                        out.putNextEntry(entry)

                        FileInputStream(srcFile).use { fis ->
                            fis.copyTo(out)
                        }
                        out.closeEntry()
                    } catch (e: Exception) {
                        Logger.e("createZipFile", "处理图片 ${item.pictureName} 时出错: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return zipFile
    }

    /**
     * Sizes are truncated, not rounded: 1536 bytes gives "1KB" and 5500000 bytes gives "5MB".
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> "${(size / 1024.0).toInt()}KB"
            else -> "${(size / (1024.0 * 1024.0)).toInt()}MB"
        }
    }

    /**
     * Rereads both comic languages from LanguageManager; it does not refresh the submit state,
     * which updates on the next name or source change.
     */
    fun updateLanguages() {
        val languageManager = LanguageManager.getInstance()
        sourceLanguageData.value = languageManager.getComicLanguage1().language_name
        targetLanguageData.value = languageManager.getComicLanguage2().language_name
        languagePair = languageManager.getComicLanguage1().language_code + "2" + languageManager.getComicLanguage2().language_code
    }

    /**
     * WAIT comes from init, UPLOADING and the two quota states from submitTranslate, TRANSLATING
     * from a started job, and ERROR from any failed step or a FAILED job.
     */
    enum class UploadState {
        WAIT, UPLOADING, TRANSLATING, QUOTA_EXCEEDED, SVIP_QUOTA_EXCEEDED, ERROR
    }
}
