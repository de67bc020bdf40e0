/*
 * Shows the bitmap decoded from the file named by the "filePath" extra, and offers a back button
 * and a share button that hands the same path to SharePopup.
 */
package com.evvabex.activity.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseShareActivity;
import com.evvabex.activity.utils.BadgeConfig;

import popup.SharePopup;

/**
 * Shows the achievement card that AchieveActivity rendered to the image at "filePath", and shares
 * it as an image through the share popup.
 */
public class AchieveShareActivity extends BaseShareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achieve_share);
        // The path is used both for the preview and for the share; if BitmapFactory cannot decode
        // the file, decodeFile returns null and the image view stays empty.
        final String filePath = getIntent().getStringExtra("filePath");
        ((ImageView) findViewById(R.id.achieve_share_image)).setImageBitmap(BitmapFactory.decodeFile(filePath));
        // Each click listener reports the view to Tracker before it acts.
        findViewById(R.id.achieve_share_back).setOnClickListener(v -> {
            Tracker.onClick(v);
            finish();
        });
        // The share takes its title and text from BadgeConfig's static fields, with type 0 and the
        // tag "achieve".
        findViewById(R.id.achieve_share_bt).setOnClickListener(v -> {
            Tracker.onClick(v);
            // SharePopup's share types: 0 image, 1 text, 3 image URL, else web page.
            new SharePopup(this).show(BadgeConfig.shareTitle, BadgeConfig.shareContent, filePath, null,
                    0, "achieve", null);
        });
    }
}
