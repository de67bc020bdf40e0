/*
 * The constructor builds the popup once, and setWordId chooses the word before each use. Submit
 * sends whatever wordId holds at the moment of the tap, so setWordId must be called first. Submit
 * does not close the popup; cancel and dismiss() do. The dismiss listener given to the constructor
 * then runs.
 */
package popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import app.dictionary.WordbookManager;

/**
 * The note editor of a wordbook entry: a text box with a submit button that saves the note of the
 * current word through WordbookManager.updateNote and reports to the given NoteCallback.
 */
public class NoteManager {
    private final PopupWindow popup;
    private final EditText editText;
    private String wordId;

    public NoteManager(final Activity activity, final WordbookManager.NoteCallback callback, PopupWindow.OnDismissListener onDismiss) {
        View view = LayoutInflater.from(activity).inflate(R.layout.wordbook_note_editor, null);
        editText = view.findViewById(R.id.note_edit);
        // Focusable, so the text box can receive the keyboard.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOnDismissListener(onDismiss);
        view.findViewById(R.id.note_cancel).setOnClickListener(v -> {
            Tracker.onClick(v);
            dismiss();
        });
        view.findViewById(R.id.note_submit).setOnClickListener(v -> {
            Tracker.onClick(v);
            // The note text is read at tap time, and each submit makes a new WordbookManager.
            new WordbookManager(activity).updateNote(wordId, editText.getText().toString(), callback);
        });
    }

    public void setWordId(String wordId) {
        this.wordId = wordId;
    }

    /**
     * Lets the owner prefill or clear the text before showing.
     */
    public EditText getEditText() {
        return editText;
    }

    public void show(Activity activity) {
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        // Guarded, so calling dismiss on a hidden popup does nothing.
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
