/*
 * Reports which of the given runtime permissions the held context has not been granted, and opens
 * this app's page in the system settings.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** 权限检查。 */
public class PermissionChecker {
    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /** 还没授予的权限。 */
    public String[] getDeniedPermissions(String... permissions) {
        // Denied permissions keep the order and any repeats of the arguments. No arguments give an
        // empty array, never null.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /** 同 getDeniedPermissions。 */
    public String[] getMissingPermissions(String... permissions) {
        return getDeniedPermissions(permissions);
    }

    /** 打开本应用的系统设置页。 */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context may be an application context, which cannot start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getAppVersion(Context context) {
        return KeyboardUtils2.getAppVersion(context);
    }
}
