/*
 * Forwards item clicks from the language list adapter to the owning LanguageDirectionPopup, whose
 * selectLanguage applies the pick; a null language throws before forwarding.
 */
package popup;

import com.evvabex.activity.model.CLanguage;

import app.adapter.LanguageAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class LanguageSelectCallback implements LanguageAdapter.LanguageClickListener {
    final LanguageDirectionPopup popup;

    LanguageSelectCallback(LanguageDirectionPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onLanguageClick(CLanguage selected) {
        Intrinsics.checkNotNullParameter(selected, "selected");
        LanguageDirectionPopup.applyLanguage(this.popup, selected);
    }
}
