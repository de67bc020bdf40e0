/*
 * Handles the popup menu opened from the result's more button for the Information currently shown.
 * Unlike the history-row callback it carries no position. Deleting goes straight to the persistent
 * history and then returns the screen to the history page, and reading speaks without any list
 * bounds check. The edit and AI-comparison actions read the record's TranslateData the same way as
 * on history rows.
 */
package com.evvabex.activity.activity;

import android.content.Intent;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.utils.TranslationHistory;

import app.translate.TranslationViewModel2;

import kotlin.jvm.internal.Intrinsics;

import app.dialogue.ItemPopupMenu;

public final class SplashModeActivity$ResultActionCallback extends ItemPopupMenu.ItemMenuListener {
    final SplashModeActivity activity;
    final Information information;

    SplashModeActivity$ResultActionCallback(SplashModeActivity splashModeActivity, Information information) {
        this.activity = splashModeActivity;
        this.information = information;
    }

    /**
     * Deletes the shown record from TranslationHistory, asks the view model to reload, then
     * switches to the history page. Each view-model step is skipped when the view model is null.
     */
    @Override
    public void onDelete() {
        TranslationHistory.Companion.getInstance().deleteItem(this.information);
        TranslationViewModel2 translateViewModel = this.activity.translateViewModel;
        if (translateViewModel != null) {
            translateViewModel.reloadHistory();
        }
        TranslationViewModel2 translateViewModel2 = this.activity.translateViewModel;
        if (translateViewModel2 != null) {
            translateViewModel2.showHistoryPage();
        }
    }

    @Override
    public void onEditOriginal() {
        if (this.information.getTranslateData() != null) {
            TranslationViewModel2 translateViewModel = this.activity.translateViewModel;
            if (translateViewModel != null) {
                TranslateData translateData = this.information.getTranslateData();
                Intrinsics.checkNotNull(translateData);
                String inputText = translateData.getInputText();
                translateViewModel.showInputWithText(inputText);
            }
        }
    }

    /**
     * Speaks the given text in the given language at once. No position check applies, since the
     * record is the one on screen.
     */
    @Override
    public void onRead(String inputText, String language_name, String language_code) {
        EvvaBex.getInstance().speakText(inputText, language_name, language_code);
    }

    @Override
    public void onSplashMode() {
    }

    /**
     * Starts the comparison screen with the same four extras as the history callback. A null
     * record, or one without TranslateData, is ignored.
     */
    @Override
    public void onAiMode(Information info) {
        if (!(info == null || info.getTranslateData() == null)) {
            Intent aiIntent = new Intent(this.activity, TranslationComparisonPopWindowActivity.class);
            TranslateData translateData = info.getTranslateData();
            Intrinsics.checkNotNull(translateData);
            aiIntent.putExtra("content", translateData.getInputText());
            TranslateData translateData2 = info.getTranslateData();
            Intrinsics.checkNotNull(translateData2);
            aiIntent.putExtra("translate", translateData2.getTranslateText());
            TranslateData translateData3 = info.getTranslateData();
            Intrinsics.checkNotNull(translateData3);
            aiIntent.putExtra("transType", translateData3.getTransType());
            TranslateData translateData4 = info.getTranslateData();
            Intrinsics.checkNotNull(translateData4);
            aiIntent.putExtra("model", translateData4.getAiModelValue());
            this.activity.startActivity(aiIntent);
        }
    }
}
