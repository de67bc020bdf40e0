/*
 * Shows a network-error screen with a back button, a tips text rendered from an HTML string
 * resource, and a tappable change-line view that opens a NetworkSpeedPopup. Views are held in
 * Kotlin Lazy fields, so each findViewById runs on first use rather than at construction.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.popupwindow.NetworkSpeedPopup;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class NetErrorActivity extends BaseActivity {
    public static final int $stable = 8;

    private final Lazy changeLineView;

    private final Lazy tipsView;

    private final Lazy rootLayout;

    private final Lazy titleBar;

    /**
     * Each lambda runs only on the first getValue, so views are looked up after setContentView in
     * onCreate; a getter called earlier would not find the inflated view.
     */
    public NetErrorActivity() {
        NetErrorActivity activity = this;
        changeLineView = LazyKt.lazy(() -> createChangeLineView(activity));
        tipsView = LazyKt.lazy(() -> createTipsView(activity));
        rootLayout = LazyKt.lazy(() -> createRootLayout(activity));
        titleBar = LazyKt.lazy(() -> createTitleBar(activity));
    }

    private final TextView getChangeLineView() {
        return (TextView) changeLineView.getValue();
    }

    private final TextView getTipsView() {
        return (TextView) tipsView.getValue();
    }

    private final CommonToolbar getTitleBar() {
        return (CommonToolbar) titleBar.getValue();
    }

    private static final TextView createTipsView(NetErrorActivity activity) {
        return (TextView) activity.findViewById(R.id.net_tips);
    }

    /**
     * Reports the click to Tracker first, then opens the popup with a PopupCallback whose close
     * handler does nothing.
     */
    private static final void showSettingsPopup(NetErrorActivity activity, View view) {
        Tracker.onClick(view);
        new NetworkSpeedPopup(activity, false, new PopupCallback(), null);
    }

    private static final LinearLayout createRootLayout(NetErrorActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.root_layout);
    }

    private static final CommonToolbar createTitleBar(NetErrorActivity activity) {
        return (CommonToolbar) activity.findViewById(R.id.title_bar);
    }

    private static final TextView createChangeLineView(NetErrorActivity activity) {
        return (TextView) activity.findViewById(R.id.change_line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every getter below, since each lazy lookup searches this layout.
        setContentView(R.layout.activity_neterror);
        StatusBarUtil.setDefaultStatusBar(this);
        getWindow().setBackgroundDrawableResource(R.color.white);
        getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        getTipsView().setText(Html.fromHtml(getString(R.string.net_error_set_tips)));
        NetErrorActivity activity = this;
        getChangeLineView().setOnClickListener(view -> showSettingsPopup(activity, view));
    }
}
