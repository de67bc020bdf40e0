/*
 * Hosts a FileTranslateView, created in code as the whole content view, and forwards activity
 * events to it. onCreate picks the starting document: a non-empty "url" extra opens a remote file,
 * otherwise the launching intent goes to handleShareIntent. onActivityResult and onResume pass
 * results and VIP status to the view's setting window when one exists.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvabex.activity.common.BaseActivity;

import app.solmetia.FileTranslateView;

/**
 * The document translation page (FileTranslateView): opened from the main screen, with a shared
 * document, or with the URL of a document to translate.
 */
public class DocumentTranslateActivity extends BaseActivity {
    private FileTranslateView fileTranslateView;

    /**
     * Launcher for a remote document; the url becomes the extra that onCreate checks.
     */
    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, DocumentTranslateActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileTranslateView = new FileTranslateView(this);
        // The storage permission is asked for by the system dialog that follows this callback.
        fileTranslateView.setOnEventListener(new FileTranslateView.OnEventListener() {
            @Override
            public void onEvent() {
            }
        });
        setContentView(fileTranslateView);
        fileTranslateView.loadTranslationsDelayed(0);
        String url = getIntent().getStringExtra("url");
        // Every launch without a url, whether a share or a plain start, goes through
        // handleShareIntent.
        if (!TextUtils.isEmpty(url)) {
            fileTranslateView.openRemoteFile(url);
        } else {
            fileTranslateView.handleShareIntent(getIntent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3002 comes back from GlossaryActivity, opened by the setting window.
        if (requestCode == 3002 && fileTranslateView.getFileTranSettingWindow() != null) {
            // The setting window may not exist yet, hence the null check; other request codes skip
            // this refresh.
            fileTranslateView.getFileTranSettingWindow().refreshPrivateGlossary();
        }
        // Every result, including 3002, is also forwarded to the view.
        fileTranslateView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so a VIP status change made on another screen reaches an open
        // setting window.
        if (fileTranslateView.getFileTranSettingWindow() != null) {
            fileTranslateView.getFileTranSettingWindow().onVipStatusChanged();
        }
    }
}
