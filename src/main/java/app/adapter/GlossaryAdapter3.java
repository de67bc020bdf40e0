/*
 * Lists glossary search results in a RecyclerView, one row per GlossarySearchResult, and colors
 * the part of each name that matches the search keyword. Callers replace or append results and set
 * the keyword and the header flag. The keyword and the header flag notify nothing, so they only
 * reach rows bound afterwards. Each bind fills in name, word count, a language direction label,
 * creation date and icon, shows the header only on the first row when enabled, and sends taps to
 * the click callback.
 */
package app.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.GlossarySearchResult;
import com.facebook.drawee.view.SimpleDraweeView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class GlossaryAdapter3 extends RecyclerView.Adapter {
    private final Activity context;
    private final Function1 onItemClick;
    private final List items;
    /**
     * Shared by all rows; shows the creation time to the day in the default locale.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Kept trimmed by setKeyword; the empty string turns highlighting off.
     */
    private String keyword;
    /**
     * Resolved from resources on first use and then cached.
     */
    private final Lazy highlightColor;
    /**
     * Starts true, so the first row shows its header unless a caller turns it off.
     */
    private boolean showHeader;

    public final class GlossaryViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;
        private final SimpleDraweeView iconView;
        private final TextView titleText;
        private final TextView countText;
        private final TextView directionText;
        private final TextView timeText;

        public GlossaryViewHolder(View itemView) {
            super(itemView);
            this.headerText = (TextView) itemView.findViewById(R.id.full_screen_type_title);
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.glossary_icon);
            this.titleText = (TextView) itemView.findViewById(R.id.glossary_title);
            this.countText = (TextView) itemView.findViewById(R.id.glossary_count);
            this.directionText = (TextView) itemView.findViewById(R.id.glossary_direction);
            this.timeText = (TextView) itemView.findViewById(R.id.glossary_time);
        }

        private static final void onItemClicked(GlossaryAdapter3 adapter, GlossarySearchResult data, View itView) {
            Tracker.onClick(itView);
            adapter.onItemClick.invoke(data);
        }

        public final void bind(GlossarySearchResult data, int position) {
            String transType = data.getTrans_type();
            titleText.setText(highlight(data.getName()));
            // The word count is followed directly by a localized suffix string.
            countText.setText(data.getWord_count() + context.getString(R.string.glossary_count));

            // Only position 0 can show the header; every other row hides it, so recycled views do
            // not keep a stale header.
            if (position == 0) {
                headerText.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            } else {
                headerText.setVisibility(View.GONE);
            }

            directionText.setVisibility(View.VISIBLE);
            // Only these six codes have a label; any other code hides the direction view for this
            // row.
            switch (transType) {
                case "en2zh":
                    directionText.setText(context.getString(R.string.my_glossary_direction_en_zh));
                    break;
                case "ja2zh":
                    directionText.setText(context.getString(R.string.my_glossary_direction_jp_zh));
                    break;
                case "ko2zh":
                    directionText.setText(context.getString(R.string.my_glossary_direction_ko_zh));
                    break;
                case "zh2en":
                    directionText.setText(context.getString(R.string.my_glossary_direction_zh_en));
                    break;
                case "zh2ja":
                    directionText.setText(context.getString(R.string.my_glossary_direction_zh_jp));
                    break;
                case "zh2ko":
                    directionText.setText(context.getString(R.string.my_glossary_direction_zh_ko));
                    break;
                default:
                    directionText.setVisibility(View.GONE);
                    break;
            }
            // created_at is in seconds and is scaled to milliseconds for Date.
            timeText.setText(dateFormat.format(new Date(data.getCreated_at() * 1000)));
            // TextUtils.isEmpty treats both null and "" as no icon, which selects the bundled
            // drawable.
            if (TextUtils.isEmpty(data.getIcon())) {
                iconView.setImageResource(R.drawable.my_glossary_icon);
            } else {
                iconView.setImageURI(data.getIcon());
            }
            // Replaced on each bind so the click carries the item currently shown.
            itemView.setOnClickListener(itView ->
                    onItemClicked(GlossaryAdapter3.this, data, itView));
        }
    }

    public GlossaryAdapter3(Activity context, Function1 onItemClick) {
        super();
        this.context = context;
        this.onItemClick = onItemClick;
        this.items = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        this.keyword = "";
        // Defers the color lookup until a highlight is actually drawn.
        this.highlightColor = LazyKt.lazy(() -> createHighlightColor());
        this.showHeader = true;
    }

    private final int createHighlightColor() {
        return ContextCompat.getColor(context, R.color.text_green);
    }

    private final int getHighlightColor() {
        return ((Number) highlightColor.getValue()).intValue();
    }

    // Colors the first case-insensitive match of the keyword.
    private final SpannableString highlight(String text) {
        SpannableString spannable = new SpannableString(text);
        // With no keyword the plain text is returned, unstyled.
        if (Intrinsics.areEqual(keyword, "")) {
            return spannable;
        }

        Locale locale = Locale.getDefault();
        String lowerText = text.toLowerCase(locale);
        String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
        // Both strings are lowercased first, so the match ignores case: "Hero Names" with keyword
        // "name" finds index 5 and colors chars 5–8, "Name".
        int startIndex = StringsKt.indexOf(lowerText, lowerKeyword, 0, false);
        if (startIndex >= 0) {
            // The exclusive bounds keep the color from spreading to text inserted at either edge
            // of the match.
            spannable.setSpan(new ForegroundColorSpan(getHighlightColor()), startIndex, keyword.length() + startIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public final void setItems(List list) {
        items.clear();
        // Replaces all rows and rebinds every one.
        items.addAll(list);
        notifyDataSetChanged();
    }

    public final void addItems(List list) {
        // Notifies only the appended range, starting at the old size.
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public final void setKeyword(String keyword) {
        // Leading and trailing spaces are dropped, so "  cat " matches as "cat"; already bound
        // rows keep their old highlight until they rebind.
        this.keyword = StringsKt.trim((CharSequence) keyword).toString();
    }

    public final void setShowHeader(boolean showHeader) {
        // Affects only the row at position 0, and only the next time it binds.
        this.showHeader = showHeader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GlossaryViewHolder) holder, position);
    }

    public void bindItem(GlossaryViewHolder holder, int position) {
        holder.bind((GlossarySearchResult) items.get(position), position);
    }

    @Override
    public GlossaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the Activity given to the constructor; attachToRoot is false because
        // RecyclerView attaches the row.
        return new GlossaryViewHolder(LayoutInflater.from(context).inflate(R.layout.glossary_search_item, parent, false));
    }
}
