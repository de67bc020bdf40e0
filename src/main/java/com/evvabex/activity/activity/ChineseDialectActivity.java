/*
 * Lets the user pick the Chinese voice accent used by the shared EvvaBex instance from four
 * options, and marks the current one with a check icon. onCreate gets the singleton, initView
 * reads the stored accent and shows its check, and setupListeners wires the toolbar back button
 * and the four rows to onClick. A click on a row that is not already selected moves the check,
 * stores the new accent through updateVoiceAccent, logs an analytics event, shows a toast, returns
 * RESULT_OK and closes the screen.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.umeng.analytics.MobclickAgent;

import com.bytedance.applog.tracker.Tracker;

public class ChineseDialectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared interpreter singleton, assigned in onCreate before initView runs, because initView
     * reads the current accent from it.
     */
    private EvvaBex interpreter;
    /**
     * selectedCheck always points at whichever of the four check icons is currently visible;
     * onClick uses it to hide the old icon before showing the new one.
     */
    private ImageView mandarinCheck, sichuanCheck, cantoneseCheck, henanCheck, selectedCheck;

    private void initView() {
        mandarinCheck = findViewById(R.id.mandarin_checked);
        sichuanCheck = findViewById(R.id.sichuanese_checked);
        cantoneseCheck = findViewById(R.id.cantonese_checked);
        henanCheck = findViewById(R.id.henanese_checked);
        // An accent that matches none of the three regional constants, null included, falls
        // through to Mandarin; TextUtils.equals accepts null on either side.
        String currentChDialect = interpreter.getVoiceAccent(AppConstant.LANG_ZH);
        if (TextUtils.equals(currentChDialect, AppConstant.ZH_SICHUAN)) {
            selectedCheck = sichuanCheck;
        } else if (TextUtils.equals(currentChDialect, AppConstant.ZH_YUEYU)) {
            selectedCheck = cantoneseCheck;
        }else if(TextUtils.equals(currentChDialect, AppConstant.ZH_HENAN)) {
            selectedCheck = henanCheck;
        }else {
            selectedCheck = mandarinCheck;
        }
        // Only the chosen icon is made visible here; the other three keep the visibility the
        // layout gives them.
        selectedCheck.setVisibility(View.VISIBLE);
    }

    private void setupListeners() {
        CommonToolbar commonToolbar = findViewById(R.id.common_toolbar);
        // The back button closes the screen without calling setResult, so the caller receives the
        // default canceled result.
        commonToolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });

        // All four rows report to the same onClick, which tells them apart by view id.
        findViewById(R.id.mandarin_item).setOnClickListener(this);
        findViewById(R.id.sichuanese_item).setOnClickListener(this);
        findViewById(R.id.cantonese_item).setOnClickListener(this);
        findViewById(R.id.henanese_item).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Hands the click to the app-log tracker before any handling.
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.mandarin_item:
                // The visibility test is the guard: tapping the dialect that is already checked
                // changes nothing and leaves the screen open.
                if (mandarinCheck.getVisibility() != View.VISIBLE) {
                    // The old icon must be hidden before selectedCheck is reassigned, otherwise
                    // two checks would stay visible.
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = mandarinCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    // The accent is written for the Chinese language on the UI thread, before the
                    // toast and finish.
                    interpreter.updateVoiceAccent(this, AppConstant.ZH_PUTONGHUA, AppConstant.LANG_ZH);
                    MobclickAgent.onEvent(this, "切换普通话");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_chinese_dialect)
                                    + getResources().getString(R.string.mandarin),
                            Toast.LENGTH_SHORT
                    ).show();
                    // RESULT_OK is set before finish so the caller can tell a real change from a
                    // back press.
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.sichuanese_item:
                if (sichuanCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = sichuanCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    // Same sequence as the Mandarin branch, with the Sichuan accent constant.
                    interpreter.updateVoiceAccent(this, AppConstant.ZH_SICHUAN, AppConstant.LANG_ZH);
                    MobclickAgent.onEvent(this, "切换四川话");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_chinese_dialect)
                                    + getResources().getString(R.string.sichuanese),
                            Toast.LENGTH_SHORT
                    ).show();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.cantonese_item:
                if (cantoneseCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = cantoneseCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    // Same sequence, storing the Cantonese accent constant.
                    interpreter.updateVoiceAccent(this, AppConstant.ZH_YUEYU, AppConstant.LANG_ZH);
                    MobclickAgent.onEvent(this, "切换粤语");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_chinese_dialect)
                                    + getResources().getString(R.string.cantonese),
                            Toast.LENGTH_SHORT
                    ).show();
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
            case R.id.henanese_item:
                if (henanCheck.getVisibility() != View.VISIBLE) {
                    selectedCheck.setVisibility(View.GONE);
                    selectedCheck = henanCheck;
                    selectedCheck.setVisibility(View.VISIBLE);
                    // Same sequence, storing the Henan accent constant.
                    interpreter.updateVoiceAccent(this, AppConstant.ZH_HENAN, AppConstant.LANG_ZH);
                    MobclickAgent.onEvent(this, "切换河南话");
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.switch_chinese_dialect)
                                    + getResources().getString(R.string.henanese),
                            Toast.LENGTH_SHORT
                    ).show();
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
        setContentView(R.layout.activity_select_chinese_dialect);

        // The status bar colour depends on what setLightNavigationBar returns: 0 gives light gray,
        // any other value gives white.
        if (StatusBarUtil.setLightNavigationBar(this) == 0) {
            StatusBarUtil.setStatusBarColorRes(this, R.color.light_gray);
        } else {
            StatusBarUtil.setStatusBarColorRes(this, R.color.white);
        }
        // Must come before initView, which dereferences interpreter.
        interpreter = EvvaBex.getInstance();
        initView();
        setupListeners();
    }
}
