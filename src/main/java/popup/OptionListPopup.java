/*
 * The constructor builds one row per option, in list order. The row's position is the index
 * reported to onSelected, so for options day, night and system, tapping night reports 1. The
 * popup's content view is the LinearLayout holding the rows, which callers can walk child by
 * child. show() positions it relative to an anchor.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * A small drop-down list of options under an anchor view; the checked option carries a tick. A tap
 * dismisses the list and reports the option's index.
 */
public final class OptionListPopup {
    /** One row: its label and whether it is the current choice. */
    public static final class Option {
        final String label;
        final boolean checked;

        public Option(String label, boolean checked) {
            this.label = label;
            this.checked = checked;
        }
    }

    private final PopupWindow popupWindow;

    public OptionListPopup(Context context, List<Option> options, Function1<Integer, ?> onSelected) {
        // The layout's root must be a LinearLayout, or this cast throws.
        LinearLayout list = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.option_list_popup, null);
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background together with outside touch lets a tap outside close the list without
        // calling onSelected.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        for (int i = 0; i < options.size(); i++) {
            // A final copy of the loop counter, so each click handler keeps its own row's index.
            final int index = i;
            // Inflating against the list supplies its layout params; attach is false because the
            // row is added below.
            View row = LayoutInflater.from(context).inflate(R.layout.option_list_item, list, false);
            ((TextView) row.findViewById(R.id.option_label)).setText(options.get(i).label);
            // INVISIBLE rather than GONE keeps the tick's space, so the labels line up.
            row.findViewById(R.id.option_check).setVisibility(options.get(i).checked ? View.VISIBLE : View.INVISIBLE);
            row.setOnClickListener(v -> {
                Tracker.onClick(v);
                // The popup closes before the handler runs, so a handler that opens another popup
                // is not covered by this one.
                popupWindow.dismiss();
                onSelected.invoke(index);
            });
            list.addView(row);
        }
    }

    public void show(View anchor, int xOff, int yOff) {
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }
}
