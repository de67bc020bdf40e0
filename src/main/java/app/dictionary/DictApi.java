/*
 * Sends dictionary lookups to the server and hands the outcome back through a ResultCallback.
 * queryDict assembles the JSON request body and delegates to sendDictRequest. That method posts
 * the body to the /dict path under the configured base URL and turns the raw response into a
 * DictBean, or forwards the error message.
 */
package app.dictionary;

import com.evvabex.activity.model.DictBean;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.GsonUtils;
import com.evvabex.activity.utils.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient3;

public class DictApi {
    public DictApi() {

    }

    public void queryDict(String srcText, final String transType, final ResultCallback callback) {
        // request_id is a fixed literal, detailed and check_new_word are always sent as true, and
        // user_id comes from the current UserManager session.
        final JSONObject params = new JSONObject();
        try {
            params.put("request_id", "a11111");
            params.put("trans_type", transType);
            params.put("source", srcText);
            params.put("detailed", true);
            params.put("check_new_word", true);
            params.put("user_id", UserManager.getInstance().getUserId());
        } catch (JSONException e) {

        }
        // A JSONException while filling params is ignored, so the request is still sent with
        // whatever keys were put before the failure.
        sendDictRequest(params, callback);
    }

    public void sendDictRequest(JSONObject params, final ResultCallback callback) {
        String url = UrlManager.Companion.getInstance().getBaseUrl() + "/dict";
        // The third argument to postWithKey is passed as null.
        ApiClient3.postWithKey(url, params, null, new ApiClient3.ResponseHandler() {
            @Override
            public void onRaw(String rawBody) {
                super.onRaw(rawBody);
                // The whole raw body is parsed by Gson into a DictBean, and onSuccess receives it
                // as an Object, so callers cast it back.
                DictBean dictBean = (DictBean) GsonUtils.fromJson(rawBody, DictBean.class);
                callback.onSuccess(dictBean);
            }

            @Override
            public void onError(String message) {
                super.onError(message);
                callback.onFailure(message);
            }


        });
    }
}
