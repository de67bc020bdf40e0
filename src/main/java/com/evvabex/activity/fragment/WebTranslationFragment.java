/*
 * Hosts a WebTranslateLayout inside a WebContainerActivity, feeding it the page URL, tag and
 * offline flag from arguments or saved state, the current user and the theme, and passing its
 * callbacks back to the activity's IWebContainer. Page changes and going home become
 * WebContainerTabInfo updates through updateWebTab, and close goes through closeContainer.
 * onCreateView must run before onViewCreated, onResume and onDestroyView, since those use
 * webTranslateLayout without a null check. Results of started activities are dispatched by request
 * code in onActivityResult, mostly refreshing the user, the stored usage count and the
 * WebTabManager. showTrialVipOffer shows trial-offer UI to non-VIP users and tracks a purchase
 * from a background thread.
 */
package com.evvabex.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.interpreter.webcontainer.IWebContainer;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.model.WebContainerTabInfo;
import com.evvabex.activity.popupwindow.VipBenefitPopup;
import com.evvabex.activity.utils.ActivityUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.BitmapUtils;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ThemeUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.webtranslate.WebTranslateLayout;

import java.io.File;

import app.core.AppInitializer;

import popup.PopupHelper;

import com.bytedance.applog.tracker.Tracker;

import dialog.TrialOfferDialog;
import ui.WebTabManager;

import vip.VipProductManager;

public class WebTranslationFragment extends Fragment {

    /**
     * Set once in onCreateView from the inflated layout; most methods below dereference it
     * directly.
     */
    private WebTranslateLayout webTranslateLayout;
    /**
     * Starts from arguments or saved state, then follows the page through onPageChanged.
     */
    private String webUrl;
    private String tag;
    /**
     * Boxed flag passed to loadPage and saved under "isOffline"; it stays null until read from
     * arguments.
     */
    private Boolean offline;
    /**
     * Taken from the hosting WebContainerActivity in onViewCreated; updateWebTab does nothing
     * while it is null.
     */
    private IWebContainer webContainerViewModel;
    private boolean initialized = true;
    /**
     * Replaced with a fresh instance after several activity results, so any listener set on the
     * old one is dropped.
     */
    private WebTabManager webTabManager;

    /**
     * Returns home first when the launching intent asks for it, then finishes the container;
     * exceptions, including a detached fragment at the intent lookup, are printed and swallowed.
     */
    private void closeContainer() {
        try {
            if (ActivityUtils.needsReturnToHome(getActivity().getIntent())) {
                ActivityUtils.returnToHome(getActivity());
            }
            WebContainerActivity activity = (WebContainerActivity) getActivity();
            if (activity != null) {
                activity.finishActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getUserId() {
        return UserManager.getInstance().getUserId(getContext());
    }

    /**
     * The preference key is the user id followed by "webTransTimes", so user "42" reads
     * "42webTransTimes"; the default is 0 and the result goes into the shared static
     * AppInitializer.webTransTimes.
     */
    private void loadWebTransTimes() {
        AppInitializer.webTransTimes = (Integer) PreferenceHelper.get(getContext(), getUserId() + "webTransTimes", 0);
    }

    /**
     * Only non-VIP users get the offer; the product loads asynchronously, and a null product shows
     * nothing.
     */
    private void showTrialVipOffer() {
        if (!UserManager.getInstance().isVip()) {
            VipProductManager.loadTrialProduct(new VipProductManager.VipProductListener() {
                @Override
                public void onProductLoaded(final VIPProduct product) {
                    if (product != null) {
                        // Open popups are closed before the trial dialog and the benefit popup are
                        // both shown over webTranslateLayout.
                        PopupHelper.getInstance().closePopups(getActivity());
                        new TrialOfferDialog(getActivity()).show(webTranslateLayout,
                                UserManager.getInstance().getToken(), UserManager.getInstance().getLoginType(), true, null);
                        new VipBenefitPopup(getActivity(), webTranslateLayout, new VipBenefitPopup.VipBenefitPopupListener() {

                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The user display is refreshed at once, before the VIP status
                                    // is synced.
                                    webTranslateLayout.updateUser(UserManager.getInstance().getUserInfo());
                                    // The sync and the tracking run on a new thread; all
                                    // exceptions there are swallowed, so a failed sync skips the
                                    // events silently.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                VipProductManager.syncVipStatus(getActivity(), UserManager.getInstance().getToken(), "", true);
                                                // Purchase events fire only if the user is VIP after
                                                // the sync; product type "4" picks the svip order
                                                // label and every other type the vip label.
                                                if (UserManager.getInstance().isVip()) {
                                                    if ("4".equals(product.getType())) {
                                                        DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "1yuantrail_svip");
                                                    } else {
                                                        DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "1yuantrail_vip");
                                                    }
                                                    DataTrackingUtil.trackEvent("success_purchase_member", "amount", product.getPrice());
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });
                        // Tracked once both offer views are shown, whatever the later purchase
                        // result.
                        DataTrackingUtil.trackSimpleEvent("click_trail_1yuan_vip_web_trans");
                    }
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean z) {
        // Each lifecycle hook forwards to Tracker before calling super.
        Tracker.onHiddenChanged(this, z);
        super.onHiddenChanged(z);
        // Skip all UI work once the fragment is detached or while isRemoving() is true, since getActivity() and getContext()
        // would be null and resources unavailable.
        if (getContext() == null || getActivity() == null || isRemoving()) {
            return;
        }
        // The layout is notified only when the fragment becomes visible, not when it is hidden.
        if (!z) {
            if(webTranslateLayout != null){
                webTranslateLayout.onShown();
            }
        }
        try {
            // The theme is reapplied on every visibility change; the value "1" selects the dark
            // status bar and night mode, any other value the defaults.
            String darkModeJudge = getString(R.string.dark_mode_judge);
            if (TextUtils.equals(darkModeJudge, "1")) {
                ThemeUtils.setStatusBarColor(getActivity(), R.color.dark);
                if (webTranslateLayout != null) {
                    webTranslateLayout.setNightMode(true);
                }

            } else {
                ThemeUtils.setDefaultStatusBar(getActivity());
                if (webTranslateLayout != null) {
                    webTranslateLayout.setNightMode(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
        // Assumes onCreateView has already set the layout.
        webTranslateLayout.resume();
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the layout exists; onViewCreated reads "webUrl" and "tag" back
        // and onCreateView reads "is_faved". Exceptions are swallowed.
        try {
            if (webTranslateLayout != null) {
                outState.putString("webUrl", webTranslateLayout.getWebUrl());
                outState.putString("tag", tag);
                outState.putBoolean("is_faved", webTranslateLayout.isFaved());
                outState.putBoolean("isOffline", offline);

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) {
            return;
        }
        String userId = UserManager.getInstance().getUserId(getContext());
        // Arguments are read first, so a saved state then overrides the URL and tag.
        if (getArguments() != null) {
            webUrl = getArguments().getString("webUrl");
            tag = getArguments().getString("tag");
            offline = getArguments().getBoolean("isOffline");
        }
        if (savedInstanceState != null) {
            webUrl = savedInstanceState.getString("webUrl");
            tag = savedInstanceState.getString("tag");
            offline = getArguments().getBoolean("isOffline");
        }
        // A null or empty URL only shows a toast, and no page is loaded.
        if (TextUtils.isEmpty(webUrl)) {
            Toast.makeText(getContext(), "请确认您的网址", Toast.LENGTH_SHORT).show();
        } else {
            webTranslateLayout.loadPage("", webUrl, null, false, offline);
        }
        WebContainerActivity activity = (WebContainerActivity) getActivity();
        if (activity != null) {
            webContainerViewModel = activity.getWebContainerViewModel();
        }
        // Bridges layout events to the container: page changes update the tab, going home stores a
        // preview, and close finishes the activity.
        webTranslateLayout.setOnWebTranslationListener(new WebTranslateLayout.WebTranslationListener() {
            @Override
            public void onPageChanged(String title, String url) {
                // Keeps webUrl current and sends the new title and URL with no preview image.
                webUrl = url;
                updateWebTab(title, url, null);
            }

            @Override
            public void onGoHome() {
                // Saves a cropped screenshot as a PNG named by the current millisecond time and
                // stores its path as the tab preview; the container is then told to go home with
                // "web_page_view" and to scroll to the bottom.
                File file = BitmapUtils.saveBitmap(captureWebView(), System.currentTimeMillis() + ".png");
                updateWebTab(null, null, file.getAbsolutePath());
                webContainerViewModel.onTabGoHome("web_page_view");
                webContainerViewModel.onScrollBottom();
            }

            @Override
            public void onClose() {
                closeContainer();
            }
        });
        // The usage count is loaded after the listener is set, once per view creation.
        loadWebTransTimes();

        // With no stored user id, a login tip is shown over the page, which still loads.
        if (TextUtils.isEmpty(userId)) {
            webTranslateLayout.showLoginTip(getString(R.string.log_in_before_using_web_translation), "");
        }
    }

    /**
     * Adds the page to the favorites and marks the current page as faved once stored.
     */
    public void saveWebTab(String url) {
        // The listener is replaced on every call; the page is marked faved only if the layout
        // still shows the same URL when the add completes, so a page left in the meantime stays
        // unmarked. Exceptions are printed and swallowed.
        try {
            webTabManager.setListener(new WebTabManager.WebTabListener() {
                @Override
                public void onFavoriteAdded(String url) {
                    if (TextUtils.equals(webTranslateLayout.getWebUrl(), url)) {
                        webTranslateLayout.faved = true;
                    }
                }
            });
            webTabManager.addFavorite(url, webTranslateLayout.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The capture is cropped to 251dp converted to pixels, which is roughly 753 px at a density of
     * 3.
     */
    public Bitmap captureWebView() {
        return BitmapUtils.cropToHeight(BitmapUtils.captureView(webTranslateLayout),
                DensityUtils.dp2px(getActivity(), 251.0F));
    }

    /**
     * Title and preview are always set, even when null, while the URL is set only when non-null;
     * each update is stamped with the current time.
     */
    private void updateWebTab(String title, String url, String capturePreview) {
        if (webContainerViewModel != null) {
            WebContainerTabInfo webTabInfo = new WebContainerTabInfo();
            webTabInfo.setTag(tag);
            webTabInfo.setCapturePreview(capturePreview);
            webTabInfo.setTitle(title);
            if (url != null) {
                webTabInfo.setUrl(url);
            }
            webTabInfo.setTimeStamp(System.currentTimeMillis());
            webContainerViewModel.updateWebTab(webTabInfo);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Three style-related request codes share one handler that reads two boolean extras,
            // both false when absent.
            case 2001:
            case 2002:
            case 2119:
                if (data != null) {
                    boolean reset = data.getBooleanExtra("reset_style", false);
                    boolean saveResult = data.getBooleanExtra("hide_style_edit", false);
                    webTranslateLayout.applyStyleResult(reset, saveResult);
                }
                break;
            // After a successful result the count is reloaded, the tab manager rebuilt and the
            // user refreshed.
            case 2110:
                if (resultCode == Activity.RESULT_OK) {
                    loadWebTransTimes();
                    webTabManager = new WebTabManager(getActivity(), null);
                    webTranslateLayout.updateUser(UserManager.getInstance().getUserInfo());
                }
                break;
            // The manager is rebuilt before saveWebTab, so the favorite is added through the new
            // instance for the page now shown.
            case 2111:
                if (resultCode == Activity.RESULT_OK) {
                    loadWebTransTimes();
                    webTabManager = new WebTabManager(getActivity(), null);
                    saveWebTab(webTranslateLayout.getWebUrl());
                    webTranslateLayout.updateUser(UserManager.getInstance().getUserInfo());
                }
                break;
            // A successful result recreates the manager and then runs the trial offer, which does
            // nothing for users who are already VIP.
            case 2112:
                if (resultCode == Activity.RESULT_OK) {
                    webTabManager = new WebTabManager(getActivity(), null);
                    showTrialVipOffer();
                }
                break;
            // VIP users get the control panel refreshed at once; others are sent to
            // VIPCenterActivity with code 2114, whose successful result below does the same
            // refresh.
            case 2113:
                if (resultCode == Activity.RESULT_OK) {
                    loadWebTransTimes();
                    webTabManager = new WebTabManager(getActivity(), null);
                    if (UserManager.getInstance().isVip()) {
                        webTranslateLayout.controlPanel.onVipChanged();
                    } else {
                        startActivityForResult(new Intent(getActivity(), VIPCenterActivity.class), 2114);
                    }
                }
                break;
            case 2114:
                if (resultCode == Activity.RESULT_OK) {
                    webTabManager = new WebTabManager(getActivity(), null);
                    webTranslateLayout.controlPanel.onVipChanged();
                }
                break;
            // A returned "search_text" replaces the layout's URL; a null extra is ignored.
            case 1011:
                if (resultCode == Activity.RESULT_OK) {
                    String searchText = data.getStringExtra("search_text");
                    if (searchText != null) {
                        webTranslateLayout.setWebUrl(searchText);
                    }
                }
                break;
            // The next three codes each start one layout feature after a successful result.
            case 2116:
                if (resultCode == Activity.RESULT_OK) {
                    webTranslateLayout.showFloatingTranslate();
                }
                break;
            case 2117:
                if (resultCode == Activity.RESULT_OK) {
                    webTranslateLayout.showAutoReadFloating();
                }
                break;
            case 3002:
                if (resultCode == Activity.RESULT_OK) {
                    webTranslateLayout.startReadAloud(false);
                }
                break;
            // This code and 2118 below only refresh the user display.
            case 2888:
                if (resultCode == Activity.RESULT_OK) {
                    webTranslateLayout.updateUser(UserManager.getInstance().getUserInfo());
                }
                break;
            case 2118:
                if (resultCode == Activity.RESULT_OK) {
                    webTranslateLayout.updateUser(UserManager.getInstance().getUserInfo());
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, tab manager and user are set up here, before onViewCreated loads the page.
        View view = inflater.inflate(R.layout.activity_webview_translate, container, false);
        webTranslateLayout = view.findViewById(R.id.webview_translate_view);
        webTabManager = new WebTabManager(getActivity(), null);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // When the manager holds no user info but a user id is stored, the info is rebuilt from
        // the "u_name" and "u_icon" preferences and stored back in the manager; with no id, null
        // is passed to the layout.
        if (userInfo == null && !TextUtils.isEmpty(UserManager.getInstance().getUserId(getContext()))) {
            userInfo = new UserInfo();
            userInfo.setId(UserManager.getInstance().getUserId(getContext()));
            userInfo.setName((String) PreferenceHelper.get(getContext(), "u_name", ""));
            userInfo.setAvatar((String) PreferenceHelper.get(getContext(), "u_icon", ""));
            UserManager.getInstance().setUserInfo(userInfo);
        }
        webTranslateLayout.setUser(userInfo);
        // Auto-read mode comes from preferences and defaults to false.
        Boolean aBoolean = (Boolean) PreferenceHelper.get(getContext(), "auto_read_mode", false);
        webTranslateLayout.setAutoReadMode(aBoolean);
        // Restores the faved flag that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            boolean isFaved = savedInstanceState.getBoolean("is_faved", false);
            webTranslateLayout.setURLfaved(isFaved);
        }

        // Only the status bar is themed here; onHiddenChanged also sets the layout's night mode.
        if (getContext() == null || getActivity() == null) {
        } else {
            String darkModeJudge = getString(R.string.dark_mode_judge);
            if (TextUtils.equals(darkModeJudge, "1")) {
                ThemeUtils.setStatusBarColor(getActivity(), R.color.dark);
            } else {
                ThemeUtils.setDefaultStatusBar(getActivity());
            }
        }
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout is released after super, once the view is torn down.
        webTranslateLayout.release();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwards the visibility hint to Tracker before the base class handles it.
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }
}
