package com.evvabex.activity.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.evvabex.activity.AppStart;

/**
 * Test support (not a test): the reader's own package in the app's files, as the reader reads it, and
 * the page side of a WebView (Robolectric runs no page script): answers the scripts the app evaluates
 * in a page as that page would.
 */
final class ReaderSteps {
    private ReaderSteps() {
    }

    /** A small reader package under files/reader/pkg/0.0.15, marked installed. */
    static void installReaderPackage() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "reader/pkg/0.0.15");
        dir.mkdirs();
        write(new File(dir, "reader.html"), "<html><body><div id=\"reader\"></div><script src=\"halo-extractor.js\"></script></body></html>");
        write(new File(dir, "halo-extractor.js"), "window.__halo__extractor = window.__halo__extractor || {};");
        app.getSharedPreferences("reader_package", Context.MODE_PRIVATE).edit()
                .putString("installed_version", "0.0.15").commit();
    }

    private static void write(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Plays the page of {@code page} for a while: each script the app evaluates is answered, a promise
     * slot read with {@code promiseValue} settled (the value the page's promise gives), anything else
     * with null; {@code steps} looper runs.
     */
    static void answerPage(WebView page, String promiseValue, int steps) throws Exception {
        ValueCallback<String> answered = null;
        for (int i = 0; i < steps; i++) {
            AppStart.idle();
            ValueCallback<String> cb = shadowOf(page).getLastEvaluatedJavascriptCallback();
            if (cb == null || cb == answered) {
                continue;
            }
            answered = cb;
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js.startsWith("JSON.stringify(window.__halo__probe__")) {
                String slot = new JSONObject().put("status", "ok").put("value", promiseValue).toString();
                cb.onReceiveValue(JSONObject.quote(slot));
            } else {
                cb.onReceiveValue("null");
            }
        }
    }

    /**
     * Plays the reader's hidden crawler page: the load finishes, the DOM is ready, each extractor
     * call the app makes answers through the crawler's bridge with {@code answers}' value for the
     * method named in it (true when none), the page's HTML is {@code html}.
     */
    static void playCrawlerPage(WebView crawler, String html, java.util.Map<String, String> answers) throws Exception {
        ValueCallback<String> answered = null;
        String answeredJs = null;
        boolean loaded = false;
        for (int i = 0; i < 60; i++) {
            AppStart.idle();
            String url = shadowOf(crawler).getLastLoadedUrl();
            if (!loaded && url != null) {
                loaded = true;
                shadowOf(crawler).getWebViewClient().onPageFinished(crawler, url);
                continue;
            }
            String js = shadowOf(crawler).getLastEvaluatedJavascript();
            ValueCallback<String> cb = shadowOf(crawler).getLastEvaluatedJavascriptCallback();
            if (js == null || (cb == null ? js.equals(answeredJs) : cb == answered)) {
                continue;
            }
            answered = cb;
            answeredJs = js;
            java.util.regex.Matcher token = java.util.regex.Pattern.compile("onResult\\('([^']+)'").matcher(js);
            if (cb == null && token.find()) {
                String value = "true";
                for (java.util.Map.Entry<String, String> a : answers.entrySet()) {
                    if (js.contains("__halo__extractor." + a.getKey() + "(")) {
                        value = a.getValue();
                    }
                }
                Object bridge = shadowOf(crawler).getJavascriptInterface("HaloCrawler");
                java.lang.reflect.Method onResult = bridge.getClass().getDeclaredMethod("onResult", String.class, String.class);
                onResult.setAccessible(true);
                onResult.invoke(bridge, token.group(1), value);
            } else if (cb != null) {
                cb.onReceiveValue(js.contains("readyState") ? "\"complete\""
                        : js.contains("outerHTML") ? JSONObject.quote(html) : "true");
            }
        }
    }

    /** The view with {@code id} in whichever window shows it now (activities, popups), or null. */
    static View shownView(int id) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        for (Object root : (java.util.List<?>) views.get(instance)) {
            View found = ((View) root).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
