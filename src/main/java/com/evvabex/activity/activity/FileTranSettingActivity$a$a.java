/*
 * Receives the translation mode chosen in the mode popup, stores it in the activity's transMode
 * and relabels the trans_mode row. Dismissing the popup changes nothing.
 */
package com.evvabex.activity.activity;

import android.text.TextUtils;

import com.evvabex.activity.R;
import com.evvabex.activity.view.DrawableTextView;

import popup.TransModePopup;

public final class FileTranSettingActivity$a$a extends TransModePopup.TransModeListener {
    final FileTranSettingActivity activity;

    FileTranSettingActivity$a$a(FileTranSettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPopupDismissed() {
    }

    @Override
    public void onModeSelected(String select) {
        activity.transMode = select;

        // An empty selection means general mode; any non-empty value, whatever its text, shows the
        // academic label.
        if (TextUtils.isEmpty(this.activity.transMode)) {
            ((DrawableTextView) activity.findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
        } else {
            ((DrawableTextView) activity.findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_academic);
        }

    }

}
