/*
 * Displays one translated document and runs an AI chat about it. onCreate reads the file details
 * from the intent and looks up the stored FileData row by fileId. It restores the view mode saved
 * for that file, then either downloads a document (loadDocument) or opens a local one
 * (openDocumentView); both routes end by polling translation status and chat readiness. viewMode
 * decides which local path is opened, what the switch button says and which reader extension is
 * used. Downloads pass the fileStatus "2" and isDownloading gates. A retranslation polls on a
 * CTimer and disables the bottom buttons while isTranslating is true.
 */
package com.evvabex.activity.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.common.SafeWebViewClient;
import com.evvabex.activity.interpreter.Listener.SolmeTiaListener;
import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.Doc;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.interpreter.thread.CTimer;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.AiChat;
import com.evvabex.activity.model.AiChatMessage;
import com.evvabex.activity.model.ChatQuestion;
import com.evvabex.activity.model.FileData;
import com.evvabex.activity.popupwindow.DownWordDialogFragment;
import com.evvabex.activity.popupwindow.TipPopup;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.PermissionChecker;
import com.evvabex.activity.utils.PermissionCollector;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.TbsReaderEngine;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.view.DrawableTextView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import app.adapter.ChatAdapter;
import app.adapter.ChatQuestionAdapter;
import app.adapter.ChatQuestionAdapter2;
import app.core.AppInitializer;
import com.evvabex.activity.view.ItemSpaceDecoration;
import app.network.ApiUrls;
import app.network.DocChatManager;
import app.network.SolmeTiaApi;
import app.network.DocumentDownloader;
import app.network.JsonUtils;
import app.network.UserLoader;

import popup.DialogHelper2;
import popup.DocQuotaPopup;
import popup.FileMenuPopup;
import popup.FileTypeSwitchPopup;
import popup.RetranslatePopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Most state is kept in fields shared across asynchronous callbacks. filePath, viewMode, fileData
 * and solmeTiaStatus are read by later callbacks, so every callback sees whatever the last writer
 * stored.
 */
public class FileReadActivity extends BaseActivity {
    /**
     * Source file extension from the intent. It picks the reader extension in openDocumentView and
     * the download format for pdf and Word files.
     */
    String fileType;
    String fileId;
    private String userId;
    private String filePath;
    private String fileName;
    private FileData fileData;
    private String fileSize;
    /**
     * The string "2" marks the full translation as available. It gates startDownloadFlow, sharing
     * and the open-all error option. queryDocTranslateStatus sets it to "-1" or "2".
     */
    private String fileStatus;
    private SimpleDraweeView fileChatAnimation;
    private SimpleDraweeView retranslateAnimation;
    private DrawableTextView fileChatButton;
    private DrawableTextView downloadingButton;
    private TextView initProgressText;
    /**
     * Both preview flags default to true when the intent lacks them. When isPreviewDocxReady is
     * true, loadDocument asks for a docx preview of a pdf or Word file rather than a pdf.
     */
    private boolean isPreviewDocxReady;
    private boolean isPreviewPdfReady;
    private View errorLayout;
    FrameLayout contentContainer;
    private WebView webView;
    private CTimer statusTimer;
    /**
     * Becomes non-empty once a full comparison document is the local file in use. While set,
     * startDocumentLoad hides the status banner and the end-of-scroll tips in the text view stop
     * appearing.
     */
    String fullDocPath;
    private TextView quotaNotEnoughButton;
    private TextView quotaNotEnoughText;
    /**
     * Set while a downloadFullDocument or loadFullDocument request runs, and cleared by the
     * success or failure path. startDownloadFlow refuses to start a second download while it is
     * true.
     */
    private boolean isDownloading;
    /**
     * Set once showLoadError has shown the open-with-other-app options. A later status result then
     * also reveals the open-all option.
     */
    private boolean openByOtherEnabled;
    /**
     * Latest server-side translation status. It stays null until the first query or fetch returns.
     * It is replaced as a whole by queryDocTranslateStatus, parseDocStatus and the fetchStatus
     * callbacks.
     */
    SolmeTiaStatus solmeTiaStatus;
    private ProgressBar initProgressBar;
    private ProgressBar fileProgressBar;
    private View darkView;
    private LinearLayout fileChatLayout;
    private DrawableTextView retranslateButton;
    private LinearLayout retranslateLayout;
    private LinearLayout bottomToolbar;
    private DrawableTextView fileChangeButton;
    private ImageView chatStatusClose;
    private LinearLayout chatStatusTips;
    private DrawableTextView chatStatusTipsText;
    private View chatStatusTipsSpace;
    private DrawableTextView chatStatusButtonText;
    private View chatStatusButton;
    private View chatLayout;
    private RecyclerView chatRecyclerView;
    private LinearLayoutManager chatLayoutManager;
    private ChatAdapter chatAdapter;
    private ImageView chatSendButton;
    private ImageView cuewordButton;
    private EditText chatEditText;
    private View measureView;
    private RecyclerView cuewordTabRecyclerView;
    private RecyclerView cuewordRecyclerView;
    private ConstraintLayout cuewordGroup;
    private ChatQuestionAdapter cuewordAdapter;
    private Group quotaNotEnoughGroup;
    private Group chatListGroup;
    private DownWordDialogFragment downloadDialog;
    private DocQuotaPopup docQuotaPopup;
    private View fileReadLayout;
    /**
     * Once the user closes the matching end-of-scroll tip, it is not shown again during this
     * activity's life.
     */
    boolean fullDocTipDismissed = false;
    boolean previewTipDismissed = false;
    /**
     * Prefix for the per-file preference key. With fileId "42" the key becomes
     * "fileBrowsingType42", so each document remembers its own view mode.
     */
    private final String browsingTypeKey = "fileBrowsingType";
    int currentPageIndex = -1;
    int pageCount = -1;

    private int translateProgress;
    /**
     * 0 original, 1 preview translation, 2 preview comparison, 3 full translation, 4 full
     * comparison, following the case comments in onCreate and switchViewMode. It starts at 2.
     */
    private int viewMode;
    /**
     * Updated on every scroll. Because the chat list is laid out in reverse, this is the oldest
     * visible message, and the idle-scroll check uses it to decide when to page in older history.
     */
    private int lastVisiblePosition;
    /**
     * Index 0 holds a blank AiChat added in onCreate. The newest exchange sits at indices 1 and 2,
     * with the bot reply at 1 and the user question at 2. Older history is appended at the end.
     */
    private ArrayList chatMessages;

    /**
     * Banner style for showStatusTipsFull. Each style sets the background and icon, and NONE just
     * hides the banner.
     */
    enum PopupStyle { ERROR, LOADING, SUCCESS, NONE, BLACK }

    /**
     * Callbacks for the status banner: onClick fires when the banner text is tapped, onClose when
     * the close icon is tapped.
     */
    public interface PopupListener {
        void onClick(View v);
        void onClose();
    }

    /**
     * Suggested-question tabs parsed in loadAiQuestions. The tab whose type is "AIGeneration"
     * receives questions appended later by appendAiQuestions.
     */
    private ArrayList chatQuestions;

    /**
     * True while retranslation polling is running. While it is set, back and the title-bar back
     * button show a confirmation, and the more menu is ignored.
     */
    Boolean isTranslating;
    private Boolean questionsLoaded;
    /**
     * Height below which measureView counts as squeezed by the soft keyboard. It is computed at
     * the end of onCreate.
     */
    private int keyboardHeightThreshold;
    private boolean keyboardVisible;
    /**
     * True from sending a question until the answer is rejected, fails, or is stopped. While set,
     * the send button cancels the call instead of sending, and the text watcher leaves the icon
     * alone.
     */
    private boolean isAnswering;
    /**
     * Set when the quota or VIP screen is opened, so onResume rechecks chat state once after the
     * user comes back.
     */
    private boolean refreshOnResume;
    /**
     * Next history page to request. It starts at 1, rises while the server reports more pages, and
     * becomes -1 when there are none or loading failed, which stops scroll paging.
     */
    private int historyPage;
    /**
     * Becomes true when the server starts answering and the question/answer pair has been inserted
     * at index 1. Failure handlers use it to know whether that pair exists to update or remove.
     */
    private boolean streamAccepted;
    /**
     * True while the chat list is dragging or settling. Auto-scrolling to the newest message is
     * skipped then, so the user's position is kept.
     */
    private boolean isUserScrolling;
    private AlertDialog retranslateAlertDialog;

    /**
     * Defaults only. Views and the placeholder chat message are set up in onCreate, because views
     * do not exist until setContentView.
     */
    public FileReadActivity() {
        translateProgress = 0;
        viewMode = 2;
        lastVisiblePosition = 0;
        chatMessages = new ArrayList<>();
        chatQuestions = new ArrayList<>();
        questionsLoaded = false;
        isTranslating = false;
        keyboardHeightThreshold = 0;
        keyboardVisible = false;
        isAnswering = false;
        refreshOnResume = false;
        historyPage = 1;
        streamAccepted = false;
        isUserScrolling = false;
        retranslateAlertDialog = null;
    }

    /**
     * Request code 3888 returning OK resumes the choice stored in downloadDialog. Type 4 opens the
     * full comparison, and any other type restarts the download flow with that type. Chat state is
     * rechecked afterwards. Any exception, including a null downloadDialog, is swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3888 && resultCode == RESULT_OK) {
            try {
                int fileType = downloadDialog.getFileDownloadType();
                if (fileType == 4) { // Open full document
                    openFullDocument();
                } else {
                    startDownloadFlow(downloadDialog.getFileDownloadType());
                }
                refreshChatState();
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            UserLoader.loadVipProductsForCurrentUser(null);
            setContentView(R.layout.activity_file_read);
            StatusBarUtil.setDefaultNavigationBar(this);
            // The reader engine is prepared before any document view is opened, because
            // openDocumentView may hand a file to the TBS reader right after this.
            TbsReaderEngine.getInstance().prepare();
            // Placeholder at index 0. Chat code inserts new messages at index 1 and reads indices
            // 1 and 2, so the list must never start empty.
            chatMessages.add(new AiChat("", 0L, null, null, 0));

            contentContainer = (FrameLayout) findViewById(R.id.forum_context);
            docQuotaPopup = new DocQuotaPopup(this);

            Intent intent = getIntent();
            fileName = intent.getStringExtra("fileName");
            fileSize = intent.getStringExtra("fileSize");
            fileStatus = intent.getStringExtra("fileStatus");
            fileId = intent.getStringExtra("fileID");
            filePath = intent.getStringExtra("filePath");
            fileType = intent.getStringExtra("fileType");
            isPreviewDocxReady = intent.getBooleanExtra("is_preview_docx_ready", true);
            isPreviewPdfReady = intent.getBooleanExtra("is_preview_pdf_ready", true);
            userId = UserManager.getInstance().resolveUserId(this);

            ((TextView) findViewById(R.id.common_titlebar_textview)).setText(fileName);
            fileChatButton = findViewById(R.id.file_chat_bt);
            initProgressText = findViewById(R.id.init_progress_tv);
            initProgressBar = findViewById(R.id.init_progress_bar);
            bottomToolbar = findViewById(R.id.file_bottom_toolbar);
            fileProgressBar = findViewById(R.id.file_progress_bar);
            retranslateAnimation = findViewById(R.id.retranslate_animation);
            fileChatAnimation = findViewById(R.id.file_chat_animation);
            fileReadLayout = findViewById(R.id.file_read_layout);
            errorLayout = findViewById(R.id.error_layout);
            retranslateButton = findViewById(R.id.file_retranslate_bt);
            retranslateLayout = findViewById(R.id.file_retranslate_layout);
            fileChatLayout = findViewById(R.id.file_chat_layout);
            measureView = findViewById(R.id.measure_view);
            darkView = findViewById(R.id.dark_view);

            // The dark overlay is shown only when the dark_mode_judge resource equals "1". Any
            // other value hides it.
            if (!TextUtils.equals(getString(R.string.dark_mode_judge), "1")) {
                darkView.setVisibility(View.GONE);
            } else {
                darkView.setVisibility(View.VISIBLE);
            }

            chatLayout = findViewById(R.id.chat_layout);
            chatStatusButton = findViewById(R.id.chat_status_bt);
            chatStatusButtonText = findViewById(R.id.chat_status_bt_tv);
            chatStatusTips = findViewById(R.id.chat_status_tips);
            chatStatusTipsText = findViewById(R.id.chat_status_tips_text);
            chatStatusTipsSpace = findViewById(R.id.chat_status_tips_space);
            chatStatusClose = findViewById(R.id.chat_status_close);
            cuewordGroup = findViewById(R.id.chat_cueword_group);
            chatEditText = findViewById(R.id.chat_edittext);
            cuewordButton = findViewById(R.id.chat_cueword_bt);
            chatSendButton = findViewById(R.id.chat_right_bt);
            quotaNotEnoughButton = findViewById(R.id.chat_quota_notenough_bt);
            quotaNotEnoughText = findViewById(R.id.chat_quota_notenough_tv);
            quotaNotEnoughGroup = findViewById(R.id.chat_quota_notenough_group);
            chatListGroup = findViewById(R.id.chat_list_group);
            fileChangeButton = findViewById(R.id.file_change_bt);
            downloadingButton = findViewById(R.id.file_downloading_bt);
            cuewordRecyclerView = findViewById(R.id.chat_cueword_recyclerview);
            cuewordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            int spacing = getResources().getDimensionPixelSize(R.dimen.bottom_spacing);
            cuewordRecyclerView.addItemDecoration(new ItemSpaceDecoration(spacing));
            cuewordTabRecyclerView = findViewById(R.id.chat_cueword_recyclerview_tab);
            chatRecyclerView = findViewById(R.id.chat_recyclerview);
            // Reverse layout puts position 0 at the bottom, so smoothScrollToPosition(0) shows the
            // newest message. Stack-from-end keeps a short list anchored at the bottom.
            chatLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
            chatLayoutManager.setStackFromEnd(true);
            chatRecyclerView.setLayoutManager(chatLayoutManager);
            SimpleItemAnimator itemAnimator = (SimpleItemAnimator) chatRecyclerView.getItemAnimator();
            // Change animations are turned off because streaming calls notifyItemChanged(1) for
            // every chunk. A cross-fade on each update would make the growing answer flicker.
            itemAnimator.setSupportsChangeAnimations(false);

            // A "res" URI lets Fresco load the animated drawable by resource id. Each of the two
            // views gets its own controller, because a Fresco controller is attached to one view
            // at a time.
            Uri animUri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.retranslate_loading))
                    .build();

            DraweeController animController = Fresco.newDraweeControllerBuilder().setUri(animUri).setAutoPlayAnimations(true).build();
            DraweeController retranslateAnimController = Fresco.newDraweeControllerBuilder().setUri(animUri).setAutoPlayAnimations(true).build();

            fileChatAnimation.setController(animController);
            retranslateAnimation.setController(retranslateAnimController);

            try {
                // If no row matches, get(0) throws. The catch leaves fileData null, and the
                // fallback below builds a FileData from the intent values.
                List<FileData> fileDataList = DataSupport.where("fileId = ?", fileId).find(FileData.class, false);
                fileData = fileDataList.get(0);
                // Each saved mode replaces filePath and viewMode only when its stored file still
                // exists. For example, if mode 3 is saved but the translated file was deleted, the
                // intent's filePath is kept and viewMode stays 2.
                int savedType = (Integer) PreferenceHelper.get(this, browsingTypeKey + fileId, 0);
                switch (savedType) {
                    case 1: // preview translation
                        if (!TextUtils.isEmpty(fileData.getDownloadTranslationPreviewPath())
                                && new File(fileData.getDownloadTranslationPreviewPath()).exists()) {
                            filePath = fileData.getDownloadTranslationPreviewPath();
                            viewMode = 1;
                        }
                        break;
                    case 2: // preview comparison
                        if (!TextUtils.isEmpty(fileData.getDownloadPreviewPath())
                                && new File(fileData.getDownloadPreviewPath()).exists()) {
                            filePath = fileData.getDownloadPreviewPath();
                            viewMode = 2;
                        }
                        break;
                    case 3: // full translation
                        if (!TextUtils.isEmpty(fileData.getDownloadTranslationPath())
                                && new File(fileData.getDownloadTranslationPath()).exists()) {
                            filePath = fileData.getDownloadTranslationPath();
                            viewMode = 3;
                        }
                        break;
                    case 4: // full comparison
                        if (!TextUtils.isEmpty(fileData.getDownloadPath())
                                && new File(fileData.getDownloadPath()).exists()) {
                            // Only the full comparison mode also sets fullDocPath.
                            // startDocumentLoad and the text-view scroll tips read that field.
                            fullDocPath = filePath = fileData.getDownloadPath();
                            viewMode = 4;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            setPreviewButtonLabel(viewMode);

            if (fileData == null) {
                fileData = new FileData();
                fileData.setFileId(fileId);
                fileData.setFileType(fileType);
                fileData.setFileSize(fileSize);
                fileData.setName(fileName);
            }

            // On Android 10 and later the load starts at once without waiting for the grant. On
            // Android 9 and lower it waits for onRequestPermissionsResult, which handles request
            // code 1.
            String[] missingPermissions = new PermissionChecker(this).getMissingPermissions(AppConstant.PERMISSIONS_STORAGE);
            if (missingPermissions != null && missingPermissions.length > 0) {
                ActivityCompat.requestPermissions(this, missingPermissions, 1);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    startDocumentLoad();
                }
            } else {
                startDocumentLoad();
            }
            setListener();
            showPcHintPopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so the keyboard threshold is set even if setup failed. For
        // example, a 2400 px screen at density 3 gives 1600 + 60 = 1660 px.
        keyboardHeightThreshold = (ScreenUtils.getScreenHeight(this) * 2) / 3 + DensityUtils.dpToPx(this, 20.0f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the TBS reader and stops status listening for this fileId when the activity is
        // destroyed.
        TbsFileInterfaceImpl.getInstance().closeFileReader();
        EvvaBex.getInstance().stopDocStatusListening(fileId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: confirm leaving a running retranslation, then dismiss an open
        // download dialog, then collapse the chat list. Only when none applies does the default
        // back run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTranslating) {
                showRetranslateConfirm();
                return true;
            }

            DialogFragment dialogFragment = downloadDialog;
            if (dialogFragment != null && dialogFragment.getDialog() != null) {
                if (downloadDialog.getDialog().isShowing()) {
                    downloadDialog.dismiss();
                    return true;
                }
            }

            if (chatListGroup.getVisibility() == View.VISIBLE) {
                collapseChatList();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Chat handling is turned off while paused and back on in onResume.
        DocChatManager.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only Android 9 and lower act here. onCreate already started loading on later versions,
        // so handling the result there would load twice.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (requestCode == 1) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDocumentLoad();
                } else {
                    ToastUtils.showLongToast(AppInitializer.getContext(), "缺少存储文件权限");
                    initProgressBar.setVisibility(View.GONE);
                    initProgressText.setVisibility(View.GONE);
                    // -1 selects the retry layout in showLoadError with the storage-permission
                    // message.
                    showLoadError(-1);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DocChatManager.setEnabled(true);
        if (refreshOnResume) {
            refreshChatState();
            refreshOnResume = false;
        }
    }

    private void showPcHintPopup() {
        // The hint is shown once per install. The flag is written right away, before the 3 s
        // delay, so a user who leaves within those seconds will not see it later either.
        int shown = (Integer) PreferenceHelper.get(this, "file_pc_tost", 0);
        if (shown == 0) {
            new Handler().postDelayed(() -> {
                // The delayed task can run after the activity closes, so it checks isFinishing
                // before inflating. It checks again before showAtLocation, which needs a live
                // window.
                if (isFinishing() || fileReadLayout == null) return;
                View popupView = getLayoutInflater().inflate(R.layout.file_pc_indicate_popwindow, null);
                PopupWindow pc_popwindow = new PopupWindow(popupView, 
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    true);
                popupView.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    pc_popwindow.dismiss();
                });
                popupView.findViewById(R.id.file_pc_indicate).setOnClickListener(v -> {
                    Tracker.onClick(v);
                    Intent intent = new Intent(FileReadActivity.this, CommonWebActivity.class);
                    intent.putExtra("webview_url", ApiUrls.pcDocTranslateUrl + KeyboardUtils2.getLanguageCode(FileReadActivity.this));
                    intent.putExtra("webview_title", getString(R.string.translate_doc_pc));
                    startActivity(intent);
                    pc_popwindow.dismiss();
                });
                pc_popwindow.setFocusable(false);
                pc_popwindow.setOutsideTouchable(true);
                try {
                    if (!isFinishing() && !isDestroyed()) {
                        // Placed 94 dp above the bottom edge of the layout.
                        pc_popwindow.showAtLocation(fileReadLayout, Gravity.BOTTOM, 0, DensityUtils.dpToPx(this, 94.0f));
                    }
                } catch (Exception e) {}
            }, 3000);
            PreferenceHelper.put(this, "file_pc_tost", 1);
        }
    }

    /**
     * With no local file, preview type 1 is downloaded. loadDocument's success path then queries
     * status and chat itself, so both must not run here as well.
     */
    private void startDocumentLoad() {
        PermissionCollector.INSTANCE.setDocStorageGranted(this);
        if (TextUtils.isEmpty(filePath)) {
            loadDocument(1);
            return;
        }
        queryDocTranslateStatus();
        if (!TextUtils.isEmpty(fullDocPath)) {
            // A full document is already local, so any status banner is hidden before the document
            // opens.
            showStatusTips(null, PopupStyle.NONE, false, null);
        }
        openDocumentView();
        refreshChatState();
    }

    /**
     * Each result advances historyPage or sets it to -1 to stop paging. The scroll listener calls
     * this again near the top of the list.
     */
    private void loadChatHistory() {
        DocChatManager.Companion.loadDocChatHistory(fileId, historyPage, new DocChatManager.ChatHistoryListener() {
            @Override
            public void onLoaded(List history, boolean hasMore) {
                if (hasMore) {
                    historyPage++;
                } else {
                    historyPage = -1;
                }
                // A time header is inserted only on the first page, that is, when the list holds
                // just the placeholder, and only if the newest history item has a positive
                // timestamp.
                if (chatMessages.size() <= 1 && ((AiChat) history.get(0)).getCreated_at() > 0L) {
                    history.add(0, new AiChat("time", ((AiChat) history.get(0)).getCreated_at(), null, null, 0));
                }
                // History is appended after the existing items, which places it above them in the
                // reversed list. The insert start equals the old size, for example size 1 with 5
                // new items gives a start of 1.
                chatMessages.addAll(history);
                notifyChatChanged(FileReadActivity.this, chatMessages.size() - history.size(), history.size());
            }

            @Override
            public void onFailed() {
                // With no history, a welcome message from remote config is inserted at index 1,
                // but only when that text is non-empty.
                if (chatMessages.size() <= 1) {
                    String welcomeText = JsonUtils.optString(AppInitializer.remoteConfig, "doc_conversation_initial_text");
                    if (!TextUtils.isEmpty(welcomeText)) {
                        AiChat welcome = new AiChat("bot", 0L, new AiChatMessage("text", welcomeText), null, 0);
                        chatMessages.add(welcome);
                        notifyChatChanged(FileReadActivity.this, 1, 1);
                    }
                }
                if (chatListGroup.getVisibility() != View.VISIBLE) {
                    showStatusTips(getString(R.string.ask_ai_now_activated_click_input_start), PopupStyle.SUCCESS, true, null);
                }
                historyPage = -1;
            }
        });
    }

    private void openChatDosageOrVip() {
        // The quota or VIP screen may change what the user can ask, so chat state is rechecked on
        // return.
        refreshOnResume = true;
        if (UserManager.getInstance().isVip()) {
            Intent intent = new Intent(FileReadActivity.this, ChatDosageActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(FileReadActivity.this, VIPCenterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Used by the download dialog callbacks. Unlike loadFullDocument, success here also shows the
     * saved-path dialog.
     */
    private void downloadFullDocument(String fileType, int downloadType, boolean isTwoLanguage) {
        isDownloading = true;
        DocumentDownloader.getInstance().download(this, fileId, fileName, fileType, fileSize, fileData, downloadType, isTwoLanguage, new DocumentDownloader.DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                onDocumentDownloaded(filePath, downloadType);
                showDownloadSuccessDialog(filePath);
            }

            @Override
            public void onFailed() {
                isDownloading = false;
                // Failure messages depend on the type. 2 and 3 show one toast, 4 shows the
                // retryable full-document banner, and any other type shows the generic failure
                // toast.
                if (downloadType == 2 || downloadType == 3) {
                    ToastUtils.showLongToast(FileReadActivity.this, getString(R.string.file_download_failure_and));
                } else if (downloadType == 4) {
                    onFullDocLoadFailed();
                } else {
                    ToastUtils.showLongToast(FileReadActivity.this, getString(R.string.download_failure));
                }
            }

            @Override
            public void onProgress(int progress) {
                // Type 1 is the preview load, which has its own progress UI, so only other types
                // drive the bottom bar and the loading banner.
                if (downloadType != 1) {
                    fileProgressBar.setProgress(progress);
                    showStatusTips(String.format(getString(R.string.full_file_loading_number), progress + "%"), PopupStyle.LOADING, false, null);
                }
            }
        });
    }

    private void openFullDocument() {
        startFullDocumentFlow(4);
    }

    /**
     * Download and pay information for this user and file is fetched first. TranslateFlowListener
     * receives the result together with the download type.
     */
    private void startFullDocumentFlow(int downloadType) {
        DataTrackingUtil.trackSimpleEvent("click_full_doc");
        DocumentDownloader.getInstance().fetchDownloadInfo(userId, fileId, new TranslateFlowListener(this, downloadType));
    }

    /**
     * The ask button is disabled until the server answers, so repeated taps cannot start the same
     * request twice. onNotFound and a failure re-enable it.
     */
    private void loadChatState() {
        chatStatusButton.setEnabled(false);
        try {
        DocChatManager.Companion.startDocument(fileId, new DocChatManager.DocResultListener() {
            @Override
            public void onNotFound() {
                chatStatusButton.setEnabled(true);
                showOpenVipAskButton();
            }

            @Override
            public void onProgress(int state, int progress) {
                updateChatStatusButton(progress);
            }

            @Override
            public void onQuestions(JSONArray questions) {
                appendAiQuestions(questions);
            }

            @Override
            public void onError(boolean showPopup) {
                showAnalysisFailed();
            }

            @Override
            public void onInfo(JSONObject info) {
                loadAiQuestions(info);
            }

            @Override
            public void onSuccess() {
                onChatReady();
            }
        });
        } catch (JSONException e) {
        }
    }

    /**
     * Checks chat readiness without starting analysis and maps each result to a button state.
     * onNotFound shows the VIP or quota button only if the chat list is not open.
     */
    private void refreshChatState() {
        try {
        DocChatManager.Companion.checkDocument(fileId, new DocChatManager.DocResultListener() {
            @Override
            public void onNotFound() {
                if (chatListGroup.getVisibility() != View.VISIBLE) {
                    showOpenVipAskButton();
                }
            }

            @Override
            public void onProgress(int state, int progress) {
                // State 0 means analysis has not started, so the plain ask button is shown. Any
                // other state shows the chat bar with the progress value.
                if (state == 0) {
                    showAskAiButton();
                } else {
                    chatLayout.setVisibility(View.VISIBLE);
                    updateChatStatusButton(progress);
                }
            }

            @Override
            public void onQuestions(JSONArray questions) {
                appendAiQuestions(questions);
            }

            @Override
            public void onError(boolean showPopup) {
                // With showPopup true the failure banner and retry button appear. Otherwise the
                // chat entry point is hidden.
                if (showPopup) {
                    showAnalysisFailed();
                    return;
                }
                fileChatLayout.setVisibility(View.GONE);
            }

            @Override
            public void onInfo(JSONObject info) {
                loadAiQuestions(info);
            }

            @Override
            public void onSuccess() {
                chatLayout.setVisibility(View.VISIBLE);
                quotaNotEnoughGroup.setVisibility(View.GONE);
                // A document readied for chat before (a reopened reader) shows its earlier
                // questions and answers; historyPage leaves 1 once the first page was asked.
                if (historyPage == 1) {
                    loadChatHistory();
                }
            }
        });
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the bottom bar to toolbar mode: it hides the input row and lists, hides the
     * keyboard, limits input to one line and sets the send button back to the show-list icon.
     */
    private void collapseChatList() {
        chatEditText.setVisibility(View.GONE);
        cuewordButton.setVisibility(View.GONE);
        chatSendButton.setVisibility(View.GONE);
        bottomToolbar.setVisibility(View.VISIBLE);
        KeyboardUtils2.hideCurrentKeyboard(this);
        chatListGroup.setVisibility(View.GONE);
        quotaNotEnoughGroup.setVisibility(View.GONE);
        hideCuewordPanel();
        chatEditText.setMaxLines(1);
        chatSendButton.setImageResource(R.drawable.show_chat_list);
        chatEditText.clearFocus();
    }

    /**
     * The keyboard is hidden only when the panel was actually open.
     */
    private void hideCuewordPanel() {
        if (cuewordGroup.getVisibility() == View.VISIBLE) {
            cuewordGroup.setVisibility(View.GONE);
            KeyboardUtils2.hideCurrentKeyboard(this);
        }
    }

    /**
     * Needs solmeTiaStatus for the full docx and pdf flags. If it is still null, the call throws,
     * the catch swallows it and no dialog appears.
     */
    private void showDownloadDialog(int downloadType) {
        try {
            downloadDialog = DownWordDialogFragment.newInstance(fileId, fileType, downloadType, solmeTiaStatus.isFullDocxReady(), solmeTiaStatus.isFullPdfReady());
            downloadDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
            downloadDialog.setCallback(new DownWordDialogFragment.DownloadCallback() {
                @Override
                public void startDownload(String fileType, int downloadType, boolean isTwoLanguage) {
                    FileReadActivity.this.downloadFullDocument(fileType, downloadType, isTwoLanguage);
                }
            });
            downloadDialog.setSolmeTiaStatus(solmeTiaStatus);
            downloadDialog.show(getSupportFragmentManager(), "down");
        } catch (Exception e) {}
    }

    private void onChatReady() {
        chatStatusButton.setVisibility(View.GONE);
        loadChatHistory();
    }

    /**
     * The banner stays up in BLACK style and tapping it retries openFullDocument. The progress bar
     * is reset for the next attempt.
     */
    private void onFullDocLoadFailed() {
        isDownloading = false;
        showStatusTips(getString(R.string.read_full_document), PopupStyle.BLACK, false, new PopupListener() {
            @Override
            public void onClick(View v) {
                openFullDocument();
            }

            @Override
            public void onClose() {}
        });
        fileProgressBar.setProgress(0);
        ToastUtils.showLongToast(this, getString(R.string.loading_failed));
    }

    /**
     * Type 0 saves a copy without changing what is shown. Any other type makes the new file both
     * the full document and the current file and reopens the view.
     */
    private void onDocumentDownloaded(String newFilePath, int downloadType) {
        try {
            isDownloading = false;
            if (downloadType != 0) {
                fullDocPath = newFilePath;
                filePath = newFilePath;
                openDocumentView();
            }
            initProgressText.setVisibility(View.GONE);
            showStatusTips(null, PopupStyle.NONE, false, null);
            fileProgressBar.setProgress(0);
        } catch (Exception e) {}
    }

    /**
     * The first call creates the adapter over the whole list, so insert notifications are not
     * needed then. Later calls announce one item or a range, for example start 1 and count 2 for a
     * new question/answer pair.
     */
    private void notifyChatChanged(FileReadActivity activity, int start, int count) {
        RecyclerView.Adapter adapter = chatAdapter;
        if (adapter == null) {
            chatAdapter = new ChatAdapter(activity, fileId, chatMessages, new ChatAdapter.ReplyListener() {
                @Override
                public void onReply(String text) {
                    sendChatMessage(text, false);
                }
            });
            chatRecyclerView.setAdapter(chatAdapter);
            return;
        }
        if (count > 1) {
            adapter.notifyItemRangeInserted(start, count);
        } else {
            adapter.notifyItemInserted(start);
        }
    }

    /**
     * Tries to open the containing folder in a file manager. A missing parent folder, or any
     * exception such as no app handling "resource/folder", falls back to the generic picker.
     */
    private void openFileFolder(String filePath) {
        try {
            File file = new File(filePath);
            File folder = file.getParentFile();
            if (folder == null || !folder.exists()) {
                openFilePicker();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(folder), "resource/folder");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(null);
            startActivity(Intent.createChooser(intent, getString(R.string.select_file_manage)));
        } catch (Exception e) {
            openFilePicker();
        }
    }

    private void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivity(Intent.createChooser(intent, getString(R.string.select_file_manage)));
        } catch (Exception e) {
            ToastUtils.showShortToast(this, getString(R.string.file_manage_fail));
        }
    }

    /**
     * A non-cancelable bottom dialog, raised 76 dp in pixels, showing the saved path. "Go view"
     * dismisses it and opens the folder.
     */
    private void showDownloadSuccessDialog(String filePath) {
        try {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_download_success, null);
            TextView tvFilePath = dialogView.findViewById(R.id.tv_file_path);
            TextView btnIKnow = dialogView.findViewById(R.id.tv_i_know);
            TextView btnGoView = dialogView.findViewById(R.id.tv_go_view);
            tvFilePath.setText(getString(R.string.download_successfully_path) + filePath);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                attributes.horizontalMargin = 0.0f;
                attributes.y = (int) (getResources().getDisplayMetrics().density * 76.0f);
                window.setAttributes(attributes);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            btnIKnow.setOnClickListener(v -> {
                Tracker.onClick(v);
                alertDialog.dismiss();
            });
            btnGoView.setOnClickListener(v -> {
                Tracker.onClick(v);
                alertDialog.dismiss();
                openFileFolder(filePath);
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * errorType below 1 shows the retry layout: 0 gives the loading-failed text and -1 the storage
     * message. 1 or higher, used when the reader cannot open the file, offers opening in another
     * app instead.
     */
    final void showLoadError(int errorType) {
        errorLayout.setVisibility(View.VISIBLE);
        String fileType = getIntent().getStringExtra("fileType");
        ((ImageView) findViewById(R.id.error_file_type_im)).setImageResource(AppUtils.getFileIconRes(fileType));
        ((TextView) findViewById(R.id.error_file_information)).setText(fileName + "." + fileType);

        if (errorType < 1) {
            findViewById(R.id.openbyother_all).setVisibility(View.GONE);
            findViewById(R.id.openbyother_preview).setVisibility(View.GONE);
            findViewById(R.id.load_error).setVisibility(View.GONE);
            TextView errorTipView = findViewById(R.id.error_tip);
            if (errorType == 0) {
                errorTipView.setText(R.string.loading_failed);
            } else {
                errorTipView.setText("下载失败，请检查存储权限");
            }

            findViewById(R.id.retry_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    errorLayout.setVisibility(View.GONE);
                    // Retry follows the current mode. 0 reloads the original with type 5, 1
                    // reloads preview type 1, and every other mode goes through the full-document
                    // flow.
                    if (viewMode == 0) { // original document
                        loadDocument(5);
                    } else if (viewMode == 1) {
                        loadDocument(1);
                    } else {
                        openFullDocument();
                    }
                }
            });
            return;
        }

        openByOtherEnabled = true;
        findViewById(R.id.openbyother_all).setVisibility(View.VISIBLE);
        findViewById(R.id.openbyother_preview).setVisibility(View.VISIBLE);
        findViewById(R.id.load_error).setVisibility(View.VISIBLE);
        findViewById(R.id.error_tip).setVisibility(View.GONE);
        findViewById(R.id.retry_download).setVisibility(View.GONE);
        View openAllView = findViewById(R.id.openbyother_all);
        // Opening the full translation elsewhere needs fileStatus "2". Otherwise that option is
        // hidden, and when it is shown any status banner is cleared.
        if (!TextUtils.equals(fileStatus, "2")) {
            openAllView.setVisibility(View.GONE);
        } else {
            showStatusTips(null, PopupStyle.NONE, false, null);
        }

        findViewById(R.id.openbyother_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (FileReadActivity.this.filePath == null) {
                    return;
                }
                if (!TextUtils.isEmpty(FileReadActivity.this.filePath)) {
                    File file = new File(FileReadActivity.this.filePath);
                    KeyboardUtils2.openFile(FileReadActivity.this, file, FileReadActivity.this.fileType);
                }
            }
        });
        openAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Type 3 is the same download type the more menu's open-in-other-app entry uses.
                startDownloadFlow(3);
            }
        });
    }

    /**
     * At 100 the button becomes a working ask button. A tap closes an open suggestion panel, or
     * opens the input and suggestions when no answer is streaming. Below 100 it shows, for
     * example, "45%" with the spinner and no click handler.
     */
    private void updateChatStatusButton(int progress) {
        if (progress == 100) {
            setAskButton(getResources().getText(R.string.ask_ai).toString(), R.drawable.file_chat_done_bt, R.color.web_menu_item_tv, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (cuewordGroup.getVisibility() == View.VISIBLE) {
                        hideCuewordPanel();
                        return;
                    }
                    if (!isAnswering) {
                        chatStatusTips.setVisibility(View.GONE);
                        showChatInputBar();
                        showCuewordPanel();
                    }
                }
            });
        } else {
            setAskButton(progress + "%", R.drawable.file_chat_done_bt, R.color.text_green, true, null);
        }
        chatStatusButton.setVisibility(View.GONE);
    }

    private void showAskAiButton() {
        setAskButton(getString(R.string.ask_ai), R.drawable.file_chat_bt, R.color.web_menu_item_tv, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                loadChatState();
                DataTrackingUtil.trackSimpleEvent("click_ai_ask_btn");
            }
        });
    }

    /**
     * Non-VIP users see the open-VIP label, and VIP users see the insufficient-quota label. Both
     * open the same quota or VIP screen.
     */
    private void showOpenVipAskButton() {
        String text = getString(R.string.file_ask_ai_open_vip);
        int bgRes = R.drawable.file_chat_vip_icon_bt;
        if (UserManager.getInstance().isVip()) {
            text = getString(R.string.file_ask_ai_insufficient_quota);
            bgRes = R.drawable.file_chat_quota_bt;
        }
        setAskButton(text, bgRes, R.color.chat_edittext_hint, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                openChatDosageOrVip();
            }
        });
    }

    /**
     * Expands the chat to input mode. Suggestions open automatically only when the input is blank
     * and the list holds at most two items, that is the placeholder plus, for example, the welcome
     * message.
     */
    private void showChatInputBar() {
        chatEditText.setVisibility(View.VISIBLE);
        cuewordButton.setVisibility(View.VISIBLE);
        chatSendButton.setVisibility(View.VISIBLE);
        bottomToolbar.setVisibility(View.GONE);
        chatEditText.setMaxLines(3);
        chatStatusTips.setVisibility(View.GONE);
        chatListGroup.setVisibility(View.VISIBLE);
        try {
            if (TextUtils.isEmpty(chatEditText.getText().toString().trim()) && chatMessages.size() <= 2) {
                showCuewordPanel();
            }
        } catch (Exception e) {}
    }

    /**
     * Status is refetched only for pdf or Word files when it is missing or either full format is
     * not ready. Other types go straight to the dialog with whatever status is held.
     */
    private void checkStatusThenShowDownload(int downloadType) {
        SolmeTiaStatus solmeTiaStatus = this.solmeTiaStatus;
        if (solmeTiaStatus == null || !solmeTiaStatus.isFullPdfReady() || !this.solmeTiaStatus.isFullDocxReady()) {
            if ("pdf".equalsIgnoreCase(this.fileType) || KeyboardUtils2.isWordFile(this.fileType)) {
                SolmeTiaApi.companion.fetchStatus(this.fileId, new SolmeTiaApi.StatusListener() {
                    @Override
                    public void onResult(SolmeTiaStatus status) {
                        FileReadActivity.this.solmeTiaStatus = status;
                        FileReadActivity.this.showDownloadDialog(downloadType);
                    }
                });
                return;
            }
        }
        showDownloadDialog(downloadType);
    }

    /**
     * Same refetch rule as checkStatusThenShowDownload, but it opens the VIP-quota dialog with the
     * free page count and flag from the pay info.
     */
    final void checkStatusThenShowVipDownload(int freeQuota, boolean remaining, int downloadType) {
        SolmeTiaStatus solmeTiaStatus = this.solmeTiaStatus;
        if (solmeTiaStatus == null || !solmeTiaStatus.isFullPdfReady() || !this.solmeTiaStatus.isFullDocxReady()) {
            if ("pdf".equalsIgnoreCase(this.fileType) || KeyboardUtils2.isWordFile(this.fileType)) {
                SolmeTiaApi.companion.fetchStatus(this.fileId, new SolmeTiaApi.StatusListener() {
                    @Override
                    public void onResult(SolmeTiaStatus status) {
                        FileReadActivity.this.solmeTiaStatus = status;
                        FileReadActivity.this.showVipQuotaDownloadDialog(freeQuota, remaining, downloadType);
                    }
                });
                return;
            }
        }
        showVipQuotaDownloadDialog(freeQuota, remaining, downloadType);
    }

    /**
     * Shows the error banner and resets to the plain ask button so the user can start analysis
     * again.
     */
    private void showAnalysisFailed() {
        showStatusTips(getString(R.string.document_analysis_failed_click_below_retry), PopupStyle.ERROR, true, null);
        chatStatusButton.setEnabled(true);
        showAskAiButton();
    }

    /**
     * Hides the reader and text views and shows the initial progress while downloading. 6 and 7
     * are the two-language types passed on as isTwoLanguage.
     */
    private void loadDocument(int downloadType) {
        ProgressBar initProgressBar = this.initProgressBar;
        initProgressBar.setVisibility(View.VISIBLE);
        initProgressText.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        WebView webView = this.webView;
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        String loadFileType = this.fileType;
        if ("pdf".equalsIgnoreCase(loadFileType) || KeyboardUtils2.isWordFile(this.fileType)) {
            // For pdf and Word sources the preview format follows isPreviewDocxReady from the
            // intent: docx when true, pdf otherwise.
            loadFileType = this.isPreviewDocxReady ? "docx" : "pdf";
        }

        boolean isTwoLanguage = downloadType == 6 || downloadType == 7;
        DocumentDownloader.getInstance().download(this, this.fileId, this.fileName, loadFileType, this.fileSize, this.fileData, downloadType, isTwoLanguage, new DocumentDownloader.DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                FileReadActivity.this.initProgressBar.setVisibility(View.GONE);
                FileReadActivity.this.initProgressText.setVisibility(View.GONE);
                FileReadActivity.this.filePath = filePath;
                FileReadActivity.this.openDocumentView();
                // Only preview types 1 and 6 then start the status query and chat check. The
                // original (5) skips them.
                if (downloadType == 1 || downloadType == 6) {
                    FileReadActivity.this.queryDocTranslateStatus();
                    FileReadActivity.this.refreshChatState();
                }
            }

            @Override
            public void onFailed() {
                FileReadActivity.this.initProgressBar.setVisibility(View.GONE);
                FileReadActivity.this.initProgressText.setVisibility(View.GONE);
                FileReadActivity.this.showLoadError(0);
            }

            @Override
            public void onProgress(int progress) {
                FileReadActivity.this.initProgressText.setText(Html.fromHtml(String.format(FileReadActivity.this.getString(R.string.file_loading_number), progress + "%")));
                FileReadActivity.this.initProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * Like loadDocument, but it reports through the bottom progress bar and banner and ends in
     * onDocumentDownloaded or onFullDocLoadFailed.
     */
    final void loadFullDocument(int downloadType) {
        fileProgressBar.setProgress(0);
        isDownloading = true;
        WebView webView = this.webView;
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        // Prefer docx unless only the full pdf is ready
        String loadFileType = this.fileType;
        if ("pdf".equalsIgnoreCase(loadFileType) || KeyboardUtils2.isWordFile(this.fileType)) {
            SolmeTiaStatus solmeTiaStatus = this.solmeTiaStatus;
            // A null status also gives docx. pdf is used only when the status says the full pdf is
            // ready and the full docx is not.
            if (solmeTiaStatus != null && !solmeTiaStatus.isFullDocxReady() && this.solmeTiaStatus.isFullPdfReady()) {
                loadFileType = "pdf";
            } else {
                loadFileType = "docx";
            }
        }

        boolean isTwoLanguage = downloadType == 6 || downloadType == 7;
        DocumentDownloader.getInstance().download(this, this.fileId, this.fileName, loadFileType, this.fileSize, this.fileData, downloadType, isTwoLanguage, new DocumentDownloader.DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                FileReadActivity.this.onDocumentDownloaded(filePath, downloadType);
            }

            @Override
            public void onFailed() {
                FileReadActivity.this.onFullDocLoadFailed();
            }

            @Override
            public void onProgress(int progress) {
                FileReadActivity.this.fileProgressBar.setProgress(progress);
                showStatusTips(String.format(getString(R.string.full_file_loading_number), progress + "%"), PopupStyle.LOADING, false, null);
            }
        });
    }

    /**
     * Appends every given question to the first tab whose type is "AIGeneration" and stops there.
     * If there is no such tab nothing is added, and any JSON error is swallowed.
     */
    private void appendAiQuestions(JSONArray array) {
        try {
            for (int i = 0; i < chatQuestions.size(); i++) {
                if (((ChatQuestion) chatQuestions.get(i)).getType().equals("AIGeneration")) {
                    for (int j = 0; j < array.length(); j++) {
                        String questionText = array.getString(j);
                        ((ChatQuestion) chatQuestions.get(i)).getQuestions().add(questionText);
                    }
                    return;
                }
            }
        } catch (Exception e) {}
    }

    private void setListener() {
        // When the keyboard resizes the layout, measureView shrinks below the threshold. On the
        // first such change the list scrolls to the newest message after 200 ms. When it grows
        // back, the input loses focus.
        fileReadLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int viewHeight = measureView.getHeight();
            if (viewHeight < keyboardHeightThreshold) {
                if (!keyboardVisible) {
                    keyboardVisible = true;
                    fileReadLayout.postDelayed(
                            () -> chatRecyclerView.smoothScrollToPosition(0),
                            200
                    );
                }
            } else if (keyboardVisible) {
                keyboardVisible = false;
                chatEditText.clearFocus();
            }
        });

        findViewById(R.id.common_titlebar_leftbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Leaving during a retranslation needs the same confirmation as the back key.
                // Otherwise the activity returns RESULT_OK.
                if (isTranslating) {
                    showRetranslateConfirm();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        findViewById(R.id.titlebar_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (isTranslating) {
                    return;
                }
                FileMenuPopup menuPopup = new FileMenuPopup(FileReadActivity.this, fileReadLayout);
                menuPopup.setListener(new FileMenuPopup.FileMenuListener() {
                    @Override
                    public void onRefresh() {
                        openDocumentView();
                    }

                    @Override
                    public void onShare() {
                        // A share link needs the finished translation, fileStatus "2". Until then
                        // only a toast is shown.
                        if (!TextUtils.equals(fileStatus, "2")) {
                            ToastUtils.showLongToast(FileReadActivity.this, getString(R.string.generating_sharing_links));
                        } else {
                            ShareUtils.shareCard(FileReadActivity.this, fileName, getString(R.string.file_share_content), UrlManager.Companion.getInstance().getPdfViewUrl(fileId, fileType), "");
                        }
                    }

                    @Override
                    public void onOpenByOther() {
                        // Menu entries map to download types: open in other app 3, download 0,
                        // share file 2.
                        startDownloadFlow(3);
                    }

                    @Override
                    public void onDownload() {
                        startDownloadFlow(0);
                    }

                    @Override
                    public void onShareFile() {
                        startDownloadFlow(2);
                    }
                });
            }
        });

        fileChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The popup receives the current mode and status to offer the available versions.
                // The chosen one goes through switchViewMode.
                new FileTypeSwitchPopup(FileReadActivity.this, viewMode, solmeTiaStatus, new FileTypeSwitchPopup.OnVersionSelectedListener() {
                    @Override
                    public void onVersionSelected(int versionType) {
                        switchViewMode(versionType);
                    }
                });
            }
        });

        downloadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                startDownloadFlow(0);
            }
        });

        chatStatusTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                chatStatusTips.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.chat_cueword_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                hideCuewordPanel();
            }
        });

        findViewById(R.id.chat_list_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                collapseChatList();
            }
        });

        cuewordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (cuewordGroup.getVisibility() == View.VISIBLE) {
                    hideCuewordPanel();
                    return;
                }
                chatStatusTips.setVisibility(View.GONE);
                showCuewordPanel();
            }
        });

        quotaNotEnoughButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                openChatDosageOrVip();
            }
        });

        chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Tracker.onFocusChange(v, hasFocus);
                if (hasFocus) {
                    showChatInputBar();
                    chatEditText.setBackgroundResource(R.drawable.chat_edittext_bd_focus);
                    updateSendButton();
                } else {
                    chatEditText.setBackgroundResource(R.drawable.chat_edittext_bd);
                }
            }
        });

        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (!isAnswering) {
                    String text = chatEditText.getText().toString();
                    if (TextUtils.isEmpty(text.trim())) {
                        chatSendButton.setImageResource(R.drawable.send_unenable);
                        return;
                    }
                    // Questions are limited to 200 characters. For example, 201 characters shows
                    // the error banner and the disabled send icon.
                    if (text.length() > 200) {
                        showStatusTips(getString(R.string.question_character_exceeds), PopupStyle.ERROR, true, null);
                        chatSendButton.setImageResource(R.drawable.send_unenable);
                        return;
                    }
                    chatStatusTips.setVisibility(View.GONE);
                    chatSendButton.setImageResource(R.drawable.send);
                }
            }
        });

        chatSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    // The send button has three roles: expand the chat when collapsed, stop the
                    // current answer while one streams, and otherwise send the trimmed input.
                    if (chatListGroup.getVisibility() != View.VISIBLE) {
                        showChatInputBar();
                        setChatInputEnabled(true);
                        updateSendButton();
                    } else if (isAnswering) {
                        DocChatManager.Companion.cancelCall();
                        isAnswering = false;
                        chatEditText.setEnabled(true);
                        updateSendButton();
                        // After stopping, the partial answer at index 1 is set to status 0, but
                        // only if the pair was inserted.
                        if (streamAccepted) {
                            ((AiChat) chatMessages.get(1)).setStatus(0);
                            chatAdapter.notifyItemChanged(1);
                        }
                        DataTrackingUtil.trackSimpleEvent("stop_answer");
                    } else {
                        String text = chatEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            sendChatMessage(text, false);
                        }
                    }
                } catch (Exception e) {}
            }
        });

        chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = chatLayoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isUserScrolling = false;
                    // In the reversed list, reaching the last items means reaching the oldest
                    // messages. With 22 items and position 20 visible, 20 + 2 >= 22 loads the next
                    // page, unless historyPage is -1.
                    if (lastVisiblePosition + 2 >= chatLayoutManager.getItemCount() && historyPage > 0) {
                        loadChatHistory();
                    }
                } else {
                    isUserScrolling = true;
                    // Starting a drag hides the keyboard, so the list gets the freed space.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        KeyboardUtils2.hideCurrentKeyboard(FileReadActivity.this);
                    }
                }
            }
        });

        findViewById(R.id.chat_list_retract_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                collapseChatList();
            }
        });

        retranslateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                DataTrackingUtil.trackEvent("click_doc_retranslation_btn", "doc_name", fileData.getName());
                retranslateDocument();
            }
        });
    }

    /**
     * Locks the input and turns send into stop before the request starts. Each listener outcome
     * below unlocks it again and updates the pair inserted in onStart.
     */
    private void sendChatMessage(String question, boolean fromCueword) {
        isAnswering = true;
        KeyboardUtils2.hideCurrentKeyboard(this);
        hideCuewordPanel();
        chatEditText.setEnabled(false);
        chatSendButton.setImageResource(R.drawable.chat_stop);
        setChatInputEnabled(false);
        streamAccepted = false;
        chatStatusTips.setVisibility(View.GONE);
        try {
        DocChatManager.Companion.sendDocMessage(fileId, question, fromCueword, new DocChatManager.ChatMessageListener() {
            @Override
            public void onRejected() {
                isAnswering = false;
                try {
                    // A rejection after the pair was inserted removes both the bot reply and the
                    // user question at index 1, then shows the quota message for VIP or non-VIP.
                    if (streamAccepted) {
                        try {
                            chatMessages.remove(1);
                            chatMessages.remove(1);
                            chatAdapter.notifyItemRangeRemoved(1, 2);
                        } catch (Exception e) {}
                    }
                    quotaNotEnoughGroup.setVisibility(View.VISIBLE);
                    if (UserManager.getInstance().isVip()) {
                        quotaNotEnoughButton.setText(R.string.purchase_additional_packages);
                        quotaNotEnoughText.setText(R.string.question_quota_depleted_purchase_additional_continue);
                    } else {
                        quotaNotEnoughButton.setText(R.string.activate_membership);
                        quotaNotEnoughText.setText(R.string.question_quota_depleted_activate_membership);
                    }
                    chatEditText.setEnabled(true);
                    updateSendButton();
                    chatLayout.postDelayed(() -> {
                        if (!isUserScrolling) {
                            chatRecyclerView.smoothScrollToPosition(0);
                        }
                    }, 100);
                } catch (Exception e) {}
            }

            @Override
            public void onNotFound() {
                if (streamAccepted) {
                    // When the pair exists, the question is marked with status 3 and the empty bot
                    // reply is removed, then the violation banner is shown.
                    setLastAnswerStatus(3);
                }
                isAnswering = false;
                chatEditText.setEnabled(true);
                chatSendButton.setImageResource(R.drawable.send);
                showStatusTips(getString(R.string.ai_chat_violation), PopupStyle.ERROR, true, null);
            }

            @Override
            public void onError(boolean beforeAnswer) {
                isAnswering = false;
                try {
                    // beforeAnswer with the pair present marks the question with 2 and drops the
                    // bot item. Without the pair only a banner appears. Once answering has begun,
                    // both items get status 4 and remain.
                    if (beforeAnswer) {
                        if (streamAccepted) {
                            setLastAnswerStatus(2);
                        } else {
                            showStatusTips(getString(R.string.sending_failed), PopupStyle.ERROR, true, null);
                        }
                    } else {
                        ((AiChat) chatMessages.get(2)).setStatus(4);
                        ((AiChat) chatMessages.get(1)).setStatus(4);
                        chatAdapter.notifyItemChanged(1);
                    }
                } catch (Exception e) {}
                updateSendButton();
                setChatInputEnabled(true);
                if (!isUserScrolling) {
                    chatRecyclerView.smoothScrollToPosition(0);
                }
            }

            @Override
            public void onChunk(String answer) {
                if (isAnswering) {
                    try {
                        // The first chunk finds the reply not yet in status 1. It jumps to the
                        // bottom and sets both items to 1. Later chunks only replace the reply
                        // body with the received text.
                        if (((AiChat) chatMessages.get(1)).getStatus() != 1) {
                            chatRecyclerView.scrollToPosition(0);
                            ((AiChat) chatMessages.get(2)).setStatus(1);
                            ((AiChat) chatMessages.get(1)).setStatus(1);
                        }
                        ((AiChat) chatMessages.get(1)).getMessage().setBody(answer);
                        // The notify is posted so it runs on the list's UI queue after the current
                        // layout pass.
                        chatRecyclerView.post(() -> {
                            try {
                                chatAdapter.notifyItemChanged(1);
                                if (!isUserScrolling) {
                                    chatRecyclerView.smoothScrollToPosition(0);
                                }
                            } catch (Exception e) {}
                        });
                    } catch (Exception e) {}
                }
            }

            @Override
            public void onStart() {
                streamAccepted = true;
                // Text from a suggestion tap never came from the input, so the typed text is kept
                // in that case.
                if (!fromCueword) {
                    chatEditText.setText("");
                }
                // The previous newest reply at index 1 is set to status 0 before the new pair is
                // pushed down in front of it.
                if (chatMessages.size() > 1 && chatAdapter != null) {
                    ((AiChat) chatMessages.get(1)).setStatus(0);
                    chatAdapter.notifyItemChanged(1);
                }
                AiChat userChat = new AiChat("user", System.currentTimeMillis(), new AiChatMessage("text", question), null, 5);
                AiChat botChat = new AiChat("bot", System.currentTimeMillis(), new AiChatMessage("text", ""), null, 5);
                // Inserting the user item first and then the bot item at index 1 leaves the bot
                // reply at 1 and the question at 2, which is the order every other chat handler
                // expects.
                chatMessages.add(1, userChat);
                chatMessages.add(1, botChat);
                notifyChatChanged(FileReadActivity.this, 1, 2);
                chatRecyclerView.postDelayed(() -> {
                    try {
                        if (!isUserScrolling) {
                            chatRecyclerView.scrollToPosition(0);
                        }
                    } catch (Exception e) {}
                }, 100);
            }
        });
        } catch (JSONException e) {
        }
    }

    /**
     * The positive button leaves with RESULT_OK while the retranslation continues, and the
     * negative button just closes the dialog.
     */
    private void showRetranslateConfirm() {
        retranslateAlertDialog = DialogHelper2.createAlertDialog(
                this,
                getResources().getString(R.string.file_retranslate_alert),
                new DialogHelper2.DialogClickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (retranslateAlertDialog != null) {
                            retranslateAlertDialog.dismiss();
                            FileReadActivity.this.setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        if (retranslateAlertDialog != null) {
                            retranslateAlertDialog.dismiss();
                        }
                    }

                    @Override
                    public void onContentClick() {}
                }
        );
        retranslateAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.white_card_bg_r12);
        retranslateAlertDialog.show();
    }

    /**
     * While loading, the animation view replaces the top icon, so the icon is cleared. Otherwise
     * bgRes is set as the icon. The listener may be null, which makes the button do nothing.
     */
    private void setAskButton(String text, int bgRes, int textColor, boolean showLoading, View.OnClickListener onClickListener) {
        if (showLoading) {
            fileChatAnimation.setVisibility(View.VISIBLE);
            fileChatButton.setTopDrawable(null);
        } else {
            fileChatAnimation.setVisibility(View.GONE);
            fileChatButton.setTopDrawable(bgRes);
        }
        fileChatButton.setText(text);
        fileChatButton.setTextColor(getColor(textColor));
        fileChatButton.setOnClickListener(onClickListener);
    }

    /**
     * The tab row selects exactly the tapped type, refreshes itself and feeds that tab's questions
     * to the lower list. The lower list starts with the questions of tab 0.
     */
    private void setupCuewordLists() {
        cuewordTabRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ChatQuestionAdapter2 questionAdapter2 = new ChatQuestionAdapter2(this, chatQuestions, new ChatQuestionAdapter2.OnQuestionClickListener() {
            @Override
            public void onQuestionClick(ChatQuestion item) {
                for (int i = 0; i < chatQuestions.size(); i++) {
                    if (((ChatQuestion) chatQuestions.get(i)).getType().equals(item.getType())) {
                        ((ChatQuestion) chatQuestions.get(i)).isSelect = true;
                    } else {
                        ((ChatQuestion) chatQuestions.get(i)).isSelect = false;
                    }
                }
                cuewordTabRecyclerView.getAdapter().notifyDataSetChanged();
                cuewordAdapter.setItems(item.getQuestions());
            }
        });
        cuewordTabRecyclerView.setAdapter(questionAdapter2);
        cuewordAdapter = new ChatQuestionAdapter(this, ((ChatQuestion) chatQuestions.get(0)).getQuestions(), new ChatQuestionAdapter.QuestionClickListener() {
            @Override
            public void onQuestionClick(String item) {
                sendChatMessage(item, true);
            }
        });
        cuewordRecyclerView.setAdapter(cuewordAdapter);
    }

    /**
     * Same rule as the text watcher: enabled only for non-blank text of at most 200 characters.
     */
    private void updateSendButton() {
        try {
            String text = chatEditText.getText().toString();
            if (!TextUtils.isEmpty(text.trim()) && text.length() <= 200) {
                chatSendButton.setImageResource(R.drawable.send);
            } else {
                chatSendButton.setImageResource(R.drawable.send_unenable);
            }
        } catch (Exception e) {}
    }

    /**
     * Marks the question at index 2 with the given status, then removes the empty bot reply at 1,
     * so the question moves to index 1.
     */
    private void setLastAnswerStatus(int status) {
        try {
            ((AiChat) chatMessages.get(2)).setStatus(status);
            chatAdapter.notifyItemChanged(2);
            chatMessages.remove(1);
            chatAdapter.notifyItemRemoved(1);
        } catch (Exception e) {}
    }

    private void setChatInputEnabled(boolean enabled) {
        chatEditText.setEnabled(enabled);
        if (enabled) {
            chatEditText.setBackgroundResource(R.drawable.chat_edittext_bd);
            cuewordButton.setImageResource(R.drawable.cueword);
            return;
        }
        chatEditText.setBackgroundResource(R.drawable.chat_edittext_bd_unenable);
        cuewordButton.setImageResource(R.drawable.cueword_unenable);
    }

    /**
     * Builds a fresh status object and assigns it only after every read succeeded, so readers
     * never see a half-filled status.
     */
    private void parseDocStatus(JSONObject response) {
        try {
            // Every field is read with a throwing getter. A missing key aborts the whole parse and
            // leaves the previous solmeTiaStatus in place.
            int translateStatus = response.getInt("translate_status");
            int previewStatus = response.getInt("preview_status");
            boolean isPreviewDocxReady = response.getBoolean("is_preview_docx_ready");
            boolean isPreviewPdfReady = response.getBoolean("is_preview_pdf_ready");
            boolean isFullDocxReady = response.getBoolean("is_full_docx_ready");
            boolean isFullPdfReady = response.getBoolean("is_full_pdf_ready");
            JSONObject canRetranslate = response.getJSONObject("can_retranslate");
            boolean ocr = canRetranslate.getBoolean("ocr");
            boolean formula = canRetranslate.getBoolean("formula");
            if (response.has("is_full_pdf_ready")) {
                isFullPdfReady = response.getBoolean("is_full_pdf_ready");
            }
            SolmeTiaStatus status = new SolmeTiaStatus();
            status.setStatus(translateStatus);
            status.setPreviewStatus(previewStatus);
            status.setPreviewDocxReady(isPreviewDocxReady);
            status.setPreviewPdfReady(isPreviewPdfReady);
            status.setFullDocxReady(isFullDocxReady);
            status.setFullPdfReady(isFullPdfReady);
            status.setShowStatusDetail(response.getBoolean("show_status_detail"));
            status.setFormula(formula);
            status.setOcr(ocr);
            solmeTiaStatus = status;
        } catch (Exception e) {}
    }

    /**
     * Chooses the reader extension from the source type, viewMode and the file name. Types the
     * reader handles go to the TBS view, and everything else is shown as plain text in the
     * WebView.
     */
    private void openDocumentView() {
        try {
            String fileExt;
            errorLayout.setVisibility(View.GONE);
            String currentFileType = fileType;
            if ("pdf".equalsIgnoreCase(currentFileType)) {
                // For a pdf source in preview modes, the name decides. For example, ".../a.docx"
                // in mode 2 opens as "docx". Full modes open docx only when the name contains
                // ".docx".
                if (viewMode == 1 || viewMode == 2) {
                    fileExt = filePath.contains(".pdf") ? "pdf" : "docx";
                } else {
                    fileExt = (viewMode == 3 || viewMode == 4) && filePath.contains(".docx") ? "docx" : "pdf";
                }
            } else if (KeyboardUtils2.isWordFile(fileType)) {
                if ((viewMode == 3 || viewMode == 4) && filePath.contains(".pdf")) {
                    fileExt = "pdf";
                } else {
                    // For Word sources, mode 0 keeps the real extension such as "doc", unless the
                    // type is the generic "word", which opens as "docx" like the translated modes.
                    fileExt = (viewMode == 0 && !TextUtils.equals(fileType, "word")) ? currentFileType : "docx";
                }
            } else if (KeyboardUtils2.isExcelFile(fileType)) {
                fileExt = viewMode != 0 ? "xlsx" : currentFileType;
            } else if (KeyboardUtils2.isPptFile(fileType)) {
                fileExt = viewMode != 0 ? "pptx" : currentFileType;
            } else if (TextUtils.equals(fileType, "epub")) {
                fileExt = "epub";
            } else {
                initProgressText.setText(R.string.file_loading);
                initProgressText.setVisibility(View.VISIBLE);
                // The WebView is configured once, on first use, and reused by later calls.
                if (webView == null) {
                    webView = findViewById(R.id.web_context);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.setWebViewClient(new SafeWebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            FileReadActivity.this.initProgressText.setVisibility(View.GONE);
                        }
                    });
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            // Bottom reached means less than 10 px of scaled content remains below
                            // the view. For example, 3000 content height × 1.0 scale − (1200 +
                            // 1795) = 5 triggers. Tips are skipped when a full document is open or
                            // a retranslation runs.
                            if ((webView.getContentHeight() * webView.getScale()) - (webView.getHeight() + webView.getScrollY()) < 10.0f && TextUtils.isEmpty(fullDocPath) && !isTranslating) {
                                // Without a ready full translation, only the preview notice is
                                // offered. When one is ready, the full-document tip switches to
                                // mode 4.
                                if (solmeTiaStatus == null || !(solmeTiaStatus.isFullDocxReady() || solmeTiaStatus.isFullPdfReady())) {
                                    if (previewTipDismissed) return;
                                    FileReadActivity.this.showStatusTips(getString(R.string.read_preview_document), FileReadActivity.PopupStyle.BLACK, true, new FileReadActivity.PopupListener() {
                                        @Override
                                        public void onClick(View v) {}

                                        @Override
                                        public void onClose() {
                                            previewTipDismissed = true;
                                        }
                                    });
                                    return;
                                }
                                if (fullDocTipDismissed) return;
                                FileReadActivity.this.showStatusTips(getString(R.string.read_full_document), FileReadActivity.PopupStyle.BLACK, true, new FileReadActivity.PopupListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switchViewMode(4);
                                        showStatusTips(null, FileReadActivity.PopupStyle.NONE, false, null);
                                    }

                                    @Override
                                    public void onClose() {
                                        fullDocTipDismissed = true;
                                    }
                                });
                            }
                        }
                    });
                }
                webView.setVisibility(View.VISIBLE);
                String content = KeyboardUtils2.readFileAsString(filePath);
                Tracker.loadDataWithBaseURL(webView, null, content, "text/plain", "utf-8", null);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            bundle.putString("fileExt", fileExt);
            bundle.putString("tempPath", AppInitializer.getContext().getExternalCacheDir().getPath());
            // The previous reader must be closed and its view removed before another file opens in
            // the same container.
            if (contentContainer.getChildCount() > 0) {
                TbsFileInterfaceImpl.getInstance().closeFileReader();
                contentContainer.removeViewAt(0);
            }
            contentContainer.setVisibility(View.VISIBLE);
            // The reader is opened on a new thread by ReaderOpenTask with this activity and the
            // bundle. A failure earlier in this method falls back to the open-with-other-app
            // error.
            new Thread(new ReaderOpenTask(this, bundle)).start();
        } catch (Exception e) {
            showLoadError(1);
        }
    }

    private void loadAiQuestions(JSONObject response) {
        try {
            // Questions are listed per language. The lowercased language constant selects the
            // array, and the first entry becomes the selected tab.
            String langCode = KeyboardUtils2.getLanguageConstant(this);
            JSONArray langArray = JsonUtils.optArray(response, langCode.toLowerCase(Locale.getDefault()));
            for (int i = 0; i < langArray.length(); i++) {
                JSONObject item = langArray.getJSONObject(i);
                ChatQuestion chatQuestion = new Gson().fromJson(item.toString(), ChatQuestion.class);
                if (i == 0) {
                    chatQuestion.isSelect = true;
                }
                chatQuestions.add(chatQuestion);
            }
            questionsLoaded = true;
            setupCuewordLists();
        } catch (Exception e) {}
    }

    /**
     * Before questions are loaded there is nothing to show, so the panel stays closed.
     */
    private void showCuewordPanel() {
        if (questionsLoaded) {
            cuewordButton.setImageResource(R.drawable.cueword_showing);
            cuewordGroup.setVisibility(View.VISIBLE);
        }
    }

    final void showStatusTips(String text, PopupStyle style, boolean showClose, PopupListener listener) {
        showStatusTipsFull(text, style, showClose, listener, false);
    }

    /**
     * Every visible style first hides the banner and then shows it again. autoHide schedules a
     * hide after 5 s. A null text keeps the previous text, and the listeners are replaced on each
     * call so only the latest banner's actions run.
     */
    private void showStatusTipsFull(String text, PopupStyle style, boolean showClose, PopupListener listener, boolean autoHide) {
        if (chatStatusTips.getVisibility() == View.VISIBLE && style != PopupStyle.NONE) {
            chatStatusTips.setVisibility(View.GONE);
        }
        if (autoHide) {
            chatStatusTips.postDelayed(() -> chatStatusTips.setVisibility(View.GONE), 5000);
        }
        if (text != null) {
            chatStatusTipsText.setText(Html.fromHtml(text));
        }
        chatStatusClose = findViewById(R.id.chat_status_close);
        // White text is the default, and only LOADING switches it to the normal dark text colour.
        chatStatusTipsText.setTextColor(getResources().getColor(R.color.white));
        switch (style) {
            case BLACK:
                chatStatusTipsSpace.setVisibility(View.GONE);
                chatStatusTips.setVisibility(View.VISIBLE);
                chatStatusTips.setBackgroundResource(R.drawable.black_bg_r8);
                chatStatusTipsText.setLeftDrawable(null);
                break;
            case ERROR:
                chatStatusTipsSpace.setVisibility(View.GONE);
                chatStatusTips.setVisibility(View.VISIBLE);
                chatStatusTips.setBackgroundResource(R.drawable.red_bg_r8);
                chatStatusTipsText.setLeftDrawable(null);
                break;
            case LOADING:
                chatStatusTipsSpace.setVisibility(View.VISIBLE);
                chatStatusTips.setVisibility(View.VISIBLE);
                chatStatusTips.setBackgroundResource(R.drawable.gray_bg_r8);
                chatStatusTipsText.setLeftDrawable(null);
                chatStatusTipsText.setTextColor(getResources().getColor(R.color.text_normally));
                break;
            case SUCCESS:
                chatStatusTipsSpace.setVisibility(View.GONE);
                chatStatusTips.setVisibility(View.VISIBLE);
                chatStatusTips.setBackgroundResource(R.drawable.green_bg_r8);
                chatStatusTipsText.setLeftDrawable(R.drawable.success_circular);
                break;
            case NONE:
                chatStatusTipsSpace.setVisibility(View.GONE);
                chatStatusTips.setVisibility(View.GONE);
                break;
        }
        chatStatusTipsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        chatStatusClose.setVisibility(showClose ? View.VISIBLE : View.GONE);
        chatStatusClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                chatStatusTips.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    private void queryDocTranslateStatus() {
        FileData fileData = this.fileData;
        // Without a FileData row, an empty queue id is sent. The result may arrive off the UI
        // thread, so the UI work is posted with runOnUiThread.
        String queueId = fileData != null ? fileData.getDocQueueId() : "";
        EvvaBex.getInstance().queryDocTranslateStatus(queueId, this.fileId, this.fileSize, 500L, new SolmeTiaListener() {
            @Override
            public void onError(CError error) {
                Logger.e("queryFileStatus", error.toString());
            }

            @Override
            public void onSolmeTiaResult(Doc doc) {
                solmeTiaStatus = doc.getSolmeTiaStatus();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The retranslate button appears when the status allows OCR or formula
                        // retranslation.
                        if (solmeTiaStatus.getFormula() || solmeTiaStatus.getOcr()) {
                            retranslateLayout.setVisibility(View.VISIBLE);
                            retranslateAnimation.setVisibility(View.GONE);
                            DataTrackingUtil.trackEvent("display_doc_retranslation_btn", "doc_name", doc.getFileName());
                        } else {
                            retranslateLayout.setVisibility(View.GONE);
                        }
                        // Status -1 means the translation failed. The banner opens the failure tip
                        // for this doc id, and fileStatus "-1" keeps download and share blocked.
                        if (solmeTiaStatus.getStatus() == -1) {
                            fileProgressBar.setProgress(0);
                            setPreviewButtonLabel(viewMode);
                            fileStatus = "-1";
                            showStatusTips(getResources().getString(R.string.full_translate_failure), PopupStyle.ERROR, true, new PopupListener() {
                                @Override
                                public void onClick(View v) {
                                    new TipPopup(FileReadActivity.this, Html.fromHtml(FileReadActivity.this.getString(R.string.file_translation_failure_tips)), doc.getDocId());
                                }

                                @Override
                                public void onClose() {}
                            });
                        } else if (solmeTiaStatus.isFullDocxReady() || solmeTiaStatus.isFullPdfReady()) {
                            fileProgressBar.setProgress(0);
                            setPreviewButtonLabel(viewMode);
                            if (openByOtherEnabled) {
                                showStatusTips(null, PopupStyle.NONE, true, null);
                                findViewById(R.id.openbyother_all).setVisibility(View.VISIBLE);
                            } else if (TextUtils.isEmpty(fullDocPath)) {
                                isTranslating.booleanValue();
                            } else {
                                showStatusTips(null, PopupStyle.NONE, true, null);
                            }
                            // A ready full docx or pdf makes fileStatus "2", which unlocks
                            // downloads and sharing.
                            fileStatus = "2";
                        } else {
                            // Still translating, so the bottom progress bar and the switch button
                            // show the current percentage.
                            fileProgressBar.setProgress(solmeTiaStatus.getProgress());
                            translateProgress = solmeTiaStatus.getProgress();
                            fileChangeButton.setText(Html.fromHtml(String.format(getString(R.string.file_translating_progress), "" + solmeTiaStatus.getProgress())));
                        }
                    }
                });
            }
        });
    }

    /**
     * Offers OCR or formula retranslation as the status allows, logs the choice and submits it.
     * Only a returned status of 1 starts the locked UI and polling.
     */
    private void retranslateDocument() {
        try {
            new RetranslatePopup(this, solmeTiaStatus.getOcr(), solmeTiaStatus.getFormula(), new RetranslatePopup.OnRetranslateModeListener() {
                @Override
                public void onModeSelected(RetranslatePopup.RetranslateMode mode) {
                    JSONObject eventParams = new JSONObject();
                    try {
                        eventParams.put("doc_name", fileData.getName());
                        eventParams.put("doc_id", fileData.getFileId());
                        eventParams.put("user_id", UserManager.getInstance().getUserId());
                        eventParams.put("restranslation_type", mode == RetranslatePopup.RetranslateMode.FORMULA ? "pdf-formula" : "ocr");
                        DataTrackingUtil.trackEventObject("submit_doc_retranslation", eventParams);
                    } catch (JSONException e) {}

                    SolmeTiaApi.companion.retranslate(fileId, mode == RetranslatePopup.RetranslateMode.FORMULA, new SolmeTiaApi.StatusListener() {
                        @Override
                        public void onResult(SolmeTiaStatus status) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (status.getStatus() != 1) {
                                        return;
                                    }

                                    showStatusTips(null, PopupStyle.NONE, true, null);
                                    // Switching, downloading and chat are disabled and dimmed to
                                    // 0.4 alpha while the retranslation runs. Both completion
                                    // paths restore them.
                                    fileChangeButton.setEnabled(false);
                                    downloadingButton.setEnabled(false);
                                    fileChatButton.setEnabled(false);
                                    retranslateLayout.setEnabled(false);
                                    fileChangeButton.setAlpha(0.4f);
                                    downloadingButton.setAlpha(0.4f);
                                    fileChatButton.setAlpha(0.4f);
                                    retranslateAnimation.setVisibility(View.VISIBLE);
                                    retranslateButton.setTopDrawable(null);
                                    retranslateButton.setText("0%");
                                    retranslateButton.setTextColor(getResources().getColor(R.color.text_green));

                                    // The poll interval is derived from the stored size text. The
                                    // timer starts at once and repeats every interval until a
                                    // finished or failed status cancels it.
                                    long fileSizeByDesc = SdkUtil.getFileSizeByDesc(fileData.getFileSize());
                                    long statusQueryInterval = SdkUtil.getFileStatusQueryInterval(fileSizeByDesc);
                                    statusTimer = new CTimer(statusQueryInterval);
                                    statusTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            Translator.getInstance().queryDocTranslateStatus(fileId, new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                showStatusTips(null, PopupStyle.NONE, true, null);
                                                                String body = response.body().string();
                                                                JSONObject responseJson = new JSONObject(body);
                                                                int rc = responseJson.getInt("rc");
                                                                // An rc of 1 is only logged, and polling continues
                                                                // on the next tick.
                                                                if (rc == 1) {
                                                                    Logger.d("[ Doc translate status callback] response [ rc == 1]:" + body);
                                                                    return;
                                                                }

                                                                parseDocStatus(responseJson);
                                                                int translateStatus = responseJson.getInt("translate_status");
                                                                int progress = responseJson.isNull("progress") ? 0 : responseJson.getInt("progress");
                                                                Logger.d("progress:" + progress);
                                                                // isTranslating is set on every parsed tick, so back
                                                                // and the menu stay guarded until a final status
                                                                // clears it.
                                                                isTranslating = true;

                                                                // Status 2 or 3 ends polling. The comparison preview
                                                                // is reloaded as type 1 and all buttons are
                                                                // restored, then a success banner hides itself after
                                                                // 5 s.
                                                                if (translateStatus == 2 || translateStatus == 3) {
                                                                    isTranslating = false;
                                                                    statusTimer.cancel();
                                                                    retranslateAnimation.setVisibility(View.GONE);
                                                                    retranslateButton.setTopDrawable(R.drawable.file_retranslate_loading);
                                                                    viewMode = 2;
                                                                    loadDocument(1);
                                                                    setPreviewButtonLabel(viewMode);
                                                                    retranslateButton.setEnabled(true);
                                                                    retranslateLayout.setEnabled(true);
                                                                    retranslateButton.setTopDrawable(R.drawable.file_retranslate_bt);
                                                                    retranslateButton.setText(getResources().getText(R.string.file_retranslate_btn));
                                                                    retranslateButton.setTextColor(getResources().getColor(R.color.web_menu_item_tv));
                                                                    fileChangeButton.setText(getResources().getText(R.string.file_translation_preview_comparison));
                                                                    showStatusTipsFull(getString(R.string.file_translate_done), PopupStyle.SUCCESS, true, null, true);
                                                                    fileChangeButton.setAlpha(1.0f);
                                                                    downloadingButton.setAlpha(1.0f);
                                                                    fileChatButton.setAlpha(1.0f);
                                                                    fileChangeButton.invalidate();
                                                                    downloadingButton.invalidate();
                                                                    fileChatButton.invalidate();
                                                                    fileChangeButton.setEnabled(true);
                                                                    downloadingButton.setEnabled(true);
                                                                    fileChatButton.setEnabled(true);
                                                                    return;
                                                                }

                                                                if (translateStatus == -1) {
                                                                    onRetranslateFailed();
                                                                    return;
                                                                }

                                                                // Any other status shows the progress percentage,
                                                                // for example "37%", on the retranslate button.
                                                                retranslateAnimation.setVisibility(View.VISIBLE);
                                                                retranslateButton.setTopDrawable(null);
                                                                retranslateButton.setText(progress + "%");
                                                                retranslateButton.setTextColor(getResources().getColor(R.color.text_green));
                                                            } catch (Exception e) {
                                                                Logger.e("json parse error:" + e.getMessage());
                                                                EvvaBex.getInstance().errorStatusCheck();
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }, 0L, statusQueryInterval);
                                }
                            });
                        }
                    });
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Stops polling and restores the buttons and labels as the success path does, but keeps the
     * current document and shows an auto-hiding error banner.
     */
    private void onRetranslateFailed() {
        isTranslating = false;
        statusTimer.cancel();
        showStatusTipsFull(getString(R.string.file_translate_faile), PopupStyle.ERROR, true, null, true);
        retranslateAnimation.setVisibility(View.GONE);
        retranslateButton.setTopDrawable(R.drawable.file_retranslate_loading);
        retranslateButton.setEnabled(true);
        retranslateButton.setTopDrawable(R.drawable.file_retranslate_bt);
        retranslateButton.setText(getResources().getText(R.string.file_retranslate_btn));
        retranslateButton.setTextColor(getResources().getColor(R.color.web_menu_item_tv));
        fileChangeButton.setText(getResources().getText(R.string.file_translation_preview_comparison));
        fileChangeButton.setAlpha(1.0f);
        downloadingButton.setAlpha(1.0f);
        fileChatButton.setAlpha(1.0f);
        fileChangeButton.invalidate();
        downloadingButton.invalidate();
        fileChatButton.invalidate();
        fileChangeButton.setEnabled(true);
        downloadingButton.setEnabled(true);
        fileChatButton.setEnabled(true);
    }

    /**
     * Any value outside 0–4 leaves the button text unchanged.
     */
    private void setPreviewButtonLabel(int viewMode) {
        switch (viewMode) {
            case 0:
                fileChangeButton.setText(getResources().getText(R.string.original_document));
                break;
            case 1:
                fileChangeButton.setText(getResources().getText(R.string.file_translation_preview_translate));
                break;
            case 2:
                fileChangeButton.setText(getResources().getText(R.string.file_translation_preview_comparison));
                break;
            case 3:
                fileChangeButton.setText(getResources().getText(R.string.file_full_translation_translate));
                break;
            case 4:
                fileChangeButton.setText(getResources().getText(R.string.file_full_translation_comparsion));
                break;
        }
    }

    /**
     * The mode is saved per file before loading, so a reopened reader restores it even if this
     * load fails.
     */
    final void switchViewMode(int viewMode) {
        this.viewMode = viewMode;
        PreferenceHelper.put(this, browsingTypeKey + fileId, viewMode);

        // A local file that still exists opens directly. Otherwise the download type follows the
        // mode: 0→5, 1→6, 2→1, while 3 and 4 go through the full-document pay flow with 7 and 4.
        switch (viewMode) {
            case 0: // original document
                if (fileData != null && !TextUtils.isEmpty(fileData.getFilePath()) && new File(fileData.getFilePath()).exists()) {
                    filePath = fileData.getFilePath();
                    openDocumentView();
                } else {
                    loadDocument(5);
                }
                fileChangeButton.setText(getResources().getText(R.string.original_document));
                break;
            case 1: // preview translation
                if (fileData != null && !TextUtils.isEmpty(fileData.getDownloadTranslationPreviewPath()) && new File(fileData.getDownloadTranslationPreviewPath()).exists()) {
                    filePath = fileData.getDownloadTranslationPreviewPath();
                    openDocumentView();
                } else {
                    loadDocument(6);
                }
                fileChangeButton.setText(getResources().getText(R.string.file_translation_preview_translate));
                break;
            case 2: // preview comparison
                if (fileData != null && !TextUtils.isEmpty(fileData.getDownloadPreviewPath()) && new File(fileData.getDownloadPreviewPath()).exists()) {
                    filePath = fileData.getDownloadPreviewPath();
                    openDocumentView();
                } else {
                    loadDocument(1);
                }
                fileChangeButton.setText(getResources().getText(R.string.file_translation_preview_comparison));
                break;
            case 3: // full translation
                if (fileData != null && !TextUtils.isEmpty(fileData.getDownloadTranslationPath()) && new File(fileData.getDownloadTranslationPath()).exists()) {
                    filePath = fileData.getDownloadTranslationPath();
                    openDocumentView();
                } else {
                    startFullDocumentFlow(7);
                }
                fileChangeButton.setText(getResources().getText(R.string.file_full_translation_translate));
                break;
            case 4: // full comparison
                if (fileData != null && !TextUtils.isEmpty(fileData.getDownloadPath()) && new File(fileData.getDownloadPath()).exists()) {
                    filePath = fileData.getDownloadPath();
                    openDocumentView();
                } else {
                    startFullDocumentFlow(4);
                }
                fileChangeButton.setText(getResources().getText(R.string.file_full_translation_comparsion));
                break;
        }
    }

    /**
     * Downloads need the finished translation (fileStatus "2") and no download already running.
     * Otherwise a toast explains the reason and nothing starts.
     */
    private void startDownloadFlow(int downloadType) {
        if (!TextUtils.equals(fileStatus, "2")) {
            ToastUtils.showLongToast(this, getString(R.string.currently_translating_please_wait));
            return;
        }
        if (isDownloading) {
            ToastUtils.showLongToast(this, getString(R.string.file_downloading));
            return;
        }
        if (downloadType == 4) {
            fileProgressBar.setProgress(0);
            fileProgressBar.setVisibility(View.VISIBLE);
        }
        // The pay info decides the path: allowed opens the normal dialog, free quota opens the
        // VIP-quota dialog, and pay-required opens the price popup.
        DocumentDownloader.getInstance().fetchDownloadInfo(userId, fileId, new DocumentDownloader.PayInfoCallback() {
            @Override
            public void onAllowed() {
                checkStatusThenShowDownload(downloadType);
            }

            @Override
            public void onFreeQuota(int pages, boolean isVip) {
                checkStatusThenShowVipDownload(pages, isVip, downloadType);
            }

            @Override
            public void onPayRequired(long price, long originalPrice, DocQuotaPopup.PayCallback callback) {
                showPayPopup(price, originalPrice, callback);
            }
        });
    }

    private void showVipQuotaDownloadDialog(int freeQuota, boolean remaining, int downloadType) {
        try {
            downloadDialog = DownWordDialogFragment.newInstanceForVipQuota(fileId, fileType, downloadType, freeQuota, remaining);
            downloadDialog.setSolmeTiaStatus(solmeTiaStatus);
            downloadDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
            downloadDialog.setCallback(new DownWordDialogFragment.DownloadCallback() {
                @Override
                public void startDownload(String fileType, int downloadType, boolean isTwoLanguage) {
                    FileReadActivity.this.downloadFullDocument(fileType, downloadType, isTwoLanguage);
                }

                @Override
                public void onPurchaseSuccess(int productType) {
                    // After a purchase, the flow restarts with productType as its download type,
                    // so the gates and pay info are checked again.
                    FileReadActivity.this.startDownloadFlow(productType);
                }
            });
            downloadDialog.show(getSupportFragmentManager(), "down");
        } catch (Exception e) {}
    }

    final void showPayPopup(long price, long originalPrice, DocQuotaPopup.PayCallback payCallback) {
        // The price popup is anchored to the bottom progress bar.
        docQuotaPopup.show(fileProgressBar, price, originalPrice, payCallback);
    }
}
