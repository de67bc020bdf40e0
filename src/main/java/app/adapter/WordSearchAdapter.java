/*
 * Shows a list of word search results, highlighting the current keyword in each source and target
 * and labelling each entry's part of speech and translation direction. Rows bind from an internal
 * list that replaceAll swaps out entirely and addResults extends at the end. setKeyword and
 * setShowTitle only store values that are read at the next bind. Taps go back to the host through
 * three Kotlin function callbacks, each receiving the row's WordSearchResult.
 */
package app.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.WordSearchResult;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WordSearchAdapter extends RecyclerView.Adapter<WordSearchAdapter.WordSearchViewHolder> {

    private final Activity activity;
    /**
     * Each callback is invoked with the bound WordSearchResult, and its return value is ignored.
     */
    private final Function1 onItemClick;
    private final Function1 onEditName;
    private final Function1 onDelete;

    private final List<WordSearchResult> results = new ArrayList<>();

    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    /**
     * Starts empty, so nothing is highlighted until setKeyword stores a non-blank value.
     */
    private String keyword = "";

    /**
     * Holds the boxed colour int, resolved on first use and read through getHighlightColor.
     */
    private final Lazy highlightColor;

    /**
     * Controls only the header on the first row.
     */
    private boolean showTitle = true;

    public WordSearchAdapter(Activity context, Function1 onItemClick, Function1 onEditName, Function1 onDelete) {
        this.activity = context;
        this.onItemClick = onItemClick;
        this.onEditName = onEditName;
        this.onDelete = onDelete;
        // color is resolved lazily on first highlight
        this.highlightColor = LazyKt.lazy(() -> {
            return ContextCompat.getColor(activity, R.color.text_green);
        });
    }

    private int getHighlightColor() {
        return ((Number) highlightColor.getValue()).intValue();
    }

    private SpannableString highlight(String text) {
        SpannableString span = new SpannableString(text);
        // An empty keyword leaves the text plain.
        if (keyword.length() == 0) return span;
        Locale locale = Locale.getDefault();
        String lowerText = text.toLowerCase(locale);

        String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
        // Case-insensitive first match, lowering both strings with the default locale. Example:
        // keyword "App" in text "my apple" gives start 3 and a span from 3 to 6; no match gives -1
        // and no span.
        int start = StringsKt.indexOf(lowerText, lowerKeyword,  0, false);
        if (start >= 0) {
            span.setSpan(
                    new ForegroundColorSpan(getHighlightColor()),
                    start,
                    start + keyword.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return span;
    }

    @Override
    public WordSearchAdapter.WordSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.word_search_item, parent, false);
        return new WordSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WordSearchAdapter.WordSearchViewHolder holder, int position) {
        holder.bind(results.get(position), position);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public final void replaceAll(List<WordSearchResult> list) {
        results.clear();
        // Copies the given elements into the adapter's own list, so later adds or removes on the
        // passed list don't change the rows.
        results.addAll(list);
        notifyDataSetChanged();
    }

    public final void addResults(List<WordSearchResult> list) {
        int start = results.size();
        results.addAll(list);
        // Only the appended range is announced. Example: 10 rows plus 5 new ones gives an insert
        // of 5 rows starting at 10.
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * Stores the keyword trimmed by StringsKt.trim; the stored value is used on the next bind, so
     * callers must refresh rows for it to take effect.
     */
    public final void setKeyword(String string) {
        keyword = StringsKt.trim(string).toString();
    }

    /**
     * Read in bind, so the first row must be rebound for a change to show.
     */
    public final void setShowTitle(boolean show) {
        this.showTitle = show;
    }

    public final class WordSearchViewHolder extends RecyclerView.ViewHolder {

        private final TextView wordSource;
        private final TextView wordTarget;
        private final TextView dictName;
        private final TextView wordTag;
        private final TextView direction;
        private final TextView fullScreenTitle;
        private final TextView editButton;
        private final TextView deleteButton;
        private final View dictLayout;

        public WordSearchViewHolder(View itemView) {
            super(itemView);
            wordSource = (TextView) itemView.findViewById(R.id.word_source);
            wordTarget = (TextView) itemView.findViewById(R.id.word_target);
            dictName = (TextView) itemView.findViewById(R.id.dict_name);
            wordTag = (TextView) itemView.findViewById(R.id.word_tag);
            direction = (TextView) itemView.findViewById(R.id.word_direction);
            fullScreenTitle = (TextView) itemView.findViewById(R.id.full_screen_type_title);
            editButton = (TextView) itemView.findViewById(R.id.edit);
            deleteButton = (TextView) itemView.findViewById(R.id.delete);
            dictLayout = itemView.findViewById(R.id.dict_layout);
        }

        public final void bind(WordSearchResult data, int position) {

            // Source and target are highlighted with the same keyword.
            wordSource.setText(highlight(data.getSource()));
            wordTarget.setText(highlight(data.getTarget()));
            // A null dictionary name shows as empty text.
            dictName.setText(data.getDict_name() == null ? "" : data.getDict_name());
            // Only the first row can show the header, and only while showTitle is true; every
            // other row hides it.
            if (position == 0 ) {
                fullScreenTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            } else {
                fullScreenTitle.setVisibility(View.GONE);
            }
            String tag = data.getTag();
            // LOC and PER tags map to their own labels; any other tag, null included, shows the
            // noun label.
            if (Objects.equals(tag, AppConstant.WORD_TAG_LOC)) {
                wordTag.setText(R.string.part_of_speech_loc);
            } else if (Objects.equals(tag, AppConstant.WORD_TAG_PER)) {
                wordTag.setText(R.string.part_of_speech_pre);
            } else {
                wordTag.setText(R.string.part_of_speech_noun);
            }

            String transType = data.getTrans_type();
            // Known direction codes set the direction label; any other code hides the direction
            // view.
            switch (transType) {
                case "en2zh":
                    direction.setText(activity.getString(R.string.my_glossary_direction_en_zh));
                    break;
                case "ja2zh":
                    direction.setText(activity.getString(R.string.my_glossary_direction_jp_zh));
                    break;
                case "ko2zh":
                    direction.setText(activity.getString(R.string.my_glossary_direction_ko_zh));
                    break;
                case "zh2en":
                    direction.setText(activity.getString(R.string.my_glossary_direction_zh_en));
                    break;
                case "zh2ja":
                    direction.setText(activity.getString(R.string.my_glossary_direction_zh_jp));
                    break;
                case "zh2ko":
                    direction.setText(activity.getString(R.string.my_glossary_direction_zh_ko));
                    break;
                default:
                    direction.setVisibility(View.GONE);
                    break;
            }

            // Tapping either the dictionary area or the dictionary name opens the item through
            // onItemClick.
            dictLayout.setOnClickListener((view -> {
                Tracker.onClick(view);
                onItemClick.invoke(data);
            }));

            dictName.setOnClickListener((view -> {
                Tracker.onClick(view);
                onItemClick.invoke(data);
            }));

            editButton.setOnClickListener((view -> {
                Tracker.onClick(view);
                onEditName.invoke(data);
            }));

            deleteButton.setOnClickListener((view -> {
                Tracker.onClick(view);
                onDelete.invoke(data);
            }));
        }
    }
}
