/*
 * Receives the direction chosen in the language popup and stores it as the activity's
 * languagePair, then redraws the labels, which also resets the translation mode.
 */
package com.evvabex.activity.activity;

import popup.LanguagePopup;

public final class FileTranSettingActivity$c$a implements LanguagePopup.OnLanguageSelectedListener {
    final FileTranSettingActivity activity;

    FileTranSettingActivity$c$a(FileTranSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLanguageSelected(String select) {
        activity.languagePair = select;
        activity.updateLanguageViews();
    }

}
