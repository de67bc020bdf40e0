/*
 * Hosts a translating web browser screen. It inflates a TranslateWebView together with a title
 * bar, a search input, navigation buttons, a bottom bar and a style editor, and keeps them in step
 * with the page. currentUrl is the state everything else reads: a load or URL change sets it
 * first, then getAlgorithmMode checks the per-URL no-translate table, and loadFavoriteState,
 * loadReadMode, getGlossary and getStyle query the backend or SettingsStore for that URL. When a
 * page finishes, onLoadTranslate injects the display mode and colours and starts translation.
 * Progress, word taps, quotes and swipes come back through TranslateWebView.EventListener, and the
 * host activity feeds results back through the public methods.
 */
package com.evvabex.activity.view.webtranslate;

import com.bytedance.applog.tracker.Tracker;

import a5.Ao3GuidePopup;
import a5.DeepseekBannerPopup;
import a5.ImagePopup;
import a5.LoginGuidePopup;
import popup.LoginPromptPopup;
import a5.NetworkErrorPopup;
import a5.NotMemberPopup;
import dialog.SaveOfflineDialog;
import a5.RewardPopup;
import a5.SuggestionPopup;
import a5.TextSelectPopup;
import a5.TranslateState;
import a5.VipGuideDialog;
import a5.WebExtraPanel;
import a5.WebTranslateMenu;
import popup.DictionaryPopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.CreateStyleActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.activity.WebNoTransActivity;
import com.evvabex.activity.activity.WebSearchActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.model.DictBean;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.WebChapterBean;
import com.evvabex.activity.model.WebNoTrans;
import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ObjectUtils;
import com.evvabex.activity.utils.ResourceUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.IntentUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.GestureHelper;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.SettingsStore;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.utils.SiteRules;
import com.evvabex.activity.utils.FileUtils;
import com.evvabex.activity.utils.StatusBarUtils;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.ThreadUtils;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.StartupHelper;
import com.evvabex.activity.utils.LanguageHelper;
import com.evvabex.activity.view.CustomInputView;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.FloatingPopup;
import com.evvabex.activity.view.WebDownloadProgressView;
import com.evvabex.activity.view.WebTmpStyleView;
import com.evvabex.activity.view.WebViewStyleEditTitle;
import com.evvabex.activity.utils.WebCacheManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import m4.DataCallback;
import m4.DictionaryClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import app.network.ApiUrls;
import app.network.ApiClient3;
import app.network.JsonUtils;

import app.core.AppInitializer;

/**
 * Works only inside an Activity: many handlers cast getContext() to Activity to start other
 * screens with request codes, and the host's onActivityResult is expected to call back into
 * methods such as applyStyleChange, refreshTranslateMode or onUserLoggedIn.
 */
public class WebTranslateLayout extends FrameLayout {
    /**
     * Public and not final because onRenderProcessGone swaps in a new TranslateWebView. Any code
     * that holds on to the old reference keeps pointing at a destroyed view.
     */
    public TranslateWebView webView;//webview
    /**
     * Reset to false at the start of every loadFavoriteState call, then set from the server reply
     * when it arrives. The translation menu gets a snapshot of this value when it is built.
     */
    public boolean favorited = false; // 用于记录网页是否是收藏状态
    /**
     * False when the URL is in the WebNoTrans table, when the page reports it needs no
     * translation, or when the user adds it from the menu. While false, switchTransMode always
     * sends mode 1, and read-mode lookups are skipped.
     */
    public boolean canTranslate = false;
    /**
     * Holds CSS colour strings produced by colorToCss. An empty string means no custom colour is
     * set.
     */
    private String targetTextColor = "";
    private String targetBgColor = "";
    private String targetFont = "";
    /**
     * Loaded from the "web_text_background_auto" preference, default true. It is pushed to the web
     * view at every page start.
     */
    private boolean targetBgAuto = true;
    /**
     * While true, swipes do not move the bottom bar, download progress is not shown, and a
     * finished offline save does not show its dialog.
     */
    private boolean styleEditing = false;
    private boolean autoReadMode;
    private boolean nightMode;
    private SimpleDraweeView aiModelIcon;
    private LinearLayout aiModelLayout;
    private boolean readMode;//true:当前是阅读模式
    /**
     * The "use once" style prompt. While non-null it takes precedence over the saved style in
     * getStyle, and it keeps the offline promotion banner hidden. It is cleared only by
     * clearTmpStyle.
     */
    private String tmpStyle;
    /**
     * Index into transModes (0, 1 or 2), persisted under "web_translation_type". The button icons
     * map 0 to bilingual, 1 to original and 2 to translation only.
     */
    private int translationType;
    /**
     * Advanced by the translate button and reduced modulo 3 before use, so it only needs to be in
     * range after switchTransMode resets it.
     */
    private int transModeIndex;

    private JSONObject dictNameJson;
    private DrawableTextView noTransText;
    private DrawableTextView glossaryButton;
    private DrawableTextView styleButton;
    private WebTmpStyleView tmpStyleView;
    private LinearLayout loadingLayout;
    private LinearLayout styleLoadingLayout;
    private SimpleDraweeView styleLoadingImage;
    private View loadingView;
    private LinearLayout promotionLayout;
    private View noTransLayout;
    private SimpleDraweeView glossaryIcon;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView voiceButton;
    private TextView titleText;
    private RelativeLayout titleBarLayout;
    private LinearLayout titleLayoutView;
    private DrawableTextView searchText;
    private View inputClear;
    private TextView inputAction;
    private TextView promotionClick;
    private ImageView refreshButton;
    private TextView bottomToast;
    private ViewGroup webLayout;
    private View moreButton;
    private WebViewStyleEditTitle styleEditTitle;

    private String currentUrl;
    private String siteName = "";
    /**
     * 0 means no parse is under way. Any positive progress flag is stored here. Once the value is
     * 2, onTranslateProgress ignores every later callback until resetPageState puts it back to 0.
     */
    private int translateProgressState;
    /**
     * Set when the bottom bar requests an ask before the page is parsed. The next completion or
     * failure in onTranslateProgress opens the ask panel and clears the flag.
     */
    private boolean askRequested;
    private boolean quoteEnabled;
    private TranslateState translateState;
    private WebTranslateMenu translationPanel;
    private WebBottomView bottomView;

    private ProgressBar progressBar;
    private LoginPromptPopup loginPopup;
    private SuggestionPopup suggestionPopup;
    private ImagePopup imagePopup;
    private Ao3GuidePopup ao3Popup;
    private NetworkErrorPopup networkErrorPopup = null;
    private FloatingPopup sharePopup;
    private FloatingPopup rocketPopup;
    private FloatingPopup editPopup;
    private VipGuideDialog vipDialog;
    private LoginGuidePopup loginGuidePopup;
    private WebDownloadProgressView downloadProgress;
    private WebLoginView loginView;
    private WebExtraPanel extraPanel;
    private EditText inputEdit;
    /**
     * 0 means the input is empty, 1 means it holds a URL, 2 means it holds a search query.
     * submitSearch and setWebUrl choose their branch from this value.
     */
    private int inputMode;
    /**
     * Holds the most recently clicked word. Dictionary replies for any other word are dropped.
     */
    private String lastWord;
    /**
     * Set true before an offline save (not in the code shown here) and cleared in
     * onOfflineSaveFinished. getWebDownloadingStatus reports LOADING while it is set.
     */
    boolean downloading;
    WebCacheManager webCache;
    /**
     * Set by loadOfflineWeb and consumed by the next onPageFinished, which shows the offline icon
     * and clears the flag.
     */
    private boolean offlineLoaded = false;
    private boolean overrideFlag = false;
    private View moreAlertView;
    private ImageView translateButton;
    private CustomInputView customInput;
    private ImageView offlineIcon;
    private WebTranslationEditingView translationEditingView;
    private WebTranslationListener listener = null;
    /**
     * Minimum vertical travel, in pixels, before onSwipe moves the bottom bar. It is 1 dp.
     */
    private int scaledTouchSlop;
    String userId = "";
    private String pageSource = "";
    private String pageTitle = "";
    /**
     * switchTransMode passes the element at the chosen index to the page's switchTransMode script.
     * Index 1 is used whenever canTranslate is false.
     */
    private final String[] transModes = {"b", "s", "t"};
    private boolean readModeLoaded = false;
    /**
     * Per-instance guards that sit next to the persisted EvvaBex flags. Each guide pop-up is
     * attempted at most once per layout, even if the persisted flag is reset.
     */
    private boolean imageShown = false;
    private boolean ao3Shown = false;
    private boolean imageDetailShown = false;

    /**
     * Inflation constructor, used when the layout is declared in XML.
     */
    public WebTranslateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Called before initView inflates the web view, because the whole-document drawing
            // setting must be in place before any WebView is created.
            WebView.enableSlowWholeDocumentDraw();
            scaledTouchSlop = DensityUtils.dp(context, 1.0f);
            // Created before initView because initDownloadContainer, which initView calls,
            // attaches the download container to this cache.
            webCache = new WebCacheManager(context);
            // initView must run first because bindListeners attaches handlers to views that
            // initView looks up. Any Throwable from either call is only logged, so fields after
            // the failing step stay null.
            this.initView(context, attrs);
            this.bindListeners();
        } catch (Throwable e) {
          Logger.d(e.getMessage());
        }
    }

    /**
     * Asks the backend whether currentUrl is a favourite for userId. It is skipped in read mode,
     * where favorited keeps its last value.
     */
    private void loadFavoriteState() {
        if (!readMode) {
            favorited = false;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", currentUrl);
                jsonObject.put("user_id", userId);
            } catch (JSONException e) {

                e.printStackTrace();
            }
            // The reply's "favorite" string counts as a favourite only when it is non-empty and
            // not the literal text "null". For example, {"favorite":"null"} gives false, and
            // {"favorite":"12"} gives true.
            ApiClient3.post(UrlManager.Companion.getInstance().getBaseUrl() + "/page/favorite/search", jsonObject, new ApiClient3.ResultCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    super.onSuccess(jsonObject);
                    try {
                        String faved = jsonObject.getString("favorite");
                        favorited = !TextUtils.isEmpty(faved) && !TextUtils.equals(faved, "null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Looks up urlName (the URL without its scheme) in the local WebNoTrans table. No row means
     * the page is translatable and the saved mode is restored. A row hides the translate and model
     * controls, shows the no-translate notice and forces original-only mode.
     */
    private void updateNoTransState(String urlName) {
        List<WebNoTrans> mWebNoTransList = DataSupport.where("url = ?", urlName).find(WebNoTrans.class, false);
        if (mWebNoTransList == null || mWebNoTransList.isEmpty() || mWebNoTransList.get(0) == null) {
            canTranslate = true;
            aiModelLayout.setVisibility(VISIBLE);
            translateButton.setVisibility(VISIBLE);
            noTransLayout.setVisibility(GONE);
            translateButton.setVisibility(VISIBLE);
            // Re-applies and re-persists the stored mode, so the page script receives it again
            // after the table check.
            switchTransMode(translationType);
        } else {
            canTranslate = false;
            translateButton.setVisibility(GONE);
            aiModelLayout.setVisibility(GONE);
            noTransLayout.setVisibility(VISIBLE);
            noTransText.setText(Html.fromHtml(getResources().getString(R.string.url_in_no_trans)));
            // switchTransMode also stores 1 as translationType and in preferences, so a later
            // translatable page opens in mode 1 until the user changes it.
            switchTransMode(1);
        }
    }

    /**
     * Decides how read mode is resolved. With autoReadMode off it goes straight to /page/read.
     * With it on, it first asks /page/read/priority whether the article view should be shown
     * immediately, and falls back to /page/read in every other case.
     */
    private void loadReadMode() {
        if (!canTranslate) return;
        if (!autoReadMode) {
            getReadModeUrl();
            return;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("url", currentUrl);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        ApiClient3.post(UrlManager.Companion.getInstance().getBaseUrl() + "/page/read/priority", jo, new ApiClient3.ResultCallback() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(String error, JSONObject meta) {
                super.onError(error);
                // A failure reply is acted on only if its "url" still equals currentUrl, so a late
                // failure for a page the user has already left does nothing.
                if (TextUtils.equals(currentUrl, JsonUtils.getJsonString(meta, "url"))) {
                    getReadModeUrl();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObj) {
                super.onSuccess(jsonObj);
                try {
                    // All three conditions must hold: the page is still translatable, the reply
                    // belongs to currentUrl, and "is_priority_show" is "1". Anything else drops to
                    // getReadModeUrl.
                    if (canTranslate && TextUtils.equals(currentUrl, JsonUtils.getJsonString(jsonObj, "url"))
                            && TextUtils.equals(jsonObj.getString("is_priority_show"), "1")) {
                        // The original URL is stored before currentUrl is overwritten with the
                        // article URL, so the menu can still offer the original page.
                        webView.setReadModeOriginalUrl(currentUrl);
                        currentUrl = JsonUtils.getJsonString(jsonObj, "article_url");
                        readMode = true;
                        // Re-runs the host extraction and no-translate check against the article
                        // URL, then reloads it. isBack is false, so reloadWeb does not call
                        // loadReadMode again and no request loop forms.
                        getAlgorithmMode();
                        reloadWeb(true, false);
                        return;
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
                getReadModeUrl();
            }
        });
    }

    /**
     * Reports an edited sentence back to the page script. The arguments map to JSON by position:
     * the first to "content", the second to "sentenceId" and the third to "key". "error" is always
     * false.
     */
    private void sendEditResult(String translatedText, String id, String originalText) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("key", originalText);
            jo.put("sentenceId", id);
            jo.put("content", translatedText);
            jo.put("error", false);
            webView.evaluateJavascript("window.trsEditTranslationCallback(" + jo.toString() + ")", null);
        } catch (JSONException e) {
            Logger.d(e.getMessage());
        }
    }


    /**
     * Lets the gesture helper see each touch first, for example a three-finger double tap.
     * Returning true from the touch listener stops the event reaching the web view. Otherwise the
     * result of this layout's own onTouchEvent decides.
     */
    private boolean handleTouch(GestureHelper gesture, View v, MotionEvent event) {
        if (gesture.handleTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }


    private void onRefreshClick(View v) {
        Tracker.onClick(v);
        reloadPage();
    }

    /**
     * Prefers a stored offline copy of currentUrl. It reads the HTML file and loads it with
     * currentUrl as the base URL so relative links still resolve, then returns true. With no
     * stored path, or an empty one, it returns false and the caller loads from the network.
     */
    private boolean loadOfflineWeb() {
        if (webCache != null) {
            String entryPath = webCache.getOfflinePath(currentUrl);
            if (entryPath != null && !entryPath.isEmpty()) {
                String html = FileUtils.readFile(new File(entryPath));
                // Set before the load starts so the coming onPageFinished knows this page came
                // from the offline copy. History is cleared here and again on finish.
                offlineLoaded = true;
                webView.clearHistory();
                Tracker.loadDataWithBaseURL(webView, currentUrl, html, null, "UTF-8", null);
                return true;
            }
        }
        return false;
    }

    /**
     * With a model selected, a non-VIP user whose free plus point allowance adds up to 0 sees the
     * model's lock icon. Everyone else sees its normal icon. For example, free 0 and points 3
     * shows the normal icon. Both branches push the model value and its tag-retention flag to the
     * web view.
     */
    private void updateAiModelIcon() {
        if (SettingsStore.INSTANCE.get().getAiModel() != null) {
            if (!UserManager.getInstance().isVip() && (EvvaBex.getInstance().getFreeTranslateRemain() + EvvaBex.getInstance().getPointWebRemain() == 0)) {
                {
                    Logger.d("setAiModelBt lockIcon is vip" + UserManager.getInstance().isVip() + "Remain" + (EvvaBex.getInstance().getFreeTranslateRemain() + EvvaBex.getInstance().getPointWebRemain()));
                    aiModelIcon.setImageURI(SettingsStore.INSTANCE.get().getAiModel().getLockIcon());
                    webView.setAlgorithmMode(SettingsStore.INSTANCE.get().getAiModel().getValue());
                    webView.setRetainTag(SettingsStore.INSTANCE.get().getAiModel().getSaveTagInParser());
                }
            } else {

                aiModelIcon.setImageURI(SettingsStore.INSTANCE.get().getAiModel().getModelIcon());
                webView.setAlgorithmMode(SettingsStore.INSTANCE.get().getAiModel().getValue());
                webView.setRetainTag(SettingsStore.INSTANCE.get().getAiModel().getSaveTagInParser());
            }
        }
    }

    /**
     * Attaches every click, text and style-editor handler. The web view callbacks live in
     * bindWebViewCallbacks so they can be rebound to a recreated web view without re-registering
     * the other views.
     */
    private void bindListeners() {
        titleLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
            }
        });

        bottomView.setOnEventListener(new WebBottomView.EventListener() {
            @Override
            public void onAction() {
                // Asking before a parse exists: the flag is recorded and the parse restarts from
                // state 0. onTranslateProgress then opens the ask panel when the parse ends.
                askRequested = true;
                translateProgressState = 0;
                webView.requestParse("1");
            }
        });
        bindWebViewCallbacks();
        tmpStyleView.setOnCancelClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    clearTmpStyle();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
        searchText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Clears the web view cache before the page-mark script runs.
                webView.clearCache(true);
                markPage();
            }
        });
        titleBarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Tapping the title opens the search screen, seeded with the current URL.
                WebSearchActivity.Companion.start(getContext(), "translateweb", currentUrl);
            }
        });

        inputClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                inputEdit.setText("");

            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text resets inputMode to 0 and dismisses suggestions. Otherwise the
                // action label follows whether the text looks like a URL.
                if (TextUtils.isEmpty(s)) {
                    inputClear.setVisibility(GONE);
                    inputAction.setVisibility(GONE);
                    inputMode = 0;
                    if (suggestionPopup != null) {
                        suggestionPopup.dismiss();
                    }
                } else {
                    inputClear.setVisibility(VISIBLE);
                    inputAction.setVisibility(VISIBLE);
                    if (SdkUtil.isURL(s.toString())) {
                        inputAction.setText(getResources().getString(R.string.enter));
                        inputMode = 1;
                    } else {
                        // The search label is set only when switching into mode 2, so typing more
                        // query characters does not reset the text each time.
                        if (inputMode != 2) {
                            inputMode = 2;
                            inputAction.setText(getResources().getString(R.string.search));
                        }

                    }
                    // Created on the first non-empty input and reused. The nightMode value at
                    // creation time is passed in.
                    if (suggestionPopup == null) {
                        suggestionPopup = new SuggestionPopup(getContext(), inputEdit, nightMode,
                                new SuggestionPopup.Listener() {
                                    @Override
                                    public void onFill(String titleStr) {
                                        inputEdit.setText(titleStr);
                                        inputEdit.setSelection(titleStr.length());
                                    }

                                    @Override
                                    public void onSubmit(String titleStr, String urlStr) {
                                        // Choosing a suggestion loads it with hide_link true, so
                                        // the old page is blanked first, and then closes the
                                        // search input.
                                        loadUrl(titleStr, urlStr, "", true);
                                        resetSearch();
                                    }

                                });
                    }
                    suggestionPopup.search(inputEdit.getText().toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action id 2 is EditorInfo.IME_ACTION_GO. Other keyboard actions are left to the
                // default handling.
                if (actionId == 2) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        inputAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                submitSearch();

            }
        });
        forwardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Clears translation state before moving forward, so the previous page's
                // translation is not shown over the next one.
                webView.resetTranslation();
                webView.goForward();

                setNavEnabled(false, false);

                resetTransMode();
                resetPageState();


                // The new URL is read only after 800 ms. Reading webView.getUrl() straight after
                // goForward would still return the old URL, and the lookups below key off
                // currentUrl.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentUrl = webView.getUrl();

                        getAlgorithmMode();
                        loadFavoriteState();
                        loadReadMode();
                        updateNavButtons();
                    }
                }, 800);
            }
        });

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);

                // navigateBack with true performs the navigation. updateNavButtons calls it with
                // false to query whether back is possible.
                webView.navigateBack(true, currentUrl);
            }
        });
        translateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Cycles through the three modes. For example, index 2 becomes 3, and 3 % 3
                // selects mode 0 (bilingual).
                transModeIndex++;
                switchTransMode(transModeIndex % 3);
            }
        });
        aiModelIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    // Opens the settings window on the model tab. The result comes back to the
                    // host activity under request code 2119, like the glossary and style buttons.
                    // Any exception, such as a non-Activity context, is swallowed.
                    Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                    intent.putExtra("type", CustomInputView.Type.AIMODEL);
                    intent.putExtra("url", currentUrl);
                    intent.putExtra("isFromWeb", true);
                    ((Activity) getContext()).startActivityForResult(intent, 2119);
                } catch (Exception e) {


                }
            }
        });
        glossaryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                    intent.putExtra("type", CustomInputView.Type.GLOSSARY);
                    intent.putExtra("url", currentUrl);
                    intent.putExtra("isFromWeb", true);
                    ((Activity) getContext()).startActivityForResult(intent, 2119);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
        glossaryIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                    intent.putExtra("type", CustomInputView.Type.GLOSSARY);
                    intent.putExtra("url", currentUrl);
                    intent.putExtra("isFromWeb", true);
                    ((Activity) getContext()).startActivityForResult(intent, 2119);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
        styleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                    // An official saved style opens the public style tab. No style, or a custom
                    // one, opens the personal style tab.
                    if (SettingsStore.INSTANCE.get().getStyle() != null && SettingsStore.INSTANCE.get().getStyle().isOfficial()) {
                        intent.putExtra("type", CustomInputView.Type.PUBLIC_STYLE);
                    } else {
                        intent.putExtra("type", CustomInputView.Type.STYLE);
                    }
                    intent.putExtra("url", currentUrl);
                    intent.putExtra("isFromWeb", true);
                    ((Activity) getContext()).startActivityForResult(intent, 2119);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        });
        moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                showTranslationMenu();
            }
        });
        noTransText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Only reacts while the page is not translatable. A Chinese page with no Chinese
                // setting opens the menu at that setting; every other case opens the no-translate
                // list screen with request code 2116.
                if (!canTranslate) {
                    if (TextUtils.isEmpty(webView.getZhTrans()) && TextUtils.equals("zh", webView.getWebLanguage())) {
                        showTranslationMenu().showZhTransSetting();
                    } else {
                        Activity activity = (Activity) getContext();
                        Intent intent = new Intent(activity, WebNoTransActivity.class);
                        activity.startActivityForResult(intent, 2116);
                    }
                }

            }
        });
        promotionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Marks the offline guide as shown before opening the menu, so
                // checkOfflinePromotion will not show the banner again.
                EvvaBex.getInstance().setShowOfflineWeb(true);
                promotionLayout.setVisibility(GONE);
                showTranslationMenu();

            }
        });
        promotionClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                EvvaBex.getInstance().setShowOfflineWeb(true);
                promotionLayout.setVisibility(GONE);
                showTranslationMenu();
            }
        });


        styleEditTitle.setOnStyleEditListener(new WebViewStyleEditTitle.EditListener() {
            @Override
            public void onEdit() {
                // onEdit on the title bar leaves style editing. setStyleEditMode re-applies an
                // official style on the way out.
                setStyleEditMode(false);

            }

            @Override
            public void onModelSelect() {
                Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                intent.putExtra("type", CustomInputView.Type.AIMODEL);
                intent.putExtra("isFromWeb", true);
                intent.putExtra("showNew", false);
                intent.putExtra("url", currentUrl);
                ((Activity) getContext()).startActivityForResult(intent, 2119);
            }

            @Override
            public void onRefresh() {
                reloadPage();
            }
        });
        customInput.setEditTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Tracker.onFocusChange(v, hasFocus);
                if (hasFocus) {
                    // If the current model does not support styles (styleEnable is not 1), focus
                    // is taken back and the model picker opens instead of letting the user type.
                    if (SettingsStore.INSTANCE.get().getAiModel() != null && SettingsStore.INSTANCE.get().getAiModel().getStyleEnable() != 1) {
                        customInput.setEditTextFocus(false);
                        Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                        intent.putExtra("type", CustomInputView.Type.AIMODEL);
                        intent.putExtra("isFromWeb", true);
                        intent.putExtra("url", currentUrl);
                        intent.putExtra("showNew", false);
                        ((Activity) getContext()).startActivityForResult(intent, 2119);
                    }
                }

            }
        });
        customInput.setOnStyleEditListener(new CustomInputView.StyleListener() {
            @Override
            public void onStyleSelect(CustomInputView.Type type) {
                Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                intent.putExtra("type", type);
                intent.putExtra("isFromWeb", true);
                intent.putExtra("url", currentUrl);
                intent.putExtra("showNew", false);
                ((Activity) getContext()).startActivityForResult(intent, 2119);

            }

            @Override
            public void onGiveUp() {
                // Stays in editing mode but drops the trial prompt. Precedence is the saved
                // style's prompt, then tmpStyle, then no style, followed by a retranslation.
                DataTrackingUtil.trackSimpleEvent("click_giveup_translation_style_btn");
                setStyleEditMode(true);
                if (SettingsStore.INSTANCE.get().getStyle() != null) {
                    webView.setStyle(SettingsStore.INSTANCE.get().getStyle().getSystem_prompt());
                } else if (tmpStyle != null) {
                    webView.setStyle(tmpStyle);
                } else {
                    webView.setStyle(null);
                }
                webView.retranslate();

            }

            @Override
            public void onConfirmStyle() {
                // Prompts longer than 50 characters are rejected with a toast and nothing is sent.
                // Shorter ones are logged for tracking and then applied by submitStyle.
                if (customInput.getEditText() != null && customInput.getEditText().length() > 50) {
                    ToastUtils.show(getContext(), getResources().getString(R.string.style_prompt_limit));
                } else {
                    try {
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("prompt", customInput.getEditText().trim());
                        eventJson.put("type", "web");
                        eventJson.put("url", currentUrl);
                        eventJson.put("user_id", UserManager.getInstance().getUserId());
                        DataTrackingUtil.trackEventObject("debug_translation_style", eventJson);
                    } catch (JSONException e) {
                        Logger.d(e.getMessage());
                    }
                    submitStyle();
                }
            }

            @Override
            public void onUseOnce() {
                // "Use once" keeps the prompt only in tmpStyle and on the web view. It is never
                // saved to SettingsStore, and it stays until clearTmpStyle runs.
                DataTrackingUtil.trackSimpleEvent("click_use_once_translation_style_btn");
                webView.setStyle(customInput.getEditText());
                tmpStyleView.setStyleText(customInput.getEditText());
                tmpStyle = customInput.getEditText();
                setStyleEditMode(false);
            }

            @Override
            public void onRetry() {
                DataTrackingUtil.trackSimpleEvent("click_retry_translation_style_btn");
                // Restores the editable state of the input, then re-applies a style. The order
                // differs from onGiveUp: here tmpStyle comes first, then only a non-official saved
                // style, else none.
                customInput.setEditTranslateStyleContainerVisibility(false);
                customInput.setFocusBg(true);
                customInput.setTranslateSetContainerVisibility(true);
                customInput.setEditTranslateNullStyleContainerVisibility(false);
                customInput.setStyleButVisibility(true);
                customInput.setEditTextEnabled(true);
                if (tmpStyle != null) {
                    webView.setStyle(tmpStyle);
                } else {
                    if (SettingsStore.INSTANCE.get().getStyle() != null && !SettingsStore.INSTANCE.get().getStyle().isOfficial()) {
                        webView.setStyle(SettingsStore.INSTANCE.get().getStyle().getSystem_prompt());
                    } else {
                        webView.setStyle(null);
                    }
                }
                webView.retranslate();

            }

            @Override
            public void onSave() {
                Intent intent = new Intent(getContext(), CreateStyleActivity.class);
                intent.putExtra("prompt", customInput.getEditText());
                intent.putExtra("formWeb", true);
                ((Activity) getContext()).startActivityForResult(intent, 2119);
                DataTrackingUtil.trackSimpleEvent("click_save_translation_style_btn");
            }

            @Override
            public void onUpdate() {
                try {
                    DataTrackingUtil.trackSimpleEvent("click_update_translation_style_btn");
                    // The trial style is dropped first. The edited prompt is then written into the
                    // saved style object before it is passed to the editor screen. With no saved
                    // style, a null "style" extra is sent.
                    clearTmpStyle();
                    Intent intent = new Intent(getContext(), CreateStyleActivity.class);
                    TranslationStyleModel editStyle = SettingsStore.INSTANCE.get().getStyle();
                    if (editStyle != null) {
                        editStyle.setSystem_prompt(customInput.getEditText());
                    }

                    intent.putExtra("style", editStyle);
                    intent.putExtra("formWeb", true);
                    ((Activity) getContext()).startActivityForResult(intent, 2119);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

            @Override
            public void onDismiss() {

            }
        });
        customInput.setEditTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                String trimmedInput = input.trim();

                // Leading or trailing spaces are removed while typing. The watcher is detached
                // during setEditText so this callback does not re-enter itself. For example, "
                // abc" becomes "abc" with the cursor at 3.
                if (!input.equals(trimmedInput)) {
                    customInput.removeEditTextWatcher(this);
                    customInput.setEditText(trimmedInput);
                    customInput.setSelection(trimmedInput.length());
                    customInput.setEditTextWatcher(this);
                }

                if (s.length() > 0) {
                    customInput.setEditTextHint("");
                } else {
                    customInput.setEditTextHint(getContext().getResources().getString(R.string.edit_style_hint));
                }

                // The style button stays hidden for models without style support. Otherwise it
                // appears only once there is text.
                if (SettingsStore.INSTANCE.get().getAiModel() != null && SettingsStore.INSTANCE.get().getAiModel().getStyleEnable() != 1) {
                    customInput.setStyleButVisibility(false);
                } else {
                    customInput.setStyleButVisibility(!s.toString().isEmpty());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        refreshButton.setOnClickListener(v -> onRefreshClick(v));

    }

    /**
     * Fills the style editor from current settings: the language pair, the model icon, glossary
     * info (VIP only) and the saved custom prompt. An official saved style, or none, leaves the
     * prompt empty and shows the limit icon.
     */
    private void fillStyleInput() {
        try {
            customInput.setEditTextEnabled(true);
            customInput.setStyleButVisibility(true);
            customInput.setTranslateSetContainerVisibility(true);
            customInput.setEditTranslateStyleContainerVisibility(false);
            customInput.setEditTranslateNullStyleContainerVisibility(false);
            customInput.setEditTextHint(getContext().getString(R.string.edit_style_hint));
            customInput.setLanguages(LanguageHelper.INSTANCE.get().getSource().getLanguage_name(), LanguageHelper.INSTANCE.get().getTarget().getLanguage_name());
            if (SettingsStore.INSTANCE.get().getAiModel() != null) {
                customInput.setModelIcon(SettingsStore.INSTANCE.get().getAiModel().getModelIcon());
            }
            if (UserManager.getInstance().isVip()) {
                String glossaryIcon = SettingsStore.INSTANCE.get().getGlossary() != null ? SettingsStore.INSTANCE.get().getGlossary().getIcon() : "";
                // Only the first character of the second glossary's name is shown. If neither
                // glossary yields an icon or a name, the limit icon is shown.
                String glossaryName = SettingsStore.INSTANCE.get().getSecondGlossary() != null ? SettingsStore.INSTANCE.get().getSecondGlossary().getName().substring(0, 1) : "";
                if (TextUtils.isEmpty(glossaryIcon) && TextUtils.isEmpty(glossaryName))
                    customInput.setGlossaryInfo(null, null, R.drawable.icon_setting_limit_glossary, true);
                else
                    customInput.setGlossaryInfo(glossaryIcon, glossaryName, null, true);
            } else {
                customInput.setGlossaryInfo(null, null, R.drawable.icon_setting_limit_glossary, true);
            }
            if (SettingsStore.INSTANCE.get().getStyle() == null || SettingsStore.INSTANCE.get().getStyle().isOfficial()) {
                customInput.setStyleInfo(R.drawable.icon_setting_limit_style, null, null, true);
                customInput.setEditText("");
            } else {
                customInput.setStyleInfo(null, SettingsStore.INSTANCE.get().getStyle().getEmoji(), SettingsStore.INSTANCE.get().getStyle().getName(), true);
                if (SettingsStore.INSTANCE.get().getStyle() != null)
                    customInput.setEditText((String) ObjectUtils.defaultIfNull(SettingsStore.INSTANCE.get().getStyle().getSystem_prompt(), ""));
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Installs the event listener, WebChromeClient and WebViewClient on whatever webView currently
     * holds. It must run again for every newly created TranslateWebView.
     */
    private void bindWebViewCallbacks() {
        webView.setOnEventListener(new TranslateWebView.EventListener() {
            @Override
            public void onModelCheck() {
                // When the selected model value equals the fixed string checked here and the
                // premium allowance is 0, a banner offers either the VIP centre or continuing with
                // a reload. The model icon is refreshed in every case.
                if (SettingsStore.INSTANCE.get().getAiModel() != null && TextUtils.equals(SettingsStore.INSTANCE.get().getAiModel().getValue(), "deepseek_v3")
                        && EvvaBex.getInstance().getPremiumModelTranslateRemain() == 0) {
                    new DeepseekBannerPopup((Activity) getContext(), new DeepseekBannerPopup.Listener() {
                        @Override
                        public void onVipCenter() {
                            JSONObject eventParams = new JSONObject();
                            try {

                                eventParams.put("from", "popwindow");

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                            DataTrackingUtil.trackEventObject("click_web_deepseek_banner_to_vipcenter", eventParams);
                            Intent intent = new Intent(getContext(), VIPCenterActivity.class);
                            intent.putExtra("isShowSvip", true);
                            ((Activity) getContext()).startActivityForResult(intent, 2118);
                        }

                        @Override
                        public void onContinue() {
                            showToast(getResources().getString(R.string.deepseek_remain_zero));
                            reloadWeb(true, false);
                            updateAiModelIcon();
                            DataTrackingUtil.trackSimpleEvent("continue_use_lingocloud_v4");
                        }
                    }).show();
                }
                updateAiModelIcon();
            }

            @Override
            public void onTextSelected(String query) {
                if (query != null) {
                    try {
                        // Only constructs the pop-up over this layout. The instance is not kept
                        // here.
                        new TextSelectPopup(getContext(), WebTranslateLayout.this, query);
                    } catch (Exception e) {
                        Logger.d(e.getMessage());
                    }
                }
            }

            @Override
            public void onTransModeChanged() {
                // Re-syncs the button icon and cycle index with translationType after the page
                // reports a mode change.
                if (translationType == 0) {
                    transModeIndex = 0;
                    translateButton.setImageResource(R.drawable.web_show_bilingual);
                } else if (translationType == 1) {
                    transModeIndex = 1;
                    translateButton.setImageResource(R.drawable.web_show_original);
                } else {
                    transModeIndex = 2;
                    translateButton.setImageResource(R.drawable.web_show_trs);
                }
            }

            @Override
            public void onTranslateProgress(int flag, int progress, boolean needHide) {
                // Implements the parse-progress state machine. For example, flag 1 with progress
                // 40 stores state 1, shows 40% and sets LOADING. Flag 2 stores 2 and completes.
                // Flag -1 resets to 0 and offers a retry. After state 2, every later call returns
                // here until resetPageState.
                if (translateProgressState == 2) return;

                if (flag > 0) {
                    translateProgressState = flag;
                }
                if (flag == -1) {
                    translateProgressState = 0;
                    translateState = TranslateState.AVAILABLE;
                    // The retry tip restarts parsing with "0" and marks the state LOADING without
                    // waiting for a callback.
                    bottomView.showTip(getContext().getString(R.string.web_parsing_failed_click_retry), R.drawable.refresh_white, true, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.onClick(v);
                            translateState = TranslateState.LOADING;
                            webView.requestParse("0");
                            bottomView.resetTip();
                        }
                    });
                    // A failed parse still opens the pending ask panel, so an ask requested
                    // earlier is not silently lost.
                    if (askRequested) {
                        bottomView.openAskPanel();
                        askRequested = false;
                    }
                } else if (flag == 2) {
                    translateState = TranslateState.LOAD_COMPLETE;
                    if (askRequested) {
                        bottomView.openAskPanel();
                        askRequested = false;
                    } else {
                        bottomView.onTranslateComplete(needHide);
                    }
                } else {
                    // Flag 0, or a negative flag other than -1, leaves translateProgressState
                    // unchanged and only moves the bar.
                    bottomView.setTranslateProgress(progress);
                    translateState = TranslateState.LOADING;
                }
            }

            @Override
            public void onEditSuccess(String title, String content) {
                // Shows at most one share pop-up at a time. It is posted so the view work runs on
                // the UI thread after this callback returns.
                if (!(sharePopup != null && sharePopup.isShowing())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            View popView = LayoutInflater.from(getContext()).inflate(R.layout.web_translate_edit_success_popup, null);
                            TextView toast = popView.findViewById(R.id.toast_tv);
                            toast.setText(Html.fromHtml(title + "<font color='#F0E325'>" + content + "</font>"));
                            popView.findViewById(R.id.share).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Tracker.onClick(v);
                                    ShareUtils.shareText(getContext(), "我参与翻译了文章《" + pageTitle + "》，快来为我打call！",
                                            StatusBarUtils.captureWebView((Activity) getContext(), webView), userId);
                                    sharePopup.dismiss();
                                }
                            });

                            LayoutParams params = new LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            params.bottomMargin = DensityUtils.dp(getContext(), 55.0f);
                            params.gravity = Gravity.CENTER | Gravity.BOTTOM;
                            sharePopup = new FloatingPopup().showAt(WebTranslateLayout.this, popView, params).setAnimation(R.anim.note_bottom_show, FloatingPopup.AnimType.defaultAnim());
                        }
                    });

                }

            }

            @Override
            public void onLoginGuide(final String content) {
                // Skipped while a login guide is already showing. Confirming treats the user as
                // logged in, which reloads the page.
                if (loginGuidePopup == null || !loginGuidePopup.isShowing()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            loginGuidePopup = new LoginGuidePopup(getContext(), WebTranslateLayout.this, content, new LoginGuidePopup.Listener() {
                                @Override
                                public void onConfirm() {
                                    onUserLoggedIn(UserManager.getInstance().getUserInfo());
                                }
                            });
                        }
                    });

                }
            }

            @Override
            public void onHideLoading() {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onQuote(String content) {
                // Quoting needs quoteEnabled, which onQuoteEnabledChanged sets. Without it, a
                // not-member pop-up is shown instead.
                if (quoteEnabled) {
                    bottomView.setQuote(content);
                    sendQuote();
                } else {
                    new NotMemberPopup(getContext());
                }
            }


            @Override
            public void onWordSelected(final String content) {
                bottomView.askAbout(content, currentUrl);
            }

            // Applies the same hiding as the table branch of updateNoTransState, with a different
            // notice. Nothing is written to the WebNoTrans table here.
            @Override
            public void onNoTransDetected() {
                canTranslate = false;
                translateButton.setVisibility(GONE);
                aiModelLayout.setVisibility(GONE);
                noTransLayout.setVisibility(VISIBLE);
                noTransText.setText(Html.fromHtml(getResources().getString(R.string.url_zh_no_trans)));
                switchTransMode(1);
            }

            @Override
            public void onShowLoginGuide(String title, String subTitle) {
                showLoginGuide(title, subTitle);
            }


            @Override
            public void onSearch(String query) {
                // The query is appended to ApiUrls.SEARCH_PREFIX and used as both the title and
                // the URL.
                loadUrl(ApiUrls.SEARCH_PREFIX + query, ApiUrls.SEARCH_PREFIX + query, "", true);
            }


            @Override
            public void onRocketShow(String num, String coin) {
                // Ignored while a rocket pop-up is still showing or the view has no context.
                if (rocketPopup != null && rocketPopup.isShowing())
                    return;

                if (getContext() == null) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        rocketPopup = new FloatingPopup().showWithIcon(WebTranslateLayout.this, num + "<font color='#00BD58'>" + coin + "</font>", R.drawable.rocket, Gravity.CENTER | Gravity.BOTTOM, DensityUtils.dp(getContext(), 55.0f), R.anim.note_bottom_show);
                        // Counts rewarded translations for non-VIP users until the limit is
                        // reached, and shows the reward pop-up on the exact step that reaches it.
                        // For example, with limit 3, going from 2 to 3 shows it, and later calls
                        // stop counting. The count is stored per user key.
                        if (!UserManager.getInstance().isVip() && AppInitializer.webTransTimes < AppInitializer.webTransLimit) {
                            AppInitializer.webTransTimes++;
                            if (AppInitializer.webTransTimes == AppInitializer.webTransLimit) {
                                new RewardPopup((Activity) getContext(), new RewardPopup.Listener() {

                                });
                            }
                            PreferenceHelper.put(getContext(), UserManager.getInstance().getUserKey(getContext()) + "webTransTimes", AppInitializer.webTransTimes);
                        }
                    }
                });

            }

            @Override
            public void onUrlChanged(String url) {
                // currentUrl must be set before getAlgorithmMode, loadFavoriteState and
                // loadReadMode, because all three read it.
                resetPageState();
                currentUrl = url;
                getAlgorithmMode();

                setNavEnabled(false, false);
                loadFavoriteState();
                loadReadMode();
                resetTransMode();
            }


            @Override
            public void onEditTranslation(String text, String id) {
                if (editPopup != null)
                    editPopup.dismiss();
                // A null sentence id skips editing, but any open edit pop-up is still dismissed.
                if (id != null) {
                    translationEditingView.startEditing(text, id);
                }


            }

            @Override
            public void onQuoteEnabledChanged(boolean enabled) {
                quoteEnabled = enabled;
                // A disabled quote is split by membership, so onAsk shows the not-member pop-up
                // only to non-VIP users.
                if (enabled) {
                    setAvailable();
                } else {
                    if (UserManager.getInstance().isVip()) {
                        translateState = TranslateState.UNAVAILABLE;
                    } else {
                        translateState = TranslateState.NOT_MEMBER;
                    }
                }
            }


            @Override
            public void onStateChecked() {
                boolean oldNoTransState = canTranslate;
            }

            @Override
            public void onWordClicked(final String payload) {
                // payload is a JSON string. An empty or missing "word" does nothing.
                String word = JsonUtils.parseStringField(payload, "word");
                if (TextUtils.isEmpty(word)) {
                    return;
                }
                lastWord = word;
                if (TextUtils.equals("sentence", JsonUtils.parseStringField(payload, "type"))) {
                    // Sentence taps open the pop-up directly with no dictionary data and the fixed
                    // direction "en2zh". Single words go through an async lookup.
                    new DictionaryPopup(getContext(), WebTranslateLayout.this, payload, null, "en2zh", "");
                } else {
                    final String type = SdkUtil.getTransType(lastWord);
                    new DictionaryClient().lookup(lastWord, type, new DataCallback<DictBean>() {
                        @Override
                        public void onSuccess(DictBean dictBean) {
                            if (getContext() != null && dictBean != null && dictBean.getDictionary() != null && dictBean.getDictionary().getEntry() != null) {
                                // Guards against out-of-order replies. If the user taps "cat" and
                                // then "dog" before the first reply arrives, the "cat" result is
                                // dropped because lastWord is now "dog".
                                if (TextUtils.equals(word, lastWord)) {
                                    new DictionaryPopup(getContext(), WebTranslateLayout.this, payload, dictBean.getDictionary(), type, dictBean.getNew_word_id());
                                }
                            }
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                }


            }


            // Finger movement down by more than the slop hides a visible bar, and movement up
            // shows a hidden one. Nothing happens mid-animation or while editing styles. For
            // example, with a slop of 3, startY 100 and endY 140 hides the bar.
            @Override
            public void onSwipe(float startY, float endY) {
                if (styleEditing)
                    return;

                if (endY - startY > scaledTouchSlop && !(bottomView.isAnimating()) && bottomView.isBarVisible()) {
                    bottomView.animateBar(false);
                } else if ((startY - endY > scaledTouchSlop && !(bottomView.isAnimating())) && !bottomView.isBarVisible()) {
                    bottomView.animateBar(true);
                }

            }


        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Answers the request on the UI thread by granting every resource it
                        // lists.
                        request.grant(request.getResources());
                    }
                });
            }

            @Override
            public void onProgressChanged(final WebView view, int progress) {
                Tracker.onProgressChanged(this, view, progress);
                // The bar is shown for progress 1 to 97. Night mode is re-applied when the bar
                // first appears so its colours match.
                if (progress > 0 && progress < 98) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                        setNightMode(nightMode);
                    }

                }
                progressBar.setProgress(progress);
                // From 20%, the option UI is hidden unless translation has started, it is already
                // hidden, or the parse is loaded.
                if (progress >= 20  && !webView.isTranslateStarted()  && !webView.isOptionHidden() && !webView.isParseLoaded()) {
                    webView.hideOption();
                }
                // Each progress event at or above 80 schedules its own 300 ms task, so the title
                // and the listener can be updated several times per page. Empty and "about:blank"
                // titles are not shown.
                if (progress >= 80) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pageTitle = view.getTitle();
                                listener.onPageLoaded(pageTitle, webView.getUrl());
                                if (!TextUtils.isEmpty(pageTitle)&&!TextUtils.equals(pageTitle, "about:blank")) {
                                    titleText.setText(pageTitle);
                                    loadingView.setVisibility(View.GONE);
                                    updateNavButtons();
                                }
                            }catch (Exception e){
                                Logger.d(e.getMessage());
                            }

                        }
                    }, 300);//延迟执行
                }
                if (progress >= 98) {
                    progressBar.setVisibility(View.GONE);
                }
                String url = view.getUrl();
                if (url != null && !TextUtils.isEmpty(url)) {
                    // Adopts a URL the web view reached without going through the paths above, as
                    // long as it differs from both currentUrl and the read-mode URL and contains
                    // one of the listed scheme markers. reloadWeb(false, …) does not start a
                    // network load; the web view is already loading.
                    if (!TextUtils.equals(currentUrl, url) && !TextUtils.equals(webView.getReadModeUrl(), url) &&
                            (url.contains("http:") || url.contains("https:") || url.contains("fttp"))) {
                        currentUrl = url;
                        getAlgorithmMode();
                        setNavEnabled(false, false);
                        IntentUtils.clearWebState(getContext());
                        WebView.HitTestResult result = view.getHitTestResult();
                        // The second argument is true only when the hit test reports a known
                        // target type. In reloadWeb that is what triggers loadReadMode.
                        reloadWeb(false, (result == null || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) ? false : true);
                        switchTransMode(translationType);
                    }
                }

                // Both guide checks run on every progress event. Their flags keep each pop-up to
                // one showing.
                showPixivGuide(url);

                showAo3Guide(url);
                super.onProgressChanged(view, progress);
            }


        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Consumes the offline marker set by loadOfflineWeb. Only network pages go on to
                // check for story updates.
                if (offlineLoaded) {
                    offlineIcon.setVisibility(View.VISIBLE);
                    offlineLoaded = false;
                    webView.clearHistory();
                } else {
                    offlineIcon.setVisibility(View.GONE);
                    loadPageCache();
                }
                if (pendingRunnable != null) {
                    handler.removeCallbacks(pendingRunnable);
                }
                progressBar.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(view.getTitle()) && !TextUtils.equals(view.getTitle(), "about:blank")) {
                    pageTitle = webView.getTitle();
                    titleText.setText(pageTitle);
                }
                // The listener is told on every finish, even when the title is blank.
                listener.onPageLoaded(pageTitle, url);
                DataTrackingUtil.trackSimpleEvent("onPageFinished_loadTranslationJs");
                Logger.d("webview :" + url);
                Logger.d("UserAgent", "UserAgent: " + webView.getSettings().getUserAgentString());
                // Translation starts only after the page finishes, so the injected scripts find
                // the DOM in place.
                onLoadTranslate();
                if (styleEditTitle != null && styleEditTitle.getVisibility() == View.VISIBLE) {
                    // The offline promotion is considered only while the style edit title bar is
                    // visible.
                    checkOfflinePromotion();
                }
                updateNavButtons();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Pushed at every page start so the new document uses the current automatic
                // background setting.
                webView.setTargetBgColorAuto(targetBgAuto);
                webView.evaluateJavascript("window.localStorage.setItem('" + "accepted_tos" + "','" + "20241119" + "');", null);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
                // Every certificate error cancels the request, so no page with an SSL error is
                // shown.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only errors for the main URL count. Subresource failures are ignored. An offline
                // copy, if one exists, replaces the error pop-up.
                if (!TextUtils.equals(request.getUrl().toString(), currentUrl))
                    return;
                if (loadOfflineWeb()) {
                    return;
                }

                String description = "";
                if (error != null) {
                    CharSequence desc = error.getDescription();
                    if (desc != null) {
                        description = desc.toString();
                    }
                    Logger.d("WebView error: code=" + error.getErrorCode() + ", desc=" + description);
                }
                int errorType = NetworkErrorPopup.ErrorType.classify(description);
                // Created once and reused. Its callbacks read currentUrl when clicked, not when
                // the pop-up was created.
                if (networkErrorPopup == null) {
                    networkErrorPopup = new NetworkErrorPopup(getContext(), new NetworkErrorPopup.Listener() {
                        @Override
                        public void onSearch() {
                            try {
                                String replace = currentUrl.replace("http://", "").replace("https://", "");
                                loadUrl(ApiUrls.SEARCH_PREFIX + replace, ApiUrls.SEARCH_PREFIX + replace, "", false);
                                DataTrackingUtil.trackEvent("click_search_website", "url", replace);
                            } catch (Exception e) {
                                Logger.d(e.getMessage());
                            }
                        }

                        @Override
                        public void onUseHttps() {
                            try {
                                // Retries the same address with https. An empty title makes
                                // loadUrl show the default title.
                                String replace = currentUrl.replace("http://", "https://");
                                loadUrl("", replace, "", false);
                                DataTrackingUtil.trackEvent("click_use_https_protocal", "url", replace.replace("https://", ""));
                            } catch (Exception e) {
                                Logger.d(e.getMessage());
                            }
                        }

                        @Override
                        public void refresh() {
                            reloadWeb(true, false);
                        }
                    });
                }

                networkErrorPopup.show(currentUrl, errorType, description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links without an http, https or "fttp" marker are parsed as intent URIs. The
                // component and selector are cleared and the BROWSABLE category is added, so only
                // the intent's action and data choose the target app. These links are always
                // consumed.
                if (!url.contains("http:") && !url.contains("https:") && !url.contains("fttp")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        ((Activity) getContext()).startActivityForResult(intent, 111);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Web links update state first and return false, so the web view performs the load
                // itself. reloadWeb(false, …) only tries the offline copy and refreshes the
                // lookups.
                currentUrl = url;
                getAlgorithmMode();
                setNavEnabled(false, false);
                IntentUtils.clearWebState(getContext());
                WebView.HitTestResult result = view.getHitTestResult();
                resetPageState();
                reloadWeb(false, (result == null || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) ? false : true);
                return false;
            }

            @Override
            public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
                // The render-process callback exists only from API 26. Returning true tells the
                // framework the app has handled the loss rather than letting it crash.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        if (view != webView) {
                            return true;
                        }

                        // Captured before posting, because the recovery reloads this URL even if
                        // currentUrl changes in between.
                        final String url = currentUrl;
                        if (detail.didCrash()) {
                            DataTrackingUtil.trackEvent("onRenderProcessGone_crash", "url", url);
                        } else {
                            DataTrackingUtil.trackEvent("onRenderProcessGone_killed", "url", url);
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 尝试重新创建 WebView
                                    ViewGroup parent = (ViewGroup) view.getParent();
                                    if (parent == null) {
                                        Logger.d("WebView parent is null, cannot recover");
                                        return;
                                    }

                                    // 记录 WebView 的层级位置
                                    int index = parent.indexOfChild(view);
                                    ViewGroup.LayoutParams params = view.getLayoutParams();

                                    // 移除旧的 WebView
                                    parent.removeView(view);

                                    // 清理旧的 WebView
                                    try {
                                        view.stopLoading();
                                        view.onPause();
                                        view.clearHistory();
                                        view.removeAllViews();
                                        view.destroy();
                                    } catch (Exception ignored) {
                                    }

                                    // 创建新的 WebView
                                    webView = new TranslateWebView(getContext());
                                    if (params != null) {
                                        webView.setLayoutParams(params);
                                    } else {
                                        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
                                        webView.setLayoutParams(newParams);
                                    }

                                    // 重新设置 WebView 客户端
                                    bindWebViewCallbacks();

                                    // 添加新的 WebView 到父布局
                                    parent.addView(webView, index);

                                    // 重新加载当前页面
                                    currentUrl = url;
                                    reloadWeb(true, false);

                                    Logger.d("WebView recovered after render process gone");
                                } catch (Exception e) {
                                    Logger.d("Failed to recreate WebView: " + e.getMessage());
                                    // If recovery fails, the hosting activity is finished rather
                                    // than leaving a dead web view on screen.
                                    if (getContext() != null && getContext() instanceof Activity) {
                                        ((Activity) getContext()).finish();
                                    }
                                }
                            }
                        });
                    } catch (Throwable e) {
                        Logger.d(e.getMessage());
                    }
                }
                return true;
            }
        });
    }
    /**
     * Shows the bottom text for 2 seconds. Overlapping calls each schedule their own hide.
     */
    private void showToast(String toast) {
        bottomToast.setText(toast);
        bottomToast.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                bottomToast.setVisibility(View.GONE);
            }
        }, 2000);

    }

    /**
     * uiHandler is bound to the constructing thread's looper. handler uses the main looper and is
     * the one stopCache clears; pendingRunnable is removed from it in onPageFinished.
     */
    private Handler uiHandler = new Handler();

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable = null;

    /**
     * Progress updates are dropped while the style editor covers the screen.
     */
    final void updateDownloadProgress(int finish, int total) {
        if (styleEditing) {
            return;
        }
        downloadProgress.updateProgress(finish, total);
    }

    /**
     * Requires VIP: a non-VIP user gets the upsell dialog, and no view or flag changes. Entering
     * shows the editor and disables saving until a prompt is submitted. Leaving restores the
     * bottom bar, download progress and the official style.
     */
    private void setStyleEditMode(boolean isStyleEditing) {
        if (checkMemberForStyle()) {
            bottomView.setVisibility(isStyleEditing ? GONE : VISIBLE);
            styleEditTitle.setVisibility(isStyleEditing ? VISIBLE : GONE);
            customInput.setVisibility(isStyleEditing ? VISIBLE : GONE);
            styleEditing = isStyleEditing;
            if (isStyleEditing) {
                hideDownloadProgress();
                customInput.setFocusBg(isStyleEditing);
                try {
                    JSONObject param = new JSONObject();
                    param.put("from", "web_translation");
                    DataTrackingUtil.trackEventObject("enter_debug_translation_style", param);
                } catch (JSONException e) {
                    Logger.d(e.getMessage());
                }
                hidePromotion();
                styleEditTitle.saveButton.setAlpha(0.4f);
                styleEditTitle.saveButton.setClickable(false);
                // A model without style support dims the page and shows the loading overlay, which
                // swallows taps through its empty click listener.
                if (SettingsStore.INSTANCE.get().getAiModel() != null && SettingsStore.INSTANCE.get().getAiModel().getStyleEnable() != 1) {
                    styleEditTitle.showModelLimit(SettingsStore.INSTANCE.get().getAiModel().getStyleEnable() == 1 ? false : true);
                    webView.setAlpha(0.4f);
                    loadingLayout.setVisibility(VISIBLE);
                } else {
                    styleEditTitle.showModelLimit(false);
                    webView.setAlpha(1);
                    loadingLayout.setVisibility(GONE);
                }
                fillStyleInput();
                // An official style is removed from the web view while editing, so the trial
                // prompt is the only style in effect. Leaving editing puts it back.
                if (SettingsStore.INSTANCE.get().getStyle() != null && SettingsStore.INSTANCE.get().getStyle().isOfficial()) {
                    webView.setStyle(null);
                }


            } else {
                if (downloading) {
                    downloadProgress.setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(GONE);
                webView.setAlpha(1);
                if (SettingsStore.INSTANCE.get().getStyle() != null && SettingsStore.INSTANCE.get().getStyle().isOfficial()) {
                    webView.setStyle(SettingsStore.INSTANCE.get().getStyle().getSystem_prompt());
                }
            }
        }
    }

    /**
     * Posted to the UI queue. The banner needs a logged-in user, an AO3 work URL per isWorkUrl
     * that is not currently downloading, and the offline guide not yet shown. The banner stays
     * hidden while a trial style is active, but the menu dot still appears.
     */
    private void checkOfflinePromotion() {
        //查询当前的网页是否在可下载列表里

        aiModelIcon.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(UserManager.getInstance().getUserKey(AppInitializer.getAppContext()))
                            && getWebDownloadingStatus() == WebTranslateMenu.DownloadStatus.AVAILABLE
                            && !EvvaBex.getInstance().isShowOfflineWeb()) {
                        if (tmpStyle == null) {
                            promotionLayout.setVisibility(View.VISIBLE);
                        }
                        moreAlertView.setVisibility(View.VISIBLE);
                        String text = "<u>" + getContext().getString(R.string.guide_card_try) + "</u>";
                        promotionClick.setText(Html.fromHtml(text));


                    }

                } catch (Exception e) {
                    Logger.d(e.getMessage());
                }
            }
        });

    }

    /**
     * Returns true for VIP users. Everyone else gets the VIP guide dialog and false.
     */
    private boolean checkMemberForStyle() {
        if (!UserManager.getInstance().isVip()) {
            vipDialog = new VipGuideDialog(getContext(), new VipGuideDialog.Listener() {
                @Override
                public void next() {
                    Intent intent = new Intent(getContext(), VIPCenterActivity.class);
                    intent.putExtra("isShowSvip", true);
                    getContext().startActivity(intent);

                }

                @Override
                public void close() {

                }
            });
            vipDialog.show();
            return false;
        }
        return true;
    }

    private void saveOffline() {


                // Saves currentUrl. Progress and the result are reported through the listener
                // built around this layout.
                webCache.saveOffline(getWebUrl(),new SaveOfflineListener(this));

    }



    /**
     * Runs only for a logged-in user, on a URL matched by isAo3Url or on a blank page loaded from
     * an offline copy. Both flags are set before the pop-up check, so if the pop-up is already
     * showing, the guide is skipped for good.
     */
    private void showAo3Guide(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) {
            return;
        }
        if (UserManager.getInstance().getUserId().isEmpty()) {
            return;
        }
        if ((SiteRules.INSTANCE.isAo3Url(urlStr) || ("about:blank".equals(urlStr) && offlineLoaded)) && !EvvaBex.getInstance().isShowWebAo3() && !ao3Shown) {
            EvvaBex.getInstance().setShowWebAo3(true);
            ao3Shown = true;
            Logger.d("showWebViewAo3TranslateWindow" + urlStr);
            if (ao3Popup != null && (!ao3Popup.isShowing())) {
                ao3Popup.show(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        Intent intent = new Intent(getContext(), TranslationSettingWindow.class);
                        intent.putExtra("type", CustomInputView.Type.GLOSSARY);
                        intent.putExtra("isFromWeb", true);
                        intent.putExtra("url", urlStr);
                        intent.putExtra("showNew", false);
                        ((Activity) getContext()).startActivityForResult(intent, 2119);
                    }
                });
            }
        }
    }

    private void showPixivGuide(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) {
            return;
        }
        if (UserManager.getInstance().getUserId().isEmpty()) {
            return;
        }
        // matches() requires the whole URL to fit the pattern. Artwork paths use type 2, and every
        // other path under the prefix uses type 1. Each type has its own persisted and
        // per-instance flag.
        if (urlStr.matches("https://www.pixiv.net/\\S*")) {
            int type = 1;
            if (urlStr.matches("https://www.pixiv.net/artworks/\\S*")) {
                type = 2;
            }
            if (type == 1) {
                if (!EvvaBex.getInstance().isShowWebImage() && !imageShown) {
                    EvvaBex.getInstance().setShowWebImage(true);
                    imageShown = true;
                    Logger.d("showWebViewImageTranslateWindow" + urlStr);

                    if (imagePopup != null && (!imagePopup.isShowing())) {
                        imagePopup.show(type);
                    }
                }
            } else if (type == 2) {
                if (!EvvaBex.getInstance().isShowWebImageDetail() && !imageDetailShown) {
                    EvvaBex.getInstance().setShowWebImageDetail(true);
                    Logger.d("showWebViewImageDetailTranslateWindow" + urlStr);
                    imageDetailShown = true;
                    if (imagePopup != null && (!imagePopup.isShowing())) {
                        imagePopup.show(type);
                    }
                }
            }


        }
    }


    /**
     * Applies the typed prompt and retranslates right away, and enables saving. The input switches
     * to its result view after a fixed 1 second, whether or not the retranslation has finished.
     */
    private void submitStyle() {
        try {
            customInput.setEditTextEnabled(false);
            styleLoadingLayout.setVisibility(View.VISIBLE);
            customInput.setFocusable(false);
            webView.setStyle(customInput.getEditText());
            webView.retranslate();
            styleEditTitle.saveButton.setAlpha(1);
            styleEditTitle.saveButton.setClickable(true);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    styleLoadingLayout.setVisibility(View.GONE);
                    customInput.setStyleButVisibility(false);
                    // A custom saved style gets the update view, so the user can overwrite it. An
                    // official style, or none, gets the save-as-new view.
                    if (SettingsStore.INSTANCE.get().getStyle() != null && !SettingsStore.INSTANCE.get().getStyle().isOfficial()) {
                        if (SettingsStore.INSTANCE.get().getStyle() != null)
                            customInput.setUpdateEditTranslateStyleText(getResources().getString(R.string.edit_style_update));
                        customInput.setEditTranslateStyleContainerVisibility(true);
                        customInput.setTranslateSetContainerVisibility(false);
                    } else {
                        customInput.setEditTranslateNullStyleContainerVisibility(true);
                        customInput.setTranslateSetContainerVisibility(false);
                    }
                    customInput.setFocusBg(false);

                }
            }, 1000);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 发送引用消息
     */
    private void sendQuote() {

        // Shows the ask panel straight away when an ask is pending or the parse is complete (state
        // 2). In state 0 it starts an ask session and a fresh parse. Any other state does nothing
        // here.
        if (askRequested || (translateProgressState == 2)) {
            bottomView.showAskPanel();
        } else {
            if (translateProgressState == 0) {
                bottomView.startAsk(webView.getPageId(), currentUrl);
                bottomView.setTranslateProgress(0);
                webView.requestParse("0");
            }
        }
    }


    /**
     * Only resets the button and the cycle index. translationType and the page's mode stay as they
     * are until switchTransMode runs.
     */
    private void resetTransMode() {
        transModeIndex = 1;
        translateButton.setImageResource(R.drawable.web_show_original);
    }


    private void getAlgorithmMode() {
        try {
            String urlName = currentUrl.replace("http://", "").replace("https://", "");
            String[] split = urlName.split("\\.");
            if (split.length > 2) {
                siteName = split[1];
            } else {
                siteName = split[0];
            }
            updateNoTransState(urlName);
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
    }


    /**
     * Asks the backend which glossaries apply to this user and URL, maps the first name in each
     * list onto the app's known glossaries, stores them in SettingsStore and updates the glossary
     * button.
     */
    private void getGlossary() {
        JSONObject glossaryParams = new JSONObject();
        try {
            glossaryParams.put("user_id", userId);
            glossaryParams.put("url", currentUrl);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        ApiClient3.post(UrlManager.Companion.getInstance().getBaseUrl() + "/page/dict/info", glossaryParams, new ApiClient3.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    dictNameJson = response.getJSONObject("dict_name");

                    glossaryButton.setLeftDrawable(R.drawable.icon_setting_limit_glossary);

                    JSONArray commonGlossarys = JsonUtils.getJsonArray(dictNameJson, "common_dict");
                    JSONArray privateGlossarys = JsonUtils.getJsonArray(dictNameJson, "custom_dict");
                    String commonGlossaryString = "";
                    if (commonGlossarys != null && commonGlossarys.length() > 0) {

                        // Only the first common glossary name is used. If no known glossary has
                        // that name, the previous SettingsStore value is kept rather than cleared.
                        commonGlossaryString = (String) commonGlossarys.get(0);
                        for (int i = 0; i < StartupHelper.INSTANCE.get().getCommonGlossaries().size(); i++) {
                            if (TextUtils.equals(StartupHelper.INSTANCE.get().getCommonGlossaries().get(i).getName(), commonGlossaryString)) {
                                SettingsStore.INSTANCE.get().setGlossary(StartupHelper.INSTANCE.get().getCommonGlossaries().get(i));
                                break;
                            }
                        }
                    } else {
                        SettingsStore.INSTANCE.get().setGlossary(null);
                    }
                    String privateGlossaryString = "";
                    if (privateGlossarys != null && privateGlossarys.length() > 0) {
                        privateGlossaryString = (String) privateGlossarys.get(0);
                        for (int j = 0; j < StartupHelper.INSTANCE.get().getCustomGlossaries().size(); j++) {
                            if (TextUtils.equals(StartupHelper.INSTANCE.get().getCustomGlossaries().get(j).getName(), privateGlossaryString)) {
                                SettingsStore.INSTANCE.get().setSecondGlossary(StartupHelper.INSTANCE.get().getCustomGlossaries().get(j));
                                break;
                            }
                        }
                    } else {
                        SettingsStore.INSTANCE.get().setSecondGlossary(null);
                    }
                    String glossaryIconUrl = "";
                    if (SettingsStore.INSTANCE.get().getGlossary() != null) {
                        glossaryIconUrl = SettingsStore.INSTANCE.get().getGlossary().getIcon();
                        glossaryIcon.setImageURI(glossaryIconUrl);
                        glossaryButton.setLeftDrawable(null);
                        glossaryIcon.setVisibility(VISIBLE);
                    } else {
                        glossaryIcon.setVisibility(GONE);
                    }
                    String privateGlossaryName = "";
                    if (SettingsStore.INSTANCE.get().getSecondGlossary() != null) {
                        // The abbreviated name of the second glossary, followed by "...", becomes
                        // the button text, and the limit icon is removed.
                        privateGlossaryName = StringUtils.abbreviate(SettingsStore.INSTANCE.get().getSecondGlossary().getName1()) + "...";
                        if (SettingsStore.INSTANCE.get().getGlossary() != null) {
                            glossaryButton.setText(Html.fromHtml(privateGlossaryName));
                        } else {
                            glossaryButton.setText(privateGlossaryName);
                        }
                        glossaryButton.setLeftDrawable(null);
                    }
                    // With neither glossary found, the button goes back to the limit icon and no
                    // text.
                    if (privateGlossaryName.isEmpty() && glossaryIconUrl.isEmpty()) {
                        glossaryButton.setLeftDrawable(R.drawable.icon_setting_limit_glossary);
                        glossaryButton.setText("");
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * Requests the read-mode article for currentUrl with a 60-second timeout. A reply is used only
     * if the page is still translatable and its "url" matches currentUrl. Failures leave read mode
     * unchanged.
     */
    private void getReadModeUrl() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("url", currentUrl);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        ApiClient3.postWithTimeout(UrlManager.Companion.getInstance().getBaseUrl() + "/page/read", jo, 60000L, new ApiClient3.ResultCallback() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(String error, JSONObject meta) {
                super.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObj) {
                super.onSuccess(jsonObj);
                try {
                    if (canTranslate && TextUtils.equals(currentUrl, JsonUtils.getJsonString(jsonObj, "url"))) {
                        webView.setReadModeUrl(JsonUtils.getJsonString(jsonObj, "article_url"));
                        // "origin_url" is read only when read mode is on. A missing key throws and
                        // is logged.
                        readMode = jsonObj.getBoolean("read_mode");
                        if (readMode)
                            webView.setReadModeOriginalUrl(jsonObj.getString("origin_url"));
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Updates the style button from the saved style, showing its emoji or else its abbreviated
     * name followed by "...". It applies the saved prompt to the web view unless a trial prompt is
     * active.
     */
    private void getStyle() {
        if (SettingsStore.INSTANCE.get().getStyle() == null) {
            styleButton.setLeftDrawable(R.drawable.icon_setting_limit_style);
            styleButton.setText("");
        } else {
            styleButton.setLeftDrawable(null);
            if (SettingsStore.INSTANCE.get().getStyle() != null) {
                if (SettingsStore.INSTANCE.get().getStyle().getEmoji() != null) {
                    styleButton.setText(SettingsStore.INSTANCE.get().getStyle().getEmoji());
                } else
                    styleButton.setText(StringUtils.abbreviate(SettingsStore.INSTANCE.get().getStyle().getName()) + "...");
            } else {
                styleButton.setLeftDrawable(R.drawable.icon_setting_limit_style);
            }
            if (tmpStyle == null) {
                webView.setStyle(SettingsStore.INSTANCE.get().getStyle().getSystem_prompt());
            }

        }
    }


    /**
     * Offline download is offered only for work URLs (see isWorkUrl). Everything else is
     * UNAVAILABLE.
     */
    private WebTranslateMenu.DownloadStatus getWebDownloadingStatus() {
        if (isWorkUrl()) {
            if (downloading) {
                return WebTranslateMenu.DownloadStatus.LOADING;
            } else {
                return WebTranslateMenu.DownloadStatus.AVAILABLE;
            }
        } else {
            return WebTranslateMenu.DownloadStatus.UNAVAILABLE;

        }


    }


    /**
     * Persists the mode and tells the page script. type must be 0, 1 or 2, or indexing transModes
     * throws. For example, type 2 sends switchTransMode("t"). When the page is not translatable,
     * the script always gets transModes[1] and the icon is left alone.
     */
    private void switchTransMode(int type) {
        PreferenceHelper.put(getContext(), "web_translation_type", type);
        transModeIndex = type;
        translationType = type;
        String tranCommand = "javascript:switchTransMode(\"" + transModes[type] + "\")";
        if (!canTranslate) {
            tranCommand = "javascript:switchTransMode(\"" + transModes[1] + "\")";
        } else {
            if (type == 0) {
                translateButton.setImageResource(R.drawable.web_show_bilingual);
            } else if (type == 1) {
                translateButton.setImageResource(R.drawable.web_show_original);
            } else {
                translateButton.setImageResource(R.drawable.web_show_trs);
            }
        }
        webView.evaluateJavascript(tranCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Logger.d("evaluateJavascript onReceiveValue" + s);

            }
        });
    }

    /**
     * Drops the trial prompt, falls back to the saved style or none, and retranslates. Callers on
     * the edit path rely on this resetting both the view and the web view.
     */
    private void clearTmpStyle() {
        tmpStyleView.setVisibility(GONE);
        tmpStyle = null;
        if (SettingsStore.INSTANCE.get().getStyle() != null) {
            webView.setStyle(SettingsStore.INSTANCE.get().getStyle().getSystem_prompt());
        } else {
            webView.setStyle(null);
        }
        webView.retranslate();


    }

    /**
     * Reports a finished offline save. downloading is cleared before the editing check, so a save
     * that ends during style editing still clears the flag, but no dialog appears.
     */
    final void onOfflineSaveFinished(boolean singleChapter, String chapterUrl, WebWorkBean workBean) {
        hideDownloadProgress();
        int chapterCount = 0;
        downloading = false;
        if (styleEditing) {
            return;
        }
        WebWorkBean resultBean;
        if (workBean != null) {
            resultBean = workBean;
        } else {
            resultBean = webCache.getCurrentWork();
        }
        if (resultBean != null) {
            String normalizedUrl = StringUtils.normalizeUrl(chapterUrl);
            // For a single-chapter save, the chapter list is cut down to the first chapter whose
            // URL equals the normalised chapter URL. If none matches, the list is left whole.
            if (singleChapter && webCache.getCurrentWork() != null) {
                List<WebChapterBean> chapters = webCache.getCurrentWork().getChapters();
                List<WebChapterBean> matchedChapters = new ArrayList<>();
                // 只保留与当前章节链接相同的第一章
                for (WebChapterBean chapter : chapters) {
                    if (TextUtils.equals(chapter.getUrl(), normalizedUrl)) {
                        matchedChapters.add(chapter);
                        resultBean.setChapters(matchedChapters);
                        break;
                    }
                }
            }
            int failedCount = 0;
            int completedCount = 0;
            // Counts per chapter for tracking. For example, 5 chapters with 4 saved gives
            // completed 4 and failed 1.
            for (WebChapterBean chapter : resultBean.getChapters()) {
                chapterCount++;
                if (chapter.getSuccessOffline()) {
                    completedCount++;
                    continue;
                }
                failedCount++;
            }
            JSONObject eventJson = new JSONObject();
            try {
                eventJson.put("url", getWebUrl());
                eventJson.put("chapter_count", chapterCount);
                eventJson.put("completed_count", completedCount);
                eventJson.put("failed_count", failedCount);
                DataTrackingUtil.trackEventObject("save_offline_finish", eventJson);
            } catch (JSONException e) {
                Logger.d(e.getMessage());
            }
            new SaveOfflineDialog((Activity) getContext(), resultBean, new OfflineDialogListener(this, workBean));
        }
    }


    /**
     * Returns parsing and ask state to idle for a new page. This also re-enables
     * onTranslateProgress after a completed parse.
     */
    private void resetPageState() {
        translateProgressState = 0;
        translateState = TranslateState.AVAILABLE;
        bottomView.setPageId("");
        bottomView.getProgressLayout().setVisibility(View.GONE);
        bottomView.resetTip();
    }


    /**
     * Mode 1 loads the typed text as a URL. Modes 0 and 2 search for it, with the text as the
     * title. The input is then cleared and hidden.
     */
    private void submitSearch() {
        if (suggestionPopup != null) {
            suggestionPopup.dismiss();
        }
        String url_name = inputEdit.getText().toString();
        if (inputMode == 1) {

            loadUrl(url_name, url_name, "", true);

        } else {

            loadUrl(inputEdit.getText().toString(), ApiUrls.SEARCH_PREFIX + url_name, "", true);

        }
        resetSearch();
        MobclickAgent.onEvent(getContext(), "find_search");

        inputEdit.setText("");
    }

    /**
     * Runs only for network loads (see onPageFinished). The cache checks currentUrl for story
     * updates.
     */
    private void loadPageCache() {
        if (webCache != null && currentUrl != null) {
            webCache.checkStoryUpdate(currentUrl,new StoryUpdateListener(this));
        }
    }

    /**
     * Clears translation first, then prefers the offline copy over a network reload. The progress
     * bar restarts at 0.
     */
    private void reloadPage() {
        webView.resetTranslation();
        if (!loadOfflineWeb()) {
            webView.reload();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hidePromotion() {
        promotionLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the title bar from input mode to title mode and clears the stored web state.
     */
    private void resetSearch() {
        IntentUtils.clearWebState(getContext());
        searchText.setText("");
        searchText.setLeftDrawable(R.drawable.web_title_home);

        titleText.setVisibility(View.VISIBLE);
        inputEdit.setText("");
        inputEdit.setVisibility(View.GONE);

    }

    /**
     * Runs the page's cyPageMark script and then notifies the host, if one is set.
     */
    private void markPage() {
        Tracker.loadUrl(webView, "javascript:cyPageMark()");
        IntentUtils.clearWebState(getContext());
        if (listener != null)
            listener.onMark();
    }

    /**
     * The back state comes from navigateBack in query mode (false), and the forward state from
     * canGoForwardFrom. Both are measured from currentUrl.
     */
    private void updateNavButtons() {
        backButton.setEnabled(webView.navigateBack(false, currentUrl));
        forwardButton.setEnabled(webView.canGoForwardFrom(currentUrl));
    }

    private void setNavEnabled(boolean canForward, boolean canBack) {
        forwardButton.setEnabled(canForward);
        backButton.setEnabled(canBack);
    }

    /**
     * Turns a colour into an rgba() string only if it is one of the eight palette colours. 0 and
     * any other value give "", which means no custom colour. For example, a palette entry of
     * 0xFF336699 would give "rgba(51,102,153,255)".
     */
    private String colorToCss(int value) {
        String colorStr = "";
        if (value == 0)
            return colorStr;
        int[] colorList = new int[]{
                ResourceUtils.getColor(getContext(), R.color.web_text_color1),
                ResourceUtils.getColor(getContext(), R.color.web_text_color2),
                ResourceUtils.getColor(getContext(), R.color.web_text_color3),
                ResourceUtils.getColor(getContext(), R.color.web_text_color4),
                ResourceUtils.getColor(getContext(), R.color.web_text_real_bg1),
                ResourceUtils.getColor(getContext(), R.color.web_text_real_bg2),
                ResourceUtils.getColor(getContext(), R.color.web_text_real_bg3),
                ResourceUtils.getColor(getContext(), R.color.web_text_real_bg4),
        };

        if (value == colorList[0] || value == colorList[1] || value == colorList[2] || value == colorList[3] ||
                value == colorList[4] || value == colorList[5]
                || value == colorList[6] || value == colorList[7]) {
            int valueRed = Color.red(value);
            int valueGreen = Color.green(value);
            int valueBlue = Color.blue(value);
            int valueAlpha = Color.alpha(value);
            colorStr = new StringBuffer().append("rgba(" + valueRed + ",").append(valueGreen + ",").append(valueBlue + ",")
                    .append(valueAlpha + ")").toString();
        }

        return colorStr;
    }


    private void hideDownloadProgress() {

        downloadProgress.dismiss();


    }


    /**
     * Inflates the layout and finds every child. It loads the saved display settings, sets cookies
     * and the loading animation, and installs the touch handler that detects the three-finger
     * double tap which opens style editing.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(this.getContext()).inflate(R.layout.webview_translate_view, this);
        titleText = findViewById(R.id.titlebar_textview);
        titleLayoutView = findViewById(R.id.web_title_layout);
        webLayout = findViewById(R.id.webview_translate_layout);
        webView = findViewById(R.id.translate_webview);
        progressBar = findViewById(R.id.web_loding);
        loadingView = findViewById(R.id.web_loding_layout);
        bottomView = findViewById(R.id.web_bottom_layout);
        forwardButton = findViewById(R.id.forward);
        backButton = findViewById(R.id.goback);
        translateButton = findViewById(R.id.translate);
        voiceButton = findViewById(R.id.voice);
        glossaryButton = findViewById(R.id.glossary_bt);
        glossaryIcon = findViewById(R.id.glossary_icon);
        styleButton = findViewById(R.id.style_bt);
        aiModelIcon = findViewById(R.id.ai_model_bt_img);
        aiModelLayout = findViewById(R.id.ai_model_bt);
        inputEdit = findViewById(R.id.web_input_edit);
        inputClear = findViewById(R.id.web_input_clean);
        offlineIcon = findViewById(R.id.web_offline_ic);
        inputAction = findViewById(R.id.web_input_action_button);
        moreButton = findViewById(R.id.titlebar_more);
        moreAlertView = findViewById(R.id.titlebar_more_alert);
        searchText = findViewById(R.id.titlebar_search_text);
        setNavEnabled(false, false);
        styleEditTitle = findViewById(R.id.web_view_style_edit_title);
        styleLoadingImage = findViewById(R.id.web_style_edit_loading);
        styleLoadingLayout = findViewById(R.id.web_style_edit_loading_layout);
        loadingLayout = findViewById(R.id.web_loading);
        customInput = findViewById(R.id.style_edittext);
        noTransLayout = findViewById(R.id.no_trans_layout);
        noTransText = findViewById(R.id.no_trans_tv);
        tmpStyleView = findViewById(R.id.web_tmp_style);
        promotionLayout = findViewById(R.id.promotion_layout);
        promotionClick = findViewById(R.id.promotion_click);
        refreshButton = findViewById(R.id.web_refresh_button);
        bottomToast = findViewById(R.id.bottom_toast_layout);
        downloadProgress = findViewById(R.id.web_download_progress);
        loginView = findViewById(R.id.web_login_layout);
        translationEditingView = findViewById(R.id.web_translation_editing_view);
        // Edits made in the editing view are sent back to the page through sendEditResult, with
        // the three values passed in the same order.
        translationEditingView.setOnEventListener((tmpText, oldText, resultType) -> sendEditResult(tmpText, oldText, resultType));
        titleBarLayout = findViewById(R.id.titlebar_textview_layout);
        imagePopup = new ImagePopup(getContext());
        ao3Popup = new Ao3GuidePopup(getContext());
        // Preferences return Object, so these casts depend on each key having been stored with the
        // same type. The defaults are mode 0, no colours, the "default" font and automatic
        // background on.
        translationType = (int) PreferenceHelper.get(getContext(), "web_translation_type", 0);
        int textColor = (int) PreferenceHelper.get(getContext(), "web_text_color", 0);
        int textBg = (int) PreferenceHelper.get(getContext(), "web_text_bg", 0);
        targetFont = (String) PreferenceHelper.get(getContext(), "web_text_style", "default");
        targetBgAuto = (Boolean) PreferenceHelper.get(getContext(), "web_text_background_auto", Boolean.TRUE);
        if (textColor != 0)
            targetTextColor = colorToCss(textColor);
        if (textBg != 0)
            targetBgColor = colorToCss(textBg);
        // Must come after the web view lookup, because it pushes the model settings into the web
        // view.
        updateAiModelIcon();
        WebView.setWebContentsDebuggingEnabled(true);
        setCookies(webView);
        GestureHelper gestureHelper = new GestureHelper() {
            @Override
            public void onThreeFingerDoubleTap() {
                Logger.d("onThreeFingerDoubleTap");
                setStyleEditMode(true);
            }
        };
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
            }
        });
        // Builds a res: URI for the drawable so Fresco can load it and play the animation
        // automatically.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.prompt_translate_loading))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build();
        styleLoadingImage.setController(controller);

        webView.setOnTouchListener((v, event) ->handleTouch(gestureHelper,v,event));
        initDownloadContainer();
    }

    /**
     * Hands the download container to the cache. A missing container is only logged.
     */
    private void initDownloadContainer() {
        try {
            FrameLayout container = findViewById(R.id.web_download_container);
            webCache.attachDownloadContainer(container);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * True only when isAo3Url accepts currentUrl and the URL contains a "/works/<digits>" path,
     * optionally followed by "/chapters/<digits>". For example, ".../works/123/chapters/456"
     * matches and ".../works/abc" does not.
     */
    private boolean isWorkUrl() {
        if (currentUrl == null) return false;
        String pattern = "\\.*/works/(\\d+)(?:/chapters/(\\d+))?";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(currentUrl);
        return SiteRules.INSTANCE.isAo3Url(currentUrl) && m.find();
    }


    /**
     * Re-checks the no-translate table for currentUrl and reloads only if translatability actually
     * changed.
     */
    public void refreshTranslateMode() {
        try {
            String urlName = currentUrl.replace("http://", "").replace("https://", "");
            boolean oldTranslateMode = canTranslate;
            updateNoTransState(urlName);
            if (oldTranslateMode != canTranslate) {
                reloadWeb(true, false);
            }
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
    }


    /**
     * Called when a page finishes. It sends the display mode, picks night mode from the
     * dark_mode_judge resource ("1" means on), then colours and font, and starts translation last
     * so the settings are in place first.
     */
    public void onLoadTranslate() {
        try {
            Logger.d("loadTranslate" + currentUrl);

            switchTransMode(translationType);
            if (TextUtils.equals(getContext().getString(R.string.dark_mode_judge), "1")) {//自动夜间模式
                setNightMode(true);
            } else {
                setNightMode(false);
            }

            webView.setTargetTextColor(targetTextColor);
            webView.setTargetBgColor(targetBgColor);
            webView.setTargetStyle(targetFont);
            webView.startTranslate();
        } catch (Exception e) {
            Logger.d("loadTranslate error" + e.getMessage());
        }

    }

    /**
     * Back is consumed in this order: the edit view, the search input, the bottom bar (a false
     * from handleBack means it used the press), then web history. false lets the host handle it.
     */
    public boolean handleBackPressed() {
        if (translationEditingView.getVisibility() == View.VISIBLE) {
            translationEditingView.close();
            return true;
        }
        if (inputEdit.getVisibility() == View.VISIBLE) {
            resetSearch();
            return true;
        }
        if (!bottomView.handleBack()) {
            return true;
        }

        if (webView.navigateBack(true, currentUrl)) {

            return true;

        }
        return false;
    }

    public void refreshAiModel() {
        updateAiModelIcon();

    }


    /**
     * Stores the new user id, reloads so requests carry it, refreshes the extra panel and hides
     * the login overlay.
     */
    public void onUserLoggedIn(UserInfo userInfo) {
        setUser(userInfo);

        reloadWeb(true, false);
        if (extraPanel != null) {
            extraPanel.refresh();
        }
        loginView.setVisibility(View.GONE);
    }


    /**
     * Resets translation state and reruns the per-page lookups. newPage starts a load itself,
     * offline copy first. Without it, only an offline copy is tried because the web view is
     * already navigating. isBack decides whether read mode is looked up again.
     */
    public void reloadWeb(boolean newPage, boolean isBack) {
        webView.setWebdata("");
        webView.resetTranslation();
        resetTransMode();
        if (newPage) {
            resetPageState();
            Logger.d("reloadWeb :" + currentUrl);
            if (!loadOfflineWeb()) {
                Tracker.loadUrl(webView, currentUrl, new HashMap<String, String>());
            } else {
                Logger.d("reloadWeb :剪藏");
            }
        } else {
            loadOfflineWeb();
        }
        loadFavoriteState();
        if (isBack)
            loadReadMode();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        getGlossary();
        getStyle();
    }


    /**
     * Re-reads the glossary (and, when allStyle is set, the style), leaves editing if showOnly, or
     * refreshes the editor if still editing, then reloads the page.
     */
    public void applyStyleChange(boolean allStyle, boolean showOnly) {
        try {

            refreshGlossary(allStyle);
            if (showOnly) {
                setStyleEditMode(false);
            } else {
                if (styleEditing) {
                    setStyleEditMode(true);
                }
            }
            reloadWeb(true, false);
        } catch (Exception e) {
            Logger.e( e.getMessage());
        }
    }

    public void loadUrl(String title, String url, String pageSource, boolean hide_link) {
        try {
            if (!TextUtils.isEmpty(url) && !url.contains("http") && !url.contains("file:///"))
                currentUrl = "https://" + url;
            else
                currentUrl = url;
            webView.resetTranslation();
            resetPageState();
            if (hide_link) {
                Tracker.loadUrl(webView, "about:blank");
            }
            if (TextUtils.isEmpty(title)) {
                titleText.setText(getResources().getString(R.string.web_translation));
            } else {
                titleText.setText(title);
            }
            getAlgorithmMode();
            if (!loadOfflineWeb()) {
                Tracker.loadUrl(webView, currentUrl, null);
            }
            loadFavoriteState();
            loadReadMode();
            this.pageSource = pageSource;
            getGlossary();
            getStyle();
            stopCache();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void loadUrlWithFlag(String title, String url, String pageSource, boolean hide_link, boolean coldStart) {
        // Records the cold-start flag and then loads exactly as loadUrl does.
        overrideFlag = coldStart;
        loadUrl(title, url, pageSource, hide_link);
    }

    public void showLoginGuide(String message, String couponCode) {
        // Skipped while the prompt is already showing. Otherwise the overlay opens the login
        // screen with the coupon code under request code 2110, and the prompt is posted to run
        // after layout.
        if (loginPopup != null && loginPopup.isShowing()) {
            return;
        }
        loginView.setVisibility(VISIBLE);
        loginView.setonEventListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent = new Intent(getContext(), LoginWindowActivity.class);
                intent.putExtra("couponCode", couponCode);
                ((Activity) getContext()).startActivityForResult(intent, 2110);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                loginPopup = new LoginPromptPopup(getContext(), WebTranslateLayout.this, message, couponCode, 2110,
                        new LoginPromptPopup.LoginPromptListener() {
                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });

    }


    /**
     * Builds a new menu on every call from a snapshot of the current state, so later changes are
     * not reflected in an open menu. The returned instance lets callers open a specific section.
     */
    public WebTranslateMenu showTranslationMenu() {
        moreAlertView.setVisibility(View.GONE);

        WebTranslateMenu.DownloadStatus downloadStatus;
        downloadStatus = getWebDownloadingStatus();
        translationPanel = new WebTranslateMenu((Activity) getContext(), this, currentUrl, siteName, webView.getReadModeOriginalUrl(), webView.getZhTrans(), nightMode, autoReadMode, favorited, canTranslate, translateState, downloadStatus);
        translationPanel.setMenuListener(new WebTranslateMenu.MenuListener() {

            @Override
            public void onRefresh() {
                reloadPage();
            }

            @Override
            public void onBgColorChanged(int color) {
                // Colours outside the palette become "", which removes the custom colour in the
                // web view.
                targetBgColor = colorToCss(color);
                webView.setTargetBgColor(targetBgColor);
            }

            @Override
            public void onFontSizeChanged(int style) {
                webView.setWebViewFontSize(style);
            }

            @Override
            public void onTextStyleChanged(String font) {
                targetFont = font;
                webView.setTargetStyle(font);

            }

            @Override
            public void onTextColorChanged(int color) {
                targetTextColor = colorToCss(color);
                webView.setTargetTextColor(targetTextColor);


            }

            @Override
            public void onAddNoTrans() {
                // The notice is updated only on the change from translatable. The controls are
                // then hidden and original-only mode is forced.
                if (canTranslate) {
                    noTransText.setText(Html.fromHtml(getResources().getString(R.string.url_in_no_trans)));
                }
                canTranslate = false;
                translateButton.setVisibility(GONE);
                aiModelLayout.setVisibility(GONE);
                noTransLayout.setVisibility(VISIBLE);
                switchTransMode(1);
            }

            @Override
            public void onAction() {
                if (listener != null) {
                    listener.onAction();
                }
            }

            @Override
            public void onShare() {
                ShareUtils.shareWebPage(getContext(), currentUrl, pageSource, webView);

            }

            @Override
            public void onOptionChecked(boolean isCheck) {


            }

            @Override
            public void onEditStyle() {
                setStyleEditMode(true);
            }

            @Override
            public void onAsk() {
                // Only AVAILABLE and LOAD_COMPLETE start an ask. NOT_MEMBER shows the pop-up, and
                // LOADING or UNAVAILABLE ignore the tap.
                switch (translateState) {
                    case AVAILABLE:
                    case LOAD_COMPLETE:
                        sendQuote();
                        DataTrackingUtil.trackSimpleEvent("click_web_ai_ask_btn");
                        translationPanel.dismiss();
                        break;
                    case NOT_MEMBER:
                        new NotMemberPopup(getContext());
                        break;
                    default:
                        break;
                }
            }


            @Override
            public void onTransTypeChanged(String transMode) {
                // The translation type takes effect through a full reload.
                webView.setTransType(transMode);
                reloadWeb(true, false);
            }

            @Override
            public void onBgAutoChanged(boolean isCheck) {
                targetBgAuto = isCheck;
                webView.setTargetBgColorAuto(targetBgAuto);
                reloadWeb(true, false);
            }

            @Override
            public void onUnfavorite() {
                favorited = false;
            }

            @Override
            public void onZhTransChanged(String zh) {
                // The translatability check runs before the new setting is stored, and may reload
                // on its own. A translatable page is reloaded again with the new setting.
                refreshTranslateMode();
                PreferenceHelper.put(getContext(), "web_trans_zh", zh);
                webView.setZhTrans(zh);
                if (canTranslate) {
                    reloadWeb(true, false);
                }
            }

            @Override
            public void onSaveOffline() {
                DataTrackingUtil.trackSimpleEvent("click_save_offline_menu_btn");
                EvvaBex.getInstance().setShowOfflineWeb(true);
                saveOffline();
            }


        });
        return translationPanel;
    }


    public String getTitle() {
        return pageTitle;
    }

    public String getWebUrl() {
        return currentUrl;
    }

    /**
     * Reloads glossary info. With resetStyle it also re-applies the saved style and drops any
     * trial prompt. The model icon is always refreshed.
     */
    public void refreshGlossary(boolean resetStyle) {
        getGlossary();
        if (resetStyle) {
            getStyle();
            clearTmpStyle();
        }
        updateAiModelIcon();
    }

    public void setAvailable() {
        translateState = TranslateState.AVAILABLE;
    }

    /**
     * Removes every pending task and message on the main-looper handler. uiHandler tasks such as
     * the toast hide are not affected.
     */
    public void stopCache() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cancels the cache manager's outstanding work. Failures are only logged.
     */
    public void cancelPendingCallbacks() {
        try {
            webCache.cancelAll();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setAutoReadMode(boolean isAutoReadMode) {
        autoReadMode = isAutoReadMode;
    }

    /**
     * Enables cookies and sets a fixed cookie on each domain from SiteRules, then flushes so the
     * web view sees them at once.
     */
    public void setCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String domain : SiteRules.INSTANCE.getCookieDomains()) {
            cookieManager.setCookie(domain, "view_adult=true");

        }
        cookieManager.flush();
    }

    public void setNightMode(boolean isNightMode) {
        nightMode = isNightMode;
        webView.setNightMode(isNightMode);

    }

    public void setOnWebTranslationListener(WebTranslationListener listener) {
        this.listener = listener;
    }

    public void setURLfaved(boolean isFavorited) {
        favorited = isFavorited;
    }

    public boolean isFavorited() {
        return favorited;
    }

    /**
     * A null user keeps the previous id.
     */
    public void setUser(UserInfo user) {
        if (user != null) userId = user.getId();
    }


    /**
     * Loads text coming from outside the input box. A URL loads directly. Anything else is
     * searched, with the title taken from whatever is in the input box.
     */
    public void setWebUrl(String message) {
        if (message == null) {
            return;
        }
        if (SdkUtil.isURL(message)) {
            inputMode = 1;
        } else {
            if (inputMode != 2) {
                inputMode = 2;
            }

        }
        if (inputMode == 1) {
            loadUrl(message, message, "", true);

        } else {

            loadUrl(inputEdit.getText().toString(), ApiUrls.SEARCH_PREFIX + message, "", true);

        }

    }

    /**
     * Implemented by the host. onPageLoaded can fire several times per page, from late progress
     * events and from page finish. onAction comes from the menu, and onMark from markPage.
     */
    public interface WebTranslationListener {

        void onAction();

        void onPageLoaded(String title, String url);

        void onMark();
    }


}
