/*
 * Drives the page side of Robolectric WebViews and reads the Compose UI shown in every window, for
 * the reader tests. answerPage and playCrawlerPage loop over the main looper. They watch the
 * shadow's last evaluated script, last callback and last loaded URL, and answer each new one once.
 * They keep no state between calls, so every call starts fresh. shownView and composeNodes read
 * WindowManagerGlobal's window list by reflection, so popups are seen as well as activities. The
 * other Compose helpers filter those nodes by text, click action or toggle state, and tap invokes
 * a node's click action and then idles.
 */
package com.evvabex.activity.reader;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.state.ToggleableState;
import androidx.compose.ui.text.AnnotatedString;

import org.json.JSONObject;

import com.evvabex.activity.AppStart;

/**
 * Test support (not a test): the page side of a WebView (Robolectric runs no page script): answers the
 * scripts the app evaluates in a page as that page would.
 */
final class ReaderSteps {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private ReaderSteps() {
    }

    /**
     * Plays the page of {@code page} for a while: each script the app evaluates is answered, a promise
     * slot read with {@code promiseValue} settled (the value the page's promise gives), anything else
     * with null; {@code steps} looper runs.
     */
    static void answerPage(WebView page, String promiseValue, int steps) throws Exception {
        // The shadow keeps reporting the latest callback until another script runs, so without
        // this marker the same callback would be answered on every step.
        ValueCallback<String> answered = null;
        for (int i = 0; i < steps; i++) {
            // Idling first lets work the app has posted evaluate its scripts before the shadow is
            // read; a step with nothing new still counts, so steps bounds looper runs, not
            // answers.
            AppStart.idle();
            ValueCallback<String> cb = shadowOf(page).getLastEvaluatedJavascriptCallback();
            if (cb == null || cb == answered) {
                continue;
            }
            answered = cb;
            String js = shadowOf(page).getLastEvaluatedJavascript();
            // Only scripts that read the probe slot get a settled slot; every other script,
            // including the one that starts the promise, gets null.
            if (js.startsWith("JSON.stringify(window.__halo__probe__")) {
                // The page's JSON.stringify result reaches the callback JSON-encoded once more, so
                // the slot is quoted: with promiseValue x the callback gets the quoted text of
                // {"status":"ok","value":"x"}.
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
        // Uses two markers: scripts with a callback are deduplicated by callback, and scripts
        // without one, which answer through the bridge, by their text.
        ValueCallback<String> answered = null;
        String answeredJs = null;
        boolean loaded = false;
        // Runs a fixed 60 steps; unlike answerPage, the caller does not pick the count.
        for (int i = 0; i < 60; i++) {
            AppStart.idle();
            String url = shadowOf(crawler).getLastLoadedUrl();
            // Only the first loaded URL seen is finished, and that step does nothing else; later
            // loads are never finished.
            if (!loaded && url != null) {
                loaded = true;
                shadowOf(crawler).getWebViewClient().onPageFinished(crawler, url);
                continue;
            }
            String js = shadowOf(crawler).getLastEvaluatedJavascript();
            ValueCallback<String> cb = shadowOf(crawler).getLastEvaluatedJavascriptCallback();
            // A script without a callback is new only if its text differs from the last one
            // answered, and one with a callback only if the callback is new, so a repeated
            // identical bridge script is answered once.
            if (js == null || (cb == null ? js.equals(answeredJs) : cb == answered)) {
                continue;
            }
            answered = cb;
            answeredJs = js;
            // The task token is the first single-quoted argument after onResult(, so a script
            // holding onResult('t9', yields t9.
            java.util.regex.Matcher token = java.util.regex.Pattern.compile("onResult\\('([^']+)'").matcher(js);
            if (cb == null && token.find()) {
                String value = "true";
                // Every key whose extractor call appears in the script is checked; if several
                // match, the one iterated last wins, as the map's order decides.
                for (java.util.Map.Entry<String, String> a : answers.entrySet()) {
                    if (js.contains("__halo__extractor." + a.getKey() + "(")) {
                        value = a.getValue();
                    }
                }
                Object bridge = shadowOf(crawler).getJavascriptInterface("HaloCrawler");
                // onResult is looked up on the bridge's own class and made accessible, so the
                // bridge's type need not be visible from this package.
                java.lang.reflect.Method onResult = bridge.getClass().getDeclaredMethod("onResult", String.class, String.class);
                onResult.setAccessible(true);
                onResult.invoke(bridge, token.group(1), value);
            } else if (cb != null) {
                // readyState is tested before outerHTML: it gets the JSON string complete,
                // outerHTML gets html as a JSON string, and anything else gets true.
                cb.onReceiveValue(js.contains("readyState") ? "\"complete\""
                        : js.contains("outerHTML") ? JSONObject.quote(html) : "true");
            }
        }
    }

    /** The view with {@code id} in whichever window shows it now (activities, popups), or null. */
    static View shownView(int id) throws Exception {
        // WindowManagerGlobal is hidden API, and its mViews field holds the root of every attached
        // window, popup windows included, so it is reached by reflection.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        for (Object root : (java.util.List<?>) views.get(instance)) {
            View found = ((View) root).findViewById(id);
            // isShown passes over a match inside a hidden subtree; the first shown match in mViews
            // order is returned.
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** The Compose nodes (merged) of every window shown now. */
    static java.util.List<SemanticsNode> composeNodes() throws Exception {
        java.util.List<SemanticsNode> out = new java.util.ArrayList<>();
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // Walks a copy of mViews, so a window added or removed while Compose roots are measured
        // does not disturb the loop.
        for (Object root : new java.util.ArrayList<>((java.util.List<?>) views.get(instance))) {
            collectCompose((View) root, out);
        }
        return out;
    }

    private static void collectCompose(View v, java.util.List<SemanticsNode> out) {
        // A Compose root is not searched further as views, since its semantics tree already covers
        // its content.
        if (v instanceof RootForTest) {
            ((RootForTest) v).measureAndLayoutForTest();
            // Merged nodes are requested, so the texts of a button's children show on the button's
            // own node.
            out.addAll(SemanticsOwnerKt.getAllSemanticsNodes(((RootForTest) v).getSemanticsOwner(), true, true));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectCompose(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The texts of a Compose node, joined. */
    static String composeText(SemanticsNode node) {
        // A node without a Text property yields null and so an empty string, which
        // composeIconButtons uses to pick icon buttons.
        java.util.List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        StringBuilder b = new StringBuilder();
        if (texts != null) {
            for (AnnotatedString t : texts) {
                b.append(t.getText());
            }
        }
        return b.toString();
    }

    /** The shown Compose node whose text contains {@code text}, or null. */
    static SemanticsNode composeNode(String text) throws Exception {
        for (SemanticsNode node : composeNodes()) {
            // The first match in window and tree order wins, so a merged parent can match before
            // its child.
            if (composeText(node).contains(text)) {
                return node;
            }
        }
        return null;
    }

    /** The shown tappable Compose nodes that carry no text (icon buttons), in order. */
    static java.util.List<SemanticsNode> composeIconButtons() throws Exception {
        java.util.List<SemanticsNode> out = new java.util.ArrayList<>();
        for (SemanticsNode node : composeNodes()) {
            // Only the Text property is read, so a clickable node labelled by a content
            // description alone also counts as an icon button.
            if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && composeText(node).isEmpty()) {
                out.add(node);
            }
        }
        return out;
    }

    /** The shown Compose switches, in order. */
    static java.util.List<SemanticsNode> composeSwitches() throws Exception {
        java.util.List<SemanticsNode> out = new java.util.ArrayList<>();
        for (SemanticsNode node : composeNodes()) {
            if (node.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState())) {
                out.add(node);
            }
        }
        return out;
    }

    static boolean isOn(SemanticsNode node) {
        // Only On counts; Off and Indeterminate both give false.
        return node.getConfig().get(SemanticsProperties.INSTANCE.getToggleableState()) == ToggleableState.On;
    }

    /** Taps a Compose node as its click action does. */
    static void tap(SemanticsNode node) {
        // The node must carry a click action. It is invoked directly with no touch event, and the
        // idle afterwards lets recomposition and posted work finish before the caller reads state.
        AccessibilityAction<kotlin.jvm.functions.Function0<Boolean>> click =
                node.getConfig().get(SemanticsActions.INSTANCE.getOnClick());
        click.getAction().invoke();
        AppStart.idle();
    }

    /** The reader page of {@code reader} (the WebView carrying the reader's bridge). */
    static WebView readerPage(android.app.Activity reader) {
        ViewGroup content = reader.findViewById(android.R.id.content);
        // Scans from the last child to the first, so the last-added child holding a WebView with
        // that interface wins; a WebView without it is passed over.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            // find returns only the first WebView in each child's subtree, so a later
            // bridge-bearing WebView in the same child is missed.
            WebView page = find(content.getChildAt(i), WebView.class);
            if (page != null && shadowOf(page).getJavascriptInterface("__XyAppNative__") != null) {
                return page;
            }
        }
        return null;
    }

    /**
     * Searches depth-first in pre-order: the root itself first, then its children from left to
     * right, returning the first match or null.
     */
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
