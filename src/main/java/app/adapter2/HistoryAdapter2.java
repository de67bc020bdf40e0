/*
 * Shows a browsing-history list that mixes date header rows with visited-page rows, in the order
 * the caller's list already has. getItemViewType decides the row kind from each entry's read_at
 * value. onCreateViewHolder inflates the matching layout and, for page rows, wires a long-press
 * that passes the row view to the caller's listener. onBindViewHolder fills page rows with title,
 * link, time and icon and makes them open the link in WebContainerActivity; date rows get only
 * their date text.
 */
package app.adapter2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.model.MyHistory;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.Ao3HostManager;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.AppInitializer;

import java.util.List;

import org.json.JSONObject;

public class HistoryAdapter2 extends RecyclerView.Adapter {

    private Context context;
    /**
     * Every element is cast to MyHistory, both for page rows and for date header rows, so the list
     * must hold nothing else.
     */
    public List items;
    /**
     * Called from the long-press wired in onCreateViewHolder; it must be non-null if page rows can
     * be long-pressed.
     */
    private ItemLongClickListener listener;

    public HistoryAdapter2(Context context, List items, ItemLongClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A positive read_at marks a visited page (type 0); zero or negative marks a date header
        // (type 1). onCreateViewHolder relies on these same two numbers.
        if (((MyHistory) items.get(position)).getRead_at() > 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        if (viewHolder instanceof HistoryViewHolder) {
            MyHistory item = (MyHistory) items.get(position);
            HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
            // The global AppInitializer flag picks the translated title or the source title; if
            // the chosen one is empty the title view is hidden, so the row shows only link and
            // time.
            String title = AppInitializer.historyShowTranslation ? item.getTitle().getZh() : item.getTitle().getSource();
            if (TextUtils.isEmpty(title)) {
                holder.titleView.setVisibility(View.GONE);
            } else {
                holder.titleView.setText(title);
                holder.titleView.setVisibility(View.VISIBLE);
            }
            holder.linkView.setText(item.getLink());
            holder.timeView.setText(item.getTime());
            // A null link becomes an empty string before the host check; the link text view above
            // still receives the raw value.
            String link = item.getLink() == null ? "" : item.getLink();
            if (Ao3HostManager.instance.isAo3Url(link)) {
                holder.iconView.setImageResource(R.drawable.archiveofourown_logo);
            } else {
                holder.iconView.setImageURI(item.getIconUrl());
            }
            // The click listener goes on the inner container view, while the long-press in
            // onCreateViewHolder is on the whole item view.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    try {
                        Intent intent;
                        intent = new Intent(context, WebContainerActivity.class);
                        intent.putExtra("web_url", item.getLink());
                        intent.putExtra("type", "1");
                        context.startActivity(intent);
                        // The tracking event is built only after startActivity returns; if
                        // anything in this block throws, the exception is dropped and the event is
                        // not sent.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("path", "history");
                        jsonObject.put("url", item.getLink());
                        DataTrackingUtil.trackEventObject("click_web_person_list", jsonObject);
                    } catch (Exception ignored) {
                    }
                }
            });

            // Returning here keeps page rows out of the date-row cast below, which assumes every
            // other holder is a DateViewHolder.
            return;
        }
        ((DateViewHolder) viewHolder).dateView.setText(((MyHistory) items.get(position)).getDate());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.portal_history_list_item, viewGroup, false);
            HistoryViewHolder holder = new HistoryViewHolder(view);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongPress(holder.itemView);
                    // Returning false leaves the long-press unconsumed, so the view's default
                    // long-press handling still runs.
                    return false;
                }
            });
            return holder;
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.portal_history_time_item, viewGroup, false);
            return new DateViewHolder(view);
        }
    }

    public static interface ItemLongClickListener {

        public void onItemLongPress(View view);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        private TextView titleView;
        private TextView timeView;
        private TextView linkView;
        private SimpleDraweeView iconView;
        private ConstraintLayout containerView;

        public HistoryViewHolder(@NonNull View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            timeView = itemView.findViewById(R.id.time);
            linkView = itemView.findViewById(R.id.orig);
            iconView = itemView.findViewById(R.id.icon);
            // The container id comes from the Material library's R class, not the app's own R.
            containerView = itemView.findViewById(com.google.android.material.R.id.container);
        }
    }

    class DateViewHolder extends RecyclerView.ViewHolder
    {

        private TextView dateView;

        public DateViewHolder(@NonNull View itemView)
        {
            super(itemView);
            // Date rows reuse the same time id as page rows, but in the separate time-item layout.
            dateView = itemView.findViewById(R.id.time);
        }
    }

}
