/*
 * Lists glossary entries, each row having edit and delete buttons. Each holder wires its two
 * buttons once, when it is created, to the GlossaryEntryListener, passing the row's item view so
 * the listener can locate the row itself. bindItem fills the source, the target and a label of
 * part of speech and case from the entry at the bound position. The list given to the constructor
 * is used as it is.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.GlossaryEntry;
import com.evvabex.activity.view.DrawableTextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GlossaryEntryAdapter extends RecyclerView.Adapter<GlossaryEntryAdapter.GlossaryEntryViewHolder> {
    private Activity activity;
    private final GlossaryEntryListener listener;
    /**
     * Held by reference: changes the caller makes to this list appear only after the adapter is
     * notified.
     */
    private List<GlossaryEntry> entries;

    public interface GlossaryEntryListener {
        void onDeleteClick(View view);

        void onEditClick(View view);
    }

    /**
     * Non-static, so its click handlers can reach the enclosing adapter's listener.
     */
    public final class GlossaryEntryViewHolder extends RecyclerView.ViewHolder {

        public GlossaryEntryViewHolder(View view) {
            super(view);
            // Button listeners are set here rather than in bindItem, so they are attached once per
            // holder and still work after the holder is rebound to another entry.
            Intrinsics.checkNotNullParameter(view, "view");
            ((DrawableTextView) this.itemView.findViewById(R.id.delete)).setOnClickListener(clicked -> onDeleteClicked(GlossaryEntryAdapter.this, this, clicked));
            ((DrawableTextView) this.itemView.findViewById(R.id.edit)).setOnClickListener(clicked -> onEditClicked(GlossaryEntryAdapter.this, this, clicked));
        }

        // The listener receives the whole item view, not the clicked button.
        private static final void onDeleteClicked(GlossaryEntryAdapter adapter, GlossaryEntryViewHolder holder, View view) {
            Tracker.onClick(view);
            GlossaryEntryListener listener = adapter.getListener();
            View itemView = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            listener.onDeleteClick(itemView);
        }

        /**
         * Same path as delete: it records the click, then hands the whole item view to
         * onEditClick.
         */
        private static final void onEditClicked(GlossaryEntryAdapter adapter, GlossaryEntryViewHolder holder, View view) {
            Tracker.onClick(view);
            GlossaryEntryListener listener = adapter.getListener();
            View itemView = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            listener.onEditClick(itemView);
        }
    }

    public final GlossaryEntryListener getListener() {
        return this.listener;
    }

    /**
     * The activity, the list and the listener must be non-null; the activity is used both to
     * inflate rows and to resolve label strings.
     */
    public GlossaryEntryAdapter(Activity activity, List<GlossaryEntry> list, GlossaryEntryListener glossaryEntryListener) {
        Intrinsics.checkNotNullParameter(activity, "context");
        Intrinsics.checkNotNullParameter(list, "datas");
        Intrinsics.checkNotNullParameter(glossaryEntryListener, "onClickListener");
        this.listener = glossaryEntryListener;
        this.activity = activity;
        this.entries = list;
    }

    @Override
    public GlossaryEntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "p0");
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.glossary_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        return new GlossaryEntryViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.entries.size();
    }

    public void bindItem(GlossaryEntryViewHolder glossaryEntryViewHolder, int i) {
        String partOfSpeech;
        Intrinsics.checkNotNullParameter(glossaryEntryViewHolder, "p0");
        GlossaryEntry glossaryEntry = this.entries.get(i);
        View itemView = glossaryEntryViewHolder.itemView;
        ((TextView) itemView.findViewById(R.id.glossary_title)).setText(glossaryEntry.getSource());
        ((TextView) itemView.findViewById(R.id.glossary_translation)).setText(glossaryEntry.getTarget());
        // WORD_TAG_LOC and WORD_TAG_PER each select their own part-of-speech label; any other tag,
        // null included, falls back to noun.
        String tag = glossaryEntry.getTag();
        if (Intrinsics.areEqual(tag, AppConstant.WORD_TAG_LOC)) {
            partOfSpeech = this.activity.getString(R.string.part_of_speech_loc);
        } else if (Intrinsics.areEqual(tag, AppConstant.WORD_TAG_PER)) {
            partOfSpeech = this.activity.getString(R.string.part_of_speech_pre);
        } else {
            partOfSpeech = this.activity.getString(R.string.part_of_speech_noun);
        }
        Intrinsics.checkNotNull(partOfSpeech);
        // Unlike GlossaryAdapter, the case half follows the entry's case_sensitive flag. A LOC
        // entry with case_sensitive true shows the location label, a slash, then the
        // case-sensitive label.
        String caseLabel = glossaryEntry.getCase_sensitive() ? this.activity.getString(R.string.glossary_entry_case_sensitive) : this.activity.getString(R.string.glossary_entry_case_insensitive);
        Intrinsics.checkNotNull(caseLabel);
        ((TextView) itemView.findViewById(R.id.glossary_part_of_speech)).setText(partOfSpeech + "/" + caseLabel);
    }

    @Override
    public void onBindViewHolder(GlossaryEntryViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
