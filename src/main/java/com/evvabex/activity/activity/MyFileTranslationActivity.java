/*
 * Shows the signed-in user's translated documents in a scrolling list, fetched from the server 15
 * at a time. Three paths start a fetch: the first load in onCreate, swiping down to refresh, and
 * scrolling close to the end of the list. All of them go through loadTranslatedFiles, which
 * appends results to the shared files list and advances or ends the page counter. The refresh
 * layout's enabled flag doubles as a busy flag: it is cleared while a request runs and set again
 * in updateEmptyView. initView must run before the first load, because the load uses the refresh
 * layout and the adapter that initView creates.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.MyFile;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.TbsReaderEngine;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter2.FileListAdapter;
import app.network.ApiClient3;
import app.network.SolmeTiaApi;
import app.dialogue.FileOptionsPopup;

public class MyFileTranslationActivity extends BaseActivity {

    /**
     * Kept as a field so the scroll listener can read the last visible position and the item
     * count.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView fileListView;
    private FileListAdapter adapter;
    /**
     * The same list object is handed to FileListAdapter and changed in place here, so every change
     * is followed by a notify call on the adapter.
     */
    private List<MyFile> files = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    /**
     * Page number for the next request, starting at 1. A refresh sets it back to 1, which also
     * restarts paging after the end was reached.
     */
    private int page = 1;
    /**
     * Holds the last visible adapter position, updated in onScrolled and read when scrolling
     * stops.
     */
    private int firstVisibleItem;

    /**
     * Disabling the refresh layout first makes the scroll listener's isEnabled check fail, so no
     * second page is requested while this one is in flight. Every callback path ends in
     * updateEmptyView, which enables it again.
     */
    private void loadTranslatedFiles() {
        refreshLayout.setEnabled(false);
        JSONObject params = new JSONObject();
        String userId = UserManager.getInstance().resolveUserId(this);
        try {
            params.put("user_id", userId);
        } catch (JSONException e) {}
        // The user id goes both in the body and in the path. page_size=15 must match the 15
        // checked in onRaw; for example, with page 2 the query ends in page_size=15&page=2.
        String url = UrlManager.Companion.getInstance().getApiVersionUrl()+"/doc/"+userId+"/translate?page_size=15&page="+page;
        ApiClient3.postWithKey(url, params, "doc_translateds", new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                ToastUtils.showNetErrorToast(MyFileTranslationActivity.this);
                updateEmptyView();
            }

            @Override
            public void onError(String errMsg) {
                ToastUtils.showNetErrorToast(MyFileTranslationActivity.this);
                updateEmptyView();
            }

            @Override
            public void onRaw(String rc) {
                // A null, empty or whitespace-only body skips parsing and falls through to end
                // paging below.
                if (!TextUtils.isEmpty(rc) && !TextUtils.isEmpty(rc.trim())) {
                    Gson gson = new Gson();
                    List<MyFile> list = gson.fromJson(rc, new TypeToken<List<MyFile>>(){}.getType());
                    if (list.size() > 0) {
                        files.addAll(list);
                        adapter.notifyDataSetChanged();
                        // A full page means more may follow. For example, 15 items move page from
                        // 1 to 2, while 9 items set it to 0 so scrolling stops asking.
                        if (list.size() < 15) {
                            page = 0;
                        } else {
                            page++;
                        }
                        updateEmptyView();
                        return;
                    }
                }
                // An empty array or a blank body also marks the end of the data.
                page = 0;
                updateEmptyView();
            }
        });
    }

    /**
     * Stops the refresh spinner. If nothing has loaded, it swaps the list container for
     * nodata_layout. Re-enabling the layout at the end releases the busy flag set in
     * loadTranslatedFiles.
     */
    private void updateEmptyView() {
        refreshLayout.setRefreshing(false);
        if (files.size() < 1) {
            refreshLayout.setVisibility(View.GONE);

            View emptyLayout = findViewById(R.id.nodata_layout);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        refreshLayout.setEnabled(true);
    }

    /**
     * Wires the toolbar, the list with its adapter and long-press popup, scroll-based paging and
     * pull-to-refresh.
     */
    private void initView() {
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view) {
                Intent intent = new Intent(MyFileTranslationActivity.this, SearchFileActivity.class);
                startActivity(intent);
            }
        });

        fileListView = findViewById(R.id.my_file_list);
        layoutManager = new LinearLayoutManager(this);
        fileListView.setLayoutManager(layoutManager);
        ViewGroup historyLayout = findViewById(R.id.my_file_history_layout);
        adapter = new FileListAdapter(this,files,false,new FileListAdapter.FileClickListener() {
            @Override
            public void onItemLongClick(View view) {
                // The row's adapter position picks the file, and the same index is later used to
                // remove it from the list.
                final int position = fileListView.getChildAdapterPosition(view);
                final MyFile file = files.get(position);
                new FileOptionsPopup(MyFileTranslationActivity.this, historyLayout, view, file, new FileOptionsPopup.FileOptionsListener() {
                    @Override
                    public void onDelete() {
                        // The row is removed from the list at once, without waiting for the
                        // outcome of deleteDocAsync.
                        SolmeTiaApi.companion.deleteDocAsync(file.getId());
                        files.remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                });
            }
        });
        fileListView.setAdapter(adapter);
        fileListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //（移动完成后回调）
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A page of 0 means the last page was already received.
                if (page > 0 && newState == RecyclerView.SCROLL_STATE_IDLE && refreshLayout.isEnabled()) {
                    // Loads when the last visible row is within 4 of the end. For example, last
                    // visible 11 with 15 items gives 15 >= 15, so the next page is fetched.
                    if (firstVisibleItem + 4 >= layoutManager.getItemCount()) {
                        loadTranslatedFiles();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });

        // Assigned after the scroll listener is attached. That listener reads this field only when
        // a scroll event fires.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // The list is cleared and redrawn before fetching, so rows from earlier pages are
                // not shown beside the new first page.
                page = 1;
                files.clear();
                adapter.notifyDataSetChanged();
                loadTranslatedFiles();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_file_translation);
        StatusBarUtil.setDefaultNavigationBar(this);
        initView();
        // The first page is requested only after initView has created the adapter and the refresh
        // layout.
        loadTranslatedFiles();
        TbsReaderEngine.getInstance().prepare();
    }
}
