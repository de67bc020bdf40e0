/*
 * Stand-in for the ByteDance AppLog SDK (com.bytedance.applog.AppLog; not on Maven Central).
 * There is no AppLog server: the device id and ssid that registration would assign are not
 * available (empty), no A/B configuration is fetched (empty object), and events are only logged.
 */
package com.bytedance.applog;

import android.util.Log;

import org.json.JSONObject;

public final class AppLog {
    private static final String TAG = "AppLog";
    /**
     * Read only for the debug log line. Unlike AppLog, nothing here attaches it to reported
     * events.
     */
    private static volatile String userUniqueId;

    private AppLog() {
    }

    /** Empty: the ssid is assigned by the AppLog server, which is not available. */
    public static String getSsid() {
        return "";
    }

    /** Empty: the device id is assigned by the AppLog server, which is not available. */
    public static String getDid() {
        return "";
    }

    /** No A/B test configuration is fetched without the AppLog server. */
    public static JSONObject getAllAbTestConfigs() {
        return new JSONObject();
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static void onEventV3(String event) {
        onEventV3(event, null);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.d(TAG, "event " + event + (params == null ? "" : " " + params) + " user=" + userUniqueId);
    }
}
