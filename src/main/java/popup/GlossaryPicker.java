/*
 * bind() must run once before either select method, because show() fills the views and the
 * PopupWindow that bind() creates. Row 0 of the list is always "no glossary", so list position p
 * maps to shown.get(p - 1). changed is cleared each time the list opens and set by a tap. The
 * dismiss listener reports changed, however the popup closes. refresh() and reload() only ask
 * GlossaryManager to load again; they do not rebuild a list that is already open.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the public (common) or the user's own glossaries in a popup; the first row chooses none.
 * A tap reports the choice and closes the list; closing reports whether the choice changed.
 */
public class GlossaryPicker {
    private final Activity activity;
    private final Listener listener;
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Copy of the glossaries on screen, indexed one below their list rows.
     */
    private final List<Glossary> shown = new ArrayList<>();
    /**
     * Cleared by show(), set by any row tap, even a tap on the row that was already checked.
     */
    private boolean changed;

    /**
     * Only onGlossarySelected must be implemented; the other two default to doing nothing.
     */
    public abstract static class Listener {
        public void onDismissed(boolean changed) {
        }

        public void onVisibilityChanged(boolean visible) {
        }

        public abstract void onGlossarySelected(Glossary glossary);
    }

    public GlossaryPicker(Activity activity, int mode, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void bind() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.glossary_picker_popup, null);
        // The last argument makes the popup focusable, so it takes key events such as Back.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Runs on every way of closing, whether the close button, a row tap or Back: visibility is
        // reported first, then whether a choice was made.
        popupWindow.setOnDismissListener(() -> {
            listener.onVisibilityChanged(false);
            listener.onDismissed(changed);
        });
        contentView.findViewById(R.id.glossary_picker_close).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });
        ((ListView) contentView.findViewById(R.id.glossary_picker_list)).setOnItemClickListener((parent, view, position, id) -> {
            changed = true;
            // Position 0 reports null for no glossary; position 3 reports shown.get(2).
            listener.onGlossarySelected(position == 0 ? null : shown.get(position - 1));
            popupWindow.dismiss();
        });
    }

    public void selectPublicGlossary(Glossary selected) {
        show(R.string.public_glossary, GlossaryManager.Companion.getInstance().getCommonGlossaries(), selected);
    }

    public void selectPrivateGlossary(Glossary selected) {
        show(R.string.personal_glossary, GlossaryManager.Companion.getInstance().getUserGlossaries(), selected);
    }

    /** Loads both glossary lists again, e.g. after the user became VIP. */
    public void refresh() {
        GlossaryManager.Companion.getInstance().loadGlossaries();
    }

    /** Loads the user's glossaries again, e.g. after one was edited. */
    public void reload() {
        GlossaryManager.Companion.getInstance().fetchUserGlossaries(UserManager.getInstance().resolveUserId(activity));
    }

    private void show(int title, List<Glossary> glossaries, Glossary selected) {
        // Each opening starts unchanged, so closing without a tap reports false.
        changed = false;
        shown.clear();
        shown.addAll(glossaries);
        List<String> names = new ArrayList<>();
        names.add(activity.getString(R.string.no_glossary));
        // Stays 0, the "no glossary" row, when selected is null or matches nothing.
        int checked = 0;
        for (int i = 0; i < shown.size(); i++) {
            names.add(shown.get(i).getName1());
            // Rows display getName1 but are matched on getName. If the selected name equals that
            // of shown index 1, row 2 is checked, and with duplicate names the last one wins.
            if (selected != null && TextUtils.equals(selected.getName(), shown.get(i).getName())) {
                checked = i + 1;
            }
        }
        ((TextView) contentView.findViewById(R.id.glossary_picker_title)).setText(title);
        ListView list = contentView.findViewById(R.id.glossary_picker_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, names));
        // The check is set after the adapter, since setAdapter clears earlier checks.
        list.setItemChecked(checked, true);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        listener.onVisibilityChanged(true);
    }
}
