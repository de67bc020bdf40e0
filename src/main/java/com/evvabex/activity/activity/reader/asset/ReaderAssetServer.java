/*
 * Serves a local web reader to a WebView from files on disk. Every request that passes intercept
 * gets a response from serve, either content or a plain-text 404, so none falls through to the
 * network. Paths that canonicalize outside packageDir are refused, and missing files are tried
 * against assetFallback. packageDir, bridgeWrapScript and assetFallback are volatile fields that
 * callers set and each request reads. Until packageDir is set, every intercepted request gets
 * "package not ready".
 */
package com.evvabex.activity.activity.reader.asset;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.evvabex.activity.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import kotlin.io.FilesKt;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.ranges.IntRange;

/**
 * WebView 请求拦截：命中 `halo-reader.local` host 的 GET 请求时，
 * 把请求路径映射到 packageDir 中的文件；文件不存在时尝试 assetFallback。
 * HTML 响应会在 head 中注入 bridgeWrapScript。
 */
public final class ReaderAssetServer {
    private static final String TAG = "ReaderAssetServer";

    public static final String HALO_HOST = "halo-reader.local";

    public static final String HALO_BASE_URL = "https://" + HALO_HOST;

    public static final String ENTRY_URL = HALO_BASE_URL + "/reader.html";

    private static final String ENTRY_HTML_PRIMARY = "reader.html";
    private static final String ENTRY_HTML_FALLBACK = "index.html";

    public static final Companion Companion = new Companion(null);

    /**
     * Volatile so a value set on one thread is seen by the thread running intercept; serve and the
     * helpers read each field once into a local.
     */
    private volatile String bridgeWrapScript;
    private volatile File packageDir;
    private volatile Function1 assetFallback;

    /**
     * Every response, including 404s, carries CORS headers allowing any origin and any header,
     * with GET as the allowed method.
     */
    private final WebResourceResponse buildResponse(String mime, String encoding, int status, String reason, InputStream body) {
        Map map = MapsKt.mapOf(TuplesKt.to("Access-Control-Allow-Origin", "*"), TuplesKt.to("Access-Control-Allow-Headers", "*"), TuplesKt.to("Access-Control-Allow-Methods", "GET"));
        return new WebResourceResponse(mime, encoding, status, reason, map, body);
    }

    private final String encodingFor(String mime) {
        if (!StringsKt.startsWith(mime, "text/", false) && !StringsKt.endsWith(mime, "javascript", false) &&
                !StringsKt.endsWith(mime, "json", false) && !StringsKt.endsWith(mime, "xml", false)) {
            return null;
        }
        return "utf-8";
    }

    /**
     * Errors are returned as a real 404 response instead of null, so the WebView uses this body
     * rather than loading the URL itself.
     */
    private final WebResourceResponse error404(String msg) {
        byte[] bytes = msg.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return buildResponse("text/plain", "utf-8", 404, "Not Found", new ByteArrayInputStream(bytes));
    }

    private final String guessMime(String path) {
        String mimeTypeFromExtension;
        // The extension is whatever follows the last dot, lowercased with Locale.US so matching
        // does not depend on the device locale. "Font.WOFF2" gives "woff2", and a name with no dot
        // gives an empty extension.
        String extension = StringsKt.substringAfterLast(path, '.', "");
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String lowerExtension = extension.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerExtension, "toLowerCase(...)");
        switch (lowerExtension) {
            case "css":
                return "text/css";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "otf":
                return "font/otf";
            case "svg":
                return "image/svg+xml";
            case "wasm":
                return "application/wasm";
            case "html":
                return "text/html";
            case "json":
            case "map":
                return "application/json";
            case "mjs":
            case "js":
                return "application/javascript";
            case "htm":
                return "text/html";
            default:
                // Unlisted extensions go to the platform MimeTypeMap, with
                // application/octet-stream when it has no entry.
                mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExtension);
                return mimeTypeFromExtension != null ? mimeTypeFromExtension : "application/octet-stream";
        }
    }

    private final String injectIntoHead(String html, String script) {
        int end;
        // Finds the first opening head tag, ignoring case and allowing attributes. The \b keeps it
        // from matching tags such as header.
        MatchResult matchResult = new Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(html, 0);
        if (matchResult != null) {
            IntRange range = matchResult.getRange();
            if (range != null) {
                // The insert point is just past the tag's '>'. In "<html><HEAD lang=x>…" the match
                // spans indices 6..18, so end is 19.
                end = range.getLast() + 1;
                // Every "</" in the script becomes "<\/", so a sequence such as "</script>" inside
                // it cannot close the inline script element early.
                String scriptTag = "<script>" + StringsKt.replace(script, "</", "<\\/", false) + "</script>";
                String before = html.substring(0, end);
                Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
                String after = html.substring(end);
                Intrinsics.checkNotNullExpressionValue(after, "substring(...)");
                return before + scriptTag + after;
            }
        }
        // Without a head tag, the script is prepended at index 0, ahead of the whole document.
        end = 0;
        String scriptTag = "<script>" + StringsKt.replace(script, "</", "<\\/", false) + "</script>";
        String before = html.substring(0, end);
        Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
        String after = html.substring(end);
        Intrinsics.checkNotNullExpressionValue(after, "substring(...)");
        return before + scriptTag + after;
    }

    /**
     * Falls back to index.html without checking that it exists. serve's exists check then sends a
     * missing entry on to assetFallback.
     */
    private final File resolveEntryFile(File packageDir) {
        File primary = new File(packageDir, ENTRY_HTML_PRIMARY);
        if (primary.exists() && primary.isFile()) {
            return primary;
        }
        return new File(packageDir, ENTRY_HTML_FALLBACK);
    }

    private final WebResourceResponse serve(Uri uri) {
        String trimmedPath;
        File targetFile;
        String relativePath;
        File packageDir = this.packageDir;
        if (packageDir == null) {
            Logger.e(TAG, "intercept missing packageDir");
            return error404("package not ready");
        }
        String path = uri.getPath();
        if (path != null) {
            trimmedPath = StringsKt.trimStart(path, '/');
        } else {
            trimmedPath = null;
        }
        if (trimmedPath == null) {
            trimmedPath = "";
        }
        // An empty path, such as "/" after trimming, maps to reader.html, which the .html branch
        // below resolves.
        if (trimmedPath.length() == 0) {
            relativePath = ENTRY_HTML_PRIMARY;
        } else {
            relativePath = trimmedPath;
        }
        // Any path ending in .html, ignoring case, is answered with the entry file, so
        // "/ch/2.html" and "/reader.html" serve the same document.
        if (StringsKt.endsWith(relativePath, ".html", true)) {
            targetFile = resolveEntryFile(packageDir);
        } else {
            targetFile = new File(packageDir, relativePath);
        }
        String canonicalPath;
        try {
            // Canonical paths resolve ".", ".." and symbolic links before the containment
            // comparison.
            canonicalPath = packageDir.getCanonicalPath();
        } catch (Exception e) {
            return error404("invalid package dir");
        }
        String targetPath;
        try {
            targetPath = targetFile.getCanonicalPath();
        } catch (Exception e) {
            return error404("invalid path: " + relativePath);
        }
        // The separator suffix keeps a sibling such as /data/pkg-old from passing a prefix test
        // for /data/pkg. A request for ../other/x.css canonicalizes to /data/other/x.css and is
        // refused.
        Intrinsics.checkNotNull(targetPath);
        // 防止目录遍历：解析后的路径必须位于 packageDir 之内
        if (!StringsKt.startsWith(targetPath, canonicalPath + File.separator, false) && !Intrinsics.areEqual(targetPath, canonicalPath)) {
            Logger.e(TAG, "intercept denied (traversal) path=" + relativePath);
            return error404("forbidden: " + relativePath);
        } else if (targetFile.exists() && targetFile.isFile()) {
            // The MIME type comes from the resolved file's name, so an entry that resolved to
            // index.html is still handled as HTML.
            String mime = guessMime(targetFile.getName());
            if (Intrinsics.areEqual(mime, "text/html")) {
                return serveHtmlWithHeadInject(targetFile);
            }
            try {
                // The stream is passed as the body without being read here, so non-HTML files are
                // not buffered in memory.
                return buildResponse(mime, encodingFor(mime), 200, "OK", new FileInputStream(targetFile));
            } catch (Exception e) {
                Logger.e(TAG, "intercept open err=" + e.getMessage() + " path=" + relativePath);
                return error404("open failed: " + relativePath);
            }
        } else {
            // The fallback also receives .html paths when the entry file is missing, and HTML it
            // returns is not head-injected.
            WebResourceResponse fallback = serveFromAssetFallback(relativePath);
            if (fallback != null) {
                return fallback;
            }
            Logger.d(TAG, "intercept missing path=" + relativePath);
            return error404("not found: " + relativePath);
        }
    }

    /**
     * Returns null when no fallback is set, when it throws, or when it returns null, and serve
     * treats all three as a miss. The fallback gets the relative path, such as "fonts/a.woff2",
     * and the MIME type is guessed from that path.
     */
    private final WebResourceResponse serveFromAssetFallback(String relativePath) {
        Function1 fallback = this.assetFallback;
        if (fallback == null) {
            return null;
        }
        InputStream body;
        try {
            body = (InputStream) fallback.invoke(relativePath);
        } catch (Exception e) {
            Logger.e(TAG, "assetFallback err=" + e.getMessage() + " path=" + relativePath);
            return null;
        }
        if (body == null) {
            return null;
        }
        String mime = guessMime(relativePath);
        Logger.d(TAG, "assetFallback hit path=" + relativePath + " mime=" + mime);
        return buildResponse(mime, encodingFor(mime), 200, "OK", body);
    }

    /**
     * Reads the whole file as UTF-8 into memory so the script can be spliced in. A null or blank
     * bridge serves the file unchanged, and any read failure becomes a 404.
     */
    private final WebResourceResponse serveHtmlWithHeadInject(File targetFile) {
        try {
            String html = FilesKt.readText(targetFile, Charsets.UTF_8);
            String bridge = this.bridgeWrapScript;
            if (bridge != null && !StringsKt.isBlank(bridge)) {
                html = injectIntoHead(html, bridge);
                Logger.d(TAG, "html head-injected bridge=" + bridge.length());
            }
            byte[] bytes = html.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return buildResponse("text/html", "utf-8", 200, "OK", new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            Logger.e(TAG, "serveHtmlWithHeadInject err=" + e.getMessage());
            return error404("html open failed");
        }
    }

    public final Function1 getAssetFallback() {
        return this.assetFallback;
    }

    public final String getBridgeWrapScript() {
        return this.bridgeWrapScript;
    }

    public final File getPackageDir() {
        return this.packageDir;
    }

    /**
     * Returning null leaves the request to the WebView's normal loading; a null request or URL,
     * another host, or a non-GET method all return null. The host match ignores case, and a
     * request with no method is treated as GET.
     */
    public final WebResourceResponse intercept(WebResourceRequest request) {
        if (request == null) {
            return null;
        }
        Uri uri = request.getUrl();
        if (uri == null) {
            return null;
        }
        if (!StringsKt.equals(uri.getHost(), HALO_HOST, true)) {
            return null;
        }
        String method = request.getMethod();
        if (method != null && !StringsKt.equals(method, "GET", true)) {
            return null;
        }
        return serve(uri);
    }

    public final void setAssetFallback(Function1 assetFallback) {
        this.assetFallback = assetFallback;
    }

    public final void setBridgeWrapScript(String bridgeWrapScript) {
        this.bridgeWrapScript = bridgeWrapScript;
    }

    /**
     * Takes effect on the next request; nothing here checks that the directory exists.
     */
    public final void setPackageDir(File packageDir) {
        this.packageDir = packageDir;
    }

    /**
     * Holds no members; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
