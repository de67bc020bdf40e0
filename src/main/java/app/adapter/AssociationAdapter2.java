/*
 * Shows search suggestion rows, each with a source line, a target line and an icon, and reports a
 * tapped suggestion through a single listener. The owner replaces the list and the highlight
 * keyword together through updateData, which rebinds every row. onBindViewHolder casts each holder
 * to AssociationViewHolder and hands it to bindView. With no keyword the source is rendered as
 * HTML; otherwise it goes to the highlight helper.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.InputAssociation;
import com.evvabex.activity.utils.HighlightSpanUtils;

import java.util.List;

public class AssociationAdapter2 extends RecyclerView.Adapter {


    private Context context;
    private AssociationListener listener;
    /**
     * Public and may be null; getItemCount then reports 0 rather than failing.
     */
    public List<InputAssociation> items;
    /**
     * Null until updateData supplies one, and bindView uses null to choose HTML rendering over
     * highlighting.
     */
    private String keyword;

    public AssociationAdapter2(List<InputAssociation> items, Context context) {
        this.context = context;
        this.items = items;
    }

    public void updateData(List<InputAssociation> items, String keyword) {
        this.items = items;
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    public void bindView(AssociationViewHolder holder, final int position) {
        if (keyword != null) {
            holder.sourceView.setText(HighlightSpanUtils.highlightMatches(-16728744, items.get(position).getSrc(), keyword, true));
        } else {
            holder.sourceView.setText(Html.fromHtml(items.get(position).getSrc()));
        }
        // A null icon gives the row the history drawable, and any non-null icon value, whatever it
        // holds, gets the search drawable.
        if (items.get(position).getIcon() == null) {
            holder.iconView.setImageResource(R.drawable.my_history);
        } else {
            holder.iconView.setImageResource(R.drawable.search_black);
        }
        holder.targetView.setText(items.get(position).getTgt());
        // The listener is read at tap time, so setListener may be called after binding. The tap
        // sends the raw source string rather than the highlighted or HTML-rendered text, and any
        // exception from the listener is swallowed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                try {
                    if (listener != null) {
                        listener.onItemSelected(items.get(position).getSrc());
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    @Override
    public AssociationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dict_search, parent, false);
        return new AssociationViewHolder(view);
    }


    public void setListener(AssociationListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public interface AssociationListener {
        void onItemSelected(String word);
    }

    public static class AssociationViewHolder extends RecyclerView.ViewHolder {
        private TextView sourceView;
        private TextView targetView;
        private ImageView iconView;

        public AssociationViewHolder(View itemView) {
            super(itemView);
            sourceView = itemView.findViewById(R.id.association_tv);
            targetView = itemView.findViewById(R.id.association_tag);
            iconView = itemView.findViewById(R.id.iv_type);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindView((AssociationViewHolder)holder, position);
    }
}
