/*
 * Central entry point for purchases. A single shared instance holds the current Activity and
 * routes pay, add-on and recharge requests to a new AlipayPayer, WeixinPayer or StripePayer,
 * chosen by the pay_channel string. It also sends points-exchange and redeem-precheck requests
 * itself and reports their outcome through PayCallback, RedeemCallback or toasts. setActivity must
 * run first, since the payers and toasts use the stored activity.
 */
package payment;

import android.app.Activity;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;

import java.io.IOException;

import app.network.ApiClient;
import app.network.ApiClient3;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager extends PayOrderBase {
    /**
     * Created lazily on the first getInstance call and kept afterwards, so the activity it holds
     * is whatever setActivity stored last.
     */
    private static PaymentManager instance = null;
    private Activity activity;

    private PaymentManager() {
    }

    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * Replaces the activity used by later pay calls; payers already created keep the one they were
     * given.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Matches channel names ignoring case. Any other name, "stripe" included, starts nothing and
     * never calls callback. A null pay_channel throws NullPointerException.
     */
    public void startPay(String user_id, String product_id, String pay_channel, PayCallback callback) {
        if (pay_channel.equalsIgnoreCase("alipay")) {
            new AlipayPayer(activity).startDocDownloadPay(user_id, product_id, pay_channel, callback);
        } else if (pay_channel.equalsIgnoreCase("weixinpay")) {
            new WeixinPayer(activity).startDocDownloadPay(user_id, product_id, pay_channel, callback);
        }
    }

    /**
     * Posts a points exchange for product_id to the order URL with the token header. callback must
     * be non-null, since both handlers call it directly.
     */
    public void exchangePoints(String user_id, String product_id, final PayCallback callback) {
        String url = UrlManager.Companion.getInstance().getConfig().getOrderUrl();
        MediaType json_type = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("os_type", "android");
            jsonObject.put("version", KeyboardUtils2.getVersionName());
            jsonObject.put("user_id", user_id);
            jsonObject.put("product_id", Integer.valueOf(product_id));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e( e.getMessage());
        }

        RequestBody requestBody = RequestBody.create(json_type, jsonObject.toString());
        String token = AppSettings.getString("translate_token");
        Request.Builder request_builder = new Request.Builder().addHeader("X-Authorization", "token " + token)
                .url(url);
        Request request = request_builder.post(requestBody).build();
        ApiClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
                Logger.e( "[ caiyunpay ] error:" + e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String ar = response.body().string();
                Logger.d("[ caiyunpay ] exchange point response:" + ar);
                JSONObject json = null;
                try {
                    json = new JSONObject(ar);
                    int rc = json.getInt("rc");
                    // rc == 1 produces no callback, and -1 reports failure. For other codes,
                    // is_xy_vip is read and reports success when set.
                    if (rc == -1) {
                        callback.onFailure();
                    } else if (rc != 1) {
                        // getBoolean throws if is_xy_vip is missing. That lands in the catch below
                        // and, like is_xy_vip being false, calls neither callback method.
                        boolean is_xy_vip = json.getBoolean("is_xy_vip");
                        if (is_xy_vip) {
                            callback.onSuccess();
                        }
                    }
                } catch (JSONException e) {
                    Logger.e("error message:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 跳转加量包产品购买页
     */
   public void startAdditionPay(String user_id, String product_id, String pay_channel,
                                 String type, final PayCallback callback) {
        // Same channel routing as startPay, forwarding type to the add-on order request.
        if (pay_channel.equalsIgnoreCase("alipay")) {
            new AlipayPayer(activity).startAdditionPay(user_id, product_id, pay_channel, type, callback);
        } else if (pay_channel.equalsIgnoreCase("weixinpay")) {
            new WeixinPayer(activity).startAdditionPay(user_id, product_id, pay_channel, type, callback);
        }
    }

    /**
     * 用户兑换码兑换结果
     */
    public void precheckRedeem(String user_id, String redeem_code, final RedeemCallback redeemCallback) {
        // The redeem code is sent as the numeric product_id field, so a code that Integer.valueOf
        // cannot parse throws NumberFormatException out of this method before any request is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("os_type","android");
            jsonObject.put("version",KeyboardUtils2.getVersionName(activity));
            jsonObject.put("product_id",Integer.valueOf(redeem_code));
            jsonObject.put("lang",KeyboardUtils2.getLanguage(activity).toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient3.postJson(UrlManager.Companion.getInstance().getConfig().getAdditionBaseUrl() + "/user/redeem/precheck", jsonObject, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                // Transport failure and server error both show the same pay-failure toast and
                // never call redeemCallback.
                ToastUtils.showToastWithDuration(activity, activity.getString(R.string.pay_failure), 0);
            }

            @Override
            public void onError(String msg) {
                ToastUtils.showToastWithDuration(activity, activity.getString(R.string.pay_failure), 0);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A missing result object, value key or msg throws JSONException, which is
                    // only printed; no toast or callback follows.
                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                    // In the result value, -1 shows a failure toast, 0 passes an empty message
                    // (meaning success), and any other value passes the server's "msg".
                    if (jsonObject1.getInt("value") == -1){
                        //兑换失败
                        ToastUtils.showToastWithDuration(activity, activity.getString(R.string.pay_failure), 0);
                    }else if (jsonObject1.getInt("value") == 0){
                        //兑换成功
                        redeemCallback.onResult("");
                    }else {
                        redeemCallback.onResult(jsonObject1.getString("msg"));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Recharge routing. This is the only entry that also accepts "stripe", handing it to
     * StripePayer along with auto_renew. Other names do nothing.
     */
    public void startRechargePay(String user_id, String product_id, String pay_channel,
                                 boolean auto_renew, PayCallback callback) {
        if (pay_channel.equalsIgnoreCase("alipay")) {
            new AlipayPayer(activity).startRechargePay(user_id, product_id, pay_channel, auto_renew, callback);
        } else if (pay_channel.equalsIgnoreCase("weixinpay")) {
            new WeixinPayer(activity).startRechargePay(user_id, product_id, pay_channel, auto_renew, callback);
        } else if (pay_channel.equalsIgnoreCase("stripe")) {
            new StripePayer(activity).startStripePay(user_id, product_id, pay_channel, auto_renew, callback);
        }
    }
}
