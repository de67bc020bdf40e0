/*
 * Receives the tag picked in WordTagPopup and stores it in partOfSpeechTag, which entrySubmit
 * sends as "tag". It then refreshes the label to match.
 */
package com.evvabex.activity.activity;

import kotlin.jvm.internal.Intrinsics;

import popup.WordTagPopup;

/**
 * Stores the part-of-speech tag picked in the popup and refreshes its label.
 */
public final class PartOfSpeechListener implements WordTagPopup.TagSelectListener {

    final AddGlossaryEntryActivity activity;

    PartOfSpeechListener(AddGlossaryEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTagSelected(String partOfSpeech) {
        Intrinsics.checkNotNullParameter(partOfSpeech, "partOfSpeech");
        activity.partOfSpeechTag = partOfSpeech;
        activity.updatePartOfSpeechText();
    }
}
