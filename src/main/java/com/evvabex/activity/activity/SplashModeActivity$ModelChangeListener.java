/*
 * Reacts when the AI model popup reports a new selection. It refreshes the model icon, name and
 * glossary label in the activity, then translates the editor text again only while a result is on
 * screen.
 */
package com.evvabex.activity.activity;

import android.widget.EditText;

import androidx.lifecycle.LiveData;

import app.aimode.AiModePopup;

import app.translate.TranslationViewModel2;

public final class SplashModeActivity$ModelChangeListener implements AiModePopup.OnSelectionChangeListener {
    final SplashModeActivity activity;

    SplashModeActivity$ModelChangeListener(SplashModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged() {
        this.activity.refreshAiModel();
        TranslationViewModel2 translateViewModel = this.activity.translateViewModel;
        TranslationViewModel2.ViewState value = null;
        LiveData showState;
        // The state stays null when the view model or its LiveData is missing. That counts as not
        // showing a result, so nothing is retranslated.
        if (translateViewModel != null && (showState = translateViewModel.getShowState()) != null) {
            value = (TranslationViewModel2.ViewState) showState.getValue();
        }
        if (value == TranslationViewModel2.ViewState.showResult) {
            TranslationViewModel2 translateViewModel2 = this.activity.translateViewModel;
            if (translateViewModel2 != null) {
                EditText editText = this.activity.inputEdit;
                translateViewModel2.translate(String.valueOf(editText != null ? editText.getText() : null));
            }
        }
    }
}
