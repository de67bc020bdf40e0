/*
 * Helpers the voice tests share. idle delegates to AppStart.idle, and waitFor alternates
 * main-looper time with real sleeps so both the UI and the background threads make progress. touch
 * sends a single motion event, lastLine searches StandInServer's log, and texts collects every
 * TextView's text under a view, depth first.
 */
package com.evvabex.activity.voice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvabex.activity.AppStart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Test support (not a test): a user's touches, waiting for what shows, and reading it. */
final class VoiceUi {
    private VoiceUi() {
    }

    /**
     * A test's check, called after each idle step. Lambdas over views read from the test thread.
     */
    interface Condition {
        boolean holds();
    }

    static void idle() {
        AppStart.idle();
    }

    /** Runs the main looper (and the real time the recorder, websocket and HTTP threads need) until the condition holds. */
    static void waitFor(Condition condition) throws InterruptedException {
        // Runs at most 300 rounds, each advancing the looper 50 ms and then sleeping 50 ms of real
        // time, so about 15 s of sleep plus 15 s of looper time before giving up. The condition is
        // checked after idling, so even one that already holds costs one idle step.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure message carries the whole StandInServer log, to show how far the exchange
        // got.
        throw new AssertionError("timed out; the stand-in saw " + StandInServer.log);
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at the view's centre in its own coordinates, with
        // no meta state. The view must be laid out, or its width and height are zero and the touch
        // lands at its corner.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The last line of the stand-in's log that contains the part ("" if none). */
    static String lastLine(String part) {
        // Keeps overwriting, so the latest matching line wins. An empty string means no line
        // matched, and the callers' contains checks then fail.
        String found = "";
        for (String line : StandInServer.log) {
            if (line.contains(part)) {
                found = line;
            }
        }
        return found;
    }

    /** The texts of every TextView under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Pre-order: a TextView's own text comes before its children's, and children are visited in
     * index order.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
