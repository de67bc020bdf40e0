/*
 * Binds list items of type 7, which hold dictionary entries: headword, optional pronunciation and
 * explanations, all in the font size from the dialogue settings. The background depends on the
 * entry's bgType. Below the entry, the evaluate bar gets either the search icon or the "more" view
 * in its search slot, depending on whether the item also carries image-text data. A long press and
 * the "more" button pass the item to onItemSelected, and a tap calls onItemLongClick.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.DictionaryData;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.utils.DialogueSetManager;

import app.core.AppInitializer;

/**
 * Description : 词典条目
 */
public class TextDelegate extends ChatItemDelegate {
    public TextDelegate(Context context) {
        super(context);
    }

    @Override
    public boolean matches(Object info) {
        return isDictionaryInfo((Information) info);
    }

    @Override
    public void bindViewHolder(final RecyclerView.ViewHolder holder, final int position, final Information info, int bk) {
        DictionaryData dictionaryData = info.getDictionaryData();
        if (dictionaryData != null && holder instanceof DictionaryViewHolder) {
            // The settings singleton is read on every bind, so a changed font size applies the
            // next time rows rebind.
            DialogueSetManager dialogueSetManager = DialogueSetManager.Companion.getInstance();

            ((DictionaryViewHolder) holder).title.setText(dictionaryData.getItem());
            ((DictionaryViewHolder) holder).title.setTextSize(dialogueSetManager.getFontSize());
            // An empty or null pronunciation hides its view, so recycled rows do not show stale
            // text.
            if (TextUtils.isEmpty(dictionaryData.getPron())) {
                ((DictionaryViewHolder) holder).pron.setVisibility(View.GONE);
            } else {
                ((DictionaryViewHolder) holder).pron.setText(dictionaryData.getPron());
                ((DictionaryViewHolder) holder).pron.setVisibility(View.VISIBLE);
                ((DictionaryViewHolder) holder).pron.setTextSize(dialogueSetManager.getFontSize());
            }

            // bgType 0 uses the Chinese background; any other value uses the second one.
            if (dictionaryData.getBgType() == 0) {
                // 中文
                ((DictionaryViewHolder) holder).itemLayout.setBackgroundResource(R.drawable.main_list_dictionary_zh_bg);
            } else {
                ((DictionaryViewHolder) holder).itemLayout.setBackgroundResource(R.drawable.main_list_dictionary_en_bd);
            }

            ((DictionaryViewHolder) holder).explanations.setText(dictionaryData.getExplainations());
            ((DictionaryViewHolder) holder).explanations.setTextSize(dialogueSetManager.getFontSize());

            ((DictionaryViewHolder) holder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (listener != null) {
                        // The entry layout, not the button, is passed so the listener gets the
                        // same view as a long press.
                        listener.onItemSelected(((DictionaryViewHolder) holder).itemLayout, holder, info, position);
                    }
                }
            });
            // Without image-text data, the search icon fills the search slot, so the first item
            // can open a web search for the headword. With such data, the "more" view fills it
            // instead.
            if (info.getImageTextData() == null) {
                // For the one channel named in this comparison, these two visibility changes are
                // skipped. bindEvaluateState still runs and may change the slot's visibility
                // itself.
                if (!android.text.TextUtils.equals(AppInitializer.channel, "huawei")) {
                    ((DictionaryViewHolder) holder).evaluateMore.setVisibility(View.GONE);
                    ((DictionaryViewHolder) holder).search.setVisibility(View.VISIBLE);
                }
                // reason and evaluateText are null, so only the first-item branches can show the
                // bar; every other position hides it.
                bindEvaluateState(position, info, holder, ((DictionaryViewHolder) holder).evaluateLayout,
                        ((DictionaryViewHolder) holder).evaluateUp, ((DictionaryViewHolder) holder).evaluateDown,
                        ((DictionaryViewHolder) holder).search, null, null, null);
            } else {
                if (!android.text.TextUtils.equals(AppInitializer.channel, "huawei")) {
                    ((DictionaryViewHolder) holder).evaluateMore.setVisibility(View.VISIBLE);
                    ((DictionaryViewHolder) holder).search.setVisibility(View.GONE);
                }
                bindEvaluateState(position, info, holder, ((DictionaryViewHolder) holder).evaluateLayout,
                        ((DictionaryViewHolder) holder).evaluateUp, ((DictionaryViewHolder) holder).evaluateDown,
                        ((DictionaryViewHolder) holder).evaluateMore, null, null, null);
            }
            ((DictionaryViewHolder) holder).itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(v, holder, info, position);
                    }
                    // true consumes the long press.
                    return true;
                }
            });
            ((DictionaryViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (listener != null) {
                        // A tap calls onItemLongClick; the long press above calls onItemSelected.
                        listener.onItemLongClick(v, holder);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.main_recycler_left_dictionary, parent, false);
        return new DictionaryViewHolder(itemView);
    }

    public boolean isDictionaryInfo(Information info) {
        if (info == null) {
            return false;
        }
        // Type 7 alone decides the match; bindViewHolder separately checks that the dictionary
        // data is non-null.
        return info.getType() == 7;
    }

    public class DictionaryViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView explanations;
        private TextView pron;
        private LinearLayout itemLayout;
        private ImageView search;

        private LinearLayout evaluateLayout;
        private TextView evaluateMore;
        private View moreButton;
        private ImageView evaluateUp;
        private ImageView evaluateDown;

        public DictionaryViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.main_recyclerview_dictionary_title);
            explanations = (TextView) itemView.findViewById(R.id.main_recyclerview_dictionary_explainations);
            pron = (TextView) itemView.findViewById(R.id.main_recyclerview_dictionary_pron);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.left_dictionary_layout);
            search = (ImageView) itemView.findViewById(R.id.evaluate_search);

            evaluateLayout = (LinearLayout) itemView.findViewById(R.id.evaluate_layout);
            evaluateMore = (TextView) itemView.findViewById(R.id.evaluate_more);
            evaluateUp = (ImageView) itemView.findViewById(R.id.evaluate_up);
            evaluateDown = (ImageView) itemView.findViewById(R.id.evaluate_down);
            moreButton = itemView.findViewById(R.id.dialogue_item_more);

        }
    }
}
