/*
 * Opens a web page in a WebTranslateLayout for translation. The address comes from saved state, or
 * else from a shared plain-text intent, a "web_url" extra or the intent's data URI. onCreate
 * resolves the address, asks for missing storage permission, applies the night-mode preference and
 * calls initViews. initViews restores the user, the favourite flag and the theme, then starts
 * loading the page. Results from screens opened for a result come back through onActivityResult,
 * where the request code decides which follow-up runs. Back presses go to the layout first, and
 * the address and favourite flag survive recreation through onSaveInstanceState.
 */
package com.evvabex.activity.activity;

import dialog.TrialOfferDialog;
import dialog.CollectionManager;
import dialog.VipPurchaseHelper;
import dialog.PermissionDialog;

import app.core.AppInitializer;
import app.network.ApiUrls;
import api.VipApi;
import pay.PayManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseShareActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.WindowUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.IntentUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.utils.StartupHelper;
import com.evvabex.activity.utils.PermissionChecker;
import com.evvabex.activity.view.webtranslate.WebTranslateLayout;

public class WebTranslationActivity extends BaseShareActivity {
  /**
   * Set in onCreate from the "webUrl" saved-state key or from the launching intent. initViews
   * reads it to decide whether to load.
   */
  private String webUrl;
  private WebTranslateLayout translateLayout;
  private CollectionManager collectionManager;
  /**
   * Created only the first time storage permission is found missing. It is dismissed when the
   * permission result arrives.
   */
  private PermissionDialog permissionDialog;
  private boolean isFirst = true;

  private String getUserId() {
    return UserManager.getInstance().getUserId(this);
  }

  /**
   * The preference key is the user id followed by "webTransTimes": a user id of "42" reads
   * "42webTransTimes". When nothing is stored the result is 0, and it goes into the static
   * AppInitializer.webTransTimes. This runs at the end of onCreate and after request codes 2110,
   * 2111 and 2113 return OK.
   */
  private void loadTransTimes() {
    String name = getUserId() + "webTransTimes";
    AppInitializer.webTransTimes = (Integer) PreferenceHelper.get(this, name, 0);
  }

  private void initViews(Bundle savedInstanceState) {
    translateLayout = findViewById(R.id.webview_translate_view);
    collectionManager = new CollectionManager(this, null);
    UserInfo userInfo = UserManager.getInstance().getUserInfo();
    // When the manager has no cached user but a user id is stored, a UserInfo is rebuilt from that
    // id and the saved "u_name" and "u_icon" preferences. It is then cached back in the manager so
    // later calls find it.
    if (userInfo == null && !TextUtils.isEmpty(UserManager.getInstance().getUserId(this))) {
      userInfo = new UserInfo();
      userInfo.setId(UserManager.getInstance().getUserId(this));
      userInfo.setName((String) PreferenceHelper.get(this, "u_name", ""));
      userInfo.setAvatar((String)PreferenceHelper.get(this, "u_icon", ""));
      UserManager.getInstance().setUserInfo(userInfo);
    }
    translateLayout.setUser(userInfo);
    translateLayout.setAutoReadMode((Boolean) PreferenceHelper.get(this, "auto_read_mode", false));
    translateLayout.setOnWebTranslationListener(new WebTranslateLayout.WebTranslationListener() {
      @Override
      public void onPageLoaded(String title, String url) {

      }

      @Override
      public void onMark() {
        // Marking ends the screen the same way as back, including starting the main screen first
        // when launched from outside.
        finishActivity();
      }

      @Override
      public void onAction() {

      }
    });
    // Restores the favourite flag that onSaveInstanceState stored under "is_faved". The default is
    // false.
    if (savedInstanceState != null) {
      boolean fav = savedInstanceState.getBoolean("is_faved", false);
      translateLayout.setURLfaved(fav);
    }
    // The theme follows the dark_mode_judge string resource. "1" gives a dark status bar and night
    // mode on the layout; any other value gives a light status bar.
    if (TextUtils.equals(getString(R.string.dark_mode_judge), "1")) {
      WindowUtils.setStatusBarColor(this, R.color.dark);
      translateLayout.setNightMode(true);
    } else {
      WindowUtils.setLightStatusBar(this);
      translateLayout.setNightMode(false);
    }
    if (TextUtils.isEmpty(webUrl) || !webUrl.contains("moblink://")) {
      translateLayout.loadUrl("", webUrl, getIntent().getStringExtra("browser_id"),false);
    }
  }

  private void offerTrialVip() {
    // VIP users are never offered the trial. For everyone else, the trial product is fetched
    // asynchronously, and only a non-null product leads to binding PayManager, showing
    // TrialOfferDialog and creating a VipPurchaseHelper.
    if (UserManager.getInstance().isVip()) {
      return;
    }
    VipApi.loadTrialProduct(new VipApi.VipProductCallback() {
      @Override
      public void onResult(VIPProduct product) {
        if (product != null) {
          PayManager.getInstance().bind(WebTranslationActivity.this);
          new TrialOfferDialog(WebTranslationActivity.this).show(translateLayout, UserManager.getInstance().getCurrentUserId(), UserManager.getInstance().getToken(), true, null);
          new VipPurchaseHelper(WebTranslationActivity.this, translateLayout, new VipPurchaseHelper.VipPurchaseCallback() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                translateLayout.onUserLoggedIn(UserManager.getInstance().getUserInfo());

                // After a successful purchase, user info is refreshed on a background thread. The
                // two purchase events are tracked only if the refreshed user is VIP, and any
                // exception in this thread is dropped.
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      VipApi.refreshUserInfo(WebTranslationActivity.this, UserManager.getInstance().getCurrentUserId(), "", true);
                      if (UserManager.getInstance().isVip()) {
                        DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "1yuantrail_vip");
                        DataTrackingUtil.trackEvent("success_purchase_member", "amount", product.getPrice());
                      }
                    } catch (Exception e) {
                    }
                  }
                }).start();
              }
            }
          });
          DataTrackingUtil.trackSimpleEvent("click_trail_1yuan_vip_web_trans");
        }
      }
    });
  }

  private void finishActivity() {

    // When IntentUtils reports that the intent came from outside the app, the main screen is
    // started before this activity finishes.
    if (IntentUtils.isFromExternal(getIntent())) {
      IntentUtils.startMain(this);
    }
    finish();
  }

  public void addCollection(final String url) {
    try {
      // The callback is replaced on every call. It compares against the page shown when the result
      // arrives, so a result for a page the user has left does not set urlFaved on the new page.
      collectionManager.setCollectionCallback(new CollectionManager.CollectionCallback() {
        @Override
        public void onCollected(String url) {
          if (TextUtils.equals(translateLayout.getWebUrl(), url)) {
            translateLayout.urlFaved = true;
          }
        }
      });
      // Any exception while adding is swallowed, leaving urlFaved unchanged.
      collectionManager.addCollection(url, translateLayout.getTitle());
    } catch (Exception ignored) {

    }
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);
    // When the web view has a selection, the system action menu is emptied and the web view's own
    // selection menu is shown instead.
    if (translateLayout.webView.hasSelection()) {
      mode.getMenu().clear();
      translateLayout.webView.showSelectionMenu();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Each case acts only on RESULT_OK; any other result code is ignored.
    switch (requestCode) {
      case 2116:
        if (resultCode == RESULT_OK) {
          translateLayout.refreshTranslateMode();
        }
        break;
      case 2110:
        if (resultCode == RESULT_OK) {
          // Reloads the per-user counter and builds a fresh CollectionManager before the layout is
          // given the current user info.
          loadTransTimes();
          collectionManager = new CollectionManager(this, null);
          translateLayout.onUserLoggedIn(UserManager.getInstance().getUserInfo());
        }
        break;
      case 2111:
        if (resultCode == RESULT_OK) {
          loadTransTimes();
          collectionManager = new CollectionManager(this, null);
          // The same as 2110, with one extra step: the page currently shown is added to the
          // collection.
          addCollection(translateLayout.getWebUrl());
          translateLayout.onUserLoggedIn(UserManager.getInstance().getUserInfo());
        }
        break;
      case 3002:
        if (resultCode == RESULT_OK) {
          translateLayout.refreshGlossary(false);
        }
        break;
      case 2112:
        if (resultCode == RESULT_OK) {
          collectionManager = new CollectionManager(this, null);
          // A fresh CollectionManager is built here too, then the trial offer runs, which returns
          // at once for VIP users.
          offerTrialVip();
        }
        break;
      case 2113:
        if (resultCode == RESULT_OK) {
          loadTransTimes();
          collectionManager = new CollectionManager(this, null);
          // A VIP user gets the translation reloaded right away. Otherwise VIPCenterActivity opens
          // with code 2114, whose OK result also reloads the translation.
          if (UserManager.getInstance().isVip()) {
            translateLayout.webView.reloadTranslation();
          } else {
            startActivityForResult(new Intent(this, VIPCenterActivity.class), 2114);
          }
        }
        break;
      case 2114:
        if (resultCode == RESULT_OK) {
          collectionManager = new CollectionManager(this, null);
          translateLayout.webView.reloadTranslation();
        }
        break;
      case 2117:
        if (resultCode == RESULT_OK) {
          translateLayout.setAvailable();
        }
        break;
      case 2888:
        if (resultCode == RESULT_OK) {
          translateLayout.onUserLoggedIn(UserManager.getInstance().getUserInfo());
        }
        break;
      // Any unlisted request code with an OK result refreshes the glossary, just as 3002 does.
      default:
        if (resultCode == RESULT_OK) {
          translateLayout.refreshGlossary(false);
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // All of onCreate sits in one try block with an empty catch. A failure at any step silently
    // skips the rest, including setContentView if it has not run yet.
    try {
      super.onCreate(savedInstanceState);
      String user_id = UserManager.getInstance().getUserId(this);
      StartupHelper.instance.start();
      // When a user id is stored but no user info is cached, the info is fetched on a background
      // thread so onCreate does not wait for it.
      if (UserManager.getInstance().getUserInfo() == null && !TextUtils.isEmpty(user_id)) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            VipApi.refreshUserInfo(WebTranslationActivity.this, user_id, "", false);
          }
        }).start();
      }
      IntentUtils.init();
      try {
        PermissionChecker mPermissionChecker = new PermissionChecker(this);
        String[] storagePermission = mPermissionChecker.getMissingPermissions(AppConstant.PERMISSIONS_STORAGE);
        if (storagePermission != null && storagePermission.length > 0) {
          // The explanation dialog is built only while the "EXTERNAL_STORAGE_Permissions" flag is
          // not "-1". The flag is set to "-1" right after, but the permission request itself
          // repeats on every launch where permission is still missing.
          if (!TextUtils.equals((String) PreferenceHelper.get(this, "EXTERNAL_STORAGE_Permissions", "0"), "-1")) {
            permissionDialog = new PermissionDialog(this, "在您使用本软件中的网页翻译功能时，本软件需要获取您的文件存储权限，以便更好的为您提供翻译功能，我们会实时处理，向您返回翻译结果。");
            PreferenceHelper.put(this, "EXTERNAL_STORAGE_Permissions", "-1");
          }
          ActivityCompat.requestPermissions(this, storagePermission, 1);
        }
      } catch (Exception ignored) {
      }
      // Requests the trial product with no callback.
      VipApi.loadTrialProduct(null);
      if (savedInstanceState != null) {
        webUrl = savedInstanceState.getString("webUrl");
      }
      setContentView(R.layout.activity_webview_translate);
      if (TextUtils.isEmpty(webUrl)) {
        String action = getIntent().getAction();
        String type = getIntent().getType();
        if (Intent.ACTION_SEND.equals(action) && (TextUtils.equals("text/plain", type) || TextUtils.equals("text/*", type))) {
          webUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
          if (TextUtils.isEmpty(webUrl)) {
            Toast.makeText(this, "请确认您的网址", Toast.LENGTH_SHORT).show();
          } else {
            String[] https = webUrl.split("http://");
            if (https.length > 1 && !TextUtils.isEmpty(https[0])) {
              // 说明不在第一位，取后面的
              String temp = "";
              for (int m = 1; m < https.length; m++) {
                if (m == 1) {
                  temp = "http://";
                }
                temp += https[m];
              }
              webUrl = temp;
            } else {
              https = webUrl.split("https://");
              if (https.length > 1 && !TextUtils.isEmpty(https[0])) {
                // 说明不在第一位，取后面的
                String temp = "";
                for (int m = 1; m < https.length; m++) {
                  if (m == 1) {
                    temp = "https://";
                  }
                  temp += https[m];
                }
                webUrl = temp;
              }
            }
            // 不是网址时加上前缀
            if (!SdkUtil.isURL(webUrl)) {
              webUrl = ApiUrls.urlPrefix + webUrl;
            }
          }
        } else {
          String stringExtra = getIntent().getStringExtra("web_url");
          if (!TextUtils.isEmpty(stringExtra)) {
            webUrl = stringExtra;
          } else {
            Uri uri = getIntent().getData();
            if (uri != null) {
              webUrl = uri.toString();
            }
          }
        }
      }
      // finish() does not end onCreate, so night mode, initViews and the remaining steps still run
      // after either redirect.
      if (TextUtils.isEmpty(webUrl)) {
        // 还是空，跳转首页
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("portal", true);
        startActivity(intent);
        finish();
      } else if (TextUtils.equals("moblink://com.evvabex.activity", webUrl)) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
      }
      // The night mode is read from the "MODE_NIGHT" preference, defaulting to 1. It is applied to
      // the delegate before the views are set up.
      final int mode = (Integer) PreferenceHelper.get(this, "MODE_NIGHT", 1);
      getDelegate().setLocalNightMode(mode);
      initViews(savedInstanceState);
      if (TextUtils.isEmpty(user_id)) {
        // With no stored user id, the layout shows a login prompt in place of the page.
        translateLayout.showLoginGuide(getString(R.string.log_in_before_using_web_translation), "");
      }
      getWindow().setBackgroundDrawable(null);
      loadTransTimes();
    } catch (Exception e) {
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The layout gets the first chance to handle back. If it is null or does not consume the
      // press, the screen closes through finishActivity. Either way the back key is always
      // consumed here.
      if (translateLayout == null || !translateLayout.handleBackPressed()) {
        finishActivity();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The dialog exists only on the first launch that asked for permission, so it is null-checked
    // before dismissing.
    if (permissionDialog != null) {
      permissionDialog.dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    try {
      // These keys are written before super is called, and any exception is swallowed. onCreate
      // reads "webUrl" back, and initViews reads "is_faved".
      if (translateLayout != null) {
        outState.putString("webUrl", translateLayout.getWebUrl());
        outState.putBoolean("is_faved", translateLayout.isFavorited());
      }
      super.onSaveInstanceState(outState);
    } catch (Exception ignored) {
    }
  }
}
