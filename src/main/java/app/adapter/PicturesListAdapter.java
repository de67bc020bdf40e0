/*
 * Shows a thumbnail strip in which one row is highlighted (selectedPosition) and, when selection
 * is on, each usable row has a check mark. Tapping an image moves the highlight and reports the
 * new position. Tapping a check mark flips that item's serialNumber between 0 and 1 and reports
 * the new state. Both changes are written straight into the shared list and redrawn with
 * notifyItemChanged. setHighlightColor and setSelectable redraw nothing themselves, so call them
 * before binding or notify afterwards.
 */
package app.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.PictureItem;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ImageUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 图片翻译页、导出页底部的缩略图列表。serialNumber 小于 0 的图片显示失败标识；可多选时，
 * 勾选的图片 serialNumber 为 1，取消勾选为 0。
 */
public final class PicturesListAdapter extends RecyclerView.Adapter<PicturesListAdapter.PictureViewHolder> {
    private final Activity activity;
    private final ArrayList<PictureItem> datas;
    private final OnPictureSelectListener listener;
    /**
     * Starts at 0, so the first row stays highlighted until the user taps another.
     */
    private int selectedPosition;
    /**
     * A drawable or color resource id passed to setBackgroundResource, not a color value.
     */
    private int highlightColor = R.color.medium_grey_background;
    private boolean selectable;
    private final int thumbWidth;
    private final int thumbHeight;

    public PicturesListAdapter(Activity activity, ArrayList<PictureItem> datas, OnPictureSelectListener listener) {
        this.activity = activity;
        this.datas = datas;
        this.listener = listener;
        // Decode size in pixels, fixed at construction from the activity's density; at density 3
        // it is about 224 by 168.
        this.thumbWidth = DensityUtils.dpToPx(activity, 74.67f);
        this.thumbHeight = DensityUtils.dpToPx(activity, 56.0f);
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PictureViewHolder(LayoutInflater.from(activity).inflate(R.layout.pictures_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        PictureItem item = datas.get(position);
        try {
            // A bad URI or a failed load is swallowed, so the highlight, marks and click listeners
            // below are still set.
            ImageUtils.loadResizedImage(holder.imageView, Uri.parse(item.pictureUri), thumbWidth, thumbHeight);
        } catch (Exception e) {
            // ignore
        }
        if (selectedPosition == position) {
            holder.itemView.setBackgroundResource(highlightColor);
        } else {
            holder.itemView.setBackground(null);
        }
        //显示失败标识
        if (item.serialNumber == -2) {
            // -2 gets its own icon and is tested before the general negative case, which would
            // otherwise catch it.
            holder.failureView.setVisibility(View.VISIBLE);
            holder.failureView.setImageResource(R.drawable.error_blue);
        } else if (item.serialNumber < 0) {
            holder.failureView.setVisibility(View.VISIBLE);
            holder.failureView.setImageResource(R.drawable.file_fail);
        } else {
            holder.failureView.setVisibility(View.GONE);
        }
        // 可多选时，失败的图片不能勾选
        if (selectable && item.serialNumber >= 0) {
            holder.checkView.setVisibility(View.VISIBLE);
            // Any positive serialNumber counts as checked, although the toggle below only ever
            // writes 1.
            holder.checkView.setImageResource(item.serialNumber > 0 ? R.drawable.ellipse_checked : R.drawable.ellipse_unchecked);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
        holder.imageView.setOnClickListener(v -> {
            Tracker.onClick(v);
            int previousPosition = selectedPosition;
            // Uses the holder's current position rather than the bound one, which can be stale
            // after inserts or moves.
            selectedPosition = holder.getAdapterPosition();
            // Redraws the old row so that its bind clears the highlight; the tapped row is painted
            // at once instead of waiting for a rebind.
            notifyItemChanged(previousPosition);
            holder.itemView.setBackgroundResource(highlightColor);
            listener.onItemSelected(selectedPosition);
        });
        holder.checkView.setOnClickListener(v -> {
            Tracker.onClick(v);
            int pos = holder.getAdapterPosition();
            // checked is the new state: an item at 0 becomes 1 and the listener gets true, while
            // one at 1 goes back to 0 and the listener gets false.
            boolean checked = datas.get(pos).serialNumber == 0;
            datas.get(pos).serialNumber = checked ? 1 : 0;
            notifyItemChanged(pos);
            listener.onItemStateChanged(pos, checked);
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public interface OnPictureSelectListener {
        void onItemSelected(int position);

        void onItemStateChanged(int position, boolean isChecked);
    }

    static final class PictureViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView imageView;
        final ImageView checkView;
        final ImageView failureView;

        PictureViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.iv);
            checkView = view.findViewById(R.id.check);
            failureView = view.findViewById(R.id.translation_failure);
        }
    }
}
