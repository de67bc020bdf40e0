/*
 * Stand-alone string helpers. They format timestamps, durations and export file names, validate
 * passwords and email addresses, and trim URLs and email addresses. They also read a picked file's
 * name and size from a content URI and find the first visible symbol of a text. The two private
 * emoji checks serve only firstGrapheme.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.evvabex.activity.R;

import java.net.URL;
import java.net.URLDecoder;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtils {

    /**
     * The seconds are multiplied by 1000 and formatted in the device's default time zone; a
     * non-numeric string throws NumberFormatException to the caller.
     */
    public static String formatTimestamp(Context context, String seconds) {
        long millis = Long.parseLong(seconds) * 1000;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(millis));
    }

    /**
     * Requires at least 8 chars, with at least one letter and one digit by Character's Unicode
     * rules, so non-Latin letters count. The loop returns as soon as both have been seen. A null
     * password throws.
     */
    public static boolean isPasswordValid(String password) {
        if (password.length() < 8) {
            return false;
        }
        boolean containsLetter = false;
        boolean containsNumber = false;
        for (int i = 0; i < password.length(); i++) {
            char character = password.charAt(i);
            if (Character.isLetter(character)) {
                containsLetter = true;
            }
            if (Character.isDigit(character)) {
                containsNumber = true;
            }
            if (containsLetter && containsNumber) {
                return true;
            }
        }
        return containsLetter && containsNumber;
    }

    public static String stripUrlQuery(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getProtocol() + "://" + urlObj.getHost() +
                    (urlObj.getPort() != -1 ? ":" + urlObj.getPort() : "") +
                    urlObj.getPath();
        } catch (Exception e) {
            return "";
        }
    }
    public static String getEmailDomain(String email) {
        if (email == null || email.isEmpty()) {
            return "";
        }
        int atIndex = email.indexOf('@');
        if (atIndex == -1) {
            return "";
        }
        int dotIndex = email.indexOf('.', atIndex);
        if (dotIndex == -1) {
            return "";
        }
        return email.substring(atIndex + 1, email.length());
    }
    /**
     * Returns {base name, lowercase extension, size} or null. A name without '.' makes lastIndexOf
     * -1, substring throws, and the result is null. The cursor is always closed here.
     */
    public static String[] getFileInfo(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String[] result = new String[3];
                String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                String size = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                int suffixIndex = name.lastIndexOf(".");
                result[0] = name.substring(0, suffixIndex);
                result[1] = name.substring(suffixIndex + 1, name.length()).toLowerCase();
                result[2] = size;
                return result;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * An empty name is replaced by the current time as yyyyMMddHHmmss; either way, the suffix is
     * _translation_p or _bilingual_p.
     */
    public static String buildExportFileName(String originName, boolean isTranslation) {
        String fileName;
        if (TextUtils.isEmpty(originName)) {
            String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            if (isTranslation) {
                fileName = timeStr + "_translation_p";
            } else {
                fileName = timeStr + "_bilingual_p";
            }
        } else {
            if (isTranslation) {
                fileName = originName + "_translation_p";
            } else {
                fileName = originName + "_bilingual_p";
            }
        }
        return fileName;
    }

    /**
     * Unlike buildExportFileName, a missing name in bilingual mode yields the bare timestamp with
     * no suffix, while a given name gets _bilingual.
     */
    public static String buildFileName(String originName, boolean isTranslation) {
        String fileName;
        if (TextUtils.isEmpty(originName)) {
            String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            if (isTranslation) {
                fileName = timeStr + "_translation";
            } else {
                fileName = timeStr;
            }
        } else {
            if (isTranslation) {
                fileName = originName + "_translation";
            } else {
                fileName = originName + "_bilingual";
            }
        }
        return fileName;
    }

    /**
     * 取首个可视符号：
     * 1) 取第一个字素簇，若其首码点属于常见Emoji区或该簇为国旗（成对RI），返回整个字素簇；
     * 2) 否则回退到首个UTF-16代码单元（可能为代理对的一半）。
     */
    public static String firstGrapheme(String s) {
        if (s == null || s.isEmpty()) return "";
        BreakIterator bi = BreakIterator.getCharacterInstance(Locale.getDefault());
        bi.setText(s);
        int a = bi.first();
        int b = bi.next();
        // A non-empty text always has a second boundary, so the fallback is reached when the first
        // cluster is not an emoji; for Hello it returns H.
        if (b != BreakIterator.DONE) {
            String g = s.substring(a, b);
            int cp = g.codePointAt(0);
            if (isEmojiCodePoint(cp) || isFlagEmoji(g)) {
                return g;
            }
        }
        return s.substring(0, 1);
    }

    /**
     * 验证邮箱合法性
     */
    public static boolean isEmailValid(String email) {
        String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        Pattern emailPattern = Pattern.compile(regex);
        Matcher matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    /** 常见Emoji码点范围 + 其他符号与代理字符类型 */
    private static boolean isEmojiCodePoint(int cp) {
        // OTHER_SYMBOL covers many pictographs outside the listed ranges; SURROGATE matches only
        // when the cluster starts with an unpaired surrogate unit.
        int t = Character.getType(cp);
        if (t == Character.OTHER_SYMBOL || t == Character.SURROGATE) return true;
        return (cp >= 0x1F600 && cp <= 0x1F64F)
                || (cp >= 0x1F300 && cp <= 0x1F5FF)
                || (cp >= 0x1F680 && cp <= 0x1F6FF)
                || (cp >= 0x2600 && cp <= 0x26FF)
                || (cp >= 0x2700 && cp <= 0x27BF)
                || (cp >= 0x1F900 && cp <= 0x1F9FF);
    }

    /** 国旗 = 两个RI成对 */
    private static boolean isFlagEmoji(String g) {
        // Each regional indicator lies outside the BMP and takes two UTF-16 units, so a flag is
        // exactly four units, with the second code point at index 2.
        if (g.length() != 4) return false;
        int a = g.codePointAt(0), b = g.codePointAt(2);
        return a >= 0x1F1E6 && a <= 0x1F1FF && b >= 0x1F1E6 && b <= 0x1F1FF;
    }



    /**
     * Walks backwards from the last char and returns false at the first non-digit; an empty string
     * returns true, and null throws.
     */
    public static boolean isAllDigits(String s) {
        int count = s.length();
        do {
            count--;
            if (count < 0) {
                return true;
            }
        } while (Character.isDigit(s.charAt(count)));
        return false;
    }

    public static boolean isBlank(String value) {
        // trim drops only chars up to U+0020, so a string made of other whitespace, such as
        // U+3000, is not blank.
        return value == null || value.trim().equals("");
    }

    /**
     * Appends the separator after every element, then cuts the final char: [a, b] with ',' gives
     * a,b. An empty list gives an empty string.
     */
    public static String joinList(List<String> list, char chara) {
        StringBuilder rt = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            rt.append(list.get(i));
            rt.append(chara);
        }
        if (rt.length() == 0) {
            return "";
        }
        return rt.toString().substring(0, rt.toString().length() - 1);
    }

    /**
     * Truncates to whole minutes, then splits them into hours and minutes: 5400 gives 90, shown as
     * 1 hour and 30 minutes; 3600 gives 1 hour; 59 gives 0 minutes. Unparseable input is echoed
     * with the second unit.
     */
    public static String formatDuration(Context context, String seconds) {
        try {
            double fseconds = Double.parseDouble(seconds);
            int toSec = (int) (fseconds / 60);
            if (toSec < 60) {
                return toSec + context.getString(R.string.minute);
            } else {
                if (toSec % 60 == 0) {
                    return toSec / 60 + context.getString(R.string.hour);
                } else {
                    return toSec / 60 + context.getString(R.string.hour) + (toSec - toSec / 60 * 60) + context.getString(R.string.minute);
                }
            }
        } catch (Exception e) {
            return seconds + context.getString(R.string.second);
        }
    }

    /**
     * The getBytes round trip uses the default charset, which is UTF-8 on Android. URLDecoder then
     * turns + into a space and %XX sequences into chars. Null, empty or malformed input, such as a
     * lone %, returns an empty string.
     */
    public static String urlDecode(final String s) {
        try {
            if (s != null && !s.equals("")) {
                final String str = new String(s.getBytes(), "UTF-8");
                return URLDecoder.decode(str, "UTF-8");
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
