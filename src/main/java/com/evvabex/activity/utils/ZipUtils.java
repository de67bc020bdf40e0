/*
 * Reads zip archives from content URIs or plain files, always one entry at a time through
 * ZipInputStream. The two URI checks walk every entry and turn read failures into an ordinary
 * answer instead of an exception. unzip writes each entry under a target folder and reports any
 * failure as false.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/** 漫画压缩包（zip/cbz）检查。 */
public class ZipUtils {

    /** 压缩包里有加密的条目时为 true；读不了的文件按未加密处理。 */
    public static boolean isPasswordProtected(Uri uri, Context context) {
        // The loop reads every entry header in turn. Only a ZipException whose message contains
        // "encrypted" reports true. Any other failure reports false, including a URI that cannot
        // be opened.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            while (zip.getNextEntry() != null) {
                zip.closeEntry();
            }
            return false;
        } catch (ZipException e) {
            // String.valueOf turns a null message into "null", which reports false.
            return String.valueOf(e.getMessage()).contains("encrypted");
        } catch (Exception e) {
            return false;
        }
    }

    /** 压缩包里图片文件的个数。 */
    public static int countImageEntries(Context context, Uri uri) {
        // The count covers only the entries read before a failure. A corrupt archive ends the loop
        // in the catch and returns the partial count, so 0 can also mean an unreadable file.
        int count = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Lower-casing with Locale.ROOT lets "PAGE.JPG" match ".jpg" under any device
                // locale. Directories are skipped even when their name ends in an image suffix.
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (!entry.isDirectory() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp"))) {
                    count++;
                }
                zip.closeEntry();
            }
        } catch (Exception e) {
            // 读到哪里算到哪里
        }
        return count;
    }

    /** Unpacks every entry of the zip file into the folder; false when the file cannot be read. */
    public static boolean unzip(File zipFile, File targetDir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                // Both paths are canonical, so ".." segments are resolved before the check.
                // Example: with root /data/book, the entry "../x.png" becomes /data/x.png and
                // "../book2/a.png" becomes /data/book2/a.png. Neither path equals the root or
                // starts with "/data/book/", so the ZipException ends the whole unzip, which
                // returns false. Entries written earlier stay on disk.
                String root = targetDir.getCanonicalPath();
                String path = out.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new ZipException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Creates the folders an entry needs when no directory entry came first; for a
                    // top-level entry this is targetDir itself.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ((n = zip.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
