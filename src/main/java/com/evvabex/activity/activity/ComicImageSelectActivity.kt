/*
 * Lets the user pick JPEG or PNG images from device storage, grouped by folder, and returns them
 * to the caller as a serializable list with an original-size flag. onCreate restores any earlier
 * selection from the intent, then either starts a cursor loader over the media store or asks for
 * storage permission first. onLoadFinished groups rows into folders on a worker thread and shows
 * the first folder on the UI thread. One grid tap toggles a picture's selection and keeps the
 * numbering in selectedPictures contiguous, while the other tap opens ViewPictureWindow over the
 * same lists. In original mode, selectedOriginalSize tracks the summed byte sizes of the selected
 * pictures, and any item over ITEM_MAX_SIZE shows an error and disables the finish button.
 */
package com.evvabex.activity.activity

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
import android.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.PictureFolder
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.ocr.popupwindow.ViewPictureWindow
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView

import app.adapter.AlbumFolderAdapter
import app.adapter.PictureSelectAdapter
import app.core.AppInitializer

import java.io.File
import java.util.Locale

/**
 * Acts as its own LoaderCallbacks, so loaderManager.initLoader(loaderId, null, this) routes the
 * media query back into onCreateLoader and onLoadFinished.
 */
class ComicImageSelectActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    private lateinit var albumName: DrawableTextView
    private lateinit var albumListLayout: ConstraintLayout
    private lateinit var backButton: ImageView
    private lateinit var imageSizeErrorTip: DrawableTextView
    private lateinit var picturesList: RecyclerView
    private lateinit var pictureAdapter: PictureSelectAdapter
    private lateinit var albumList: RecyclerView
    private lateinit var originalPicture: DrawableTextView
    private lateinit var selectFinish: TextView
    /**
     * When true, sizes are shown and checked. Set from the intent extra through
     * updateOriginalPictureIcon, flipped by the original-picture button, and returned with the
     * result.
     */
    private var isOriginalPicture = false
    /**
     * A single id is used, so startScanPicture's destroy-then-init always replaces the same
     * loader.
     */
    private var loaderId = 0
    /**
     * Index into folders of the folder flagged as selected. The folder listener clears the flag at
     * this index before moving it to the tapped folder.
     */
    var selectedFolderIndex = 0
    /**
     * Rebuilt on every load. Index 0 is the all-pictures folder whenever at least one picture was
     * kept, followed by one folder per parent directory in first-seen order.
     */
    var folders = ArrayList<PictureFolder>()
    /**
     * The grid adapter and the viewer window are both given this same list object, so selectFolder
     * refills it in place instead of assigning a new list.
     */
    private var currentPictures = ArrayList<PictureItem>()
    /**
     * Holds the selection in pick order. Each item's serialNumber equals its index plus one, and
     * an unselected picture has serialNumber 0.
     */
    private var selectedPictures = ArrayList<PictureItem>()
    /**
     * Sum of pictureSize over the selected items while original mode is on, and 0 when it is off.
     * It is adjusted on each toggle and overwritten by the viewer window's close callback.
     */
    var selectedOriginalSize = 0L
    /**
     * Columns read in onLoadFinished. Each is looked up with getColumnIndexOrThrow, so a column
     * dropped here makes every row throw and be skipped.
     */
    private val projection = arrayOf(
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.MIME_TYPE
    )
    /**
     * Built on first use and then reused, so its data is set only once; later folder switches
     * reach it through refreshPictures.
     */
    private var pictureViewWindow: ViewPictureWindow? = null
    /**
     * A count of selected pictures, not a byte size. A tap that would add one more picture at this
     * count shows a toast instead.
     */
    val IMAGE_MAX_SIZE = 200
    /**
     * Per-picture byte limit, checked only in original mode. 4 * 1024 * 1024 = 4194304 bytes, so a
     * 5000000-byte image triggers the size error.
     */
    val ITEM_MAX_SIZE = 4 * 1024 * 1024
    /**
     * Lazily refers to the activity itself and is used as the Context inside listeners.
     */
    val instance: ComicImageSelectActivity by lazy { this }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_select)
        StatusBarUtil.setTranslucentStatusBar(this)
        // Restores a selection passed by the caller; a missing or unusable extra leaves the empty
        // list. These items are later swapped for freshly scanned ones with the same path in
        // onLoadFinished.
        try {
            (intent.getSerializableExtra("selected") as ArrayList<PictureItem>?)?.let {
                selectedPictures = it
            }
        } catch (e: Exception) {
        }
        // The views and the adapter must exist before scanning starts, because the UI step of
        // onLoadFinished calls into pictureAdapter and albumName.
        initView()
        // Scans at once when no storage permission is denied. Otherwise the answer arrives in
        // onRequestPermissionsResult with request code 1.
        val permissions =
            PermissionChecker(this).getDeniedPermissions(*AppConstant.PERMISSIONS_STORAGE)
        if (permissions.isNullOrEmpty()) {
            startScanPicture()
        } else {
            ActivityCompat.requestPermissions(
                this, permissions, 1
            )
        }
    }

    private fun initView() {
        // The later margin call pushes the album title below the translucent status bar set in
        // onCreate, by the status bar height plus 8 dp.
        albumName = findViewById(R.id.album_name)
        albumListLayout = findViewById(R.id.album_list_layout)
        // Tapping the overlay itself flips its visibility, which closes it while it is shown.
        albumListLayout.setOnClickListener {
            if (albumListLayout.visibility == View.GONE) {
                albumListLayout.visibility = View.VISIBLE
            } else {
                albumListLayout.visibility = View.GONE
            }
        }

        (albumName.layoutParams as ConstraintLayout.LayoutParams).setMargins(
            0,
            ScreenUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this, 8f),
            0,
            0
        )

        backButton = findViewById(R.id.backbutton)
        backButton.setOnClickListener { exitWithoutSelection() }

        imageSizeErrorTip = findViewById(R.id.image_size_error_tip)

        picturesList = findViewById(R.id.pictures_list)
        // Four-column vertical grid.
        picturesList.layoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
        pictureAdapter = PictureSelectAdapter(this,
            currentPictures,
            isOriginalPicture,
            object : PictureSelectAdapter.PictureSelectListener {
                override fun onSelectClick(position: Int) {
                    // Passes the size error currently on screen to the viewer; an empty string
                    // means no error is shown.
                    val error =
                        if (imageSizeErrorTip.visibility == View.VISIBLE) (imageSizeErrorTip).text.toString() else ""
                    // setData runs only when the window is first built. It hands over the live
                    // lists and the size total at that moment.
                    if (pictureViewWindow == null) {
                        pictureViewWindow = ViewPictureWindow()
                        pictureViewWindow?.setData(
                            currentPictures,
                            selectedPictures,
                            selectedOriginalSize,
                            ViewPictureCallback(this@ComicImageSelectActivity)
                        )
                    }
                    pictureViewWindow?.showWindow(
                        supportFragmentManager, position, isOriginalPicture, error
                    )
                }

                override fun onPreviewClick(position: Int) {
                    try {
                        // A positive serialNumber means the tapped picture is already selected, so
                        // this tap deselects it. Otherwise the picture is added unless the count
                        // limit is reached.
                        if (currentPictures[position].serialNumber > 0) {
                            selectedPictures.remove(currentPictures[position])
                            // Renumber the pictures selected after the removed one
                            if ((currentPictures[position].serialNumber - 1) < selectedPictures.size) {
                                // Example: with A=1, B=2 and C=3 selected, removing B leaves [A,
                                // C]; i starts at 1 and C becomes 2.
                                var i = currentPictures[position].serialNumber - 1
                                while (i < selectedPictures.size) {
                                    selectedPictures[i].serialNumber = i + 1
                                    pictureAdapter.notifyItemChanged(currentPictures.indexOf(selectedPictures[i]))
                                    i++
                                }
                            }
                            // Reset only after renumbering, because the loop above derives its
                            // start from the old serialNumber.
                            currentPictures[position].serialNumber = 0
                            pictureAdapter.notifyItemChanged(position)
                            if (isOriginalPicture) {
                                // The error stays only while some remaining selected picture is
                                // still over the per-item limit.
                                selectedOriginalSize -= currentPictures[position].pictureSize
                                if (selectedPictures.firstOrNull { it.pictureSize > ITEM_MAX_SIZE } == null) {
                                    enableFinishAndHideError()
                                } else {
                                    showSizeError(getString(R.string.ocr_item_max_tip))
                                }
                            }
                        } else if (selectedPictures.size == IMAGE_MAX_SIZE) {
                            ToastUtils.showLongToastRes(
                                instance, R.string.image_maximum_tips
                            )
                        } else {
                            if (isOriginalPicture) {
                                // The size is added even when it is over the limit, so the picture
                                // is still selected while the error blocks finishing.
                                selectedOriginalSize += currentPictures[position].pictureSize
                                if (currentPictures[position].pictureSize > ITEM_MAX_SIZE) {
                                    showSizeError(getString(R.string.ocr_item_max_tip))
                                }
                            }
                            selectedPictures.add(currentPictures[position])
                            // The new picture's number is its 1-based position at the end of the
                            // selection.
                            currentPictures[position].serialNumber = selectedPictures.size
                            pictureAdapter.notifyItemChanged(position)
                        }
                        // Restyles the finish button for an empty or non-empty selection. Any
                        // exception in this handler is swallowed, leaving whatever changes were
                        // already made.
                        setSelectFinishButton()
                    } catch (e: Exception) {
                    }
                }
            })
        picturesList.adapter = pictureAdapter

        albumList = findViewById(R.id.album_list)
        // The album title toggles the folder list. Its adapter is built on the first open and only
        // refreshed later, since folders is the same list object that each load rebuilds.
        albumName.setOnClickListener {
            if (albumListLayout.visibility == View.VISIBLE) {
                albumListLayout.visibility = View.GONE
                albumName.setRightDrawable(R.drawable.down_arrow_lightgray)
            } else {
                if (folders.size > 0) {
                    if (albumList.adapter == null) {
                        // The layout is reversed, so scrollToPosition(0) below brings folder 0,
                        // the all-pictures entry, into view at the bottom edge.
                        albumList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
                        val verticalDecoration = DividerItemDecoration(
                            this, DividerItemDecoration.VERTICAL
                        )
                        verticalDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.gray_line)!!)
                        albumList.addItemDecoration(verticalDecoration)

                        // A selection moves the selected flag from the previous folder to the
                        // tapped one and shows that folder's pictures. The overlay closes on any
                        // change, including a deselect.
                        class FolderSelectListener : AlbumFolderAdapter.OnFolderSelectListener {
                            override fun onSelectionChanged(position: Int, selected: Boolean) {
                                if (selected) {
                                    folders[selectedFolderIndex].isSelected = false
                                    selectedFolderIndex = position
                                    albumName.setRightDrawable(R.drawable.picture_more)
                                    selectFolder(folders[position])
                                }
                                albumListLayout.visibility = View.GONE
                            }
                        }

                        albumList.adapter =
                            AlbumFolderAdapter(this,
                                folders,
                                FolderSelectListener()
                            )
                    } else {
                        albumList.adapter?.notifyDataSetChanged()
                    }
                    // The list is shown only when at least one folder exists, though the arrow
                    // below turns up in either case.
                    albumListLayout.visibility = View.VISIBLE
                    albumList.scrollToPosition(0)
                }
                albumName.setRightDrawable(R.drawable.up_arrow_gray)
            }
        }

        originalPicture = findViewById(R.id.original_picture)
        // Takes the caller's mode; updateOriginalPictureIcon also stores it in isOriginalPicture.
        updateOriginalPictureIcon(intent.getBooleanExtra("isOriginalPicture", false))
        originalPicture.setOnClickListener {
            try {
                // Switching on adds every selected picture's size to the running total. Switching
                // off clears the error and resets the total to 0.
                isOriginalPicture = !isOriginalPicture
                pictureAdapter.setSelectionMode(isOriginalPicture)
                if (isOriginalPicture) {
                    selectedPictures.forEach {
                        val pos = currentPictures.indexOf(it)
                        if (pos >= 0) {
                            // Visible rows get their label changed directly, and rows off screen
                            // are rebound through notifyItemChanged. Selected pictures from other
                            // folders have index -1; they get no row update but still count toward
                            // the total.
                            val holder = picturesList.findViewHolderForAdapterPosition(pos)
                            if (holder != null) {
                                pictureAdapter.showSizeLabel(
                                    holder as PictureSelectAdapter.PictureViewHolder,
                                    it.pictureSize.toLong()
                                )
                            } else {
                                pictureAdapter.notifyItemChanged(pos)
                            }
                        }
                        // Any single oversized picture in the selection shows the error and
                        // disables finishing.
                        if (it.pictureSize > ITEM_MAX_SIZE) {
                            showSizeError(getString(R.string.ocr_item_max_tip))
                        }
                        selectedOriginalSize += it.pictureSize
                    }
                } else {
                    selectedPictures.forEach {
                        val pos = currentPictures.indexOf(it)
                        if (pos >= 0) {
                            val holder = picturesList.findViewHolderForAdapterPosition(pos)
                            if (holder != null) {
                                pictureAdapter.hideSizeLabel(holder as PictureSelectAdapter.PictureViewHolder)
                            } else {
                                pictureAdapter.notifyItemChanged(pos)
                            }
                        }
                    }
                    enableFinishAndHideError()
                    selectedOriginalSize = 0
                }
                updateOriginalPictureIcon(isOriginalPicture)
            } catch (e: Exception) {
            }
        }

        selectFinish = findViewById(R.id.select_finish)
        selectFinish.setOnClickListener {
            // Taps are ignored while nothing is selected.
            if (selectedPictures.size > 0) {
                confirmSelection()
            }
        }
    }

    /**
     * Counterpart of showSizeError. The viewer callback also calls it when a shown error has
     * cleared.
     */
    fun enableFinishAndHideError() {
        selectFinish.isEnabled = true
        imageSizeErrorTip.visibility = View.GONE
    }

    /**
     * Also stores the flag, so callers need not set isOriginalPicture themselves.
     */
    private fun updateOriginalPictureIcon(isEnable: Boolean) {
        isOriginalPicture = isEnable
        if (isEnable) {
            originalPicture.setLeftDrawable(R.drawable.green_concentric_oval)
        } else {
            originalPicture.setLeftDrawable(R.drawable.ellipse_hollow_white)
        }
    }

    /**
     * Shows the tip and disables the finish button. Only enableFinishAndHideError turns the button
     * back on.
     */
    fun showSizeError(tip: String) {
        imageSizeErrorTip.text = tip
        imageSizeErrorTip.visibility = View.VISIBLE
        selectFinish.isEnabled = false
    }

    /**
     * Records the storage grant, then destroys any existing loader before initLoader. This makes a
     * fresh query run instead of reusing the loader already registered under loaderId.
     */
    fun startScanPicture() {
        PermissionCollector.setDocStorageGranted(this)
        stopScanPicture()
        loaderManager.initLoader(loaderId, null, this)
    }

    /**
     * Failures from destroyLoader are ignored, so this can be called when no loader exists.
     */
    fun stopScanPicture() {
        try {
            loaderManager.destroyLoader(loaderId)
        } catch (e: Exception) {
        }
    }

    /**
     * Rows are sorted newest first by DATE_ADDED. That order makes the first picture seen in each
     * folder, its cover, the newest one.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val loader = CursorLoader(this)
        loader.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        loader.projection = projection
        loader.selection =
            MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?"
        loader.selectionArgs = arrayOf("image/jpeg", "image/png", "image/jpg")
        loader.sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"
        return loader
    }

    /**
     * Clears folders on the UI thread, then parses the cursor on a new thread. Views are touched
     * only in the runOnUiThread step at the end.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        try {
            folders.clear()
            data?.let { cursor ->
                // Group the scanned images by their parent folder off the UI thread
                Thread {
                    try {
                        var pictureFolder: PictureFolder
                        val pictures = ArrayList<PictureItem>()
                        val map = ArrayMap<String, PictureFolder>()
                        while (cursor.moveToNext()) {
                            try {
                                val picturePath =
                                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                                if (!TextUtils.isEmpty(picturePath)) {
                                    val file = File(picturePath)
                                    // Rows whose file no longer exists or has zero length are
                                    // skipped, so they never reach the grid.
                                    if (!file.exists() || file.length() == 0L) {
                                        continue
                                    }
                                    val folderFile = file.parentFile
                                    // Folders are keyed by the lower-cased parent path, so two
                                    // directories that differ only in letter case merge into one
                                    // folder.
                                    val absPath = folderFile.absolutePath.lowercase(Locale.getDefault())
                                    val picture = PictureItem()
                                    picture.picturePath = picturePath
                                    picture.pictureAddTime =
                                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                                    picture.pictureHeight =
                                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
                                    picture.pictureWidth =
                                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                                    picture.pictureMimeType =
                                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
                                    picture.pictureSize =
                                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                                    picture.pictureName =
                                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                                    picture.folderAbsPath = absPath
                                    // The first picture seen for a path creates the folder and
                                    // becomes its cover.
                                    if (map[absPath] != null) {
                                        map[absPath]!!.pictureItemList.add(picture)
                                    } else {
                                        pictureFolder = PictureFolder()
                                        pictureFolder.folderName = folderFile.name
                                        pictureFolder.folderAbsPath = absPath
                                        pictureFolder.pictureItemList =
                                            ArrayList<PictureItem>().apply { add(picture) }
                                        pictureFolder.folderCover = picture
                                        folders.add(pictureFolder)
                                        map[absPath] = pictureFolder
                                    }
                                    // A scanned picture whose path matches an earlier selection
                                    // replaces that entry and takes over its number. After that,
                                    // selectedPictures refers to the same objects the grid shows.
                                    if (selectedPictures.size > 0) {
                                        for (i in selectedPictures.indices) {
                                            if (TextUtils.equals(
                                                    picture.picturePath,
                                                    selectedPictures[i].picturePath
                                                )
                                            ) {
                                                picture.serialNumber =
                                                    selectedPictures[i].serialNumber
                                                selectedPictures[i] = picture
                                                // In original mode, the total for a restored
                                                // selection is built up here, one matched picture at
                                                // a time.
                                                if (isOriginalPicture) {
                                                    selectedOriginalSize += picture.pictureSize
                                                }
                                                break
                                            }
                                        }
                                    }
                                    pictures.add(picture)
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        // The all-pictures folder is inserted first and holds every kept row; its
                        // folderAbsPath is never set.
                        if (pictures.size > 0) {
                            pictureFolder = PictureFolder()
                            pictureFolder.folderName = getString(R.string.all_pictures)
                            pictureFolder.pictureItemList = pictures
                            pictureFolder.folderCover = pictures[0]
                            folders.add(0, pictureFolder)
                        }
                        // Back on the UI thread, the first folder is shown; when no picture was
                        // kept, the grid is emptied.
                        runOnUiThread {
                            try {
                                if (folders.size > 0) {
                                    selectFolder(folders[0])
                                    setSelectFinishButton()
                                } else {
                                    currentPictures.clear()
                                    pictureAdapter.notifyDataSetChanged()
                                }
                            } catch (e: Throwable) {
                            }
                        }
                    } catch (e: Throwable) {
                    }
                }.start()
            }
        } catch (e: Throwable) {
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
        loader?.stopLoading()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked. On denial, a toast is shown and the activity
        // closes without a result.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanPicture()
                return
            }
            ToastUtils.showLongToast(AppInitializer.getContext(), "\u7f3a\u5c11\u8bfb\u53d6\u6587\u4ef6\u6743\u9650")
            finish()
        }
    }

    /**
     * Refills currentPictures in place, so the adapter and the viewer window, which share that
     * list, see the new folder. It does not clear isSelected on other folders; the folder listener
     * does that.
     */
    fun selectFolder(pictureFolder: PictureFolder) {
        pictureFolder.isSelected = true
        currentPictures.clear()
        currentPictures.addAll(pictureFolder.pictureItemList)
        pictureAdapter.notifyDataSetChanged()
        try {
            pictureViewWindow?.refreshPictures()
        } catch (e: Exception) {
        }
        albumName.text = pictureFolder.folderName
    }

    /**
     * Returns the selection under "selected" together with the mode flag. It does nothing when the
     * selection is empty, including when called through the viewer's onConfirm.
     */
    fun confirmSelection() {
        if (selectedPictures.size > 0) {
            stopScanPicture()
            val bundle = Bundle()
            bundle.putSerializable("selected", selectedPictures)
            val intent = Intent()
            intent.putExtras(bundle)
            intent.putExtra("isOriginalPicture", isOriginalPicture)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Finishes without setResult, so the caller receives the default canceled result.
     */
    private fun exitWithoutSelection() {
        stopScanPicture()
        finish()
    }

    override fun onBackPressed() {
        exitWithoutSelection()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * A nested class holding the activity. It reaches the activity's private members, such as
     * pictureAdapter and imageSizeErrorTip, which Kotlin allows for nested classes.
     */
    class ViewPictureCallback(private val activity: ComicImageSelectActivity) :
        ViewPictureWindow.ViewPictureListener {
        /**
         * When closed, the viewer reports its own size total and error text. The total replaces
         * the activity's, the whole grid is rebound, and an empty error text hides any error still
         * shown.
         */
        override fun onSelectionClosed(original: Long, errorTips: String) {
            activity.selectedOriginalSize = original
            activity.pictureAdapter.notifyDataSetChanged()
            activity.setSelectFinishButton()
            if (errorTips.isNotEmpty()) {
                activity.showSizeError(errorTips)
            } else {
                if (activity.imageSizeErrorTip.visibility == View.VISIBLE) {
                    activity.enableFinishAndHideError()
                }
            }
        }

        override fun onConfirm() {
            activity.confirmSelection()
        }
    }

    /**
     * Both branches set the same text. Only the color and background show whether anything is
     * selected.
     */
    fun setSelectFinishButton() {
        val flag = selectedPictures.isEmpty()
        if (!flag) {
            selectFinish.text = getString(R.string.confirm_select)
            selectFinish.setTextColor(Color.WHITE)
            selectFinish.setBackgroundResource(R.drawable.select_finish_selector)
        } else {
            selectFinish.text = getString(R.string.confirm_select)
            selectFinish.setTextColor(
                ContextCompat.getColor(instance, R.color.text_light_gray)
            )
            selectFinish.setBackgroundResource(R.drawable.dark_grey_2727_bg)
        }
    }
}
