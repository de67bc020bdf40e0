/*
 * Shows a fixed layout whose toolbar back button closes the screen, with no other state or
 * behavior.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

public final class WatchWorldActivity extends BaseActivity {

	private void initView() {
		StatusBarUtil.setDefaultStatusBar(this);

		// The layout must be set before findViewById below, or the toolbar lookup finds nothing.
		setContentView(R.layout.activity_watch_world);

		CommonToolbar commonToolbar = findViewById(R.id.title_bar);
		commonToolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
			@Override
			public void onLeftClick(View v) {
				super.onLeftClick(v);
				WatchWorldActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}
}
