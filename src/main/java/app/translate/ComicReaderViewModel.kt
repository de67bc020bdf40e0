/*
 * Loads a comic's translation view and status, and exposes them through LiveData as an image list,
 * a result, loading and error flags and a display mode. loadPreview fetches the view, caches it in
 * view, and hands it to buildImageList, which publishes the list only when it differs from the
 * last one. fetchResult reads the status once; handleStatus starts the launchPolling loop for INIT
 * or PROCESSING and stops it for other states. Each polling pass refreshes the preview and status
 * every three seconds until a final status or three failures in a row. comicId must be set before
 * fetchResult, updatePage, pollStatus or polling, because they read the property rather than
 * taking it as an argument.
 */
package app.translate

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ComicUploadApi
import app.core.AppInitializer
import app.network.ApiClient2
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.model.ComicImage
import com.evvabex.activity.model.ComicTranslateResult
import com.evvabex.activity.model.ComicTranslateStatus
import com.evvabex.activity.model.ComicTranslateView
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.ShareUtils
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ComicReaderViewModel : ViewModel() {
    private val repository = ComicUploadApi()
    /**
     * Stops a second polling loop from starting. The loop checks the flag at the top of each pass,
     * so clearing it ends the loop at that point.
     */
    private var isPolling = false
    private val pollIntervalMs = 3000L
    private var view: ComicTranslateView? = null

    /**
     * The last list that was published. buildImageList compares each new list against it to skip
     * posts that would change nothing.
     */
    private var imageList = listOf<ComicImage>()
    /**
     * In mode 0 this holds the number of result slots that already have a translated URL.
     */
    private var imageCount = 0

    val resultMode: LiveData<Int?> get() = resultModeMutable
    private val resultModeMutable = MutableLiveData<Int?>()  // 0:原图+译图 1:原版图

    init {
        // The screen starts in mode 0, which merges original and translated images.
        resultModeMutable.value = 0
    }

    /**
     * Starts empty and is read by every repository call in this class.
     */
    var comicId: String = ""

    // 提供给外部使用的数据结构
    val images: LiveData<List<ComicImage>> get() = imagesMutable
    private val imagesMutable = MutableLiveData<List<ComicImage>>()
    val loading: LiveData<Boolean> get() = loadingMutable
    private val loadingMutable = MutableLiveData<Boolean>()
    val errorMessage: LiveData<String> get() = errorMutable
    private val errorMutable = MutableLiveData<String>()
    val result: LiveData<ComicTranslateResult?> get() = resultMutable
    private val resultMutable = MutableLiveData<ComicTranslateResult?>()

    // 构建图片列表
    private fun buildImageList(view: ComicTranslateView, forceRefresh: Boolean = false) {
        // Works from whichever of the two URL lists is longer, so a comic whose translation is
        // still running keeps every original page.
        val rawUrls = view.raw_image_urls
        val resultUrls = view.result_image_urls

        val maxSize = maxOf(rawUrls.size, resultUrls.size)

        val newList = mutableListOf<ComicImage>()
        val currentMode = resultModeMutable.value

        // A mode that is null or 1 takes the original-only branch below.
        if (currentMode == 0) {
            // 统一合并原图和译图
            imageCount = resultUrls.count { it != null }

            for (i in 0 until maxSize) {
                val rawImages = if (i < rawUrls.size) rawUrls[i] else null
                val resultImages = if (i < resultUrls.size) resultUrls[i] else null
                // A status of 0 means the result list has no slot for this index yet. A status of
                // 1 means the slot holds a translated URL, and 2 means the slot exists but is
                // still null.
                val isResultAvailable = i < resultUrls.size
                val isCompleted = if (isResultAvailable) {
                    resultImages != null
                } else {
                    false
                }
                // Uses the translated URL when one exists and falls back to the original. For
                // example, with raw [a, b, c] and result [A, null], the output is A (status 1), b
                // (status 2) and c (status 0).
                val imageUrl = resultImages ?: rawImages

                val localResult = if (isResultAvailable) (if (isCompleted) 1 else 2) else 0
                val comicImage = if (imageUrl != null) {
                    ComicImage(
                        index = i,
                        imageUrl = imageUrl.toString(),
                        translateStatus = localResult
                    )
                } else {
                    null // 如果 URL 为空，返回 null
                }
                // An index where both URLs are null is dropped, so the index field can skip
                // numbers relative to list positions.
                if (comicImage != null) {
                    newList.add(comicImage)
                }
            }
        } else {
            // 原版图模式：只使用raw_image_urls
            newList.addAll(
                rawUrls.mapIndexed { i, url ->
                    ComicImage(
                        index = i,
                        imageUrl = url.toString(),
                        translateStatus = 1
                    )
                }
            )
        }

        // 对比列表是否有变化
        val shouldUpdate = (imageList != newList)

        // An unchanged list is not re-posted, so observers are not rebound on every polling pass.
        if (!shouldUpdate) {
            Logger.d(
                "ComicReaderViewModel",
                "漫画图片列表无变化，跳过本次刷新 | comicId=$comicId, size=${newList.size}"
            )
            return
        }
        // 更新缓存和LiveData
        imageList = newList
        // postValue hands the list to the main thread, so observers get it later rather than
        // during this call.
        imagesMutable.postValue(newList)

    }

    /**
     * 保存远程图片到相册
     */
    fun saveRemoteImage(
        fileUrl: String,
        context: Context,
    ) {
        // Downloads into the app's private cache under a name built from the current time in
        // milliseconds, then copies that file into the gallery.
        viewModelScope.launch {
            val remoteUrl = fileUrl
            val cacheDir = context.cacheDir
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            val tempPath = cacheDir.absolutePath + "/" + fileName

            // 下载到缓存
            ApiClient2.getInstance().download(remoteUrl, tempPath, null)

            // 复制到系统相册
            insertIntoGallery(tempPath, context)
        }
    }

    /**
     * 分享远程图片
     */
    fun shareRemoteImage(
        fileUrl: String,
        context: Context,
    ) {
        viewModelScope.launch {
            val remoteUrl = fileUrl
            val cacheDir = context.cacheDir
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            // The shared copy goes to the app's external cache directory, taken from
            // AppInitializer rather than from the passed context.
            val tempPath =
                AppInitializer.getContext().externalCacheDir?.getPath() + "/" + fileName

            // 下载到缓存
            ApiClient2.getInstance().download(remoteUrl, tempPath, null)

            // 分享图片
            val userId = UserManager.getInstance().userId
            // Passes the downloaded file's path and the current user id together with the share
            // text.
            ShareUtils.shareText(
                context,
                context.getString(R.string.share_webtranslation),
                tempPath,
                userId
            )
        }
    }

    /**
     * 插入系统相册
     */
    private fun insertIntoGallery(
        filePath: String,
        context: Context,
    ) {
        // Any exception during insert or copy is printed and shows the failure toast in place of
        // the success toast.
        try {
            val file = File(filePath)

            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/*")

                // Android Q and later place the file with RELATIVE_PATH. Older versions record the
                // absolute path of the new file in Pictures/ComicReader in DATA instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ComicReader")
                } else {
                    // Before Android Q, no relative path is used, so DATA carries the full target
                    // path.
                    put(MediaStore.Images.Media.DATA, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ComicReader/" + file.name).absolutePath)
                }
            }

            val resolver = context.contentResolver
            val uri =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            // If the MediaStore insert returns no URI, nothing is copied and no toast is shown.
            if (uri != null) {
                val outputStream = resolver.openOutputStream(uri)
                // Both streams are closed by use, even if the copy throws.
                outputStream?.use { stream ->
                    file.inputStream().use { inputStream ->
                        inputStream.copyTo(stream)
                    }
                }
                ToastUtils.showLongToast(context, context.getString(R.string.comic_save))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showLongToast(context, context.getString(R.string.comic_save_failed))
        }
    }

    fun onPageChanged(comicId: String, page: Int) {
    }

    fun updatePage(page: Int) {
        // The response from readComicPage is not read, so a failure here is silent.
        viewModelScope.launch {
            repository.readComicPage(comicId, page)
        }
    }

    fun toggleResultMode() {
        // Flips 0 and 1. A null mode stays null.
        resultModeMutable.value = resultModeMutable.value?.let { if (it == 0) 1 else 0 }
        // Rebuilds from the cached view without a network call. Before the first successful
        // loadPreview, view is null and this does nothing.
        view?.let { buildImageList(it, forceRefresh = false) }
    }

    fun loadPreview(comicId: String, forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Clears the previous error at the start. The finally block resets loading whichever
            // path the request takes.
            loadingMutable.value = true
            errorMutable.value = ""

            try {
                val result = repository.getComicView(comicId)
                when (result) {
                    is Result.ResultSuccess -> {
                        // Keeps the view so toggleResultMode can rebuild the list later.
                        view = result.data as ComicTranslateView
                        buildImageList(result.data as ComicTranslateView, forceRefresh)
                    }

                    is Result.ResultError -> {
                        Logger.e(
                            "ComicReaderViewModel",
                            "获取漫画预览失败 | comicId=$comicId, error=${result.exception.message}"
                        )
                        // An error without a message falls back to a fixed Chinese text.
                        errorMutable.value = result.exception.message ?: "加载失败"
                    }
                }
            } catch (e: Exception) {
                Logger.e(
                    "ComicReaderViewModel",
                    "获取漫画预览异常 | comicId=$comicId, error=${e.message}"
                )
                errorMutable.value = e.message ?: "未知错误"
            } finally {
                loadingMutable.value = false
            }
        }
    }

    private fun launchPolling() {
        if (isPolling) {
            return
        }
        isPolling = true

        viewModelScope.launch {
            // Counts failures in a row. A successful status response resets it to 0.
            var failureCount = 0
            while (isPolling) {
                try {
                    // loadPreview starts its own coroutine, so it runs alongside the status
                    // request below rather than before it. Its errors go to errorMessage and do
                    // not change failureCount.
                    loadPreview(comicId, true) // 强制刷新

                    val resp = repository.getComic(comicId)
                    when (resp) {
                        is Result.ResultSuccess -> {
                            failureCount = 0
                            resultMutable.value = resp.data as ComicTranslateResult
                            // An unrecognised status maps to null, and null is handled as a final
                            // state.
                            val status = ComicTranslateStatus.fromString((resp.data as ComicTranslateResult).status)
                            when (status) {
                                ComicTranslateStatus.INIT,
                                ComicTranslateStatus.PROCESSING -> {
                                    // 继续轮询
                                }

                                ComicTranslateStatus.COMPLETED,
                                ComicTranslateStatus.PARTIALLY_COMPLETED,
                                ComicTranslateStatus.FAILED,
                                ComicTranslateStatus.EXPIRED,
                                null -> {
                                    // 终态，停止轮询
                                    stopPolling()
                                    // Leaves the loop at once. Because isPolling is already false,
                                    // a later launchPolling call can start a new loop.
                                    return@launch
                                }
                            }
                        }

                        else -> {
                            failureCount++
                            Logger.e(
                                "ComicReaderViewModel",
                                "获取翻译状态失败 | comicId=$comicId, failureCount=$failureCount"
                            )
                            // For example, three error responses in a row stop polling on the
                            // third. This path does not set errorMessage, unlike the exception
                            // path below.
                            if (failureCount >= 3) {
                                stopPolling()
                                return@launch
                            }
                        }
                    }
                } catch (e: Exception) {
                    failureCount++
                    Logger.e(
                        "ComicReaderViewModel",
                        "获取翻译状态异常 | comicId=$comicId, failureCount=$failureCount, error=${e.message}"
                    )
                    if (failureCount >= 3) {
                        stopPolling()
                        errorMutable.value = e.message ?: "获取翻译状态异常"
                        return@launch
                    }
                }

                // Waits three seconds between passes. A stopPolling call made during this wait
                // takes effect at the next loop check.
                delay(pollIntervalMs)
            }
        }
    }

    /**
     * Only clears the flag and does not cancel the coroutine.
     */
    private fun stopPolling() {
        isPolling = false
    }

    private fun handleStatus(status: String?) {
        val status = ComicTranslateStatus.fromString(status)
        when (status) {
            ComicTranslateStatus.INIT,
            ComicTranslateStatus.PROCESSING -> {
                // launchPolling checks the same flag again itself.
                if (!isPolling) launchPolling()
            }

            ComicTranslateStatus.COMPLETED,
            ComicTranslateStatus.PARTIALLY_COMPLETED,
            ComicTranslateStatus.FAILED,
            ComicTranslateStatus.EXPIRED,
            null -> stopPolling()
        }
    }

    fun fetchResult() {
        // A one-off status read. Any response other than success is ignored.
        viewModelScope.launch {
            when (val resp = repository.getComic(comicId)) {
                is Result.ResultSuccess -> {
                    resultMutable.value = resp.data as ComicTranslateResult
                    handleStatus((resp.data as ComicTranslateResult).status)
                }

                else -> {}
            }
        }
    }

    fun pollStatus() {
        // Acts only when the stored result reports PARTIALLY_COMPLETED.
        val tr = resultMutable.value
        if (ComicTranslateStatus.PARTIALLY_COMPLETED == ComicTranslateStatus.fromString(
                tr?.status ?: ""
            )
        ) {
            viewModelScope.launch {
                // After a successful retry request, waits two seconds and then starts polling, so
                // the list and status follow the retried pages.
                val result = repository.retryFailedComic(comicId)
                when (result) {
                    is Result.ResultSuccess -> {
                        // 重试成功后，启动轮询
                        delay(2000)
                        launchPolling()
                    }

                    else -> {}
                }
            }
        }
    }

    private companion object
}
