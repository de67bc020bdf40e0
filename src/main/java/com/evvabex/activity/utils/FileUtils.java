/*
 * Small file helpers. They find a file name's extension, delete a file, read a file as UTF-8 text,
 * and resolve a picked file's local path through SdkUtil.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.net.Uri;

import com.evvabex.activity.interpreter.util.SdkUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** 文件工具。 */
public final class FileUtils {

    private FileUtils() {
    }

    /** 文件名的扩展名，不含点；没有时为 ""。 */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "dir.v2/readme" gives "" while
        // "report.PDF" gives "PDF" with its case kept.
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1);
    }

    /** Deletes the file at path; a null or missing path does nothing. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Returns false both when the file is absent and when the delete itself fails.
        return file.exists() && file.delete();
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String readFileToString(File file) {
        try {
            // Reads the whole file into memory at once, so large files cost their full size in
            // memory.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** 选中文件（file 或 content uri）的本地路径。 */
    public static String getFilePath(Context context, Uri uri) {
        return SdkUtil.getSelectFilePath(context, uri);
    }
}
