/*
 * Handles HistoryAdapter events for the add-shortcut window's list. A toggle adds or removes the
 * row's site through PortalShortcutManager and then notifies the window's listener. An open-link
 * request shows the embedded WebView panel, resets its progress bar and loads the link. Views are
 * reached through AddShortcutWindow.getRootView and each lookup is null-checked, so a call made
 * before onCreateView changes nothing on screen.
 */
package com.evvabex.activity.main.popwindow;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyHistory;
import com.evvabex.activity.utils.PortalShortcutManager;

import app.adapter2.HistoryAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class ShortcutItemCallback implements HistoryAdapter.HistoryListener {
    final AddShortcutWindow window;

    ShortcutItemCallback(AddShortcutWindow window) {
        this.window = window;
    }

    @Override
    public void onItemToggled(MyHistory history, Boolean isShortcut) {
        // isShortcut is unboxed into saveItem's boolean parameter, so a null value throws
        // NullPointerException.
        saveItem(history, isShortcut);
    }

    @Override
    public void onOpenLink(String link) {
        Intrinsics.checkNotNullParameter(link, "link");
        View rootView = AddShortcutWindow.getRootView(window);
        if (rootView != null) {
            ConstraintLayout webviewLayout = (ConstraintLayout) rootView.findViewById(R.id.webview_layout);
            if (webviewLayout != null) {
                webviewLayout.setVisibility(View.VISIBLE);
            }
        }

        View rootView1 = AddShortcutWindow.getRootView(window);
        if (rootView1 != null) {
            // The bar is shown and set to 0 before the page loads, because ProgressChromeClient
            // leaves it invisible at 100 after the previous page.
            ProgressBar progressBar = (ProgressBar) rootView1.findViewById(R.id.c_webview_progressbar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        View rootView2 = AddShortcutWindow.getRootView(window);
        if (rootView2 != null) {
            ProgressBar progressBar = (ProgressBar) rootView2.findViewById(R.id.c_webview_progressbar);
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
        }

        View rootView3 = AddShortcutWindow.getRootView(window);
        if (rootView3 != null) {
            WebView webView = (WebView) rootView3.findViewById(R.id.c_webview);
            if (webView != null) {
                Tracker.loadUrl(webView, link);
            }
        }

        View rootView4 = AddShortcutWindow.getRootView(window);
        if (rootView4 != null) {
            TextView urlText = (TextView) rootView4.findViewById(R.id.webview_url_tv);
            if (urlText != null) {
                // The panel's address line shows the link as it was passed in.
                urlText.setText(link);
            }
        }
    }

    /**
     * A true save adds the row as a shortcut and a false one removes it, and the listener is
     * notified either way. Rows whose content type is "s" are added with addShortcut, 1 and
     * "selected"; any other type uses addShortcutDefaultIcon with "history". The link and the zh
     * title, and the icon URL when adding, must be non-null or the checks throw.
     */
    public void saveItem(MyHistory item, boolean save) {
        String title;
        Intrinsics.checkNotNullParameter(item, "item");
        if (save) {
            if (TextUtils.equals(item.getContent_type(), "s")) {
                PortalShortcutManager manager = PortalShortcutManager.Companion.getInstance();
                String link = item.getLink();
                Intrinsics.checkNotNullExpressionValue(link, "getLink(...)");
                title = item.getTitle().getZh();
                Intrinsics.checkNotNullExpressionValue(title, "getZh(...)");
                String iconUrl = item.getIconUrl();
                Intrinsics.checkNotNullExpressionValue(iconUrl, "getIconUrl(...)");
                manager.addShortcut(link, title, iconUrl, 1, "selected");

            } else {
                PortalShortcutManager manager = PortalShortcutManager.Companion.getInstance();
                String link = item.getLink();
                Intrinsics.checkNotNullExpressionValue(link, "getLink(...)");
                title = item.getTitle().getZh();
                Intrinsics.checkNotNullExpressionValue(title, "getZh(...)");
                String iconUrl = item.getIconUrl();
                Intrinsics.checkNotNullExpressionValue(iconUrl, "getIconUrl(...)");
                manager.addShortcutDefaultIcon(link, title, iconUrl, "history");

            }

        } else {
            PortalShortcutManager manager = PortalShortcutManager.Companion.getInstance();
            String link = item.getLink();
            Intrinsics.checkNotNullExpressionValue(link, "getLink(...)");
            title = item.getTitle().getZh();
            Intrinsics.checkNotNullExpressionValue(title, "getZh(...)");
            // Removal matches on the link and the zh title together, the same pair that the add
            // calls store.
            manager.removeShortcutByUrlAndName(link, title);
        }

        AddShortcutWindow.OnShortcutChangedListener listener = AddShortcutWindow.getListener(window);
        if (listener != null) {
            listener.onShortcutChanged();
        }
    }
}
