/*
 * Entry screen that forwards straight to MainActivity with the boolean extra "file" set to true.
 * It then finishes, so Back from MainActivity does not return here; meanwhile it shows the splash
 * layout with no window background.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.main.MainActivity;

public final class FileTranslateActivity extends BaseActivity {
    public static final int $stable = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_splash);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("file", true);
        startActivity(intent);
        finish();
    }
}
