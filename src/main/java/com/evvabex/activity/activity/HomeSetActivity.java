/*
 * Lets the user pick which of three tabs the main screen opens on. The choice is held as 0, 1 or 2
 * in the static AppInitializer.homePosition and is also written to the "homePosition" preference.
 * onCreate highlights the current choice, then attaches click listeners to each tab tile and to
 * the set-default text. Every change follows the same order: style the new tile, call
 * resetTabStyles while homePosition still holds the old value so the old tile is greyed out, then
 * store the new value and send an "update_default_index" tracking event.
 */
package com.evvabex.activity.activity;

import com.bytedance.applog.tracker.Tracker;
import app.core.AppInitializer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ResourceUtils;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;

public final class HomeSetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // Everything from here to the end of setup runs inside one try block. A failure at any
            // step is logged and skips the steps after it, so some listeners may never be
            // attached.
            setContentView(R.layout.activity_home_set);
            StatusBarUtil.setDefaultStatusBar(this);
            ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
                @Override
                public void onLeftClick(View view) {
                    super.onLeftClick(view);
                    HomeSetActivity.this.finish();
                }
            });
            // Any value other than 0 or 1 is drawn as the file tab. For example, a position of 5
            // highlights the file tile.
            int homePosition = AppInitializer.homePosition;
            if (homePosition == 0) {
                findViewById(R.id.main_bg).setBackgroundResource(R.drawable.green_outline_radius10_button);
                ((DrawableTextView) findViewById(R.id.main_tv)).setTextColor(ResourceUtils.getColor(this, R.color.web_translation_login_title1));
                ((DrawableTextView) findViewById(R.id.main_tv)).setTopDrawable(R.drawable.set_main_tab_home_selected);
                ((ImageView) findViewById(R.id.main_selected)).setVisibility(View.VISIBLE);
            } else if (homePosition == 1) {
                findViewById(R.id.web_bg).setBackgroundResource(R.drawable.green_outline_radius10_button);
                ((DrawableTextView) findViewById(R.id.web_tv)).setTextColor(ResourceUtils.getColor(this, R.color.web_translation_login_title1));
                ((DrawableTextView) findViewById(R.id.web_tv)).setTopDrawable(R.drawable.set_main_tab_web_selected);
                ((ImageView) findViewById(R.id.web_selected)).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.file_bg).setBackgroundResource(R.drawable.green_outline_radius10_button);
                ((DrawableTextView) findViewById(R.id.file_tv)).setTextColor(ResourceUtils.getColor(this, R.color.web_translation_login_title1));
                ((DrawableTextView) findViewById(R.id.file_tv)).setTopDrawable(R.drawable.set_main_tab_file_selected);
                ((ImageView) findViewById(R.id.file_selected)).setVisibility(View.VISIBLE);
            }
            // The set-default text only appears when a tab other than 0 is the default. Tapping it
            // hands the default back to tab 0 through selectHomeTab, which hides the text again.
            if (homePosition != 0) {
                ((TextView) findViewById(R.id.set_default)).setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.set_default)).setOnClickListener(view -> {
                Tracker.onClick(view);
                selectHomeTab();
            });
            findViewById(R.id.main_bg).setOnClickListener(view -> {
                Tracker.onClick(view);
                // Tapping the tile that is already the default does nothing. Without this check,
                // resetTabStyles would grey out the tile that is meant to stay highlighted.
                if (AppInitializer.homePosition != 0) {
                    selectHomeTab();
                }
            });
            findViewById(R.id.web_bg).setOnClickListener(view -> {
                Tracker.onClick(view);
                if (AppInitializer.homePosition != 1) {
                    findViewById(R.id.web_bg).setBackgroundResource(R.drawable.green_outline_radius10_button);
                    ((DrawableTextView) findViewById(R.id.web_tv)).setTextColor(ResourceUtils.getColor(this, R.color.web_translation_login_title1));
                    ((DrawableTextView) findViewById(R.id.web_tv)).setTopDrawable(R.drawable.set_main_tab_web_selected);
                    ((ImageView) findViewById(R.id.web_selected)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.set_default)).setVisibility(View.VISIBLE);
                    // This must run before homePosition becomes 1, because resetTabStyles reads
                    // the old value. Going from 0 to 1 greys out the main tile. Calling it after
                    // the assignment would grey out the web tile that was just selected.
                    resetTabStyles();
                    AppInitializer.homePosition = 1;
                    // The new value is written both to the static field, which the listeners read,
                    // and to preferences under "homePosition".
                    PreferenceHelper.put(this, "homePosition", 1);
                    DataTrackingUtil.trackEvent("update_default_index", "index_name", "web_translation");
                }
            });
            findViewById(R.id.file_bg).setOnClickListener(view -> {
                Tracker.onClick(view);
                if (AppInitializer.homePosition != 2) {
                    findViewById(R.id.file_bg).setBackgroundResource(R.drawable.green_outline_radius10_button);
                    ((DrawableTextView) findViewById(R.id.file_tv)).setTextColor(ResourceUtils.getColor(this, R.color.web_translation_login_title1));
                    ((DrawableTextView) findViewById(R.id.file_tv)).setTopDrawable(R.drawable.set_main_tab_file_selected);
                    ((ImageView) findViewById(R.id.file_selected)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.set_default)).setVisibility(View.VISIBLE);
                    // This follows the same order as the web tile. The tile for the old value is
                    // reset before homePosition becomes 2, e.g. 1 to 2 greys out the web tile.
                    resetTabStyles();
                    AppInitializer.homePosition = 2;
                    PreferenceHelper.put(this, "homePosition", 2);
                    DataTrackingUtil.trackEvent("update_default_index", "index_name", "doc_translation");
                }
            });
        } catch (Exception e) {
            // Only the exception message is logged, and the exception is not rethrown.
            Logger.e(e.getMessage());
        }
    }
    // 将当前默认页的标签恢复为未选中样式
    private void resetTabStyles() {
        // Acts on whichever tile homePosition names at the moment of the call, so callers must
        // invoke it before overwriting the field. Any value other than 0 or 1 falls through to the
        // file tile.
        if (AppInitializer.homePosition == 0) {
            findViewById(R.id.main_bg).setBackgroundResource(R.drawable.gray_outline_r11_f5);
            ((DrawableTextView) findViewById(R.id.main_tv)).setTextColor(Color.parseColor("#5D615F"));
            ((DrawableTextView) findViewById(R.id.main_tv)).setTopDrawable(R.drawable.set_main_tab_home_unselected);
            ((ImageView) findViewById(R.id.main_selected)).setVisibility(View.GONE);
        } else if (AppInitializer.homePosition == 1) {
            findViewById(R.id.web_bg).setBackgroundResource(R.drawable.gray_outline_r11_f5);
            ((DrawableTextView) findViewById(R.id.web_tv)).setTextColor(Color.parseColor("#5D615F"));
            ((DrawableTextView) findViewById(R.id.web_tv)).setTopDrawable(R.drawable.set_main_tab_web_unselected);
            ((ImageView) findViewById(R.id.web_selected)).setVisibility(View.GONE);
        } else {
            findViewById(R.id.file_bg).setBackgroundResource(R.drawable.gray_outline_r11_f5);
            ((DrawableTextView) findViewById(R.id.file_tv)).setTextColor(Color.parseColor("#5D615F"));
            ((DrawableTextView) findViewById(R.id.file_tv)).setTopDrawable(R.drawable.set_main_tab_file_selected);
            ((ImageView) findViewById(R.id.file_selected)).setVisibility(View.GONE);
        }
    }
    /**
     * Makes tab 0 the default. It highlights the main tile and hides the set-default text, then
     * greys out the previous default through resetTabStyles while the field still holds it.
     * Finally it stores 0 in the field and in preferences, and tracks the change with the index
     * name "default".
     */
    private void selectHomeTab() {
        findViewById(R.id.main_bg).setBackgroundResource(R.drawable.green_outline_radius10_button);
        ((DrawableTextView) findViewById(R.id.main_tv)).setTextColor(ResourceUtils.getColor(this, R.color.web_translation_login_title1));
        ((DrawableTextView) findViewById(R.id.main_tv)).setTopDrawable(R.drawable.set_main_tab_home_selected);
        ((ImageView) findViewById(R.id.main_selected)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.set_default)).setVisibility(View.GONE);
        resetTabStyles();
        AppInitializer.homePosition = 0;
        PreferenceHelper.put(this, "homePosition", 0);
        DataTrackingUtil.trackEvent("update_default_index", "index_name", "default");
    }
}
