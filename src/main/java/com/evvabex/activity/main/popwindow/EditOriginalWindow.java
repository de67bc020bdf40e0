/*
 * Shows a full-screen dialog for editing a piece of text and reports the result to an
 * OnEditListener. Companion.newInstance creates the fragment and sets its activity and listener
 * through static setters. onCreateView inflates the layout and fills the edit box with the stored
 * text. It also wires the hide button, the confirm button and a watcher that hides confirm while
 * the trimmed text is empty. Confirm stores the trimmed text, hides the keyboard, calls send and
 * dismisses; hide reports the trimmed text through onEdited and dismisses without storing it.
 */
package com.evvabex.activity.main.popwindow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;

import kotlin.text.StringsKt;

/**
 * 编辑原文窗口
 */
public final class EditOriginalWindow extends DialogFragment {
    /**
     * Single holder of the factory method; its constructor is private.
     */
    public static final Companion Companion = new Companion();

    /**
     * Delegates to Companion; the activity and listener are set as plain fields, so they are not
     * kept in the fragment's arguments.
     */
    public static EditOriginalWindow newInstance(Activity activity, OnEditListener onEventListener) {
        return Companion.newInstance(activity, onEventListener);
    }

    private Activity activity;
    private View rootView;
    /**
     * Last confirmed text, trimmed; empty until confirm runs, and copied into the edit box each
     * time the view is created.
     */
    private String text = "";
    /**
     * May be null; both click handlers then skip the callback but still dismiss.
     */
    private OnEditListener listener;

    /**
     * Static accessor for rootView, used by the text watcher; null before onCreateView runs.
     */
    public static final View getRootView(EditOriginalWindow editOriginalWindow) {
        return editOriginalWindow.rootView;
    }

    public static final void setActivity(EditOriginalWindow editOriginalWindow, Activity activity) {
        editOriginalWindow.activity = activity;
    }

    public static final void setListener(EditOriginalWindow editOriginalWindow, OnEditListener onEditListener) {
        editOriginalWindow.listener = onEditListener;
    }

    /**
     * send receives confirmed text and onEdited receives the text present when hide is pressed;
     * both get it with surrounding whitespace trimmed.
     */
    public interface OnEditListener {
        void send(String text);

        void onEdited(String text);
    }

    public static final class Companion {
        private Companion() {
        }

        public final EditOriginalWindow newInstance(Activity activity, OnEditListener onEventListener) {
            EditOriginalWindow editOriginalWindow = new EditOriginalWindow();
            EditOriginalWindow.setActivity(editOriginalWindow, activity);
            EditOriginalWindow.setListener(editOriginalWindow, onEventListener);
            return editOriginalWindow;
        }
    }

    /**
     * Hide passes the current edit text to onEdited but leaves the stored text unchanged. Any
     * exception ends the handler silently, skipping the remaining steps, including dismiss.
     */
    private static final void onHideClick(EditOriginalWindow editOriginalWindow, View view) {
        // Reports the click to the app-log tracker before any handling.
        Tracker.onClick(view);
        try {
            View rootView = editOriginalWindow.rootView;
            KeyboardUtils2.hideKeyboard(rootView != null ? (EditText) rootView.findViewById(R.id.edittext) : null);
            OnEditListener onEditListener = editOriginalWindow.listener;
            if (onEditListener != null) {
                Editable text = ((EditText) editOriginalWindow.rootView.findViewById(R.id.edittext)).getText();
                onEditListener.onEdited(StringsKt.trim(text).toString());
            }
            editOriginalWindow.dismiss();
        } catch (Exception unused) {
        }
    }

    /**
     * Example: an edit box holding "  hello  " stores and sends "hello". A null rootView throws on
     * the first line inside try, so nothing is stored, sent or dismissed.
     */
    private static final void onConfirmClick(EditOriginalWindow editOriginalWindow, View view) {
        Tracker.onClick(view);
        try {
            Editable text = ((EditText) editOriginalWindow.rootView.findViewById(R.id.edittext)).getText();
            // Stored before send, so the view shows the text that was sent the next time it is
            // created.
            editOriginalWindow.text = StringsKt.trim(text).toString();
            View rootView = editOriginalWindow.rootView;
            KeyboardUtils2.hideKeyboard(rootView != null ? (EditText) rootView.findViewById(R.id.edittext) : null);
            OnEditListener onEditListener = editOriginalWindow.listener;
            if (onEditListener != null) {
                onEditListener.send(editOriginalWindow.text);
            }
            editOriginalWindow.dismiss();
        } catch (Exception unused) {
        }
    }

    /**
     * The dialog window fills the screen. If there is no dialog or window,
     * the exception is ignored and super still runs.
     */
    @Override
    public void onResume() {
        try {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(attributes);
        } catch (Exception unused) {
        }
        super.onResume();
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        return super.onCreateDialog(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Window window;
        Dialog dialog = getDialog();
        if (!(dialog == null || (window = dialog.getWindow()) == null)) {
            // A transparent background leaves only the inflated layout visible, without the
            // default dialog panel.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Dialog dialog2 = getDialog();
        Window window2 = dialog2 != null ? dialog2.getWindow() : null;
        if (window2 != null) {
            // Lets the window draw behind the system bars.
            window2.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Inflated without attaching; the returned view becomes the dialog's content.
        this.rootView = inflater.inflate(R.layout.edittext_original_window, viewGroup, false);
        // The text is set before the watcher is attached, so this initial text does not change
        // confirm's visibility; the layout's default applies until the user edits.
        try {
            ((EditText) this.rootView.findViewById(R.id.edittext)).setText(this.text);
            ((ImageView) this.rootView.findViewById(R.id.edit_hide)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    EditOriginalWindow.onHideClick(EditOriginalWindow.this, view);
                }
            });
            ((TextView) this.rootView.findViewById(R.id.edit_confirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    EditOriginalWindow.onConfirmClick(EditOriginalWindow.this, view);
                }
            });
            ((EditText) this.rootView.findViewById(R.id.edittext)).addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the whole current text through the root view rather than the changed
                    // span s.
                    View rootView = EditOriginalWindow.getRootView(EditOriginalWindow.this);
                    EditText editText;
                    Editable editable;
                    CharSequence trimmed;
                    if (rootView != null && (editText = (EditText) rootView.findViewById(R.id.edittext)) != null
                            && (editable = editText.getText()) != null) {
                        trimmed = StringsKt.trim(editable);
                    } else {
                        trimmed = null;
                    }
                    // An empty result hides confirm, so send can't be triggered with empty text.
                    // Any other text shows it again.
                    if (TextUtils.isEmpty(String.valueOf(trimmed))) {
                        ((TextView) EditOriginalWindow.getRootView(EditOriginalWindow.this).findViewById(R.id.edit_confirm)).setVisibility(View.GONE);
                        return;
                    }
                    ((TextView) EditOriginalWindow.getRootView(EditOriginalWindow.this).findViewById(R.id.edit_confirm)).setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception unused) {
        }
        // Returned even if wiring failed, so the dialog still shows the inflated layout.
        return this.rootView;
    }
}
