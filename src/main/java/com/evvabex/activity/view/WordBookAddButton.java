/*
 * Keeps the added flag, the selected state and the label in step. The button re-enables itself
 * after a tap by someone without a user id. updateState and setAdded set the flag and the enabled
 * state together.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.UserManager;

/**
 * The wordbook button of the dictionary page and the word popups: it shows whether the word is in
 * the wordbook. The caller disables it while a request runs; updateState/setAdded enable it again.
 * A visitor's tap runs no request (the wordbook manager only opens the sign-in, with no callback),
 * so the button stays enabled for the tap after signing in.
 */
public class WordBookAddButton extends AppCompatTextView {
    private boolean added;

    public WordBookAddButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new button starts as not added.
        setIsAdded(false);
    }

    @Override
    public boolean performClick() {
        // super.performClick runs the click listener first. A listener that disables the button is
        // therefore overridden right after, whenever there is no user or the id is empty.
        boolean handled = super.performClick();
        UserInfo user = UserManager.getInstance().getUserInfo();
        if (user == null || TextUtils.isEmpty(user.getId())) {
            setEnabled(true);
        }
        return handled;
    }

    public boolean isAdded() {
        return added;
    }

    public void setIsAdded(boolean added) {
        this.added = added;
        // The selected state lets selector drawables and colours show the added look. The label
        // switches between the two wordbook strings.
        setSelected(added);
        setText(added ? R.string.wordbook_added : R.string.wordbook_add);
    }

    public void updateState(boolean added, boolean enabled) {
        setIsAdded(added);
        setEnabled(enabled);
    }

    public void setAdded(boolean added, boolean enabled) {
        // Behaves exactly like updateState.
        updateState(added, enabled);
    }
}
