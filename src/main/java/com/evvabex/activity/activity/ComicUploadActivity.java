/*
 * Runs a comic upload flow whose screen is a single fragment chosen from the view model's upload
 * state. onCreate reads the upload type from the launching intent, along with either the selected
 * pictures or a file URI. It then wires the title bar, subscribes to the state LiveData, hands the
 * input to the view model and requests user info. The waiting, translating, quota-exceeded and
 * error states each swap in their own fragment.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.ComicErrorFragment;
import com.evvabex.activity.fragment.ComicProgressFragment;
import com.evvabex.activity.fragment.ComicUploadFragment;
import com.evvabex.activity.fragment.ComicVipFragment;
import com.evvabex.activity.model.PictureItem;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.LeftTitleToolbar;

import app.translate.ComicUploadViewModel;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ComicUploadActivity extends BaseActivity {
    public static final int $stable = 8;
    private ComicUploadViewModel viewModel;
    private LeftTitleToolbar titleBar;
    /**
     * Stays empty unless the intent carries a type, and only "image" and "file" lead to an upload.
     */
    private String uploadType = "";
    private ArrayList<PictureItem> selectedPictures;
    private String fileUri;

    /**
     * For "image" the selected extra is copied keeping only PictureItem elements, and a non-list
     * extra gives null. For "file" the fileUri extra is kept as a string.
     */
    private final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            if (type == null) {
                type = "";
            }
            this.uploadType = type;
            if ("image".equals(type)) {
                Serializable serializableExtra = intent.getSerializableExtra("selected");
                ArrayList<PictureItem> arrayList;
                if (serializableExtra instanceof ArrayList) {
                    arrayList = new ArrayList<>();
                    // Elements of any other type are dropped, so a list holding none of them
                    // becomes an empty list that uploadSelected ignores.
                    for (Object element : (Iterable<?>) serializableExtra) {
                        if (element instanceof PictureItem) {
                            arrayList.add((PictureItem) element);
                        }
                    }
                } else {
                    arrayList = null;
                }

                this.selectedPictures = arrayList;
            } else if ("file".equals(type)) {
                this.fileUri = intent.getStringExtra("fileUri");
            }
        }

    }

    /**
     * Hands the intent's input to the view model. A null or empty picture list, a null URI or any
     * other type starts nothing.
     */
    private final void uploadSelected() {
        String type = this.uploadType;
        if ("image".equals(type)) {
            ArrayList<PictureItem> pictures = this.selectedPictures;
            if (pictures == null || pictures.isEmpty()) {
                return;
            }

            this.viewModel.setImages(pictures, this);
        } else if ("file".equals(type)) {
            String uri = this.fileUri;
            if (uri == null) {
                return;
            }

            this.viewModel.onFileSelected(uri, this);
        }

    }

    private final void setupViewModel() {
        this.viewModel = new ViewModelProvider(this).get(ComicUploadViewModel.class);
        LiveData statusLiveData = this.viewModel.getStatusLiveData();
        // The lambda casts each LiveData value to UploadState and routes it to handleState.
        // ViewModelFunctionObserver wraps it as an Observer tied to this activity's lifecycle.
        Function1<Object, Unit> handler = state -> handleState(this, (ComicUploadViewModel.UploadState) state);
        statusLiveData.observe(this, new ViewModelFunctionObserver(handler));
    }

    /**
     * Returns Unit to fit the Function1 signature. A null state or one not listed leaves the
     * current fragment in place, and both quota states share the VIP fragment.
     */
    private static final Unit handleState(ComicUploadActivity activity, ComicUploadViewModel.UploadState state) {
        if (state == null) {
            return Unit.INSTANCE;
        }
        switch (state) {
            case WAIT:
                activity.showFragment(ComicUploadFragment.Companion.newInstance());
                break;
            case TRANSLATING:
                activity.showFragment(ComicProgressFragment.Companion.newInstance());
                break;
            case QUOTA_EXCEEDED:
            case SVIP_QUOTA_EXCEEDED:
                activity.showFragment(ComicVipFragment.Companion.create());
                break;
            case ERROR:
                activity.showFragment(ComicErrorFragment.Companion.newInstance());
                break;
            default:
                break;
        }

        return Unit.INSTANCE;
    }

    private final void setupTitleBar() {
        this.titleBar = (LeftTitleToolbar) this.findViewById(R.id.title_bar);
        this.titleBar.setOnEventListener(new LeftTitleToolbar.ClickListener() {
            @Override
            public void onLeftClick(View v) {
                ComicUploadActivity.this.finish();
            }
        });
    }

    /**
     * replace swaps out whatever fragment the container holds, so only one state screen shows at a
     * time.
     */
    private final void showFragment(Fragment fragment) {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_comic_upload);
        StatusBarUtil.setStatusBarColorHex(this, "#141414");
        this.readIntentExtras();
        this.setupTitleBar();
        this.setupViewModel();
        this.uploadSelected();
        this.viewModel.fetchUserInfo(this);
    }

    @Override
    protected void onDestroy() {
        // Requests user info again while the activity is being destroyed, before the superclass
        // teardown.
        this.viewModel.fetchUserInfo(this);
        super.onDestroy();
    }
}
