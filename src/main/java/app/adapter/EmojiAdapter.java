/*
 * Shows StyleEmoji items as tappable emoji cells and highlights the selected ones. setEmojis
 * replaces the list and redraws every row. Each bind sets the emoji text, picks the background
 * from isSelected, and attaches a click handler. That handler passes the bound item to the
 * Function1 set through setListener, if one is set.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import java.util.List;

import app.translate.CreateStyleViewModel.StyleEmoji;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class EmojiAdapter extends RecyclerView.Adapter {
    private List emojis;
    private Function1 listener;

    public EmojiAdapter() {
        // Starts with an empty list, so getItemCount returns 0 before setEmojis is first called.
        this.emojis = CollectionsKt.emptyList();
    }

    /**
     * Static accessor that the holder's click helper uses to reach whichever listener is current.
     */
    public static final Function1 getListener(EmojiAdapter adapter) {
        return adapter.listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.onBindViewHolder((EmojiAdapter.EmojiViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return this.emojis.size();
    }

    public void onBindViewHolder(EmojiAdapter.EmojiViewHolder emojiViewHolder, int i) {
        emojiViewHolder.bind((StyleEmoji) this.emojis.get(i));
    }

    @Override
    public EmojiAdapter.EmojiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new EmojiAdapter.EmojiViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_emoji, viewGroup, false));
    }

    public final void setEmojis(List list) {
        this.emojis = list;
        // Notifies a full data change, because the old and new lists are never compared.
        this.notifyDataSetChanged();
    }

    public final void setListener(Function1 consumer) {
        this.listener = consumer;
    }

    public final class EmojiViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final TextView textView;

        public EmojiViewHolder(View view) {
            super(view);
            this.textView = (TextView) view.findViewById(R.id.emoji_text);
            this.container = (LinearLayout) view.findViewById(R.id.emoji_item_layout);
        }

        /**
         * Reads the listener at click time, so a listener set after binding still receives clicks.
         * With none set, the tap is only reported to Tracker.
         */
        private static final void onEmojiClicked(EmojiAdapter adapter, StyleEmoji item, View it) {
            Tracker.onClick(it);
            Function1 emojiListener = EmojiAdapter.getListener(adapter);
            if (emojiListener != null) {
                emojiListener.invoke(item);
            }
        }

        public final void bind(StyleEmoji item) {
            this.textView.setText(item.getEmoji().getText());
            if (item.isSelected()) {
                this.container.setBackgroundResource(R.drawable.emoji_item_select_bg);
            } else {
                // Clears the highlight, so a recycled cell that last showed a selected emoji does
                // not keep it.
                this.container.setBackgroundDrawable(null);
            }

            this.itemView.setOnClickListener(view -> onEmojiClicked(EmojiAdapter.this, item, view));
        }
    }
}
