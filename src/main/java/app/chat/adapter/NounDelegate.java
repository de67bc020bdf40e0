/*
 * Renders chat entries whose type code is 8 as a card with a two-line title, a two-line summary,
 * an optional image and an optional link row. The adapter calls matches to choose this delegate
 * and createViewHolder to inflate the card layout once. It then calls bindViewHolder each time a
 * recycled holder is reused for an item. Taps and long presses go to the listener inherited from
 * ChatItemDelegate, and the rating buttons are wired through the inherited bindEvaluateState.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ImageTextData;
import com.evvabex.activity.model.Information;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 名词解释消息代理
 */
public class NounDelegate extends ChatItemDelegate {
    
    /**
     * The context goes to the superclass, and createViewHolder later reads it to inflate the card
     * layout.
     */
    public NounDelegate(Context context) {
        super(context);
    }

    /**
     * The cast means the adapter may only offer Information objects here; any other type throws
     * ClassCastException, while null reaches isNounItem and yields false.
     */
    @Override
    public boolean matches(Object item) {
        return isNounItem((Information) item);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder,
                         int position,
                         Information item,
                         int adapterPosition) {
        
        ImageTextData data = item.getImageTextData();
        
        
        // Without an image-text payload the method returns before touching any view, so the holder
        // keeps whatever it showed before.
        if (data == null) {
            return;
        }
        
        // A holder built by another delegate fails this check, and nothing is bound to it.
        if (viewHolder instanceof NounViewHolder) {
            NounViewHolder holder = (NounViewHolder) viewHolder;
            // Each text view stacks the source string over the target string, joined by a newline,
            // so a title pair "apple" and "pomme" shows as two lines.
            holder.titleView.setText(data.getTitleSource() + "\n" + data.getTitleTarget());
            holder.synopsisView.setText(data.getSummarySource() + "\n" + data.getSummaryTarget());
            // Visibility is set in both branches because holders are recycled. GONE also collapses
            // the image's space instead of leaving a blank gap.
            if (TextUtils.isEmpty(data.getImageUrl())) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageURI(data.getImageUrl());
            }
            // The click listener is cleared when there is no link, because a recycled holder may
            // still carry the listener bound for an earlier item that had one.
            if (TextUtils.isEmpty(data.getUrl())) {
                holder.nounLayout.setOnClickListener(null);
                holder.urlLayout.setVisibility(View.GONE);
            } else {
                holder.urlLayout.setVisibility(View.VISIBLE);
                holder.urlView.setText(data.getUrl());
                holder.nounLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        if (listener != null) {
                            listener.onItemClick(view, viewHolder);
                        }
                    }
                });
            }
            
            
            // The last three slots are null because this card has no style editor, style label or
            // style text to wire.
            bindEvaluateState(position, item, viewHolder, holder.evaluateLayout,
                    holder.evaluateUp, holder.evaluateDown, holder.evaluateSearch, null, null, null);
            
            // The long press passes the item and its position so the listener can act on this
            // specific message.
            holder.nounLayout.setOnLongClickListener(
                    v -> {
                        if (listener != null) {
                            listener.onItemLongClick(v, viewHolder, item, position);
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire on release.
                        return true;
                    });
            
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new NounViewHolder(LayoutInflater.from(context).inflate(
                R.layout.main_recycler_left_noun, parent, false));
    }

    /**
     * Returns false for null and otherwise true only for an exact type code of 8.
     */
    public boolean isNounItem(Information listItem) {
    
        if (listItem == null) {
        
            return false;
        } else {
        
            return listItem.getType() == 8;
        
        }
    }

    /**
     * Looks up every child view once at creation, so rebinding a recycled card needs no further
     * findViewById calls.
     */
    public class NounViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView synopsisView;
        private SimpleDraweeView imageView;
        private TextView urlView;
        private FrameLayout urlLayout;
        private LinearLayout nounLayout;
        private LinearLayout evaluateLayout;
        private ImageButton evaluateUp;
        private ImageButton evaluateDown;
        private ImageButton evaluateSearch;

        public NounViewHolder(View itemView) {
            super(itemView);
            
            titleView = itemView.findViewById(R.id.main_recyclerview_left_noun_title);
            synopsisView = itemView.findViewById(R.id.main_recyclerview_left_noun_synopsis);
            imageView = itemView.findViewById(R.id.main_recyclerview_left_noun_iv);
            urlView = itemView.findViewById(R.id.main_recyclerview_left_noun_url);
            urlLayout = itemView.findViewById(R.id.main_recyclerview_noun_url_layout);
            nounLayout = itemView.findViewById(R.id.left_noun_layout);
            evaluateLayout = itemView.findViewById(R.id.evaluate_layout);
            evaluateUp = itemView.findViewById(R.id.evaluate_up);
            evaluateDown = itemView.findViewById(R.id.evaluate_down);
            evaluateSearch = itemView.findViewById(R.id.evaluate_search);
        }
    }
    
}
