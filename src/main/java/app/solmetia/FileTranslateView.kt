/*
 * Builds the document-translation screen as a ConstraintLayout that inflates its own layout, lists
 * the user's recent translated documents in a RecyclerView, and starts new translations from a
 * picked file, a shared intent or a remote URL. Each entry path checks for a logged-in user first;
 * without one it keeps the source in filePath and shows a login prompt whose request code
 * handleActivityResult later matches to resume that same path. Accepted sources open a
 * FileTranSettingWindow, whose created files are put at the top of fileList and also kept in
 * deleteFileList until the server gives them an id. A status listener, registered once by
 * loadTranslationsDelayed, refreshes matching rows as progress arrives, and getTranslationList
 * merges the server's first page with the locally created files. The host must forward activity
 * results to handleActivityResult and set onEventListener.
 */
package app.solmetia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.ChatDosageActivity
import com.evvabex.activity.activity.CommonWebActivity
import com.evvabex.activity.activity.DosageActivity
import com.evvabex.activity.activity.MyFileTranslationActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.Listener.SolmeTiaListener
import com.evvabex.activity.interpreter.entity.CError
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.session.Doc
import com.evvabex.activity.main.popwindow.FileTranSettingWindow
import com.evvabex.activity.model.FileData
import com.evvabex.activity.model.MyFile
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.DocumentHelper
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.TbsReaderEngine
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.adapter2.FileListAdapter
import app.dialogue.FileOptionsPopup
import app.dialogue.UpLimitTipPopup
import app.network.ApiClient
import app.network.ApiClient3
import app.network.ApiUrls
import app.network.SolmeTiaApi
import app.network.JsonUtils

import org.json.JSONException
import org.json.JSONObject
import org.litepal.crud.DataSupport

import popup.LoginPromptPopup

class FileTranslateView(context: Context) : ConstraintLayout(context) {
    /**
     * These lazy lookups resolve on first access, which in init comes after the layout is
     * inflated; reading one before inflation would get null from findViewById and fail the
     * non-null declared type.
     */
    private val fileNoData: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.file_no_data) }
    private val fileHistoryTitle: TextView by lazy { findViewById<TextView>(R.id.file_history_title) }
    private val fileHistoryAll: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.file_history_all) }
    private val fileHistoryRecycler: RecyclerView by lazy { findViewById<RecyclerView>(R.id.file_history_recycler) }
    private val fileHistoryAll2: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.file_history_all2) }
    private val upFileLimitationTips: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.up_file_limitation_tips) }
    private val selectFile: TextView by lazy { findViewById<TextView>(R.id.select_file) }
    private val selectFileTips: TextView by lazy { findViewById<TextView>(R.id.select_file_tips) }
    private val docTitle: ImageView by lazy { findViewById<ImageView>(R.id.doc_title) }
    private val wendangfanyiTitle: ImageView by lazy { findViewById<ImageView>(R.id.wendangfanyi_title) }
    private val fileBannerMask: View by lazy { findViewById<View>(R.id.file_banner_m) }
    private val fileBanner: SimpleDraweeView by lazy { findViewById<SimpleDraweeView>(R.id.file_banner) }
    private val translateDocInOther: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.translate_doc_in_other) }
    private val translateDocPc: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.translate_doc_pc) }
    private val fileInformationBg: View by lazy { findViewById<View>(R.id.file_information_bg) }
    private val fileHistoryBot: View by lazy { findViewById<View>(R.id.file_history_bot) }
    /**
     * Guards loadTranslationsDelayed so the reader engine is prepared and the status listener is
     * registered only on the first call.
     */
    private var isCreateFileListener2 = true
    /**
     * Backing list shared with FileListAdapter by reference, so every change here must be followed
     * by the matching notify call on the adapter.
     */
    private val fileList: ArrayList<MyFile> = ArrayList()
    var fileTranSettingWindow: FileTranSettingWindow? = null
    /**
     * Holds files created through the settings window during this view's life; getTranslationList
     * puts them ahead of server results, and onSolmeTiaResult drops an entry once the server
     * reports its docId.
     */
    private val deleteFileList: ArrayList<MyFile> = ArrayList()
    /**
     * Pending source kept across a login prompt: a content URI string for request code 7110 or a
     * remote URL for 7112, cleared once handleActivityResult consumes it.
     */
    var filePath: String? = null
    /**
     * Must be assigned before the select-file button is tapped while storage permission is
     * missing; otherwise the access throws inside the surrounding try and the permission request
     * is skipped.
     */
    lateinit var onEventListener: OnEventListener

    /**
     * Callback the host receives just before storage permission is requested.
     */
    interface OnEventListener {
        fun onEvent()
    }

    init {
        // Inflation must come first because every lazy view field below depends on it.
        LayoutInflater.from(context).inflate(R.layout.activity_file_translate, this)
        try {
            fileHistoryRecycler.layoutManager = LinearLayoutManager(context)
            fileHistoryRecycler.adapter = FileListAdapter(context, fileList, true, object : FileListAdapter.FileClickListener {
                override fun onItemLongClick(view: View) {
                    // Resolves the row from the long-pressed view; the position is captured now
                    // and reused by onDelete when the popup action fires.
                    val position = fileHistoryRecycler.getChildAdapterPosition(view)
                    val myFile = fileList[position]
                    FileOptionsPopup(context, this@FileTranslateView, view, myFile, object : FileOptionsPopup.FileOptionsListener {
                        override fun onDelete() {
                            try {
                                // The server delete is fired without waiting for its outcome, and
                                // the row is removed locally straight away.
                                SolmeTiaApi.companion.deleteDocAsync(myFile.id)
                                fileList.removeAt(position)
                                fileHistoryRecycler.adapter?.notifyItemRemoved(position)
                            } catch (e: Exception) {
                            }
                        }
                    })
                }
            })
            (fileHistoryRecycler.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
            // With the item animator cleared, inserts, removals and changes apply without
            // animation.
            fileHistoryRecycler.itemAnimator = null
            upFileLimitationTips.setOnClickListener { v ->
                Tracker.onClick(v)
                // The tip is highlighted while the limit popup is open, and the dismiss callback
                // restores the normal icon and grey text.
                upFileLimitationTips.setLeftDrawable(R.drawable.info_circle)
                upFileLimitationTips.setTextColor(Color.parseColor("#0F1A14"))
                UpLimitTipPopup(context as Activity, object : UpLimitTipPopup.DismissListener {
                    override fun dismiss() {
                        upFileLimitationTips.setLeftDrawable(R.drawable.info_circle2)
                        upFileLimitationTips.setTextColor(Color.parseColor("#9B9E9C"))
                    }
                })
            }
            // Both history buttons share openFileHistory, so the login check and target screen
            // stay the same for each.
            fileHistoryAll.setOnClickListener { v ->
                Tracker.onClick(v)
                openFileHistory()
            }
            fileHistoryAll2.setOnClickListener { v ->
                Tracker.onClick(v)
                openFileHistory()
            }
            selectFile.setOnClickListener { v ->
                Tracker.onClick(v)
                // A user id is required before picking a file; with none, a login prompt is shown
                // with request code 0, so nothing resumes after login.
                if (TextUtils.isEmpty(UserManager.getInstance().resolveUserId(context))) {
                    val rootView = (context as Activity).window.decorView
                    val text = context.getString(R.string.log_in_to_use_document_translation)
                    LoginPromptPopup(context, rootView, text, 0)
                    return@setOnClickListener
                }
                try {
                    val permissionChecker = PermissionChecker(context)
                    val permissions = permissionChecker.getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
                    // Non-empty denied list means storage is not fully granted, so the host is
                    // notified and a request is made instead of opening the picker.
                    if (permissions != null && permissions.size > 0) {
                        // Counter starts at 1 and is decremented on each prompt. Trace: first tap
                        // 1 notifies and stores 0; second tap 0 notifies and stores -1; third tap
                        // -1 notifies only if the system would show a rationale, then stores -2;
                        // later values fall back to the else branch.
                        val storagePromptCount = PreferenceHelper.getInt(context, "EXTERNAL_STORAGE_Permissions_count", 1)
                        if (storagePromptCount == -1) {
                            val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            if (showRationale) {
                                onEventListener.onEvent()
                                PreferenceHelper.putInt(context, "EXTERNAL_STORAGE_Permissions_count", storagePromptCount - 1)
                            }
                        } else {
                            onEventListener.onEvent()
                            PreferenceHelper.putInt(context, "EXTERNAL_STORAGE_Permissions_count", storagePromptCount - 1)
                        }
                        // The permission result arrives at the host with request code 1; this view
                        // does not open the picker after the grant, so the user taps again.
                        ActivityCompat.requestPermissions(context as Activity, permissions, 1)
                    } else {
                        // All storage permissions granted: the grant is recorded and the system
                        // file picker opens; its result returns through handleActivityResult with
                        // code 7111.
                        PermissionCollector.setDocStorageGranted(context)
                        KeyboardUtils2.openFilePicker(context as Activity, 7111)
                    }
                } catch (e: Exception) {
                }
            }
            translateDocInOther.setOnClickListener { v ->
                Tracker.onClick(v)
                val string = context.getString(R.string.translate_doc_in_other)
                val intent = Intent(context, CommonWebActivity::class.java)
                // The page address is the configured base with the current language code appended,
                // shown in the shared web activity with a localized title.
                intent.putExtra("webview_url", ApiUrls.openDocAppUrl + KeyboardUtils2.getLanguageCode(context))
                intent.putExtra("webview_title", string)
                (context as Activity).startActivity(intent)
            }
            translateDocPc.setOnClickListener { v ->
                Tracker.onClick(v)
                val title = context.getString(R.string.translate_doc_pc)
                val intent = Intent(context, CommonWebActivity::class.java)
                intent.putExtra("webview_url", ApiUrls.pcDocTranslateUrl + KeyboardUtils2.getLanguageCode(context))
                intent.putExtra("webview_title", title)
                (context as Activity).startActivity(intent)
            }
            // Banner loading starts on construction and fills the banner asynchronously; any
            // exception thrown during setup is swallowed here, leaving later listeners unset.
            getBannerData()
        } catch (e: Exception) {
        }
    }

    // Opens the full history list, asking the user to log in first if needed
    private fun openFileHistory() {
        if (TextUtils.isEmpty(UserManager.getInstance().resolveUserId(context))) {
            val rootView = (context as Activity).window.decorView
            val text = context.getString(R.string.log_in_to_use_document_translation)
            // LOGIN_FILE_HISTORY is not handled in handleActivityResult, so logging in from here
            // does not reopen the history list.
            LoginPromptPopup(context, rootView, text, AppConstant.LOGIN_FILE_HISTORY)
            return
        }
        val i = Intent(context, MyFileTranslationActivity::class.java)
        (context as Activity).startActivity(i)
    }

    /**
     * Returns true when the intent carried something this view took over (a shared clip or a data
     * URI), false when it was invalid, had neither, or threw.
     */
    fun handleShareIntent(intent: Intent): Boolean {
        try {
            if (KeyboardUtils2.isValidIntent(intent)) {
                // ACTION_SEND delivers the file through clipData; other valid actions are expected
                // to carry it in intent.data.
                if (intent.action == Intent.ACTION_SEND) {
                    return handleClipIntent(intent)
                } else {
                    val uri = intent.data
                    if (uri != null) {
                        handleFileUri(uri)
                        return true
                    }
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    private fun handleClipIntent(intent: Intent): Boolean {
        // Only the first clip item is used; a send without clipData is reported as not handled.
        val clipData = intent.clipData ?: return false
        if (TextUtils.isEmpty(UserManager.getInstance().resolveUserId(context))) {
            // Without a user, the URI string is stored and the login prompt uses request code 7110
            // so handleActivityResult can reparse it after login.
            filePath = clipData.getItemAt(0).uri.toString()
            LoginPromptPopup(context, this, context.getString(R.string.log_in_to_use_document_translation), 7110)
        } else {
            val uri = clipData.getItemAt(0).uri as Uri
            parseFileUri(uri)
        }
        // Returns true in both branches because the share is either being processed or waiting for
        // login.
        return true
    }

    /**
     * Same login-then-resume flow as handleClipIntent, for a URI taken from intent.data.
     */
    private fun handleFileUri(uri: Uri) {
        if (TextUtils.isEmpty(UserManager.getInstance().resolveUserId(context))) {
            filePath = uri.toString()
            LoginPromptPopup(context, this, context.getString(R.string.log_in_to_use_document_translation), 7110)
        } else {
            parseFileUri(uri)
        }
    }

    private fun parseFileUri(uri: Uri) {
        try {
            // info is read as an array where index 1 is the format passed to the checks and index
            // 2 is the size in a form parsed as Long; a null result or any error aborts silently.
            val info = StringUtils.getFileInfo(context, uri)
            showFileSettingWindow(info!!, uri)
        } catch (e: Exception) {
        }
    }

    private fun showFileSettingWindow(info: Array<String>, uri: Uri) {
        try {
            // Size and format are checked first; if the file is rejected no window is created.
            if (KeyboardUtils2.isFileAcceptable(info[2].toLong(), info[1], context)) {
                fileTranSettingWindow = FileTranSettingWindow(context as Activity, object : FileTranSettingWindow.FileSettingListener {
                    // Each created file is stored in both lists and inserted at row 0, and the
                    // empty placeholder is hidden.
                    override fun onFileCreated(myFile: MyFile) {
                        deleteFileList.add(myFile)
                        fileList.add(0, myFile)
                        fileHistoryRecycler.adapter?.notifyItemInserted(0)
                        fileNoData.visibility = GONE
                    }
                })
                // The file source is handed to the window half a second later, on this view's
                // message queue, through the field just assigned.
                postDelayed({
                    updateSettingWindow(uri, info)
                }, 500)
            }
        } catch (e: kotlin.Throwable) {
            e.printStackTrace()
        }
    }

    private fun updateSettingWindow(uri: Uri, info: Array<String>) {
        // Uses the field rather than a captured reference, so if a newer window has replaced it by
        // then, the newer one receives the source.
        fileTranSettingWindow?.setFileSource(uri.toString(), info)
    }

    /**
     * Creates the listener used both for the global status registration and for each per-document
     * status query.
     */
    private fun createSolmeTiaListener(): SolmeTiaListener {
        return object : SolmeTiaListener {
            override fun onSolmeTiaResult(doc: Doc) {
                // Results without a status are ignored.
                if (doc.solmeTiaStatus != null) {
                    for (i in 0 until fileList.size) {
                        val myFile = fileList[i]
                        // Files without a queue id came from the server list and are matched by
                        // document id; the loop continues because several rows may share that id.
                        if (TextUtils.isEmpty(myFile.docQueueId)) {
                            if (TextUtils.equals(myFile.id, doc.docId) && DocumentHelper.isSameDocument(doc, myFile)) {
                                fileHistoryRecycler.post {
                                    fileHistoryRecycler.adapter?.notifyItemChanged(i)
                                }
                            }
                            continue
                        }

                        // Files with a queue id were created locally and are matched by queue id;
                        // the first match ends the loop.
                        if (TextUtils.equals(myFile.docQueueId, doc.docQueueId)) {
                            // The first result to bring a docId for a locally created file removes
                            // it from deleteFileList and writes the id into the stored FileData
                            // row found by queue id.
                            if (TextUtils.isEmpty(myFile.id) && !TextUtils.isEmpty(doc.docId)) {
                                for (j in 0 until deleteFileList.size) {
                                    if (TextUtils.equals(deleteFileList[j].docQueueId, doc.docQueueId)) {
                                        deleteFileList.removeAt(j)
                                        try {
                                            // The lookup and save errors are swallowed, so a
                                            // missing row leaves the database unchanged but the
                                            // in-memory update still happens.
                                            val where = DataSupport.where("docQueueId = ?", myFile.docQueueId)
                                                .find(FileData::class.java, false)
                                            where[0].fileId = doc.docId
                                            where[0].save()
                                        } catch (e: Exception) {
                                        }
                                        break
                                    }
                                }
                            }
                            if (DocumentHelper.isSameDocument(doc, myFile)) {
                                // The notify is posted because this callback may arrive off the
                                // main thread; the row index i is captured at match time.
                                fileHistoryRecycler.post {
                                    fileHistoryRecycler.adapter?.notifyItemChanged(i)
                                }
                            }
                            break
                        }
                    }
                }
            }

            /**
             * Errors from status queries are ignored, so affected rows keep their last shown
             * state.
             */
            override fun onError(error: CError) {}
        }
    }

    fun openRemoteFile(remoteUrl: String) {
        var remoteUrl = remoteUrl
        // A URL containing neither substring gets an http scheme prefix; anything already
        // containing one is left unchanged.
        if (!remoteUrl.contains("http") && !remoteUrl.contains("fttp")) {
            remoteUrl = "http://$remoteUrl"
        }
        if (TextUtils.isEmpty(UserManager.getInstance().resolveUserId(context))) {
            val rootView = (context as Activity).window.decorView
            val text = context.getString(R.string.log_in_to_use_document_translation)
            // Without a user, the URL waits in filePath and request code 7112 resumes it through
            // checkRemoteFile after login.
            LoginPromptPopup(context, rootView, text, 7112)
            filePath = remoteUrl
        } else {
            checkRemoteFile(remoteUrl)
        }
    }

    private fun checkRemoteFile(remoteUrl: String) {
        // The content-length request runs on a plain background thread so the network call stays
        // off the main thread.
        Thread {
            loadRemoteFileSize(remoteUrl)
        }.start()
    }

    private fun loadRemoteFileSize(remoteUrl: String) {
        try {
            val size = ApiClient.getInstance().fetchContentLength(remoteUrl)
            // The window is shown only if the host activity is not finishing, and post switches
            // back to the UI thread; a non-activity context skips it.
            if ((context as? Activity)?.isFinishing == false) {
                post {
                    showRemoteFileWindow(remoteUrl, size)
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun showRemoteFileWindow(remoteUrl: String, fileSize: Long) {
        // Extracts the extension from the last path segment, ignoring any query. Example:
        // "dir/report.PDF?v=1" becomes "report.PDF", then "PDF", then "pdf"; a name without a dot
        // keeps the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        val suffixStr = remoteUrl.substringBefore('?').substringAfterLast('/')
        val suffixStr2 = suffixStr.substring(suffixStr.lastIndexOf(".") + 1, suffixStr.length)
        val suffix = suffixStr2.lowercase()
        // The same acceptance check as for local files, with the fetched size.
        if (KeyboardUtils2.isFileAcceptable(fileSize, suffix, context)) {
            fileTranSettingWindow = FileTranSettingWindow(context as Activity, object : FileTranSettingWindow.FileSettingListener {
                override fun onFileCreated(myFile: MyFile) {
                    deleteFileList.add(myFile)
                    fileList.add(0, myFile)
                    fileHistoryRecycler.adapter?.notifyItemInserted(0)
                    fileNoData.visibility = GONE
                }
            })
            // Unlike the local path, the remote source is set at once together with a formatted
            // size string.
            fileTranSettingWindow?.setUrlSource(remoteUrl, KeyboardUtils2.formatFileSize(fileSize))
        }
    }

    /**
     * Lets only the first non-empty server list start status queries for documents still in
     * progress.
     */
    private var documentHasQueue = true
    /**
     * Call on each visit to refresh the list; a positive delay postpones the fetch on this view's
     * queue, while zero or negative fetches at once.
     */
    fun loadTranslationsDelayed(delayMs: Long) {
        if (isCreateFileListener2) {
            isCreateFileListener2 = false
            TbsReaderEngine.getInstance().prepare()
            EvvaBex.getInstance().setSolmeTiaListener(createSolmeTiaListener())
        }
        if (delayMs > 0) {
            postDelayed({ getTranslationList() }, delayMs)
        } else {
            getTranslationList()
        }
    }

    private fun getTranslationList() {
        // Signed out: the list is cleared and only the empty placeholder shows, with no network
        // call.
        if (UserManager.getInstance().getUserInfo() == null) {
            fileList.clear()
            fileHistoryRecycler.adapter?.notifyDataSetChanged()
            fileHistoryAll2.visibility = GONE
            fileNoData.visibility = VISIBLE
            return
        }
        val params = JSONObject()
        val userId = UserManager.getInstance().resolveUserId(context)
        try {
            params.put("user_id", userId)
        } catch (t: JSONException) {
        }
        // Requests the first page of 20 translated documents, the caller reading the array under
        // the "doc_translateds" key.
        ApiClient3.postWithKey(
            UrlManager.getInstance().apiVersionUrl + "/doc/" + userId + "/translate?page_size=20&page=1",
            params,
            "doc_translateds",
            object : ApiClient3.ResultCallback() {
                override fun onFailure2() {
                    // Failures keep whatever is already listed and show the placeholder only when
                    // the list is empty.
                    if (fileList.size < 1) {
                        fileHistoryAll2.visibility = GONE
                        fileNoData.visibility = VISIBLE
                    }
                }

                override fun onError(msg: String) {
                    if (fileList.size < 1) {
                        fileHistoryAll2.visibility = GONE
                        fileNoData.visibility = VISIBLE
                    }
                }

                override fun onRaw(resultJson: String?) {
                    if (!TextUtils.isEmpty(resultJson)) {
                        val gson = Gson()
                        // Gson turns the raw JSON array into MyFile objects; malformed JSON would
                        // throw inside this callback.
                        val result: MutableList<MyFile> = gson.fromJson(resultJson, object : TypeToken<MutableList<MyFile>>() {}.type)
                        if (result.size > 0) {
                            fileNoData.visibility = GONE
                            fileList.clear()
                            // Locally created files come first so they stay visible until the
                            // server list includes them.
                            if (deleteFileList.size > 0) {
                                fileList.addAll(deleteFileList)
                            }
                            fileList.addAll(result)
                            fileHistoryRecycler.adapter?.notifyDataSetChanged()
                            // A full page of 20 suggests more exist, so the second view-all button
                            // appears; for example 20 results show it and 7 hide it.
                            if (result.size == 20) {
                                fileHistoryAll2.visibility = VISIBLE
                            } else {
                                fileHistoryAll2.visibility = GONE
                            }
                            if (documentHasQueue) {
                                documentHasQueue = false
                                for (i in result.indices) {
                                    val myFile = result[i]
                                    // Status "0" or "1" is polled here, so those rows update
                                    // through the listener as progress arrives.
                                    if (TextUtils.equals(myFile.translate_status, "0") || TextUtils.equals(myFile.translate_status, "1")) {
                                        EvvaBex.getInstance().queryDocTranslateStatus("", myFile.id, myFile.doc_size, 0L, createSolmeTiaListener())
                                    }
                                }
                            }

                        } else {
                            // An empty server page clears the list only when no local files are
                            // pending, so fresh uploads survive an empty response.
                            if (deleteFileList.size == 0) {
                                fileList.clear()
                                fileHistoryRecycler.adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    // Covers both an empty response body and an empty merged list.
                    if (fileList.size < 1) {
                        fileHistoryAll2.visibility = GONE
                        fileNoData.visibility = VISIBLE
                    }
                }
            })
    }

    fun getBannerData() {
        // Asks for the operation event with code "Y006" and uses only the first item of its
        // "result" array.
        val params = ApiClient3.buildBaseParams(context)
        try {
            params.put("code", "Y006")
        } catch (e: JSONException) {
        }
        ApiClient3.postJson(
            UrlManager.getInstance().getAlternateBaseUrl() + "v1/opevent",
            params,
            object : ApiClient3.ResultCallback() {
                override fun onRaw(resultJson: String?) {
                    super.onRaw(resultJson)
                    try {
                        val array = JsonUtils.parseArray(resultJson, "result")
                        val data = array.getJSONObject(0)
                        val image = data.getString("image")
                        // Image width is the screen width minus dpToPx of 32; for example, on a
                        // 1080-pixel screen where that gives 96, the banner is scaled to 984
                        // pixels.
                        val width = context.resources.displayMetrics.widthPixels - DensityUtils.dpToPx(context, 32f)
                        ImageUtils.loadScaledImage(fileBanner, image, width)
                        // The banner is shown only after parsing and loading succeed; any
                        // exception leaves it in its layout-defined visibility with no click
                        // handler.
                        fileBanner.visibility = VISIBLE
                        fileBanner.setOnClickListener { v ->
                            Tracker.onClick(v)
                            val target = JsonUtils.optString(data, "target")
                            // The target string is matched by substring in this order, so a target
                            // containing several keys opens the first matching screen; anything
                            // else opens as a web page with the event's title and share flag.
                            if (target.contains("page_member_view")) {
                                val intent = Intent(context, VIPCenterActivity::class.java)
                                context.startActivity(intent)
                            } else if (target.contains("doc_quota_view")) {
                                val intent = Intent(context, DosageActivity::class.java)
                                context.startActivity(intent)
                            } else if (target.contains("ai_quota_view")) {
                                val intent = Intent(context, ChatDosageActivity::class.java)
                                context.startActivity(intent)
                            } else {
                                val intent = Intent(context, CommonWebActivity::class.java)
                                val title = JsonUtils.optString(data, "title")
                                val isShare = JsonUtils.optBoolean(data, "isShare")
                                intent.putExtra("webview_title", title)
                                intent.putExtra("webview_url", target)
                                intent.putExtra("canShare", isShare)
                                context.startActivity(intent)
                            }
                            // The click is tracked after the screen is started, for every target.
                            DataTrackingUtil.trackSimpleEvent("click_solmetia_index_banner")
                        }
                        // The show event is tracked once per successful banner load.
                        DataTrackingUtil.trackSimpleEvent("show_solmetia_index_banner")
                    } catch (e: Exception) {
                    }
                }
            })
    }

    /**
     * Routes returning results by request code; each branch acts only on RESULT_OK, and other
     * codes, including LOGIN_FILE_HISTORY, are ignored.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            7110 -> {
                // Resumes a shared file after login; filePath is cleared so a repeated result
                // cannot parse it twice.
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(filePath)) {
                    val uri = Uri.parse(filePath)
                    parseFileUri(uri)
                    filePath = null
                }
            }

            7111 -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Counts an upload before the file's format is checked.
                        PermissionCollector.incrementDocUploadCount(context)
                        val originalUri: String = data!!.getData().toString()
                        val originalUri2 = Uri.parse(originalUri)
                        val info = StringUtils.getFileInfo(context, originalUri2)
                        // Only supported formats reach the size check in showFileSettingWindow;
                        // others get a format toast, and any error shows a generic failure toast.
                        if (KeyboardUtils2.isSupportedFormat(info[1])) {
                            val uri = Uri.parse(originalUri)
                            showFileSettingWindow(info!!, uri)
                        } else {
                            ToastUtils.showLongToast(context, context.getString(R.string.doc_format_toast))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ToastUtils.showLongToast(context, "获取文档失败...")
                    }
                }
            }

            7112 -> { if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(filePath)) {
                // Resumes a remote URL after login by fetching its size again, then clears the
                // pending value.
                val remoteUrl = filePath!!
                checkRemoteFile(remoteUrl)
                filePath = null
            } }

            7113 -> { if (resultCode == Activity.RESULT_OK) {
                // Code 7113 just reloads the first page of history.
                getTranslationList()
            } }
        }
    }
}
