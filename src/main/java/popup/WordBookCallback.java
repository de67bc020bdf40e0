/*
 * Relays wordbook manager events to a WordTranslatePopup, copying the added flag and word id into
 * it and refreshing its wordbook button.
 */
package popup;

import com.evvabex.activity.R;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.view.WordBookAddButton;

import app.dictionary.WordbookManager;

// Keeps the popup's wordbook state and button in sync with wordbook operations
public final class WordBookCallback implements WordbookManager.WordbookListener {
    final WordTranslatePopup popup;

    WordBookCallback(WordTranslatePopup popup) {
        this.popup = popup;
    }

    /**
     * Stores the id of the entry just created, so the popup's next button tap removes this exact
     * entry.
     */
    @Override
    public void onAdded(NewWord newWord) {
        WordTranslatePopup.setNewWordId(popup, newWord.getId());
        WordTranslatePopup.setAdded(popup, true);
        WordBookAddButton wordbookButton =
                (WordBookAddButton) WordTranslatePopup.getContentView(popup).findViewById(R.id.wordbook);
        wordbookButton.updateState(true, true);
    }

    /**
     * Answers an existence check; the button is set from the flag just written, so it matches the
     * state the popup will use on the next tap.
     */
    @Override
    public void onChecked(boolean isAdded, String newWordId) {
        WordTranslatePopup.setAdded(popup, isAdded);
        WordTranslatePopup.setNewWordId(popup, newWordId);
        WordBookAddButton wordbookButton =
                (WordBookAddButton) WordTranslatePopup.getContentView(popup).findViewById(R.id.wordbook);
        wordbookButton.setIsAdded(WordTranslatePopup.isAdded(popup));
    }

    /**
     * Only the flag is cleared and newWordId is left as it was; the cleared flag makes the next
     * tap add rather than remove.
     */
    @Override
    public void onRemoved() {
        WordTranslatePopup.setAdded(popup, false);
        WordBookAddButton wordbookButton =
                (WordBookAddButton) WordTranslatePopup.getContentView(popup).findViewById(R.id.wordbook);
        wordbookButton.updateState(false, true);
    }
}
