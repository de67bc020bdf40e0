/*
 * Applies a name from the name-edit popup to GlossaryActivity: it stores the name, shows it as the
 * title and sets dictChanged so that leaving the screen returns a result.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.popupwindow.GlossaryNameEditPopup;

public final class DictNameListener implements GlossaryNameEditPopup.NameSubmitListener {
    final GlossaryActivity activity;

    DictNameListener(GlossaryActivity activity){
        this.activity = activity;
    }

    @Override
    public void onNameSubmitted(String name) {
        activity.dictName = name;
        activity.getTitleTextView().setText(name);
        activity.dictChanged = true;
    }
}
