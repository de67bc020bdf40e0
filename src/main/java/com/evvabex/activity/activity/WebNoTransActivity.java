/*
 * Shows the locally stored list of URLs kept out of translation, newest first, and lets the user
 * add or delete entries. onCreate loads the records through LitePal into historyItems. The
 * adapter, AddItemListener and DeleteItemListener all share that list and change it in place. Each
 * change is followed by an adapter notify, an empty-state refresh and RESULT_OK, so the caller can
 * tell the list changed.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.WebNoTrans;
import com.evvabex.activity.popupwindow.WebAddNoTransWindow;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;

import app.adapter.WebNoTransAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.litepal.crud.DataSupport;

public final class WebNoTransActivity extends BaseActivity {
    private final Lazy addItemButton;
    private final Lazy noDataView;
    private final Lazy rootLayout;
    private final Lazy titleBar;
    private final Lazy urlList;
    /**
     * Package-visible so both listeners can edit it. onCreate replaces it once, before the lazy
     * adapter is first created, so the adapter is built on the loaded list rather than on this
     * empty one.
     */
    List historyItems = new ArrayList();
    private final Lazy addWindow;
    private final Lazy adapter;

    /**
     * Each view, the add window and the adapter are made on first use. The adapter captures
     * historyItems at that moment, so getAdapter must not run before onCreate assigns the loaded
     * list.
     */
    public WebNoTransActivity() {
        final WebNoTransActivity activity = this;
        addItemButton = LazyKt.lazy(() -> findAddItemButton(activity));
        noDataView = LazyKt.lazy(() -> findNoDataView(activity));
        rootLayout = LazyKt.lazy(() -> findRootLayout(activity));
        titleBar = LazyKt.lazy(() -> findTitleBar(activity));
        urlList = LazyKt.lazy(() -> findUrlList(activity));
        addWindow = LazyKt.lazy(() -> createAddWindow(activity));
        adapter = LazyKt.lazy(() -> createAdapter(activity));
    }

    final WebNoTransAdapter getAdapter() {
        return (WebNoTransAdapter) adapter.getValue();
    }

    private final TextView getAddItemButton() {
        return (TextView) addItemButton.getValue();
    }

    private final DrawableTextView getNoDataView() {
        return (DrawableTextView) noDataView.getValue();
    }

    private final CommonToolbar getTitleBar() {
        return (CommonToolbar) titleBar.getValue();
    }

    final RecyclerView getUrlList() {
        return (RecyclerView) urlList.getValue();
    }

    private final WebAddNoTransWindow getAddWindow() {
        return (WebAddNoTransWindow) addWindow.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_no_trans);
        StatusBarUtil.setDefaultNavigationBar(this);
        getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        getAddItemButton().setOnClickListener(v -> {
            onAddClick(WebNoTransActivity.this, v);
        });
        // Loads every stored entry ordered by id descending, so the most recently saved comes
        // first. This matches AddItemListener inserting at index 0. The false argument asks
        // LitePal not to load associated models eagerly.
        List historyItems = DataSupport.order("id desc").find(WebNoTrans.class, false);
        this.historyItems = historyItems;
        // Runs before the adapter is attached, so the no-data view or the list is shown correctly
        // for the loaded count from the start.
        updateEmptyState();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        getUrlList().setLayoutManager(layoutManager);
        getUrlList().setAdapter(getAdapter());
    }

    private static final WebNoTransAdapter createAdapter(WebNoTransActivity activity) {
        return new WebNoTransAdapter(activity, activity.historyItems, new DeleteItemListener(activity));
    }

    private static final TextView findAddItemButton(WebNoTransActivity activity) {
        return (TextView) activity.findViewById(R.id.add_item);
    }

    private static final DrawableTextView findNoDataView(WebNoTransActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.no_data);
    }

    /**
     * Shows the same add window instance each time. It is created lazily with an AddItemListener
     * that receives each new URL.
     */
    private static final void onAddClick(WebNoTransActivity activity, View it) {
        Tracker.onClick(it);
        WebAddNoTransWindow win = activity.getAddWindow();
        FragmentManager f = activity.getSupportFragmentManager();
        win.show(f, "");
    }

    private static final ConstraintLayout findRootLayout(WebNoTransActivity activity) {
        return (ConstraintLayout) activity.findViewById(R.id.root_layout);
    }

    private static final CommonToolbar findTitleBar(WebNoTransActivity activity) {
        return (CommonToolbar) activity.findViewById(R.id.title_bar);
    }

    private static final RecyclerView findUrlList(WebNoTransActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.url_recycler);
    }

    private static final WebAddNoTransWindow createAddWindow(WebNoTransActivity activity) {
        return WebAddNoTransWindow.Companion.newInstance(activity, new AddItemListener(activity));
    }

    /**
     * Switches between the no-data view and the list based on the size of historyItems. Callers
     * run it after each add or delete, so an emptied list shows the placeholder.
     */
    final void updateEmptyState() {
        if (historyItems.size() > 0) {
            getNoDataView().setVisibility(View.GONE);
            getUrlList().setVisibility(View.VISIBLE);
        } else {
            getNoDataView().setVisibility(View.VISIBLE);
            getUrlList().setVisibility(View.GONE);
        }
    }
}
