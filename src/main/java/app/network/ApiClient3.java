/*
 * Sends JSON POST or GET requests through the shared ApiClient client and turns each answer into
 * callback events. Every public entry point ends in send, which calls onStart, enqueues the call,
 * reads the body on the client's thread and sorts it by HTTP status and "rc". It then posts the
 * result through the one main-thread Handler. Failures go through fail and error answers through
 * deliverError. Each fires two callback methods in a fixed order, so both the plain and the
 * params-carrying onFailure overloads hear of every unsuccessful request.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON requests of the "rc" family: the answer is a JSON object whose "rc" is "0" (or absent) on
 * success. Callbacks run on the main thread. A success delivers the whole object to
 * onSuccess(JSONObject) and, as text, either the whole body or the field named by {@code key} to
 * onRaw(String). A non-zero rc (or a non-2xx status) delivers rc (or the status) and the body to
 * onErrorWithBody; a network failure or an unreadable body goes to onFailure2.
 */
public final class ApiClient3 {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main looper once, so every posted callback runs on the UI thread whichever
     * thread the response arrived on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ApiClient3() {
    }

    /**
     * Callback of a request. Every method has an empty default; the defaults pass an event on to
     * its other names (onRaw → onSuccess(String) → onResponse, onErrorWithBody → onError,
     * onFailure2 → onFailure → onRequestFailed, onFailure(error, params) → onFailure(error)).
     */
    public abstract static class ResultCallback {
        /** Called on the calling thread before the request is sent. */
        public void onStart() {
        }

        public void onSuccess(JSONObject result) {
        }

        public void onRaw(String raw) {
            onSuccess(raw);
        }

        public void onSuccess(String result) {
            onResponse(result);
        }

        public void onResponse(String response) {
        }

        public void onErrorWithBody(String code, JSONObject body) {
            onError(code);
        }

        public void onError(String code) {
        }

        public void onFailure2() {
            onFailure();
        }

        public void onFailure() {
            onRequestFailed();
        }

        public void onRequestFailed() {
        }

        /** Any failure (network or error answer) with the parameters that were sent. */
        public void onFailure(String error, JSONObject params) {
            onFailure(error);
        }

        public void onFailure(String error) {
        }
    }

    /** Callback of {@link #postWithKey(String, JSONObject, String, ResponseHandler)}. */
    public abstract static class ResponseHandler {
        public void onRaw(String raw) {
        }

        public void onError(String message) {
        }
    }

    /** Body fields every request of the app carries: user, device, platform and app version. */
    public static JSONObject buildBaseParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", UserManager.getInstance().resolveUserId(context));
            params.put("device_id", SdkUtil.getDeviceId(context));
            params.put("os_type", "android");
            params.put("version", KeyboardUtils2.getAppVersion(context));
        } catch (JSONException ignored) {
        }
        return params;
    }

    public static void postDefault(String url, JSONObject params, ResultCallback callback) {
        // A null callback becomes an empty one, so send can call its methods without checking.
        if (callback == null) callback = new ResultCallback() { };
        send(post(url, params), ApiClient.getInstance().getClient(), params, null, callback);
    }

    /**
     * post, postJson and request are plain aliases of postDefault and behave the same.
     */
    public static void post(String url, JSONObject params, ResultCallback callback) {
        postDefault(url, params, callback);
    }

    public static void postJson(String url, JSONObject params, ResultCallback callback) {
        postDefault(url, params, callback);
    }

    public static void request(String url, JSONObject params, ResultCallback callback) {
        postDefault(url, params, callback);
    }

    public static void postWithTimeout(String url, JSONObject params, long timeoutMs, ResultCallback callback) {
        // Derives a client from the shared one, keeping its connection pool and interceptors, and
        // applies timeoutMs to connecting, reading and writing alike; 5000 gives each phase five
        // seconds.
        OkHttpClient client = ApiClient.getInstance().getClient().newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        send(post(url, params), client, params, null, callback);
    }

    /** POST with an empty JSON body. */
    public static void postWithRc(String url, ResultCallback callback) {
        // An empty object, so the body sent is "{}" and failure callbacks receive these same empty
        // params.
        JSONObject params = new JSONObject();
        send(post(url, params), ApiClient.getInstance().getClient(), params, null, callback);
    }

    /** POST; onRaw gets the field {@code key} (the whole body when key is null). */
    public static void postWithKey(String url, JSONObject params, String key, ResultCallback callback) {
        send(post(url, params), ApiClient.getInstance().getClient(), params, key, callback);
    }

    public static void postWithKey(String url, JSONObject params, String key, final ResponseHandler handler) {
        // Adapts a ResponseHandler: onError gets the rc or status text of an error answer through
        // the default onErrorWithBody, while a network failure or unreadable answer arrives as
        // onError with an empty string, which marks that no usable answer came.
        postWithKey(url, params, key, new ResultCallback() {
            @Override
            public void onRaw(String raw) {
                handler.onRaw(raw);
            }

            @Override
            public void onError(String code) {
                handler.onError(code);
            }

            @Override
            public void onFailure2() {
                handler.onError("");
            }
        });
    }

    public static void requestWithKey(String url, JSONObject params, String key, ResultCallback callback) {
        postWithKey(url, params, key, callback);
    }

    public static void requestField(String url, JSONObject params, String key, ResultCallback callback) {
        postWithKey(url, params, key, callback);
    }

    public static void postForField(String url, JSONObject params, String key, ResultCallback callback) {
        postWithKey(url, params, key, callback);
    }

    /** GET with the params as query parameters; onRaw gets the field {@code key}. */
    public static void get(String url, JSONObject params, String key, ResultCallback callback) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            // An unparsable URL never reaches the network; onStart still fires first, so callers
            // see the same start-then-outcome order as for a sent request.
            callback.onStart();
            fail(callback, "invalid url", params);
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // optString turns every value into text, so numbers and booleans become their
                // literal form and a nested object its JSON text; {"a":1,"b":true} adds a=1 and
                // b=true.
                builder.addQueryParameter(name, params.optString(name));
            }
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        send(request, ApiClient.getInstance().getClient(), params, key, callback);
    }

    private static Request post(String url, JSONObject params) {
        String body = params == null ? "{}" : params.toString();
        return new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
    }

    private static void fail(final ResultCallback callback, final String message, final JSONObject params) {
        MAIN.post(() -> {
            // onFailure2 fires before onFailure(message, params); with the default chain, a
            // subclass that overrides only onFailure(String) hears the failure once, from the
            // second call.
            callback.onFailure2();
            callback.onFailure(message, params);
        });
    }

    private static void send(Request request, OkHttpClient client, final JSONObject params, final String key,
                             final ResultCallback callback) {
        // Runs on the calling thread before enqueueing, so anything it shows is up before any
        // outcome is posted.
        callback.onStart();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on the client's thread; an exception without a message is passed on as the
                // text "null".
                fail(callback, String.valueOf(e.getMessage()), params);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String text;
                // Status and success flag are read before the body, so they stay available after
                // the response is closed below.
                final int status = response.code();
                final boolean ok = response.isSuccessful();
                try {
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    fail(callback, String.valueOf(e.getMessage()), params);
                    return;
                } finally {
                    // Closing in finally releases the connection whether the read succeeded or
                    // threw.
                    response.close();
                }
                final JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    // Non-JSON text on a 2xx is a failure, but on an error status it becomes an
                    // error answer: a 502 with an HTML page gives onErrorWithBody("502", {}).
                    if (ok) {
                        fail(callback, "unreadable answer", params);
                    } else {
                        deliverError(callback, String.valueOf(status), new JSONObject(), params);
                    }
                    return;
                }
                String rc = json.optString("rc", "");
                // Traces: 200 with rc "0" or no rc succeeds, and a numeric rc 0 reads as "0" and
                // succeeds too; 200 with {"rc":"7"} gives code "7"; 404 with no rc gives "404"; a
                // 500 carrying rc "3" reports "3" rather than the status.
                if (!ok || (!rc.isEmpty() && !"0".equals(rc))) {
                    deliverError(callback, rc.isEmpty() ? String.valueOf(status) : rc, json, params);
                    return;
                }
                final String raw;
                // With no key onRaw receives the body text as received; with a key, a missing
                // field or JSON null becomes "", and a number or nested object becomes its text,
                // e.g. {"data":{"n":1}} with key "data" gives {"n":1}.
                if (key == null) {
                    raw = text;
                } else {
                    Object value = json.opt(key);
                    raw = value == null || value == JSONObject.NULL ? "" : value.toString();
                }
                MAIN.post(() -> {
                    callback.onSuccess(json);
                    callback.onRaw(raw);
                });
            }
        });
    }

    private static void deliverError(final ResultCallback callback, final String code, final JSONObject body,
                                     final JSONObject params) {
        MAIN.post(() -> {
            // Mirrors fail: onErrorWithBody, and by default onError, comes first, then
            // onFailure(code, params), so an rc or status code also reaches onFailure(String).
            callback.onErrorWithBody(code, body);
            callback.onFailure(code, params);
        });
    }
}
