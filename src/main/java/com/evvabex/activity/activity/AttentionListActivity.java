/*
 * Shows a list of official accounts in one of two modes, chosen by the "type" intent extra.
 * ALLTYPE pages through all accounts 20 at a time, and any other value asks the presenter for
 * followed accounts in a single request. Each onResume and each pull-to-refresh resets currentPage
 * to 1 and reloads, and in ALLTYPE mode reaching the bottom of the scroll view requests the next
 * page. Results land in showOfficialAccountsData, which advances currentPage, replaces or extends
 * datas, and builds the adapter the first time. Follow taps call the presenter, send a local
 * broadcast and flip the item's flag in datas straight away.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.OfficialAccount;
import com.evvabex.activity.model.OfficialAccountArticleBean;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.umeng.analytics.MobclickAgent;

import adapter.OfficialAccountAdapter;

import java.util.ArrayList;
import java.util.List;

import contract.OfficialAccountPresenter;
import contract.WatchWorldView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import presenter.OfficialAccountPresenterImpl;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AttentionListActivity extends BaseActivity implements WatchWorldView {
    public static final Companion Companion = new Companion(null);
    public static final int ALLTYPE = 1;
    public static final int FOLLOWEDTYPE = 2;
    private int type = ALLTYPE;
    private final OfficialAccountPresenter presenter = new OfficialAccountPresenterImpl(this, this);
    /**
     * Page size, and also the threshold showOfficialAccountsData uses to decide whether another
     * page may exist.
     */
    private final int count = 20;
    /**
     * Next page to request, counted from 1; it is incremented when a page arrives, so after the
     * first page it reads 2.
     */
    private int currentPage = 1;
    /**
     * Cleared when a page returns fewer than count items, which stops scroll loading until a later
     * refresh brings a full page.
     */
    private boolean hasInfoMore = true;
    /**
     * Set before a scroll-triggered request and cleared in showOfficialAccountsData, so repeated
     * scroll events at the bottom do not send duplicate requests for the same page.
     */
    private boolean isLoading;
    /**
     * Backing list handed to the adapter in initAdapter; pages are cleared and added in place, so
     * the adapter keeps seeing the same list.
     */
    private ArrayList<OfficialAccount> datas = new ArrayList<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Only ALLTYPE is paged; any other type value fetches followed accounts with no page
     * arguments.
     */
    private final void loadData() {
        if (this.type == ALLTYPE) {
            this.presenter.loadOfficialAccounts(this.currentPage, this.count);
        } else {
            this.presenter.loadFollowedAccounts();
        }
    }

    public final void setDatas(ArrayList<OfficialAccount> arrayList) {
        this.datas = arrayList;
    }

    public final void setType(int i3) {
        this.type = i3;
    }

    public final int getCurrentPage() {
        return this.currentPage;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getType() {
        return this.type;
    }

    public final ArrayList<OfficialAccount> getDatas() {
        return this.datas;
    }

    public final OfficialAccountPresenter getMPresenter() {
        return this.presenter;
    }

    public final boolean getHasInfoMore() {
        return this.hasInfoMore;
    }

    public final void setCurrentPage(int i3) {
        this.currentPage = i3;
    }

    public final void setHasInfoMore(boolean z3) {
        this.hasInfoMore = z3;
    }

    @Override
    public void showErr(String str) {
    }

    public void showLoading() {
    }

    public void hideLoading() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_attention_list_layout);
        StatusBarUtil.setStatusBar(this);
        // A missing extra falls back to ALLTYPE. No data is requested here, because onResume runs
        // after onCreate and does the first load.
        this.type = getIntent().getIntExtra("type", ALLTYPE);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 every time the screen comes to the foreground, including on first start.
        refreshData();
    }

    private final void refreshData() {
        // Resetting to 1 makes the next page that arrives count as the first one, so
        // showOfficialAccountsData clears the old list before adding it.
        this.currentPage = 1;
        loadData();
    }

    private final void initView() {
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onBackClick(View view) {
                AttentionListActivity.this.finish();
            }
        });
        ((SwipeRefreshLayout) findViewById(R.id.sr_attention_refreash)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AttentionListActivity.this.refreshData();
            }
        });
        ((NestedScrollView) findViewById(R.id.ns_scroll_view)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // The scrollY test matches only when the view sits exactly at its bottom, i.e. child
            // height minus viewport height, e.g. 2400 - 1800 = 600. Followed-account mode never
            // pages.
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Load the next page once the scroll view reaches its bottom
                if (AttentionListActivity.this.getType() == ALLTYPE
                        && !AttentionListActivity.this.isLoading && AttentionListActivity.this.getHasInfoMore()
                        && scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    AttentionListActivity.this.isLoading = true;
                    AttentionListActivity.this.getMPresenter()
                            .loadOfficialAccounts(AttentionListActivity.this.getCurrentPage(), AttentionListActivity.this.getCount());
                }
            }
        });
        ((RecyclerView) findViewById(R.id.rv_attention_list)).addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    public final void initAdapter() {
        ((RecyclerView) findViewById(R.id.rv_attention_list)).setLayoutManager(new LinearLayoutManager(this));
        // Built over the current datas list, so later in-place changes show up once
        // notifyDataSetChanged is called.
        OfficialAccountAdapter accountAdapter = new OfficialAccountAdapter(this, this.datas, true);
        accountAdapter.setOnAccountClickListener(new OfficialAccountAdapter.OnAccountClickListener() {
            @Override
            public void onAccountClick(String id) {
                Intent intent = new Intent(AttentionListActivity.this, OtherHomePageActivity.class);
                intent.putExtra("official_id", id);
                AttentionListActivity.this.startActivity(intent);
                MobclickAgent.onEvent(AttentionListActivity.this, "enter_account_from_my_follow");
            }

            @Override
            public void onFollowClick(OfficialAccount account, boolean isFollowed) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AttentionListActivity.this);
                // Local broadcast, delivered only inside this app, carrying the account id and its
                // new follow state.
                Intent intent = new Intent("FavBroadcastReceiver");
                intent.putExtra("accountId", account.getId());
                if (!isFollowed) {
                    intent.putExtra("isFollow", true);
                    AttentionListActivity.this.getMPresenter().followAccount(account.getId());
                } else {
                    intent.putExtra("isFollow", false);
                    AttentionListActivity.this.getMPresenter().unfollowAccount(account.getId());
                }
                broadcastManager.sendBroadcast(intent);
                AttentionListActivity.this.setFollewStatus(account.getId(), !isFollowed);
            }
        });
        ((RecyclerView) findViewById(R.id.rv_attention_list)).setAdapter(accountAdapter);
    }

    /**
     * Updates only the first account whose id matches, then redraws the whole list; an id not in
     * datas changes nothing. str must not be null, since equals is called on it.
     */
    public final void setFollewStatus(String str, boolean z3) {
        for (OfficialAccount officialAccount : this.datas) {
            if (str.equals(officialAccount.getId())) {
                officialAccount.setIs_followed(z3);
                RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.rv_attention_list)).getAdapter();
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void showOfficialAccountsData(List<? extends OfficialAccount> list) {
        // Incremented before the checks below, so the first page after a refresh makes currentPage
        // 2, and that value is what triggers clearing the old list.
        this.currentPage++;
        ((SwipeRefreshLayout) findViewById(R.id.sr_attention_refreash)).setRefreshing(false);
        // A full page of 20 or more means another page may follow; for example, 15 items sets
        // hasInfoMore to false and halts scroll loading.
        if (list.size() >= this.count) {
            this.hasInfoMore = true;
        } else {
            this.hasInfoMore = false;
        }
        if (this.currentPage == 2) {
            this.datas.clear();
        }
        this.datas.addAll(list);
        // The adapter is created on the first result, so the list has no adapter until data
        // arrives.
        if (((RecyclerView) findViewById(R.id.rv_attention_list)).getAdapter() == null) {
            initAdapter();
        } else {
            RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.rv_attention_list)).getAdapter();
            adapter.notifyDataSetChanged();
        }
        this.isLoading = false;
    }

    @Override
    public void followSuccess() {
    }

    @Override
    public void showOfficialAccountArticleData(List<OfficialAccountArticleBean> list) {
    }

    @Override
    public void showOfficialAccountArticleData(OfficialAccountArticleBean officialAccountArticleBean) {
    }

    @Override
    public void showOfficialAccountDetail(OfficialAccount officialAccount) {
    }

    @Override
    public void unfollowSuccess() {
    }
}
