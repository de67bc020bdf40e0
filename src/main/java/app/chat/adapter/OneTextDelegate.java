/*
 * Displays chat entries with type code 4 or 13 as a single text bubble with no translation, taking
 * the text from the image-text payload's URL field. createViewHolder inflates the layout and caps
 * the text width, and bindViewHolder sets padding, font size, text and three handlers. A long
 * press on the text and a tap on the more button both call the listener's long-click callback, so
 * they lead to the same action. A plain tap on the text goes to onItemClick instead.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ImageTextData;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.utils.DialogueSetManager;
import com.evvabex.activity.utils.DensityUtils;

/**
 * 不走翻译逻辑，仅展示文本
 */
public class OneTextDelegate extends ChatItemDelegate {
    
    /**
     * The superclass keeps the context, and createViewHolder and the padding code read it from
     * there.
     */
    public OneTextDelegate(Context context) {
        super(context);
    }
    
    /**
     * Only Information objects may be offered here, because the cast throws for any other type;
     * null falls through to isNounItem and yields false.
     */
    @Override
    public boolean matches(Object item) {
        return isOneTextItem((Information) item);
    }
    
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder,
                         int position,
                         Information item,
                         int adapterPosition) {
    
        ImageTextData data = item.getImageTextData();
    
        // With no payload the method leaves the holder's views exactly as they were.
        if (data == null) {
        
            return;
        
        }
    
    
        if (viewHolder instanceof OneTextViewHolder) {
       
            
            
            // Only the row at position 0 gets an 18dp bottom padding, converted to pixels by
            // DensityUtils.dpToPx. Every other row is reset to zero, because a recycled holder
            // keeps the padding from its previous position.
            if (position == 0) {
                ((OneTextViewHolder) viewHolder).textLayout.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 18.0F));
            } else {
                ((OneTextViewHolder) viewHolder).textLayout.setPadding(0, 0, 0, 0);
            
            }
    
            // The font size is read on every bind, so a changed dialogue setting shows up as rows
            // rebind.
            DialogueSetManager dialogueSetManager = new DialogueSetManager();
            OneTextViewHolder holder = (OneTextViewHolder) viewHolder;
            holder.textOne.setTextSize(dialogueSetManager.getFontSize());
            // The bubble text comes from the payload's URL field, not from a title or summary.
            holder.textOne.setText(data.getUrl());
            
            holder.textOne.setOnLongClickListener(
                    v -> {
                        if (listener != null) {
                            listener.onItemLongClick(v, viewHolder, item, position);
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire on release.
                        return true;
                    });
            
            // The more button passes textOne rather than itself, so the listener gets the same
            // anchor view as a real long press on the text.
            holder.moreButton.setOnClickListener(
                    v -> {
                        Tracker.onClick(v);
                        if (listener != null) {
                            listener.onItemLongClick(holder.textOne, viewHolder, item, position);
                        }
                    });
            
            holder.textOne.setOnClickListener(
                    v -> {
                        Tracker.onClick(v);
                        if (listener != null) {
                            listener.onItemClick(v, viewHolder);
                        }
                    });
        }
    }
    
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new OneTextViewHolder(LayoutInflater.from(context).inflate(R.layout.main_recycler_right_onetext, parent, false));
    }
    
    /**
     * Returns false for null; otherwise true only for type code 4 or 13.
     */
    public boolean isOneTextItem(Information listItem) {
        if (listItem == null) {
        
            return false;
        } else {
        
            return listItem.getType() == 4 || listItem.getType() == 13;
        
        }
    }
    
    /**
     * Caches the text view, its padded container and the more button once, when the holder is
     * created.
     */
    public class OneTextViewHolder extends RecyclerView.ViewHolder {
        private TextView textOne;
        private LinearLayout textLayout;
        private View moreButton;
        
        public OneTextViewHolder(View itemView) {
            super(itemView);
            textOne = itemView.findViewById(R.id.main_recyclerview_right_text_one);
            textOne.setMaxWidth(styleId);
            textLayout = itemView.findViewById(R.id.onetext_layout);
            moreButton = itemView.findViewById(R.id.dialogue_item_more);
        }
    }
    
}
