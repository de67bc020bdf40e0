/*
 * Lets the user pick up to nine local JPEG or PNG pictures, grouped by folder, and passes them on
 * for translation. onCreate reads any earlier selection and translation type from the intent and
 * builds the views. Once storage permission is held, it starts a cursor loader over the media
 * store. onLoadFinished walks the cursor on a worker thread into per-folder lists plus an
 * all-pictures folder, then shows the first folder on the UI thread. The grid callbacks keep
 * selectedPictureItems, each item's serialNumber and selectedTotalSize in step, and in
 * original-picture mode the size limits turn the finish button on or off. Back returns the
 * selection to the caller as a result; the finish button opens PictureTranslationActivity with the
 * same extras.
 */
package com.evvabex.activity.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.PictureFolder;
import com.evvabex.activity.model.PictureItem;
import com.evvabex.activity.utils.ActivityUtils;
import com.evvabex.activity.utils.FileSizeUtils;
import com.evvabex.activity.utils.PermissionChecker;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.DrawableTextView;

import adapter.FolderAdapter;
import app.adapter.PictureSelectAdapter;

import app.core.AppInitializer;

import dialog.PictureSelectDialog;
import dialog.TransTypePopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public final class PictureSelectActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Folders listed in the album drop-down. Each load rebuilds it, and when any picture was found
     * its first entry is the all-pictures folder.
     */
    private ArrayList<PictureFolder> pictureFolderList = new ArrayList<>();
    private ArrayList<PictureItem> currentPictureItems = new ArrayList<>(); //当前文件夹下图片的集合
    private ArrayList<PictureItem> selectedPictureItems = new ArrayList<>(); //已选中图片的集合
    /**
     * Translation direction, read from the "trans_Type" extra, changed through the popup and
     * passed on in both outgoing intents.
     */
    private String transType = "";
    /**
     * Index into pictureFolderList of the folder whose isSelected flag is set; the folder listener
     * clears that flag before it moves the index.
     */
    private int currentFolderIndex;//当前选中文件夹索引
    /**
     * Package-private so PictureSelectDialogCallback can refresh the grid after the dialog changes
     * the selection.
     */
    PictureSelectAdapter pictureSelectAdapter;
    /**
     * DATA supplies the file path that onLoadFinished uses to check the file, group it by parent
     * folder and match earlier selections.
     */
    private final String[] mediaProjection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE};//需要获取媒体的字段
    /**
     * When true, the grid shows sizes for selected pictures and every selection change is checked
     * against the 4 MB per-picture and 20 MB total limits.
     */
    private boolean isOriginalPicture;
    /**
     * Sum in bytes of the selected pictures' sizes. It is only maintained while isOriginalPicture
     * is true and is reset to 0 when the mode is turned off. PictureSelectDialogCallback also
     * writes it.
     */
    long selectedTotalSize;
    /**
     * Nothing here assigns this, so the loader always uses id 0.
     */
    private int loaderId;
    private PictureSelectDialog pictureSelectDialog;
    private TransTypePopup transTypePopup;
    /**
     * Yields this activity lazily; getInstance uses it where anonymous classes need the outer
     * activity as a Context.
     */
    private final kotlin.Lazy instanceHolder = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0<PictureSelectActivity>() {
        public final PictureSelectActivity invoke() {
            return PictureSelectActivity.this;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures_select);
        ActivityUtils.initStatusBar(this);
        // A missing "trans_Type" extra makes requireNonNull throw; the catch then leaves transType
        // as "" but keeps any selection already read.
        try {
            if (getIntent().getSerializableExtra("selected")!=null){
                selectedPictureItems = (ArrayList<PictureItem>) getIntent().getSerializableExtra("selected");
            }
            transType = Objects.requireNonNull(getIntent().getStringExtra("trans_Type"));
        } catch (Exception e) {
        }
        // Views and the adapter must exist before the loader callback, which fills the grid and
        // touches these views.
        initView();

        PermissionChecker permissionUtil=new PermissionChecker(this);
        // Request code 1 is the one onRequestPermissionsResult checks; loading starts here only
        // when nothing is denied.
        String[] requestPermissions = permissionUtil.getDeniedPermissions(AppConstant.PERMISSIONS_STORAGE);
        if (requestPermissions != null && requestPermissions.length != 0) {
            ActivityCompat.requestPermissions(this, requestPermissions, 1);
        } else {
            startScanPicture();
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // saved state is not restored
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Back sends the current selection, type and mode to the caller instead of closing without a
     * result.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * Wires every click handler and the grid adapter. It must run after setContentView because
     * each handler looks its views up by id.
     */
    private void initView() {
        ((FrameLayout) findViewById(R.id.title_bar)).setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.backbutton).setOnClickListener(view -> {
            com.bytedance.applog.tracker.Tracker.onClick(view);
            returnResult();
        });
        ((RecyclerView) findViewById(R.id.pictures_list)).setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        // The adapter is given the currentPictureItems list itself, so selectFolder only refills
        // that list and notifies to switch folders.
        pictureSelectAdapter = new PictureSelectAdapter(this, currentPictureItems, isOriginalPicture, new PictureSelectAdapter.Callback() {
            @Override
            public void onSelectClick(int position) {
                try {
                    // serialNumber above zero marks a selected picture and equals its 1-based
                    // position in selectedPictureItems.
                    if (currentPictureItems.get(position).serialNumber > 0) {
                        selectedPictureItems.remove(currentPictureItems.get(position));
                        // Later pictures shift down one place. With A=1, B=2, C=3 selected,
                        // removing B leaves size 2, and since 2-1=1 < 2 the loop runs for j=1 and
                        // sets C to 2.
                        if (currentPictureItems.get(position).serialNumber - 1 < selectedPictureItems.size()) {
                            int i = currentPictureItems.get(position).serialNumber - 1;
                            for (int j = i, size = selectedPictureItems.size(); j < size; j++) {
                                selectedPictureItems.get(j).serialNumber = j + 1;
                                pictureSelectAdapter.notifyItemChanged(currentPictureItems.indexOf(selectedPictureItems.get(j)));
                            }
                        }
                        currentPictureItems.get(position).serialNumber = 0;
                        pictureSelectAdapter.notifyItemChanged(position);

                        // After a removal in original mode, the limits are checked again over the
                        // remaining pictures. The finish button comes back only if no picture is
                        // over 4 MB and the total is within 20 MB.
                        if (isOriginalPicture){
                            selectedTotalSize = selectedTotalSize - currentPictureItems.get(position).pictureSize;
                            boolean upto = false;
                            for (PictureItem selectedPictureItem : selectedPictureItems) {
                                // 4 MB per picture
                                if (selectedPictureItem.pictureSize > 4194304L) {
                                    upto = true;
                                    showErrorTip(getString(R.string.ocr_item_max_tip));
                                    break;
                                }
                            }
                            if (!upto) {
                                // 20 MB in total
                                if (selectedTotalSize > 20971520L) {
                                    showErrorTip(String.format(getString(R.string.ocr_total_max_tip), FileSizeUtils.formatSize(selectedTotalSize)));
                                }else{
                                    enableFinishButton();
                                }
                            }
                        }
                    } else {
                        // Adding stops at nine pictures; only a toast is shown.
                        if (selectedPictureItems.size() == 9) {
                            ToastUtils.showToast(getInstance(), R.string.image_maximum_tips);
                        }else {
                            // In original mode the size is added first. A picture over a limit is
                            // still selected; only the tip appears and the finish button is
                            // disabled.
                            if (isOriginalPicture){
                                selectedTotalSize = selectedTotalSize + currentPictureItems.get(position).pictureSize;
                                if (currentPictureItems.get(position).pictureSize > 4194304L) {
                                    showErrorTip(getString(R.string.ocr_item_max_tip));
                                }else if (selectedTotalSize > 20971520L) {
                                    showErrorTip(String.format(getString(R.string.ocr_total_max_tip), FileSizeUtils.formatSize(selectedTotalSize)));
                                }
                            }
                            selectedPictureItems.add(currentPictureItems.get(position));
                            // The new picture is numbered after all earlier ones, for example the
                            // third pick gets 3.
                            currentPictureItems.get(position).serialNumber = selectedPictureItems.size();
                            pictureSelectAdapter.notifyItemChanged(position);
                        }
                    }
                    // Updates the count on the finish button for both adding and removing.
                    setSelectFinishButton();
                } catch (Exception e) {
                }
            }

            @Override
            public void onPictureClick(int position) {
                // The tip text shown now is handed to the dialog, so the preview can show the same
                // warning.
                String errorTips = "";
                if (((DrawableTextView) findViewById(R.id.image_size_error_tip)).getVisibility()==View.VISIBLE) {
                    errorTips = ((DrawableTextView) findViewById(R.id.image_size_error_tip)).getText().toString();
                }
                // The dialog is built once and bound to the shared lists; selectFolder asks it to
                // refresh when those lists are refilled.
                if (pictureSelectDialog==null) {
                    pictureSelectDialog = new PictureSelectDialog();
                    pictureSelectDialog.setData(currentPictureItems, selectedPictureItems, selectedTotalSize, new PictureSelectDialogCallback(PictureSelectActivity.this));
                }
                if (pictureSelectDialog != null) {
                    pictureSelectDialog.showDialog(getSupportFragmentManager(), position, isOriginalPicture, errorTips);
                }
            }
        });
        ((RecyclerView) findViewById(R.id.pictures_list)).setAdapter(pictureSelectAdapter);

        ((DrawableTextView) findViewById(R.id.album_name)).setOnClickListener(view -> {
            com.bytedance.applog.tracker.Tracker.onClick(view);
            // Toggles the folder list; closing it also resets the arrow icon.
            if (((RecyclerView) findViewById(R.id.album_list)).getVisibility() == View.VISIBLE) {
                ((RecyclerView) findViewById(R.id.album_list)).setVisibility(View.GONE);
                ((DrawableTextView) findViewById(R.id.album_name)).setRightDrawable(R.drawable.picture_more);
            } else {
                // With no folders loaded, the list stays hidden but the arrow still changes to the
                // open icon.
                if (pictureFolderList.size() > 0) {
                    // The folder list is set up on first open. Later opens only notify, since a
                    // load may have rebuilt pictureFolderList in place.
                    if (((RecyclerView) findViewById(R.id.album_list)).getAdapter() == null) {
                        ((RecyclerView) findViewById(R.id.album_list)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                        dividerItemDecoration.setDrawable(Objects.requireNonNull(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.gray_line)));
                        ((RecyclerView) findViewById(R.id.album_list)).addItemDecoration(dividerItemDecoration);
                        ((RecyclerView) findViewById(R.id.album_list)).setAdapter(new FolderAdapter(this, pictureFolderList, new FolderAdapter.OnFolderSelectListener() {
                            @Override
                            public void onFolderSelected(int p1, boolean p2) {
                                // Only when p2 is true does the old folder lose its flag and
                                // folder p1 fill the grid; in either case the list closes.
                                if (p2) {
                                    pictureFolderList.get(currentFolderIndex).isSelected = false;
                                    currentFolderIndex = p1;
                                    ((DrawableTextView) findViewById(R.id.album_name)).setRightDrawable(R.drawable.picture_more);
                                    selectFolder(pictureFolderList.get(p1));
                                }
                                ((RecyclerView) findViewById(R.id.album_list)).setVisibility(View.GONE);

                            }
                        }));
                    } else {
                        Objects.requireNonNull(((RecyclerView) findViewById(R.id.album_list)).getAdapter()).notifyDataSetChanged();
                    }
                    (findViewById(R.id.album_list)).setVisibility(View.VISIBLE);
                    ((RecyclerView) findViewById(R.id.album_list)).scrollToPosition(0);
                }
                ((DrawableTextView) findViewById(R.id.album_name)).setRightDrawable(R.drawable.picture_list_show);
            }
        });
        // The mode passed in by the caller is restored before any picture is loaded.
        if (getIntent().getBooleanExtra("isOriginalPicture", false)) {
            setOriginalPicture(true);
        }else{
            setOriginalPicture(false);
        }
        (findViewById(R.id.original_picture)).setOnClickListener(view -> {
            com.bytedance.applog.tracker.Tracker.onClick(view);
            try {
                // The adapter receives the new mode first, so cells rebound below draw with or
                // without sizes.
                isOriginalPicture = !isOriginalPicture;
                pictureSelectAdapter.setOriginalPicture(isOriginalPicture);
                // Turning the mode on adds every selected size to the total, which stays 0 while
                // the mode is off. Visible cells show their size at once, and off-screen ones are
                // rebound.
                if (isOriginalPicture) {
                    for (PictureItem selectedPictureItem : selectedPictureItems) {
                        int i = currentPictureItems.indexOf(selectedPictureItem);
                        PictureSelectAdapter.ViewHolder viewHolder = null;
                        if (i >= 0) {
                            viewHolder = (PictureSelectAdapter.ViewHolder) ((RecyclerView) findViewById(R.id.pictures_list)).findViewHolderForAdapterPosition(i);
                            if (viewHolder != null) {
                                pictureSelectAdapter.showPictureSize(viewHolder, selectedPictureItem.pictureSize);
                            } else {
                                pictureSelectAdapter.notifyItemChanged(i);
                            }
                        }
                        if (selectedPictureItem.pictureSize > 4194304L){
                            showErrorTip(getString(R.string.ocr_item_max_tip));
                        }
                        selectedTotalSize = selectedTotalSize + selectedPictureItem.pictureSize;
                    }
                    // The total check runs only when no per-picture tip has already disabled the
                    // button, so that tip is not overwritten.
                    if (((TextView) findViewById(R.id.select_finish)).isEnabled()){
                        if (selectedTotalSize > 20971520L) {
                            showErrorTip(String.format(getString(R.string.ocr_total_max_tip), FileSizeUtils.formatSize(selectedTotalSize)));
                        }
                    }
                } else {
                    // Turning the mode off hides the sizes, clears any tip, re-enables finish and
                    // drops the total to 0.
                    for (PictureItem selectedPictureItem : selectedPictureItems) {
                        int i = currentPictureItems.indexOf(selectedPictureItem);
                        PictureSelectAdapter.ViewHolder viewHolder = null;
                        if (i >= 0) {
                            viewHolder = (PictureSelectAdapter.ViewHolder) ((RecyclerView) findViewById(R.id.pictures_list)).findViewHolderForAdapterPosition(i);
                            if (viewHolder != null) {
                                pictureSelectAdapter.hidePictureSize(viewHolder);
                            } else {
                                pictureSelectAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                    enableFinishButton();
                    selectedTotalSize = 0;
                }
                // Only the icon needs updating here, because the field already holds the new
                // value.
                setOriginalPicture(isOriginalPicture);
            }catch (Exception e){
            }
        });
        ((TextView) findViewById(R.id.select_finish)).setOnClickListener(view -> {
            com.bytedance.applog.tracker.Tracker.onClick(view);
            // A click with nothing selected does nothing.
            if (selectedPictureItems.size() > 0) {
                goToTranslation();
            }
        });

        // Sets the language labels for the type received from the intent.
        updateLanguageViews();
        (findViewById(R.id.trans_type_layout)).setOnClickListener(view -> {
            com.bytedance.applog.tracker.Tracker.onClick(view);
            //显示翻译选项的pop
            ((ImageView)findViewById(R.id.trans_type_triangle)).setRotation(90f);
            // The popup is created once; showPopup receives the current transType each time,
            // because selections change it after creation.
            if (transTypePopup==null) {
                transTypePopup = new TransTypePopup(getInstance(),
                        ((LinearLayout) findViewById(R.id.trans_type_layout)), transType,
                        new TransTypePopup.Listener() {
                            //选择了某个条目后设置关联事件
                            @Override
                            public void onTransTypeSelected(String trans_type) {
                                transType = trans_type;
                                updateLanguageViews();
                            }

                            @Override
                            public void onDismiss() {

                                ((ImageView)findViewById(R.id.trans_type_triangle)).setRotation(0f);
                            }
                        });
            }
            if (transTypePopup != null) {
                transTypePopup.showPopup(transType);
            }
        });
    }

    /**
     * Sets only the field and the icon; it leaves sizes, the total and the adapter alone.
     */
    private void setOriginalPicture(boolean isOriginalPicture) {
        this.isOriginalPicture = isOriginalPicture;
        if (isOriginalPicture){
            ((DrawableTextView) findViewById(R.id.original_picture)).setLeftDrawable(R.drawable.green_concentric_oval);
        }else{
            ((DrawableTextView) findViewById(R.id.original_picture)).setLeftDrawable(R.drawable.ellipse_hollow_white);
        }
    }

    //选择完成返回
    private void returnResult() {
        // Stops the loader before finishing. The result uses the same keys onCreate reads, so the
        // caller can reopen this screen with the same state.
        stopScanPicture();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected", selectedPictureItems);
        intent.putExtras(bundle);
        intent.putExtra("trans_Type", transType);
        intent.putExtra("isOriginalPicture", isOriginalPicture);
        setResult(RESULT_OK,intent);
        finish();
    }

    //进入翻译页面
    void goToTranslation(){
        // Sends the same extras as returnResult, but opens the translation screen and finishes
        // without setting a result. Package-private so the dialog callback can call it.
        Intent intent = new Intent(getInstance(),PictureTranslationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected", selectedPictureItems);
        intent.putExtras(bundle);
        intent.putExtra("trans_Type", transType);
        intent.putExtra("isOriginalPicture", isOriginalPicture);
        startActivity(intent);
        finish();
    }

    //根据所选图片数量显示图片选择数量样式
    public void setSelectFinishButton() {
        // With pictures selected the label reads, for example, "done (3/9)", using the same limit
        // of nine that the grid enforces.
        if (selectedPictureItems.size() > 0) {
            ((TextView) findViewById(R.id.select_finish)).setText(getString(R.string.done) + " (" + selectedPictureItems.size() + "/9)");
            ((TextView) findViewById(R.id.select_finish)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.select_finish)).setBackgroundResource(R.drawable.select_finish_selector);
        } else {
            ((TextView) findViewById(R.id.select_finish)).setText(R.string.done);
            ((TextView) findViewById(R.id.select_finish)).setTextColor(androidx.core.content.ContextCompat.getColor(getInstance(),R.color.text_light_gray));
            ((TextView) findViewById(R.id.select_finish)).setBackgroundResource(R.drawable.dark_grey_ellipse_bg);
        }
    }

    //开启加载本地图片
    public void startScanPicture(){
        // Destroying first makes initLoader build a new loader and query again, because an
        // existing loader with the same id would otherwise be reused.
        stopScanPicture();
        getLoaderManager().initLoader(loaderId, null, this);
    }

    //关闭加载本地图片
    public void stopScanPicture(){
        try {
            // Destroying when no loader exists is harmless; any exception is dropped so leaving
            // the screen still works.
            getLoaderManager().destroyLoader(loaderId);
        }catch (Exception e){
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries external images whose MIME type is one of the three arguments, ORed together,
        // and returns only the projected columns.
        CursorLoader cursorLoader = new CursorLoader(this);
        cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        cursorLoader.setProjection(mediaProjection);
        cursorLoader.setSelection(MediaStore.Images.Media.MIME_TYPE + "=?"
                + " or " + MediaStore.Images.Media.MIME_TYPE + "=?"
                + " or " + MediaStore.Images.Media.MIME_TYPE + "=?");
        cursorLoader.setSelectionArgs(new String[]{"image/jpeg", "image/png", "image/jpg"});
        // Newest first: the first picture seen in each folder, and the first in the all-pictures
        // list, is the newest one and becomes the cover.
        cursorLoader.setSortOrder(MediaStore.Images.Media.DATE_ADDED + " DESC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
        // The cursor is walked on a background thread into a local folder list. The shared list
        // and the UI are updated later through runOnUiThread.
        selectedTotalSize = 0;
        if (cursor != null) {
            new Thread(()-> {
                try {
                    ArrayList<PictureItem> currentPictureList = new ArrayList<>();
                    ArrayList<PictureFolder> folderList = new ArrayList<>();
                    h.a_2 pictureMap = new h.a_2<>();
                    while (cursor.moveToNext()) {
                        try {
                            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            if (!TextUtils.isEmpty(imagePath)) {
                                File file = new File(imagePath);
                                // Rows whose file is missing or empty are skipped, so they appear
                                // in no folder.
                                if (file.exists() && file.length() != 0) {
                                    // The parent path is lowercased, so folders whose paths differ
                                    // only by case are merged into one.
                                    String parentPath = Objects.requireNonNull(file.getParentFile()).getAbsolutePath().toLowerCase();

                                    PictureItem localPictureItem = new PictureItem();
                                    localPictureItem.picturePath = imagePath;
                                    localPictureItem.pictureAddTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                                    localPictureItem.pictureHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                                    localPictureItem.pictureWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                                    localPictureItem.pictureMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                                    localPictureItem.pictureSize = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                                    localPictureItem.pictureName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                                    localPictureItem.folderAbsPath = parentPath;

                                    // parentPath is the key: a known folder gets the picture
                                    // appended, otherwise a new folder is created with it as cover
                                    // and registered under that key.
                                    if (pictureMap.get(parentPath) != null) {
                                        ((PictureFolder) Objects.requireNonNull(pictureMap.get(parentPath))).pictureItemList.add(localPictureItem);
                                    } else {
                                        PictureFolder pictureFolder = new PictureFolder();
                                        pictureFolder.folderName = file.getParentFile().getName();
                                        pictureFolder.folderAbsPath = parentPath;
                                        pictureFolder.pictureItemList = new ArrayList<>();
                                        pictureFolder.pictureItemList.add(localPictureItem);
                                        pictureFolder.folderCover = localPictureItem;
                                        folderList.add(pictureFolder);
                                        pictureMap.put(parentPath, pictureFolder);
                                    }
                                    // Earlier selections are matched by path. Each one is replaced
                                    // with the freshly loaded item, which keeps its serial, so the
                                    // selection and the grid share the same objects.
                                    if (selectedPictureItems.size() > 0) {
                                        for (int i = 0, size = selectedPictureItems.size(); i < size; i++) {
                                            if (TextUtils.equals(localPictureItem.picturePath, selectedPictureItems.get(i).picturePath)) {
                                                localPictureItem.serialNumber = selectedPictureItems.get(i).serialNumber;
                                                selectedPictureItems.set(i, localPictureItem);
                                                // In original mode each matched selection adds its
                                                // size back into the total that was reset above.
                                                if (isOriginalPicture){
                                                    selectedTotalSize = selectedTotalSize + localPictureItem.pictureSize;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // Every kept picture also goes into the all-pictures list, in
                                    // the cursor's newest-first order.
                                    currentPictureList.add(localPictureItem);
                                }
                            }
                        }catch (Throwable e){
                        }
                    }

                    // The all-pictures folder goes in front with no folderAbsPath and is only
                    // added when at least one picture was kept.
                    if (currentPictureList.size() > 0) {
                        PictureFolder pictureFolder = new PictureFolder();
                        pictureFolder.folderName = getString(R.string.all_pictures);
                        pictureFolder.pictureItemList = currentPictureList;
                        pictureFolder.folderCover = currentPictureList.get(0);
                        folderList.add(0, pictureFolder);
                    }

                    // Shared lists and views are changed only on the UI thread. pictureFolderList
                    // is refilled in place because the folder adapter holds that same list.
                    runOnUiThread(()->{
                        try {
                        pictureFolderList.clear();
                        pictureFolderList.addAll(folderList);
                        if (((RecyclerView) findViewById(R.id.album_list)).getAdapter() != null) {
                            ((RecyclerView) findViewById(R.id.album_list)).getAdapter().notifyDataSetChanged();
                        }
                        // The first folder, all pictures when present, fills the grid. With
                        // nothing found the grid is emptied.
                        if (pictureFolderList.size() > 0) {
                            selectFolder(pictureFolderList.get(0));
                            setSelectFinishButton();
                        }else{
                            currentPictureItems.clear();
                            pictureSelectAdapter.notifyDataSetChanged();
                        }
                    }catch (Throwable e){
                    }
                    });
                }catch (Throwable e){
                }
            }).start();
        }
    }catch (Throwable e){
    }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Stops the loader when the loader manager resets it.
        if (loader != null) {
            loader.stopLoading();
        }
    }

    /**
     * Marks and shows one folder. It does not clear other folders' flags; the folder listener does
     * that before calling.
     */
    private void selectFolder(PictureFolder pictureFolder) {
        pictureFolder.isSelected = true;
        currentPictureItems.clear();
        currentPictureItems.addAll(pictureFolder.pictureItemList);
        pictureSelectAdapter.notifyDataSetChanged();
        try {
            if (pictureSelectDialog != null) {
                // The dialog was bound to currentPictureItems, whose contents were just replaced,
                // so it is told to reload.
                pictureSelectDialog.refreshData();
            }
        } catch (Exception e) {
        }
        ((DrawableTextView) findViewById(R.id.album_name)).setText(pictureFolder.folderName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 and the first result are checked. A denial shows a toast and closes
        // the screen without setting a result.
        if (requestCode==1){
            if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                startScanPicture();
            }else {
                ToastUtils.showToastText(AppInitializer.getAppContext(), "缺少读取文件权限");
                finish();
            }
        }
    }

    /**
     * Shows the tip and disables finish; enableFinishButton undoes both, so these two calls set
     * the button state together.
     */
    void showErrorTip(String errorTips) {
        ((DrawableTextView) findViewById(R.id.image_size_error_tip)).setText(errorTips);
        ((DrawableTextView) findViewById(R.id.image_size_error_tip)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.select_finish)).setEnabled(false);
    }

    void enableFinishButton() {
        ((TextView) findViewById(R.id.select_finish)).setEnabled(true);
        ((DrawableTextView) findViewById(R.id.image_size_error_tip)).setVisibility(View.GONE);
    }

    /**
     * Auto types show one combined label and hide the target label. A transType that matches no
     * case leaves the labels unchanged.
     */
    private void updateLanguageViews(){
        if (TextUtils.equals(transType,AppConstant.OCR_TYPE_EN_ZH_AUTO)){
            ((TextView) findViewById(R.id.source_language)).setText(R.string.zh_en_auto);
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.GONE);
        }else if (TextUtils.equals(transType,"zh2en")){
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.source_language)).setText(R.string.language_zh);
            ((DrawableTextView) findViewById(R.id.trans_language)).setText(R.string.language_en);
        } else if (TextUtils.equals(transType,"en2zh")){
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.source_language)).setText(R.string.language_en);
            ((DrawableTextView) findViewById(R.id.trans_language)).setText(R.string.language_zh);
        }else if (TextUtils.equals(transType,AppConstant.OCR_TYPE_JP_ZH_AUTO)){
            ((TextView) findViewById(R.id.source_language)).setText(R.string.zh_jp_auto);
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.GONE);
        } else if (TextUtils.equals(transType,"zh2ja")){
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.source_language)).setText(R.string.language_zh);
            ((DrawableTextView) findViewById(R.id.trans_language)).setText(R.string.language_jp);
        } else if (TextUtils.equals(transType,"ja2zh")){
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.source_language)).setText(R.string.language_jp);
            ((DrawableTextView) findViewById(R.id.trans_language)).setText(R.string.language_zh);
        } else if (TextUtils.equals(transType,AppConstant.OCR_TYPE_KO_ZH_AUTO)){
            ((TextView) findViewById(R.id.source_language)).setText(R.string.zh_ko_auto);
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.GONE);
        } else if (TextUtils.equals(transType,"ko2zh")){
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.source_language)).setText(R.string.language_ko);
            ((DrawableTextView) findViewById(R.id.trans_language)).setText(R.string.language_zh);
        } else if (TextUtils.equals(transType,"zh2ko")){
            ((DrawableTextView) findViewById(R.id.trans_language)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.source_language)).setText(R.string.language_zh);
            ((DrawableTextView) findViewById(R.id.trans_language)).setText(R.string.language_ko);
        }
    }

    /**
     * Returns this activity through the lazy holder.
     */
    public final PictureSelectActivity getInstance(){
        return (PictureSelectActivity) instanceHolder.getValue();
    }
}
