/*
 * Gives a debug screen read and write access to several settings: the API domain type in
 * UrlManager, the web popup flags on the EvvaBex instance, and preference values kept through
 * PreferenceHelper under fixed keys. Each getter asks PreferenceHelper for its key with a default.
 * It returns that default when the stored value is null or not of the expected type. Saving
 * parameters or toggling JS debug also writes static fields on AppInitializer and clears the promo
 * code in UserManager. Beyond the static pageSize and Companion, the ViewModel keeps no state of
 * its own.
 */
package app.translate;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import app.core.AppInitializer;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Debug settings ViewModel. Reads/writes preferences for API environment, JS URL, JS debug env,
 * token expiration, and popup flags.
 */
public final class DebugSettingsViewModel extends ViewModel {
    public static final Companion Companion;
    public static final int pageSize;

    /**
     * Switches the API environment to the given type.
     */
    public final void setApiEnvironment(int type) {
        UrlManager.Companion.getInstance().setDomainType(type);
        Logger.d("Debug settings: API environment changed to type=" + type);
    }

    /**
     * Clears the web popup flags.
     */
    public final void clearPopupFlags() {
        EvvaBex.getInstance().setShowWebImage(false);
        EvvaBex.getInstance().setShowWebImageDetail(false);
        EvvaBex.getInstance().setShowWebAo3(false);
        Logger.d("Debug settings: popup flags cleared");
    }

    /**
     * Returns the human-readable name of the current API environment.
     */
    public final String getApiEnvironmentName() {
        // Mapping: -1 returns the first label and exactly 1 the third. Any other value, 0
        // included, falls through to the second.
        int envType = UrlManager.Companion.getInstance().getDomainType();
        if (envType == -1) {
            return "测试环境";
        }
        if (envType != 1) {
            return "正式环境（线路一）";
        }
        return "正式环境（线路二）";
    }

    public final int getDeviceTokenExpire(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Gives 0 when nothing is stored or the stored value is not an Integer; getTokenExpire
        // follows the same rule for its own key.
        Object obj = PreferenceHelper.get(context, "deviceTokenExpire", 0);
        if (obj instanceof Integer) {
            Integer obj2 = (Integer) obj;
            if (obj2 != null) {
                return obj2.intValue();
            }
        }
        return 0;
    }

    public final String getInputJsUrl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // An absent or non-String value gives the empty string; getLoginActionDebug applies the
        // same rule to its key.
        Object stored = PreferenceHelper.get(context, "inputJSUrl", "");
        if (stored instanceof String) {
            String url = (String) stored;
            if (url != null) {
                return url;
            }
        }
        return "";
    }

    public final String getLoginActionDebug(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object stored = PreferenceHelper.get(context, "loginActionDebug", "");
        if (stored instanceof String) {
            String action = (String) stored;
            if (action != null) {
                return action;
            }
        }
        return "";
    }

    /**
     * Reads the persisted token expiration, or 0 when none is stored.
     */
    public final int getTokenExpire(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object obj = PreferenceHelper.get(context, "tokenExpire", 0);
        if (obj instanceof Integer) {
            Integer obj2 = (Integer) obj;
            if (obj2 != null) {
                return obj2.intValue();
            }
        }
        return 0;
    }

    /**
     * Persists the debug parameters and updates the open-app event name.
     */
    public final void saveParameters(Context context, String inputJsUrl, String loginActionDebug,
            int tokenExpire, int deviceTokenExpire) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(inputJsUrl, "inputJsUrl");
        Intrinsics.checkNotNullParameter(loginActionDebug, "loginActionDebug");
        // These keys must match the ones the getters read, or the debug screen reads back the
        // defaults.
        PreferenceHelper.put(context, "inputJSUrl", inputJsUrl);
        PreferenceHelper.put(context, "loginActionDebug", loginActionDebug);
        PreferenceHelper.put(context, "tokenExpire", tokenExpire);
        PreferenceHelper.put(context, "deviceTokenExpire", deviceTokenExpire);
        // The event name gets loginActionDebug appended; for example, "a1" yields the fixed prefix
        // followed by a1.
        AppInitializer.openAppEventName = "POINT_OPEN_APP_EVENT_20240618_" + loginActionDebug;
        // The promo code is cleared after every save, just as it is after toggling JS debug.
        UserManager.getInstance().setPromoCode("");
        Logger.d("Debug settings: parameters saved");
    }

    /**
     * Sets the in-memory JS debug flag and persists it.
     */
    public final void setJsDebugEnabled(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The static field holds the value in memory, while the isWebJSDebug preference persists
        // it.
        AppInitializer.webJsDebug = enabled;
        PreferenceHelper.put(context, "isWebJSDebug", enabled);
        UserManager.getInstance().setPromoCode("");
        Logger.d("Debug settings: JS debug environment enabled=" + enabled);
    }

    static {
        Companion = new Companion(null);
        pageSize = 8;
    }

    /**
     * Has no members of its own; the constructor taking DefaultConstructorMarker just delegates to
     * the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {}
    }
}
