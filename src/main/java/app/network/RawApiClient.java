/*
 * Sends JSON POSTs and plain GETs through the shared ApiClient client and reports each outcome by
 * HTTP status alone, ignoring any "rc" field. send enqueues the call, reads and closes the body on
 * the client's thread, parses it leniently and posts one callback to the main thread. It has no
 * start event and passes no params back.
 */
package app.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON requests judged by the HTTP status: a 2xx answer goes to onSuccess with the body object, any
 * other status to onError(status, body) (the error body carries "error_code"), and a network
 * failure to onNetworkError. Callbacks run on the main thread.
 */
public final class RawApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RawApiClient() {
    }

    /**
     * Callback of a request. Every method has an empty default; a network failure is passed on
     * through its other names (onNetworkError → onFailure → onFailure3 → onError2).
     */
    public abstract static class StatusCallback {
        public void onSuccess(JSONObject result) {
        }

        public void onError(int status, JSONObject body) {
        }

        public void onNetworkError() {
            onFailure();
        }

        public void onFailure() {
            onFailure3();
        }

        public void onFailure3() {
            onError2();
        }

        public void onError2() {
        }
    }

    public static void getWithCode(String url, StatusCallback callback) {
        // A GET with no body; any query must already be in url.
        send(new Request.Builder().url(url).get().build(), callback);
    }

    public static void postDefaultCode(String url, JSONObject params, StatusCallback callback) {
        send(post(url, params), callback);
    }

    public static void postJsonWithCode(String url, JSONObject params, StatusCallback callback) {
        send(post(url, params), callback);
    }

    private static Request post(String url, JSONObject params) {
        String body = params == null ? "{}" : params.toString();
        return new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
    }

    /**
     * Any unparsable text, including an empty body, becomes an empty object, so onSuccess and
     * onError never receive null.
     */
    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void send(Request request, final StatusCallback callback) {
        ApiClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No response at all: only the failure chain fires, never onError.
                MAIN.post(callback::onNetworkError);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int status = response.code();
                final boolean ok = response.isSuccessful();
                final String text;
                try {
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    // A body that cannot be read is reported as a network error even though a
                    // status arrived.
                    MAIN.post(callback::onNetworkError);
                    return;
                } finally {
                    response.close();
                }
                // A 2xx whose body is not JSON reaches onSuccess with {}; a 401 with
                // {"error_code":"x"} reaches onError(401, that object).
                final JSONObject json = parse(text);
                MAIN.post(() -> {
                    if (ok) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(status, json);
                    }
                });
            }
        });
    }
}
