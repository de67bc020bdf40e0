/*
 * Lists the devices returned by the server for the current account. After the toolbar and a
 * vertical list are set up, a GET request is sent whose JSON "devices" value Gson parses with
 * DeviceListTypeToken into the devices field. A non-empty list is bound through DeviceAdapter. A
 * failed request, an error status or an empty list hides the tips text and shows the no-data view
 * instead.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.Device;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;
import com.google.gson.Gson;

import adapter.DeviceAdapter;
import app.network.RawApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import kotlin.LazyKt;
import kotlin.Lazy;

/**
 * 用户设备列表。
 */
public final class DeviceActivity extends BaseActivity {

    /**
     * Replaced as a whole by the parsed result in onSuccess.
     */
    private List<Device> devices = new ArrayList<>();
    private final Lazy deviceRecycler = LazyKt.lazy(() -> (RecyclerView) findViewById(R.id.device_recycler));
    private final Lazy deviceTips = LazyKt.lazy(() -> (TextView) findViewById(R.id.device_tips));
    private final Lazy noData = LazyKt.lazy(() -> (DrawableTextView) findViewById(R.id.no_data));
    private final Lazy titleBar = LazyKt.lazy(() -> (CommonToolbar) findViewById(R.id.title_bar));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception anywhere in setup closes the activity instead of leaving a half-built
        // screen.
        try {
            setContentView(R.layout.activity_device);
            StatusBarUtil.setDefaultNavigationBar(this);
            initView();
            // Runs after initView, so the layout manager is in place before onSuccess sets an
            // adapter.
            loadDevices();
        } catch (Exception e) {
            finish();
        }
    }

    private void initView() {
        getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        getDeviceRecycler().setLayoutManager(layoutManager);
    }

    private void loadDevices() {
        // The endpoint is the third base URL plus a fixed path and app_name query.
        RawApiClient.getWithCode(UrlManager.Companion.getInstance().getThirdBaseUrl() + "p/v1/user_devices?app_name=xiaoyi", new RawApiClient.StatusCallback() {
            @Override
            public void onFailure() {
                ToastUtils.showNetError(DeviceActivity.this);
                getDeviceTips().setVisibility(View.GONE);
                getNoData().setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int status_code, JSONObject error) {
                // Calls the base handling first, then shows the same error UI as onFailure.
                super.onError(status_code, error);
                ToastUtils.showNetError(DeviceActivity.this);
                getDeviceTips().setVisibility(View.GONE);
                getNoData().setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONObject resultJson) {
                try {
                    // getString throws JSONException if "devices" is missing; the text is then
                    // parsed into a list of Device.
                    devices = new Gson().fromJson(resultJson.getString("devices"), new DeviceListTypeToken().getType());
                    // An empty array leaves the recycler without an adapter and switches to the
                    // no-data view.
                    if (devices.size() > 0) {
                        DeviceAdapter adapter = new DeviceAdapter(DeviceActivity.this, devices);
                        getDeviceRecycler().setAdapter(adapter);
                    } else {
                        getDeviceTips().setVisibility(View.GONE);
                        getNoData().setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private RecyclerView getDeviceRecycler() {
        return (RecyclerView) deviceRecycler.getValue();
    }

    private TextView getDeviceTips() {
        return (TextView) deviceTips.getValue();
    }

    private DrawableTextView getNoData() {
        return (DrawableTextView) noData.getValue();
    }

    private CommonToolbar getTitleBar() {
        return (CommonToolbar) titleBar.getValue();
    }
}
