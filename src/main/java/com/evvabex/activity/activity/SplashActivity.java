/*
 * Decides the first screen. When AppInitializer.privacyProtocol is empty, openNext waits for the
 * PrivacyProtocolPopup callback; otherwise it runs at once. openNext then picks the guide or the
 * main activity from the "firstLaunch" preference and finishes the splash, so Back cannot return
 * to it.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.utils.PreferenceHelper;

import app.core.AppInitializer;
import popup.PrivacyProtocolPopup;

/**
 * The launcher. On the first run it asks for the privacy consent (declining closes the app), then
 * opens the first-run guide, or the main screen once the guide has been seen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (TextUtils.isEmpty(AppInitializer.privacyProtocol)) {
            View root = findViewById(android.R.id.content);
            new PrivacyProtocolPopup(this, root, () -> {
                // The consent is reloaded from preferences into the static field, so later checks
                // in this process see it set.
                AppInitializer.privacyProtocol = (String) PreferenceHelper.get(this, "privacy_protocol", "");
                openNext();
            });
        } else {
            openNext();
        }
    }

    private void openNext() {
        // An empty or missing "firstLaunch" value opens the guide; any non-empty value goes
        // straight to MainActivity.
        boolean firstRun = TextUtils.isEmpty((String) PreferenceHelper.get(this, "firstLaunch", ""));
        startActivity(new Intent(this, firstRun ? BeginGuideActivity.class : MainActivity.class));
        finish();
    }
}
