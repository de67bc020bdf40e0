/*
 * Copies the embedded WebView's load progress onto the progress bar, found through the root view
 * in holder that AddShortcutWindow.onCreateView shares. Each update sets the bar to newProgress
 * before passing it on to the base class.
 */
package com.evvabex.activity.main.popwindow;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ProgressChromeClient extends WebChromeClient {
    final Ref.ObjectRef holder;


    ProgressChromeClient(Ref.ObjectRef holder) {
        super();
        this.holder = holder;
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress is reported to Tracker first, before the view is checked for null.
        Tracker.onProgressChanged(this, view, newProgress);
        Intrinsics.checkNotNullParameter(view, "view");
        ((ProgressBar) ((View) holder.element).findViewById(R.id.c_webview_progressbar)).setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
        // At 100 the bar becomes invisible but keeps its space. onOpenLink shows it again and
        // resets it to 0.
        if (newProgress >= 100) {
            ((ProgressBar) ((View) holder.element).findViewById(R.id.c_webview_progressbar)).setVisibility(View.INVISIBLE);
        }

    }
}
