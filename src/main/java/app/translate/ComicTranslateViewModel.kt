/*
 * Backs a paged list of translated comics and keeps in-progress translations current. loadPage
 * fetches pages from ComicUploadApi into a LiveData list, sorted by creation time or by last-read
 * time. Each fetched page also feeds a private pool of items whose status is INIT or PROCESSING. A
 * loop started at construction re-fetches every pool item every two seconds, posts each refreshed
 * item to a separate update stream and drops finished items. Rename, delete and export calls go
 * through the same repository, and export ends in a download popup whose failure dialog can retry
 * it.
 */
package app.translate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ComicUploadApi
import app.network.HttpException
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.model.ComicExport
import com.evvabex.activity.model.ComicTranslateResult
import com.evvabex.activity.model.ComicTranslateStatus
import com.evvabex.activity.utils.ToastUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import popup.ComicDownloadPopup
import popup.DialogHelper
import popup.DialogHelper.DialogClickListener
import popup.DownloadListener
import popup.DownloadResult
import popup.DownloadStatus
import popup.ExportPopup.ExportFormat

class ComicTranslateViewModel : ViewModel() {

    /**
     * Set to true only around assignments to _results, _comics and _resultsUpdate and reset right
     * after, so an observer that reads it while being notified by those assignments sees true.
     */
    var updating: Boolean = false

    val repository = ComicUploadApi()
    private val _results = MutableLiveData<List<ComicTranslateResult>>()
    val resultsView: LiveData<List<ComicTranslateResult>> = _results

    private val _resultsUpdate = MutableLiveData<ComicTranslateResult>()
    val resultUpdatesView: LiveData<ComicTranslateResult> = _resultsUpdate

    /**
     * Polling pool: holds only items last seen as INIT or PROCESSING, with one entry per id.
     */
    private val _comics = MutableLiveData<List<ComicTranslateResult>>()
    private val comicsView: LiveData<List<ComicTranslateResult>> = _comics

    /**
     * Wait between the end of one poll pass and the start of the next, so a pass starts at most
     * every 2000 ms plus the time its requests take.
     */
    private val POLL_INTERVAL_MS = 2000L
    private var polling = false

    /**
     * Holds the sort choice, not a page index: 0 orders by -created_at and any other value by
     * -last_read_at.
     */
    private val _pageNum = MutableLiveData<Int>()
    val pageNumView: LiveData<Int> = _pageNum

    private val _loading = MutableLiveData<Boolean>()
    val loadingView: LiveData<Boolean> = _loading

    /**
     * Next 1-based page to request; hasMore turns false once a page returns fewer than pageSize
     * items, for example 7 of 12.
     */
    var page = 1
    private val pageSize = 12
    var hasMore = true

    private val _refreshing = MutableLiveData<Boolean>()
    val refreshingView: LiveData<Boolean> = _refreshing

    private val _sortResult = MutableLiveData<Boolean>()
    private val sortView: LiveData<Boolean> = _sortResult

    init {
        _pageNum.value = 0;
        // Polling starts at once; while the pool is empty each pass returns early until a page
        // load adds items that are still processing.
        startPolling()
    }

    private fun startPolling() {
        // Prevents a second loop from being launched if this is called again.
        if (polling) return
        polling = true
        viewModelScope.launch {
            // The flag is read once per pass, so stopPolling ends the loop after the current pass;
            // clearing the ViewModel also cancels viewModelScope.
            while (polling) {
                try {
                    refreshStatuses()
                } catch (_: Exception) {
                    // swallows errors to keep polling
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopPolling() {
        polling = false
    }

    fun loadMoreIfNeeded() {
        // Only non-refresh loads set _loading, so a refresh that is running does not block this
        // call.
        if (_loading.value != true && hasMore) {
            loadPage()
        }
    }


    fun refresh(){
        loadPage(true, true)
    }

    /**
     * A refresh resets page to 1 and shows the pull indicator only when showPull is true;
     * removeComic passes false to reload quietly.
     */
    fun loadPage(isRefresh: Boolean = false, showPull: Boolean= true) {
        if (isRefresh) {
            page = 1
            if (showPull) {
                _refreshing.value = true
            }
        } else {
            _loading.value = true
        }
        viewModelScope.launch {
            try {
                val orderBy = if (pageNumView.value == 0)  "-created_at" else "-last_read_at";
                val response = repository.getComicRecords(page.toString(), pageSize.toString(), orderBy)
                when (response) {
                    is Result.ResultSuccess -> {
                        // page is incremented only on success, so after an error the next call
                        // asks for the same page again.
                        hasMore = (response.data as List<ComicTranslateResult>).size >= pageSize
                        // A refresh replaces the whole list with page 1.
                        if (isRefresh) {
                            updating = true
                            _results.value = response.data
                            updating = false
                            _refreshing.value = false
                        } else {
                            val current = _results.value?.toMutableList() ?: mutableListOf()
                            current.addAll(response.data)
                            _results.value = response.data
                            _loading.value = false
                        }
                        // Each successful page is also merged into the polling pool.
                        page++
                        mergeResultsInto(response.data)
                    }
                    is Result.ResultError -> {
                        _loading.value = false
                        _refreshing.value = false
                    }
                }
            } catch (e: Exception) {
                // Any thrown exception clears both indicators, so the spinners stop.
                _loading.value = false
                _refreshing.value = false
            }
        }

    }

    /**
     * Upserts by id without removing anything. With pool [A] and incoming [A newer, B INIT, C in
     * another status], the pool becomes [A newer, B]. Only refreshStatuses removes items.
     */
    private fun mergeResultsInto(incoming: List<ComicTranslateResult>) {
        val currentList = _comics.value?.toMutableList() ?: mutableListOf()

        val incomingProcessing = incoming.filter {
            ComicTranslateStatus.fromString(it.status) in listOf(
                ComicTranslateStatus.INIT,
                ComicTranslateStatus.PROCESSING
            )
        }

        for (item in incomingProcessing) {
            val idx = currentList.indexOfFirst { it.id == item.id }
            if (idx == -1) {
                currentList.add(item)
            } else {
                currentList[idx] = item
            }
        }

        _comics.value = currentList
    }

    private suspend fun refreshStatuses() {
        // Works on a snapshot of the pool and fetches its items one by one, suspending between
        // requests.
        val currentList = _comics.value ?: return
        if (currentList.isEmpty()) return

        val updatedItems = mutableListOf<ComicTranslateResult>()


        // When the current value is a MutableList, this is the same object _results holds, so the
        // writes below change the shown list without emitting a new value.
        val resultsList = _results.value as? MutableList<ComicTranslateResult> ?: mutableListOf()

        for (comic in currentList) {
            try {
                val response = repository.getComic(comic.id)
                if (response is Result.ResultSuccess) {
                    val updated = response.data as ComicTranslateResult
                    // Every successful fetch is published whatever its status, so observers also
                    // receive the final state of an item that just finished.
                    _resultsUpdate.postValue(updated)
                    val newStatus = ComicTranslateStatus.fromString(updated.status)
                    // Only items still INIT or PROCESSING go on to the next pass.
                    if (newStatus == ComicTranslateStatus.INIT || newStatus == ComicTranslateStatus.PROCESSING) {
                        updatedItems.add(updated)
                    }

                    val histItem = resultsList.indexOfFirst { it.id == comic.id }
                    if (histItem != -1) {
                        resultsList[histItem] = updated
                    }

                }
            } catch (_: Exception) {
                // keep the item in the pool when its check fails
                updatedItems.add(comic)
            }
        }

        // Replace pool with still-processing items and items whose check failed
        updating = true
        // This replaces the whole pool. Items added by mergeResultsInto while the requests were in
        // flight are kept alongside updatedItems.
        val addedMeanwhile = _comics.value.orEmpty().filter { c -> currentList.none { it.id == c.id } }
        // Example: snapshot [A, B], A finishes, B's request throws, and C is merged during the
        // pass; the pool becomes [B, C].
        _comics.value = updatedItems + addedMeanwhile
        updating = false
    }


    /**
     * Stores the sort choice, then reloads from page 1 with the pull indicator.
     */
    fun setSortOrder(sort: Int){
        _pageNum.value = sort
        loadPage( true, true)
    }

    /**
     * A null id ends the coroutine with no request. On success the matching item's filename is
     * changed in place and sent through _resultsUpdate; the list itself is not re-emitted. On
     * error a retry toast is shown.
     */
    fun renameComic(comicId: String?, newName: String, context: Context) {
        viewModelScope.launch {
            if (comicId == null) return@launch
            val response = repository.updateComic(comicId, newName)
            when (response) {
                is Result.ResultSuccess -> {
                    val resultList = _results.value?.toMutableList() ?: mutableListOf()
                    val target = resultList.firstOrNull { it.id == comicId }
                    if (target != null) {
                        target.filename = newName
                        updating = true
                        _sortResult.value = false
                        _resultsUpdate.value = target
                        updating = false
                    }
                }
                is Result.ResultError -> {
                    if (response.exception is HttpException){
                        val exception = response.exception as HttpException
                        val errorMsg = exception.errorDetail
                    }
                    ToastUtils.showLongToast(
                        context,
                        context.getString(R.string.comic_rename_retry)
                    )
                }
            }
        }
    }



    /**
     * On success the list reloads from page 1 without the pull indicator, which also restarts
     * paging.
     */
    fun removeComic(comicId: String){
            viewModelScope.launch {
                val response = repository.deleteComic(comicId)
                when (response) {
                    is Result.ResultSuccess -> {
                        loadPage(true, false)
                    }
                    is Result.ResultError -> {

                    }
                }
            }
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the poll loop when the ViewModel is cleared.
        stopPolling()
    }

    fun exportComic(type: ExportFormat, context: Context, comic: ComicTranslateResult){
        viewModelScope.launch {
            var ext: String = ""
            // The chosen format becomes an extension string; it is sent to exportComic and also
            // passed to the popup as the file type.
            when(type){
                ExportFormat.ZIP -> ext= "zip"
                ExportFormat.PDF -> ext= "pdf"
                ExportFormat.CBZ -> ext= "cbz"
                else -> {}
            }
            val response = repository.exportComic(comic.id, ext)
            when(response){
                is Result.ResultSuccess -> {
                    val url = (response.data as ComicExport).url
                    val fileName = comic.filename ?: ""
                    val fileType = ext

                    showDownloadDialog(url, context, fileName, fileType)
                }
                is Result.ResultError -> {
                    ToastUtils.showShortToast(
                        context,
                        context.getString(R.string.comic_export_failed)
                    )
                }
            }
        }
    }

    /**
     * The current download-failure dialog, kept so RetryDialogListener can dismiss it; each new
     * failure overwrites it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Passes every argument into the handler so a retry can rebuild the same popup. The context
     * must be an Activity; a failed cast or popup error is caught and printed.
     */
    private fun showDownloadDialog(downloadUrl: String, context: Context, filename: String, fileType: String ){
        try {
            val listener: DownloadListener =
                DownloadResultHandler(context, this, downloadUrl, filename, fileType)
            val exportPopup =
                ComicDownloadPopup(context as Activity, downloadUrl, filename, fileType, listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On success it toasts the saved file path; on failure it builds a retry dialog and stores it
     * in the view model's dialog field.
     */
    class DownloadResultHandler(private val context: Context, private val viewModel: ComicTranslateViewModel, private val url: String, private val fileName: String, private val fileType: String) :
        DownloadListener {
        override fun onResult(result: DownloadResult) {
            when (result.status) {
                DownloadStatus.SUCCESS -> {
                    ToastUtils.showShortToast(context, result.filePath)
                }
                DownloadStatus.FAILED -> {
                    val message =
                        String.format(
                            context.resources.getString(R.string.comic_download_failed)
                        )
                    val dialogHelper: DialogHelper.Companion = DialogHelper.Companion
                    viewModel.dialog = dialogHelper.createDownloadFailDialog(
                        context,
                        message, RetryDialogListener(viewModel, url, context, fileName, fileType)
                    )
                }
            }
        }

        class RetryDialogListener(private val viewModel: ComicTranslateViewModel, private val url: String, private val context: Context, private val fileName: String, private val fileType: String) :
            DialogClickListener {
            override fun onContentClick() {
            }

            /**
             * Retry dismisses the dialog and reopens the popup with the same URL, name and type,
             * without a new export request.
             */
            override fun onPositiveClick() {

                viewModel.dialog
                    ?.dismiss()
                viewModel.showDownloadDialog(url, context, fileName, fileType)
            }

            /**
             * Cancel only dismisses the dialog.
             */
            override fun onNegativeClick() {

                viewModel.dialog
                    ?.dismiss()
            }
        }
    }
}
