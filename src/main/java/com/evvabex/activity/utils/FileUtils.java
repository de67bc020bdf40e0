package com.evvabex.activity.utils;

/** 文件工具。 */
public class FileUtils {

    /** 文件名的扩展名，不含点；没有时为 ""。 */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1);
    }
}
