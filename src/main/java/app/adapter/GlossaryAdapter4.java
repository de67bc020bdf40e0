/*
 * Lists glossaries for selection. The selected one is marked by comparing a name the caller
 * supplies, and users who are not VIP see a lock icon. setItems copies the caller's list into the
 * adapter's own list and records the selected name. bindGlossary styles each row from that name
 * and encodes "selected" as a text alpha of 0.9. The click handler reads that alpha back to decide
 * whether a click deselects the row or reports a selection to the listener.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 词汇表 Item Adapter
 */
public final class GlossaryAdapter4 extends RecyclerView.Adapter {
    private Activity activity;
    private String selectedName;
    private final OnGlossaryClickListener listener;
    /**
     * Owned by the adapter: it is filled by copying in setItems, so later changes to the caller's
     * list do not reach it.
     */
    private List items;
    /**
     * Pixel size of the lock icon. It is set in onCreateViewHolder, which always runs before a row
     * is bound, so bindGlossary can rely on it.
     */
    private int iconSize;

    public GlossaryAdapter4(Activity context, OnGlossaryClickListener listener) {
        this.items = new ArrayList();
        this.selectedName = "";
        this.activity = context;
        this.listener = listener;
    }

    public static final Activity getActivity(GlossaryAdapter4 adapter) {
        return adapter.activity;
    }

    public final OnGlossaryClickListener getListener() {
        return this.listener;
    }


    /**
     * Clears and refills the owned list, then rebinds every row. selectedName is compared with
     * each item's getNameRequest through TextUtils.equals, which treats two nulls as equal.
     */
    public final void setItems(List list, String selectedName) {
        this.selectedName = selectedName;
        this.items.clear();
        this.items.addAll((Collection) list);
        notifyDataSetChanged();
    }

    @Override
    public GlossaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 21.12 dp is converted to pixels for the current screen density.
        this.iconSize = DensityUtils.dpToPx(this.activity, 21.12f);
        View view = LayoutInflater.from(this.activity).inflate(R.layout.glossary_select_window_item, parent, false);
        return new GlossaryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindGlossary((GlossaryViewHolder) holder, i);
    }

    /**
     * Any exception inside is caught and ignored, so a row that fails part way keeps whatever
     * state the earlier steps left on that recycled view.
     */
    public void bindGlossary(GlossaryViewHolder holder, int position) {
        try {
            Glossary glossary = (Glossary) this.items.get(position);
            // Selected rows get green text, a green outline background and alpha 0.9. Unselected
            // rows get alpha 1.0. The click handler depends on this alpha difference.
            if (TextUtils.equals(this.selectedName, glossary.getNameRequest())) {
                ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setTextColor(Color.parseColor("#00BD58"));
                ((FrameLayout) holder.itemView.findViewById(R.id.glossary_select_layout)).setBackgroundResource(R.drawable.green_outline_lightgreen_r4_bt);
                ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setAlpha(0.9f);
            } else {
                ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setTextColor(this.activity.getColor(R.color.web_text_normally));
                ((FrameLayout) holder.itemView.findViewById(R.id.glossary_select_layout)).setBackgroundResource(R.drawable.glossary_select_item_unchecked_bg);
                ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setAlpha(1.0f);
            }
            // The language-pair code picks a label suffix that is appended to getName1. An unknown
            // code adds an empty suffix, and a null code throws inside the switch, which the catch
            // swallows.
            String trans_type = glossary.getTrans_type();
            String string;
            switch (trans_type) {
                case "en2zh":
                    string = this.activity.getString(R.string.glossary_select_language_en_zh);
                    break;
                case "ja2zh":
                    string = this.activity.getString(R.string.glossary_select_language_jp_zh);
                    break;
                case "ko2zh":
                    string = this.activity.getString(R.string.glossary_select_language_ko_zh);
                    break;
                case "zh2en":
                    string = this.activity.getString(R.string.glossary_select_language_zh_en);
                    break;
                case "zh2ja":
                    string = this.activity.getString(R.string.glossary_select_language_zh_jp);
                    break;
                case "zh2ko":
                    string = this.activity.getString(R.string.glossary_select_language_zh_ko);
                    break;
                default:
                    string = "";
                    break;
            }
            ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setText(glossary.getName1() + string);
            // VIP users see no left drawable; everyone else sees the lock icon at iconSize by
            // iconSize pixels.
            if (UserManager.getInstance().isVip()) {
                ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setLeftDrawable(null);
            } else {
                ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setLeftDrawableWithBounds(R.drawable.lock_green, this.iconSize, this.iconSize);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Holds no cached views; each click and each bind finds the text view and layout by id.
     */
    public final class GlossaryViewHolder extends RecyclerView.ViewHolder {
        public GlossaryViewHolder(View view) {
            super(view);
            itemView.setOnClickListener(clicked -> onItemClick(this, GlossaryAdapter4.this, clicked));
        }

        /**
         * For VIP users, a row drawn as selected is deselected: the listener is told, and the row
         * is restyled directly without a rebind. Any other VIP click, and every click from a user
         * who is not VIP, goes to onGlossaryClick. selectedName is not changed here, so a later
         * rebind styles rows by the name last passed to setItems.
         */
        private static final void onItemClick(GlossaryViewHolder holder, GlossaryAdapter4 adapter, View view) {
            Tracker.onClick(view);
            if (UserManager.getInstance().isVip()) {
                // a selected item is drawn with alpha 0.9, so clicking it again deselects it
                if (((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).getAlpha() != 1.0f) {
                    if (adapter.getListener() != null) {
                        OnGlossaryClickListener listener = adapter.getListener();
                        listener.onGlossaryDeselected(holder.itemView);
                    }
                    ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setTextColor(GlossaryAdapter4.getActivity(adapter).getColor(R.color.web_text_normally));
                    ((FrameLayout) holder.itemView.findViewById(R.id.glossary_select_layout)).setBackgroundResource(R.drawable.glossary_select_item_unchecked_bg);
                    ((DrawableTextView) holder.itemView.findViewById(R.id.glossary_select_tv)).setAlpha(1.0f);
                    return;
                }
                if (adapter.getListener() != null) {
                    OnGlossaryClickListener listener = adapter.getListener();
                    listener.onGlossaryClick(holder.itemView);
                    return;
                }
            } else if (adapter.getListener() != null) {
                OnGlossaryClickListener listener = adapter.getListener();
                listener.onGlossaryClick(holder.itemView);
            }
        }
    }



    public interface OnGlossaryClickListener {
        void onGlossaryClick(View view);
        void onGlossaryDeselected(View view);
    }
}
