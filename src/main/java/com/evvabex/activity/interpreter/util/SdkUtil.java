/*
 * Static helpers for the interpreter, sharing no state except the default preferences, which hold
 * the device id. The script checks rely on the three Unicode-range patterns, and judgmentlanguage
 * orders them so that mixed text gets one answer. getFileSizeByDesc turns a size label into bytes,
 * and getFileStatusQueryInterval picks a polling period from such a byte count. The audio helpers
 * switch Bluetooth SCO routing on and off, and they are meant to be called in pairs so that the
 * normal audio mode comes back.
 */
package com.evvabex.activity.interpreter.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Device, text, file and audio-route helpers of the interpreter. */
public final class SdkUtil {
    /**
     * getUUID stores the id under this key; renaming it makes every install create a new id.
     */
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern JAPANESE = Pattern.compile("[\\u3040-\\u309f\\u30a0-\\u30ff]");
    private static final Pattern KOREAN = Pattern.compile("[\\uac00-\\ud7af\\u1100-\\u11ff\\u3130-\\u318f]");
    /**
     * Matches a number followed by an optional unit letter and optional B in any case; for
     * example, "1.5 mb" gives "1.5" and "mb".
     */
    private static final Pattern SIZE_DESC = Pattern.compile("([0-9.]+)\\s*([KMGT]?B?)", Pattern.CASE_INSENSITIVE);

    private SdkUtil() {
    }

    public static SharedPreferences getDefaultSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A random UUID made on first use and kept in the preferences. */
    public static String getUUID(Context context) {
        SharedPreferences prefs = getDefaultSharedPreference(context);
        String uuid = prefs.getString(KEY_DEVICE_UUID, "");
        // An empty default stands for "not yet made", so an empty stored value also leads to a new
        // id.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // apply writes in the background, and the id is returned at once; later calls read the
            // same value from the preferences.
            prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getDeviceId(Context context) {
        return getUUID(context);
    }

    /** No advertising-id provider is bundled, so there is no OAID. */
    public static String getOaid() {
        return "";
    }

    public static boolean isURL(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        // An address with its scheme is one even when its query holds spaces (a search address
        // made from typed words), so it is not wrapped in the search address again.
        return trimmed.startsWith("http://") || trimmed.startsWith("https://") || Patterns.WEB_URL.matcher(trimmed).matches();
    }

    /** Turns a scheme-relative "//host/…" address into an https one. */
    public static String formatURL(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    public static boolean deleteDirectory(File dir) {
        // Returns false for null or for a path that does not exist.
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The results of the child deletions are not checked, so the final return
                    // alone tells the caller whether the folder itself is gone.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean containsChineseChar(String text) {
        return isHaveChinese(text);
    }

    public static boolean isHaveChinese(String text) {
        // find needs only one matching character anywhere in the text; null gives false.
        return text != null && CHINESE.matcher(text).find();
    }

    public static boolean isHaveJapanese(String text) {
        return text != null && JAPANESE.matcher(text).find();
    }

    public static boolean isHaveKorean(String text) {
        return text != null && KOREAN.matcher(text).find();
    }

    /** Language code of a text from its script: "ja", "ko", "zh", else "en". */
    public static String judgmentlanguage(String text) {
        // Japanese is tested first because kanji fall in the Chinese range, so text holding kana
        // and kanji gives "ja" while kanji alone gives "zh"; null gives "en".
        if (isHaveJapanese(text)) {
            return "ja";
        }
        if (isHaveKorean(text)) {
            return "ko";
        }
        if (isHaveChinese(text)) {
            return "zh";
        }
        return "en";
    }

    /** Translation direction of a word: Chinese text is looked up zh2en, anything else en2zh. */
    public static String getTransType(String text) {
        return isHaveChinese(text) ? "zh2en" : "en2zh";
    }

    /** True for recognised text that holds no letters or digits (noise, punctuation only). */
    public static boolean isNeedFilted(String words) {
        // Punctuation, symbols and whitespace are removed before the test; for example, "?! "
        // gives true and "a." gives false.
        return words == null || words.replaceAll("[\\p{P}\\p{S}\\s]", "").isEmpty();
    }

    public static String optimizeWords(String words) {
        return words == null ? null : words.trim();
    }

    /** Bytes of a size text such as "512KB", "1.5MB" or "2048"; 0 when it cannot be read. */
    public static long getFileSizeByDesc(String desc) {
        if (desc == null) {
            return 0;
        }
        // find takes the first number-like part, so "about 2 MB" reads as 2 MB.
        Matcher m = SIZE_DESC.matcher(desc.trim());
        if (!m.find()) {
            return 0;
        }
        double value = Double.parseDouble(m.group(1));
        // The unit group may be empty, in which case no factor applies; for example, "2048" gives
        // 2048.
        String unit = m.group(2).toUpperCase(Locale.ROOT);
        if (unit.startsWith("K")) {
            value *= 1024;
        } else if (unit.startsWith("M")) {
            // Worked example: "1.5MB" gives 1.5 × 1048576 = 1572864.
            value *= 1024 * 1024;
        } else if (unit.startsWith("G")) {
            value *= 1024L * 1024 * 1024;
        } else if (unit.startsWith("T")) {
            // The T factor, 2^40, is beyond int range, hence the long literal.
            value *= 1024L * 1024 * 1024 * 1024;
        }
        // The cast drops any fraction; for example, "0.1KB" is 102.4 and becomes 102.
        return (long) value;
    }

    /** Document status polling period in ms: larger files are polled less often. */
    public static long getFileStatusQueryInterval(long fileSize) {
        // For example, 500 KB polls every 1000 ms, 5 MB every 2000 ms, and exactly 10 MB or more
        // every 5000 ms.
        if (fileSize < 1024 * 1024) {
            return 1000;
        }
        if (fileSize < 10 * 1024 * 1024) {
            return 2000;
        }
        return 5000;
    }

    /**
     * File path of a picked document: the media store path when the provider has one, otherwise a
     * copy of the content in the cache folder.
     */
    public static String getSelectFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            // A file uri's path is returned without checking that the file exists.
            return uri.getPath();
        }
        // Any failure of this lookup is ignored, and the method falls through to copying the
        // content.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The column's path is used only if that file exists, because it may name one that
                // is gone.
                if (index >= 0 && !TextUtils.isEmpty(cursor.getString(index)) && new File(cursor.getString(index)).exists()) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        // The time in the name keeps repeated picks from overwriting each other; the copy stays in
        // the cache folder, and this method never deletes it.
        File copy = new File(context.getCacheDir(), "select_" + System.currentTimeMillis() + "_" + uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                // When the provider gives no stream, the result is null.
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Any read or write failure gives null instead of a path.
            return null;
        }
        return copy.getAbsolutePath();
    }

    public static boolean checkRecordAudioPermission(Context context) {
        // Context.checkSelfPermission exists from API 23 on.
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkNetworkIsConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isBlueToothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Routes recording and playback through the Bluetooth headset. */
    public static void startBluetoothScoOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before SCO starts, so voice input and output go over the
        // headset link.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
    }

    public static void stopBluetoothScoOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Undoes startBluetoothScoOn in reverse order, ending in the normal audio mode.
        am.setBluetoothScoOn(false);
        am.stopBluetoothSco();
        am.setMode(AudioManager.MODE_NORMAL);
    }
}
