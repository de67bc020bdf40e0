/*
 * Lists the user's comic translation results in a three-column grid, sorts them by upload or read
 * time, loads further pages on scroll, and starts new uploads from picked images or a picked
 * document. ComicTranslateViewModel owns the data: onResume reloads it, swipe and scroll trigger
 * refresh or more loading, and observeViewModel mirrors its LiveData into the adapter, sort
 * labels, loading footer and refresh spinner. Each item's popup leads to delete, export, or
 * rename, and rename goes through an inline bottom input bar. Picker results come back through
 * onActivityResult and are passed to ComicUploadActivity. onCreate must bind views and create the
 * view model before setting up the list, observers and listeners, since all of them dereference
 * those lateinit fields.
 */
package com.evvabex.activity.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.adapter.ComicTranslateAdapter
import app.translate.ComicTranslateViewModel
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.ComicTranslateResult
import com.evvabex.activity.model.ComicTranslateStatus
import com.evvabex.activity.model.PictureItem
import popup.ComicItemPopup
import popup.DialogHelper
import popup.ExportPopup
import popup.PermissionTipPopup
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.FileUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.CommonToolbar
import com.evvabex.activity.view.DrawableTextView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import java.io.File
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale

class ComicListActivity : BaseActivity() {

    /**
     * Built with a plain constructor in onCreate rather than through a ViewModelProvider, so a
     * recreated activity starts with a new instance and loads its data again.
     */
    private lateinit var viewModel: ComicTranslateViewModel
    private lateinit var comicAdapter: ComicTranslateAdapter

    // UI 组件
    private lateinit var titleBar: CommonToolbar
    private lateinit var comicRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var uploadImageButton: LinearLayout
    private lateinit var uploadFileButton: LinearLayout
    private lateinit var emptyView: LinearLayout
    private lateinit var noMoreDataView: LinearLayout
    private lateinit var loadingMoreView: LinearLayout
    private lateinit var uploadTimeView: DrawableTextView
    private lateinit var readTimeView: DrawableTextView
    /**
     * Kept so that showItemMenu can dismiss the previous popup before opening a new one.
     */
    private var comicItemPopup: ComicItemPopup? = null
    /**
     * Set by showRenameInput and read by onQuickNameSaveClick; it is not cleared after saving.
     */
    private var selectedResult: ComicTranslateResult? = null
    /**
     * Held so the delete dialog's own click callbacks can dismiss it.
     */
    private var currentDialog: AlertDialog? = null

    // 快速命名容器
    private var bottomQuickNameLayout: ConstraintLayout? = null
    private var quickCancelText: TextView? = null
    private var quickNameEdit: EditText? = null
    private var quickNameSaveButton: ImageView? = null

    /**
     * Created whenever storage permission is missing and dismissed in onRequestPermissionsResult,
     * whatever the outcome.
     */
    private var permissionDialog: PermissionTipPopup? = null

    /**
     * These codes tell onActivityResult whether a result came from the image picker or from the
     * document picker.
     */
    private val REQUEST_CODE_IMAGE: Int = 1001
    private val REQUEST_CODE_FILE: Int = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_translation)
        StatusBarUtil.setStatusBarColorHex(this, "#141414")
        bindViews()
        viewModel = ComicTranslateViewModel()
        setupRecyclerView()
        observeViewModel()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate and each return from the
        // reader or upload screens, so the list is fetched again every time the activity comes
        // back.
        viewModel.loadPage(true, false)
    }

    /**
     * 导出选择
     */
    private fun showTypeChooser(comic: ComicTranslateResult) {
        ExportPopup(this, object : ExportPopup.OnExportFormatListener {
            override fun onFormatSelected(type: ExportPopup.ExportFormat) {
                // The none format is treated as a cancel, so nothing is exported.
                if (type == ExportPopup.ExportFormat.none) return
                viewModel.exportComic(type, this@ComicListActivity, comic)
            }
        })
    }

    /**
     * Shows comic list，hides the empty state view.
     */
    private fun showComicList() {
        emptyView.visibility = View.GONE
        comicRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Hides the loading more view.
     */
    private fun hideLoadingMoreView() {
        loadingMoreView.visibility = View.GONE
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.title_bar)
        comicRecyclerView = findViewById(R.id.comic_recycler_view)
        uploadImageButton = findViewById(R.id.upload_image_button)
        uploadFileButton = findViewById(R.id.upload_file_button)
        emptyView = findViewById(R.id.ly_empty)
        noMoreDataView = findViewById(R.id.no_more_data_view)
        loadingMoreView = findViewById(R.id.loading_more_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        uploadTimeView = findViewById(R.id.upload_time)
        readTimeView = findViewById(R.id.read_time)
        bottomQuickNameLayout = findViewById<ConstraintLayout?>(R.id.bottom_quick_name)
        quickCancelText = findViewById<TextView?>(R.id.quick_cancel_text)
        // The bar's cancel and save clicks are wired here, because the bar's views are only looked
        // up in this method.
        quickCancelText?.setOnClickListener { v -> onQuickCancelClick(v) }
        quickNameEdit = findViewById<EditText?>(R.id.quick_name_edit)
        quickNameSaveButton = findViewById<ImageView?>(R.id.quick_name_save)
        quickNameSaveButton?.setOnClickListener { v -> onQuickNameSaveClick(v) }
        // Keeps the name free of leading spaces and at most 20 characters long, and enables the
        // save button only when the text is not blank.
        quickNameEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                val text = editable.toString()
                val fileName = text.trimStart()
                // For example, pasting "  abc" gives "abc". The watcher detaches itself, writes
                // "abc", puts the cursor at 3 and reattaches, so its own setText does not call
                // back into it.
                if (text != fileName) {
                    quickNameEdit?.removeTextChangedListener(this)
                    quickNameEdit?.setText(fileName)
                    quickNameEdit?.setSelection(fileName.length)
                    quickNameEdit?.addTextChangedListener(this)
                }

                // For example, 21 characters become 20 after delete(20, 21). The trimmed text is
                // written back with the cursor at the end, and a toast explains the limit.
                if (editable != null && editable.toString().length > 20) {
                    editable.delete(20, editable.length)
                    quickNameEdit?.setText(editable)
                    quickNameEdit?.setSelection(editable.length)
                    ToastUtils.showLongToast(
                        this@ComicListActivity,
                        getString(R.string.config_name_limit)
                    )
                }
                // Text of only spaces, such as "   ", also counts as empty, so the save icon
                // switches to its disabled image and the button stops taking clicks.
                if (editable == null || editable.length == 0 || editable.toString().trim().length == 0) {
                    quickNameSaveButton?.setImageResource(R.drawable.icon_quick_name_dark_unable)
                    quickNameSaveButton?.setClickable(false)
                } else {
                    quickNameSaveButton?.setImageResource(R.drawable.icon_quick_name_able)
                    quickNameSaveButton?.setClickable(true)
                }
            }
        })
        // The left button closes the screen. The right button opens CommonWebActivity with a help
        // URL and a title taken from string resources.
        titleBar.setOnEventListener(object : CommonToolbar.ToolbarListener() {
            override fun onLeftClick(v: View?) {
                finish()
            }

            override fun onRightClick(v: View?) {
                val intent = Intent(this@ComicListActivity, CommonWebActivity::class.java)
                intent.putExtra("webview_url", getString(R.string.comic_help))
                intent.putExtra("webview_title", getString(R.string.describe))
                startActivity(intent)
            }
        })
        uploadTimeView.setOnClickListener { v -> onUploadTimeClick(v) }
        readTimeView.setOnClickListener { v -> onReadTimeClick(v) }
    }

    /**
     * 点击取消按钮
     */
    private fun onQuickCancelClick(v: View?) {
        Tracker.onClick(v)
        // Hides the bar and clears its text without renaming anything.
        showQuickNameInput(false, "")
    }


    /**
     * 点击保存命名
     */
    private fun onQuickNameSaveClick(v: View?) {
        Tracker.onClick(v)
        // Blank input skips the rename, but the tracking event and the hiding of the bar still
        // run. This check repeats the watcher's disabling of the button for blank text.
        val fileName = quickNameEdit?.getText().toString().trim()
        if (fileName.length > 0) {
            viewModel.renameComic(selectedResult?.id, fileName, this)
        }
        DataTrackingUtil.trackSimpleEvent("submit_image_rename")
        showQuickNameInput(false, "")
    }

    /**
     * 点击上传时间
     */
    private fun onUploadTimeClick(v: View?) {
        Tracker.onClick(v)
        // Sort order 0 is upload time and 1 is read time. The pageNumView observer turns these
        // same values back into the highlighted label.
        viewModel.setSortOrder(0)
       }

    private fun onReadTimeClick(v: View?) {
        Tracker.onClick(v)
        viewModel.setSortOrder(1)
    }

    /**
     * Opens ComicReader with specified comic.
     *
     * @param comic the comic to open
     */
    private fun openReader(comic: ComicTranslateResult) {
        // Only PROCESSING, PARTIALLY_COMPLETED and COMPLETED open the reader; every other status
        // does nothing. The id and last_read_page are passed so the reader can open at the page
        // last read.
        val status = ComicTranslateStatus.fromString(comic.status)
        if (status == ComicTranslateStatus.PROCESSING
            || status == ComicTranslateStatus.PARTIALLY_COMPLETED
            || status == ComicTranslateStatus.COMPLETED
        ) {
            val intent = Intent(this, ComicReaderActivity::class.java)
            intent.putExtra("comic_id", comic.id)
            intent.putExtra("start_page", comic.last_read_page)
            startActivity(intent)
        }
    }

    /**
     * Shows item menu for the selected comic.
     *
     * @param comic the comic item
     * @param anchorView the anchor view for the popup
     */
    private fun showItemMenu(comic: ComicTranslateResult, anchorView: View) {
        // While the rename bar is visible, item menus are not shown, so selectedResult cannot
        // change in the middle of an edit.
        if (bottomQuickNameLayout != null && bottomQuickNameLayout!!.getVisibility() == View.VISIBLE) {
            return
        }
        // Dismisses any earlier popup so that only one is on screen at a time.
        if (comicItemPopup != null) {
            comicItemPopup!!.dismiss()
        }

        // Each callback captures this comic, so delete, export and rename act on the item whose
        // menu was opened.
        comicItemPopup = ComicItemPopup(
            this, comicRecyclerView, anchorView, comic,
            object : ComicItemPopup.ComicItemListener {
                override fun onDelete() {
                    showRemoveDialog(comic)
                }

                override fun onExport() {
                    showTypeChooser(comic)
                }

                override fun onRename() {
                    showRenameInput(comic)
                }
            })
    }

    /**
     * 点击upload图片
     */
    private fun openImagePicker() {
        PermissionCollector.setDocStorageGranted(this)
        // Allows only JPEG and PNG, at most 20 numbered selections, shown as a single media type.
        // The paths come back in onActivityResult under REQUEST_CODE_IMAGE.
        Matisse.from(this)
            .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG))
            .countable(true)
            .maxSelectable(20)
            .restrictOrientation(-1)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .showSingleMediaType(true)
            .theme(R.style.Comic_Matisse)
            .forResult(REQUEST_CODE_IMAGE)
    }

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        swipeRefreshLayout.setOnRefreshListener { refreshComics() }
        uploadImageButton.setOnClickListener { v -> onUploadImageClick(v) }
        uploadFileButton.setOnClickListener { v -> onUploadFileClick(v) }
        // Loads more when the grid's last item is on screen, more data exists, and no load is
        // already running.
        comicRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // 检测是否滚动到底部
                var layoutManager = recyclerView.getLayoutManager() as GridLayoutManager
                // Example: with 12 items, 6 laid-out children and the first visible at 6, 6 + 6 >=
                // 12, so the grid counts as at the bottom. The >= 0 check skips the case where no
                // item position is found.
                var visibleItemCount = layoutManager.getChildCount()
                var totalItemCount = layoutManager.getItemCount()
                var firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (firstVisibleItemPosition >= 0 &&
                    (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && viewModel.hasMore == true
                ) {
                    // 滚动到底部且有更多数据，且未在加载上次状态

                    if (viewModel.loadingView.value != true) {
                        viewModel.loadMoreIfNeeded()
                    }
                }
            }
        })
    }

    /**
     * Refreshes the comic list.
     */
    private fun refreshComics() {
        // Refreshing goes through the view model, and the spinner follows its refreshingView
        // LiveData.
        viewModel.refresh()
    }

    /**
     * 点击upload图片
     */
    private fun onUploadImageClick(v: View?) {
        Tracker.onClick(v)
        // If any storage permission is denied, this shows the tip popup, requests the permissions
        // with code 1 and returns without opening the picker. Since onRequestPermissionsResult
        // only dismisses the tip, the user has to tap again once permission is granted.
        var pm = PermissionChecker(this)
        var deniedPermissions = pm.getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
        val request = deniedPermissions != null && deniedPermissions.size > 0
        if (request) {
            var info = getResources().getString(R.string.comic_permission_tips)
            permissionDialog = PermissionTipPopup(this, info)
            ActivityCompat.requestPermissions(this, deniedPermissions, 1)
            return
        }
        openImagePicker()
    }

    /**
     * Follows the same permission gate as the image upload, then opens the document picker with
     * REQUEST_CODE_FILE.
     */
    private fun onUploadFileClick(view: View?) {
        Tracker.onClick(view)
        var pm = PermissionChecker(this)
        var deniedPermissions = pm.getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
        val request = deniedPermissions != null && deniedPermissions.size > 0
        if (request) {
            var info = getResources().getString(R.string.comic_permission_tips)
            permissionDialog = PermissionTipPopup(this, info)
            ActivityCompat.requestPermissions(this, deniedPermissions, 1)
            return
        }
        PermissionCollector.setDocStorageGranted(this)
        KeyboardUtils2.openFilePicker(this, REQUEST_CODE_FILE)
    }

    /**
     * Sets up ViewModel observers.
     */
    private fun observeViewModel() {
        // Despite its name, this LiveData carries the sort order. A value of 0 highlights upload
        // time with the sort icon, 1 highlights read time, and any other value leaves both labels
        // as they are.
        viewModel.pageNumView.observe(this) { sort ->
            if (sort == 0) {
                uploadTimeView.setRightDrawable(R.drawable.icon_sort)
                readTimeView.setRightDrawable(null)
                uploadTimeView.setTextColor(getResources().getColor(R.color.comic_translation_title))
                readTimeView.setTextColor(getResources().getColor(R.color.comic_translation_info))
            } else if (sort == 1) {
                readTimeView.setRightDrawable(R.drawable.icon_sort)
                uploadTimeView.setRightDrawable(null)
                readTimeView.setTextColor(getResources().getColor(R.color.comic_translation_title))
                uploadTimeView.setTextColor(getResources().getColor(R.color.comic_translation_info))
            }
        }
        // An empty list shows the empty state. Otherwise the list replaces the adapter's items
        // while refreshingView is true or updating is set, and is appended as a new page in every
        // other case. So a refresh whose results arrive after both flags have cleared would be
        // appended instead of replacing the list.
        viewModel.resultsView.observe(this) { list ->
            if (list.isEmpty()) showEmptyView()
            else {
                showComicList()
                if (viewModel.refreshingView.value == true || viewModel.updating) {
                    comicAdapter.setItems(list)
                } else {
                    comicAdapter.addItems(list)
                }
            }
        }
        // Single-item changes are applied in place by id instead of reloading the list.
        viewModel.resultUpdatesView.observe(this) { result ->
            result?.let { comicAdapter.updateItemById(it) }
        }
        // The loading flag also decides the last cell's span in setupRecyclerView.
        viewModel.loadingView.observe(this) { loading ->
            if (loading) showLoadingMoreView()
            else hideLoadingMoreView()
        }
        viewModel.refreshingView.observe(this) { refreshing ->
            swipeRefreshLayout.isRefreshing = refreshing
        }
    }


    private fun setupRecyclerView() {
        // The first callback gets a comic and may open the reader. The second also gets an anchor
        // view and shows the item popup.
        comicAdapter = ComicTranslateAdapter(
            { comic -> onComicChanged(comic) },
            { item, anchor ->
                onComicClick(item, anchor)
            }
        )
        val layoutManager = GridLayoutManager(this, 3)
        comicRecyclerView.layoutManager = layoutManager
        comicRecyclerView.adapter = comicAdapter
        // The adapter's last position takes all 3 columns while loadingView is true, and every
        // other cell takes 1. For example, with 10 items during a load, position 9 fills a whole
        // row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == comicAdapter.itemCount - 1) {
                    val isLoading = viewModel.loadingView.value
                    if (isLoading == true) return 3
                }
                return 1
            }
        }
    }

    /**
     * Handles comic item change and opens reader if needed.
     *
     * @param comic the changed comic
     */
    private fun onComicChanged(comic: ComicTranslateResult) {
        val status = ComicTranslateStatus.fromString(comic.status)
        // INIT items are skipped here, and openReader filters again, so only its three statuses
        // actually open the reader.
        if (status != ComicTranslateStatus.INIT) {
            openReader(comic)
        }
    }

    /**
     * Handles comic item click and shows item menu.
     *
     * @param comic the comic item
     * @param anchorView the anchor view for the popup
     */
    private fun onComicClick(comic: ComicTranslateResult, anchorView: View) {
        showItemMenu(comic, anchorView)
    }

    /**
     * @param show 是否显示
     */
    private fun showQuickNameInput(show: Boolean, inputContent: String?) {
        // The input is cleared on both show and hide, so the bar always opens empty.
        quickNameEdit?.setText("")
        bottomQuickNameLayout?.setVisibility(if (show) View.VISIBLE else View.GONE)
        if (!show) {
            KeyboardUtils2.hideKeyboard(quickNameEdit)
        } else {
            quickNameEdit?.isFocusable = true
            quickNameEdit?.isFocusableInTouchMode = true
            quickNameEdit?.requestFocus()
            // The keyboard is shown 200 ms later on the main thread, after the bar has become
            // visible and the input has taken focus.
            Handler().postDelayed(Runnable { this.showKeyboardDelayed() }, 200)
        }
    }


    /**
     * 延迟显示键盘
     */
    private fun showKeyboardDelayed() {
        KeyboardUtils2.showKeyboard(quickNameEdit)
    }

    /**
     * 显示重命名的弹窗
     */
    private fun showRenameInput(comic: ComicTranslateResult) {
        // Remembers the comic so that onQuickNameSaveClick renames the right id.
        selectedResult = comic
        showQuickNameInput(true, comic.filename)
    }

    /**
     * Shows empty state view when no comics available.
     */
    private fun showEmptyView() {
        emptyView.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
        // The loading footer is hidden too, so it cannot stay on screen above an empty state.
        hideLoadingMoreView()
    }

    /**
     * Shows the loading more view.
     */
    private fun showLoadingMoreView() {
        loadingMoreView.visibility = View.VISIBLE
    }


    private fun showRemoveDialog(comic: ComicTranslateResult) {
        // The comic's filename is inserted into the comic_remove format string.
        var tips = String.format(getResources().getString(R.string.comic_remove), comic.filename)
        val dialogHelper: DialogHelper.Companion = DialogHelper.Companion
        var dialog = dialogHelper.createAlertDialog(
            this, tips, object :
                DialogHelper.DialogClickListener {
                override fun onContentClick() {
                }

                // Confirming dismisses the dialog and removes the comic by id. Cancelling only
                // dismisses, and a content click does nothing.
                override fun onPositiveClick() {
                    currentDialog?.dismiss()
                    viewModel.removeComic(comic.id)
                }

                override fun onNegativeClick() {
                    currentDialog?.dismiss()
                }

            })
        // The dialog is stored before it is shown so that the listener's dismiss calls have
        // something to act on.
        this.currentDialog = dialog;
        this.currentDialog?.window?.setBackgroundDrawableResource(R.drawable.dark_card_bg_r12)
        this.currentDialog?.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The tip is dismissed whatever the request code or grant result, and no picker is opened
        // from here.
        if (permissionDialog != null) {
            permissionDialog!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed picks are ignored.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == REQUEST_CODE_IMAGE) {
                    // The upload counter goes up before the selected paths are read, even if none
                    // of them turn out usable.
                    PermissionCollector.incrementDocUploadCount(this)
                    var selected = Matisse.obtainPathResult(data)
                    var pages = ArrayList<PictureItem>()
                    // serialNumber is the 1-based position in the selection. Files that are
                    // missing or that throw are skipped without renumbering, so with 3 picks and
                    // the second missing, the serials are 1 and 3.
                    for ((i, selected) in selected.withIndex()) {
                        try {
                            var file = File(selected)
                            if (file.exists()) {
                                var pictureItem =
                                    PictureItem().apply {
                                        picturePath = selected
                                        pictureUri = file.toUri().toString()
                                        pictureName = file.name
                                        pictureSize = file.length().toInt()
                                        // lastModified is in milliseconds and is stored in
                                        // seconds, so 5,500 becomes 5.
                                        pictureAddTime = file.lastModified() / 1000
                                        serialNumber = i + 1
                                        // The MIME type comes from the lowercased extension, so
                                        // "PAGE.PNG" gives image/png. Unknown extensions fall back
                                        // to image/jpeg.
                                        pictureMimeType = when (FileUtils.getFileExtension(selected).lowercase()) {
                                            "jpg", "jpeg" -> "image/jpeg"
                                            "png" -> "image/png"
                                            "gif" -> "image/gif"
                                            "webp" -> "image/webp"
                                            else -> "image/jpeg"
                                        }

                                        // The parent folder is lowercased with the default locale,
                                        // and an empty string is used when the file has no parent.
                                        folderAbsPath =
                                            file.parentFile?.absolutePath?.lowercase(Locale.getDefault()) ?: ""
                                    }
                                pages.add(pictureItem)
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The upload screen opens only if at least one file was usable. The whole list
                    // goes in as the serializable extra "selected", with type "image".
                    if (pages.isNotEmpty()) {
                        var intent = Intent(this, ComicUploadActivity::class.java)
                        var bundle = Bundle()
                        bundle.putSerializable("selected", pages)
                        intent.putExtras(bundle)
                        intent.putExtra("type", "image")
                        startActivity(intent)
                    }
                } else if (requestCode == REQUEST_CODE_FILE) {
                    var fileUri = "";
                    try {
                        // A missing result Intent makes data!! throw, which the catch below turns
                        // into the select_file_fail toast.
                        fileUri = data!!.data.toString()
                        // 检查文件格式是否支持
                        val fileInfo = StringUtils.getFileInfo(this, Uri.parse(fileUri))
                        // The second entry of getFileInfo is taken as the file name, and its
                        // format decides whether the upload can go ahead. Unsupported documents
                        // stop here with a toast.
                        val fileName = fileInfo[1]
                        var isSupported = KeyboardUtils2.isSupportedDoc(fileName)
                        if (!isSupported) {
                            ToastUtils.showLongToast(this, getString(R.string.doc_format_toast))
                            return
                        }

                        // 发到漫画翻译页面
                        var intent = Intent(this, ComicUploadActivity::class.java)
                        intent.putExtra("fileUri", fileUri)
                        intent.putExtra("type", "file")
                        startActivity(intent)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        ToastUtils.showLongToast(this, getString(R.string.select_file_fail))
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }
}
