/*
 * Each start method picks the server's order call for one kind of purchase and passes an
 * OrderCallback keyed to where that answer keeps its order object. The channel sent is always
 * "weixinpay", whatever pay_channel holds. The HTTP callback runs on the network client's
 * background thread. There it stores the order id in AppInitializer.orderId, builds a PayReq from
 * the order's fields and sends it to WeChat. Every failure on the way ends in callback.onFailure:
 * a network error, a nonzero rc, a missing order object, a parse error, an absent WeChat client or
 * a refused request.
 */
package payment;

import android.app.Activity;

import com.evvabex.activity.utils.Logger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import app.core.AppInitializer;
import app.network.JsonUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Drives WeChat payments, the sibling of AlipayPayer. It creates the order on the server, then
 * hands the server's prepay parameters to the WeChat client. The paid result arrives later through
 * WXPayEntryActivity's broadcast, so only failures are reported here.
 */
public class WeixinPayer extends PayOrderBase {
    /**
     * The activity is used both to create the order and to create the WeChat API object.
     */
    private Activity activity;

    public WeixinPayer(Activity activity) {
        this.activity = activity;
    }

    protected void startDocDownloadPay(String user_id, String product_id, String pay_channel, PayCallback callback) {
        createDocDownloadOrder(activity, user_id, product_id, "weixinpay", new OrderCallback("weixinpay", callback));
    }

    protected void startAdditionPay(String user_id, String product_id, String pay_channel, String type, PayCallback callback) {
        // Addition orders return their prepay fields under "result"; the other two kinds return
        // them under "weixinpay".
        createAdditionOrder(activity, user_id, product_id, "weixinpay", type, new OrderCallback("result", callback));
    }

    protected void startRechargePay(String user_id, String product_id, String pay_channel, boolean auto_renew, PayCallback callback) {
        createRechargeOrder(activity, user_id, product_id, "weixinpay", auto_renew, new OrderCallback("weixinpay", callback));
    }

    /** Reads the prepay parameters from the order answer (under key) and opens the WeChat cashier. */
    private class OrderCallback implements Callback {
        /**
         * The JSON key under which this order kind's answer holds the prepay fields.
         */
        private final String key;
        private final PayCallback callback;

        OrderCallback(String key, PayCallback callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Logger.e("[ weixinpay ] order onfailure:" + e.getMessage());
            callback.onFailure();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body can be read only once, so it is kept as a string for both the log and the
            // parsing.
            String body = response.body().string();
            Logger.d("[ weixinpay ] order response:" + body);
            try {
                JSONObject resultJson = new JSONObject(body);
                JSONObject order = resultJson.optJSONObject(key);
                // getInt throws when rc is absent, which lands in the catch below and also ends in
                // onFailure.
                if (resultJson.getInt("rc") != 0 || order == null) {
                    callback.onFailure();
                    return;
                }
                // The order id is stored before the cashier opens, so it stays set even when
                // sendReq then fails.
                AppInitializer.orderId = JsonUtils.optString(order, "order_id");
                PayReq req = new PayReq();
                req.appId = WechatConfig.APP_ID;
                req.partnerId = JsonUtils.optString(order, "partnerid");
                req.prepayId = JsonUtils.optString(order, "prepayid");
                req.packageValue = JsonUtils.optString(order, "package");
                req.nonceStr = JsonUtils.optString(order, "noncestr");
                req.timeStamp = JsonUtils.optString(order, "timestamp");
                req.sign = JsonUtils.optString(order, "sign");
                IWXAPI api = WXAPIFactory.createWXAPI(activity, WechatConfig.APP_ID);
                // The check short-circuits, so sendReq is never tried when WeChat is not
                // installed.
                if (!api.isWXAppInstalled() || !api.sendReq(req)) {
                    callback.onFailure();
                }
            } catch (Exception e) {
                Logger.e("[ weixinpay ] order error:" + e.getMessage());
                callback.onFailure();
            }
        }
    }
}
