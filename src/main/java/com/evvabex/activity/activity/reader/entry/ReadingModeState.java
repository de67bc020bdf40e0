/*
 * Keeps the latest reading-mode result for each WebView and notifies registered listeners whenever
 * update stores a new one. All state is static and guarded by a single lock object. The cache
 * holds its WebView keys weakly, so an entry can disappear once its WebView is otherwise
 * unreachable, and current then returns null.
 */
package com.evvabex.activity.activity.reader.entry;

import android.webkit.WebView;

import com.evvabex.activity.activity.reader.data.ReadingModeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public final class ReadingModeState {

    public static final ReadingModeState INSTANCE = new ReadingModeState();

    private static final WeakHashMap<WebView, ReadingModeResult> cache = new WeakHashMap<>();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final Object lock = new Object();

    private ReadingModeState() {}

    public final void update(WebView webView, ReadingModeResult result) {
        List<Listener> snapshot;
        synchronized (lock) {
            cache.put(webView, result);
            // The listener list is copied inside the lock so callbacks run outside it, and a
            // listener may add or remove listeners during notification without disturbing the
            // loop.
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener listener : snapshot) {
            // Any Throwable from a listener is swallowed, so one failing listener neither skips
            // the rest nor reaches the caller of update.
            try {
                listener.onChanged(webView, result);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void clear(WebView webView) {
        synchronized (lock) {
            cache.remove(webView);
        }
    }

    public final ReadingModeResult current(WebView webView) {
        if (webView == null) return null;
        synchronized (lock) {
            return cache.get(webView);
        }
    }

    public final void addListener(Listener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public final void removeListener(Listener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public interface Listener {
        void onChanged(WebView webView, ReadingModeResult result);
    }
}
