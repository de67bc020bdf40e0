package com.evvabex.activity.activity;

import popup.LanguagePickerPopup;

/**
 * Applies the language pair chosen in LanguagePickerPopup.
 */
public final class FileTranSettingActivity$c$a implements LanguagePickerPopup.Listener {
    final FileTranSettingActivity activity;

    FileTranSettingActivity$c$a(FileTranSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLanguageSelected(String select) {
        activity.languagePair = select;
        // This also resets transMode to general.
        activity.updateLanguageViews();
    }

}
