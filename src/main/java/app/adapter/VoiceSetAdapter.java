/*
 * Shows a list of VoiceSetModel titles, styles each row from the model's selected flag, and
 * forwards taps as the row position to an optional Function1 callback. The adapter never changes
 * the selected flag itself. The highlighted row changes only when the caller updates the models
 * and the rows are rebound.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.VoiceSetModel;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class VoiceSetAdapter extends RecyclerView.Adapter<VoiceSetAdapter.VoiceSetViewHolder> {
    
    /**
     * Null until setItemClickListener is called; taps before then are tracked but otherwise
     * ignored.
     */
    private Function1 itemClickListener;
    private Context context;
    /**
     * Raw list whose elements are cast to VoiceSetModel on every bind.
     */
    private List contentList;
    
    public VoiceSetAdapter(Context context, List contentList) {
        super();
        this.context = context;
        this.contentList = contentList;
    }
    
    private static final void onItemClick(VoiceSetAdapter adapter, int posi, View view) {
        Tracker.onClick(view);
        Function1 listener = adapter.itemClickListener;
        if (listener != null) {
            // position is boxed to an Integer for the untyped Function1.
            listener.invoke(posi);
        }
    }
    
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(VoiceSetViewHolder holder, int position) {
        this.bindItem(holder, position);
    }
    
    public void bindItem(VoiceSetViewHolder holder, final int position) {
        holder.getTitleView().setText(((VoiceSetModel)contentList.get(position)).getTitle());
        // Both branches set the background and the text colour, so a recycled holder does not keep
        // the other style.
        if (((VoiceSetModel)contentList.get(position)).getSelected()) {
            holder.getTitleView().setBackgroundResource(R.drawable.green_radius4_ffef_but);
            holder.getTitleView().setTextColor(context.getResources().getColor(R.color.color1));
        }
        else {
            holder.getTitleView().setBackgroundResource(R.drawable.grayf5_bt_bg_r4);
            holder.getTitleView().setTextColor(context.getResources().getColor(R.color.web_popwindow_title));
        }
        
        // The position is captured at bind time; after inserts or removals without a rebind, a tap
        // reports the old index.
        holder.getTitleView().setOnClickListener((view) -> onItemClick(this, position, view));
    }
    
    @Override
    public VoiceSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, while colours are read through the constructor's
        // context.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_set, parent, false);
        return new VoiceSetAdapter.VoiceSetViewHolder(view);
    }
    
    @Override
    public int getItemCount() {
        return this.contentList.size();
    }
    
    public static final class VoiceSetViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        
        public VoiceSetViewHolder(View itemView) {
            super(itemView);
            View found = itemView.findViewById(R.id.voice_set_item);
            this.titleView = (TextView)found;
        }
        
        public final TextView getTitleView() {
            return this.titleView;
        }
    }
    
    public final void setItemClickListener(Function1 listener) {
        this.itemClickListener = listener;
        
    }
}
