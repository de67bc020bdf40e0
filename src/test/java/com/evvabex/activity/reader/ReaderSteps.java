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
