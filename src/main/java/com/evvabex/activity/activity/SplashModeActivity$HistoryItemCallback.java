/*
 * Handles the actions of the popup menu opened on one history row of SplashModeActivity. An
 * instance is built for each popup with the row's view holder, its position when the row was
 * selected and its Information record. Its methods reach back into the activity's adapter, view
 * model and views. Deleting updates the list, the persistent history and the empty-state view.
 * Editing, reading and the AI comparison read the record's TranslateData.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.utils.TranslationHistory;

import app.translate.TranslationViewModel2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.dialogue.ItemPopupMenu;

public final class SplashModeActivity$HistoryItemCallback extends ItemPopupMenu.ItemMenuListener {
    final SplashModeActivity activity;
    final RecyclerView.ViewHolder viewHolder;
    /**
     * Position captured when the menu opened. onDelete relies on it, while onRead asks the
     * activity for the holder's current position instead.
     */
    final int position;
    final Information information;

    SplashModeActivity$HistoryItemCallback(SplashModeActivity splashModeActivity, RecyclerView.ViewHolder viewHolder, int position, Information information) {
        this.activity = splashModeActivity;
        this.viewHolder = viewHolder;
        this.position = position;
        this.information = information;
    }

    /**
     * Removes the row only while the captured position is still inside the adapter's list. For
     * example, position 3 with 3 items does nothing. The row leaves the adapter first, then the
     * persistent history, and then the view model reloads.
     */
    @Override
    public void onDelete() {
        int pos = this.position;
        if (pos > -1 && pos < this.activity.historyAdapter.getItems().size()) {
            this.activity.historyAdapter.removeItem(this.position);
            TranslationViewModel2 translateViewModel = this.activity.translateViewModel;
            LiveData history;
            List list;
            // History is read before reloadHistory runs, so a size of exactly one shows the
            // no-records view. A missing view model, a null history or any other size hides it.
            if (translateViewModel != null && (history = translateViewModel.getHistory()) != null
                    && (list = (List) history.getValue()) != null && list.size() == 1) {
                this.activity.getNoRecordsView().setVisibility(View.VISIBLE);
            } else {
                this.activity.getNoRecordsView().setVisibility(View.GONE);
            }
            TranslationHistory.Companion.getInstance().deleteItem(this.information);
            TranslationViewModel2 translateViewModel2 = this.activity.translateViewModel;
            if (translateViewModel2 != null) {
                translateViewModel2.reloadHistory();
            }
        }
    }

    /**
     * Puts the record's original text back into the input state. A record without TranslateData,
     * or a missing view model, does nothing.
     */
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
     * Speaks only while the holder still maps to an index inside TranslationHistory's items. A
     * null holder maps to 0, which passes whenever that history is non-empty.
     */
    @Override
    public void onRead(String inputText, String language_name, String language_code) {
        int pos = this.activity.getPosition(this.viewHolder);
        if (pos > -1 && pos < TranslationHistory.Companion.getInstance().getItems().size()) {
            EvvaBex.getInstance().speakText(inputText, language_name, language_code);
        }
    }

    @Override
    public void onSplashMode() {
    }

    /**
     * Opens TranslationComparisonPopWindowActivity with the record's input text, translation,
     * translation type and AI model under the keys content, translate, transType and model. A null
     * record, or one without TranslateData, opens nothing.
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
