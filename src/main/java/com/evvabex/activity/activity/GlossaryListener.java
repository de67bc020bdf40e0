/*
 * Receives the glossary picked in GlossaryPopup, writes its name and trans type into the activity,
 * and restyles the picker label with the glossary's display name. A null selection clears
 * dictName, so isComplete then blocks submission.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.R;
import com.evvabex.activity.model.Glossary;

import popup.GlossaryPopup;

/**
 * Applies the glossary picked in the popup to the activity.
 */
public final class GlossaryListener implements GlossaryPopup.GlossarySelectListener {

    final AddGlossaryEntryActivity activity;

    GlossaryListener(AddGlossaryEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlossarySelected(Glossary glossary) {
        activity.dictName = glossary != null ? glossary.getName() : null;
        activity.transType = glossary != null ? glossary.getTrans_type() : null;
        activity.getDictNameTv().setTextColor(activity.getColor(R.color.web_popwindow_title));
        activity.getDictNameTv().setRightDrawable(R.drawable.more_black);
        activity.getDictNameTv().setText(glossary != null ? glossary.getName1() : null);
    }
}
