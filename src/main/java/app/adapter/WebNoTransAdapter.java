/*
 * Lists the URLs that are excluded from translation and offers a delete button on each row. A
 * click on that button hands the row view to OnDeleteClickListener; the listener decides what to
 * remove and refreshes the list. The caller owns the items list, which the adapter holds by
 * reference.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.WebNoTrans;

import java.util.List;

public final class WebNoTransAdapter extends RecyclerView.Adapter {
    private Activity context;
    private List items;
    private final OnDeleteClickListener listener;

    public interface OnDeleteClickListener {
        void onDelete(View view);
    }

    public final class NoTransViewHolder extends RecyclerView.ViewHolder {
        public NoTransViewHolder(View view) {
            super(view);
            ((TextView) itemView.findViewById(R.id.delete)).setOnClickListener(clicked -> onDeleteClick(WebNoTransAdapter.this, this, clicked));
        }

        /**
         * Passes the whole row view, not the button, so the listener can work out which entry to
         * delete. The listener is called without a null check, so the one given to the constructor
         * must be non-null.
         */
        private static final void onDeleteClick(WebNoTransAdapter webNoTransAdapter, NoTransViewHolder noTransViewHolder, View view) {
            Tracker.onClick(view);
            WebNoTransAdapter.OnDeleteClickListener listener = webNoTransAdapter.getListener();
            View itemView = noTransViewHolder.itemView;
            listener.onDelete(itemView);
        }
    }

    public WebNoTransAdapter(Activity context, List datas, OnDeleteClickListener listener) {
        this.context = context;
        this.items = datas;
        this.listener = listener;
    }

    public final OnDeleteClickListener getListener() {
        return this.listener;
    }

    /**
     * Each element must be a WebNoTrans; only its URL is shown.
     */
    public void bindNoTrans(NoTransViewHolder holder, int i) {
        WebNoTrans webNoTrans = (WebNoTrans) this.items.get(i);
        ((TextView) holder.itemView.findViewById(R.id.url)).setText(webNoTrans.getUrl());
    }

    @Override
    public NoTransViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.web_no_trans_item, parent, false);
        return new NoTransViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindNoTrans((NoTransViewHolder) holder, i);
    }
}
