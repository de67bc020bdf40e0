/*
 * Shows the signed-in user's point balance and a paged list of point records, and lets the user
 * redeem points. Records are fetched 20 per page into one list shared with CMoneyDetailsAdapter.
 * The scroll listener asks for the next page when the list rests near its end, and the page and
 * loading fields decide whether a request may go out. A successful redemption reloads the user
 * info on a background thread, reloads the list from page 1 and refreshes the balance. It also
 * marks the result, so leaving through the back button or back key returns RESULT_OK.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.CMoneyRecord;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.adapter.CMoneyDetailsAdapter;
import app.network.ApiClient3;
import app.network.ApiUrls;
import app.network.UserLoader;

import payment.PayCallback;
import payment.PaymentManager;
import payment.RedeemCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CMoneyDetailsActivity extends BaseActivity {

    /**
     * The adapter is built on this same list instance, so records are cleared and appended in
     * place and then notified. Replacing the list would detach it from the adapter.
     */
    private List records = new ArrayList();
    private CMoneyDetailsAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Updated from onScrolled and read when scrolling stops, to tell how close the user is to the
     * end of the list.
     */
    private int lastVisiblePosition;
    /**
     * The next page number to request, starting at 1. A value of 0 means no more pages (after an
     * empty page, an empty response or an error), which stops scroll loading until a redemption
     * resets it to 1.
     */
    private int page = 1;
    /**
     * Set once the user info has been reloaded after a redemption, so that finishActivity reports
     * RESULT_OK.
     */
    private boolean infoUpdated;
    /**
     * True while a page request is in flight, so scroll loading does not request the same page again.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmoney_details);
        StatusBarUtil.setStatusBarColorRes(this, R.color.dialogue_green);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Without user info the screen closes before any view is set up, since initView reads the
        // balance from that info.
        if (userInfo == null) {
            finish();
            return;
        } else {
            initView();
            loadRecords();
            setListener();
        }
    }

    private void initView() {
        recyclerView = findViewById(R.id.cmoney_details_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        TextView cmoney = findViewById(R.id.cmoey);
        cmoney.setText(userInfo.getCloud_num());
    }

    private void setListener() {
        findViewById(R.id.cmoney_details_backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                finishActivity();
            }
        });

        findViewById(R.id.cmoney_details_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent = new Intent(CMoneyDetailsActivity.this, CommonWebActivity.class);
                if (KeyboardUtils2.isChineseLocale(CMoneyDetailsActivity.this)) {
                    intent.putExtra("webview_url", ApiUrls.aboutCloudUrl);
                } else {
                    intent.putExtra("webview_url", ApiUrls.aboutCloudUrl + "?lang=en");
                }
                intent.putExtra("webview_title", getString(R.string.about_cmoney));
                startActivity(intent);
            }
        });
        findViewById(R.id.redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                redeemPoints();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (page == 0 || loading) {
                    return;
                }
                // A page loads when the list comes to rest with the last visible item within 4 of
                // the end. For example, with 20 items and item 16 last visible, 16 + 4 = 20 is not
                // below 20, so page 2 is requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 4 >= layoutManager.getItemCount()) {
                    loadRecords();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void redeemPoints() {
        PaymentManager.getInstance().setActivity(this);
        // Redemption runs in two steps: precheckRedeem goes first, and only its onResult callback
        // calls exchangePoints with the same user id and "2".
        PaymentManager.getInstance().precheckRedeem(UserManager.getInstance().getUserId(), "2", new RedeemCallback() {
            @Override
            public void onResult(String successTime) {
                PaymentManager.getInstance().exchangePoints(UserManager.getInstance().getUserId(), "2", new PayCallback() {
                    @Override
                    public void onSuccess() {
                        // loadUserInfo returns its result directly, so it runs on a separate
                        // thread rather than the UI thread. The balance text is then updated
                        // through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final UserInfo userInfo = UserLoader.loadUserInfo(CMoneyDetailsActivity.this,
                                        UserManager.getInstance().getUserId(), "", true);
                                // A null result leaves the stored user info and infoUpdated
                                // unchanged, so the balance shown below is the earlier value.
                                if (userInfo != null) {
                                    infoUpdated = true;
                                    UserManager.getInstance().setUserInfo(userInfo);
                                }
                                if (isFinishing()) {
                                    return;
                                }
                                // The page is reset on the background thread before loadRecords,
                                // so that request asks for page 1 again.
                                page = 1;
                                loadRecords();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView cmoneyTextView = findViewById(R.id.cmoey);
                                        cmoneyTextView.setText(UserManager.getInstance().getUserInfo().getCloud_num());
                                    }
                                });
                            }
                        }).start();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToastText(getApplicationContext(), getString(R.string.exchange_success));
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToastText(getApplicationContext(), getString(R.string.exchange_failure));
                            }
                        });
                    }
                });
            }
        });
    }

    private void loadRecords() {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", UserManager.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is set before the request and cleared in each callback, so the scroll listener
        // skips loading while this page is in flight.
        loading = true;
        // postForField is given "point", and onRaw parses the string it delivers as a JSON array
        // of CMoneyRecord.
        ApiClient3.postForField(UrlManager.Companion.getInstance().getApiVersionUrl()
                + "/user/point?page_size=20&page=" + page, body, "point",
                new ApiClient3.ResultCallback() {
                    @Override
                    public void onFailure2() {
                        // A network failure leaves page unchanged, so the next scroll to the end
                        // retries the same page.
                        loading = false;
                        ToastUtils.showNetError(CMoneyDetailsActivity.this);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        loading = false;
                        // A server error sets page to 0, which stops further scroll loading.
                        page = 0;
                        ToastUtils.showNetError(CMoneyDetailsActivity.this);
                    }

                    @Override
                    public void onRaw(String rawData) {
                        loading = false;
                        if (!TextUtils.isEmpty(rawData)) {
                            List records = new Gson().fromJson(rawData,
                                    new TypeToken<List<CMoneyRecord>>() {
                                    }.getType());
                            if (records.size() > 0) {
                                // On page 1 the existing records are cleared first, so a reload
                                // after redemption replaces them instead of appending.
                                if (CMoneyDetailsActivity.this.records.size() > 0 && page == 1) {
                                    CMoneyDetailsActivity.this.records.clear();
                                }
                                CMoneyDetailsActivity.this.records.addAll(records);
                                if (adapter == null) {
                                    adapter = new CMoneyDetailsAdapter(CMoneyDetailsActivity.this,
                                            CMoneyDetailsActivity.this.records);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // The page only advances after a non-empty page. For example,
                                // after page 1 returns 20 records the next request is for page 2.
                                page++;
                            } else {
                                page = 0;
                            }
                        } else {
                            page = 0;
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes through finishActivity, so a pending RESULT_OK is set before
            // closing. Returning true stops the default handling.
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishActivity() {
        // Without infoUpdated no result is set, so the caller receives RESULT_CANCELED.
        if (infoUpdated) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

}
