/*
 * Maps an archive URL to the absolute path of a locally stored index.html, or to "" when the page
 * should not or cannot be served from disk. OfflinePages supplies the owner and folder slugs and
 * the archive directory. The query string is parsed separately, so that a view_full_work=true
 * parameter bypasses the local copy.
 */
package com.evvabex.activity.utils;

import android.content.Context;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WebArchiveResolver {

    private final Context context;

    public WebArchiveResolver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        this.context = context;
    }


    private String resolveBaseDir(String ownerSlug, String folderSlug) {
        return OfflinePages.INSTANCE.getArchivePath(context, ownerSlug, folderSlug);
    }

    private Map parseQuery(String url) {
        Map result = new HashMap();

        try {
            // Get requested url query string, then split parameters into a list
            String query = url.substring(StringsKt.indexOf(url, "?", 0, false) + 1);

            Intrinsics.checkNotNullExpressionValue(query, "substring(...)");

            List<String> pairs = StringsKt.split(query, new String[]{"&"}, false, 0);

            for (String pair : pairs) {
                int separator = StringsKt.indexOf(pair, "=", 0, false);
                // Pairs with no '=' or with an empty key are skipped. Only the first '=' splits a
                // pair, so "k=a=b" gives key k and value "a=b". Values are not decoded, and a
                // repeated key keeps its last value.
                if (separator > 0) {
                    String key = pair.substring(0, separator);
                    Intrinsics.checkNotNullExpressionValue(key, "substring(...)");
                    String value = pair.substring(separator + 1);
                    Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                    result.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public final String resolveArchiveIndex(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Pair slugs = OfflinePages.INSTANCE.parseArchiveUrl(url);

        String ownerSlug = (String) slugs.component1();
        String folderSlug = (String) slugs.component2();
        Map params = parseQuery(url);
        // Only the exact lowercase value "true" returns "" so the page is not served from disk.
        if (params.get("view_full_work") != null && StringsKt.equals((String) params.get("view_full_work"), "true", false)) {
            return "";
        } else if (!Intrinsics.areEqual(ownerSlug, "")) {
            String baseDir = resolveBaseDir(ownerSlug, folderSlug);
            // With no folder slug, the first entry of the owner directory is used instead.
            // File.listFiles returns entries in no guaranteed order.
            if (Intrinsics.areEqual(folderSlug, "")) {
                File dir = new File(baseDir);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null && files.length != 0) {
                        baseDir = files[0].getAbsolutePath();

                        Intrinsics.checkNotNullExpressionValue(baseDir, "getAbsolutePath(...)");
                    }
                }


            }

            File indexFile = new File(baseDir, "index.html");
            if (!indexFile.exists()) {
                String msg = "LoadWebArchive" + ownerSlug + "/" + folderSlug + " index.html 不存在";

                Logger.d(msg);
                return "";
            } else {
                String msg = "LoadWebArchive" + ownerSlug + "/" + folderSlug + " index.html 存在";

                Logger.d(msg);
                String absolutePath = indexFile.getAbsolutePath();

                Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                return absolutePath;
            }
        } else {
            return "";
        }
    }
}
