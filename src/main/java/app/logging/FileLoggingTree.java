/*
 * Logger2 tree that writes each log call as one line "yyyy-MM-dd HH:mm:ss.SSS [LEVEL] tag:
 * message" to a per-day file from CyLogger.getLogFile through a FileAppender. All of log runs
 * under a lock on the class, which guards the appender, current date and date cache. At most every
 * five minutes log compares today's date with currentDate and, on a change, closes the old
 * appender, runs the folder size check and opens the new day's file; rotateFile reopens the same
 * day's file when an append fails. Timestamps use a UTC+8 calendar computed here with a one-day
 * cache.
 */
package app.logging;

import android.util.Log;

import app.appender.FileAppender;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileLoggingTree extends Logger2.LogTree {
    /**
     * Null until the first date check and after a failed rotateFile; closeAppender closes it but
     * keeps the reference.
     */
    private FileAppender appender;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Empty at start, so the first date check always sees a change and opens a file.
     */
    private String currentDate = "";
    /**
     * getLogFile returns null for an empty date, so this starts null until the first date check.
     */
    private java.io.File currentFile = CyLogger.INSTANCE.getLogFile("");
    /**
     * Time of the last date check, not of the last write; 0 forces a check on the first call.
     */
    private long lastWriteTime;
    private Triple cachedDate;
    /**
     * Day number cachedDate belongs to; MIN_VALUE cannot match the first real day, so the first
     * format computes the date.
     */
    private long cachedDay = Long.MIN_VALUE;

    @Override
    protected void log(int priority, @Nullable String tag, @NotNull String message, @Nullable Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");

        long now = System.currentTimeMillis();

        synchronized (FileLoggingTree.class) {
            // 每5分钟检查一次文件日期
            if (now - lastWriteTime >= flushIntervalMs || lastWriteTime == 0) {
                // A date change is noticed up to five minutes late, so lines written just after
                // midnight can still land in the previous day's file.
                lastWriteTime = now;

                String todayStr = todayString();

                // 日期变化时重置缓存和重建Appender
                if (!Intrinsics.areEqual(todayStr, currentDate)) {
                    // 日期变化，清除缓存
                    cachedDate = null;

                    FileAppender fileAppender = appender;
                    if (fileAppender != null) {
                        fileAppender.close();
                    }

                    currentDate = todayStr;
                    CyLogger logger = CyLogger.INSTANCE;
                    currentFile = logger.getLogFile(todayStr);

                    // Runs before the new appender opens; over 500 MB it clears every log file.
                    logger.checkLogFolderSize();

                    fileAppender = new FileAppender();
                    java.io.File file = currentFile;
                    String path = file != null ? file.getAbsolutePath() : null;
                    if (path == null) {
                        path = "";
                    }

                    fileAppender.setFile(path);
                    fileAppender.setAppend(true);
                    fileAppender.setImmediateFlush(true);
                    fileAppender.setBufferSize(32 * 1024);
                    fileAppender.open();

                    String headerText = logger.buildHeader();
                    if (headerText == null) {
                        headerText = "";
                    }

                    String header = headerText;
                    fileAppender.setHeader(header);
                    appender = fileAppender;
                }
            }

            // A fresh clock read, not now, so the time reflects when the lock was held.
            String timeStamp = formatTimestamp(System.currentTimeMillis());
            String levelName = priorityName(priority);
            String tagFinal = tag != null ? tag : "cy";

            StringBuilder logLineBuilder = new StringBuilder();
            logLineBuilder.append(timeStamp)
                    .append(" [")
                    .append(levelName)
                    .append("] ")
                    .append(tagFinal)
                    .append(": ")
                    .append(message);

            String logLine = logLineBuilder.toString();

            // 写入日志
            FileAppender activeAppender = appender;
            // On a missing appender or a failed append the file is reopened and the line retried
            // once; if rotateFile leaves no appender, the line is dropped.
            if (activeAppender == null || !activeAppender.append(logLine)) {
                // 追加失败时重建Appender
                rotateFile();
                FileAppender currentAppender = appender;
                if (currentAppender != null) {
                    currentAppender.append(logLine);
                }
            }

            Unit unit = Unit.INSTANCE;
        }
    }

    // 获取今天日期字符串
    @NotNull
    private final String todayString() {
        String today = this.dateFormat.format(new Date());
        Intrinsics.checkNotNullExpressionValue(today, "dateFormat.format(Date())");
        return today;
    }

    // 按 UTC+8 时区格式化时间戳
    @NotNull
    public final String formatTimestamp(long ms) {
        // 28,800,000 ms is 8 hours. Example: ms = 0 gives seconds 28,800, hour 8, minute 0 and day
        // number 0.
        long msAdjusted = ms + 28800000L;
        int millis = (int)(msAdjusted % (long)1000);
        long seconds = msAdjusted / (long)1000;
        int second = (int)(seconds % (long)60);
        int minute = (int)(seconds / (long)60 % (long)60);
        int hour = (int)(seconds / (long)3600 % 24L);
        long days = msAdjusted / (long)86400000;

        // The civil date is recomputed only when the day number changes; log also clears
        // cachedDate on a file day change.
        if (cachedDate == null || cachedDay != days) {
            cachedDate = toCivilDate(days);
            cachedDay = days;
        }

        Triple dateComponents = cachedDate;
        Intrinsics.checkNotNull(dateComponents);
        int year = (Integer)dateComponents.getFirst();
        int month = (Integer)dateComponents.getSecond();
        int day = (Integer)dateComponents.getThird();

        // 23 is the exact length of yyyy-MM-dd HH:mm:ss.SSS.
        StringBuilder builder = new StringBuilder(23);
        String yyyymmdd = StringsKt.padStart(String.valueOf(year), 4, '0')
                + '-' +
                StringsKt.padStart(String.valueOf(month), 2, '0')
                + '-' +
                StringsKt.padStart(String.valueOf(day), 2, '0');

        builder.append(yyyymmdd)
                .append(' ')
                .append(StringsKt.padStart(String.valueOf(hour), 2, '0'))
                .append(':')
                .append(StringsKt.padStart(String.valueOf(minute), 2, '0'))
                .append(':')
                .append(StringsKt.padStart(String.valueOf(second), 2, '0'))
                .append('.')
                .append(StringsKt.padStart(String.valueOf(millis), 3, '0'));

        String ms2Str = builder.toString();
        Intrinsics.checkNotNullExpressionValue(ms2Str, "StringBuilder(capacity).…builderAction).toString()");
        return ms2Str;
    }

    // 将自纪元起的天数转换为 (年, 月, 日)
    @NotNull
    public final Triple toCivilDate(long days) {
        // Walks whole years from 1970, then months, expecting a non-negative day count. Example:
        // day 40 stays in 1970 (under 365), subtracts January's 31 to leave 9 in month index 1,
        // giving month 2, day 10.
        int z = (int)days;
        int year = 1970;

        while(true) {
            int yearLength;
            if (this.isLeapYear(year)) {
                yearLength = 366;
            } else {
                yearLength = 365;
            }

            int i = yearLength;
            if (z < i) {
                break;
            }

            z -= i;
            ++year;
        }

        // February's length follows the year the first loop stopped in.
        int[] monthLengths = new int[]{31, this.isLeapYear(year) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int month = 0;

        while(true) {
            int i = monthLengths[month];
            if (z < i) {
                break;
            }

            z -= i;
            ++month;
        }

        // Both were zero-based counts; adding 1 gives calendar month and day.
        ++z;
        ++month;
        return new Triple(year, month, z);
    }

    // 闰年计算
    public final boolean isLeapYear(int year) {
        // Years divisible by 4 are leap years except centuries not divisible by 400: 1900 is not,
        // 2000 is.
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    // 优先级转换
    @NotNull
    private final String priorityName(int priority) {
        // Values 2 to 7 are android.util.Log's VERBOSE to ASSERT constants; anything else prints
        // as UNKNOWN.
        switch (priority) {
            case 2: return "VERBOSE";
            case 3: return "DEBUG";
            case 4: return "INFO";
            case 5: return "WARN";
            case 6: return "ERROR";
            case 7: return "ASSERT";
            default: return "UNKNOWN";
        }
    }

    // 旋转文件
    private final void rotateFile() {
        // The old appender is closed and cleared first, so if any later step fails appender stays
        // null and log drops the line.
        try {
            FileAppender prevAppender = appender;
            if (prevAppender != null) {
                prevAppender.close();
            }

            // 释放Appender
            appender = null;

            // 重新创建
            CyLogger logger = CyLogger.INSTANCE;
            logger.checkLogFolderSize();

            currentFile = logger.getLogFile(currentDate);

            if (currentFile == null) {
                Log.w("FileLoggingTree", "Failed to get log file for date: " + currentDate);
                return;
            }

            FileAppender newAppender = new FileAppender();

            String filePath = currentFile != null ? currentFile.getAbsolutePath() : null;
            if (filePath == null) {
                filePath = "";
            }

            newAppender.setFile(filePath);
            newAppender.setAppend(true);
            newAppender.setImmediateFlush(true);
            newAppender.setBufferSize(32 * 1024); // 32KB缓冲

            try {
                newAppender.open();
            } catch (Exception e) {
                if (e instanceof IOException) {
                    Log.e("FileLoggingTree", "Failed to activate FileAppender", e);
                }
                // Rethrown so the outer catch leaves appender null instead of keeping one that
                // failed to open.
                throw e;
            }

            appender = newAppender;
        } catch (Exception e) {
            Log.e("FileLoggingTree", "Failed to recreate FileAppender", e);
            appender = null;
        }
    }

    // 关闭Appender
    public final void closeAppender() {
        // Errors are printed, not thrown, so CyLogger.flush and the crash path do not fail here.
        try {
            FileAppender currentAppender = appender;
            if (currentAppender != null) {
                currentAppender.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 300,000 ms; log uses it only to space out date checks.
     */
    private final int flushIntervalMs = 5 * 60 * 1000;  // 5分钟
}
