/*
 * Debug screen that shows device, account, push, analytics and channel identifiers, and lets the
 * user switch the API environment and edit debug parameters. onCreate sets the content view and
 * then runs four setup steps; each one reads views through lazy fields and reads or writes
 * settings through one DebugSettingsViewModel. Each identifier row copies its value to the
 * clipboard when tapped. Switching between two production lines applies at once, while a switch
 * into or out of the test environment (domain type -1) needs confirmation and logs the user out.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.ViewModelProvider;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.umeng.message.PushAgent;

import app.core.AppInitializer;
import app.translate.DebugSettingsViewModel;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;

import channel.ChannelInfo;
import channel.ChannelUtil;

import kotlin.ranges.RangesKt;

import kotlin.LazyKt;
import kotlin.Lazy;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * 调试页：展示设备与账号信息，切换 API 环境，修改调试参数。
 */
public final class DebugActivity extends BaseActivity {

    /**
     * Each view is looked up with findViewById on its first getValue call, so these fields are
     * only touched after setContentView in onCreate.
     */
    private final Lazy titleBar = LazyKt.lazy(() -> (CommonToolbar) findViewById(R.id.title_bar));
    private final Lazy apiEnvironmentValue = LazyKt.lazy(() -> (TextView) findViewById(R.id.api_environment_value));
    private final Lazy apiEnvironmentRow = LazyKt.lazy(() -> findViewById(R.id.api_environment_row));
    private final Lazy jsEnvironmentSwitch = LazyKt.lazy(() -> (AppCompatCheckBox) findViewById(R.id.js_environment_switch));
    private final Lazy inputJsUrl = LazyKt.lazy(() -> (EditText) findViewById(R.id.input_js_url));
    private final Lazy cmoneyEd = LazyKt.lazy(() -> (EditText) findViewById(R.id.cmoney_ed));
    private final Lazy tokenExpireEd = LazyKt.lazy(() -> (EditText) findViewById(R.id.token_expire_ed));
    private final Lazy deviceTokenExpireEd = LazyKt.lazy(() -> (EditText) findViewById(R.id.device_token_expire_ed));
    /**
     * Resolved once through a ViewModelProvider scoped to this activity, so every getViewModel
     * call returns the same instance.
     */
    private final Lazy viewModel = LazyKt.lazy(() -> new ViewModelProvider(this).get(DebugSettingsViewModel.class));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setDefaultNavigationBar(this);
        // The layout must be set before the init calls below, because they resolve the lazy view
        // fields.
        setContentView(R.layout.activity_debug);
        initToolbar();
        showDeviceInfo();
        initEnvironmentViews();
        initDebugSettings();
    }

    private void initToolbar() {
        getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                DebugActivity.this.finish();
            }
        });
    }

    private void showDeviceInfo() {
        showInfo(R.id.device_id_tv, SdkUtil.getDeviceId(this));
        showInfo(R.id.user_id_tv, UserManager.getInstance().getUserId());
        showInfo(R.id.push_id_tv, PushAgent.getInstance(this.getApplication()).getRegistrationId());
        showInfo(R.id.ssid_tv, AppLog.getSsid());
        showInfo(R.id.ab_tv, AppLog.getAllAbTestConfigs().toString());
        showInfo(R.id.specia_vip_tv, AppInitializer.abGroup);
        ChannelInfo channel = ChannelUtil.getChannelInfo(getApplicationContext());
        // A null channel gives a list of two nulls, which joins to an empty string and so shows as
        // "未获取".
        Iterable<?> parts = (Iterable<?>) CollectionsKt.listOf(channel != null ? channel.getPrimary() : null, channel != null ? channel.getSecondary() : null);
        // 只拼接非空白的渠道字段
        Collection<String> nonBlankParts = new ArrayList<>();
        for (Object part : parts) {
            String value = part == null ? null : part.toString();
            if (value != null && !StringsKt.isBlank(value)) {
                nonBlankParts.add(value);
            }
        }
        // Parts are joined with "_" and no prefix, suffix or limit (-1). For example, primary "a"
        // and secondary "b" give "a_b", and primary "a" with a blank secondary gives "a".
        showInfo(R.id.channel_info_tv, CollectionsKt.joinToString(nonBlankParts, "_", "", "", -1, "...", null));
    }

    private void initEnvironmentViews() {
        refreshApiEnvironmentValue();
        getApiEnvironmentRow().setOnClickListener(v -> {
            Tracker.onClick(v);
            showApiEnvironmentDialog();
        });
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write back through setJsDebugEnabled.
        getJsEnvironmentSwitch().setChecked(AppInitializer.jsDebugEnabled);
        getJsEnvironmentSwitch().setOnCheckedChangeListener((buttonView, isChecked) -> {
            Tracker.onCheckedChanged(buttonView, isChecked);
            getViewModel().setJsDebugEnabled(this, isChecked);
        });
        getInputJsUrl().setText(getViewModel().getInputJsUrl(this));
    }

    private void initDebugSettings() {
        getCmoneyEd().setText(getViewModel().getLoginActionDebug(this));
        getTokenExpireEd().setText(String.valueOf(getViewModel().getTokenExpire(this)));
        getDeviceTokenExpireEd().setText(String.valueOf(getViewModel().getDeviceTokenExpire(this)));
        findViewById(R.id.save_debug_settings).setOnClickListener(v -> {
            Tracker.onClick(v);
            // toIntOrNull returns null for empty, non-numeric or out-of-range text. So "", "abc"
            // and "-5" are all rejected below, while "0" is accepted.
            Integer tokenExpire = StringsKt.toIntOrNull(getTokenExpireEd().getText().toString());
            Integer deviceTokenExpire = StringsKt.toIntOrNull(getDeviceTokenExpireEd().getText().toString());
            if ((tokenExpire == null || tokenExpire < 0)
                    || (deviceTokenExpire == null || deviceTokenExpire < 0)) {
                ToastUtils.showLongToast(DebugActivity.this, "过期时间请输入大于或等于 0 的整数");
                return;
            }
            // Text fields are trimmed before saving; the two expiry values have already passed the
            // non-negative check.
            getViewModel().saveParameters(
                    this,
                    StringsKt.trim(getInputJsUrl().getText().toString()).toString(),
                    StringsKt.trim(getCmoneyEd().getText().toString()).toString(),
                    tokenExpire,
                    deviceTokenExpire
            );
            ToastUtils.showLongToast(DebugActivity.this, "调试参数已保存，Token 设置重启后生效");
        });
        findViewById(R.id.clear_popup_but).setOnClickListener(v -> {
            Tracker.onClick(v);
            new AlertDialog.Builder(DebugActivity.this)
                    .setTitle("清空弹窗标记")
                    .setMessage("将重置网页图片和 AO3 等弹窗的展示记录。")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        // Runs only on the positive button; cancel leaves the popup flags
                        // untouched.
                        getViewModel().clearPopupFlags();
                        ToastUtils.showLongToast(DebugActivity.this, "弹窗标记已清空");
                    }).show();
        });
    }

    private void showApiEnvironmentDialog() {
        // labels and urlTypes are parallel arrays: the row a user taps maps by position to its
        // domain type.
        String[] labels = {"正式环境（线路一）", "正式环境（线路二）", "测试环境"};
        int[] urlTypes = {0, 1, -1};
        int currentDomain = UrlManager.Companion.getInstance().getDomainType();
        // A domain type that is not in urlTypes gives indexOf -1, which is raised to 0, so the
        // first row is preselected. For example, type 1 preselects row 1, and type 5 preselects
        // row 0.
        int currentIndex = RangesKt.coerceAtLeast(ArraysKt.indexOf(urlTypes, currentDomain), 0);
        new AlertDialog.Builder(this)
                .setTitle("选择 API 环境")
                .setSingleChoiceItems(labels, currentIndex, (dialog, which) -> {
                    Tracker.onClick(dialog, which);
                    // The chooser is dismissed before switching, so the confirmation dialog that
                    // may follow is not stacked over it.
                    dialog.dismiss();
                    switchApiEnvironment(urlTypes[which], labels[which]);
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void switchApiEnvironment(int targetDomainType, String targetName) {
        int currentDomain = UrlManager.Companion.getInstance().getDomainType();
        // Picking the current environment does nothing, so the user is not logged out without
        // need.
        if (targetDomainType == currentDomain) {
            return;
        }
        // 两条正式线路之间直接切换；涉及测试环境（-1）时需确认并退出账号
        boolean needLogout = UrlManager.Companion.getInstance().getDomainType() != -1 && targetDomainType != -1;
        // For example, current 0 and target 1 take this direct path, while current 0 and target -1
        // fall through to the confirmation dialog.
        if (needLogout) {
            getViewModel().setApiEnvironment(targetDomainType);
            refreshApiEnvironmentValue();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("切换 API 环境")
                .setMessage("切换到“" + targetName + "”后将退出当前账号，避免不同环境的账号数据混用。")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    Tracker.onClick(dialog, which);
                    // The environment is changed first, then the account is logged out, then the
                    // label is refreshed from the view model.
                    getViewModel().setApiEnvironment(targetDomainType);
                    UserManager.getInstance().logout();
                    refreshApiEnvironmentValue();
                    ToastUtils.showLongToast(DebugActivity.this, "环境已切换，请重新登录");
                }).show();
    }

    private void refreshApiEnvironmentValue() {
        getApiEnvironmentValue().setText(getViewModel().getApiEnvironmentName());
    }

    /**
     * Blank or null info shows "未获取". The click handler checks only isEmpty, so whitespace-only
     * info is still copied.
     */
    private void showInfo(int id, String info) {
        TextView item = findViewById(id);
        item.setText(info != null && !StringsKt.isBlank(info) ? info : "未获取");
        item.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (!TextUtils.isEmpty(info)) {
                KeyboardUtils2.copyToClipboard(this, info);
                ToastUtils.showLongToast(this, getString(R.string.copied_to_clipboard));
            }
        });
    }

    private DebugSettingsViewModel getViewModel() {
        // The cast matches the ViewModel class requested in the lazy initializer; the view getters
        // below follow the same pattern.
        return (DebugSettingsViewModel) viewModel.getValue();
    }

    private CommonToolbar getTitleBar() {
        return (CommonToolbar) titleBar.getValue();
    }

    private TextView getApiEnvironmentValue() {
        return (TextView) apiEnvironmentValue.getValue();
    }

    private View getApiEnvironmentRow() {
        return (View) apiEnvironmentRow.getValue();
    }

    private AppCompatCheckBox getJsEnvironmentSwitch() {
        return (AppCompatCheckBox) jsEnvironmentSwitch.getValue();
    }

    private EditText getInputJsUrl() {
        return (EditText) inputJsUrl.getValue();
    }

    private EditText getCmoneyEd() {
        return (EditText) cmoneyEd.getValue();
    }

    private EditText getTokenExpireEd() {
        return (EditText) tokenExpireEd.getValue();
    }

    private EditText getDeviceTokenExpireEd() {
        return (EditText) deviceTokenExpireEd.getValue();
    }
}
