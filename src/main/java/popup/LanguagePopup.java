/*
 * Shows a full-screen language picker built from an inflated layout. Each language row, when
 * tapped, reports a fixed key to the listener given at construction and then closes the window. A
 * row only responds while its alpha is at least 1, so a dimmed row ignores taps. Tapping the
 * surrounding layout closes the window without reporting anything. All handlers are wired once in
 * the constructor, and show() can then open the same window again and again.
 */
package popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.ResourceUtils;

public final class LanguagePopup {

    private Activity activity;
    private PopupWindow popupWindow;
    private View contentView;

    private int textColor;

    private int highlightColor;

    public LanguagePopup(Activity activity, OnLanguageSelectedListener onEventListener) {
        this.activity = activity;

        textColor = ResourceUtils.resolveColor(activity, R.color.dict_search_tv);
        highlightColor = ResourceUtils.resolveColor(activity, R.color.web_window_positive_background);

        contentView = LayoutInflater.from(this.activity).inflate(R.layout.select_glossary_language_window, null);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Outside touches and focus together let the window be closed by tapping outside it or by
        // the back key, as well as by the handlers below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);

        // The root layout fills the window, so a tap on the backdrop around the rows lands here
        // and closes the window with no selection.
        contentView.findViewById(R.id.select_glossary_language_layout).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });

        contentView.findViewById(R.id.zh).setOnClickListener(v -> {
            Tracker.onClick(v);
            // The alpha test is the enable switch. A row faded below 1, for example to 0.5,
            // swallows the tap without calling the listener and leaves the window open.
            if (contentView.findViewById(R.id.zh).getAlpha() >= 1f) {
                onEventListener.onLanguageSelected("zh");
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.en).setOnClickListener(v -> {
            Tracker.onClick(v);
            if (contentView.findViewById(R.id.en).getAlpha() >= 1f) {
                onEventListener.onLanguageSelected("en");
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.jp).setOnClickListener(v -> {
            Tracker.onClick(v);
            if (contentView.findViewById(R.id.jp).getAlpha() >= 1f) {
                // The view id and the reported key differ here: the jp row reports "ja".
                onEventListener.onLanguageSelected("ja");
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.ko).setOnClickListener(v -> {
            Tracker.onClick(v);
            if (contentView.findViewById(R.id.ko).getAlpha() >= 1f) {
                onEventListener.onLanguageSelected("ko");
                popupWindow.dismiss();
            }
        });

        contentView.findViewById(R.id.no_direction).setOnClickListener(v -> {
            Tracker.onClick(v);
            if (contentView.findViewById(R.id.no_direction).getAlpha() >= 1f) {
                // The no_direction row reports "all" rather than a language code.
                onEventListener.onLanguageSelected("all");
                popupWindow.dismiss();
            }
        });
    }

    /** Opens the picker over the activity; the current choice is not marked. */
    public void show(String selected) {
        // The window is MATCH_PARENT in both directions, so centering it on the decor view with
        // zero offsets covers the whole activity.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * The listener is called before the window is dismissed, so it runs while the picker is still
     * on screen.
     */
    public interface OnLanguageSelectedListener {
        /**
         * called when a language item is selected from the selection panel
         *
         * @param langKey is the key of selection item
         */
        void onLanguageSelected(String langKey);
    }
}
