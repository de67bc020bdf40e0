/*
 * A popup list of choices, where each row shows a label, an optional background preview, an
 * optional icon and a check mark on the current choice. Tapping a row hands it to the callback and
 * closes the popup. The constructor inflates the layout and builds every row at once from the list
 * and selected key it was given, so neither can change later. The PopupWindow is built lazily on
 * the first show and thrown away on dismiss, so a later show builds a new one with whatever width
 * is set at that moment.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AgentLogger;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AiGlossaryOptionPopup {
    public static final Companion Companion = new Companion(null);
    private final View contentView;
    private final Context context;
    private int height;
    /**
     * Receives the tapped OptionItem, or null when the row keyed "default" is tapped.
     */
    private final Function1 onOptionSelected;
    /**
     * Each element is cast to OptionItem while rows are built, so an element of any other type
     * throws ClassCastException in the constructor.
     */
    private final List options;
    private PopupWindow popupWindow;
    /**
     * May be null, in which case the row keyed "default" carries the check mark.
     */
    private final String selectedKey;
    private int width;

    public AiGlossaryOptionPopup(Context context, List options, String selectedKey, Function1 onOptionSelected) {
        this.context = context;
        this.options = options;
        this.selectedKey = selectedKey;
        this.onOptionSelected = onOptionSelected;
        // Change the width through setWidth before show, because the value is read only when the
        // window is created.
        this.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Inflated with no parent, so the root's own layout params are dropped and the window size
        // comes from the width and height fields.
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_ai_glossary_options, null);
        this.contentView = contentView;
        // Rows are built here, so the content view is complete before getContentView or show can
        // reach it.
        this.populateOptions();
    }

    public final View getContentView() {
        return this.contentView;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    private final PopupWindow createPopupWindow() {
        // The window is focusable and touches outside it are allowed, so a tap outside closes it.
        PopupWindow window = new PopupWindow(this.contentView, this.width, this.height, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAnimationStyle(R.style.popup_anim);
        // The elevation value is in pixels, so the shadow depth varies with screen density.
        window.setElevation(16.0F);
        return window;
    }

    public final void show(View anchor, int gravity, int x, int y) {
        // Repeated show calls reuse one window until dismiss clears the field.
        if (this.popupWindow == null) {
            this.popupWindow = this.createPopupWindow();
        }

        PopupWindow window = this.popupWindow;
        if (window != null) {
            window.showAtLocation(anchor, gravity, x, y);
        }

    }

    public final void dismiss() {
        // Errors are logged and not rethrown, and the field is cleared either way. A close by
        // outside tap does not pass through here, so that window stays in the field and the next
        // show reuses it.
        try {
            PopupWindow window = this.popupWindow;
            if (window != null) {
                window.dismiss();
            }
        } catch (Exception e) {
            AgentLogger.INSTANCE.logError("AIGlossaryOptionPopupWindow: dismiss error: " + e.getMessage(), (Throwable)null);
        }

        this.popupWindow = null;
    }

    private final int dpToPx(int dp) {
        // The cast truncates toward zero. For example, 324 dp at density 2.75 gives 891.0, which
        // becomes 891 px.
        return (int)((float)dp * this.context.getResources().getDisplayMetrics().density);
    }

    private final void populateOptions() {
        LinearLayout optionsContainer = (LinearLayout)this.contentView.findViewById(R.id.options_container);
        ScrollView scrollContainer = (ScrollView)this.contentView.findViewById(R.id.options_scroll_container);
        optionsContainer.removeAllViews();

        for(Object element : this.options) {
            OptionItem option = (OptionItem)element;
            // The row is inflated against the container without attaching, so it gets LinearLayout
            // params, and addView attaches it below.
            View optionView = LayoutInflater.from(this.context).inflate(R.layout.item_web_setting_option, optionsContainer, false);
            View colorPreview = optionView.findViewById(R.id.color_preview);
            ImageView optionIcon = (ImageView)optionView.findViewById(R.id.icon);
            TextView optionText = (TextView)optionView.findViewById(R.id.option_text);
            ImageView checkIcon = (ImageView)optionView.findViewById(R.id.check_icon);
            optionText.setText(option.getText());
            // A missing resource hides the view with GONE, so it takes no space.
            if (option.getBgDrawable() != null) {
                colorPreview.setBackgroundResource(option.getBgDrawable().intValue());
                colorPreview.setVisibility(View.VISIBLE);
            } else {
                colorPreview.setVisibility(View.GONE);
            }

            if (option.getIconRes() != null) {
                optionIcon.setImageResource(option.getIconRes().intValue());
                optionIcon.setVisibility(View.VISIBLE);
            } else {
                optionIcon.setVisibility(View.GONE);
            }

            // Checked: the selected option, or the "default" one when nothing is selected
            int checkVisibility = 0;
            // Trace with selectedKey null: the "default" row fails both tests and stays VISIBLE
            // (0), and every other row gets GONE (8). Trace with selectedKey "x": only the "x" row
            // stays visible.
            if (!Intrinsics.areEqual(option.getKey(), this.selectedKey)
                    && (this.selectedKey != null || !Intrinsics.areEqual(option.getKey(), "default"))) {
                checkVisibility = 8;
            }
            checkIcon.setVisibility(checkVisibility);
            optionView.setOnClickListener((v) -> {
                AiGlossaryOptionPopup.onOptionClicked(this, option, v);
            });
            optionsContainer.addView(optionView);
        }

        // More than 7 options: cap the scroll area height
        int maxContentHeight = this.dpToPx(324);
        // -2 is WRAP_CONTENT. Seven rows wrap to their natural height, while eight or more fix the
        // scroll view at 324 dp and scroll inside it.
        int desiredScrollHeight = this.options.size() <= 7 ? -2 : maxContentHeight;
        ViewGroup.LayoutParams layoutParams = scrollContainer.getLayoutParams();
        layoutParams.height = desiredScrollHeight;
        scrollContainer.setLayoutParams(layoutParams);
    }

    private static final void onOptionClicked(AiGlossaryOptionPopup popup, OptionItem option, View view) {
        Tracker.onClick(view);
        // The callback runs before dismiss, and the "default" row maps to null, so the callback
        // sees it the same as no selection.
        popup.onOptionSelected.invoke(Intrinsics.areEqual(option.getKey(), "default") ? null : option);
        popup.dismiss();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Immutable row data: key is matched against selectedKey, text is the label, and the nullable
     * resource ids are optional.
     */
    public static final class OptionItem {
        private final String key;
        private final String text;
        private final Integer iconRes;
        private final Integer colorRes;
        private final Integer bgDrawable;

        public OptionItem(String key, String text, Integer iconRes, Integer colorRes, Integer bgDrawable) {
            this.key = key;
            this.text = text;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.bgDrawable = bgDrawable;
        }

        /**
         * Each mask bit forces one optional argument to null: 4 for iconRes, 8 for colorRes and
         * 0x10 for bgDrawable. For example, mask 0x14 keeps colorRes and nulls the other two,
         * while key and text are always passed through.
         */
        public OptionItem(String key, String text, Integer iconRes, Integer colorRes, Integer bgDrawable, int mask, DefaultConstructorMarker marker) {
            this(key, text, (mask & 4) != 0 ? null : iconRes, (mask & 8) != 0 ? null : colorRes,
                    (mask & 0x10) != 0 ? null : bgDrawable);
        }

        public final Integer getBgDrawable() {
            return this.bgDrawable;
        }

        public final Integer getIconRes() {
            return this.iconRes;
        }

        public final String getKey() {
            return this.key;
        }

        public final String getText() {
            return this.text;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof OptionItem)) {
                return false;
            }
            OptionItem item = (OptionItem) other;
            // Intrinsics.areEqual is null-safe, so two null ids count as equal.
            if (!Intrinsics.areEqual(this.key, item.key)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.text, item.text)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.iconRes, item.iconRes)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.colorRes, item.colorRes)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.bgDrawable, item.bgDrawable)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // key and text are dereferenced directly, so a null in either throws here, while a
            // null id adds 0, which keeps equal items equal in hash.
            int result = (this.key.hashCode() * 31 + this.text.hashCode()) * 31;
            result = (result + (this.iconRes == null ? 0 : this.iconRes.hashCode())) * 31;
            result = (result + (this.colorRes == null ? 0 : this.colorRes.hashCode())) * 31;
            return result + (this.bgDrawable != null ? this.bgDrawable.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "OptionItem(key=" + this.key + ", text=" + this.text + ", iconRes=" + this.iconRes + ", colorRes="
                    + this.colorRes + ", bgDrawable=" + this.bgDrawable + ")";
        }
    }
}
