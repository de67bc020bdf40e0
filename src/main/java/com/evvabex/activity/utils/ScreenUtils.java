/*
 * Reads screen and system bar sizes in pixels from the display metrics and the platform dimension
 * resources. It also saves the visible part of a WebView as a JPEG file. The size helpers are
 * independent of each other, and getLeftMargin reuses getScreenWidth.
 */
package com.evvabex.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

/** Screen, status bar and navigation bar sizes, and the web page screenshot. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A tablet-size screen (smallest width of 600 dp or more). */
    public static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // The value is the platform dimension whether or not the bar is shown at the moment, and 0
        // when the resource is missing.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Height of the whole display, bars included. */
    public static int getRealScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /** Left margin that places a view just beyond the right edge of the screen (swipe-out buttons). */
    public static int getLeftMargin(Activity activity) {
        return getScreenWidth(activity);
    }

    /**
     * Draws the visible web page into a JPEG in the cache folder and returns its path, or "" when
     * the view has no size or the file cannot be written.
     */
    public static String captureWebView(Activity activity, WebView webView) {
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return "";
        }
        // The bitmap matches the view size: 1080 by 1920 pixels at 4 bytes each takes 8,294,400
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        // draw paints only what the view currently shows, not the whole scrolled page.
        webView.draw(new Canvas(bitmap));
        // The external cache folder is used when there is one, else the internal cache. The
        // timestamp gives each capture its own file, and earlier files are not removed here.
        File file = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
                "web_capture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on both success and failure, after compress has finished with the bitmap.
            bitmap.recycle();
        }
        return file.getAbsolutePath();
    }
}
