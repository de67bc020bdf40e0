/*
 * Shows the splash layout, starts MainActivity with the boolean extra "portal" set to true, and
 * finishes at once, so it does not stay in the back stack.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.main.MainActivity;

public class PortalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the window background before the layout is set, so only the splash layout is
        // drawn.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_splash);
        Intent intent = new Intent(PortalActivity.this, MainActivity.class);
        intent.putExtra("portal", true);
        startActivity(intent);
        finish();
    }

}
