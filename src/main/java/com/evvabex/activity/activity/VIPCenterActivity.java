/*
 * Shows the membership purchase screen: a header for the current user, a grid of member rights and
 * a grid of products for one of two tiers, "vip" or "svip", with a choice between the "alipay" and
 * "weixinpay" channels. onCreate starts product, rights, renewal-state and promotion requests, and
 * their callbacks restyle the page through switchVipType and changeType. Selection state lives in
 * vipType, lastRechargeSelected and the two product lists, which the price, button and purchase
 * methods all read. Purchases go through openVIP to the pay popups. Success from the popup or the
 * payment broadcast ends in paySuccess, which reloads the user and marks a result for the caller.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.model.VipRightList;
import com.evvabex.activity.popupwindow.AutoRenewalResultPopupWindow;
import com.evvabex.activity.utils.ActionReporter;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ImageUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.WebSettingTabButton;
import com.evvabex.activity.wxapi.WXPayEntryActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import app.adapter.VipProductAdapter;
import app.adapter.VipRightAdapter;
import app.core.AppInitializer;
import app.network.ApiClient;
import app.network.ApiClient3;
import app.network.ApiUrls;
import app.network.JsonUtils;
import app.network.RawApiClient;
import app.network.UserLoader;

import com.evvabex.activity.view.ItemSpaceDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payment.PayCallback;
import payment.PaymentManager;
import payment.RedeemCallback;

import popup.PayPopup;
import popup.SubscriptionCancelPopup;
import popup.VipRenewalPopup;

public class VIPCenterActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView vipRightsComparisonList;
    private RecyclerView opening_vip_list;
    private DrawableTextView alipayText;
    private DrawableTextView vipRightsComparison;
    private DrawableTextView svipRights;
    private DrawableTextView vipRights;
    private DrawableTextView weixinpayText;
    private DrawableTextView userName;
    private LinearLayout opening_vip_bt;
    private TextView opening_vip;
    private TextView opening_vip_price;
    private TextView vip_rights_login;
    private TextView userInfoDescription;
    private TextView vip_rights_title;
    private TextView tv_auto_tips;
    private WebSettingTabButton weixinpayLayout;
    private WebSettingTabButton alipayLayout;
    private SimpleDraweeView userIcon;

    private ImageView vipIcon, vipCenterIcon, svipCenterIcon;
    private VipProductAdapter openingVIPListAdapter;
    private VipRightAdapter rightListAdapter;
    private PayPopup payPopWindow;
    private SubscriptionCancelPopup subscriptionCancelPopWindow;
    private View vip_center_layout;
    private View vip_protocal;
    private View vipCenterLayoutBg;

    /**
     * Index of the selected product within whichever list matches vipType; -1 means nothing is
     * selected, and openVIP refuses to start a purchase then or when the index is past the end of
     * that list.
     */
    private int lastRechargeSelected = -1;
    /**
     * Product lists for the two tiers, filled by getProduct with clear and addAll, so the same
     * list objects handed to the adapter are refilled in place rather than replaced.
     */
    private List<VIPProduct> vipRechargePrices = new ArrayList<>();
    private List<VIPProduct> svipRechargePrices = new ArrayList<>();
    /**
     * Only touched by cancelVPTimer, which expects both timer fields to be set or cleared
     * together.
     */
    private Timer mTimer = null;
    private TimerTask timerTask = null;
    private Context context;
    /**
     * Copy of the flag passed to getUserInfo, kept in a field so the background loader thread can
     * read it.
     */
    private boolean userSync = false;
    /**
     * Empty means no known user: onCreate falls back to the stored "uuid" preference when no
     * UserInfo exists, and openVIP sends an empty id to the login screen first.
     */
    private String user_id = "";
    /**
     * isVIPStateChange makes finishActivity return RESULT_OK; isGoCoupon is set when the coupon
     * page opens and cleared in onResume, and while it is set the payment broadcast is ignored.
     */
    private boolean isVIPStateChange, isGoCoupon;
    /**
     * Null until getVipRightsPager parses its response; switchVipType skips the rights list until
     * then.
     */
    private VipRightList vipRightList;
    private WeixinpayReceiver weixinpayReceiver;
    // vip类型 vip or svip
    String vipType = "vip";
    /**
     * When true, getProduct simulates a tap on the svip tab after the products arrive.
     */
    private boolean isShowSvip = false;
    // 标记用户在移动端的支付方式，默认支付宝支付
    private String selectedPayType = "alipay";
    /**
     * Promotion data, kept only when the server reports promotion_has_started; paySuccess then
     * opens its target page with the order id.
     */
    private JSONObject activityJson;

    /**
     * True when the last vip_info response listed at least one upcoming renewal; handed to the
     * renewal agreement popup and the subscription cancel popup.
     */
    private boolean isAutoRenewal;

    /**
     * 进入自动续费支付后置为 true，刷新用户信息时据此重新请求商品列表
     */
    private boolean isGoAutoPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_center_activity);
        context = this;
        StatusBarUtil.setStatusBarColorRes(this, R.color.vip_center_head);

        // Created before any request starts, because the precheck callback in openVIP and the back
        // key handler both use it without a null check.
        payPopWindow = new PayPopup(this);

        // The id is settled before getProduct runs, since getProduct sends it only for a logged-in
        // user and openVIP tests it for emptiness.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo == null) {
            user_id = (String) PreferenceHelper.get(this, "uuid", "");
        } else {
            user_id = userInfo.getId();
        }
        // The page starts on the svip tier; getProduct reapplies the tier once the product lists
        // exist, because changeType needs them to decide a switch.
        isShowSvip = true;
        vipType = "svip";
        initView();

        // Renewal state, products and rights are requested here; each callback updates its own
        // part of the page whenever it arrives.
        getAutoRenewalStates();
        setListener();
        getProduct();
        getVipRightsPager();
        weixinpayReceiver = new WeixinpayReceiver();
        // Registered as not exported, so only broadcasts from inside this app reach the receiver;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, weixinpayReceiver,
                new IntentFilter(WXPayEntryActivity.SUCCESS_CALLBACK_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        updateUserInfo();
        switchVipType();

        // Asks for a repost promotion for this app version. A started promotion is kept in
        // activityJson even when it has no button label, so a paid order still opens the promotion
        // page without the badge image.
        try {
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("os_type", "android");
            bodyObj.put("version", KeyboardUtils2.getAppVersion());
            String url = UrlManager.Companion.getInstance().getApiVersionUrl() + "/product/promotion/weibo_repost_info";
            ApiClient3.postDefault(url, bodyObj, new ApiClient3.ResultCallback() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    super.onSuccess(jsonObject);
                    if (JsonUtils.optBoolean(jsonObject, "promotion_has_started")) {
                        activityJson = jsonObject;
                        String buttonLabel = JsonUtils.optString(jsonObject, "button_label");
                        if (!TextUtils.isEmpty(buttonLabel)) {
                            SimpleDraweeView view = findViewById(R.id.opening_vip_label);
                            view.setVisibility(View.VISIBLE);
                            ImageUtils.loadGifOrImage(view, buttonLabel);
                        }
                    }
                }
            });
        } catch (JSONException ignored) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver no longer references this
        // activity after it is destroyed.
        unregisterReceiver(weixinpayReceiver);
    }

    private void initView() {
        vipRightsComparison = (DrawableTextView) findViewById(R.id.vip_rights_comparison);
        svipCenterIcon = (ImageView) findViewById(R.id.svip_center_icon);
        vipCenterIcon = (ImageView) findViewById(R.id.vip_center_icon);
        vip_rights_login = (TextView) findViewById(R.id.vip_rights_login);
        vipCenterLayoutBg = findViewById(R.id.vip_center_layout_bg);
        svipRights = (DrawableTextView) findViewById(R.id.svip_rights);
        vipRights = (DrawableTextView) findViewById(R.id.vip_rights);
        vip_center_layout = findViewById(R.id.vip_center_layout);
        userIcon = (SimpleDraweeView) findViewById(R.id.user_icon);
        userInfoDescription = (TextView) findViewById(R.id.user_info_description);
        userName = (DrawableTextView) findViewById(R.id.user_name);
        vipIcon = (ImageView) findViewById(R.id.vip_icon);
        vip_rights_title = (TextView) findViewById(R.id.vip_rights_title);

        vipRightsComparisonList = (RecyclerView) findViewById(R.id.vip_rights_comparison_list);
        // In a horizontal grid the span count is the number of rows, so the rights fill columns
        // two items high and scroll sideways.
        vipRightsComparisonList.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false));
        // 设置item之间的间距
        ItemSpaceDecoration divider = new ItemSpaceDecoration(DensityUtils.dpToPx(this, 12.0F));
        vipRightsComparisonList.addItemDecoration(divider);
        // Each right opens a web page whose URL is the rights page base followed directly by lang,
        // the current tier and the right type as fragment, e.g. tier "svip" and type T give
        // "<base>lang=<code>&type=svip#T"; the page title and icon follow the tier.
        rightListAdapter = new VipRightAdapter(this, new VipRightAdapter.OnRightClickListener() {
            @Override
            public void onRightClick(String type) {
                Intent intent = new Intent(VIPCenterActivity.this, WebWindowActivity.class);
                StringBuilder sb = new StringBuilder();
                sb.append(UrlManager.Companion.getInstance().getVipPageUrl());

                sb.append("lang=").append(KeyboardUtils2.getLanguageCode(context));
                sb.append("&type=").append(vipType);
                sb.append("#").append(type);
                intent.putExtra("webview_url", sb.toString());
                intent.putExtra("icon_id", TextUtils.equals(vipType, "svip") ? R.drawable.icon_svip : R.drawable.icon_vip);
                intent.putExtra("type", type);
                intent.putExtra("webview_title", TextUtils.equals(vipType, "svip") ? getString(R.string.svip_rights_description) : getString(R.string.vip_rights_description));
                startActivity(intent);
            }
        });
        vipRightsComparisonList.setAdapter(rightListAdapter);

        opening_vip_list = (RecyclerView) findViewById(R.id.opening_vip_list);
        // Nested scrolling is off so the three-column product grid moves with the outer page
        // instead of scrolling on its own.
        opening_vip_list.setNestedScrollingEnabled(false);
        opening_vip_list.setLayoutManager(new GridLayoutManager(this, 3));
        opening_vip_bt = (LinearLayout) findViewById(R.id.opening_vip_bt);
        opening_vip = (TextView) findViewById(R.id.opening_vip);
        opening_vip_price = (TextView) findViewById(R.id.opening_vip_price);
        vip_protocal = findViewById(R.id.vip_protocal);
        tv_auto_tips = findViewById(R.id.tv_auto_tips);
        alipayLayout = (WebSettingTabButton) findViewById(R.id.alipay_layout);
        weixinpayLayout = (WebSettingTabButton) findViewById(R.id.weixinpay_layout);
        alipayText = (DrawableTextView) findViewById(R.id.alipay);
        weixinpayText = (DrawableTextView) findViewById(R.id.weixinpay);
        // Runs before the tab listeners are bound and before any adapter exists, so at startup
        // only the channel icons and text weights change.
        selectAlipay();
        // The two tabs work as a pair: each one clears the other's selected state before applying
        // its own channel.
        alipayLayout.bindListener(true, new WebSettingTabButton.OnEventListener() {
            @Override
            public void onEvent() {
                weixinpayLayout.setIsSelected(false);
                selectAlipay();
            }
        });

        weixinpayLayout.bindListener(false, new WebSettingTabButton.OnEventListener() {
            @Override
            public void onEvent() {
                alipayLayout.setIsSelected(false);
                selectWeixinpay();
            }
        });
    }

    /**
     * 设置监听器
     */
    private void setListener() {
        // Several views share this activity as listener; onClick tells them apart by view id.
        findViewById(R.id.vip_center_backbutton).setOnClickListener(this);
        findViewById(R.id.vip_rights_login).setOnClickListener(this);
        findViewById(R.id.user_icon).setOnClickListener(this);
        findViewById(R.id.svip_rights).setOnClickListener(this);
        findViewById(R.id.vip_rights).setOnClickListener(this);
        findViewById(R.id.vip_rights_comparison).setOnClickListener(this);
        findViewById(R.id.vip_coupon).setOnClickListener(this);
        findViewById(R.id.vip_rights_comparison_list).setOnClickListener(this);
        opening_vip_bt.setOnClickListener(this);
        vip_protocal.setOnClickListener(this);
        findViewById(R.id.tv_auto_renewal_protocol).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click is reported to the analytics tracker before it is handled.
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.vip_center_backbutton:
                finishActivity();
                break;

            case R.id.vip_rights_login:
            case R.id.user_icon:
                // Request code 8001 marks a plain login from the header; onActivityResult then
                // only refreshes the header and products, unlike 8000 from openVIP, which also
                // resumes the purchase.
                Intent intent = new Intent(this, LoginWindowActivity.class);
                startActivityForResult(intent, 8001);
                break;
            case R.id.vip_rights_comparison:
                Intent intent1 = new Intent(this, WebWindowActivity.class);
                intent1.putExtra("webview_url", UrlManager.Companion.getInstance().getVipPageUrl() + "lang=" + KeyboardUtils2.getLanguageCode(context) + "&page=contrast");
                intent1.putExtra("webview_title", getString(R.string.vip_rights_comparison));
                startActivity(intent1);
                break;
            case R.id.opening_vip:
            case R.id.opening_vip_bt:

                openVIP();
                break;
            // 用户点击VIP/SVIP
            case R.id.vip_rights:
            case R.id.svip_rights:

                // Both tabs pass the current tier and changeType treats it as a toggle: from
                // "svip" it moves to "vip", from "vip" to "svip", each subject to the list-size
                // checks there.
                changeType(vipType);
                break;
            case R.id.vip_protocal:
                Intent intent2 = new Intent(this, CommonWebActivity.class);
                // A locale that is not Chinese gets the agreement page with "?lang=en" appended.
                if (KeyboardUtils2.isChineseLocale(this)) {
                    intent2.putExtra("webview_url", ApiUrls.vipProtocolUrl);
                } else {
                    intent2.putExtra("webview_url", (ApiUrls.vipProtocolUrl + "?lang=en"));
                }
                intent2.putExtra("webview_title", getString(R.string.vip_agreement));
                startActivity(intent2);
                break;
            case R.id.tv_auto_renewal_protocol:
                Intent autoRenewalProtocolIntent = new Intent(this, CommonWebActivity.class);
                autoRenewalProtocolIntent.putExtra("webview_url", "https://vendor.example/app/auto_renewal_protocal.html");
                autoRenewalProtocolIntent.putExtra("webview_title", getString(R.string.auto_renewal_protocol));
                startActivity(autoRenewalProtocolIntent);
                break;
            case R.id.vip_coupon:
                // Marks the trip to the coupon page so a payment broadcast arriving meanwhile is
                // ignored; onResume clears the mark when the user returns.
                isGoCoupon = true;
                Intent intent3 = new Intent(this, CouponActivity.class);
                intent3.putExtra("from", "vip_center_btn");
                startActivity(intent3);
                break;
        }
    }

    /**
     * The cancel popup is built once and reused; its cancel action calls cancelAutoRenewal
     * straight away.
     */
    private void onSubscriptionManagementClick() {
        if (subscriptionCancelPopWindow == null) {
            subscriptionCancelPopWindow = new SubscriptionCancelPopup(this);
            //点击某渠道的取消按钮之后立刻执行取消
            subscriptionCancelPopWindow.setCancelListener(new SubscriptionCancelPopup.OnCancelSubscriptionListener() {
                @Override
                public void onCancelSubscription() {
                    cancelAutoRenewal();
                }
            });
        }

        // vip_info is fetched again on each tap, so the popup reflects the renewal state at that
        // moment rather than the value read in onCreate.
        RawApiClient.getWithCode(UrlManager.Companion.getInstance().getThirdBaseUrl() + "p/v1/vip_info",
                new RawApiClient.StatusCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        super.onSuccess(jsonObject);
                        try {
                            JSONArray upcomingRenewalArray = jsonObject.getJSONArray("upcoming_renewals");
                            isAutoRenewal = upcomingRenewalArray.length() > 0;
                            Logger.d("isAutoRenewal = " + isAutoRenewal);

                            // The popup is shown only after the response is read; a response
                            // without upcoming_renewals throws, and the popup stays hidden for
                            // that tap.
                            subscriptionCancelPopWindow.showForChannel(getWindow().getDecorView(), isAutoRenewal);
                        } catch (Exception ignored) {

                        }
                    }
                });
    }

    private void openVIP() {
        // Without a user id the purchase waits for login; request code 8000 makes onActivityResult
        // call openVIP again once the user is known.
        if (TextUtils.isEmpty(user_id)) {
            // 判断是否登录，如果没有登录，需要登录后，查询一次勾选的价格有没有变
            Intent intent = new Intent(this, LoginWindowActivity.class);
            startActivityForResult(intent, 8000);
            return;
        }

        // The button is disabled while no product is selected, for example after "weixinpay"
        // cleared a renewing selection, so such taps are dropped here.
        if (!opening_vip_bt.isEnabled()) {
            return;
        }

        try {
            PaymentManager pay = PaymentManager.getInstance();
            pay.setActivity(this);
            MobclickAgent.onEvent(this, "recharge_vip");
            List<VIPProduct> products;
            if (vipType.equalsIgnoreCase("vip")) {
                products = vipRechargePrices;
            } else {
                products = svipRechargePrices;
            }
            if (products == null || products.isEmpty()) {
                return;
            }
            // Guards the index against a list that changed size after a reload or a tier switch;
            // e.g. index 2 with a two-item list returns without paying.
            if (lastRechargeSelected < 0 || lastRechargeSelected >= products.size()) {
                return;
            }
            VIPProduct vipProduct = products.get(lastRechargeSelected);
            // The precheck message is ignored for a renewing product, which opens the agreement
            // popup instead; for other products a non-empty message is shown above the payment
            // choices.
            pay.precheckRedeem(user_id, vipProduct.getId(), new RedeemCallback() {

                @Override
                public void onResult(String msg) {
                    if (vipProduct.isAuto()) { //自动续费弹窗逻辑
                        new VipRenewalPopup(VIPCenterActivity.this, isAutoRenewal, new VipRenewalPopup.AgreeListener() {
                            @Override
                            public void onAgree() {
                                // Set before paying so the next getUserInfo run reloads the
                                // product list for a member.
                                isGoAutoPay = true;
                                payPopWindow.showDefault(findViewById(R.id.opening_vip),
                                        user_id,
                                        vipProduct,
                                        true, null);
                                // Any reported result, success or not, marks the state as changed
                                // and reloads the user; 3000 ms later the order named by
                                // AppInitializer.orderId is fetched to decide whether to log a
                                // purchase event.
                                new AutoRenewalResultPopupWindow(VIPCenterActivity.this, vip_center_layout, new AutoRenewalResultPopupWindow.OnResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        isVIPStateChange = true;
                                        getUserInfo(true);

                                        new Handler().postDelayed(new Runnable() { //3秒后查询订单状态
                                            @Override
                                            public void run() {
                                                RawApiClient.getWithCode(UrlManager.Companion.getInstance().getAlternateBaseUrl() + "v1/orders/" + AppInitializer.orderId, new RawApiClient.StatusCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject jsonObject) {
                                                        try {
                                                            JSONObject orderObj = jsonObject.getJSONObject("order");
                                                            String status = JsonUtils.optString(orderObj, "status");

                                                            // The event name follows the product: type "4" is
                                                            // the svip family and any other type the vip family;
                                                            // a special price gives the trial name, otherwise
                                                            // duration "30" gives monthly and "90" seasonly.
                                                            // E.g. type "4", no special price, duration "90"
                                                            // gives "seasonlysvip"; other durations send no
                                                            // order_type.
                                                            if (TextUtils.equals(status, "3")) {  //用户支付成功
                                                                JSONObject eventJson = new JSONObject();
                                                                if("4".equals(vipProduct.getType())){
                                                                    if(vipProduct.isIs_special_price()){
                                                                        eventJson.put("order_type","1yuantrail_svip");
                                                                    }else {
                                                                        if ("30".equals(vipProduct.getDuration())) {
                                                                            eventJson.put("order_type", "monthlysvip");
                                                                        } else if ("90".equals(vipProduct.getDuration())) {
                                                                            eventJson.put("order_type", "seasonlysvip");
                                                                        }
                                                                    }
                                                                }else{
                                                                    if(vipProduct.isIs_special_price()){
                                                                        eventJson.put("order_type","1yuantrail_vip");
                                                                    }else {
                                                                        if ("30".equals(vipProduct.getDuration())) {
                                                                            eventJson.put("order_type", "monthlyvip");
                                                                        } else if ("90".equals(vipProduct.getDuration())) {
                                                                            eventJson.put("order_type", "seasonlyvip");
                                                                        }
                                                                    }
                                                                }
                                                                // This event records "alipay" as the channel
                                                                // regardless of selectedPayType.
                                                                eventJson.put("pay_type","alipay");
                                                                eventJson.put("amount",vipProduct.getPrice());
                                                                DataTrackingUtil.trackEventObject("recharge_vip_success", eventJson);
                                                                DataTrackingUtil.trackEvent("success_purchase_member", "amount", vipProduct.getPrice());
                                                            }
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                });
                                            }
                                        }, 3000);
                                    }
                                });
                            }
                        });

                        return;
                    }
                    // A one-off purchase clears the flag so getUserInfo does not reload the
                    // products afterwards.
                    isGoAutoPay = false; // 非续费逻辑
                    if (!msg.equalsIgnoreCase("")) { //不能重复购买
                        ((TextView) payPopWindow.getContentView().findViewById(R.id.precheck_msg)).setVisibility(View.VISIBLE);
                        ((TextView) payPopWindow.getContentView().findViewById(R.id.precheck_msg)).setText(msg);
                    } else {
                        ((TextView) payPopWindow.getContentView().findViewById(R.id.precheck_msg)).setVisibility(View.GONE);

                    }
                    // The product's renewal flag and the chosen channel go to the popup; failure
                    // is posted to the UI thread because it touches a toast and the popup.
                    payPopWindow.showWithChannel(findViewById(R.id.opening_vip), user_id,
                            vipProduct,
                            vipProduct.isAuto(), // 自动续费
                            selectedPayType, // 支付方式 alipay/weixinpay
                            new PayCallback() {
                                @Override
                                public void onSuccess() {
                                    paySuccess();
                                }

                                @Override
                                public void onFailure() {
                                    runOnUiThread(() -> {
                                        ToastUtils.showLongToast(getApplicationContext(), getString(R.string.recharge_failure));
                                        payPopWindow.dismissIfShowing();
                                    });
                                }
                            });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 充值成功回调操作
     */
    private void paySuccess() {
        // Shared end of a successful purchase, reached from the pay popup callback and from
        // WeixinpayReceiver: reloads the user in the background, marks the change for
        // finishActivity and reports revenue for the current order id, then does the view work on
        // the UI thread.
        try {
            getUserInfo(true);
            isVIPStateChange = true;

            ActionReporter.Companion.reportAction(this, "revenue", AppInitializer.orderId);
            runOnUiThread(() -> {
                try {
                    ToastUtils.showLongToastRes(getApplicationContext(), R.string.recharge_success);
                    payPopWindow.dismissIfShowing();
                    // With a started promotion, the order id is added as a query to its target,
                    // e.g. target T gives "T?order_id=<id>".
                    if (activityJson != null) {
                        Intent intent4 = new Intent(VIPCenterActivity.this, CommonWebActivity.class);

                        intent4.putExtra("webview_url", JsonUtils.optString(activityJson, "target") + "?" + "order_id=" + AppInitializer.orderId);
                        intent4.putExtra("webview_title", JsonUtils.optString(activityJson, "title"));
                        startActivity(intent4);
                    }
                } catch (Exception ignored) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 选择支付宝支付
     */
    private void selectAlipay() {
        // Records the channel that openVIP passes to the pay popup and tells the adapter, which is
        // still null when initView makes the first call.
        selectedPayType = "alipay";

        if (openingVIPListAdapter != null) {
            openingVIPListAdapter.setPaymentType("alipay");
        }

        alipayText.setLeftDrawable(R.drawable.icon_alipay_on);
        alipayText.setTypeface(null, Typeface.BOLD);
        weixinpayText.setLeftDrawable(R.drawable.icon_wechat_off);
        weixinpayText.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * 选择微信支付
     */
    private void selectWeixinpay() {
        selectedPayType = "weixinpay";

        if (openingVIPListAdapter != null) {
            openingVIPListAdapter.setPaymentType("weixinpay");
        }

        weixinpayText.setLeftDrawable(R.drawable.icon_wechat_on);
        weixinpayText.setTypeface(null, Typeface.BOLD);
        alipayText.setLeftDrawable(R.drawable.icon_alipay_off);
        alipayText.setTypeface(null, Typeface.NORMAL);

        // 如果之前有选中的自动续费商品
        List<VIPProduct> products = vipType.equalsIgnoreCase("vip") ? vipRechargePrices : svipRechargePrices;

        if (lastRechargeSelected >= 0 && lastRechargeSelected < products.size()) {
            VIPProduct selectedProduct = products.get(lastRechargeSelected);
            if (selectedProduct.isAuto()) {
                // 取消选中自动续费商品
                products.get(lastRechargeSelected).setSelected(false);
                if (openingVIPListAdapter != null) {
                    openingVIPListAdapter.notifyItemChanged(lastRechargeSelected);
                }
                // 重置选中位置
                lastRechargeSelected = -1;
                setUnClickPrice();
            }
        } else {

            // An index out of range, including -1, only logs the state.
            Logger.d("selectWeixinpay skip: lastRechargeSelected=" + lastRechargeSelected +
                    ", products.size=" + products.size() +
                    ", vipType=" + vipType);
        }
    }

    /**
     * Builds the renewal tip from the base text, the click hint, the link text and the self-cancel
     * text joined by single spaces, e.g. base B gives "B <hint> <link> <cancel>", and makes the
     * link text open subscription management.
     */
    private void setAutoTipsWithClickableLink(String baseText) {
        String clickablePart = getString(R.string.subscription_manager);
        String fullText = baseText + " " + getString(R.string.you_can_click) + " " + clickablePart + " " + getString(R.string.self_cancel_subscription);

        SpannableString spannable = new SpannableString(fullText);

        // indexOf takes the first occurrence, so if the base text already contains the link text,
        // the spans land there instead of on the appended copy.
        int start = fullText.indexOf(clickablePart);
        int end = start + clickablePart.length();


        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // updateDrawState sets the colour and underline again after the default link styling, so
        // the clickable text stays blue.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                onSubscriptionManagementClick();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(true);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_auto_tips.setText(spannable);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; the transparent
        // highlight hides the press colour.
        tv_auto_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_auto_tips.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void setProductClickListener() {

        // Registered after each product load, once the adapter exists.
        openingVIPListAdapter.setOnProductClickListener(new VipProductAdapter.OnProductClickListener() {
            @Override
            public void onItemClick(View view) {
                // The adapter position comes from the tapped view; -1, a view with no position, is
                // ignored, and tapping the already-selected position does nothing.
                int position = opening_vip_list.getChildAdapterPosition(view);
                if (position > -1) {
                    if (position != lastRechargeSelected) {
                        // The tier picks which list's flags change; the old flag is cleared before
                        // the new one is set, so one product at a time shows as selected.
                        if (vipType.equalsIgnoreCase("vip")) {
                            if (lastRechargeSelected >= 0) {
                                if (lastRechargeSelected >= 0) {
                                    vipRechargePrices.get(lastRechargeSelected).setSelected(false);
                                }
                            }
                            vipRechargePrices.get(position).setSelected(true);
                            changeProtocol(vipRechargePrices.get(position));

                            setDiscountPrice(vipRechargePrices.get(position));

                        } else {
                            if (lastRechargeSelected >= 0) {
                                svipRechargePrices.get(lastRechargeSelected).setSelected(false);

                            }
                            svipRechargePrices.get(position).setSelected(true);
                            changeProtocol(svipRechargePrices.get(position));
                            setDiscountPrice(svipRechargePrices.get(position));

                        }
                        // Both the old and the new row are redrawn, then the index moves to the
                        // tapped position.
                        openingVIPListAdapter.notifyItemChanged(lastRechargeSelected);
                        openingVIPListAdapter.notifyItemChanged(position);
                        lastRechargeSelected = position;

                    }
                }
            }
        });
    }

    /**
     * 选中商品变化时的协议处理，目前不做任何操作
     */
    private void changeProtocol(VIPProduct selectedProduct) {
    }

    /**
     * 将开通按钮设置为不可点击状态
     */
    private void setUnClickPrice() {
        opening_vip_bt.setBackgroundResource(R.drawable.unselect_open_bt);
        // Disabling the button makes openVIP drop taps until setDiscountPrice enables it again.
        opening_vip_bt.setEnabled(false);
        opening_vip.setText(R.string.vip_please_select_package);
        opening_vip_price.setVisibility(View.GONE);
    }

    private void setDiscountPrice(VIPProduct product) {
        // The only place in this activity that enables the purchase button, which it does whenever
        // a product's price is shown.
        opening_vip_bt.setEnabled(true);
        opening_vip_bt.setClickable(true);
        if (TextUtils.equals(vipType, "svip")) {
            opening_vip_bt.setBackgroundResource(R.drawable.svip_open_bt);
        } else {
            opening_vip_bt.setBackgroundResource(R.drawable.vip_open_bt);
        }
        opening_vip.setText("￥" + product.getPrice() + " " + getResources().getText(R.string.opening_vip));
        // A special price with a first price shows that first price and hides the saving line.
        if (product.isIs_special_price() && product.getFirst_price() != null) { //判断是否是享受新人价
            opening_vip.setText("￥" + product.getFirst_price() + " " + getResources().getText(R.string.opening_vip));
            opening_vip_price.setVisibility(View.GONE);
        } else if (product.getOriginal_price() != null && product.getPrice() != null) {
            // The saving is original minus current, parsed as floats, e.g. "30" and "25" give 5.0,
            // shown through the discount string.
            float discount = Float.parseFloat(product.getOriginal_price()) - Float.parseFloat(product.getPrice());
            opening_vip_price.setText(String.format(context.getString(R.string.vip_rights_discount), "" + discount));
            opening_vip_price.setVisibility(View.VISIBLE);
        } else {
            opening_vip_price.setVisibility(View.GONE);
        }
    }

    /**
     * user_id is sent only for a logged-in user, so the response can depend on login state;
     * onActivityResult reloads the list after each login.
     */
    private void getProduct() {
        JSONObject jo = new JSONObject();
        try {
            if (UserManager.getInstance().getUserInfo() != null) {
                jo.put("user_id", user_id);
            }
            jo.put("os_type", "android");
            jo.put("version", KeyboardUtils2.getAppVersion());
            jo.put("device_id", SdkUtil.getDeviceId(this));
        } catch (org.json.JSONException e) {

        }
        ApiClient3.postDefault(UrlManager.Companion.getInstance().getProductUrl(), jo, new ApiClient3.ResultCallback() {

            @Override
            public void onFailure2() {
                ToastUtils.showNetError(VIPCenterActivity.this);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showNetError(VIPCenterActivity.this);
            }

            @Override
            public void onSuccess(JSONObject jsonData) {
                try {
                    // Both the "pay" and "svip" keys must be present: a missing key throws, and
                    // the catch returns before any list changes. An empty "svip" value skips the
                    // list update but still runs the tier logic below.
                    String pay = jsonData.getString("pay");
                    String svipPayments = jsonData.getString("svip");
                    if (!TextUtils.isEmpty(svipPayments)) {
                        List<VIPProduct> vipProducts = new Gson().fromJson(pay, new TypeToken<List<VIPProduct>>() {
                        }.getType());
                        List<VIPProduct> svipProducts = new Gson().fromJson(svipPayments, new TypeToken<List<VIPProduct>>() {
                        }.getType());

                        vipRechargePrices.clear();
                        svipRechargePrices.clear();

                        vipRechargePrices.addAll(vipProducts);
                        svipRechargePrices.addAll(svipProducts);

                        VIPProduct vipProduct;

                        // The first load builds the adapter over the vip list and selects index 0,
                        // with the button disabled under "weixinpay"; later loads reset the index
                        // to 0 and hand the adapter the list of the current tier.
                        if (openingVIPListAdapter == null) {

                            lastRechargeSelected = 0;
                            vipProduct = vipRechargePrices.get(0);
                            openingVIPListAdapter = new VipProductAdapter(VIPCenterActivity.this, vipRechargePrices);
                            openingVIPListAdapter.setTierType(vipType);
                            openingVIPListAdapter.setPaymentType(selectedPayType);

                            opening_vip_list.setAdapter(openingVIPListAdapter);
                            if (TextUtils.equals(selectedPayType, "weixinpay")) {
                                setUnClickPrice();
                            } else {
                                setDiscountPrice(vipProduct);
                            }
                        } else {
                            lastRechargeSelected = 0;
                            openingVIPListAdapter.setPaymentType(selectedPayType);
                            if (TextUtils.equals(vipType, "svip")) {
                                vipProduct = svipRechargePrices.get(0);
                                openingVIPListAdapter.updateProducts(svipRechargePrices, vipType);
                            } else {
                                vipProduct = vipRechargePrices.get(0);
                                openingVIPListAdapter.updateProducts(vipRechargePrices, vipType);
                            }
                        }

                        VIPProduct finalVipProduct = vipProduct;
                        // The first product of the shown list is flagged as selected on the UI
                        // thread.
                        runOnUiThread(() -> {
                            finalVipProduct.setSelected(true);
                            changeProtocol(finalVipProduct);
                        });
                    }

                    setProductClickListener();
                    // With both lists filled and at least two vip products, the simulated tab tap
                    // flips "svip" to "vip" and the changeType call below flips it back to "svip",
                    // leaving that tier styled with index 0 selected.
                    if (isShowSvip) {

                        findViewById(R.id.svip_rights).callOnClick();
                    }
                    changeType(vipType);
                    switchVipType();
                } catch (Exception e) {
                    e.printStackTrace();

                    return;
                }

            }
        });
    }


    private void getVipRightsPager() {
        ApiClient.getInstance().newGetCall(UrlManager.Companion.getInstance().getMembers_rights_url())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the network callback thread and the rights list is
                        // pushed to the adapter on the UI thread through switchVipType; failures
                        // and parse errors leave vipRightList unchanged.
                        String resultJson = response.body().string();
                        try {
                            Gson gson = new Gson();
                            vipRightList = gson.fromJson(resultJson, VipRightList.class);
                            runOnUiThread(() -> switchVipType()
                            );
                        } catch (Exception e) {
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the coupon page clears its mark so later payment broadcasts are handled;
        // the coupon button appears once a user id exists and is not hidden again here.
        isGoCoupon = false;
        if (!TextUtils.isEmpty(UserManager.getInstance().getUserId())) {
            findViewById(R.id.vip_coupon).setVisibility(View.VISIBLE);
        }

    }

    // 根据 vipType 切换 VIP/SVIP 页面样式
    private void switchVipType() {
        // Restyles the page for the current tier: status bar, tier icon, tab colours, background,
        // rights list and title. The selection stays as it is, but "weixinpay" disables the button
        // at the end for either tier.
        if (TextUtils.equals(vipType, "vip")) {
            vip_rights_title.setText(R.string.vip_rights_title);

            //设置vip逻辑
            StatusBarUtil.setStatusBarColorRes(this, R.color.vip_bg_yellow);
            vipCenterIcon.setVisibility(View.VISIBLE);
            svipCenterIcon.setVisibility(View.GONE);
            vipRights.setTextColor(getResources().getColor(R.color.vip_yellow));
            svipRights.setTextColor(getResources().getColor(R.color.svip_text_unselect));
            vipCenterLayoutBg.setBackground(getResources().getDrawable(R.drawable.vip_bg));

            if (vipRightList != null) {
                rightListAdapter.setVipRights(vipRightList.getVIP());

            }
            //购买vip时价格属于选中状态
            if (lastRechargeSelected >= 0) {
                opening_vip_bt.setBackgroundResource(R.drawable.vip_open_bt);
            }

        } else {
            //设置svip逻辑
            StatusBarUtil.setStatusBarColorRes(this, R.color.svip_bg_red);
            vipCenterIcon.setVisibility(View.GONE);
            svipCenterIcon.setVisibility(View.VISIBLE);
            svipRights.setTextColor(getResources().getColor(R.color.svip_red));
            vipRights.setTextColor(getResources().getColor(R.color.vip_text_unselect));
            vipCenterLayoutBg.setBackground(getResources().getDrawable(R.drawable.svip_bg));

            if (vipRightList != null) {
                rightListAdapter.setVipRights(vipRightList.getSVIP());
            }
            if (lastRechargeSelected >= 0) {
                opening_vip_bt.setBackgroundResource(R.drawable.svip_open_bt);
            }
            vip_rights_title.setText(R.string.svip_rights_title);
        }

        if (TextUtils.equals(selectedPayType, "weixinpay")) {
            setUnClickPrice();
        }

    }


    /**
     * Switches to the tier other than type, used as a toggle with the current tier: "svip" moves
     * to "vip" only when the vip list has two or more products; "vip" moves to "svip" unless the
     * svip list is empty, in which case nothing changes. After a switch an existing selection
     * resets to index 0 of the new list.
     */
    private void changeType(String type) {
        if (TextUtils.equals(type, "svip") || svipRechargePrices.isEmpty()) {
            if (!TextUtils.equals(type, "vip") && vipRechargePrices.size() > 1) {
                vipType = "vip";
                switchVipType();
                if (lastRechargeSelected >= 0) {
                    // The old flag is cleared in the list being left at the old index, and only
                    // when that list holds more than one product.
                    if (svipRechargePrices.size() > 1) {
                        svipRechargePrices.get(lastRechargeSelected).setSelected(false);
                    }
                }
                if (lastRechargeSelected >= 0) {
                    lastRechargeSelected = 0;
                    vipRechargePrices.get(0).setSelected(true);
                    changeProtocol(vipRechargePrices.get(0));
                    // Under "weixinpay" the price label is left alone, since switchVipType has
                    // just disabled the button.
                    if (!TextUtils.equals(selectedPayType, "weixinpay")) {
                        setDiscountPrice(vipRechargePrices.get(0));
                    }

                }
                openingVIPListAdapter.updateProducts(vipRechargePrices, vipType);

            }
        } else {
            vipType = "svip";
            switchVipType();
            if (lastRechargeSelected >= 0) {
                if (vipRechargePrices.size() > 1) {
                    vipRechargePrices.get(lastRechargeSelected).setSelected(false);
                }
            }
            if (lastRechargeSelected >= 0) {
                lastRechargeSelected = 0;
                svipRechargePrices.get(0).setSelected(true);
                changeProtocol(svipRechargePrices.get(0));
                if (!TextUtils.equals(selectedPayType, "weixinpay")) {
                    setDiscountPrice(svipRechargePrices.get(0));
                }
            }
            openingVIPListAdapter.updateProducts(svipRechargePrices, vipType);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the pay popup first; only a later back leaves, through finishActivity so the
        // result code is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payPopWindow.isShowing()) {
                payPopWindow.dismissIfShowing();
                return true;
            } else {
                finishActivity();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateUserInfo() {
        // Reads the cached UserInfo only. A logged-in user gets avatar, name, tier tag and
        // description, and the avatar stops opening login; otherwise the login prompt shows and
        // the avatar becomes clickable.
        if (UserManager.getInstance().getUserInfo() != null) {
            userIcon.setImageURI(UserManager.getInstance().getUserInfo().getAvatar());
            userName.setText(UserManager.getInstance().getUserInfo().getName());
            vip_rights_login.setVisibility(View.GONE);
            userName.setVisibility(View.VISIBLE);

            vipIcon.setVisibility(View.VISIBLE);
            userInfoDescription.setVisibility(View.VISIBLE);
            if (UserManager.getInstance().getUserInfo().isVIP()) {

                userInfoDescription.setText(R.string.vip_right_description);
                // 判断类型，显示到期时间
                if (UserManager.getInstance().getUserInfo().getVip_type().equals("svip")) {
                    userInfoDescription.setText(UserManager.getInstance().getUserInfo().getSvip_time() + " " + getString(R.string.expired));
                    vipIcon.setImageResource(R.drawable.icon_svip_tag);
                } else {
                    userInfoDescription.setText(UserManager.getInstance().getUserInfo().getVip_time() + " " + getString(R.string.expired));
                    vipIcon.setImageResource(R.drawable.icon_vip_tag);
                }
            } else {
                // 显示VIP权益描述
                userInfoDescription.setText(R.string.vip_right_description);
            }

            userIcon.setClickable(false);
        } else {
            userIcon.setClickable(true);
            userIcon.setImageResource(R.drawable.default_head_grey);
            userName.setVisibility(View.GONE);
            vipIcon.setVisibility(View.GONE);
            vip_rights_login.setVisibility(View.VISIBLE);
            userInfoDescription.setVisibility(View.GONE);

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed logins change nothing on this page.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            // 8000 comes from openVIP: after the id, renewal state and header are refreshed, the
            // purchase resumes for the selected product unless it has a special price, and the
            // products are then reloaded for the logged-in user.
            if (requestCode == 8000) {
                user_id = UserManager.getInstance().getUserInfo().getId();
                if(UserManager.getInstance().isVip()){
                    isVIPStateChange = true;
                    getAutoRenewalStates();  // 刷新自动续费状态
                }
                updateUserInfo();
                List<VIPProduct> products;
                if (vipType.equalsIgnoreCase("vip")) {
                    products = vipRechargePrices;
                } else {
                    products = svipRechargePrices;
                }
                VIPProduct selVip = products.get(lastRechargeSelected);
                if (!selVip.isIs_special_price()) {
                    openVIP();
                }
                getProduct();
            } else if (requestCode == 8001) {
                // 8001 comes from the header login and only refreshes the id, header and products.
                user_id = UserManager.getInstance().getUserInfo().getId();
                updateUserInfo();
                getProduct();
            }
        } catch (Exception e) {

        }

    }


    private void getAutoRenewalStates(){  // 从渠道取是否有自动续费的套餐
        // Only members are asked; for others isAutoRenewal keeps its previous value. A non-empty
        // upcoming_renewals array sets it true, an empty one false, and a missing array leaves it
        // unchanged.
        if(UserManager.getInstance().isVip()) {
            RawApiClient.getWithCode(UrlManager.Companion.getInstance().getThirdBaseUrl() + "p/v1/vip_info",
                    new RawApiClient.StatusCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            super.onSuccess(jsonObject);
                            try {
                                JSONArray upcomingRenewalArray = jsonObject.getJSONArray("upcoming_renewals");
                                isAutoRenewal = upcomingRenewalArray.length() > 0;
                                Logger.d("isAutoRenewal = " + isAutoRenewal);
                                for (int i = 0; i < upcomingRenewalArray.length(); i++) {
                                    JSONObject renewalObj = upcomingRenewalArray.getJSONObject(i);
                                    String channel = renewalObj.getString("pay_channel");
                                    TextUtils.equals("alipay", channel);

                                }
                            } catch (Exception e) {

                            }
                        }
                    });
        }
    }

    private void cancelAutoRenewal() {

        // Posts an empty JSON body to the cancel endpoint. Network failures end without any
        // message; a non-success status shows a failure toast; success clears isAutoRenewal on the
        // UI thread so the next renewal popup sees no subscription.
        String endpoint = UrlManager.Companion.getInstance().getThirdBaseUrl() + "p/v1/subscription/cancel";

        //调用具体渠道的取消接口
        ApiClient.getInstance().postJsonAsync(endpoint, new JSONObject()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }


            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    ToastUtils.showLongToast(getApplicationContext(), getString(R.string.subscription_cancel_recharge_failed));
                    return;
                }

                response.body().string();
                try {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isAutoRenewal = false;
                            Logger.d("退订成功后 isAutoRenewal = " + isAutoRenewal);
                            ToastUtils.showLongToast(getApplicationContext(), getString(R.string.subscription_cancel_recharge));
                        }
                    });


                } catch (Exception e) {

                }
            }
        });
    }


    private void getUserInfo(boolean userSync) {
        // The thread below reads the field, not the parameter, so a second call before the first
        // thread runs changes what the first load uses.
        this.userSync = userSync;
        Thread loadUserInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading runs off the UI thread; a null result leaves the cached user unchanged.
                UserInfo userInfo = UserLoader.loadUserInfo(VIPCenterActivity.this, user_id, "", VIPCenterActivity.this.userSync);
                if (userInfo != null) {
                    UserManager.getInstance().setUserInfo(userInfo);
                }

                // After an auto-renewal payment the product list is reloaded once for a member,
                // and the flag is cleared so later refreshes skip the reload.
                if (isGoAutoPay) {    //登录后充值自动续费，请求商品列表
                    isGoAutoPay = false;
                    if (UserManager.getInstance().isVip()) {
                        getProduct();
                    }
                }

                // The renewal check and header refresh run on the UI thread after the cache is
                // updated, so updateUserInfo reads the new user.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAutoRenewalStates();  //续费状态同步
                        updateUserInfo();  //用户信息同步
                    }
                });
            }
        });
        loadUserInfo.start();
    }


    private void finishActivity() {
        // Callers learn that the membership may have changed only through RESULT_OK; without a
        // change the default result is left as it is.
        if (isVIPStateChange) {
            setResult(Activity.RESULT_OK);
        }

        // 按需隐藏键盘
        if (KeyboardUtils2.shouldHideKeyboard(getIntent())) {
            KeyboardUtils2.hideKeyboard(this);
        }

        finish();
    }

    private void cancelVPTimer() {
        // Only mTimer is tested, so timerTask must be non-null whenever mTimer is; purge drops
        // cancelled tasks before the timer reference is released.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            timerTask.cancel();
            timerTask = null;
        }
    }


    /**
     * Handles the success action named by WXPayEntryActivity the same way as a success from the
     * pay popup, first tracking the charge as "weixinpay" and then calling paySuccess.
     */
    private class WeixinpayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isGoCoupon) {  // 不是从优惠券页跳转出去时才处理支付成功
                DataTrackingUtil.trackRechargeSuccess(null, "weixinpay");
                paySuccess();
            }
        }

    }

}
