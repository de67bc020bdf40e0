/*
 * Holds the HTTP order-creation requests shared by the payer classes and PaymentManager. Each
 * method builds a JSON body describing the client, user, product and pay channel, sends it
 * asynchronously, and hands the response to the caller's OkHttp Callback, which runs off the UI
 * thread. The first two methods post through the raw OkHttp client with an X-Authorization token
 * header taken from AppSettings. createRechargeOrder posts through ApiClient.postJsonAsync to the
 * order URL.
 */
package payment;

import android.content.Context;

import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;

import java.util.Calendar;

import app.network.ApiClient;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayOrderBase {
    /**
     * 创建阅读文档相关付费订单
     */
    protected void createDocDownloadOrder(Context context, String user_id, String product_id, String pay_channel,
                                          Callback callback) {
        // The product id is used only in the URL, through getPayUrl, and is not put into the JSON
        // body. The request path is that URL plus "/pay".
        Logger.e( "createDownloadDocOrder");
        String version = KeyboardUtils2.getVersionName();
        Logger.e( "getVersionName:" + version);
        String url = UrlManager.Companion.getInstance().getConfig().getPayUrl(product_id) + "/pay";  // for document pay
        MediaType json_type = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();

        // If a put throws, the error is logged and the request is still sent with whatever fields
        // were added before it; the same holds in the other two methods.
        try {
            jsonObject.put("os_type", "android");
            jsonObject.put("version", version);
            jsonObject.put("pay_channel", pay_channel);
            jsonObject.put("user_id", user_id);
            jsonObject.put("app_name", "xiaoyi");
            jsonObject.put("channel", KeyboardUtils2.getChannel(context));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e( e.getMessage());
        }

        RequestBody requestBody = RequestBody.create(json_type, jsonObject.toString());
        String token = AppSettings.getString("translate_token");
        // The token is read from settings on each call rather than cached, so a newly saved token
        // applies to the next order.
        Request.Builder request_builder = new Request.Builder().addHeader("X-Authorization", "token " + token)
                .url(url);
        Logger.e( "[ caiyunpay ] post recharge data:" + jsonObject + " - " + url);
        Request request = request_builder.post(requestBody).build();
        // enqueue returns at once. Later, on an OkHttp worker thread, callback gets onFailure for
        // transport errors or onResponse for any HTTP status, including error codes.
        ApiClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * 创建加量包相关付费订单
     */
    protected void createAdditionOrder(final Context context, String user_id, String product_id,
                                       String pay_channel, String type, Callback callback) {
        // Add-on orders post to the addition base URL plus "/product/addition".
        String url = UrlManager.Companion.getInstance().getConfig().getAdditionBaseUrl() + "/product/addition";
        MediaType json_type = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("os_type", "android");
            jsonObject.put("version", KeyboardUtils2.getVersionName());
            jsonObject.put("pay_channel", pay_channel);
            // Integer.valueOf throws NumberFormatException for a non-numeric product_id. The
            // JSONException catch does not handle it, so it reaches the caller and no request is
            // sent.
            jsonObject.put("product_id", Integer.valueOf(product_id));
            jsonObject.put("type", type);
            jsonObject.put("app_name", "xiaoyi");
            jsonObject.put("channel", KeyboardUtils2.getChannel(context));
            Calendar calendar = Calendar.getInstance();
            // The timestamp is epoch milliseconds taken from the current calendar time.
            jsonObject.put("timestamp", calendar.getTimeInMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e( e.getMessage());
        }

        RequestBody requestBody = RequestBody.create(json_type, jsonObject.toString());
        String token = AppSettings.getString("translate_token");
        Request.Builder request_builder = new Request.Builder().addHeader("X-Authorization", "token " + token)
                .url(url);
        Logger.d("[ caiyunpay ] post pay addition data:" + jsonObject + " - " + url);
        Request request = request_builder.post(requestBody).build();
        ApiClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    protected void createRechargeOrder(final Context context, String user_id, String product_id,
                                       String pay_channel, boolean auto_renew, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("os_type", "android");
            jsonObject.put("pay_channel", pay_channel);
            jsonObject.put("product_id", Integer.valueOf(product_id));
            // auto_renewal is sent as the number 1 or 0, not as a JSON boolean.
            jsonObject.put("auto_renewal", auto_renew ? 1 : 0);
            // sign_type 2 is added only for auto-renewing alipay orders. The check ignores case,
            // so "AliPay" also qualifies.
            if (auto_renew && "alipay".equalsIgnoreCase(pay_channel)) {
                jsonObject.put("sign_type", 2);
            }
            jsonObject.put("app_name", "xiaoyi");
            jsonObject.put("channel", KeyboardUtils2.getChannel(context));
            Calendar calendar = Calendar.getInstance();
            jsonObject.put("timestamp", calendar.getTimeInMillis());
            jsonObject.put("version", KeyboardUtils2.getVersionName());
            jsonObject.put("device_id", SdkUtil.getDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        Logger.d("[ caiyunpay ] create recharge order, product_id:" + product_id +
                " pay_channel:" + pay_channel + " auto_renewal:" + (auto_renew ? 1 : 0));
        // Unlike the other two methods, this one builds no request or auth header itself;
        // ApiClient.postJsonAsync returns the call that is then enqueued with callback.
        ApiClient.getInstance().postJsonAsync(UrlManager.Companion.getInstance().getConfig().getOrderUrl(), jsonObject)
                .enqueue(callback);
    }

}
