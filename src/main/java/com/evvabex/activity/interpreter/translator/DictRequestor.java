/*
 * Builds and sends the JSON POST for a dictionary and wiki lookup. One shared instance, created on
 * the first getInstance call, reads the translate token from AppSettings once and puts it in every
 * request's X-Authorization header. The call is queued on the ApiClient's OkHttp client, and the
 * given Callback receives the answer asynchronously.
 */
package com.evvabex.activity.interpreter.translator;

import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;

public class DictRequestor {
    private static DictRequestor instance;
    private String token;// 开发者的密钥

    private DictRequestor() {
        // Read only here, so a token changed in settings later is not seen by the existing
        // instance.
        token = AppSettings.getString("translate_token");
    }

    public static DictRequestor getInstance() {
        if (instance == null) {
            instance = new DictRequestor();
        }
        return instance;
    }

    public void request(String terms, String transType, Callback callback) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("source", terms);
            paramObject.put("trans_type", transType);
            String deviceId = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
            paramObject.put("device_id", deviceId);
            // request_id joins the device id and the current millisecond time, e.g. device id abc
            // at 1000 ms gives abc_1000.
            paramObject.put("request_id", deviceId + "_" + String.valueOf(System.currentTimeMillis()));
            paramObject.put("user_id", UserManager.getInstance().getUserId());
        } catch (JSONException e) {
            // If a put fails, the request is still sent with whichever fields were added before
            // it.
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, paramObject.toString());
        Request.Builder requestBuilder = new Request.Builder()
                .addHeader("X-Authorization", "token " + token)
                .addHeader("Connection", "keep-alive");
        String url = UrlManager.Companion.getInstance().getDictUrl();
        Request request = requestBuilder.url(url).post(body).build();

        ApiClient.getInstance().getClient().newCall(request).enqueue(callback);
    }
}
