/*
 * Lists the signed-in user's payment orders from a paged JSON POST request, with pull-to-refresh
 * and loading more on scroll. The OkHttp callback runs off the main thread, so every view change
 * is posted with runOnUiThread. Each successful response replaces the shared orders list and hands
 * it to the adapter through replaceOrders. The page field is set by each request and advanced only
 * when a non-empty page arrives, and the scroll listener uses it to decide whether to ask for
 * more.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.MyOrder;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.network.ApiClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.MyOrderAdapter;

public class MyOrderActivity extends BaseActivity {

    private RecyclerView orderListView;
    private LinearLayoutManager layoutManager;
    /**
     * Starts with its own empty list. Data reaches it only through replaceOrders.
     */
    private MyOrderAdapter orderAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Filled on the OkHttp callback thread and read by the scroll listener on the main thread.
     */
    private List<MyOrder> orders = new ArrayList<>();
    /**
     * For example, onCreate calls loadOrders(1), which sets page to 1. A non-empty result moves it
     * to 2, and the next scroll load requests page 2.
     */
    private int page = 1;
    private int firstVisibleItem;


    /**
     * Called from OkHttp callbacks, so the view work is posted to the main thread. The list is
     * swapped for nodata_layout only when no orders are held.
     */
    private void updateEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (orders != null && orders.size() < 1) {
                    refreshLayout.setVisibility(View.GONE);

                    View emptyLayout = findViewById(R.id.nodata_layout);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                refreshLayout.setEnabled(true);
            }
        });
    }

    /**
     * Builds the request body for page i with 20 items per page and posts it asynchronously. The
     * result is handled in the callbacks below.
     */
    private void loadOrders(int i) {
        JSONObject params = new JSONObject();
        String userId = UserManager.getInstance().resolveUserId(this);
        try {
            params.put("id", userId);
            params.put("app_name", "xiaoyi");
            params.put("page", i);
            params.put("per_page",20);
            // The language constant is sent in lower case.
            params.put("lang", KeyboardUtils2.getLanguageConstant(getApplicationContext()).toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Recorded before the request, so a success increments from the page that was actually
        // requested.
        page = i;
        ApiClient.getInstance().postJsonAsync(UrlManager.Companion.getInstance().getAlternateBaseUrl() + "v2/pay/query", params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Toasts need the main thread. updateEmptyView posts its own work.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showNetErrorToast(MyOrderActivity.this);
                    }
                });

                updateEmptyView();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read once and must be a JSON object with an integer rc. Only rc
                    // 0 is treated as success, and any other value goes to the empty view.
                    JSONObject obj = new JSONObject(response.body().string());
                    int rc = obj.getInt("rc");
                    if (rc == 0) {
                        // Each successful response replaces the list, so it holds only the latest
                        // page.
                        orders.clear();

                        JSONArray recordList = obj.getJSONObject("result").getJSONArray("data");
                        for (int i = 0; i < recordList.length(); i++) {
                            JSONObject record = recordList.getJSONObject(i);
                            MyOrder order = new MyOrder();
                            order.setOrderName(record.getString("order_name"));
                            order.setOrderValue(record.getString("amount"));
                            // Splits on spaces: the text before the first space becomes the date
                            // and the text after it the time. A value with no space makes
                            // dateTime[1] throw an ArrayIndexOutOfBoundsException, which this try
                            // does not catch.
                            String[] dateTime = record.getString("create_time").split(" ");
                            order.setOrderDate(dateTime[0]);
                            order.setOrderTime(dateTime[1]);
                            order.setId(record.getString("_id"));
                            orders.add(order);
                        }

                        // Only a non-empty page advances the page number and updates the adapter.
                        // An empty page shows the empty view.
                        if (orders != null && orders.size() >= 1) {
                            page = page + 1;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Pushes the new list, re-enables swiping and stops the
                                    // spinner, all on the main thread.
                                    orderAdapter.replaceOrders(orders);
                                    refreshLayout.setEnabled(true);
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        } else {
                            updateEmptyView();
                        }
                    } else {
                        updateEmptyView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateEmptyView();
                }
            }
        });
    }

    private void initView() {
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        orderAdapter = new MyOrderAdapter(this, new ArrayList<>());
        orderListView = (RecyclerView) findViewById(R.id.order_list);
        layoutManager = new LinearLayoutManager(this);
        orderListView.setLayoutManager(layoutManager);

        orderListView.setAdapter(orderAdapter);
        orderListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //（移动完成后回调）
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // More is requested only after a successful first load and when the current page
                // is full (20 orders, matching per_page).
                if (page > 1 && orders.size() >= 20 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // For example, last visible row 16 with 20 items gives 20 >= 20, so the next
                    // page is requested.
                    if (firstVisibleItem + 4 >= layoutManager.getItemCount()) {
                        loadOrders(page);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stores the last visible position for the idle check above.
                firstVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disabled while reloading. It is enabled again on success or in updateEmptyView.
                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(true);
                orders.clear();
                loadOrders(1);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_activity);
        StatusBarUtil.setDefaultNavigationBar(this);
        initView();
        // page is still 1 here, so the first request asks for page 1.
        loadOrders(page);
    }
}
