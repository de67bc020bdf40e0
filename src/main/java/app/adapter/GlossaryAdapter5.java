/*
 * Lists TranslationStyleModel entries, each with a name, a text icon, and a check mark on the one
 * whose id matches the selected style. setStyles copies the given list and setSelectedStyle stores
 * the selection; both then redraw every row. Each bind attaches a click handler that passes the
 * row position and a long-click handler that passes the style model. Both go to the
 * OnStyleClickListener, which may be absent.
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
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.StringUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GlossaryAdapter5 extends RecyclerView.Adapter {
    private final Context context;
    private List styles;
    /**
     * Matched against rows by _id only, so any instance carrying the same id marks the matching
     * row.
     */
    private TranslationStyleModel selectedStyle;
    private GlossaryAdapter5.OnStyleClickListener listener;

    public static final class StyleViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final TextView titleText;
        private final SimpleDraweeView icon;
        private final ImageView selectedIcon;
        private final TextView textIcon;

        public StyleViewHolder(View itemView, Context context) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.glossary_name);
            this.icon = (SimpleDraweeView) itemView.findViewById(R.id.glossary_icon);
            this.selectedIcon = (ImageView) itemView.findViewById(R.id.glossary_select);
            this.textIcon = (TextView) itemView.findViewById(R.id.glossary_text_icon);
            this.context = context;
        }

        /**
         * Always shows the text icon and hides the image icon, whatever the style holds.
         */
        public final void bind(TranslationStyleModel translationStyle, TranslationStyleModel selectedStyle) {
            this.titleText.setText(translationStyle.getName());
            this.icon.setVisibility(View.INVISIBLE);
            this.textIcon.setVisibility(View.VISIBLE);
            // A non-empty emoji takes precedence. Otherwise a name longer than one character
            // supplies its first grapheme. A one-character name skips both, leaving whatever text
            // the recycled view held.
            if (!TextUtils.isEmpty(translationStyle.getEmoji())) {
                this.textIcon.setText(translationStyle.getEmoji());
            } else if (translationStyle.getName() != null) {
                String name = translationStyle.getName();
                if (name != null && name.length() > 1) {
                    this.textIcon.setText(StringUtils.firstGrapheme(translationStyle.getName()));
                }
            }

            // TextUtils.equals treats two nulls as equal. So when nothing is selected, a style
            // whose _id is null is shown as selected.
            if (TextUtils.equals(selectedStyle != null ? selectedStyle.get_id() : null, translationStyle.get_id())) {
                this.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                this.selectedIcon.setVisibility(View.GONE);
            }
        }
    }

    public interface OnStyleClickListener {
        boolean onItemLongClick(TranslationStyleModel translationStyle);

        void onItemClick(int position);
    }

    public GlossaryAdapter5(Context context) {
        this.context = context;
        styles = new ArrayList();
    }

    /**
     * Passes only the position, so the listener must look up the style itself.
     */
    private static final void onItemClicked(GlossaryAdapter5 adapter, int position, View it) {
        Tracker.onClick(it);

        GlossaryAdapter5.OnStyleClickListener onStyleClickListener = adapter.listener;
        if (onStyleClickListener != null) {
            onStyleClickListener.onItemClick(position);
        }
    }

    /**
     * Returns false when no listener is set, so the long press is not consumed.
     */
    private static final boolean onItemLongClicked(GlossaryAdapter5 adapter, TranslationStyleModel translationStyle, View it) {
        GlossaryAdapter5.OnStyleClickListener onStyleClickListener = adapter.listener;
        if (onStyleClickListener != null) {
            return onStyleClickListener.onItemLongClick(translationStyle);
        }
        return false;
    }

    /**
     * The click lambda captures the bound position, while the long-click lambda captures the style
     * model itself.
     */
    public void onBindViewHolder(GlossaryAdapter5.StyleViewHolder viewHolder, int i) {
        TranslationStyleModel translationStyle = (TranslationStyleModel) this.styles.get(i);
        viewHolder.bind(translationStyle, this.selectedStyle);
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(GlossaryAdapter5.this, i, view));

        viewHolder.itemView.setOnLongClickListener(view -> onItemLongClicked(GlossaryAdapter5.this, translationStyle, view));
    }

    @Override
    public GlossaryAdapter5.StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StyleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_glossary, parent, false), this.context);
    }

    public final void setSelectedStyle(TranslationStyleModel selectedStyle) {
        this.selectedStyle = selectedStyle;
        this.notifyDataSetChanged();
    }

    public final void setStyles(List translationStyleModelList) {
        // Copies into a new mutable list, so later changes to the caller's list do not reach the
        // adapter until setStyles is called again.
        this.styles = CollectionsKt.toMutableList((Collection) translationStyleModelList);
        this.notifyDataSetChanged();
    }

    public final void setOnStyleClickListener(GlossaryAdapter5.OnStyleClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return styles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.onBindViewHolder((GlossaryAdapter5.StyleViewHolder) viewHolder, i);
    }
}
