/*
 * Lists browsing history mixed with date headers and shortcut entries. getItemViewType gives 2 for
 * content_type "s", 0 for an item with read_at above zero and 1 otherwise. onCreateViewHolder
 * inflates one layout per type, and onBindViewHolder dispatches on the holder class. Shortcut and
 * history rows show an add button whose look is recomputed on every bind from whether
 * PortalShortcutManager holds a shortcut with the same URL; its alpha is then read back on click
 * as the toggle state. Taps are forwarded to HistoryListener.
 */
package app.adapter2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyHistory;
import com.evvabex.activity.model.PortalShortcut;
import com.evvabex.activity.utils.Ao3HostManager;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.PortalShortcutManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * onItemToggled passes true when a row turns to added and false when it turns back; onOpenLink
     * gets the row's link.
     */
    public interface HistoryListener{
        void onItemToggled(MyHistory history, Boolean isShortcut);
        void onOpenLink(String link);
    }

    private HistoryListener listener = null;
    /**
     * This list is public and read directly, so the caller must notify after changing it.
     */
    public List items;
    private Context context;

    public HistoryAdapter(Context context, List items, HistoryListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Shortcut entries are checked first, so read_at is ignored for them.
        if(TextUtils.equals(((MyHistory) items.get(position)).getContent_type(), "s")){

            return 2;
        }

        // Entries with read_at above zero become history rows, and all others become date headers.
        if (((MyHistory) items.get(position)).getRead_at()>0){
            return 0;
        }else{
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Holders are told apart by class rather than by position, so binding follows whatever
        // onCreateViewHolder made.
        if(holder instanceof ShortcutHolder){
            MyHistory history=(MyHistory)items.get(position);
            ShortcutHolder shortcutHolder=(ShortcutHolder) holder;

            shortcutHolder.titleView.setText(history.getTitle().getZh());
            shortcutHolder.origView.setText(history.getOrig());
            shortcutHolder.iconView.setImageURI(history.getIconUrl());

            // Builds a fresh background with 3.7 dp rounded corners, filled with the item's
            // orig_color.
            GradientDrawable gradientDrawable=new GradientDrawable();
            gradientDrawable.setCornerRadius(DensityUtils.dpToPx(context,3.7f));
            gradientDrawable.setColor(Color.parseColor(history.getOrig_color()));
            shortcutHolder.origView.setBackground(gradientDrawable);

            // The button is reset to not-added first because holders are recycled, then switched
            // to selected if any saved shortcut has the same URL.
            shortcutHolder.addButton.setImageResource(R.drawable.shortcut_unadd);
            shortcutHolder.addButton.setAlpha(1.0f);
            List<PortalShortcut> shortcutList=(List<PortalShortcut>)PortalShortcutManager.Companion.getInstance().getShortcuts();
            for(PortalShortcut shortcut:shortcutList){
                if(TextUtils.equals(shortcut.getUrl(),history.getLink())){
                    shortcutHolder.addButton.setImageResource(R.drawable.shortcut_selected);
                    shortcutHolder.addButton.setAlpha(0.9f);
                }
            }

            shortcutHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);

                    // Alpha 1.0 means not added, so the listener is told to add and the button
                    // flips to selected at 0.9; otherwise it is told to remove and flips back. The
                    // button flips locally, and the manager's list is consulted again only on the
                    // next bind.
                    if (shortcutHolder.addButton.getAlpha() == 1.0f) {
                        listener.onItemToggled(history, true);
                        shortcutHolder.addButton.setImageResource(R.drawable.shortcut_selected);
                        shortcutHolder.addButton.setAlpha(0.9f);
                    } else {
                        listener.onItemToggled(history, false);
                        shortcutHolder.addButton.setImageResource(R.drawable.shortcut_unadd);
                        shortcutHolder.addButton.setAlpha(1.0f);
                    }
                }
            });

            shortcutHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    // Exceptions from opening the link are caught and dropped.
                    try{
                        listener.onOpenLink(history.getLink());

                    }catch (Exception ignored){

                    }
                }
            });

            // Returns early, so the code below never sees a shortcut holder.
            return;
        }


        if(holder instanceof AddShortcutHistoryHolder){
            MyHistory history=(MyHistory)items.get(position);
            AddShortcutHistoryHolder addShortcutHolder=(AddShortcutHistoryHolder) holder;

            // An empty Zh title hides the title view and a present one shows it again, since a
            // recycled holder may have it hidden.
            if(TextUtils.isEmpty(history.getTitle().getZh())){
                addShortcutHolder.titleView.setVisibility(View.GONE);
            }else{
                addShortcutHolder.titleView.setText(history.getTitle().getZh());
                addShortcutHolder.titleView.setVisibility(View.VISIBLE);
            }
            addShortcutHolder.origView.setText(history.getLink());

            // A null link becomes an empty string so the host checks need no null test, and
            // matching is done on the lower-cased URL.
            String lowerUrl = history.getLink() == null ? "" : history.getLink().toLowerCase();
            // A URL the host manager accepts gets the bundled archive logo, a URL containing
            // bing.com gets its own bundled icon, and anything else loads the remote icon URL.
            if (Ao3HostManager.instance.isAo3Url(lowerUrl)) {
                addShortcutHolder.iconView.setImageResource(R.drawable.archiveofourown_logo);
            } else if (lowerUrl.contains("bing.com")) {
                addShortcutHolder.iconView.setImageResource(R.drawable.shortcut_bing);
            } else {
                addShortcutHolder.iconView.setImageURI(history.getIconUrl());
            }
            addShortcutHolder.timeView.setText(history.getTime());

            // Uses the same reset-then-match as shortcut rows, so selected state from a recycled
            // holder does not carry over.
            addShortcutHolder.addButton.setImageResource(R.drawable.shortcut_unadd);
            addShortcutHolder.addButton.setAlpha(1.0f);
            List<PortalShortcut> shortcutList=(List<PortalShortcut>)PortalShortcutManager.Companion.getInstance().getShortcuts();
            for(PortalShortcut shortcut:shortcutList){
                if(TextUtils.equals(shortcut.getUrl(),history.getLink())){
                    addShortcutHolder.addButton.setImageResource(R.drawable.shortcut_selected);
                    addShortcutHolder.addButton.setAlpha(0.9f);
                }
            }

            // Uses the same alpha-based toggle as the shortcut rows.
            addShortcutHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);

                    if (addShortcutHolder.addButton.getAlpha() == 1.0f) {
                        listener.onItemToggled(history, true);
                        addShortcutHolder.addButton.setImageResource(R.drawable.shortcut_selected);
                        addShortcutHolder.addButton.setAlpha(0.9f);
                    } else {
                        listener.onItemToggled(history, false);
                        addShortcutHolder.addButton.setImageResource(R.drawable.shortcut_unadd);
                        addShortcutHolder.addButton.setAlpha(1.0f);
                    }
                }
            });

            // Tapping the row itself opens its link through the listener.
            addShortcutHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    try{
                        listener.onOpenLink(history.getLink());

                    }catch (Exception ignored){

                    }
                }
            });
            return;
        }


        // Any other holder is a TimeHolder (type 1), which only shows the item's date.
        TimeHolder timeHolder=(TimeHolder) holder;
        timeHolder.timeView.setText(((MyHistory)items.get(position)).getDate());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 is a history row, 1 is a date header and 2 is a shortcut row.
        if (viewType == 0) {
            View view=LayoutInflater.from(context).inflate(R.layout.add_shortcut_history_item, parent, false);
            return new AddShortcutHistoryHolder(view);
        }
        else if (viewType == 1){
            View view=LayoutInflater.from(context).inflate(R.layout.portal_history_time_item, parent, false);
            return new TimeHolder(view);
        }else{
            View view=LayoutInflater.from(context).inflate(R.layout.add_shortcut_list_item, parent, false);
            return new ShortcutHolder(view);
        }


    }


    class AddShortcutHistoryHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView iconView;
        private TextView origView;
        private TextView titleView;
        private TextView timeView;
        private ImageView addButton;

        public AddShortcutHistoryHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            timeView=v.findViewById(R.id.time);
            origView = v.findViewById(R.id.orig);
            iconView = v.findViewById(R.id.icon);
            addButton = v.findViewById(R.id.add_bt);
        }
    }

    class TimeHolder extends RecyclerView.ViewHolder {

        private TextView timeView;

        public TimeHolder(View v) {
            super(v);
            timeView = v.findViewById(R.id.time);
        }
    }

    /**
     * Holder for shortcut rows; unlike history rows it has no time view.
     */
    class ShortcutHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView iconView;
        private ImageView addButton;
        private TextView titleView;
        private TextView origView;


        public ShortcutHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            addButton = v.findViewById(R.id.add_bt);
            origView=v.findViewById(R.id.orig);
            iconView = v.findViewById(R.id.icon);
        }
    }

}
