/*
 * Hosts a WebRecommendView whose tab is chosen from launch extras, and goClass starts it with
 * either a numeric type or a type name. initView binds the view and picks the tab, preferring the
 * name when one is present. Only after that is WatchWorldPresenter constructed with the view, so
 * the order of steps in onCreate matters. On pause, the shared session is paused if one exists.
 */
package com.evvabex.activity.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.find.WebRecommendView;

import manager.SessionManager;

import presenter.WatchWorldPresenter;

public class InfoClassActivity extends BaseActivity {
    public static String TYPE_KEY = "type";
    public static String TYPE_NAME = "type_name_abbr";
    private int type;
    private String typeName;
    private WebRecommendView webView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_info_class);
        StatusBarUtil.setStatusBar(this);
        // A missing type defaults to 0; each goClass overload sets only one of the two extras.
        this.type = getIntent().getIntExtra(TYPE_KEY, 0);
        this.typeName = getIntent().getStringExtra(TYPE_NAME);
        initView();
        // Must follow initView, which assigns webView; before that call the field is null. The
        // presenter is not kept in a field here.
        new WatchWorldPresenter(this.webView, this);
    }

    public static void goClass(Context context, int i3) {
        Intent intent = new Intent(context, InfoClassActivity.class);
        intent.putExtra(TYPE_KEY, i3);
        context.startActivity(intent);
    }

    public static void goClass(Context context, String str) {
        Intent intent = new Intent(context, InfoClassActivity.class);
        intent.putExtra(TYPE_NAME, str);
        context.startActivity(intent);
    }

    private void initView() {
        ((CommonToolbar) findViewById(R.id.toolbar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onBackClick(View view) {
                InfoClassActivity.this.finish();
            }
        });
        this.webView = (WebRecommendView) findViewById(R.id.recommend_view);
        String str = this.typeName;
        // A type name, when given, takes priority over the numeric type.
        if (str == null) {
            this.webView.setTab(this.type);
        } else {
            this.webView.setTabName(str);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With no session there is nothing to pause, so the call is skipped.
        if (SessionManager.getInstance().getSession() == null) {
            return;
        }
        SessionManager.getInstance().pause();
    }
}
