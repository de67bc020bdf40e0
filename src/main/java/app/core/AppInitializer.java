/*
 * Holds app-wide state in static fields and sets up the process once at start. init stores the
 * application context, starts the LitePal database, the Fresco image pipeline and ApiClient2, and
 * then copies persisted switches into the statics. Other code can then read plain fields instead
 * of preferences. Fields not loaded here keep the Java defaults (false, 0, null) until other code
 * writes them.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evvabex.activity.utils.PreferenceHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.json.JSONObject;
import org.litepal.LitePal;

import app.network.ApiClient2;

import java.lang.ref.WeakReference;

/**
 * Global state of the running app. {@link #init(Application)} runs from CApplication.onCreate and
 * reads back the switches that other screens persist.
 */
public final class AppInitializer {
    /**
     * The Application, set first in init. getContext and getAppContext both return it, and both
     * return null before init has run.
     */
    public static Context context;

    /**
     * Neither activity field is set here; both stay null until other code records an activity.
     */
    public static Activity currentActivity;
    public static WeakReference<Activity> activityRef;

    public static boolean isForeground;
    public static boolean skipNextStart;
    public static boolean translateFloatingWindow;
    public static boolean loadUserInfoPending;
    public static boolean webHistoryDistinct;
    public static boolean historyShowTranslation;
    public static boolean netAutoChoiceStart;
    public static boolean netAutoChoiceChange;
    public static boolean netAutoChoiceEnabled;
    public static boolean themeChosenManually;
    public static boolean themeChanged;
    public static boolean payCompleted;
    public static boolean webJsDebug;
    public static boolean jsDebugEnabled;

    public static String abGroup;
    public static String orderId;
    public static String channel;
    public static String deepLinkValue;
    public static String openAppEventName;
    public static String ssid;
    public static String abConfigValue;
    public static String privacyProtocol;

    public static int homePosition;
    public static int webTransCount;
    public static int webTransTimes;
    public static int webTransLimit;
    public static long latestPhotoAddTime;
    public static long latestPhotoTime;
    public static long vipExpireTime;
    /** Local time minus server time in ms; 0 until the time endpoint has answered. */
    public static Long serverTimeGap = 0L;
    public static JSONObject remoteConfig;

    private AppInitializer() {
    }

    public static void init(Application application) {
        // Assigned before anything else, so both getters return the application for the rest of
        // startup.
        context = application;
        LitePal.initialize(application);
        // Java-only pipeline (heap byte buffers, Java transcoder, no SoLoader): the same on a device and on a JVM host
        Fresco.initialize(application, ImagePipelineConfig.newBuilder(application)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        ApiClient2.Companion.getInstance().init(application);
        // Each cast assumes the stored value has the same type as its default: homePosition must
        // hold an Integer, and the switches must hold Booleans.
        privacyProtocol = (String) PreferenceHelper.get(application, "privacy_protocol", "");
        homePosition = (Integer) PreferenceHelper.get(application, "homePosition", 0);
        netAutoChoiceStart = (Boolean) PreferenceHelper.get(application, "net_auto_choice_start", false);
        netAutoChoiceChange = (Boolean) PreferenceHelper.get(application, "net_auto_choice_change", false);
        // Preference keys differ from field names, as with isWebHistoryDistinct for
        // webHistoryDistinct and copy_to_translate for translateFloatingWindow, so search by key
        // when tracing a setting.
        webHistoryDistinct = (Boolean) PreferenceHelper.get(application, "isWebHistoryDistinct", false);
        historyShowTranslation = (Boolean) PreferenceHelper.get(application, "isHistoryShowTranslation", false);
        webJsDebug = (Boolean) PreferenceHelper.get(application, "isWebJSDebug", false);
        translateFloatingWindow = (Boolean) PreferenceHelper.get(application, "copy_to_translate", false);
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }
}
