/*
 * Shows the user's remaining chat conversation quota and lets them buy more from a grid of add-on
 * products. On create it takes the user id from the cached user or from stored preferences. It
 * then loads fresh user info on a background thread and fetches the product list, and both feed
 * the UI through the shared userInfo and productList fields. Tapping a product moves the one
 * selection held in selectedProductIndex, and the buy button runs a redeem precheck before it
 * shows the payment popup. A payment success from the popup callback, a broadcast or an activity
 * result reloads or redraws the quota and sets a flag, so leaving the screen returns RESULT_OK.
 */
package com.evvabex.activity.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.adapter.RechargeProductAdapter;
import app.network.ApiClient3;
import app.network.UserLoader;
import payment.PayCallback;
import payment.PaymentManager;
import payment.RedeemCallback;
import popup.PayPopup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDosageActivity extends BaseActivity {
    private CommonToolbar toolbar;
    private TextView documentRemaining;
    private TextView addQuotaNumber;
    private TextView vipQuota;
    private TextView freeQuotaNumber;
    private Group quotaGroup;
    private View openVipButton;
    private RecyclerView documentList;
    private DrawableTextView myFileNumberDetails;
    private RechargeProductAdapter adapter;
    private UserInfo userInfo;
    private String userId;
    /**
     * Index into productList of the one selected product, or -1 until products load; openVIP
     * refuses to buy while it is -1.
     */
    private int selectedProductIndex = -1;
    private List<VIPProduct> productList = new ArrayList<>();
    private PayPopup payDialog;
    private PayResultReceiver payResultReceiver;
    /**
     * Kept in a field rather than only captured, so the background loader in getUserInfo reads the
     * value set just before it started.
     */
    private boolean forceRefresh = false;

    /**
     * Set by every payment success path; finishActivity reads it to report RESULT_OK to the
     * caller.
     */
    private boolean rechargeSucceeded;

    /**
     * Fills the quota labels from userInfo. The catch also absorbs the NullPointerException thrown
     * when userInfo is still null, as on the first call from initView with no cached user, and
     * then the labels stay as they were.
     */
    private void updateQuotaText() {
        try {
            documentRemaining.setText(userInfo.getTotal_conversation_remain() + "");
            addQuotaNumber.setText(userInfo.getTotal_conversation_addition_remain() + "");
            freeQuotaNumber.setText(userInfo.getFree_conversation_times_remain() + "");
            if (userInfo.isVIP()) {
                Calendar c = Calendar.getInstance();
                // The update time is held in seconds and Calendar wants milliseconds, so
                // 1700000000 becomes 1700000000000.
                c.setTimeInMillis(userInfo.getUser_quota_update_time() * 1000L);
                String time = new SimpleDateFormat(getString(R.string.doc_quota_updated_time_time)).format(c.getTime());
                // The resource strings are format patterns that may carry markup, hence
                // Html.fromHtml. The VIP variant takes the remaining count and the formatted time,
                // while the non-VIP one takes only the count.
                vipQuota.setText(Html.fromHtml(String.format(getString(R.string.chat_member_remaining), userInfo.getVip_conversation_remain() + "", time)));
            } else {
                vipQuota.setText(Html.fromHtml(String.format(getString(R.string.chat_member_remaining_novip), userInfo.getVip_conversation_remain() + "")));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Shared by the toolbar back arrow and the back key, so either way out reports a completed
     * recharge.
     */
    private void finishActivity() {
        if (rechargeSucceeded) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Posts the user id, OS type, app version and device id to the product endpoint, then builds
     * the product grid from the response's conversation_addition JSON array.
     */
    private void getProduct() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("os_type", "android");
            json.put("version", KeyboardUtils2.getCurrentVersionName());
            json.put("device_id", SdkUtil.getDeviceId(ChatDosageActivity.this));
        } catch (JSONException e) {
        }
        ApiClient3.postDefault(UrlManager.Companion.getInstance().getProductUrl(), json, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                ToastUtils.showNetError(ChatDosageActivity.this);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showNetError(ChatDosageActivity.this);
            }

            @Override
            public void onSuccess(JSONObject result) {

                try {
                    // getString throws when the key is absent, and the catch below then logs it
                    // and leaves the grid without an adapter.
                    String products = result.getString("conversation_addition");
                    if (TextUtils.isEmpty(products)) return;
                    productList = new Gson().fromJson(products, new TypeToken<List<VIPProduct>>() {
                    }.getType());
                    // With a null or empty list selectedProductIndex is left as it was, so the buy
                    // button only asks the user to pick a product.
                    if (productList == null || productList.size() <= 0) return;
                    // The first product starts selected so a purchase works without a tap. The
                    // adapter exists only from here on, which is why setProductClickListener has
                    // to be called after it is set.
                    productList.get(0).setSelected(true);
                    selectedProductIndex = 0;
                    adapter = new RechargeProductAdapter(ChatDosageActivity.this, productList);
                    documentList.setAdapter(adapter);
                    setProductClickListener();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }



    /**
     * Loads user info off the main thread, storing the force flag in the field first so the worker
     * sees it. A null result keeps the previous userInfo, but the labels are redrawn on the UI
     * thread either way.
     */
    private void getUserInfo(final boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo userInfo2 = UserLoader.loadUserInfo(ChatDosageActivity.this, userId, "", ChatDosageActivity.this.forceRefresh);
                // Drops the result once the activity is finishing, so no UI work is queued for a
                // closing screen.
                if (isFinishing()) return;
                if (userInfo2 != null) {
                    userInfo = userInfo2;
                    // Publishes the fresh info to UserManager, which onCreate and onActivityResult
                    // read from.
                    UserManager.getInstance().setUserInfo(userInfo);
                }
                ChatDosageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateQuotaText();
                    }
                });
            }
        }).start();

    }

    /**
     * Binds the views and lays products out three per row. updateQuotaText runs here with whatever
     * userInfo onCreate got from UserManager, before any reload finishes.
     */
    private void initView() {

        toolbar = (CommonToolbar) findViewById(R.id.toolbar);
        documentRemaining = (TextView) findViewById(R.id.document_remaining);
        myFileNumberDetails = (DrawableTextView) findViewById(R.id.my_file_number_details);
        addQuotaNumber = (TextView) findViewById(R.id.add_quota_number);
        vipQuota = (TextView) findViewById(R.id.vip_quota);
        freeQuotaNumber = (TextView) findViewById(R.id.free_quota_number);
        quotaGroup = (Group) findViewById(R.id.quota_group);
        updateQuotaText();
        documentList = (RecyclerView) findViewById(R.id.document_list);
        // Turns off the grid's own nested scrolling so it scrolls with its enclosing parent rather
        // than on its own.
        documentList.setNestedScrollingEnabled(false);
        documentList.setLayoutManager(new GridLayoutManager(this, 3));
        openVipButton = (View) findViewById(R.id.opening_vip);
    }

    /**
     * Buys the selected product. It runs a redeem precheck for that product, shows any precheck
     * message inside the popup, and then opens the payment popup anchored to the buy button.
     */
    private void openVIP() {
        // Copied into a final local so the nested callbacks can capture it.
        final String userId = this.userId;
        PaymentManager pm = PaymentManager.getInstance();
        pm.setActivity(this);
        if (selectedProductIndex != -1) {
            final VIPProduct selected = productList.get(selectedProductIndex);
            pm.precheckRedeem(userId, selected.getId(), new RedeemCallback() {
                @Override
                public void onResult(String message) {
                    // An empty message hides the popup's precheck_msg view, and any other text is
                    // shown there before the popup opens.
                    if (!message.equalsIgnoreCase("")) {
                        ((TextView) payDialog.getContentView().findViewById(R.id.precheck_msg)).setVisibility(View.VISIBLE);
                        ((TextView) payDialog.getContentView().findViewById(R.id.precheck_msg)).setText(message);
                    } else {
                        ((TextView) payDialog.getContentView().findViewById(R.id.precheck_msg)).setVisibility(View.GONE);
                    }
                    // Passes the product's isAuto flag to the popup together with the anchor view,
                    // user id and product.
                    payDialog.showDefault(findViewById(R.id.opening_vip), userId, selected, selected.isAuto(), new PayCallback() {
                        @Override
                        public void onSuccess() {
                            // Reloads user info with the force flag, so the new quota shows, and
                            // marks the recharge for finishActivity. The toast and the dismissal
                            // are posted to the UI thread because the callback's thread is not
                            // fixed here.
                            forceRefresh = true;
                            getUserInfo(true);
                            rechargeSucceeded = true;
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

            });
        } else {
            // With no selection, meaning products have not loaded, the user is only told to choose
            // a product.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLongToast(getApplicationContext(), getString(R.string.choose_buy_vip_channel));
                }
            });
        }
    }

    /**
     * Called only once a non-blank user id is known, so without one the toolbar and buy button
     * stay inert.
     */
    private void setListener() {
        toolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                finishActivity();
            }
        });

        openVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                openVIP();
            }
        });

        myFileNumberDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Toggles the detailed quota rows. The right icon shows expand while the rows are
                // hidden and retract while they are shown.
                if (quotaGroup.getVisibility() == View.VISIBLE) {
                    quotaGroup.setVisibility(View.GONE);
                    myFileNumberDetails.setRightDrawable(R.drawable.chat_number_details_expand);
                } else {
                    quotaGroup.setVisibility(View.VISIBLE);
                    myFileNumberDetails.setRightDrawable(R.drawable.chat_number_details_retract);
                }
            }
        });

    }

    /**
     * Keeps exactly one product selected. It unselects and redraws the old item, then selects and
     * redraws the tapped one, and a tap on the current item changes nothing.
     */
    private void setProductClickListener() {
        adapter.setOnItemClickListener(new RechargeProductAdapter.RechargeClickListener() {
            @Override
            public void onItemClick(View view) {
                // Turns the tapped item view into its index in productList.
                int position = documentList.getChildAdapterPosition(view);
                if (position != selectedProductIndex) {
                    if (selectedProductIndex != -1) {
                        ((VIPProduct) (productList.get(selectedProductIndex))).setSelected(false);
                        adapter.notifyItemChanged(selectedProductIndex);
                    }

                    ((VIPProduct) (productList.get(position))).setSelected(true);
                    adapter.notifyItemChanged(position);
                    selectedProductIndex = position;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 888 with RESULT_OK counts as a completed recharge. The quota is redrawn
        // from the info UserManager already holds, without a network reload.
        if (resultCode == RESULT_OK && requestCode == 888) {
            try {
                rechargeSucceeded = true;
                userInfo = UserManager.getInstance().getUserInfo();
                updateQuotaText();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_dosage);
        StatusBarUtil.setTranslucentStatusBar(this);
        StatusBarUtil.setDefaultNavigationBar(this);
        // Created before any early return, so onKeyDown can always query the popup.
        payDialog = new PayPopup(this);
        userInfo = UserManager.getInstance().getUserInfo();
        // With no cached user the id comes from the stored uuid preference, which defaults to an
        // empty string.
        if (userInfo == null) {
            userId = (String) PreferenceHelper.get(this, "uuid", "");
        } else {
            userId = userInfo.getId();
        }
        initView();
        // A null or blank id shows a login prompt and stops here, so data loading and listeners
        // are skipped and the views keep their layout defaults.
        if (userId == null || userId.trim().equalsIgnoreCase("")) {
            ToastUtils.showLongToast(this, "未能获取到用户信息,请检查是否已登录");
            return;
        }
        getUserInfo(false);
        getProduct();
        setListener();
        // Listens for the payment success broadcast action, so a payment finished in another
        // activity also refreshes this screen.
        payResultReceiver = new PayResultReceiver();
        IntentFilter intentFilter = new IntentFilter(WXPayEntryActivity.SUCCESS_CALLBACK_ACTION);
        registerReceiver(payResultReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only registered once a user id is known
        if (payResultReceiver != null) {
            this.unregisterReceiver(payResultReceiver);
        }
    }

    /**
     * Handles a payment success broadcast the same way as the popup's success callback. It records
     * the recharge event, force-reloads user info, sets the recharge flag and dismisses the popup
     * on the UI thread.
     */
    private class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataTrackingUtil.trackRechargeSuccess(null, "weixinpay");
            getUserInfo(true);
            rechargeSucceeded = true;
            ChatDosageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLongToastRes(getApplicationContext(), R.string.pay_success);
                    payDialog.dismissIfShowing();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open payment popup. Otherwise it leaves through finishActivity so
        // the result code is set, and both cases consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payDialog.isShowing()) {
                payDialog.dismissIfShowing();
                return true;
            }
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
