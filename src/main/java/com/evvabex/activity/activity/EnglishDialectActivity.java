/*
 * Lets the user pick the English voice accent of the shared EvvaBex instance from five regional
 * options, showing a check icon on the current one. onCreate gets the singleton, initView reads
 * the stored accent, shows its check and looks up the five rows, and setupListeners attaches the
 * toolbar back button and the rows. A click on an unselected row moves the check, disables every
 * row, logs an analytics event, shows a toast, starts the accent update on a new thread, returns
 * RESULT_OK and closes. The rows must be looked up in initView before setupListeners uses them.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.umeng.analytics.MobclickAgent;

import com.bytedance.applog.tracker.Tracker;

public class EnglishDialectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared interpreter singleton, assigned in onCreate before initView reads the current English
     * accent from it.
     */
    private EvvaBex interpreter;
    /**
     * selectedCheck always refers to the one visible check icon; onClick hides it before pointing
     * it at the new choice.
     */
    private ImageView usCheck, gbCheck, auCheck, caCheck, inCheck, selectedCheck;
    /**
     * The rows are kept as fields so setupListeners can attach the click handler and disableItems
     * can switch them all off.
     */
    private RelativeLayout usItem, gbItem, auItem, caItem, inItem;

    private void initView() {
        usCheck = findViewById(R.id.en_US_checked);
        gbCheck = findViewById(R.id.en_GB_checked);
        auCheck = findViewById(R.id.en_AU_checked);
        caCheck = findViewById(R.id.en_CA_checked);
        inCheck = findViewById(R.id.en_IN_checked);
        // A value matching none of GB, AU, CA or IN, null included, shows the US check, so US is
        // the default.
        String currentEnDialect = interpreter.getVoiceAccent(AppConstant.LANG_EN);
        if (TextUtils.equals(currentEnDialect, AppConstant.EN_GB)) {
            selectedCheck = gbCheck;
        } else if (TextUtils.equals(currentEnDialect, AppConstant.EN_AU)) {
            selectedCheck = auCheck;
        } else if (TextUtils.equals(currentEnDialect, AppConstant.EN_CA)) {
            selectedCheck = caCheck;
        } else if (TextUtils.equals(currentEnDialect, AppConstant.EN_IN)) {
            selectedCheck = inCheck;
        } else {
            selectedCheck = usCheck;
        }
        // Only the chosen icon is made visible; the others keep their layout visibility.
        selectedCheck.setVisibility(View.VISIBLE);
        // These lookups happen here rather than in setupListeners, which reads the fields and so
        // must run after initView.
        auItem = findViewById(R.id.en_AU_item);
        caItem = findViewById(R.id.en_CA_item);
        gbItem = findViewById(R.id.en_GB_item);
        usItem = findViewById(R.id.en_US_item);
        inItem = findViewById(R.id.en_IN_item);
    }

    /**
     * Disabling all five rows stops any further tap from reaching onClick, so no second accent
     * change can start while the screen is closing and the background update may still be running.
     */
    private void disableItems() {
        auItem.setEnabled(false);
        caItem.setEnabled(false);
        gbItem.setEnabled(false);
        usItem.setEnabled(false);
        inItem.setEnabled(false);
    }

    private void setupListeners() {
        CommonToolbar commonToolbar = findViewById(R.id.common_toolbar);
        // The back button finishes without a result, leaving the caller the default canceled
        // result.
        commonToolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });

        // All rows share onClick, which dispatches on the view id.
        auItem.setOnClickListener(this);
        caItem.setOnClickListener(this);
        gbItem.setOnClickListener(this);
        usItem.setOnClickListener(this);
        inItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reports the click to the app-log tracker first.
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.en_US_item:
                // The visibility test skips everything when the tapped accent is already checked,
                // so the screen stays open.
                if (usCheck.getVisibility() != View.VISIBLE) {
                    // The previous icon is hidden before selectedCheck is reassigned, so only one
                    // check is ever visible.
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = usCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    // Rows are locked before the background thread starts, from the moment a
                    // choice is accepted.
                    disableItems();
                    MobclickAgent.onEvent(this, "切换美式英语");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_english_dialect)
                                    + getResources().getString(R.string.en_US),
                            Toast.LENGTH_SHORT
                    ).show();
                    // updateVoiceAccent runs on a new plain thread, so finish below does not wait
                    // for it; the thread holds this activity as the context until the call
                    // returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            interpreter.updateVoiceAccent(EnglishDialectActivity.this, AppConstant.EN_US, AppConstant.LANG_EN);
                        }
                    }).start();
                    // RESULT_OK is delivered once the update has been started, not once it has
                    // completed, so the caller can see the result before the new accent is stored.
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.en_GB_item:
                // Same sequence as the US branch, for the British accent constant.
                if (gbCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = gbCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    disableItems();
                    MobclickAgent.onEvent(this, "切换英式英语");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_english_dialect)
                                    + getResources().getString(R.string.en_GB),
                            Toast.LENGTH_SHORT
                    ).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            interpreter.updateVoiceAccent(EnglishDialectActivity.this, AppConstant.EN_GB, AppConstant.LANG_EN);
                        }
                    }).start();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.en_AU_item:
                // Same sequence, for the Australian accent constant.
                if (auCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = auCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    disableItems();
                    MobclickAgent.onEvent(this, "切换澳大利亚英语");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_english_dialect)
                                    + getResources().getString(R.string.en_AU),
                            Toast.LENGTH_SHORT
                    ).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            interpreter.updateVoiceAccent(EnglishDialectActivity.this, AppConstant.EN_AU, AppConstant.LANG_EN);
                        }
                    }).start();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.en_CA_item:
                // Same sequence, for the Canadian accent constant.
                if (caCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = caCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    disableItems();
                    MobclickAgent.onEvent(this, "切换加拿大英语");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_english_dialect)
                                    + getResources().getString(R.string.en_CA),
                            Toast.LENGTH_SHORT
                    ).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            interpreter.updateVoiceAccent(EnglishDialectActivity.this, AppConstant.EN_CA, AppConstant.LANG_EN);
                        }
                    }).start();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.en_IN_item:
                // Same sequence, for the Indian accent constant.
                if (inCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = inCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    disableItems();
                    MobclickAgent.onEvent(this, "切换印度英语");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_english_dialect)
                                    + getResources().getString(R.string.en_IN),
                            Toast.LENGTH_SHORT
                    ).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            interpreter.updateVoiceAccent(EnglishDialectActivity.this, AppConstant.EN_IN, AppConstant.LANG_EN);
                        }
                    }).start();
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
        setContentView(R.layout.activity_select_english_dialect);

        // Light gray status bar when setLightNavigationBar returns 0, white for any other value.
        if (StatusBarUtil.setLightNavigationBar(this) == 0) {
            StatusBarUtil.setStatusBarColorRes(this, R.color.light_gray);
        } else {
            StatusBarUtil.setStatusBarColorRes(this, R.color.white);
        }
        // Must precede initView, which calls interpreter.getVoiceAccent.
        interpreter = EvvaBex.getInstance();
        initView();
        setupListeners();
    }
}
