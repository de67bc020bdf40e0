/*
 * Builds and shows the bottom menu popup of the web-translation screen. The constructor inflates
 * R.layout.web_menu and wires every entry, either to this class's onClick or to inline listeners.
 * It fills the theme label, term-extract, reading, clipboard, AI-chat, line and quota sections
 * from shared singletons, dims the activity window to 0.5 and shows the PopupWindow at the bottom
 * of simulateView. Most choices are forwarded to the WebMenuListener and then close the popup;
 * others open secondary popups or activities. The dismiss listener restores window alpha to 1 and
 * unsubscribes from ReadingModeState, so any way of closing the menu ends that subscription.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.AppInitializer;

import app.network.ApiClient3;
import app.network.ApiUrls;

import com.evvabex.activity.utils.ThemeManager;

import app.translate.WebTabsViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.reader.data.ReadingModeResult;
import com.evvabex.activity.activity.reader.entry.ReadingModeState;
import com.evvabex.activity.activity.reader.entry.WebReaderEntry;
import com.evvabex.activity.fragment.WebTranslationFragmentV2;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.AiGlossaryTaskManager;
import com.evvabex.activity.utils.Ao3HostManager;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.webtranslate.WebLanguageLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import popup.AccessStatus;
import popup.LoginPromptPopup;

/**
 * One instance stands for one shown popup, because the window is created and shown in the
 * constructor. It is the shared click handler for every menu entry whose id appears in the onClick
 * switch.
 */
public class WebMenuWindow implements View.OnClickListener {
    private static final String TAG = "WebMenuWindow";
    /**
     * Preference key under which applyTheme stores the AppCompatDelegate night-mode constant:
     * MODE_NIGHT_YES, MODE_NIGHT_NO or MODE_NIGHT_FOLLOW_SYSTEM.
     */
    private static String MODE_NIGHT_KEY = "MODE_NIGHT";
    public static String FONT_SIZE_KEY = "FONT_SIZE";
    public static String KEY_FONT_LEVEL = "FONT_LEVEL";

    /**
     * Current state of the save/offline-clipboard entry. LOADING and DONE are never overwritten by
     * refreshClipboardState, which only switches between AVAILABLE and UNAVAILABLE.
     */
    private ClipboardState clipboardState = ClipboardState.AVAILABLE;

    private String url;
    private String originalUrl;
    private boolean darkMode;
    private boolean autoFlag;
    private boolean favorited;
    private String pageTitle;
    private boolean autoReading;
    /**
     * Anchor view for this popup and for every secondary popup opened from it, passed to
     * showAtLocation and to the show calls.
     */
    private View simulateView;

    private PopupWindow popupWindow;
    private View view;
    private WebContainerActivity activity;
    /**
     * Last font size reported by the display-settings popup, starting at 100.
     */
    private int fontSize = 100;

    private DrawableTextView aiChatText;
    private DrawableTextView refreshText;
    private LinearLayout aiChatLayout;
    private DrawableTextView darkModeText;
    private ImageView downloadIcon;
    private TextView downloadText;
    private DrawableTextView transTypeTextView;
    private DrawableTextView fontTextView;
    private LinearLayout downloadLayout;
    private LinearLayout styleEditLayout;
    private LinearLayout termExtractLayout;
    private ImageView termExtractIcon;
    private TextView termExtractText;
    private ImageView favIcon;
    private TextView favText;
    private LinearLayout favLayout;
    private LinearLayout feedBackLayout;
    private LinearLayout quotaContainer;
    private ConstraintLayout quotaLayout;
    /**
     * Starts false, so the quota detail panel is hidden on each new menu until the quota container
     * is tapped.
     */
    private boolean quotaExpanded = false;
    private WebSettingOptionPopupWindow themePicker;
    private WebMenuListener listener = null;
    private AlertDialog feedbackDialog;
    private String userId;
    private View readLayout;
    /**
     * WebView that was visible when the menu opened. Reading-mode events for any other WebView are
     * ignored by comparing against this reference.
     */
    private WebView readingWebView;
    /**
     * Registered on the ReadingModeState singleton in setupReadingMode and removed on dismiss, so
     * reading-mode events stop reaching a closed menu.
     */
    private ReadingModeState.Listener readingModeListener;
    private ImageView aiChatIcon;
    private View aiSearchView; // ai搜索
    private View historyView; // 历史记录

    /**
     * Maps the selected API line URL to a label. The base URL and any unrecognised URL both show
     * standard_line1, the lingo cloud URL shows standard_line2, and the develop URL shows a
     * literal test-environment label. It is called after the network popup reports a switch, so
     * the label updates without rebuilding the menu. Any exception is swallowed.
     */
    public void updateLineText() {
        try {
            DrawableTextView lineText = view.findViewById(R.id.web_menu_line);
            if (TextUtils.equals(UrlManager.Companion.getInstance().getLineUrl(), ApiUrls.apiBaseUrl)) {
                lineText.setText(R.string.standard_line1);
            } else if (TextUtils.equals(UrlManager.Companion.getInstance().getLineUrl(),
                    ApiUrls.lingoCloudUrl)) {
                lineText.setText(R.string.standard_line2);
            } else if (TextUtils.equals(UrlManager.Companion.getInstance().getLineUrl(),
                    ApiUrls.apiDevelopUrl)) {
                lineText.setText("测试环境");
            } else {
                lineText.setText(R.string.standard_line1);
            }
        } catch (Exception ignored) {
        }
    }

    // 在当前可见的网页翻译页面中加载链接
    private void loadUrlInWebTranslation(String targetUrl) {
        // A null activity or an empty target ends the call silently. A missing view model or
        // visible fragment ends it with an error log, so the URL is dropped.
        if (activity == null || TextUtils.isEmpty(targetUrl)) {
            return;
        }
        WebTabsViewModel containerVm = activity.getWebContainerViewModel();
        if (containerVm == null) {
            Logger.e(TAG, "loadUrlInWebTranslation: containerVm is null");
            return;
        }
        WebTranslationFragmentV2 fragment = containerVm.findVisibleFragment();
        if (fragment == null) {
            Logger.e(TAG, "loadUrlInWebTranslation: visible fragment is null");
            return;
        }
        fragment.loadUrl(targetUrl);
    }

    /**
     * Recomputes the clipboard entry from the current reading-mode result, leaving an in-progress
     * or finished save untouched. Example: DONE stays DONE, while UNAVAILABLE becomes AVAILABLE
     * once canClipOffline returns true for the visible WebView.
     */
    private void refreshClipboardState() {
        if(clipboardState!= ClipboardState.LOADING && clipboardState!= ClipboardState.DONE)
            updateClipboardState(canClipOffline()? ClipboardState.AVAILABLE: ClipboardState.UNAVAILABLE);
    }

    /**
     * Callbacks through which the host screen carries out menu choices. This class only forwards
     * values; the night-mode switch in applyTheme is the only setting it applies itself.
     */
    public interface WebMenuListener {
        void onAutoReadingStarted();

        void onRefresh();

        void onPageTitleChanged(String title);

        void onTextStyleChanged(String style);

        void onFontSizeChanged(int fontSize);

        void onTagsView();

        void onGlossaryRequested();

        void onCustomPromptRequested();

        void onAutoTextBgChanged(int color);

        void onTextBgChanged(int color);

        void onTextColorChanged(int color);

        void onSaveArticle();

        void onShare();

        void onSourceChanged(String newSource);

        void onTargetChanged(String newTarget);

        void onTransTypeChanged(String type);

        void onDarkModeChanged(boolean isDarkMode);

        void onAiAsk();

        //收藏变化时调用
        void onFavoriteChanged();
    }

    /**
     * Builds the whole menu and shows it at once. The activity argument must be a
     * WebContainerActivity, or the cast on the first line throws ClassCastException. The page
     * state, the AI-ask access status and the clipboard state passed in decide the initial look of
     * their entries.
     */
    public WebMenuWindow(final Activity activity, View simulateView, String url, String pageTitle, String originalUrl, String sessionKey, boolean darkMode, boolean autoFlag, boolean favorited, boolean autoread, AccessStatus canSupportAsk, ClipboardState state) {
        this.activity = (WebContainerActivity) activity;
        userId = UserManager.getInstance().getUserId();
        this.url = url;
        this.originalUrl = originalUrl;
        this.darkMode = darkMode;
        this.autoFlag = autoFlag;
        this.favorited = favorited;
        this.pageTitle = sessionKey;
        this.autoReading = autoread;
        this.simulateView = simulateView;
        // Inflated without a parent, so the root's size comes from the MATCH_PARENT × WRAP_CONTENT
        // given to the PopupWindow below.
        view = LayoutInflater.from(this.activity).inflate(R.layout.web_menu, null);
        view.findViewById(R.id.to_browser).setOnClickListener(this);
        view.findViewById(R.id.web_menu_share).setOnClickListener(this);
        view.findViewById(R.id.web_tab).setOnClickListener(this);

        aiChatText = view.findViewById(R.id.aichat_bt);
        refreshText = view.findViewById(R.id.web_menu_refresh);
        refreshText.setOnClickListener(this);
        aiChatLayout = view.findViewById(R.id.web_menu_aichat_bt_layout);
        aiChatLayout.setOnClickListener(this);

        // Stored here, but the entry's look is applied by updateClipboardState at the end of the
        // constructor, once the download views have been looked up.
        this.clipboardState = state;
        darkModeText = view.findViewById(R.id.dark_mode_btn);
        // Shows the label of the theme mode currently held by ThemeManager; tapping it opens the
        // three-option theme picker anchored on this label.
        refreshDarkModeText();
        darkModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                showThemeMenu(v);
            }
        });

        final WebLanguageLayout webLanguageLayout = view
                .findViewById(R.id.web_language_layout);
        // Languages are initialised before the listener is attached, so initialisation raises no
        // callbacks here.
        webLanguageLayout.initLanguages();
        webLanguageLayout.setOnEventListener(new WebLanguageLayout.OnEventListener() {
            @Override
            public void onTransTypeSelected() {
                // Each language or translation-type change is forwarded and then closes the menu.
                // These calls go straight to listener, so setListener must already have been
                // called.
                listener.onTransTypeChanged(webLanguageLayout
                        .getTransType());
                popupWindow.dismiss();
            }

            @Override
            public void onSourceChanged(String newSource) {
                listener.onSourceChanged(newSource);
                popupWindow.dismiss();
            }

            @Override
            public void onTargetChanged(String newTarget) {
                listener.onTargetChanged(newTarget);
                popupWindow.dismiss();
            }
        });

        // The download views are looked up before updateClipboardState runs; if the layout lacks
        // them, that method stores the state and skips the view updates.
        downloadIcon = view.findViewById(R.id.web_offline_clipboard_icon);
        downloadText = view.findViewById(R.id.web_offline_clipboard_text);
        fontTextView = view.findViewById(R.id.web_trans_set);
        fontTextView.setOnClickListener(this);

        transTypeTextView = view.findViewById(R.id.web_menu_set);
        transTypeTextView.setOnClickListener(this);

        downloadLayout = view.findViewById(R.id.web_download);
        downloadLayout.setOnClickListener(this);

        styleEditLayout = view.findViewById(R.id.web_style_edit);
        styleEditLayout.setOnClickListener(this);

        termExtractLayout = view.findViewById(R.id.web_menu_term_extract_layout);
        termExtractIcon = view.findViewById(R.id.web_menu_term_extract_icon);
        termExtractText = view.findViewById(R.id.web_menu_term_extract_text);
        termExtractLayout.setOnClickListener(this);
        // Runs after all three term-extract views are found, because refreshTermExtract does
        // nothing when any of them is null.
        refreshTermExtract();

        favIcon = view.findViewById(R.id.web_menu_collection);
        favText = view.findViewById(R.id.web_menu_collection_text);
        favLayout = view.findViewById(R.id.web_menu_collection_layout);
        favLayout.setOnClickListener(this);

        feedBackLayout = view.findViewById(R.id.web_menu_feedback_layout);
        feedBackLayout.setOnClickListener(this);

        readLayout = view.findViewById(R.id.web_menu_read_layout);
        readLayout.setOnClickListener(this);
        // The reading entry starts enabled only if the visible WebView already has a Supported
        // reading-mode result. setupReadingMode then subscribes, so the entry and the clipboard
        // state update if detection finishes while the menu is open.
        updateReadingButton(readLayout);
        setupReadingMode();

        aiChatIcon = view.findViewById(R.id.web_menu_aichat_bt);
        // Both branches use the same drawable. A favorited page is shown only by dimming the icon
        // to 0.4 and using the cancel text.
        if (favorited) {
            favIcon.setImageResource(R.drawable.collection_menu);
            favIcon.setAlpha(0.4f);
            favText.setText(R.string.cancel_favorite);
        } else {
            favIcon.setImageResource(R.drawable.collection_menu);
            favText.setText(R.string.add_collection);
        }

        // ai搜索按钮赋值及点击后执行的操作
        aiSearchView = view.findViewById(R.id.web_menu_ai_search);
        // The AI search view may be absent from the layout. When present, it is enabled and fully
        // opaque only for URLs that Ao3HostManager accepts, and dimmed to 0.4 otherwise.
        if (aiSearchView != null) {
            aiSearchView.setOnClickListener(this);
            setViewEnabled(aiSearchView, isAiSearchAvailable());
        }
        // 历史记录按钮赋值及点击后执行的操作
        historyView = view.findViewById(R.id.web_menu_history);
        // A logged-out user, meaning an empty userId, gets no history entry. The click listener is
        // attached only when a user id exists.
        if (TextUtils.isEmpty(userId))
            historyView.setVisibility(View.GONE);
        else
            historyView.setOnClickListener(this);

        // Same URL-to-label mapping as updateLineText, applied once while the menu is built.
        DrawableTextView urlTextView = view.findViewById(R.id.web_menu_line);
        if (TextUtils.equals(UrlManager.Companion.getInstance().getLineUrl(), ApiUrls.apiBaseUrl)) {
            urlTextView.setText(R.string.standard_line1);
        } else if (TextUtils.equals(UrlManager.Companion.getInstance().getLineUrl(),
                ApiUrls.lingoCloudUrl)) {
            urlTextView.setText(R.string.standard_line2);
        } else if (TextUtils.equals(UrlManager.Companion.getInstance().getLineUrl(),
                ApiUrls.apiDevelopUrl)) {
            urlTextView.setText("测试环境");
        } else {
            urlTextView.setText(R.string.standard_line1);
        }
        urlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                trackMenuItemClick("lingocloud_network_line");
                // The network speed popup reports whether the line changed. On a switch the menu
                // stays open and only its line label is refreshed; otherwise the whole menu
                // closes.
                new NetworkSpeedPopup(activity, true, new NetworkSpeedPopup.OnPopupClosedListener() {
                    @Override
                    public void onPopupClosed(boolean lineSwitched) {
                        if (lineSwitched)
                            updateLineText();
                        else
                            popupWindow.dismiss();
                    }
                }
                        , url);
            }
        });

        setupQuotaSection(activity);

        // Focusable, outside-touchable and given a background drawable, so a tap outside or the
        // back key dismisses it. PopupWindow needs that background for outside-touch dismissal on
        // older platform versions.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(view);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.paypop_anim_style);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the page behind the menu before showing it. The dismiss listener sets the alpha
        // back to 1.
        setWindowAlpha(0.5f);
        popupWindow.showAtLocation(simulateView, Gravity.BOTTOM, 0,
                0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismiss, whether it comes from a menu action, dismissMenu, an
                // outside tap or back, so the window alpha and the reading-mode subscription are
                // always restored together.
                setWindowAlpha(1f);
                removeReadingModeListener();
            }
        });
        // Applied after showAtLocation, once all views are bound; a null access status is shown as
        // LOADING.
        updateAiChatButton(canSupportAsk);
        updateClipboardState(state);
    }

    /**
     * DARK and LIGHT get their own labels; SYSTEM and any other mode show follow_system. The null
     * guard matters because applyTheme also calls this method.
     */
    private void refreshDarkModeText() {
        if (darkModeText == null) {
            return;
        }
        ThemeManager.ThemeMode mode = ThemeManager.Companion.getInstance(activity).getThemeMode();
        switch (mode) {
            case DARK:
                darkModeText.setText(R.string.night_model);
                break;
            case LIGHT:
                darkModeText.setText(R.string.day_model);
                break;
            case SYSTEM:
            default:
                darkModeText.setText(R.string.follow_system);
                break;
        }
    }

    // 根据术语提取任务状态刷新入口
    private void refreshTermExtract() {
        // While AiGlossaryTaskManager reports a pending task, the entry shows the loading text and
        // the icon_term_extract drawable, and its text is dimmed to 0.4. Otherwise it shows the
        // extract entry text and the done icon. Only the text alpha changes; the icon alpha is
        // left as laid out.
        if (termExtractLayout != null && termExtractIcon != null && termExtractText != null) {
            boolean pending = AiGlossaryTaskManager.INSTANCE.hasPendingTask();
            termExtractText.setText(pending ? R.string.term_extract_loading
                    : R.string.ai_glossary_extract_entry);
            float alpha = pending ? 0.4f : 1f;
            termExtractIcon.setImageResource(pending ? R.drawable.icon_term_extract
                    : R.drawable.icon_term_extract_done);
            termExtractText.setAlpha(alpha);
        }
    }

    public void setListener(WebMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Changes the alpha of the whole activity window, not the popup, so 0.5 dims the page behind
     * the menu. The modified attributes must be written back with setAttributes to take effect.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public void showFontSettings() {
        // Closing the menu first restores the window alpha before the display-settings popup opens
        // on the same anchor.
        popupWindow.dismiss();
        new WebDisplaySettingPopupWindow(activity,
                new WebDisplaySettingPopupWindow.DisplaySettingListener() {

                    @Override
                    public void onTextBgChanged(int color) {
                        if (listener != null) {
                            listener.onTextBgChanged(color);
                        }
                    }

                    @Override
                    public void onFontSizeChanged(int fontSize) {
                        // The size is cached even with no listener, but the analytics event and
                        // the forward happen only when a listener is set.
                        WebMenuWindow.this.fontSize = fontSize;
                        if (listener != null) {
                            MobclickAgent.onEvent(activity,
                                    "web_mode_font_size");
                            listener.onFontSizeChanged(fontSize);
                        }
                    }

                    @Override
                    public void onTextStyleChanged(String newStyle) {
                        if (listener != null) {
                            listener.onTextStyleChanged(newStyle);
                        }
                    }

                    @Override
                    public void onTextColorChanged(int color) {
                        if (listener != null) {
                            listener.onTextColorChanged(color);
                        }
                    }

                    @Override
                    public void onAutoTextBgChanged(int color) {
                        if (listener != null) {
                            listener.onAutoTextBgChanged(color);
                        }
                    }
                }).show(simulateView);
    }

    public void showBrowserSettings() {
        // Closes the menu and opens the browser-settings popup with the current url, pageTitle and
        // auto-reading flag. Of its callbacks, only auto-reading and no-translation additions lead
        // to any action here.
        popupWindow.dismiss();
        new WebBrowserSettingPopupWindow(activity, url, pageTitle, autoReading, new WebBrowserSettingPopupWindow.Listener() {

            @Override
            public void onAddressBarPosChanged(String value) {
            }

            @Override
            public void onRightButtonChanged(String value) {
            }

            @Override
            public void onCnTransChanged(String value) {
            }

            @Override
            public void onOpenHistoryChanged(String value) {
            }

            @Override
            public void onAutoReadingModeChanged(boolean enabled) {
                Logger.d(TAG, "auto reading mode changed enabled=" + enabled);
                // Only enabling auto-reading notifies the host. After any change the local flag is
                // cleared, so a later browser-settings popup from this instance starts with it
                // off.
                if (enabled && listener != null) {
                    listener.onAutoReadingStarted();
                }
                autoReading = false;
            }

            @Override
            public void onNoTransAdded() {
                // Adding a no-translation entry triggers a page refresh through the listener.
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        }).show(simulateView);
    }

    /**
     * Posts user_id and a url to the unfav endpoint under the user's path; originalUrl is sent
     * when non-empty, otherwise url. onClick dismisses the menu right after this call, so the
     * result arrives after the popup is gone. The callbacks therefore use only activity and
     * listener.
     */
    private void removeFavorite() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("user_id", userId);
            if (TextUtils.isEmpty(originalUrl)) {
                jo.put("url", url);
            } else {
                jo.put("url", originalUrl);
            }
        } catch (Exception ignored) {
        }

        String addFavUrl = UrlManager.Companion.getInstance().getBaseUrl() +
                "/user/" + userId + "/unfav";
        ApiClient3.postDefault(addFavUrl, jo, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                // The failure and error callbacks only defer to ApiClient3's base handling and
                // show nothing extra here.
                super.onFailure2();
            }

            @Override
            public void onError(String errorMsg) {
                super.onError(errorMsg);
            }

            @Override
            public void onSuccess(JSONObject joResult) {
                // On success the user gets a toast and the host gets onFavoriteChanged. The local
                // broadcast carries url, not originalUrl, with isFav false, so receivers keyed on
                // the displayed url can update.
                super.onSuccess(joResult);
                ToastUtils.showLongToastRes(activity, R.string.rm_collection_success);
                if (listener != null)
                    listener.onFavoriteChanged();
                LocalBroadcastManager broadcastManager = LocalBroadcastManager
                        .getInstance(activity);// 获取实例
                Intent favIntent = new Intent(
                        "FavBroadcastReceiver");
                favIntent.putExtra("URL", url);
                favIntent.putExtra("isFav", false);
                broadcastManager.sendBroadcast(favIntent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click is first passed to the applog tracker. Most branches also record the item
        // through trackMenuItemClick before acting.
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.to_browser: // 跳转至浏览器
                trackMenuItemClick("open_in_mobile_browser");
                MobclickAgent.onEvent(activity, "webmenu_browser");
                KeyboardUtils2.openInBrowser(url, activity);
                popupWindow.dismiss();
                break;
            case R.id.web_menu_share: // 分享
                trackMenuItemClick("share");
                listener.onShare();
                popupWindow.dismiss();
                break;
            case R.id.web_menu_aichat_bt_layout: // ai问问
                trackMenuItemClick("ai_ask");
                // Unlike most entries, AI ask leaves the menu open; the host decides what happens
                // next.
                listener.onAiAsk();
                break;
            case R.id.web_menu_ai_search: // ai搜索
                trackMenuItemClick("ai_search");
                // Availability is checked again against the current url. For a non-matching url
                // the tap is recorded but nothing opens.
                if (!isAiSearchAvailable()) {
                    break;
                }
                MobclickAgent.onEvent(activity, "webmenu_ai_search");
                showAiSearchWindow();
                break;
            case R.id.web_menu_history: // 历史记录
                trackMenuItemClick("to_history_favoriate");
                MobclickAgent.onEvent(activity, "webmenu_history");
                Intent historyIntent = new Intent(activity,
                        MyHistoryCollectionActivity.class);
                historyIntent.putExtra("user_id", userId);
                historyIntent.putExtra("type",
                        "history");
                activity.startActivity(historyIntent);
                popupWindow.dismiss();
                break;
            case R.id.web_tab: // 全部标签页
                trackMenuItemClick("all_tags_view");
                if (listener != null) {
                    listener.onTagsView();
                }
                popupWindow.dismiss();
                break;
            case R.id.web_style_edit:
                trackMenuItemClick("custom_prompt");
                listener.onCustomPromptRequested();
                popupWindow.dismiss();
                break;
            case R.id.web_menu_term_extract_layout:
                trackMenuItemClick("ai_gen_glossary");
                // While a glossary task is pending, the tap only shows a toast and the menu stays
                // open; otherwise the request is forwarded and the menu closes.
                if (AiGlossaryTaskManager.INSTANCE.hasPendingTask()) {
                    ToastUtils.showLongToastRes(activity, R.string.ai_glossary_extract_pending_toast);
                    break;
                }
                listener.onGlossaryRequested();
                popupWindow.dismiss();
                break;
            case R.id.web_menu_collection_layout: // 添加收藏
                trackMenuItemClick("add_favoriate");
                // A favorited page is removed through the server call. Otherwise a logged-out user
                // gets the login prompt, and a logged-in user triggers a local isFav=true
                // broadcast plus activity.addCollection. The analytics event covers both
                // non-favorited paths, and the menu closes in all three.
                if (favorited) {
                    removeFavorite();
                } else {
                    if (TextUtils.isEmpty(userId)) { // 未登录
                        // 用户未登录时显示指定内容的弹窗。
                        new LoginPromptPopup(this.activity, simulateView,
                                activity.getString(
                                        R.string.fav_no_login),
                                2111);
                    } else {
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager
                                .getInstance(activity);// 获取实例
                        Intent favIntent = new Intent(
                                "FavBroadcastReceiver");
                        favIntent.putExtra("URL", url);
                        favIntent.putExtra("isFav", true);
                        broadcastManager.sendBroadcast(favIntent);
                        activity.addCollection(url);
                    }
                    MobclickAgent.onEvent(activity,
                            "webmenu_collection");
                }
                popupWindow.dismiss();
                break;
            case R.id.web_menu_feedback_layout: // 意见反馈
                trackMenuItemClick("feedback");
                try {
                    // The dialog's negative button just closes it; the positive button closes it
                    // and opens customer service. Any exception while building or showing it is
                    // swallowed, and the menu stays open either way.
                    feedbackDialog = FeedbackDialog.showFeedbackDialog(activity, null, url, new FeedbackDialog.DialogActionListener() {
                        @Override
                        public void onNegativeClick() {
                            if (feedbackDialog != null) feedbackDialog.dismiss();
                        }

                        @Override
                        public void onPositiveClick() {
                            if (feedbackDialog != null) {
                                feedbackDialog.dismiss();
                                AppUtils.openWechatCustomerService(activity);
                            }
                        }
                    });
                    // The dialog window background is made transparent before show, so only the
                    // dialog's own layout is visible.
                    feedbackDialog.getWindow().setBackgroundDrawableResource(R.color.transparant);
                    feedbackDialog.show();
                } catch (Exception ignore) {
                }
                break;
            case R.id.web_menu_set: // 显示字体设置
                trackMenuItemClick("display_setting");
                showFontSettings();
                break;
            case R.id.web_menu_read_layout:
                trackMenuItemClick("reader");
                // When reading mode is not Supported, the tap is recorded and the menu stays open.
                if (!isReadingModeSupported()) {
                    break;
                }
                MobclickAgent.onEvent(activity, "webmenu_read_mode");
                popupWindow.dismiss();
                // Posting to the decor view defers openReader to a later pass of the main loop,
                // after the dismiss call above has run.
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "open reader after menu dismissed");
                        WebReaderEntry.openReader(activity);
                    }
                });
                break;
            case R.id.web_download:
                trackMenuItemClick("save_article");
                listener.onSaveArticle();
                popupWindow.dismiss();
                // Returning here has the same effect as break, since nothing follows the switch.
                return;
            case R.id.web_menu_refresh:
                trackMenuItemClick("refresh");
                MobclickAgent.onEvent(activity, "webmenu_refresh");
                if (listener != null) {
                    listener.onRefresh();
                }
                popupWindow.dismiss();
                break;
            case R.id.web_trans_set: { // 显示浏览器设置
                trackMenuItemClick("browser_setting");
                showBrowserSettings();
                break;
            }
            case R.id.web_translation_quota_icon:
                // Opens the VIP center with isShowSvip set; the menu is not dismissed.
                Intent upgradeIntent = new Intent(activity, VIPCenterActivity.class);
                upgradeIntent.putExtra("isShowSvip", true);
                activity.startActivity(upgradeIntent);
                break;
        }
    }

    // 判断AO3的ai搜索是否可用
    private boolean isAiSearchAvailable() {
        // An empty url is never eligible; otherwise the decision rests entirely on Ao3HostManager.
        if (TextUtils.isEmpty(url)) return false;
        return Ao3HostManager.instance.isAo3Url(url);
    }

    // 显示AO3搜索窗口
    private void showAiSearchWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (activity == null) {
            Logger.e(TAG, "showAiSearchWindow: activity is null");
            return;
        }
        // The AI search popup gets the scheme-plus-authority of the page and the full url. Its
        // result URL is loaded into the visible translation tab.
        String domain = resolveDomain(url);
        new AiSearchWindow(activity, domain, url, new AiSearchWindow.SearchCallback() {
            @Override
            public void onResult(String targetUrl) {
                Logger.d(TAG, "ai search load url: " + targetUrl);
                loadUrlInWebTranslation(targetUrl);
            }
        }).show(simulateView);
    }

    // 解析域名
    private String resolveDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getAuthority();
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
                return "";
            }
            return scheme + "://" + host;
        } catch (Exception e) {
            Logger.e(TAG, "resolveDomain error: " + e.getMessage());
            return "";
        }
    }

    // 显示主题菜单
    private void showThemeMenu(View anchor) {
        // Turns the current ThemeMode into the picker's key; LIGHT and any other value select
        // "light".
        ThemeManager.ThemeMode mode = ThemeManager.Companion.getInstance(activity).getThemeMode();
        String selectedKey;
        switch (mode) {
            case DARK:
                selectedKey = "dark";
                break;
            case SYSTEM:
                selectedKey = "system";
                break;
            case LIGHT:
            default:
                selectedKey = "light";
                break;
        }

        List<WebSettingOptionPopupWindow.OptionItem> options = new ArrayList<>();
        options.add(new WebSettingOptionPopupWindow.OptionItem("light", activity.getString(R.string.day_model), null, null, null));
        options.add(new WebSettingOptionPopupWindow.OptionItem("dark", activity.getString(R.string.night_model), null, null, null));
        options.add(new WebSettingOptionPopupWindow.OptionItem("system", activity.getString(R.string.follow_system), null, null, null));
        themePicker = new WebSettingOptionPopupWindow(
                activity,
                options,
                selectedKey,
                picked -> {
                    // A null pick falls back to light. After applying, the whole menu is
                    // dismissed, and null is returned as the callback's required return value.
                    String mode_ = picked != null ? picked.getKey() : "light";
                    applyTheme(mode_);
                    dismissMenu();
                    return null;
                }
        );
        themePicker.showNearAnchor(anchor);
    }

    // 关闭菜单
    public void dismissMenu() {
        // Safe before the window exists. When it does dismiss, the onDismiss cleanup runs.
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    // 更新ai问问按钮显示状态
    private void updateAiChatButton(AccessStatus access) {
        // A null status is treated as LOADING. The icon drawable is the same in every state; only
        // the alpha, text and visibility differ. AVAILABLE and LOAD_COMPLETE leave the alpha as
        // laid out, because the views are fresh for each menu. LOADING, UNAVAILABLE and NOT_MEMBER
        // dim both to 0.4, and NOT_SHOW hides the whole layout.
        if (access == null) {
            access = AccessStatus.LOADING;
        }
        switch (access) {
            case LOADING:
                aiChatIcon.setImageResource(R.drawable.icon_ai_chat_available);
                aiChatIcon.setAlpha(0.4f);
                aiChatText.setAlpha(0.4f);
                aiChatText.setText(activity.getResources().getText(R.string.ask_ai_loading));
                break;
            case AVAILABLE:
                aiChatIcon.setImageResource(R.drawable.icon_ai_chat_available);
                break;
            case LOAD_COMPLETE:
                aiChatIcon.setImageResource(R.drawable.icon_ai_chat_available);
                aiChatText.setTextColor(activity.getResources().getColor(R.color.web_menu_item_tv));
                aiChatText.setText(activity.getResources().getText(R.string.ask_ai));
                break;
            case UNAVAILABLE:
            case NOT_MEMBER:
                aiChatIcon.setImageResource(R.drawable.icon_ai_chat_available);
                aiChatIcon.setAlpha(0.4f);
                aiChatText.setAlpha(0.4f);
                break;
            case NOT_SHOW:
                aiChatLayout.setVisibility(View.GONE);
                aiChatText.setTextColor(activity.getResources().getColor(R.color.web_menu_item_tv));
                break;
        }
    }

    private void setViewEnabled(View target, boolean enabled) {
        // A null target is ignored. A disabled view also drops to 0.4 alpha, so the disabled look
        // matches the other dimmed entries.
        if (target == null) {
            return;
        }
        target.setEnabled(enabled);
        target.setAlpha(enabled ? 1f : 0.4f);
    }

    private void updateClipboardState(ClipboardState state) {
        // A null state is treated as UNAVAILABLE. The field is stored before the view guard, so
        // refreshClipboardState sees the new state even when the views are absent. DONE keeps full
        // alpha but disables the entry, so a finished save reads as done and cannot be started
        // again. LOADING and UNAVAILABLE are both dimmed and disabled, and differ only in their
        // text.
        if (state == null) {
            state = ClipboardState.UNAVAILABLE;
        }
        this.clipboardState = state;
        if (downloadLayout == null || downloadText == null) return;
        switch (state) {
            case LOADING:
                downloadLayout.setAlpha(0.4f);
                downloadLayout.setEnabled(false);
                downloadText.setText(R.string.offline_clipboard_loading);
                downloadIcon.setImageResource(R.drawable.offline_clipboard_icon);
                break;
            case AVAILABLE:
                downloadLayout.setAlpha(1f);
                downloadLayout.setEnabled(true);
                downloadText.setText(R.string.offline_clipboard);
                downloadIcon.setImageResource(R.drawable.offline_clipboard_icon);
                break;
            case DONE:
                downloadLayout.setAlpha(1f);
                downloadLayout.setEnabled(false);
                downloadText.setText(R.string.offline_clipboard_done);
                downloadIcon.setImageResource(R.drawable.offline_clipboard_icon);
                break;
            case UNAVAILABLE:
                default:
                downloadLayout.setAlpha(0.4f);
                downloadLayout.setEnabled(false);
                downloadText.setText(R.string.offline_clipboard);
                downloadIcon.setImageResource(R.drawable.offline_clipboard_icon);
                break;
        }
    }

    /**
     * States of the save/offline-clipboard entry, as rendered by updateClipboardState.
     */
    public enum ClipboardState {
        LOADING,
        UNAVAILABLE,
        AVAILABLE,
        DONE
    }

    // 应用主题
    private void applyTheme(String mode) {
        // The global themeChanged flag is set before the mode is applied. Each branch stores the
        // mode in ThemeManager, saves the matching night-mode constant under MODE_NIGHT_KEY and
        // sets it on the activity's AppCompat delegate, which may recreate the activity when the
        // effective mode changes.
        AppInitializer.themeChanged = true;

        switch (mode) {
            case "dark":
            darkMode = true;
                ThemeManager.Companion.getInstance(activity).setThemeMode(ThemeManager.ThemeMode.DARK);
                PreferenceHelper.putInt(activity, MODE_NIGHT_KEY, AppCompatDelegate.MODE_NIGHT_YES);
                activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
                // "system" leaves darkMode unchanged, so onDarkModeChanged below reports the
                // previous value.
                ThemeManager.Companion.getInstance(activity).setThemeMode(ThemeManager.ThemeMode.SYSTEM);
                PreferenceHelper.putInt(activity, MODE_NIGHT_KEY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "light":
            // Any unrecognised key is treated as light.
            default:
                darkMode = false;
                ThemeManager.Companion.getInstance(activity).setThemeMode(ThemeManager.ThemeMode.LIGHT);
                PreferenceHelper.putInt(activity, MODE_NIGHT_KEY, AppCompatDelegate.MODE_NIGHT_NO);
                activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
        if (listener != null) {
            listener.onDarkModeChanged(darkMode);
        }
        refreshDarkModeText();
    }

    private void setupReadingMode() {
        // With no reading entry or no visible WebView, no listener is registered, so
        // removeReadingModeListener has nothing to remove.
        if (readLayout == null) {
            return;
        }
        readingWebView = getVisibleWebView();
        if (readingWebView == null) {
            return;
        }
        readingModeListener = (webView, result) -> {
            if (webView == readingWebView && readLayout != null) {
                // Events may arrive on any thread; View.post moves the button and clipboard
                // refresh onto the UI thread, and only events for the captured WebView get this
                // far.
                readLayout.post(() -> {
                    updateReadingButton(readLayout);
                    refreshClipboardState();
                });
            }
        };
        ReadingModeState.INSTANCE.addListener(readingModeListener);
    }

    private void trackMenuItemClick(String item) {
        // A null url or userId is sent as an empty string. A JSON error is only logged, and the
        // event is still sent with whatever fields were set.
        JSONObject payload = new JSONObject();
        try {
            payload.put("item", item);
            payload.put("url", url != null ? url : "");
            payload.put("user_id", userId != null ? userId : "");
        } catch (Exception e) {
            Logger.d(TAG, "trackWebMenuItemClick error: " + e.getMessage());
        }
        DataTrackingUtil.trackEventObject("click_web_menu_item", payload);
    }

    private void removeReadingModeListener() {
        // Calling this again does nothing, because the field is cleared after removal;
        // readingWebView is cleared as well.
        if (readingModeListener != null) {
            ReadingModeState.INSTANCE.removeListener(readingModeListener);
            readingModeListener = null;
        }
        readingWebView = null;
    }

    private void updateReadingButton(View layout) {
        // Recomputed from the visible WebView each time, so the enabled state and the 1 or 0.4
        // alpha follow the current reading-mode result.
        if (layout == null) {
            return;
        }
        boolean enabled = isReadingModeSupported();
        layout.setEnabled(enabled);
        layout.setAlpha(enabled ? 1f : 0.4f);
    }

    private boolean isReadingModeSupported() {
        // Uses the WebView visible now, not readingWebView, so a tab change made while the menu is
        // open is reflected.
        WebView wv = getVisibleWebView();
        if (wv == null) {
            return false;
        }
        ReadingModeResult result = ReadingModeState.INSTANCE.current(wv);
        return result instanceof ReadingModeResult.Supported;
    }

    private boolean canClipOffline() {
        // Offline clipping needs a visible WebView, a Supported reading-mode result and that
        // result's canClip flag; any missing piece yields false.
        WebView wv = getVisibleWebView();
        if (wv == null) {
            return false;
        }
        ReadingModeResult result = ReadingModeState.INSTANCE.current(wv);
        if (!(result instanceof ReadingModeResult.Supported)) {
            return false;
        }
        return ((ReadingModeResult.Supported) result).getCanClip();
    }

    private WebView getVisibleWebView() {
        // Follows activity, then view model, then visible fragment, then its WebView. A missing
        // link gives null, which callers treat as unsupported.
        if (activity == null) {
            return null;
        }
        WebTabsViewModel vm = activity.getWebContainerViewModel();
        if (vm == null) {
            return null;
        }
        WebTranslationFragmentV2 fragment = vm.findVisibleFragment();
        if (fragment == null) {
            return null;
        }
        return fragment.getWebView();
    }

    /**
     * The detail panel starts hidden because quotaExpanded is false. Tapping the quota container
     * toggles the panel and its arrow, and the upsell card opens the VIP center. The container is
     * shown only when user info exists. VIP users see model quotas, with "svip" getting the
     * unlimited description. Others see free, point-exchangeable and balance figures read from
     * EvvaBex.
     */
    private void setupQuotaSection(final Activity activity){
        DrawableTextView quotaDetailText = view.findViewById(R.id.web_translation_quota);
        quotaLayout = view.findViewById(R.id.web_translation_quota_layout);
        if (quotaExpanded) {
            quotaLayout.setVisibility(View.VISIBLE);
        } else {
            quotaLayout.setVisibility(View.GONE);
        }
        CardView svipCard = view.findViewById(R.id.svip_card);
        svipCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent= new Intent(activity, VIPCenterActivity.class);
                intent.putExtra("isShowSvip", true);
                activity.startActivity(intent);
            }
        });
        quotaContainer = view.findViewById(R.id.web_menu_quota_container);
        quotaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                quotaExpanded = !quotaExpanded;
                if (quotaExpanded) {
                    quotaLayout.setVisibility(View.VISIBLE);
                    quotaDetailText.setRightDrawable(R.drawable.up_arrow_black_web);
                } else {
                    quotaLayout.setVisibility(View.GONE);
                    quotaDetailText.setRightDrawable(R.drawable.down_arrow_black_web);
                }
            }
        });

        quotaContainer = view.findViewById(R.id.web_menu_quota_container);
        downloadLayout = view.findViewById(R.id.web_download);
        LinearLayout quotaUnvipContainer = view.findViewById(R.id.quota_unvip_container);
        LinearLayout quotaInfoContainer = view.findViewById(R.id.quota_info_container);
        CardView svipCard_menu = view.findViewById(R.id.svip_card);
        TextView usageDescriptionTextView = view.findViewById(R.id.usage_description);
        TextView deepSeekQuotaTextView1 = view.findViewById(R.id.deepseek_quota1);
        TextView deepSeekQuotaTextView2 = view.findViewById(R.id.deepseek_quota2);
        TextView otherModelsQuotaTextView = view.findViewById(R.id.other_models_quota);
        TextView freeTranslateDescriptionTextView = view.findViewById(R.id.tvFreeQuota);
        TextView pointWebDescriptionTextView = view.findViewById(R.id.tvExchangeableQuota);
        TextView pointBalanceTextView = view.findViewById(R.id.tvCurrentBalance);
        ImageView quotaIcon = view.findViewById(R.id.web_translation_quota_icon);
        // The quota icon uses the shared onClick, which opens the VIP center with isShowSvip.
        quotaIcon.setOnClickListener(this);

        if (UserManager.getInstance().getUserInfo() == null){
            quotaContainer.setVisibility(View.GONE);
        }else {
            quotaContainer.setVisibility(View.VISIBLE);
        }

        if(UserManager.getInstance().isVip()) {
            quotaDetailText.setText(R.string.model_rights_svip_number);
            // The "svip" type hides the upsell card and the second quota line, and shows the
            // unlimited description. Any other VIP type keeps the card and shows the remaining
            // premium-model count.
            if (UserManager.getInstance().getUserInfo().getVip_type().equals("svip")){
                quotaIcon.setImageResource(R.drawable.web_menu_svip_icon);
                quotaDetailText.setTextColor(activity.getColor(R.color.web_translation_quota_svip));
                svipCard_menu.setVisibility(View.GONE);
                usageDescriptionTextView.setText(Html.fromHtml(activity.getString(R.string.web_menu_ds_infinite_description)));
                deepSeekQuotaTextView1.setText(R.string.term_rights_vip_number);
                deepSeekQuotaTextView1.setTextColor(activity.getColor(R.color.web_translation_quota_svip));
                deepSeekQuotaTextView2.setVisibility(View.GONE);
                otherModelsQuotaTextView.setTextColor(activity.getColor(R.color.web_translation_quota_svip));
            }else {
                quotaIcon.setImageResource(R.drawable.web_menu_vip_icon);
                quotaDetailText.setTextColor(activity.getColor(R.color.web_translation_quota_vip));
                svipCard_menu.setVisibility(View.VISIBLE);
                usageDescriptionTextView.setText(Html.fromHtml(activity.getString(R.string.web_menu_ds_limit_description)));
                otherModelsQuotaTextView.setTextColor(activity.getColor(R.color.web_translation_quota_vip));
                deepSeekQuotaTextView1.setTextColor(activity.getColor(R.color.web_translation_quota_vip));
                // The remaining count is shown with a trailing space, followed by the second quota
                // text, which this branch makes visible.
                deepSeekQuotaTextView1.setText(EvvaBex.getInstance().getPremiumModelTranslateRemain()+" ");
                deepSeekQuotaTextView2.setVisibility(View.VISIBLE);
            }
            quotaInfoContainer.setVisibility(View.VISIBLE);
            quotaUnvipContainer.setVisibility(View.GONE);
        }
        else {
            quotaInfoContainer.setVisibility(View.GONE);
            quotaUnvipContainer.setVisibility(View.VISIBLE);
            quotaIcon.setImageResource(R.drawable.web_menu_unvip_icon);
            // The header total is the remaining point-web count plus the remaining free count,
            // followed by the sentences unit. Example: 30 point-web and 20 free give "50" plus
            // that text.
            quotaDetailText.setText(""+(EvvaBex.getInstance().getPointWebRemain()+EvvaBex.getInstance().getFreeTranslateRemain())+activity.getResources().getText(R.string.sentences));
            quotaDetailText.setTextColor(activity.getColor(R.color.color1));
            svipCard_menu.setVisibility(View.VISIBLE);
            // Each description string receives its count as a %s argument and is then parsed as
            // HTML, so markup in the resource string is rendered.
            freeTranslateDescriptionTextView.setText(Html.fromHtml(String.format(activity.getString(R.string.web_menu_free_description), "" + EvvaBex.getInstance().getFreeTranslateRemain())));
            pointWebDescriptionTextView.setText(Html.fromHtml(String.format(activity.getString(R.string.web_menu_point_description), "" + EvvaBex.getInstance().getPointWebRemain())));
            // The balance line is the label text directly followed by the remaining point count,
            // with no separator added.
            pointBalanceTextView.setText(""+activity.getResources().getText(R.string.web_menu_point_balance)+EvvaBex.getInstance().getPointRemain());
        }
    }

}
