/*
 * Full-screen picker for tagging a word as a person, location or noun. highlightTag colors the
 * current tag, hides the soft keyboard and shows the popup centered over the Activity window. Each
 * tag click reports its tag constant to the TagSelectListener and dismisses, while a tap on the
 * background view only dismisses. The click handlers are static and receive the popup instance
 * explicitly.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ResourceUtils;

public final class WordTagPopup {
    private PopupWindow popup;
    private View view;
    private Activity activity;
    private int normalColor;
    private int selectedColor;

    public interface TagSelectListener {
        void onTagSelected(String tag);
    }

    /**
     * context must be an Activity. Both colors are resolved once here and reused on every
     * highlightTag call.
     */
    public WordTagPopup(Context context, TagSelectListener onEventListener) {
        this.activity = (Activity) context;
        this.normalColor = ResourceUtils.resolveColor(activity, R.color.dict_search_tv);
        this.selectedColor = ResourceUtils.resolveColor(activity, R.color.web_window_positive_background);
        final View view = LayoutInflater.from(this.activity).inflate(R.layout.add_entry_window, null);
        this.view = view;
        // Outside touch, focus and a background drawable let the popup close on outside touches
        // and the back key.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.popup_anim);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setFocusable(true);
        // The listener must be non-null, because each handler calls it without a check.
        view.findViewById(R.id.entry_per).setOnClickListener(v -> onPersonTagClick(onEventListener, this, v));
        view.findViewById(R.id.entry_loc).setOnClickListener(v -> onLocationTagClick(onEventListener, this, v));
        view.findViewById(R.id.entry_noun).setOnClickListener(v -> onNounTagClick(onEventListener, this, v));
        view.findViewById(R.id.popwindow_transpant_bg).setOnClickListener(v -> onBackgroundClick(this, v));
    }

    /**
     * tag must be non-null, since equals is called on it. For example, WORD_TAG_NOUN gives
     * entry_noun the selected color and the other two the normal color. A value matching none of
     * the three constants leaves all three in the normal color.
     */
    public final void highlightTag(String tag) {
        // The keyboard is hidden before showing so it does not cover the popup.
        KeyboardUtils2.hideSoftInput(activity);
        if (tag.equals(AppConstant.WORD_TAG_LOC)) {
            ((TextView) view.findViewById(R.id.entry_loc)).setTextColor(selectedColor);
            ((TextView) view.findViewById(R.id.entry_per)).setTextColor(normalColor);
            ((TextView) view.findViewById(R.id.entry_noun)).setTextColor(normalColor);
        } else if (tag.equals(AppConstant.WORD_TAG_PER)) {
            ((TextView) view.findViewById(R.id.entry_per)).setTextColor(selectedColor);
            ((TextView) view.findViewById(R.id.entry_loc)).setTextColor(normalColor);
            ((TextView) view.findViewById(R.id.entry_noun)).setTextColor(normalColor);
        } else if (tag.equals(AppConstant.WORD_TAG_NOUN)) {
            ((TextView) view.findViewById(R.id.entry_noun)).setTextColor(selectedColor);
            ((TextView) view.findViewById(R.id.entry_loc)).setTextColor(normalColor);
            ((TextView) view.findViewById(R.id.entry_per)).setTextColor(normalColor);
        } else {
            ((TextView) view.findViewById(R.id.entry_loc)).setTextColor(normalColor);
            ((TextView) view.findViewById(R.id.entry_per)).setTextColor(normalColor);
            ((TextView) view.findViewById(R.id.entry_noun)).setTextColor(normalColor);
        }
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * The listener is called before dismiss, so it runs while the popup is still showing.
     */
    private static final void onPersonTagClick(TagSelectListener tagSelectListener, WordTagPopup wordTagPopup, View v) {
        Tracker.onClick(v);
        String tag = AppConstant.WORD_TAG_PER;
        tagSelectListener.onTagSelected(tag);
        wordTagPopup.popup.dismiss();
    }

    private static final void onLocationTagClick(TagSelectListener tagSelectListener, WordTagPopup wordTagPopup, View v) {
        Tracker.onClick(v);
        String tag = AppConstant.WORD_TAG_LOC;
        tagSelectListener.onTagSelected(tag);
        wordTagPopup.popup.dismiss();
    }

    private static final void onNounTagClick(TagSelectListener tagSelectListener, WordTagPopup wordTagPopup, View v) {
        Tracker.onClick(v);
        String tag = AppConstant.WORD_TAG_NOUN;
        tagSelectListener.onTagSelected(tag);
        wordTagPopup.popup.dismiss();
    }

    /**
     * Closes without calling the listener, so no tag change is reported.
     */
    private static final void onBackgroundClick(WordTagPopup wordTagPopup, View v) {
        Tracker.onClick(v);
        wordTagPopup.popup.dismiss();
    }
}
