/*
 * A static toolbox with no instances. Most of its state is read from system services and the
 * package manager at call time. The exceptions are the fixed format lists and the click timestamp
 * that isClickAllowed shares across every caller. Many methods are aliases that delegate to one
 * implementation, so behaviour changes belong in that implementation. The file-type checks
 * lower-case their input. Share and open helpers turn files into FileProvider URIs, grant read
 * permission on the intent, and swallow a missing target app.
 */
package com.evvabex.activity.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.AppInitializer;

/**
 * Keyboard, clipboard, locale, app-version, file-type and share/open helpers used across the
 * screens.
 */
public final class KeyboardUtils2 {
    private static final List<String> WORD = Arrays.asList("doc", "docx");
    private static final List<String> PPT = Arrays.asList("ppt", "pptx");
    private static final List<String> EXCEL = Arrays.asList("xls", "xlsx");
    /**
     * The extensions offered by openFilePicker and accepted by isSupportedFormat, all lower case
     * because in() lower-cases before the lookup.
     */
    private static final List<String> DOC_FORMATS = Arrays.asList(
            "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "epub", "txt", "srt", "xml");
    /**
     * pdf is in both lists, so a pdf passes isSupportedFormat and isSupportedDoc.
     */
    private static final List<String> COMIC_FORMATS = Arrays.asList("zip", "cbz", "pdf");
    /** Largest document accepted for translation. */
    private static final long MAX_DOC_SIZE = 100L * 1024 * 1024;
    private static final long CLICK_INTERVAL = 1000;
    /**
     * Shared by all callers of isClickAllowed across the app; it starts at 0, so the first click
     * is always allowed.
     */
    private static long lastClickTime;

    private KeyboardUtils2() {
    }

    // ---- keyboard ----

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        // A null view is ignored rather than failing.
        if (view != null) {
            imm(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Hides the keyboard of the activity's focused view (or its window). */
    public static void hideKeyboard(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        // Falls back to the decor view when nothing has focus, so the window token still reaches
        // the input method manager.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        hideKeyboard(view);
    }

    public static void hideCurrentKeyboard(Context context) {
        hideKeyboard(context);
    }

    public static void hideSoftInput(Context context) {
        hideKeyboard(context);
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hide(View view) {
        hideKeyboard(view);
    }

    public static void clearKeyboardFocus(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first because the input method shows only for a focused view.
        editText.requestFocus();
        imm(editText.getContext()).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftKeyboard(EditText editText) {
        showKeyboard(editText);
    }

    public static boolean shouldHideKeyboard(Intent intent) {
        return intent != null && intent.getBooleanExtra("hide_keyboard", false);
    }

    // ---- clipboard ----

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label; the copied content is the text argument.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void copyText(Context context, CharSequence text) {
        copyToClipboard(context, text);
    }

    /** The text of the clipboard's first item, "" when there is none. */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // Non-text clips, such as a bare URI, have a null text and are reported as "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    // ---- locale ----

    private static Locale appLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The first locale of the context's configuration wins, so a per-app locale set on that
        // context is honoured.
        return config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0);
    }

    /** The UI language as one of the app's codes: "zh", "ja" or "en". */
    public static String getLanguage(Context context) {
        // Only the language part is checked; e.g. Locale "zh-TW" has language "zh" and gives "zh",
        // while "fr" falls through to "en".
        String language = appLocale(context).getLanguage();
        if (language.startsWith("zh")) {
            return "zh";
        }
        if (language.startsWith("ja")) {
            return "ja";
        }
        return "en";
    }

    public static String getLanguageConstant(Context context) {
        return getLanguage(context);
    }

    public static String getLanguageCode(Context context) {
        return getLanguage(context);
    }

    public static String getCurrentLanguage(Context context) {
        return getLanguage(context);
    }

    /** The device language code, e.g. "zh", "en". */
    public static String getSystemLanguage(Context context) {
        // The context is ignored; Resources.getSystem() reflects the device setting, not a locale
        // the app applied.
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getLanguageTag(Context context) {
        return appLocale(context).toLanguageTag();
    }

    public static boolean isChineseLocale(Context context) {
        return "zh".equals(getLanguage(context));
    }

    public static boolean isChinese() {
        // Reads the process default locale, which can differ from the context-based
        // isChinese(Context).
        return Locale.getDefault().getLanguage().startsWith("zh");
    }

    public static boolean isChinese(Context context) {
        return isChineseLocale(context);
    }

    /** Puts the app locale back on the context's resources (a WebView resets it). */
    public static void applyLocale(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Re-applies Locale.getDefault(), so this restores the app language only if the process
        // default was set to it.
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void refresh(Context context) {
        applyLocale(context);
    }

    // ---- app and device ----

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flag 0 asks for basic package information only, which is enough for the version
            // fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionName() {
        return getVersionName(AppInitializer.getContext());
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    public static String getCurrentVersionName() {
        return getVersionName();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // Uses the int versionCode and gives 0 when package info is unavailable.
        return info == null ? 0 : info.versionCode;
    }

    /** The install channel from the manifest meta-data UMENG_CHANNEL, "" when absent. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                // String.valueOf covers meta-data that the manifest parser stored as a number
                // rather than a string.
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    public static String getClientInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only the active network counts; a device that is connected to wifi but routing through
        // another network reports false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "wifi", "mobile", or "none" when offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected non-wifi type, ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isDarkTheme(Context context) {
        // The mask isolates the night bits of uiMode, so other UI mode flags don't affect the
        // result.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether the payment app is installed: Alipay when {@code alipay}, WeChat otherwise. */
    public static boolean isAppInstalled(Activity activity, boolean alipay) {
        String pkg = alipay ? "com.eg.android.AlipayGphone" : "com.tencent.mm";
        try {
            // Throws NameNotFoundException when the package is absent, which is how absence is
            // detected.
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isActivityAvailable(Activity activity, boolean allowFinishing) {
        // allowFinishing true accepts an activity that is finishing but not yet destroyed; null is
        // never available.
        return activity != null && !activity.isDestroyed() && (allowFinishing || !activity.isFinishing());
    }

    public static Activity findActivity(Context context) {
        // Walks down wrapper layers, e.g. a ContextThemeWrapper around an activity; an Application
        // context or the base context ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // alpha applies to the whole window, so 0.5f dims every view in it; callers restore 1f
        // themselves.
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    /** Stops the framework's hidden-API warning dialog on debug builds. */
    public static void disableHiddenApiWarning() {
        try {
            // Reflection on framework internals, so every failure is swallowed and the call then
            // has no effect.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            Field shown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            shown.setBoolean(current.invoke(null), true);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isLoggedIn() {
        return UserManager.getInstance().isLoggedIn();
    }

    /** One click per second: false for a click that follows the previous one too soon. */
    public static synchronized boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        // Example: clicks at 0 ms, 600 ms and 1100 ms are allowed, rejected, allowed; a rejected
        // click does not move lastClickTime, so the wait is counted from the last allowed one.
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** No promotion period is configured, so the regular launcher icon stays. */
    public static boolean isPromotionPeriod() {
        return false;
    }

    // ---- navigation ----

    public static void startMainActivity(Activity activity) {
        Intent intent = new Intent();
        // The target is named by string, so renaming or moving MainActivity breaks this only at
        // run time.
        intent.setClassName(activity, "com.evvabex.activity.main.MainActivity");
        activity.startActivity(intent);
    }

    public static boolean isFromNotification(Intent intent) {
        return intent != null && intent.getBooleanExtra("from_notification", false);
    }

    /** A share or view intent that carries something to open. */
    public static boolean isValidIntent(Intent intent) {
        // Only the action is checked; the intent may still carry no data or extras.
        return intent != null
                && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction()));
    }

    public static void openInBrowser(String url, Activity activity) {
        try {
            // With no app to handle the address, nothing opens and no error is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openUrl(String url, Activity activity) {
        openInBrowser(url, activity);
    }

    /** Opens the system picker for the document formats that can be translated. */
    public static void openFilePicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        List<String> mimes = new ArrayList<>();
        for (String ext : DOC_FORMATS) {
            mimes.add(mimeOf(ext));
        }
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        activity.startActivityForResult(intent, requestCode);
    }

    // ---- file types ----

    private static boolean in(List<String> list, String type) {
        // Example: "PDF" is lower-cased with the ROOT locale to "pdf" and matches; null is never
        // supported.
        return type != null && list.contains(type.toLowerCase(Locale.ROOT));
    }

    public static boolean isWordFile(String type) {
        return in(WORD, type);
    }

    public static boolean isWordType(String type) {
        return in(WORD, type);
    }

    public static boolean isWordDocument(String type) {
        return in(WORD, type);
    }

    public static boolean isPptType(String type) {
        return in(PPT, type);
    }

    public static boolean isPptFile(String type) {
        return in(PPT, type);
    }

    public static boolean isExcelType(String type) {
        return in(EXCEL, type);
    }

    public static boolean isExcelFile(String type) {
        return in(EXCEL, type);
    }

    /** Document formats the document translation takes. */
    public static boolean isSupportedFormat(String type) {
        return in(DOC_FORMATS, type);
    }

    /** Archive formats the comic translation takes. */
    public static boolean isSupportedDoc(String type) {
        return in(COMIC_FORMATS, type);
    }

    public static boolean isFileAcceptable(long size, String suffix, Context context) {
        // Empty files are rejected, and a file of exactly MAX_DOC_SIZE bytes is still accepted.
        return isSupportedFormat(suffix) && size > 0 && size <= MAX_DOC_SIZE;
    }

    public static String formatFileSize(long size) {
        // "#.##" keeps at most two decimals and drops trailing zeros; the decimal separator
        // follows the default locale.
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            // Example: 1536 gives "1.5KB", 1023 gives "1023B", and 1048576 moves up to the next
            // branch as "1MB".
            return format.format(size / 1024.0) + "KB";
        }
        if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    // ---- file content ----

    public static String readFileAsString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a missing file, gives null, so callers must check for it.
            return null;
        }
    }

    public static byte[] readFileBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] bitmapToJpegBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality is passed to Bitmap.compress, which takes 0 to 100; the whole JPEG is held in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    // ---- share and open ----

    private static String mimeOf(String type) {
        String mime = type == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase(Locale.ROOT));
        return mime != null ? mime : "*/*";
    }

    private static Uri uriOf(Context context, File file) {
        // The authority must equal the FileProvider authority declared in the manifest, and the
        // file must lie in one of its configured paths; otherwise FileProvider throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static void send(Context context, Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The grant lets the receiving app read the content URI, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null chooser title leaves the system default title.
        start(context, Intent.createChooser(intent, null));
    }

    public static void openFile(Context context, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriOf(context, file), mimeOf(type));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    /** Its callers (更多 → 分享文件, download type 2) share the file: it goes through the share chooser. */
    public static void openWithViewer(Context context, File file, String type) {
        shareFile(context, file, type);
    }

    public static void openWithPreview(Context context, File file, String type) {
        openFile(context, file, type);
    }

    public static void shareFile(Context context, File file, String type) {
        send(context, uriOf(context, file), mimeOf(type));
    }

    public static void shareAsText(Context context, File file) {
        send(context, uriOf(context, file), "text/plain");
    }

    public static void shareImage(Context context, File file) {
        send(context, uriOf(context, file), "image/*");
    }

    public static void shareImages(Context context, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Each path becomes its own content URI; a path outside the FileProvider paths makes
            // uriOf throw before anything is shared.
            uris.add(uriOf(context, new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, null));
    }
}
