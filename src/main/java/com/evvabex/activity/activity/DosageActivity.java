/*
 * Shows the user's document translation quota and a grid of quota products, and runs payment for
 * the selected one. onCreate shows the cached UserInfo at once, then, for a logged-in user,
 * reloads it on a background thread and fetches the products. productList and selectedProductIndex
 * tie the grid, its click handler and buy() together; rechargeSucceeded records a successful
 * payment so finishActivity can return RESULT_OK. Toolbar back and system back both go through
 * finishActivity, with system back first closing an open payment popup.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.adapter.RechargeProductAdapter;
import app.network.ApiClient3;
import app.network.UserLoader;
import payment.PayCallback;
import popup.PayPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The document quota screen: shows the words left for document translation and sells quota packs
 * (the product list's "doc_addition"). If a recharge succeeded while it was open, it closes with
 * RESULT_OK.
 */
public class DosageActivity extends BaseActivity {
    private TextView documentRemaining;
    private TextView addQuotaNumber;
    private RecyclerView documentList;
    private RechargeProductAdapter adapter;
    private PayPopup payDialog;
    private UserInfo userInfo;
    private String userId;
    /**
     * Replaced by the parsed "doc_addition" list on load; empty until then.
     */
    private List<VIPProduct> productList = new ArrayList<>();
    /**
     * -1 means nothing selected, which buy() rejects; it becomes 0 once products load.
     */
    private int selectedProductIndex = -1;
    /**
     * Set in the payment success callback and read only by finishActivity.
     */
    private boolean rechargeSucceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dosage);
        payDialog = new PayPopup(this);
        documentRemaining = findViewById(R.id.document_remaining);
        addQuotaNumber = findViewById(R.id.add_quota_number);
        documentList = findViewById(R.id.document_list);
        documentList.setLayoutManager(new GridLayoutManager(this, 3));
        ((CommonToolbar) findViewById(R.id.toolbar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                finishActivity();
            }
        });
        findViewById(R.id.opening_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                buy();
            }
        });
        userInfo = UserManager.getInstance().getUserInfo();
        // A missing UserInfo yields an empty id, which is treated as logged out below.
        userId = userInfo == null ? "" : userInfo.getId();
        // Shows cached values at once; does nothing while no UserInfo is cached.
        updateQuotaText();
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showLongToast(this, getString(R.string.log_in_to_use_document_translation));
            // Logged-out users get no products, so selectedProductIndex stays -1 and buy() only
            // shows its toast.
            return;
        }
        // The first load passes forceRefresh false; after a payment it passes true.
        loadUserInfo(false);
        loadProducts();
    }

    @Override
    public void onBackPressed() {
        // Back closes the payment popup first and leaves the screen only on the next press.
        if (payDialog.isShowing()) {
            payDialog.dismissIfShowing();
            return;
        }
        finishActivity();
    }

    private void finishActivity() {
        // RESULT_OK only after at least one successful recharge; otherwise the default cancelled
        // result is returned.
        if (rechargeSucceeded) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void updateQuotaText() {
        if (userInfo == null) {
            return;
        }
        documentRemaining.setText(userInfo.getTotal_doc_translate_remain_String());
        addQuotaNumber.setText(userInfo.getTotal_doc_addition_remain() + "");
    }

    private void loadUserInfo(final boolean forceRefresh) {
        // UserLoader runs off the main thread; its result is applied on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UserInfo loaded = UserLoader.loadUserInfo(DosageActivity.this, userId, "", forceRefresh);
                // Skips the UI update when the screen is already closing.
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result keeps the previous userInfo but still redraws the quota
                        // text.
                        if (loaded != null) {
                            userInfo = loaded;
                            // Storing it in UserManager lets other screens read the new quota.
                            UserManager.getInstance().setUserInfo(loaded);
                        }
                        updateQuotaText();
                    }
                });
            }
        }).start();
    }

    private void loadProducts() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("os_type", "android");
            json.put("version", KeyboardUtils2.getCurrentVersionName());
            json.put("device_id", SdkUtil.getDeviceId(this));
        } catch (JSONException e) {
        }
        ApiClient3.postDefault(UrlManager.Companion.getInstance().getProductUrl(), json, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                ToastUtils.showNetError(DosageActivity.this);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showNetError(DosageActivity.this);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Only the "doc_addition" array is used; a missing key throws and is caught
                    // below, leaving no products.
                    productList = new Gson().fromJson(result.getString("doc_addition"), new TypeToken<List<VIPProduct>>() {
                    }.getType());
                    // An empty or null list leaves no adapter and the index at -1.
                    if (productList == null || productList.isEmpty()) return;
                    // The first product starts selected, matching selectedProductIndex 0.
                    productList.get(0).setSelected(true);
                    selectedProductIndex = 0;
                    adapter = new RechargeProductAdapter(DosageActivity.this, productList);
                    documentList.setAdapter(adapter);
                    adapter.setOnItemClickListener(new RechargeProductAdapter.RechargeClickListener() {
                        @Override
                        public void onItemClick(View view) {
                            // The tapped row's adapter position becomes the new selection; only
                            // the old and new rows are redrawn.
                            int position = documentList.getChildAdapterPosition(view);
                            // A tap on the product already selected changes nothing.
                            if (position == selectedProductIndex) return;
                            productList.get(selectedProductIndex).setSelected(false);
                            adapter.notifyItemChanged(selectedProductIndex);
                            productList.get(position).setSelected(true);
                            adapter.notifyItemChanged(position);
                            selectedProductIndex = position;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void buy() {
        if (selectedProductIndex == -1) {
            ToastUtils.showLongToast(this, getString(R.string.choose_buy_vip_channel));
            return;
        }
        // The product is read by index at the moment of purchase, so it reflects the latest grid
        // selection.
        VIPProduct selected = productList.get(selectedProductIndex);
        payDialog.showDefault(findViewById(R.id.opening_vip), userId, selected, selected.isAuto(), new PayCallback() {
            @Override
            public void onSuccess() {
                // The flag is set and the reload started directly in the callback, while the toast
                // and popup dismissal go through runOnUiThread.
                rechargeSucceeded = true;
                loadUserInfo(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToast(getApplicationContext(), getString(R.string.recharge_success));
                        payDialog.dismissIfShowing();
                    }
                });
            }

            @Override
            public void onFailure() {
                // A failed payment leaves rechargeSucceeded unchanged, so an earlier success in
                // the same visit still returns RESULT_OK.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToast(getApplicationContext(), getString(R.string.recharge_failure));
                        payDialog.dismissIfShowing();
                    }
                });
            }
        });
    }
}
