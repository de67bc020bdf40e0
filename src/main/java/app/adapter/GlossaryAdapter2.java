/*
 * Shows a list of Glossary items, each with an image icon or a one-letter text icon, and marks the
 * item whose name equals the current keyword. setGlossaries and setKeyword both replace state and
 * call notifyDataSetChanged, so every visible row rebinds with the new list or selection. Taps
 * reach the optional GlossaryClickListener only as the row's adapter position, and the listener's
 * owner maps that position back to an item.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Glossary;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GlossaryAdapter2 extends RecyclerView.Adapter<GlossaryAdapter2.GlossaryViewHolder> {
    private final Context context;
    /**
     * Raw list of Glossary. It starts empty, so getItemCount is 0 until setGlossaries runs.
     */
    private List glossaries;
    private String keyword;
    private GlossaryClickListener listener;

    public static final class GlossaryViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final SimpleDraweeView iconView;
        private final TextView nameView;
        private final ImageView selectedIcon;
        private final TextView textIconView;

        public GlossaryViewHolder(View itemView, Context context) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.glossary_name);
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.glossary_icon);
            this.selectedIcon = (ImageView) itemView.findViewById(R.id.glossary_select);
            this.textIconView = (TextView) itemView.findViewById(R.id.glossary_text_icon);
            this.context = context;
        }

        /**
         * The displayed text comes from getName1, but the selection test uses getName, so the
         * keyword must match getName.
         */
        public final void bind(Glossary glossary, String keyword) {
            this.nameView.setText(glossary.getName1());
            // A non-empty icon URI shows the image and hides the text icon. Otherwise the image
            // view becomes INVISIBLE rather than GONE, so it keeps its layout space while the text
            // icon is shown.
            if (!TextUtils.isEmpty(glossary.getIcon())) {
                this.iconView.setImageURI(glossary.getIcon());
                this.textIconView.setVisibility(View.GONE);
                this.iconView.setVisibility(View.VISIBLE);
            } else {
                this.iconView.setVisibility(View.INVISIBLE);
                this.textIconView.setVisibility(View.VISIBLE);
                // Takes the first character only when the name has at least two characters; for
                // example "Term" gives "T". A null or one-character name sets no text here.
                if (glossary.getName1() != null && glossary.getName1().length() > 1) {
                    this.textIconView.setText(glossary.getName1().substring(0, 1));
                }
            }
            // TextUtils.equals treats two nulls as equal, so while no keyword is set, an item
            // whose getName is null is marked selected.
            if (TextUtils.equals(keyword, glossary.getName())) {
                this.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                this.selectedIcon.setVisibility(View.GONE);
            }
        }
    }

    public interface GlossaryClickListener {
        void onItemClick(int position);
    }

    public GlossaryAdapter2(Context context) {
        this.context = context;
        this.glossaries = new ArrayList();
    }

    @Override
    public GlossaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GlossaryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_glossary, parent, false), this.context);
    }

    public final void setKeyword(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    public final void setOnItemClickListener(GlossaryClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    public final void setGlossaries(List glossaryList) {
        // toMutableList copies the elements into a new list. Later changes to the caller's list
        // don't reach the adapter until setGlossaries is called again.
        this.glossaries = CollectionsKt.toMutableList((Collection) glossaryList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.glossaries.size();
    }

    public void bindGlossary(GlossaryViewHolder holder, int position) {
        holder.bind((Glossary) this.glossaries.get(position), this.keyword);
        // The lambda captures position at bind time. Every data change made through this adapter
        // triggers a full rebind, which installs a fresh listener with the current position.
        holder.itemView.setOnClickListener(view -> {
            Tracker.onClick(view);
            GlossaryAdapter2.GlossaryClickListener glossaryClickListener = this.listener;
            // With no listener set, a tap goes no further than the tracker call.
            if (glossaryClickListener != null) {
                glossaryClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(GlossaryViewHolder holder, int position) {
        bindGlossary(holder, position);
    }
}
