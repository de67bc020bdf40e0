package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvabex.activity.R;

/**
 * The wordbook button of the dictionary page and the word popups: it shows whether the word is in
 * the wordbook. The caller disables it while a request runs; updateState/setAdded enable it again.
 */
public class WordBookAddButton extends AppCompatTextView {
    private boolean added;

    public WordBookAddButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsAdded(false);
    }

    public boolean isAdded() {
        return added;
    }

    public void setIsAdded(boolean added) {
        this.added = added;
        setSelected(added);
        setText(added ? R.string.wordbook_added : R.string.wordbook_add);
    }

    public void updateState(boolean added, boolean enabled) {
        setIsAdded(added);
        setEnabled(enabled);
    }

    public void setAdded(boolean added, boolean enabled) {
        updateState(added, enabled);
    }
}
