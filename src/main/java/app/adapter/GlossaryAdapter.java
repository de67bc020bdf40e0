/*
 * Shows read-only glossary results, one row per item, with the source term, the target term and a
 * label combining part of speech and case handling. setItems copies the given list into the
 * adapter's own list and redraws every row. Binding runs from onBindViewHolder through bindItem to
 * GlossaryViewHolder.bind, which does all the text work.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.AIGlossaryDictItem;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GlossaryAdapter extends RecyclerView.Adapter<GlossaryAdapter.GlossaryViewHolder> {
    /**
     * Owned copy: setItems clears and refills it, so later changes to the caller's list do not
     * affect the rows.
     */
    private final List<AIGlossaryDictItem> items = new ArrayList<>();

    public static final class GlossaryViewHolder extends RecyclerView.ViewHolder {
        private final TextView extraView;
        private final TextView sourceView;
        private final TextView targetView;

        public GlossaryViewHolder(View view) {
            super(view);
            // All three text views must exist in the row layout, or the checks below throw while
            // the holder is built.
            Intrinsics.checkNotNullParameter(view, "itemView");
            View sourceView = view.findViewById(R.id.tv_item_ai_glossary_source_value);
            Intrinsics.checkNotNullExpressionValue(sourceView, "findViewById(...)");
            this.sourceView = (TextView) sourceView;
            View targetView = view.findViewById(R.id.tv_item_ai_glossary_target_value);
            Intrinsics.checkNotNullExpressionValue(targetView, "findViewById(...)");
            this.targetView = (TextView) targetView;
            View extraView = view.findViewById(R.id.tv_item_ai_glossary_extra);
            Intrinsics.checkNotNullExpressionValue(extraView, "findViewById(...)");
            this.extraView = (TextView) extraView;
        }

        public final void bind(AIGlossaryDictItem item) {
            Intrinsics.checkNotNullParameter(item, "item");
            Context context = this.itemView.getContext();
            String source = item.getSource();
            // A missing source or target shows as an empty string, so a recycled row does not keep
            // an old term.
            if (source == null) {
                source = "";
            }
            this.sourceView.setText(source);
            String target = item.getTarget();
            if (target == null) {
                target = "";
            }
            this.targetView.setText(target);
            // The default label is noun plus case-insensitive. A tag of WORD_TAG_LOC or
            // WORD_TAG_PER swaps only the part of speech, and every branch in this method uses the
            // case-insensitive string.
            String string = context.getString(R.string.part_of_speech_noun);
            StringBuilder append = new StringBuilder().append(string).append("/");
            String extraText = append.append(context.getString(R.string.glossary_entry_case_insensitive)).toString();
            String tag = item.getTag();
            // areEqual compares null-safely, so a null or unknown tag keeps the noun label.
            if (Intrinsics.areEqual(tag, AppConstant.WORD_TAG_LOC)) {
                extraText = context.getString(R.string.part_of_speech_loc) + "/" + context.getString(R.string.glossary_entry_case_insensitive);
            } else if (Intrinsics.areEqual(tag, AppConstant.WORD_TAG_PER)) {
                extraText = context.getString(R.string.part_of_speech_pre) + "/" + context.getString(R.string.glossary_entry_case_insensitive);
            }
            this.extraView.setText(extraText);
        }
    }

    public final void setItems(List<AIGlossaryDictItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // Clearing first means an empty list empties the view; notifyDataSetChanged then redraws
        // every row.
        this.items.clear();
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public GlossaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ai_glossary_result, viewGroup, false);
        Intrinsics.checkNotNull(inflate);
        return new GlossaryViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void bindItem(GlossaryViewHolder glossaryViewHolder, int i) {
        Intrinsics.checkNotNullParameter(glossaryViewHolder, "holder");
        glossaryViewHolder.bind(this.items.get(i));
    }

    @Override
    public void onBindViewHolder(GlossaryViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
