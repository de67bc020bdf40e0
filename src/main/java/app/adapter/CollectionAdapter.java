/*
 * Renders a collection screen as one flat list that mixes category header rows, article rows,
 * video rows and "more" rows. getItemViewType picks each kind from fields of the MyCollection at
 * that position. onCreateViewHolder inflates a layout per type and makes the adapter itself the
 * click and long-click handler for article and video rows, while header and more rows wire their
 * own buttons. Every callback goes to one CollectionListener and carries the row view, so the
 * listener must work out the position itself. Display time is formatted lazily during binding and
 * cached on the model.
 */
package app.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyCollection;
import com.evvabex.activity.utils.Ao3HostManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private Activity activity;
    /**
     * A raw List expected to hold only MyCollection; getItemViewType and onBindViewHolder cast
     * each element.
     */
    public List items;
    private CollectionListener listener = null;
    /**
     * Fixed at construction from the activity's locale, so a later locale change is not picked up
     * by this adapter.
     */
    private boolean chineseDateFormat;

    public CollectionAdapter(Activity activity, List<MyCollection> items) {
        this.activity = activity;
        this.items = items;
        this.chineseDateFormat = KeyboardUtils2.isChineseLocale(activity);
    }

    public void formatTime(MyCollection collection) {
        // created_at is in seconds, and casting to long before multiplying by 1000 keeps the
        // millisecond value out of int arithmetic.
        long timestamp = ((long)collection.getCreated_at()) * 1000L;
        Date date = new Date(timestamp);
        long diff = System.currentTimeMillis() - timestamp;
        Date today = new Date();
        String day = "";
        String time = "";
        // An entry at least 24 hours old, or on a different day of the month, gets an absolute
        // date plus clock time. Only entries from today within the last 24 hours get a relative
        // phrase.
        if (diff >= (60 * 60 * 24 * 1000) || date.getDate() != today.getDate()) {
            if (chineseDateFormat) {
               // Uses the deprecated Date getters: getYear counts from 1900 and getMonth from
               // zero, so both are adjusted.
               day = (date.getYear() + 1900) + "年" + (date.getMonth() + 1) + "月" +
                        date.getDate() + "日";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                day = simpleDateFormat.format(date);
            }
            // Only minutes are zero-padded, so five past nine prints as 9:05 and hours stay
            // unpadded.
            if (date.getMinutes() < 10) {
                time = date.getHours() + ":0" + date.getMinutes();
            } else {
                time = date.getHours() + ":" + date.getMinutes();
            }
        } else {
            // Same day: relative time only, no date part
            if (diff <= 60 * 1000) {
                // Covers anything up to one minute, including a negative diff when created_at is
                // ahead of the device clock.
                time = activity.getString(R.string.one_minute_ago);
            } else if (diff < 60 * 60 * 1000) {
                // Integer division truncates: a diff of 150000 ms gives 2 followed by the
                // minutes_ago string.
                time = (diff / (60 * 1000)) + activity.getString(R.string.minutes_ago);
            } else if (diff < 60 * 60 * 24 * 1000) {
                long hours = diff / (60 * 60 * 1000);
                // hours is truncated, so a diff between one and two hours yields 1 and the
                // one_hour_ago string, while 3.5 hours gives 3 plus hours_ago.
                if (hours <= 1) {
                    time = activity.getString(R.string.one_hour_ago);
                } else {
                    time = hours + activity.getString(R.string.hours_ago);
                }
            }
            collection.setTime(time);
        }
        // This runs for both branches. For same-day entries day is still empty, so the stored text
        // is a space followed by the relative phrase.
        collection.setTime(day + " " + time);
    }

    public interface CollectionListener {
        void onItemClick(View view);

        void onItemLongClick(View view);

        void onMoreClick(View view);

        void onDeleteClick(View view);

        void onSpreadClick(View view);

        void onEditClick(View view);
    }

    public void setListener(CollectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A non-empty category name makes the row a header regardless of content type. Otherwise
        // content_type "m" selects the more row, "video" a video row, and any other value, null
        // included, an article row.
        if (!TextUtils.isEmpty(((MyCollection) items.get(position)).getCategory_name())) {
            return 0;//category
        } else {
            String type = ((MyCollection) items.get(position)).getContent_type();
            if ("m".equals(type)) return 3;
            return "video".equals(type) ? 2 : 1;
        }
    }

    @Override
    public void onClick(View view) {
        Tracker.onClick(view);
        if (listener != null) {
            listener.onItemClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener != null) {
            listener.onItemLongClick(view);
        }
        // Returning false leaves the long press unconsumed, so releasing it can still deliver
        // onClick to the same row.
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The whole bind sits inside a catch-all, so a failure part-way through leaves the holder
        // partly showing its previous binding.
        try {
            MyCollection collection = (MyCollection) items.get(position);
            if (holder instanceof FavoritesViewHolder) {
                // Only a header at position 0 whose category id is the empty string gets the fixed
                // default label and no edit or delete buttons.
                if (position == 0 && TextUtils.equals("", collection.getCategory_id())) {
                    ((FavoritesViewHolder) holder).nameView.setText(R.string.default_favorites);
                    ((FavoritesViewHolder) holder).editButton.setVisibility(View.GONE);
                    ((FavoritesViewHolder) holder).deleteButton.setVisibility(View.GONE);
                } else {
                    ((FavoritesViewHolder) holder).nameView.setText(collection.getCategory_name());
                    ((FavoritesViewHolder) holder).editButton.setVisibility(View.VISIBLE);
                    ((FavoritesViewHolder) holder).deleteButton.setVisibility(View.VISIBLE);
                }
                // On a header, the link field chooses the button image: an empty link shows
                // spread_pack and any text shows spread_open.
                if (TextUtils.isEmpty(collection.getLink())) {
                    ((FavoritesViewHolder) holder).spreadButton.setImageResource(R.drawable.spread_pack);
                } else {
                    ((FavoritesViewHolder) holder).spreadButton.setImageResource(R.drawable.spread_open);
                }
            } else if (holder instanceof MoreViewHolder) {
                //skip
            } else {
                // Time is formatted once and cached on the model through setTime, so a relative
                // phrase keeps its first value until the model's time is cleared.
                if (TextUtils.isEmpty(collection.getTime())) {
                    formatTime(collection);
                }
                if (holder instanceof ArticleViewHolder) {
                    ((ArticleViewHolder) holder).titleView.setText(collection.getName());
                    ((ArticleViewHolder) holder).origView.setText(collection.getLink());
                    ((ArticleViewHolder) holder).timeView.setText(collection.getTime());
                    // The divider is hidden when the previous row is a header, so the first entry
                    // under each category has none.
                    if (!TextUtils.isEmpty(((MyCollection) items.get(position - 1)).getCategory_name())) {
                        ((ArticleViewHolder) holder).splitLine.setVisibility(View.GONE);
                    } else {
                        ((ArticleViewHolder) holder).splitLine.setVisibility(View.VISIBLE);
                    }
                    final String linkStr = collection.getLink() == null ? "" : collection.getLink();
                    // Links recognised by Ao3HostManager use a bundled logo, and every other link
                    // loads a favicon from its host.
                    if(Ao3HostManager.instance.isAo3Url(linkStr)){
                        ((ArticleViewHolder) holder).iconView.setImageResource(R.drawable.archiveofourown_logo);
                    }else{
                        // Strips either scheme and keeps the text before the first slash. For a
                        // link whose text after the scheme is host/page/1, the icon is requested
                        // from host's /favicon.ico over https, whichever scheme the link used.
                        final String hostAndPath = linkStr.replace("http://", "").replace("https://", "");
                        final String faviconUrl = "https://" + hostAndPath.split("/")[0] + "/favicon.ico";
                        ((ArticleViewHolder) holder).iconView.setImageURI(faviconUrl);
                    }
                } else {
                    ((VideoViewHolder) holder).titleView.setText(collection.getName());
                    ((VideoViewHolder) holder).origView.setText(collection.getOrig());
                    ((VideoViewHolder) holder).timeView.setText(collection.getTime());
                    ((VideoViewHolder) holder).coverView.setImageURI(collection.getImage_url());
                    if (!TextUtils.isEmpty(((MyCollection) items.get(position - 1)).getCategory_name())) {
                        ((VideoViewHolder) holder).splitLine.setVisibility(View.GONE);
                    } else {
                        ((VideoViewHolder) holder).splitLine.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View favoritesView = LayoutInflater.from(activity).inflate(R.layout.my_favorites_item, parent, false);
            return new FavoritesViewHolder(favoritesView);
        } else if (viewType == 1) {
            View articleView = LayoutInflater.from(activity).inflate(R.layout.history_collection_list_item, parent, false);
            ArticleViewHolder viewHolder = new ArticleViewHolder(articleView);
            // Article and video rows route taps through the adapter's onClick and onLongClick,
            // which check the listener for null.
            articleView.setOnClickListener(this);
            articleView.setOnLongClickListener(this);
            return viewHolder;
        } else if (viewType == 2) {
            View videoView = LayoutInflater.from(activity).inflate(R.layout.history_collection_mv_item, parent, false);
            VideoViewHolder viewHolder = new VideoViewHolder(videoView);
            videoView.setOnClickListener(this);
            videoView.setOnLongClickListener(this);
            return viewHolder;
        } else {
            View moreView = LayoutInflater.from(activity).inflate(R.layout.my_collection_more_item, parent, false);
            return new MoreViewHolder(moreView);
        }
    }

    /**
     * In a header row, taps on the name and on the spread button both report onSpreadClick, and
     * edit and delete report their own callbacks. Each handler calls the listener without a null
     * check, so setListener must run before these rows can be tapped. The row view, not the tapped
     * child, is passed.
     */
    class FavoritesViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView spreadButton;
        private View editButton;
        private View deleteButton;

        public FavoritesViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.favorites_name);
            spreadButton = itemView.findViewById(R.id.favorites_spread_bt);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    listener.onSpreadClick(itemView);
                }
            });
            spreadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    listener.onSpreadClick(itemView);
                }
            });
            editButton = itemView.findViewById(R.id.favorites_edit_bt);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    listener.onEditClick(itemView);
                }
            });
            deleteButton = itemView.findViewById(R.id.favorites_delete_bt);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    listener.onDeleteClick(itemView);
                }
            });
        }
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView origView;
        private View splitLine;
        private SimpleDraweeView iconView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            timeView = itemView.findViewById(R.id.time);
            origView = itemView.findViewById(R.id.orig);
            splitLine = itemView.findViewById(R.id.split_line);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView timeView;
        private TextView origView;
        private View splitLine;

        public VideoViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.mv);
            titleView = itemView.findViewById(R.id.title);
            timeView = itemView.findViewById(R.id.time);
            origView = itemView.findViewById(R.id.orig);
            splitLine = itemView.findViewById(R.id.split_line);
        }
    }

    /**
     * Tapping anywhere on the more row reports onMoreClick with the row view. Like the header
     * handlers, it assumes a listener has been set.
     */
    class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    listener.onMoreClick(itemView);
                }
            });
        }
    }
}
