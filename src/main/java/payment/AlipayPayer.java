/*
 * Pays for three kinds of orders through the Alipay SDK. Each start method asks the inherited
 * PayOrderBase request builders to create a server order, reads the order string and optional
 * signature from the JSON reply, and hands the signed string to payWithOrderInfo. That method runs
 * the blocking PayTask.payV2 call on a new thread, wraps the returned map in PayResult, and lets
 * handlePayResult turn its status into PayCallback calls. Recharge orders also store the server
 * order id in the shared AppInitializer.orderId, which the result logging reads, and can open a
 * sign page URL instead of paying. Callbacks run on OkHttp or worker threads, not on the UI
 * thread.
 */
package payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import app.core.AppInitializer;
import app.network.JsonUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class AlipayPayer extends PayOrderBase {
    /**
     * Activity handed to each PayTask and used to start the sign page; the payer keeps the one it
     * was built with.
     */
    private Activity activity;

    public AlipayPayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Maps the SDK status string to callbacks. "9000" calls onSuccess and records a
     * recharge-success tracking event. "8000" and "6001" are only logged and leave the callback
     * uncalled. Any other status calls onFailure, including null from an empty result map. Runs on
     * the thread started by payWithOrderInfo.
     */
    private void handlePayResult(PayResult pay_result, PayCallback callback) {
        String status = pay_result.getResultStatus();
        Logger.d("alipay result status:" + status + "   " + pay_result.getMemo());
        if (TextUtils.equals(status, "9000")) {
            if (callback != null) {
                callback.onSuccess();
            }
            // Tracking runs even when callback is null, so a success is recorded whether or not
            // anyone listens.
            DataTrackingUtil.trackRechargeSuccess(null, "alipay");
        } else {
            if (TextUtils.equals(status, "8000")) {
                Logger.d("[ alipay ] pay result checking, order_id:" + AppInitializer.orderId);
            } else if (TextUtils.equals(status, "6001")) {
                Logger.d("[ alipay ] pay canceled by user, order_id:" + AppInitializer.orderId);
            } else {
                Logger.e("[ alipay ] pay failed, status:" + status + " order_id:" + AppInitializer.orderId);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    }

    /**
     * Fills the server's order string with its signature by URL-encoding the sign and replacing
     * every literal "SIGN" in orderInfo. Example: orderInfo "a=1&sign=SIGN" with sign "x+y="
     * becomes "a=1&sign=x%2By%3D". An empty or null sign returns orderInfo unchanged.
     */
    private String appendSign(String orderInfo, String sign) {
        if (TextUtils.isEmpty(sign)) {
            Logger.d("[ alipay ] no sign in response, use order_info as is");
            return orderInfo;
        }

        try {
            // Encoding keeps '+', '/' and '=' from being read as query syntax; if encoding throws,
            // the raw sign is substituted instead.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("[ alipay ] sign encode error:" + e.getMessage());
        }
        // String.replace swaps all occurrences, so any other "SIGN" text inside orderInfo is
        // replaced as well.
        return orderInfo.replace("SIGN", sign);
    }

    /**
     * Starts a new thread for each payment because payV2 blocks until the SDK's payment flow
     * returns. Calling it on the main thread would freeze the UI for that whole time.
     */
    private void payWithOrderInfo(final String orderInfo, final PayCallback callback) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String,String> result = alipay.payV2(orderInfo, true);
                Logger.d("[ alipay ] result:" + result.toString());

                PayResult payResult = new PayResult(result);
                // handlePayResult runs on this worker thread, so PayCallback implementations must
                // post to the UI thread themselves if they touch views.
                handlePayResult(payResult, callback);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Null-safe failure report shared by the order-creation error paths.
     */
    private void notifyFailure(PayCallback callback) {
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Opens signUrl with ACTION_VIEW and returns true once startActivity returns. Returns false
     * when the KeyboardUtils2.isAppInstalled check fails, or when parsing or launching throws, for
     * example when no app handles the URI.
     */
    public boolean launchSignPage(String signUrl) {
        if (!KeyboardUtils2.isAppInstalled(activity, true)) {
            Logger.e("[ alipay ] alipay not installed, can not launch sign page");
            return false;
        }

        try {
            Uri uri = Uri.parse(signUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e("[ alipay ] launch sign page error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Doc-download flow: creates the order with the channel fixed to "alipay", expects rc 0 and an
     * "alipay" object holding "order_info" and an optional "sign", then pays with the signed
     * string. A nonzero or missing rc, a missing "alipay" object, an empty order_info and
     * unparsable JSON each lead to one notifyFailure.
     */
    protected void startDocDownloadPay(String user_id, String product_id, String pay_channel, final PayCallback callback) {
        createDocDownloadOrder(activity, user_id, product_id, "alipay", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("[ alipay ] doc download order onfailure:" + e.getMessage());
                notifyFailure(callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() consumes the body, so it can be read only once; the logged and
                // parsed text is this same string.
                String body = response.body().string();
                Logger.d("[ alipay ] doc download order response:" + body);
                try {
                    JSONObject resultJson = new JSONObject(body);
                    // getInt throws when rc is missing or not numeric, and the catch below turns
                    // that into a failure.
                    int rc = resultJson.getInt("rc");
                    if (rc != 0) {
                        Logger.e("[ alipay ] create doc download order failed, rc=" + rc);
                        notifyFailure(callback);
                        return;
                    }
                    JSONObject aliPayObject = resultJson.optJSONObject("alipay");
                    // A missing "alipay" object collapses to an empty order string, so the single
                    // isEmpty check below covers both cases.
                    String orderInfo = aliPayObject == null ?
                            "" : JsonUtils.optString(aliPayObject, "order_info");
                    if (TextUtils.isEmpty(orderInfo)) {
                        Logger.e("[ alipay ] doc download order has no order_info");
                        notifyFailure(callback);
                    } else {
                        String payInfo = appendSign(orderInfo,
                                JsonUtils.optString(aliPayObject, "sign"));
                        Logger.d("[ alipay ] pay info (from server):" + payInfo);
                        payWithOrderInfo(payInfo, callback);
                    }
                } catch (Exception e) {
                    Logger.e("[ alipay ] doc download order error:" + e.getMessage());
                    notifyFailure(callback);
                }
            }
        });
    }

    /**
     * Add-on order flow with the same shape as startDocDownloadPay, but it calls
     * createAdditionOrder with the extra type and reads the order from the "result" object instead
     * of "alipay".
     */
    protected void startAdditionPay(String user_id, String product_id, String pay_channel,
                                    String type, final PayCallback callback) {
        createAdditionOrder(activity, user_id, product_id, "alipay",
                type, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("[ alipay ] addition order onfailure:" + e.getMessage());
                notifyFailure(callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Logger.d("[ alipay ] addition order response:" + body);
                try {
                    JSONObject resultJson = new JSONObject(body);
                    int rc = resultJson.getInt("rc");
                    if (rc == 0) {
                        JSONObject aliPayObject = resultJson.optJSONObject("result");
                        String orderInfo = aliPayObject == null?
                                "":JsonUtils.optString(aliPayObject, "order_info");
                        if (TextUtils.isEmpty(orderInfo)) {
                            Logger.e("[ alipay ] addition order has no order_info");
                            notifyFailure(callback);
                        } else {
                            String payInfo = appendSign(orderInfo,
                                    JsonUtils.optString(aliPayObject, "sign"));
                            Logger.d("[ alipay ] pay info (from server):" + payInfo);
                            payWithOrderInfo(payInfo, callback);
                        }
                    } else {
                        Logger.e("[ alipay ] create addition order failed, rc=" + rc);
                        notifyFailure(callback);
                    }
                } catch (Exception e) {
                    Logger.e("[ alipay ] addition order error:" + e.getMessage());
                    notifyFailure(callback);
                }
            }
        });
    }

    /**
     * Recharge flow, the only one here that supports auto-renewal. After rc 0 and an "alipay"
     * object, it stores order_id. It then pays with order_info when present, unsigned for
     * auto_renew and signed through appendSign otherwise. Without order_info it opens sign_url,
     * and without either it fails.
     */
    protected void startRechargePay(final String user_id, String product_id, String pay_channel,
                                    final boolean auto_renew, final PayCallback callback) {
        createRechargeOrder(activity, user_id, product_id, "alipay", auto_renew,
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("[ alipay ] recharge order onfailure:" + e.getMessage());
                notifyFailure(callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Logger.d("[ alipay ] recharge order response:" + body);
                try {
                    JSONObject resultJson = new JSONObject(body);
                    int rc = resultJson.getInt("rc");
                    if (rc != 0) {
                        Logger.e("[ alipay ] create recharge order failed, rc=" + rc);
                        notifyFailure(callback);
                        return;
                    }
                    JSONObject aliPayObject = resultJson.optJSONObject("alipay");
                    if (aliPayObject == null) {
                        Logger.e("[ alipay ] recharge order response has no alipay result");
                        notifyFailure(callback);
                        return;
                    }
                    // Stored before payment starts so handlePayResult's log lines carry this id.
                    // In this class only this flow sets it, so the other flows log whatever value
                    // was left here.
                    AppInitializer.orderId = JsonUtils.optString(aliPayObject, "order_id");
                    Logger.d("[ alipay ] order_id:" + AppInitializer.orderId + " auto_renewal:" + auto_renew);

                    String orderInfo = JsonUtils.optString(aliPayObject, "order_info");
                    if (!TextUtils.isEmpty(orderInfo)) {
                        // With auto_renew, the server's order_info goes to the SDK as-is, so
                        // appendSign and the "sign" field are skipped.
                        String payInfo = auto_renew ? orderInfo :
                                appendSign(orderInfo, JsonUtils.optString(aliPayObject, "sign"));
                        Logger.d("[ alipay ] pay info (from server):" + payInfo);
                        payWithOrderInfo(payInfo, callback);
                        return;
                    }

                    // 没有 order_info 时，跳转到支付宝签约页继续订阅
                    String signUrl = JsonUtils.optString(aliPayObject, "sign_url");
                    if (!TextUtils.isEmpty(signUrl)) {
                        Logger.d("[ alipay ] no order_info, fallback to sign_url:" + signUrl);
                        // A successful launch ends the flow without any PayCallback call; only a
                        // failed launch reports failure.
                        if (!launchSignPage(signUrl)) {
                            notifyFailure(callback);
                        }
                        return;
                    }

                    Logger.e("[ alipay ] neither order_info nor sign_url in recharge order response");
                    notifyFailure(callback);
                } catch (Exception e) {
                    Logger.e("[ alipay ] recharge order error:" + e.getMessage());
                    notifyFailure(callback);
                }
            }
        });
    }
}
