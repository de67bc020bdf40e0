/*
 * Creates a recharge order with pay_channel "stripe" through PayOrderBase and reads the "alipay"
 * object of the reply. It records the order id in AppInitializer.orderId. For auto-renewal with a
 * sign_url, it opens that URL; otherwise it assembles the order string, signing it when not
 * renewing, and logs it.
 */
package payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.core.AppInitializer;
import app.network.JsonUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class StripePayer extends PayOrderBase {
    private Activity activity;

    public StripePayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens url with ACTION_VIEW only when the KeyboardUtils2.isAppInstalled check passes;
     * otherwise it returns without doing or reporting anything.
     */
    public void openUrl(String url) {
        if (KeyboardUtils2.isAppInstalled(activity, true)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    protected void startStripePay(String user_id, String product_id, String pay_channel, final boolean auto_renew, final PayCallback callback) {
        createRechargeOrder(activity, user_id, product_id, "stripe", auto_renew, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("[ alipay ] onfailure:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String ar = response.body().string();
                Logger.d("[ alipay ]response" + ar);
                JSONObject json = null;
                try {
                    json = new JSONObject(ar);
                    int rc = json.getInt("rc");
                    // Only rc 1 skips the reply; any other code is parsed. getJSONObject and
                    // getString throw JSONException for missing keys, and the outer catch logs it.
                    if (rc != 1) {
                        JSONObject aliPayObject = json.getJSONObject("alipay");
                        AppInitializer.orderId = JsonUtils.optString(aliPayObject, "order_id");
                        String orderInfo;
                        // sign_url is used only when auto_renew is set; an auto-renew reply
                        // without it falls through to order_info.
                        if (auto_renew && aliPayObject.has("sign_url")) {
                            String url = aliPayObject.getString("sign_url");
                            openUrl(url);
                            return;
                        } else {
                            orderInfo = aliPayObject.getString("order_info");
                        }
                        // For non-renewing orders, the URL-encoded sign replaces every "SIGN" in
                        // order_info, as AlipayPayer.appendSign does. Unlike appendSign, a missing
                        // sign throws instead of leaving the text unchanged.
                        if (auto_renew == false) {
                            String orderSign = aliPayObject.getString("sign");
                            try {
                                orderSign = URLEncoder.encode(orderSign, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Logger.e("sign error message:" + e.getMessage());
                                e.printStackTrace();
                            }
                            orderInfo = orderInfo.replace("SIGN", orderSign);
                        }
                        Logger.d("pay info (from server):" + orderInfo);
                    }
                } catch (Exception e) {
                    Logger.e("error message:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
}
