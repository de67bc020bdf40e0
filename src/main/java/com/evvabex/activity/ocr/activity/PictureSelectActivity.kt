/*
 * Lets the user pick up to nine JPEG or PNG images from device storage, grouped by folder, for OCR
 * translation. Once storage permission is held, a loader queries the media store newest first, and
 * a worker thread turns the cursor into folders with an all-pictures folder in front. The result
 * replaces folders on the UI thread, and the first folder is shown. Selections keep 1-based serial
 * numbers. In original-picture mode a running byte total disables the finish button past the 4 MB
 * per-image or 20 MB total limit.
 */
package com.evvabex.activity.ocr.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.PictureFolder
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.ocr.popupwindow.ViewPictureWindow
import com.evvabex.activity.ocr.view.PictureDirectionLayout
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView

import app.adapter.AlbumFolderAdapter
import app.adapter.PictureSelectAdapter
import app.core.AppInitializer

import androidx.collection.ArrayMap

import androidx.core.content.ContextCompat

import java.io.File
import java.util.Locale

class PictureSelectActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the single media-store loader. startScanPicture and stopScanPicture both use it, so a
     * restart replaces the earlier query.
     */
    private var loaderId = 0
    /**
     * Index into folders of the folder now shown. FolderSelectCallback uses it to clear the old
     * folder's selected flag before switching.
     */
    internal var selectedFolderIndex = 0
    internal lateinit var pictureAdapter: PictureSelectAdapter
    private var pictureWindow: ViewPictureWindow? = null
    /**
     * Only while this is true is totalPictureSize kept up to date and are the size limits checked.
     */
    private var originalPictureMode = false
    /**
     * Sum in bytes of the selected pictures' sizes. It is zeroed when the mode is turned off or a
     * new cursor arrives, and the preview window sets it when it closes.
     */
    internal var totalPictureSize = 0L

    internal val albumList by lazy { findViewById<RecyclerView>(R.id.album_list) }
    internal val albumName by lazy { findViewById<DrawableTextView>(R.id.album_name) }
    private val backButton by lazy { findViewById<ImageView>(R.id.backbutton) }
    private val bottomBar by lazy { findViewById<LinearLayout>(R.id.bottom_bar) }
    internal val imageSizeErrorTip by lazy { findViewById<DrawableTextView>(R.id.image_size_error_tip) }
    private val originalPicture by lazy { findViewById<DrawableTextView>(R.id.original_picture) }
    private val pictureSelectLayout by lazy { findViewById<ConstraintLayout>(R.id.picture_select_layout) }
    private val picturesList by lazy { findViewById<RecyclerView>(R.id.pictures_list) }
    private val selectFinish by lazy { findViewById<TextView>(R.id.select_finish) }
    private val transTypeLayout by lazy { findViewById<PictureDirectionLayout>(R.id.trans_type_layout) }

    /**
     * Self reference returned by getInstance, used as the Context inside anonymous listeners.
     */
    private val activityInstance by lazy { this as PictureSelectActivity }

    /**
     * Every column that scanPictures reads with getColumnIndexOrThrow must be listed here;
     * otherwise that row throws and is skipped.
     */
    private val projection = arrayOf(
        MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns.WIDTH,
        MediaStore.Images.ImageColumns.HEIGHT,
        MediaStore.Images.ImageColumns.DATE_ADDED,
        MediaStore.Images.ImageColumns.MIME_TYPE
    )

    /**
     * Folders from the last scan; index 0 is the all-pictures folder whenever any image was found.
     * The album adapter and FolderSelectCallback read this same list.
     */
    internal val folders = ArrayList<PictureFolder>()
    /**
     * Pictures of the folder now shown. The grid adapter and the preview window hold this same
     * list, so it is changed in place and never replaced.
     */
    private val pictures = ArrayList<PictureItem>()
    /**
     * Pictures picked so far, in pick order. Each one's serialNumber equals its 1-based position
     * here. The list passed in the intent can replace it.
     */
    private var selectedPictures = ArrayList<PictureItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pictures_select)
        StatusBarUtil.setTranslucentStatusBar(this)
        try {
            // A previous selection can be handed in. scanPictures later swaps each of its items
            // for the scanned item with the same path, carrying over the serial number.
            val selectedExtra = intent.getSerializableExtra("selected")
            if (selectedExtra != null) {
                selectedPictures = selectedExtra as ArrayList<PictureItem>
            }
            transTypeLayout.applyTransType(intent.getStringExtra("trans_Type"))
        } catch (e: Exception) {
            // If reading the extras throws, for example because the cast meets another type, the
            // language picker falls back to its defaults.
            transTypeLayout.loadDefaultLanguages()
        }
        // initView must run before any scan, because onScanFinished uses pictureAdapter, a
        // lateinit set there.
        initView()

        val checker = PermissionChecker(this)
        // Scanning waits for storage permission. Otherwise onRequestPermissionsResult with request
        // code 1 either starts it or closes the screen.
        val missingPermissions = checker.getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
        if (missingPermissions != null && missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions, 1)
        } else {
            startScanPicture()
        }
    }

    /**
     * Hands the selection, the translation direction and the original-picture flag back to the
     * caller with RESULT_OK. The loader is destroyed first.
     */
    private fun finishWithResult() {
        stopScanPicture()
        val intent = Intent()
        val bundle = Bundle()
        bundle.putSerializable("selected", selectedPictures)
        intent.putExtras(bundle)
        intent.putExtra("trans_Type", transTypeLayout.getTransType())
        intent.putExtra("isOriginalPicture", originalPictureMode)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Sends the same three values as finishWithResult, but to PictureTranslationActivity. This
     * screen then finishes, so going back from there skips it.
     */
    internal fun openTranslation() {
        val intent = Intent(getInstance(), PictureTranslationActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("selected", selectedPictures)
        intent.putExtras(bundle)
        intent.putExtra("trans_Type", transTypeLayout.getTransType())
        intent.putExtra("isOriginalPicture", originalPictureMode)
        startActivity(intent)
        finish()
    }

    /**
     * Undoes showTip: enables the finish button and hides the size warning.
     */
    internal fun resetSelectionTip() {
        selectFinish.isEnabled = true
        imageSizeErrorTip.visibility = View.GONE
    }

    private fun onBackClick(view: View) {
        Tracker.onClick(view)
        finishWithResult()
    }

    /**
     * Toggles the folder list. The adapter and divider are attached on the first opening only;
     * later openings just refresh, because a new scan may have refilled folders. With no folders
     * the list stays hidden, but the arrow icon still flips.
     */
    private fun onAlbumClick(view: View) {
        Tracker.onClick(view)
        if (albumList.visibility == View.VISIBLE) {
            albumList.visibility = View.GONE
            albumName.setRightDrawable(R.drawable.picture_more)
        } else {
            if (folders.size > 0) {
                if (albumList.getAdapter() == null) {
                    // The list is laid out reversed, so position 0, the all-pictures folder, sits
                    // at the bottom, and scrollToPosition(0) brings it into view.
                    albumList.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true))
                    val lineDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
                    val lineDrawable = ContextCompat.getDrawable(this, R.drawable.gray_line)
                    lineDecoration.setDrawable(lineDrawable!!)
                    albumList.addItemDecoration(lineDecoration)
                    albumList.setAdapter(AlbumFolderAdapter(this, folders, FolderSelectCallback(this)))
                } else {
                    val adapter = albumList.getAdapter()
                    adapter!!.notifyDataSetChanged()
                }
                albumList.visibility = View.VISIBLE
                albumList.scrollToPosition(0)
            }
            albumName.setRightDrawable(R.drawable.picture_list_show)
        }
    }

    /**
     * Flips original-picture mode. Turning it on shows size labels on the selected cells, adds
     * each selected size into totalPictureSize and shows a tip when a limit is passed. Turning it
     * off hides the labels, clears the tip and zeroes the total. Exceptions are swallowed after
     * the flag has already flipped.
     */
    private fun onOriginalPictureClick(view: View) {
        Tracker.onClick(view)
        try {
            originalPictureMode = !originalPictureMode
            pictureAdapter.setSelectionMode(originalPictureMode)
            if (originalPictureMode) {
                for (item in selectedPictures) {
                    val index = pictures.indexOf(item)
                    if (index >= 0) {
                        // Cells on screen are updated directly; off-screen cells pick up the
                        // change when they are rebound through notifyItemChanged.
                        val holder = picturesList.findViewHolderForAdapterPosition(index)
                        if (holder != null) {
                            pictureAdapter.showSizeLabel(holder as PictureSelectAdapter.PictureViewHolder, item.pictureSize.toLong())
                        } else {
                            pictureAdapter.notifyItemChanged(index)
                        }
                    }
                    // Single image limit: 4 MB
                    if (item.pictureSize > 4194304L) {
                        var tip = getString(R.string.ocr_item_max_tip)
                        showTip(tip)
                    }
                    totalPictureSize += item.pictureSize
                }
                // Total limit: 20 MB
                if (selectFinish.isEnabled && totalPictureSize > 20971520L) {
                    var tip = getString(R.string.ocr_total_max_tip)
                    tip = String.format(tip, KeyboardUtils2.formatFileSize(totalPictureSize))
                    showTip(tip)
                }
            } else {
                for (item in selectedPictures) {
                    val index = pictures.indexOf(item)
                    if (index >= 0) {
                        val holder = picturesList.findViewHolderForAdapterPosition(index)
                        if (holder != null) {
                            pictureAdapter.hideSizeLabel(holder as PictureSelectAdapter.PictureViewHolder)
                        } else {
                            pictureAdapter.notifyItemChanged(index)
                        }
                    }
                }
                resetSelectionTip()
                totalPictureSize = 0L
            }
            // Also repaints the toggle's left icon to match the new mode.
            setOriginalPictureMode(originalPictureMode)
        } catch (e: Exception) {
        }
    }

    /**
     * An empty selection does nothing; otherwise the screen moves on to translation.
     */
    private fun onSelectFinishClick(view: View) {
        Tracker.onClick(view)
        if (selectedPictures.size > 0) {
            openTranslation()
        }
    }

    /**
     * Refills the grid's shared list in place with the folder's pictures and marks the folder
     * selected; clearing the previous folder's flag is the caller's job. An existing preview
     * window is told to reload from that same list.
     */
    internal fun showFolder(folder: PictureFolder) {
        folder.isSelected = true
        pictures.clear()
        pictures.addAll(folder.pictureItemList)
        pictureAdapter.notifyDataSetChanged()
        try {
            pictureWindow?.refreshPictures()
        } catch (e: Exception) {
        }
        albumName.text = folder.folderName
    }

    /**
     * Runs on a worker thread. Each row whose file exists and is non-empty becomes a PictureItem,
     * grouped by its parent path lowercased in the default locale, so paths that differ only in
     * case share a folder. Given the DATE_ADDED DESC order, the first item seen, the newest,
     * becomes the cover. A row that throws is skipped on its own. The result reaches folders only
     * on the UI thread.
     */
    private fun scanPictures(cursor: Cursor) {
        try {
            val allImages = ArrayList<PictureItem>()
            val folderMap = ArrayMap<String, PictureFolder>()
            val scannedFolders = ArrayList<PictureFolder>()
            while (cursor.moveToNext()) {
                try {
                    val fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                    if (!TextUtils.isEmpty(fullPath)) {
                        val file = File(fullPath)
                        // Media-store rows can point at deleted or empty files; those rows are
                        // left out.
                        if (file.exists() && file.length() != 0L) {
                            val folderPath = file.parentFile.absolutePath
                            val folderKey = folderPath.lowercase(Locale.getDefault())
                            val item = PictureItem()
                            item.picturePath = fullPath
                            item.pictureAddTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                            item.pictureHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
                            item.pictureWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                            item.pictureMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
                            item.pictureSize = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                            item.pictureName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                            item.folderAbsPath = folderKey
                            if (folderMap.get(folderKey) != null) {
                                folderMap.get(folderKey)!!.pictureItemList.add(item)
                            } else {
                                val folder = PictureFolder()
                                folder.folderName = file.parentFile.name
                                folder.folderAbsPath = folderKey
                                folder.pictureItemList = ArrayList<PictureItem>()
                                folder.pictureItemList.add(item)
                                folder.folderCover = item
                                scannedFolders.add(folder)
                                folderMap.put(folderKey, folder)
                            }
                            // Swapping the passed-in entry for the scanned item makes the
                            // selection and the grid hold the same object, which the indexOf
                            // lookups elsewhere depend on. In original-picture mode its size is
                            // added to the total that onLoadFinished zeroed.
                            if (selectedPictures.size > 0) {
                                for (i in selectedPictures.indices) {
                                    if (TextUtils.equals(item.picturePath, selectedPictures[i].picturePath)) {
                                        // Transfer the serial number & pos from the previously selected to this new picture
                                        item.serialNumber = selectedPictures[i].serialNumber
                                        selectedPictures[i] = item
                                        if (originalPictureMode) {
                                            totalPictureSize += item.pictureSize
                                        }
                                        break
                                    }
                                }
                            }
                            allImages.add(item)
                        }
                    }
                } catch (e: Throwable) {
                }
            }
            // The all-pictures folder is inserted first, so it is the one onScanFinished shows. It
            // gets no folderAbsPath.
            if (allImages.size > 0) {
                val allFolder = PictureFolder()
                allFolder.folderName = getString(R.string.all_pictures)
                allFolder.pictureItemList = allImages
                allFolder.folderCover = allImages[0]
                scannedFolders.add(0, allFolder)
            }
            runOnUiThread {
                folders.clear()
                folders.addAll(scannedFolders)
                onScanFinished()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Runs on the UI thread. It shows the first folder and refreshes the finish button; when
     * nothing was found it only empties the grid.
     */
    private fun onScanFinished() {
        try {
            if (folders.size > 0) {
                showFolder(folders[0])
                setSelectFinishButton()
            } else {
                pictures.clear()
                pictureAdapter.notifyDataSetChanged()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Pushes the language picker below the status bar by its height plus 8 dp, sets up a 4-column
     * grid over pictures and installs the click handlers. The starting mode comes from the
     * isOriginalPicture extra.
     */
    private fun initView() {
        val layoutParams = transTypeLayout.getLayoutParams() as ConstraintLayout.LayoutParams
        layoutParams.setMargins(
            0,
            ScreenUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this, 8f),
            0,
            0
        )
        backButton.setOnClickListener { view -> onBackClick(view) }
        picturesList.setLayoutManager(GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false))
        pictureAdapter = PictureSelectAdapter(this, pictures, originalPictureMode, object : PictureSelectAdapter.PictureSelectListener {

            // Opens the preview window at this position. The window is built once and shares the
            // live pictures and selectedPictures lists, but totalPictureSize is copied as a value
            // at that moment. The window reports the new total back through the callback when it
            // closes.
            override fun onSelectClick(position: Int) {
                val currentTip = if (imageSizeErrorTip.visibility == View.VISIBLE) imageSizeErrorTip.text.toString() else ""
                if (pictureWindow == null) {
                    pictureWindow = ViewPictureWindow()
                    pictureWindow?.setData(
                        pictures, selectedPictures, totalPictureSize,
                        ViewPictureCallback(this@PictureSelectActivity)
                    )
                }
                pictureWindow?.showWindow(
                    getSupportFragmentManager(),
                    position,
                    originalPictureMode,
                    currentTip
                )
            }

            // Toggles the picture at position in or out of the selection.
            override fun onPreviewClick(position: Int) {
                try {
                    val serialNumber = pictures.get(position).serialNumber
                    if (serialNumber > 0) {
                        selectedPictures.remove(pictures[position])
                        // The later picks are renumbered so the serials stay 1..n. Example: picks
                        // A=1, B=2, C=3; removing B leaves [A, C], the loop starts at index 1 and
                        // sets C to 2.
                        if (pictures.get(position).serialNumber - 1 < selectedPictures.size) {
                            for (i in pictures.get(position).serialNumber - 1 until selectedPictures.size) {
                                selectedPictures[i].serialNumber = i + 1
                                pictureAdapter.notifyItemChanged(pictures.indexOf(selectedPictures[i]))
                            }
                        }
                        pictures[position].serialNumber = 0
                        pictureAdapter.notifyItemChanged(position)
                        // The size is taken off the total, and the tip is chosen again from what
                        // remains: the per-image tip first, then the total tip, otherwise the tip
                        // is cleared.
                        if (originalPictureMode) {
                            totalPictureSize -= pictures[position].pictureSize
                            if (selectedPictures.any { it.pictureSize > 4194304L }) {
                                var tip = getString(R.string.ocr_item_max_tip)
                                showTip(tip)
                            } else if (totalPictureSize > 20971520L) {
                                var tip = getString(R.string.ocr_total_max_tip)
                                tip = String.format(tip, KeyboardUtils2.formatFileSize(totalPictureSize))
                                showTip(tip)
                            } else {
                                resetSelectionTip()
                            }
                        }
                    } else if (selectedPictures.size == 9) {
                        // Tell user how many items they can pick
                        ToastUtils.showLongToastRes(getInstance(), R.string.image_maximum_tips)
                    } else {
                        // The limits are checked before adding, but the picture is still added
                        // when a tip disables the finish button.
                        if (originalPictureMode) {
                            // Calculate total estimated payload
                            totalPictureSize += pictures[position].pictureSize
                            if (pictures[position].pictureSize > 4194304L) {
                                // User has an individual file too large
                                var tip = getString(R.string.ocr_item_max_tip)
                                showTip(tip)
                            } else if (totalPictureSize > 20971520L) {
                                // Total size of the selected files too large
                                var tip = getString(R.string.ocr_total_max_tip)
                                tip = String.format(tip, KeyboardUtils2.formatFileSize(totalPictureSize))
                                showTip(tip)
                            }
                        }
                        selectedPictures.add(pictures.get(position))
                        // Its serial is its new 1-based place in the selection.
                        pictures.get(position).serialNumber = selectedPictures.size
                        pictureAdapter.notifyItemChanged(position)
                    }
                    // Refreshes the count on the finish button after any branch.
                    setSelectFinishButton()
                } catch (e: Exception) {
                }
            }
        })
        picturesList.setAdapter(pictureAdapter)
        albumName.setOnClickListener { view -> onAlbumClick(view) }
        setOriginalPictureMode(getIntent().getBooleanExtra("isOriginalPicture", false))
        originalPicture.setOnClickListener { view -> onOriginalPictureClick(view) }
        selectFinish.setOnClickListener { view -> onSelectFinishClick(view) }
    }

    fun getInstance(): PictureSelectActivity = activityInstance

    /**
     * Only stores the mode and shows it through the toggle's left icon; sizes and labels are left
     * untouched.
     */
    private fun setOriginalPictureMode(mode: Boolean) {
        originalPictureMode = mode
        if (originalPictureMode) {
            originalPicture.setLeftDrawable(R.drawable.green_concentric_oval)
        } else {
            originalPicture.setLeftDrawable(R.drawable.ellipse_hollow_white)
        }
    }

    /**
     * Shows a size warning and keeps the finish button disabled until resetSelectionTip runs.
     */
    internal fun showTip(tips: String) {
        imageSizeErrorTip.text = tips
        imageSizeErrorTip.visibility = View.VISIBLE
        selectFinish.isEnabled = false
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Intentionally does not restore any state
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Back returns the current selection as a result instead of just closing.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked. When it is denied, or the results are empty
        // because the request was cancelled, a toast is shown and the screen closes.
        if (requestCode == 1) {
            if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                ToastUtils.showLongToast(AppInitializer.getContext(), "缺少读取文件权限")
                finish()
            } else {
                startScanPicture()
            }
        }
    }

    /**
     * With any selection the button shows the count out of nine in white on the active background;
     * otherwise it shows the plain label in gray.
     */
    @SuppressLint("SetTextI18n")
    fun setSelectFinishButton() {
        if (selectedPictures.size > 0) {
            selectFinish.text = "${getString(R.string.done)} (${selectedPictures.size}/9)"
            selectFinish.setTextColor(Color.WHITE)
            selectFinish.setBackgroundResource(R.drawable.select_finish_selector)
        } else {
            selectFinish.setText(R.string.done)
            selectFinish.setTextColor(ContextCompat.getColor(getInstance(), R.color.text_light_gray))
            selectFinish.setBackgroundResource(R.drawable.dark_grey_ellipse_bg)
        }
    }

    /**
     * Records the storage grant and bumps a counter through PermissionCollector. Any old loader is
     * destroyed first, so initLoader builds a fresh query instead of reusing the existing loader
     * and its data.
     */
    fun startScanPicture() {
        PermissionCollector.setDocStorageGranted(this)
        PermissionCollector.incrementDocUploadCount(this)
        stopScanPicture()
        getLoaderManager().initLoader(loaderId, null, this)
    }

    fun stopScanPicture() {
        try {
            getLoaderManager().destroyLoader(loaderId)
        } catch (e: Exception) {
        }
    }

    /**
     * Queries external images of the three MIME types, newest first, reading the columns in
     * projection.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val cursorLoader = CursorLoader(this)
        cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        cursorLoader.setProjection(projection)
        cursorLoader.setSelection("mime_type=? or mime_type=? or mime_type=?")
        cursorLoader.setSelectionArgs(arrayOf("image/jpeg", "image/png", "image/jpg"))
        cursorLoader.setSortOrder("${MediaStore.Images.Media.DATE_ADDED} DESC")
        return cursorLoader
    }

    /**
     * Called on the main thread for each cursor the loader delivers, which can happen again when
     * the media store changes.
     */
    override fun onLoadFinished(loader: Loader<Cursor>?, cursor: Cursor?) {
        try {
            folders.clear()
            // The scan adds the selected sizes again, so the total starts over.
            totalPictureSize = 0L
            if (cursor != null) {
                // The cursor is read off the main thread. folders is cleared here on the main
                // thread first, then scanPictures builds a separate list that replaces folders
                // and is shown through runOnUiThread.
                Thread { scanPictures(cursor) }.start()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Stops loading when the loader's data is reset.
     */
    override fun onLoaderReset(loader: Loader<Cursor>?) {
        if (loader != null) {
            loader.stopLoading()
        }
    }
}
