/*
 * Tracks the app's activities to tell when it comes to the foreground or goes to the background,
 * keeping shared state on AppInitializer (activityRef, currentActivity, isForeground). It counts
 * started activities in startedActivityCount. On the first start after the background it refreshes
 * network state and stops the floating-window service. When the last activity stops it can start
 * that service again and switch which splash component is the enabled launcher, depending on the
 * promotion period. onCreate sets up the theme, AppInitializer, a chained crash handler, these
 * callbacks and the glossary banner receiver.
 */
package com.evvabex.activity.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvabex.activity.utils.ThemeManager;

import com.evvabex.activity.activity.DictionaryActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.service.FloatingWindowService;
import com.evvabex.activity.utils.AIGlossaryTopBannerManager;
import com.evvabex.activity.utils.AgentLogger;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.UrlManager;

import java.lang.ref.WeakReference;

import app.core.AppInitializer;
import startup.AttachHelper;

public class CApplication extends Application {

    /**
     * Static so the callbacks and startedActivityCount belong to the process rather than to one
     * Application instance.
     */
    static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStarted(Activity activity) {
            // A weak reference is refreshed on every start, so it does not keep a stopped activity
            // alive.
            AppInitializer.activityRef = new  WeakReference<>(activity);
            // This check passes unless a stop was seen without a matching start and the counter
            // went negative.
            if (startedActivityCount >= 0) {
                // The old flag is captured first so that "foreground" is logged only on a change
                // from false to true, not on every activity start.
                boolean runAlready = AppInitializer.isForeground;
                AppInitializer.isForeground = true;
                if (!runAlready) {
                    AgentLogger.logApp("foreground", activity.getClass().getSimpleName());
                }
            }

            // skipNextStart suppresses the first-start work exactly once, because it is reset here
            // as soon as it is consumed.
            if (AppInitializer.skipNextStart) {
                AppInitializer.skipNextStart = false;
            } else {
                // A count of 0 means no other activity is started, because the increment only
                // happens at the end of this method, so this is a return from the background or a
                // cold launch.
                if (startedActivityCount == 0) {
                    // The network refresh and the service stop run only once privacyProtocol holds
                    // text.
                    if (!TextUtils.isEmpty(AppInitializer.privacyProtocol)) {
                        if (AppInitializer.netAutoChoiceStart) {
                            UrlManager.Companion.getInstance().refreshNetworkState();
                        }
                        if (AppInitializer.translateFloatingWindow) {
                            // The app is visible again, so the floating window that
                            // onActivityStopped started is stopped.
                            AppInitializer.getContext().stopService(new Intent(AppInitializer.getContext(), FloatingWindowService.class));
                        }
                    }
                }
            }

            // LoginWindowActivity is never stored, so currentActivity keeps pointing at the
            // activity beneath the login window.
            if (!(activity instanceof LoginWindowActivity)) {
                AppInitializer.currentActivity = activity;
            }

            // The increment comes last so that the checks above see the count from before this
            // activity.
            startedActivityCount++;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            AgentLogger.logAct("create", activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            AgentLogger.logAct("resume", activity.getClass().getSimpleName());
            // The AI glossary's finished/failed banner shows on the activity in front.
            AIGlossaryTopBannerManager.INSTANCE.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            AgentLogger.logAct("pause", activity.getClass().getSimpleName());
            // Detaching on pause pairs with the attach on resume, so the banner only lives on the
            // activity in front.
            AIGlossaryTopBannerManager.INSTANCE.detachActivity(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            //程序切到后台
            try {
                // Example: A starts (1), B starts (2), A stops (1), B stops (0), and only this
                // last stop counts as going to the background.
                startedActivityCount --;
                if (startedActivityCount == 0) {
                    AgentLogger.logApp("background", activity.getClass().getSimpleName());
                    // If the last activity is finishing and is not a DictionaryActivity,
                    // isForeground stays true and no floating window is started.
                    if (((activity instanceof DictionaryActivity)) || !activity.isFinishing()) {
                        AppInitializer.isForeground = false;

                        //开启全局悬浮窗
                        if (AppInitializer.translateFloatingWindow) {
                            Intent showFwIntent = new Intent(AppInitializer.getContext(),FloatingWindowService.class);
                            showFwIntent.putExtra("operation",102);
                            AppInitializer.getContext().startService(showFwIntent);
                        }
                    }

                    // The saved alias records which splash component was last enabled here; empty
                    // means no switch has been made.
                    String oldAlias = PreferenceHelper.get(AppInitializer.getContext(), "launch_icon_alias", "");
                    if (KeyboardUtils2.isPromotionPeriod()) {
                        // The preference is written before the switch, so later stops in the same
                        // promotion period skip it.
                        if (TextUtils.isEmpty(oldAlias)) {
                            //开始启用新的活动图标
                            PreferenceHelper.put(AppInitializer.getContext(), "launch_icon_alias", "com.evvabex.activity.activity.SplashActivity2");
                            final PackageManager pm = AppInitializer.getContext().getPackageManager();

                            // The new component is enabled before the old one is disabled, so both
                            // are never off at once; DONT_KILL_APP keeps the process running
                            // through the change.
                            pm.setComponentEnabledSetting(
                                    new ComponentName(AppInitializer.getContext(), "com.evvabex.activity.activity.SplashActivity2"),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(
                                    new ComponentName(AppInitializer.getContext(), "com.evvabex.activity.activity.SplashActivity"),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);
                        }
                    } else if (!TextUtils.isEmpty(oldAlias)) {
                        // Once the promotion is over, the original SplashActivity is restored in
                        // the same enable-then-disable order, and the preference is cleared.
                        PreferenceHelper.put(AppInitializer.getContext(), "launch_icon_alias", "");
                        final PackageManager pm = AppInitializer.getContext().getPackageManager();

                        pm.setComponentEnabledSetting(
                                new ComponentName(AppInitializer.getContext(), "com.evvabex.activity.activity.SplashActivity"),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        pm.setComponentEnabledSetting(
                                new ComponentName(AppInitializer.getContext(), "com.evvabex.activity.activity.SplashActivity2"),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
            } catch (Throwable e) {
                // Throwable is caught so a failure in the service start or component switch is
                // only logged and does not escape the lifecycle callback.
                Logger.e("dalvodex_interpreter",  "onActivityStopped 异常: "+ e.getMessage());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            AgentLogger.logAct("destroy", activity.getClass().getSimpleName());
            // The banner's reference is always cleared, but currentActivity is cleared only if it
            // is this same instance, since a newer activity may already hold it.
            AIGlossaryTopBannerManager.INSTANCE.clearCurrentActivity(activity);
            if (AppInitializer.currentActivity == activity) {
                AppInitializer.currentActivity = null;
            }
        }
    };

    /**
     * This is written only by the start and stop callbacks, which run on the main thread.
     */
    private static int startedActivityCount = 0;

    private void handleException(Thread t, Throwable e) {
        Logger.e("dalvodex_interpreter", "handleException: " + e.getMessage());

    }

    private void installCrashHandler() {
        // The previous handler is read before it is replaced so the new one can forward to it in
        // finally, even if the logging throws.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable throwable) {
                try {
                    AgentLogger.logApp("crash", "thread=" + t.getName() + " msg=" + throwable.getMessage());
                    handleException(t, throwable);
                } catch (Exception e) {
                   Logger.e("dalvodex_interpreter","处理全局异常时发生错误: " + e.getMessage());
                } finally {
                    if(defaultHandler != null) {
                        defaultHandler.uncaughtException(t, throwable);
                    }
                }
            }
        });
        AgentLogger.logAppEvent("crashHandler installed");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super runs first so the base context is attached before AttachHelper receives it.
        super.attachBaseContext(base);
        AgentLogger.logAppEvent("attachBaseContext");
        AttachHelper.attach(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AgentLogger.logAppEvent("onCreate");
        ThemeManager.instance.attach(this).start();
        // AppInitializer is initialised before the callbacks are registered, because they use
        // AppInitializer.getContext().
        AppInitializer.init(this);
        installCrashHandler();
        // P is API 28, so the callbacks are registered only on API 29 and above; on older versions
        // no foreground or background tracking runs.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Hears the AI glossary task's end (a passage sent from the browser or my glossary).
        AIGlossaryTopBannerManager.INSTANCE.registerReceiver(this);
    }
}
