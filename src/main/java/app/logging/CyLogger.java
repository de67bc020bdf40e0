/*
 * Singleton that sets up file logging in the app's cache folder cy_logs and routes log calls to
 * it. init must run first: it stores the Application, plants a FileLoggingTree into Logger2.root,
 * registers ActivityTracker, installs itself as the default uncaught-exception handler in front of
 * the previous one and queues removal of day files older than yesterday. Header writes, cleanup
 * and exports run in order on one background thread. The static log methods join their arguments
 * with "||" and pass the text to Logger2 at the matching level.
 */
package app.logging;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.ExceptionsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CyLogger implements Thread.UncaughtExceptionHandler {
    /**
     * Sole instance; all state below is static, so every caller shares the same context, tree and
     * handler.
     */
    public static final CyLogger INSTANCE = new CyLogger();

    private CyLogger() {}

    /**
     * Day format for log file names. Every use in this class runs on the single-thread executor,
     * so this non-thread-safe formatter is not used by two threads at once.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.PRC);

    /**
     * Set by init; until then it is null and the methods that need the cache folder return early
     * or produce null.
     */
    private static Application appContext;
    private static FileLoggingTree fileTree;
    /**
     * Raw text from setHeader; buildHeader prefixes it, so before any setHeader the header line
     * reads logger_header:null.
     */
    private static String header;
    /**
     * True while handleUncaught runs, so a crash reported meanwhile is not logged a second time;
     * cleared in its finally block.
     */
    private static volatile boolean handlingCrash = false;
    /**
     * Handler installed before init; uncaughtException hands every crash on to it when it is
     * non-null.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    @NotNull
    private static final ExecutorService executor;

    static {
        // One worker thread runs queued tasks in submission order, so cleanup, header writes and
        // exports never overlap.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Intrinsics.checkNotNullExpressionValue(executorService, "newSingleThreadExecutor()");
        executor = executorService;
    }

    /**
     * Sums the sizes of regular files directly inside cy_logs without descending into subfolders.
     * A missing context or folder, or any exception, yields 0, so the size check then does
     * nothing.
     */
    private final long measureLogFolderSize() {
        try {
            Context context = appContext;
            if (context == null) return 0L;

            File logDir = new File(context.getCacheDir(), "cy_logs");
            if (!logDir.exists()) return 0L;

            File[] files = logDir.listFiles();
            if (files == null) return 0L;

            long total = 0;

            for (File file : files) {
                if (file.isFile()) {
                    long length = file.length();
                    total += length;
                }
            }

            return total;
        } catch (Exception e) {
            Log.e("CyLogger", "Failed to calculate folder size", e);
            return 0L;
        }
    }

    /**
     * Deletes every regular file in cy_logs, today's included, not only old days. The appender is
     * closed first so the file it holds is released; a failed deletion is logged and skipped, and
     * only successful ones are counted.
     */
    private final void clearLogFolder() {
        try {
            FileLoggingTree tree = fileTree;
            if (tree != null) {
                tree.closeAppender();
            }

            Context context = appContext;
            if (context == null) {
                return;
            }

            File logDir = new File(context.getCacheDir(), "cy_logs");
            if (logDir.exists() && logDir.isDirectory()) {
                int deletedCount = 0;
                File[] files = logDir.listFiles();

                if (files != null){
                    for (File file : files) {
                        boolean deleted = false;
                        try {
                            if (file.isFile()){
                                deleted = file.delete();
                                if (deleted) {
                                    Log.d("CyLogger", "Deleted oversized log file: " + file.getName());
                                }
                            }
                        } catch (Exception e) {
                            Log.w("CyLogger", "Failed to delete file: " + file.getName(), e);
                            deleted = false;
                        }

                        if (deleted) {
                            deletedCount++;
                        }
                    };
                }

                Log.i("CyLogger", "Cleared " + deletedCount + " log files due to size limit");
            }
        } catch (Exception e) {
            Log.e("CyLogger", "Failed to clear log folder safely", e);
        }
    }

    private final void registerLifecycleCallbacks(Application app) {
        ActivityTracker tracker = new ActivityTracker();
        app.registerActivityLifecycleCallbacks(tracker);
    }

    /**
     * Sends a crash report through logError, so it reaches every planted tree, then flushes so the
     * appender is closed before the process ends. All exceptions here are swallowed so the crash
     * still reaches the previous handler.
     */
    private final void handleUncaught(Thread t, Throwable e) {
        if (handlingCrash) return;
        handlingCrash = true;
        try {
            String crashMsg = (((("Time: " + System.currentTimeMillis()) + "\nThread: " + t.getName()) + "\nException: " + e.getClass().getName()) + "\nMessage: " + e.getMessage()) + "\nStacktrace:\n" + ExceptionsKt.stackTraceToString(e);
            logError("uncaughtException", crashMsg);
            flush();
        } catch (Exception ignored) {
        } finally {
            handlingCrash = false;
        }
    }

    private final void scheduleCleanup(File folder) {
        executor.execute(() -> deleteOldLogs(folder));
    }

    /**
     * Makes the first line of logFile equal to header, rewriting the whole file as UTF-8. A
     * missing or empty file gets just the header and a newline; an existing logger_header: line is
     * replaced unless it already matches; any other first line is kept and the header goes above
     * it. Errors are printed, not thrown.
     */
    private final void ensureHeader(final File logFile, String header) {
        try {
            if (StringsKt.isBlank(header)) return;

            if (!logFile.exists() || logFile.length() == 0L) {
                String content = header + '\n';
                Charset charset = Charsets.UTF_8;
                FilesKt.writeText(logFile, content, charset);
                return;
            }

            Charset charset = Charsets.UTF_8;

            List<String> rawLines = FilesKt.readLines(logFile, charset);
            String firstLine = (String) CollectionsKt.firstOrNull(rawLines);
            if (firstLine != null && StringsKt.startsWith(firstLine, "logger_header:", false)) {
                if (Intrinsics.areEqual(firstLine, header)) return;
            }

            // Example: lines [logger_header:old, a, b] with header logger_header:new become
            // logger_header:new, a, b; lines [a, b] also become logger_header:new, a, b.
            List newLines = CollectionsKt.plus(
                    CollectionsKt.listOf(header),
                    (firstLine != null && StringsKt.startsWith(firstLine, "logger_header:", false))
                            ? CollectionsKt.drop(rawLines, 1)
                            : rawLines
            );
            String joined = CollectionsKt.joinToString(newLines, "\n", "", "", -1, "...", null);
            Charset charsetforFile = Charsets.UTF_8;

            FilesKt.writeText(logFile, joined, charsetforFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike ensureHeader, this only inserts the header when the content does not already start
     * with logger_header: and never replaces an existing one.
     */
    private final void prependHeader(File file, String header) {
        if (!file.exists() || StringsKt.isBlank(header)) return;
        try {
            Charset charset = Charsets.UTF_8;
            String content = FilesKt.readText(file, charset);
            if (!StringsKt.startsWith(content, "logger_header:", false)) {
                String combined = header + "\n" + content;
                Charset charsetforString = Charsets.UTF_8;
                FilesKt.writeText(file, combined, charsetforString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void writeTodayHeader() {
        try {
            Context context = appContext;
            // With a null context the parent is null and the folder path is relative to the
            // working directory.
            File logDir = new File(context != null ? context.getCacheDir() : null, "cy_logs");
            logDir.mkdirs();

            String today = dateFormat.format(new Date());
            File todayFile = new File(logDir, "log_" + today + ".log");

            String headerText = INSTANCE.buildHeader();
            if (headerText == null) {
                headerText = "";
            }

            ensureHeader(todayFile, headerText);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges recent day files into one export file; success or failure is posted to the main
     * looper, so callback methods run on the main thread.
     */
    private final void writeExportFile(final LogExportCallback callback) {
        File dir;
        try {
            Context context = appContext;
            dir = new File(context != null ? context.getCacheDir() : null, "cy_logs");
            dir.mkdirs();
        } catch (Throwable t) {
            (new Handler(Looper.getMainLooper())).post(() -> {
                notifyExportError(callback, t);
            });
            // 即使创建目录失败也继续导出
            dir = null;
        }

        try {
            Calendar calendar = Calendar.getInstance();
            String todayStr = dateFormat.format(calendar.getTime());
            // Field 5 is Calendar.DATE, so this steps the calendar back one day.
            calendar.add(5, -1);
            String yesterdayStr = dateFormat.format(calendar.getTime());
            File todayFile = new File(dir, "log_" + todayStr + ".log");
            File yestFile = new File(dir, "log_" + yesterdayStr + ".log");
            long todaySize = todayFile.exists() ? todayFile.length() : 0L;
            Collection fileList = new ArrayList();
            String rangeStr;
            // A today file of at least 5,242,880 bytes (5 MiB) is exported alone; otherwise
            // yesterday's file, if present, comes first and today's follows, and the name covers
            // both days only when yesterday's file exists.
            if (todaySize >= 5242880L) {
                rangeStr = todayStr;
                if (todayFile.exists()) {
                    fileList.add(todayFile);
                }
            } else {
                rangeStr = "_" + yesterdayStr + "_" + todayStr;
                if (yestFile.exists()) {
                    fileList.add(yestFile);
                } else {
                    rangeStr = todayStr;
                }

                if (todayFile.exists()) {
                    fileList.add(todayFile);
                }
            }

            StringBuilder builder = new StringBuilder();

            // Files are joined in list order, each followed by a newline.
            for (File file : (Iterable<File>) fileList) {
                String content = FilesKt.readText(file, Charsets.UTF_8);
                builder.append(content).append("\n");
            }

            String mergedContent = builder.toString();
            Intrinsics.checkNotNullExpressionValue(mergedContent, "StringBuilder().apply(builderAction).toString()");
            byte[] bytes = mergedContent.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            // Above 10,240,000 bytes only the tail is kept: for 12,000,000 bytes, start is
            // 1,760,000. Text up to the first newline of the tail is dropped, which also removes
            // any character split by the byte cut; with no newline the text becomes empty. A fresh
            // header line then goes in front.
            if (bytes.length > 10240000) {
                int start = bytes.length - 10240000;
                byte[] truncated = ArraysKt.copyOfRange(bytes, start, bytes.length);
                String truncatedText = new String(truncated, Charsets.UTF_8);
                truncatedText = StringsKt.substringAfter(truncatedText, "\n", "");

                String headLine = INSTANCE.buildHeader();

                bytes = (headLine + "\n" + truncatedText).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(
                        bytes,
                        "this as java.lang.String).getBytes(charset)"
                );
            }

            // Names come out as log<today>_export.log or log_<yesterday>_<today>_export.log;
            // neither matches the pattern deleteOldLogs deletes by.
            final File mergedFile = new File(dir, "log" + rangeStr + "_export.log");
            FilesKt.writeBytes(mergedFile, bytes);

            String exportHeader = INSTANCE.buildHeader();
            if (exportHeader == null) {
                exportHeader = "";
            }

            // Adds a header only when the merged text does not already begin with one, as after
            // truncation or when the first file starts with its header.
            prependHeader(mergedFile, exportHeader);

            (new Handler(Looper.getMainLooper())).post(() -> {
                notifyExportSuccess(callback, mergedFile);
            });
        } catch (Throwable t) {
            (new Handler(Looper.getMainLooper())).post(() -> {
                notifyExportFailure(callback, t);
            });
        }
    }

    /**
     * Deletes files whose names contain log_<yyyy-MM-dd>.log with a date that is neither today nor
     * yesterday; other files are left alone.
     */
    private final void deleteOldLogs(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        String today = dateFormat.format(new Date());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String yesterdayStr = dateFormat.format(yesterday.getTime());
        Set keepDates = SetsKt.setOf(today, yesterdayStr);

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                Regex regex = new Regex("log_(\\d{4}-\\d{2}-\\d{2})\\.log");
                MatchResult match = regex.find(name, 0);
                String datePart = null;
                if (match != null) {
                    List groups = match.getGroupValues();
                    if (groups == null) datePart = null;
                    else datePart = (String) groups.get(1);
                }

                if (datePart == null) continue;

                if (!keepDates.contains(datePart)) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        Log.d("LogCleanup", "Deleted old log file: " + name);
                    } else {
                        Log.w("LogCleanup", "Failed to delete log file: " + name);
                    }
                }
            }
        }
    }

    /**
     * Always prefixed with logger_header:, the marker ensureHeader and prependHeader look for.
     */
    public final String buildHeader() {
        return "logger_header:" + header;
    }

    private static final void notifyExportError(LogExportCallback callback, Throwable t) {
        callback.onError(t.getMessage());
    }

    private static final void notifyExportSuccess(LogExportCallback callback, File file) {
        callback.onSuccess(file);
    }

    private static final void notifyExportFailure(LogExportCallback callback, Throwable t) {
        callback.onError(t.getMessage());
    }

    /**
     * appContext is set before FileLoggingTree is created because the tree's field initializer
     * calls getLogFile. If getCacheDir returns null or the folder cannot be created, no tree,
     * callbacks or handler are installed. Each call plants another tree and registers another
     * tracker.
     */
    public final void init(@NotNull Application application) {
        Intrinsics.checkNotNullParameter(application, "application");

        try {
            appContext = application;

            File cacheDir = application.getCacheDir();
            if (cacheDir != null) {
                File logDir = new File(cacheDir, "cy_logs");
                // mkdirs returns false when the folder already exists, so existence is checked
                // before retrying once.
                logDir.mkdirs();

                if (!logDir.exists()) {
                    if (!logDir.mkdirs()) {
                        Log.e("CyLogger", "Failed to create log directory");
                        return;
                    }
                }

                fileTree = new FileLoggingTree();
                Logger2.root.plant(fileTree);
                registerLifecycleCallbacks(application);
                // The previous handler is captured before this one is installed, so
                // uncaughtException can forward to it.
                defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
                scheduleCleanup(logDir);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text is ignored and the old header stays. Otherwise the new header is written into
     * today's file on the executor, replacing an older header line.
     */
    public final void setHeader(@NotNull String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (text.length() > 0) {
            header = text;
            executor.execute(() -> {writeTodayHeader();});
        }
    }

    /**
     * Only closes the tree's appender, which stays referenced; the tree opens a new one through
     * rotateFile when a later append reports failure.
     */
    public final void flush() {
        FileLoggingTree tree = fileTree;
        if (tree != null) {
            tree.closeAppender();
        }
    }

    /**
     * Returns at once; the work is queued behind any pending cleanup or header task.
     */
    public final void exportLogs(@NotNull final LogExportCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        executor.execute(() -> {writeExportFile(callback);});
    }

    /**
     * Returns null before init or for an empty date; otherwise creates cy_logs and an empty
     * log_<date>.log if needed and returns it. I/O errors are rethrown unchanged through
     * sneakyThrow although the method declares none.
     */
    @Nullable
    public final File getLogFile(@NotNull String date) {
        File result = null;

        try{
            Intrinsics.checkNotNullParameter(date, "date");
            if (appContext != null) {
                if (date.length() == 0) {
                    return null;
                }

                Context context = appContext;
                File logDir = new File(context != null ? context.getCacheDir() : null, "cy_logs");
                logDir.mkdirs();
                result = new File(logDir, "log_" + date + ".log");
                if (!result.exists()) {
                    result.createNewFile();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return result;
    }

    /**
     * The previous handler runs in finally, so it gets the crash even when logging fails or a
     * crash is already being handled.
     */
    @Override
    public void uncaughtException(@NotNull Thread t, @NotNull Throwable e) {
        Intrinsics.checkNotNullParameter(t, "t");
        Intrinsics.checkNotNullParameter(e, "e");

        try {
            if (!handlingCrash) {
                handleUncaught(t, e);
            }
        } finally {
            Thread.UncaughtExceptionHandler handler = defaultHandler;
            if (handler != null) {
                handler.uncaughtException(t, e);
            }
        }
    }

    /**
     * Arguments pass through String.valueOf and are joined with ||: logWarning(tag, "timeout", 3,
     * null) sends timeout||3||null.
     */
    public static final void logWarning(String tag, Object... msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        String msgForStr = ArraysKt.joinToString(msg, "||", "", "", -1, "...", WarnArgStringifier.INSTANCE);

        Logger2.root.tag(tag).warn(msgForStr);
    }

    public static final void logVerbose(String tag, Object... msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        String msgForStr = ArraysKt.joinToString(msg, "||", "", "", -1, "...", VerboseArgStringifier.INSTANCE);

        Logger2.root.tag(tag).verbose(msgForStr);
    }

    /**
     * Same joining at error level; handleUncaught sends crash reports through here.
     */
    public static final void logError(String tag, Object... msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        String msgForStr = ArraysKt.joinToString(msg, "||", "", "", -1, "...", ErrorArgStringifier.INSTANCE);

        Logger2.root.tag(tag).error(msgForStr);
    }
    public static final void logDebug(String tag, Object... msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        String msgForStr = ArraysKt.joinToString(msg, "||", "", "", -1, "...", DebugArgStringifier.INSTANCE);

        Logger2.root.tag(tag).debug(msgForStr);
    }

    /**
     * Called by FileLoggingTree on a day change and on each rotation. 524,288,000 bytes is 500 ×
     * 1,048,576; the logged MB uses integer division, so 524,800,000 bytes shows as 500MB yet
     * still exceeds the limit and clears the folder.
     */
    public final void checkLogFolderSize() {
        try {
            long folderSize = measureLogFolderSize();
            long maxSize = 524_288_000L;

            Log.d("CyLogger", "Log folder size: " + (folderSize / 1048576L) + "MB");

            if (folderSize > maxSize) {
                Log.w("CyLogger", "Log folder exceeds 500MB (" + (folderSize / 1048576L) + "MB), clearing...");
                clearLogFolder();
            }
        } catch (Exception e) {
            Log.e("CyLogger", "Size check failed", e);
        }
    }

    // Rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
