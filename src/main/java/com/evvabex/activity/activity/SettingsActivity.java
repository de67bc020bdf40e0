/*
 * Builds the settings screen: most rows only start another activity through open, and a few carry
 * their own logic. The copy-to-translate switch writes the "copy_to_translate" preference and
 * AppInitializer.translateFloatingWindow together, then starts or stops the clipboard and bubble
 * services. The theme row opens ThemeSwitchPopup, and all three of its callbacks refresh the label
 * through showThemeMode. Sign out clears the user in several places and then closes the screen.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.service.ClipBoardService;
import com.evvabex.activity.service.FloatingWindowService;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ThemeManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;

import app.core.AppInitializer;
import app.network.ApiClient;
import popup.DeleteDataPopup;
import popup.ThemeSwitchPopup;

/**
 * Settings, opened from the Me page: the settings screens (home page, text and voice, network,
 * permissions), copy to translate (the floating bubble), the theme (light, dark, follow the system),
 * clearing data, the account screens for a signed-in user (password, devices, orders, account info,
 * sign out), feedback and about.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Label next to the theme row; showThemeMode keeps it in step with ThemeManager's current
     * mode.
     */
    private TextView themeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        themeValue = findViewById(R.id.settings_theme_value);
        showThemeMode();
        open(R.id.settings_home, HomeSetActivity.class);
        open(R.id.settings_text_voice, TextVoiceSetActivity.class);
        open(R.id.settings_network, NetworkActivity.class);
        open(R.id.settings_permission, PermissionSettingsActivity.class);
        open(R.id.settings_device, DeviceActivity.class);
        open(R.id.settings_order, MyOrderActivity.class);
        open(R.id.settings_account, UserInforActivity.class);
        open(R.id.settings_feedback, FeedbackActivity.class);
        open(R.id.settings_about, AboutActivity.class);
        Switch copyTranslate = findViewById(R.id.settings_copy_translate);
        // The stored value is read as a Boolean with false when absent, so the switch starts off
        // on a fresh install.
        copyTranslate.setChecked((Boolean) PreferenceHelper.get(this, "copy_to_translate", false));
        copyTranslate.setOnCheckedChangeListener((button, on) -> {
            // 复制翻译: kept for the next start (AppInitializer.init reads it back); while on, the
            // bubble shows when the app goes to the background (CApplication).
            PreferenceHelper.put(this, "copy_to_translate", on);
            // The static flag changes at once, so the running process sees the new state without a
            // restart.
            AppInitializer.translateFloatingWindow = on;
            if (on) {
                // The preference and the flag are already written before this point, so they stay
                // on even if the user leaves the overlay permission page without granting it.
                if (!Settings.canDrawOverlays(this)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                }
                // as MainActivity starts it at start
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(new Intent(this, ClipBoardService.class));
                }
            } else {
                // Turning off stops both services; stopService on a service that is not running
                // has no effect.
                stopService(new Intent(this, ClipBoardService.class));
                stopService(new Intent(this, FloatingWindowService.class));
            }
        });
        // The popup is anchored on themeValue. Each callback only re-reads ThemeManager, so the
        // label shows whichever mode is current once the popup has acted.
        findViewById(R.id.settings_theme).setOnClickListener(v -> new ThemeSwitchPopup(this, new ThemeSwitchPopup.ThemeCallback() {
            @Override
            public void onDark() {
                showThemeMode();
            }

            @Override
            public void onLight() {
                showThemeMode();
            }

            @Override
            public void onSystem() {
                showThemeMode();
            }
        }).show(themeValue));
        findViewById(R.id.settings_clear_data).setOnClickListener(v -> new DeleteDataPopup(this, v));
        findViewById(R.id.settings_password).setOnClickListener(v -> {
            UserInfo user = UserManager.getInstance().getUserInfo();
            // "isUpdatePassword" is true only for a signed-in user whose info says a password
            // exists; a null user or one without a password gets false.
            startActivity(new Intent(this, SetPasswordActivity.class).putExtra("isUpdatePassword", user != null && user.isHas_password()));
        });
        findViewById(R.id.settings_logout).setOnClickListener(v -> {
            // Sign out order: the local user is cleared, the API client's user id is emptied, and
            // a "com.evvabex.userlog" broadcast is sent. setPackage limits that broadcast to this
            // app's own receivers, and then the screen closes.
            UserManager.getInstance().logout();
            ApiClient.setUserId("");
            sendBroadcast(new Intent("com.evvabex.userlog").setPackage(getPackageName()));
            finish();
        });
    }

    /**
     * Checked on every resume rather than once, so coming back after signing in or out on another
     * screen shows or hides the group correctly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The account rows are only for a signed-in user.
        findViewById(R.id.settings_account_group).setVisibility(UserManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    /**
     * Each click starts a new instance of the given class with no extras.
     */
    private void open(int rowId, Class<?> screen) {
        findViewById(rowId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    private void showThemeMode() {
        // Any mode other than LIGHT or DARK, following the system included, falls to the default
        // label.
        switch (ThemeManager.getInstance(this).getThemeMode()) {
            case LIGHT:
                themeValue.setText(R.string.facade_pattern_day);
                break;
            case DARK:
                themeValue.setText(R.string.facade_pattern_night);
                break;
            default:
                themeValue.setText(R.string.follow_system);
                break;
        }
    }
}
