/*
 * Binds list items of type 6, which carry page-summary data: a two-line title, source and target
 * summaries, the site name, an optional picture and an avatar. Long press passes the item to the
 * listener's onItemSelected, and a tap calls onItemLongClick. The share button shares the page
 * link. The evaluate bar is bound through the base class with the "more" text view passed in the
 * search slot. The view holder looks up every child view once so binds don't repeat findViewById.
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
import com.evvabex.activity.utils.ShareUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Description : 概述
 */
public class SummaryDelegate extends ChatItemDelegate {
    public SummaryDelegate(Context context) {
        super(context);
    }

    @Override
    public boolean matches(Object info) {
        // The cast assumes the adapter passes Information or null; null yields false.
        return isImageTextInfo((Information) info);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, final Information info, int bk) {
        ImageTextData imageTextData = info.getImageTextData();
        // Items without image-text data, or a holder of another type, are left unbound.
        if (imageTextData != null && holder instanceof ImageTextViewHolder) {
            ((ImageTextViewHolder) holder).title.setText(imageTextData.getTitleSource() + "\n" + imageTextData.getTitleTarget());

            ((ImageTextViewHolder) holder).sourceSummary.setText(imageTextData.getSummarySource());
            ((ImageTextViewHolder) holder).targetSummary.setText(imageTextData.getSummaryTarget());

            ((ImageTextViewHolder) holder).webName.setText(imageTextData.getWebName());
            // An empty or null picture URL hides the picture, so a recycled row does not keep the
            // previous item's image.
            if (TextUtils.isEmpty(imageTextData.getImageUrl())) {
                ((ImageTextViewHolder) holder).image.setVisibility(View.GONE);
            } else {
                ((ImageTextViewHolder) holder).image.setVisibility(View.VISIBLE);
                ((ImageTextViewHolder) holder).image.setImageURI(imageTextData.getImageUrl());
            }
            // With no avatar URL, the default drawable is set and the click listener is cleared,
            // so a recycled row keeps neither the previous image nor its listener.
            if (!TextUtils.isEmpty(imageTextData.getAvatar())) {
                ((ImageTextViewHolder) holder).avatar.setImageURI(imageTextData.getAvatar());
                ((ImageTextViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                    }
                });
            } else {
                ((ImageTextViewHolder) holder).avatar.setImageResource(R.drawable.xiaoyi);
                ((ImageTextViewHolder) holder).avatar.setOnClickListener(null);
            }
            ((ImageTextViewHolder) holder).itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the click listener does not
                    // also fire on release.
                    if (listener != null) {
                        listener.onItemSelected(v, holder, info, position);
                    }
                    return true;
                }
            });
            // The "more" view goes in the search slot, and reason and evaluateText are null. So
            // only the first two branches of bindEvaluateState can show the bar. Position 0
            // unrated shows votes and "more", position 0 rated shows only "more", and every other
            // position hides the bar.
            bindEvaluateState(position, info, holder, ((ImageTextViewHolder) holder).evaluateLayout,
                    ((ImageTextViewHolder) holder).evaluateUp, ((ImageTextViewHolder) holder).evaluateDown,
                    ((ImageTextViewHolder) holder).evaluateMore, null, null, null);
            ((ImageTextViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    // Listener method names are crossed here: a tap calls onItemLongClick, while
                    // the long press above calls onItemSelected.
                    if (listener != null) {
                        listener.onItemLongClick(v, holder);
                    }
                }
            });
            ((ImageTextViewHolder) holder).share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    // The data is read again at click time, so the share uses whatever the item
                    // holds when tapped.
                    ImageTextData data = info.getImageTextData();
                    ShareUtils.shareLink(context, data.getUrl(), data.getDataId());
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so layout params resolve.
        View itemView = LayoutInflater.from(context).inflate(R.layout.main_recycler_left_browse, parent, false);
        return new ImageTextViewHolder(itemView);
    }

    public boolean isImageTextInfo(Information info) {
        if (info == null) {
            return false;
        }
        // Type 6 alone decides the match; bindViewHolder separately checks that the image-text
        // data is non-null.
        return info.getType() == 6;
    }

    /**
     * Inner class so it shares the delegate's scope; all views are found once per inflated row.
     */
    public class ImageTextViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView sourceSummary;
        private TextView targetSummary;
        private TextView webName;
        private SimpleDraweeView image;
        private SimpleDraweeView avatar;
        private FrameLayout urlLayout;
        private LinearLayout itemLayout;

        private LinearLayout evaluateLayout;
        private ImageButton evaluateUp;
        private ImageButton evaluateDown;
        private TextView evaluateMore;
        private View share;

        public ImageTextViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.main_recyclerview_left_browse_title);
            targetSummary = (TextView) itemView.findViewById(R.id.main_recyclerview_browse_synopsis_target);
            sourceSummary = (TextView) itemView.findViewById(R.id.main_recyclerview_browse_synopsis_source);
            webName = (TextView) itemView.findViewById(R.id.main_recyclerview_left_browse_url);
            image = (SimpleDraweeView) itemView.findViewById(R.id.main_recyclerview_left_browse_iv);
            urlLayout = (FrameLayout) itemView.findViewById(R.id.main_recyclerview_browse_url_layout);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.left_browse_layout);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);

            evaluateLayout = (LinearLayout) itemView.findViewById(R.id.evaluate_layout);
            evaluateUp = (ImageButton) itemView.findViewById(R.id.evaluate_up);
            evaluateDown = (ImageButton) itemView.findViewById(R.id.evaluate_down);
            evaluateMore = (TextView) itemView.findViewById(R.id.evaluate_more);
            share = itemView.findViewById(R.id.main_recyclerviewbrowse_share);

        }
    }
}
