/*
 * Loads the first page of the user's coupons into a RecyclerView and reloads it whenever the
 * redeem panel reports an event. Each response clears and refills the coupons list that the
 * adapter was constructed with, then notifies the adapter and toggles the no-data view. Tapping
 * use on a coupon opens the VIP center and marks this screen's result as RESULT_OK.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.Coupon;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.CouponAddView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import app.adapter.CouponAdapter;
import app.network.RawApiClient;
import popup.CouponListTypeToken;

import org.json.JSONObject;

/**
 * My coupons: the user's coupons between the rules header and the footer, a redeem-code panel
 * opened from the title bar, and "use" on a coupon going to the VIP center.
 */
public class CouponActivity extends BaseActivity {
    /**
     * Filled only by loadCoupons; the adapter is built with this same list object and notified
     * after each refill.
     */
    private final List<Coupon> coupons = new ArrayList<>();
    private CouponAdapter adapter;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        noData = findViewById(R.id.no_data);
        final CouponAddView addView = findViewById(R.id.coupon_add_view);
        // Any event from the redeem panel triggers a full reload, so a newly redeemed coupon
        // appears.
        addView.setOnEventListener(this::loadCoupons);
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view) {
                // The right toolbar button only calls resetForm on the redeem panel.
                addView.resetForm();
            }
        });
        RecyclerView recycler = findViewById(R.id.coupon_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The activity stays open after opening the VIP center; RESULT_OK is set for whoever
        // started it.
        adapter = new CouponAdapter(this, coupons, view -> {
            startActivity(new Intent(this, VIPCenterActivity.class));
            setResult(RESULT_OK);
        });
        recycler.setAdapter(adapter);
        loadCoupons();
    }

    private void loadCoupons() {
        // Only page 1 with 10 per page is requested, so a user with more coupons sees just the
        // first ten.
        RawApiClient.getWithCode(UrlManager.Companion.getInstance().getApiVersionUrl()
                + "/voucher/user/query?os_type=android&per_page=10&page=1&user_id=" + UserManager.getInstance().getUserId(),
                new RawApiClient.StatusCallback() {
                    @Override
                    public void onSuccess(JSONObject resultJson) {
                        // Cleared before parsing, so a malformed response leaves an empty list and
                        // shows the no-data view.
                        coupons.clear();
                        try {
                            List<Coupon> list = new Gson().fromJson(resultJson.getString("data"), new CouponListTypeToken().getType());
                            // Two placeholder Coupon objects, first field "t" and "e", become the
                            // first and last rows; three coupons give five items. They are added
                            // only for a non-empty result.
                            if (!list.isEmpty()) {
                                coupons.add(new Coupon("t", "", "", "", 0, 0, "", 0, 0, ""));
                                coupons.addAll(list);
                                coupons.add(new Coupon("e", "", "", "", 0, 0, "", 0, 0, ""));
                            }
                        } catch (Exception e) {
                        }
                        adapter.notifyDataSetChanged();
                        // noData shows whenever the list ended up empty, including after a parse
                        // error.
                        noData.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure3() {
                        // A failed request keeps the previous list and only shows a network error
                        // toast.
                        ToastUtils.showNetError(CouponActivity.this);
                    }
                });
    }
}
