/*
 * Shows browsing-history entries with a title, link, relative or absolute time and a site icon.
 * The caller owns the items list, which the adapter holds by reference. The adapter itself is the
 * click listener on every row and passes the clicked row view to OnHistoryClickListener. Each
 * element must be a WebHistorySearch.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.WebHistorySearch;
import com.evvabex.activity.utils.Ao3HostManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 翻译历史记录Item Adapter
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * The adapter is set as the click listener on every row view in onCreateViewHolder.
     */
    private Context context;
    public List items;
    private OnHistoryClickListener listener;

    private boolean isDarkTheme = false;

    public interface OnHistoryClickListener {
        void onHistoryClick(View view);
    }

    public HistoryAdapter(Context context, List items, OnHistoryClickListener listener) {
        this.listener = null;
        this.context = context;
        this.items = items;
        this.isDarkTheme = KeyboardUtils2.isDarkTheme(context);
        this.listener = listener;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private View splitLine;
        private SimpleDraweeView iconView;
        private TextView linkView, titleView, timeView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            splitLine = itemView.findViewById(R.id.split_line);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            linkView = (TextView) itemView.findViewById(R.id.orig);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Passes the row view, not a position, so the listener has to work out which item the row
     * belongs to.
     */
    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        if (listener != null) {
            listener.onHistoryClick(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The whole bind is wrapped so that any failure, such as a wrong element type, leaves the
        // row as it stood.
        try {
            WebHistorySearch item = (WebHistorySearch) this.items.get(position);
            HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            // Only the first row hides its split line, so lines appear between entries and not
            // above the top one.
            if(position == 0){
                viewHolder.splitLine.setVisibility(View.GONE);
            }else{
                viewHolder.splitLine.setVisibility(View.VISIBLE);
            }
            viewHolder.titleView.setText(item.getTitle_chinese());
            viewHolder.linkView.setText(item.getLink());
            long currentMillis = System.currentTimeMillis();
            // created_at is in epoch seconds. Entries younger than one hour show whole minutes: a
            // gap of 150000 ms shows "2" followed by the minutes-ago text. Older entries show a
            // date and time.
            long invokeMillis = item.getCreated_at() * 1000L;
            if (currentMillis - invokeMillis < 60 * 60 * 1000) {
                viewHolder.timeView.setText((
                        (currentMillis - invokeMillis) / (60 * 1000)) + context.getString(R.string.minutes_ago));
            } else {
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm");
                viewHolder.timeView.setText(
                        dateFormat.format(new Date((item.getCreated_at() * 1000L))));
            }

            String link = "";
            // A null link becomes "" so the string operations below do not throw.
            if(item.getLink() != null){
                link = item.getLink();
            }

            if(Ao3HostManager.instance.isAo3Url(link)){
                viewHolder.iconView.setImageResource(R.drawable.archiveofourown_logo);
            }else{
                // After the scheme is stripped and the text is split on "/", keys[0] is the host
                // part, and the icon is requested from that host's favicon.ico over https.
                String keyWord = link.replace("http://", "").replace("https://", "");
                String[] keys = keyWord.split("/");
                viewHolder.iconView.setImageURI("https://" + keys[0] + "/favicon.ico");
            }

        } catch (Exception e) {

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.history_collection_list_item, parent, false);
        RecyclerView.ViewHolder holder =
                new HistoryViewHolder(view);
        view.setOnClickListener(this);
        return holder;
    }
}
