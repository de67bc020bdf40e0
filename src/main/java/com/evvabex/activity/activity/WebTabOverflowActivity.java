/*
 * Shows the tabs passed in through EXTRA_OVERFLOW_LIST in a two-column grid, where the user can
 * pick one tab, close tabs one at a time, or clear them all. Each way out goes through
 * finishWithResult, which returns RESULT_OK with an action string, the picked tab for a selection,
 * and a copy of every tab closed on this screen. overflowTabs is the very list the adapter shows,
 * so each removal must be followed by adapter notifications. closedTabs collects removed tabs, at
 * most one per tag. onCreate runs initData before initView so the title and adapter see the loaded
 * list.
 */
package com.evvabex.activity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.WebContainerTabInfo;
import com.evvabex.activity.utils.StatusBarUtil;

import app.adapter.WebTabAdapter;

import com.evvabex.activity.view.GridSpacingDecoration;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.jvm.internal.Intrinsics;

import popup.DialogHelper2;

public final class WebTabOverflowActivity extends AppCompatActivity {

    public static final String EXTRA_OVERFLOW_LIST = "extra_overflow_list";
    public static final String EXTRA_CLOSED_TABS = "extra_closed_tabs";
    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_TAB_INFO = "extra_tab_info";

    public static final String ACTION_SELECT = "action_select";
    public static final String ACTION_CLOSE_ONE = "action_close_one";
    public static final String ACTION_CLEAR_ALL = "action_clear_all";
    public static final String ACTION_CLOSE_PAGE = "action_close_page";

    public static final Companion Companion = new Companion();

    /**
     * Package-visible because ClearAllDialogListener iterates it; the adapter holds this same
     * instance.
     */
    final ArrayList<WebContainerTabInfo> overflowTabs =
            new ArrayList<WebContainerTabInfo>();
    /**
     * Tabs closed on this screen, deduplicated by tag; a copy is sent back with every result,
     * whatever the action.
     */
    private final ArrayList<WebContainerTabInfo> closedTabs =
            new ArrayList<WebContainerTabInfo>();

    private WebTabAdapter adapter;
    private RecyclerView getTabList() {
        return (RecyclerView) findViewById(R.id.rv_overflow_tabs);
    }

    private TextView getClearAllView() {
        return (TextView) findViewById(R.id.tv_overflow_clear_all);
    }

    private TextView getCloseView() {
        return (TextView) findViewById(R.id.tv_overflow_close);
    }

    private TextView getTitleView() {
        return (TextView) findViewById(R.id.tv_overflow_title);
    }

    /**
     * Title is the format string filled with the current tab count, so it is called again after
     * each single close.
     */
    private void updateTitle() {
        getTitleView().setText(getString(R.string.web_tab_overflow_title, overflowTabs.size()));
    }

    private ImageView getBackButton() {
        return (ImageView) findViewById(R.id.web_container_back);
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        Intent intent = getIntent();
        // If the extra is missing or not an ArrayList, overflowTabs stays empty and the grid shows
        // no tabs.
        Object extra = intent != null ? intent.getSerializableExtra(EXTRA_OVERFLOW_LIST) : null;
        ArrayList<WebContainerTabInfo> list = extra instanceof ArrayList ? (ArrayList<WebContainerTabInfo>) extra : null;
        if (list != null) {
            overflowTabs.clear();
            overflowTabs.addAll(list);
        }
    }

    /**
     * Linear scan comparing tags with Intrinsics.areEqual, which is null-safe and treats two null
     * tags as equal; a matching tag means the tab is already recorded and nothing is added.
     */
    void addClosedTab(WebContainerTabInfo info) {
        if (closedTabs == null || !closedTabs.isEmpty()) {
            for (WebContainerTabInfo tab : closedTabs) {
                if (Intrinsics.areEqual(tab.getTag(), info.getTag())) {
                    return;
                }
            }
        }
        closedTabs.add(info);
    }

    private void initView() {
        getTitleView().setText(getString(R.string.web_tab_overflow_title, overflowTabs.size()));
        getTabList().setLayoutManager(new GridLayoutManager(this, 2));
        getTabList().addItemDecoration(new GridSpacingDecoration(2, 36, 36));
        adapter = new WebTabAdapter(overflowTabs, new WebTabAdapter.WebTabListener() {
            @Override
            public void onTabSelected(WebContainerTabInfo info) {
                if (info == null) return;
                finishWithResult(ACTION_SELECT, info);
            }

            @Override
            public void onTabClose(WebContainerTabInfo info) {
                if (info == null) return;
                // Finds the tab by tag rather than by reference; if no tag matches, position stays
                // -1 and the close is ignored.
                int position = -1;
                for (int i = 0; i < overflowTabs.size(); i++) {
                    if (Intrinsics.areEqual(overflowTabs.get(i).getTag(), info.getTag())) {
                        position = i;
                        break;
                    }
                }
                if (position < 0) return;

                addClosedTab(info);
                // Example: tags [a, b, c], closing b gives position 1; after removal,
                // notifyItemRemoved(1) and notifyItemRangeChanged(1, 1) rebind c, which moved to
                // index 1.
                overflowTabs.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, overflowTabs.size() - position);
                updateTitle();

                // Closing the last tab leaves the screen, still returning the closed tabs.
                if (overflowTabs.isEmpty()) {
                    finishWithResult(ACTION_CLOSE_PAGE, null);
                }
            }
        }, true);

        getTabList().setAdapter(adapter);

        getCloseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                finishWithResult(ACTION_CLOSE_PAGE, null);
            }
        });
        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                finishWithResult(ACTION_CLOSE_PAGE, null);
            }
        });
        getClearAllView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // The listener is built before the dialog exists, so it gets an empty holder that
                // is filled right after creation and read when a button is clicked.
                final ObjectRef holder = new ObjectRef();
                Dialog dialog = DialogHelper2.factory.createAlertDialog(
                        WebTabOverflowActivity.this,
                        getResources().getString(R.string.clear_all_web),
                        new ClearAllDialogListener(holder, WebTabOverflowActivity.this));
                holder.element = dialog;
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(R.drawable.white_night_card_bg_r12);
                }
                ((AlertDialog) holder.element).show();
            }
        });
    }

    /**
     * closedTabs is copied into a new ArrayList before being put in the result intent.
     */
    void finishWithResult(String action, WebContainerTabInfo info) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ACTION, action);
        if (info != null) {
            intent.putExtra(EXTRA_TAB_INFO, info);
        }
        intent.putExtra(EXTRA_CLOSED_TABS, new ArrayList<WebContainerTabInfo>(closedTabs));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(ACTION_CLOSE_PAGE, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must precede initData and initView, which look up views by id.
        super.onCreate(savedInstanceState);
        StatusBarUtil.setDefaultNavigationBar(this);
        setContentView(R.layout.activity_web_tab_overflow);
        initData();
        initView();
    }

    /**
     * Empty holder with a private constructor; it has no members.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
