/*
 * A settings screen with rows for recording, file and camera access. Each row logs the click and
 * opens the app's system settings page through PermissionChecker; the toolbar's left button closes
 * the screen.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.PermissionChecker;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

public class PermissionSettingsActivity extends BaseActivity {

    private void initView() {
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {

            // Closes the screen without calling the super toolbar handler.
            @Override
            public void onLeftClick(View v) {
                PermissionSettingsActivity.this.finish();
            }
        });
        (findViewById(R.id.record_permission)).setOnClickListener(new View.OnClickListener() {
            // The recording, file and camera rows all open the same settings page; they differ
            // only in the view they belong to.
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                PermissionChecker.openAppSettings(PermissionSettingsActivity.this);
            }
        });
        (findViewById(R.id.file_setting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                PermissionChecker.openAppSettings(PermissionSettingsActivity.this);
            }
        });
        (findViewById(R.id.camera_setting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                PermissionChecker.openAppSettings(PermissionSettingsActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_settings);
        StatusBarUtil.setDefaultNavigationBar(this);
        initView();
    }

}
