/*
 * Lets the user pick one of three text-to-speech speeds, stored as the string values "130", "75"
 * and "35" under the key "tts_speed". onCreate gets the interpreter singleton and the default
 * SharedPreferences, initView reads the stored speed through AppSettings and shows the matching
 * check, and setupListeners attaches the back button and the three rows. A click on an unselected
 * row writes the value to both stores, tells the interpreter to reload its speed, shows a toast,
 * returns RESULT_OK and closes the screen.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

import com.evvabex.activity.common.AppSettings;
import com.bytedance.applog.tracker.Tracker;

public class SpeedSettingActivity extends BaseActivity implements View.OnClickListener {

    private EvvaBex interpreter;
    /**
     * selectedCheck is the check shown for the stored speed when the screen opens.
     */
    private ImageView fastCheck, mediumCheck, slowCheck, selectedCheck;

    /**
     * The rows are kept as fields so setupListeners can attach the click handler after initView
     * has found them.
     */
    private RelativeLayout fastItem, mediumItem, slowItem;

    /**
     * Default preferences from SdkUtil, set in onCreate; onClick writes the chosen speed here as
     * well as to AppSettings.
     */
    private SharedPreferences prefs;

    private void initView() {
        fastCheck = (ImageView) findViewById(R.id.speed_fast_checked);
        mediumCheck = (ImageView) findViewById(R.id.speed_medium_checked);
        slowCheck = (ImageView) findViewById(R.id.speed_slow_checked);
        // 75 is the medium speed; lower counts as slow, higher as fast
        int speed = AppSettings.getInt("tts_speed");
        // For example, a stored 35 shows the slow check, 130 the fast one, and exactly 75 the
        // medium one; any other value is placed by which side of 75 it falls.
        if (speed < 75) {
            selectedCheck = slowCheck;
        } else if (speed > 75) {
            selectedCheck = fastCheck;
        } else {
            selectedCheck = mediumCheck;
        }
        selectedCheck.setVisibility(View.VISIBLE);
        // The rows are looked up after the checks, and setupListeners depends on these fields
        // being set.
        fastItem = (RelativeLayout) findViewById(R.id.speed_fast_item);
        mediumItem = (RelativeLayout) findViewById(R.id.speed_medium_item);
        slowItem = (RelativeLayout) findViewById(R.id.speed_slow_item);

    }

    private void setupListeners() {
        CommonToolbar commonToolbar = (CommonToolbar) findViewById(R.id.common_toolbar);
        commonToolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });
        fastItem.setOnClickListener(this);
        mediumItem.setOnClickListener(this);
        slowItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.speed_fast_item:
                // The visibility test means a tap on the speed already checked does nothing.
                if (fastCheck.getVisibility() != View.VISIBLE) {
                    // AppSettings is updated before interpreter.updateSpeed is called, while the
                    // SharedPreferences edit is committed only afterwards.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("tts_speed", "130");
                    AppSettings.setValue("tts_speed", "130");
                    interpreter.updateSpeed();
                    // commit writes synchronously on this thread before the toast and finish.
                    editor.commit();
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_speed) + getResources().getString(R.string.speed_fast),
                            Toast.LENGTH_SHORT
                    ).show();
                    // RESULT_OK is set before finish so the caller can tell a change from a back
                    // press, which leaves the default canceled result.
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.speed_medium_item:
                if (mediumCheck.getVisibility() != View.VISIBLE) {
                    // Same sequence as the fast branch, with "75".
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("tts_speed", "75");
                    AppSettings.setValue("tts_speed", "75");
                    interpreter.updateSpeed();
                    editor.commit();
                    Toast.makeText(this, getResources().getString(R.string.switch_speed) + getResources().getString(R.string.speed_medium), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.speed_slow_item:
                if (slowCheck.getVisibility() != View.VISIBLE) {
                    // Same sequence, with "35".
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("tts_speed", "35");
                    AppSettings.setValue("tts_speed", "35");
                    interpreter.updateSpeed();
                    editor.commit();
                    Toast.makeText(this, getResources().getString(R.string.switch_speed) + getResources().getString(R.string.speed_slow), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup shares one try: if anything throws before setupListeners, the catch ends setup and
        // the rows get no click handlers.
        try {
            setContentView(R.layout.activity_speed_setting);

            if (StatusBarUtil.setLightNavigationBar(this) == 0) {
                StatusBarUtil.setStatusBarColorRes(this, R.color.light_gray);
            } else {
                StatusBarUtil.setStatusBarColorRes(this, R.color.white);
            }
            interpreter = EvvaBex.getInstance();
            // prefs must be assigned before any click, because onClick calls prefs.edit().
            prefs = SdkUtil.getDefaultSharedPreference(this);
            initView();
            setupListeners();
        } catch (Exception e) {

        }
    }
}
