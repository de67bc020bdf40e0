/*
 * Receives the language pair chosen in the popup opened from EditStyleActivity and applies it
 * through that activity's view model. When the activity is not in created mode, the pair is saved
 * through LanguageManager and the view model reloads its languages. In created mode, only the view
 * model is given the pair. Either way, the current text is then translated again with the new
 * pair.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.utils.LanguageManager;

import kotlin.jvm.internal.Intrinsics;

import popup.LanguageDirectionPopup2;

import app.translate.TranslationViewModel4;

public final class LanguagePairCallback implements LanguageDirectionPopup2.LanguagesSelectedListener {
    final EditStyleActivity activity;

    LanguagePairCallback(EditStyleActivity editStyleActivity) {
        this.activity = editStyleActivity;
    }

    @Override
    public void onLanguagesSelected(CLanguage sourceLanguage, CLanguage targetLanguage) {
        Intrinsics.checkNotNullParameter(sourceLanguage, "l1");
        Intrinsics.checkNotNullParameter(targetLanguage, "l2");
        if (!this.activity.created) {
            LanguageManager.COMPANION.getInstance().setLanguageMode(sourceLanguage, targetLanguage);
            TranslationViewModel4 translationViewModel4 = this.activity.viewModel;
            if (translationViewModel4 != null) {
                translationViewModel4.refreshLanguages();
            }
        } else {
            TranslationViewModel4 translationViewModel42 = this.activity.viewModel;
            if (translationViewModel42 != null) {
                translationViewModel42.setLanguages(sourceLanguage, targetLanguage);
            }
        }
        TranslationViewModel4 translationViewModel43 = this.activity.viewModel;
        if (translationViewModel43 != null) {
            translationViewModel43.translateCurrent();
        }
    }
}
