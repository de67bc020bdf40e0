/*
 * Shows comic page thumbnails in a strip and tracks one selected index and a translation status
 * that applies to the whole comic. The host supplies a two-argument click callback and pushes
 * state in through setImages, setSelectedIndex and setTranslateStatus. Each setter triggers the
 * refresh its change needs. bindImage reads the selected index and the comic-wide status back
 * through the static getters to decide how each tile is decorated.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ComicImage;
import com.evvabex.activity.model.ComicTranslateStatus;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import kotlin.jvm.functions.Function2;

import kotlin.collections.CollectionsKt;

public final class ComicThumbnailAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Called with the clicked position and the ComicImage at that position.
     */
    private final Function2 onThumbnailClick;
    private List images;
    /**
     * Defaults to 0, so the first tile shows the selection border until setSelectedIndex is
     * called.
     */
    private int selectedIndex;
    private ComicTranslateStatus translateStatus;

    /**
     * Holds one thumbnail's views and wires a click on the whole tile to the adapter's callback.
     */
    public final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView thumbnailView;
        private final View selectionBorder;
        private final View waitingOverlay;
        private final ImageView waitingIcon;
        private final ImageView retranslationIcon;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);

            this.thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.sdv_thumbnail);

            this.selectionBorder = itemView.findViewById(R.id.v_selection_border);

            this.waitingOverlay = itemView.findViewById(R.id.v_waiting_overlay_thumbnail);

            this.waitingIcon = (ImageView) itemView.findViewById(R.id.iv_waiting_icon);

            this.retranslationIcon = (ImageView) itemView.findViewById(R.id.iv_retranslation_icon);

            itemView.setOnClickListener(view -> onItemClick(ComicThumbnailAdapter.this, this, view));
        }

        private static final void onItemClick(ComicThumbnailAdapter comicThumbnailAdapter, ThumbnailViewHolder thumbnailViewHolder, View view) {
            Tracker.onClick(view);
            // The position is read at click time; if it is no longer valid, the click is
            // ignored.
            int position = thumbnailViewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The image is read from the current list at click time, so it matches the position
            // RecyclerView reports after any reordering.
            ComicThumbnailAdapter.getOnThumbnailClick(comicThumbnailAdapter).invoke(position, ComicThumbnailAdapter.getImages(comicThumbnailAdapter).get(position));
        }

        /**
         * Loads the image URL through the image pipeline, then sets the selection border and the
         * translation overlay for the current state.
         */
        public final void bindImage(ComicImage comicImage, int position) {
            com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(comicImage.getImageUrl())).build();
            this.thumbnailView.setImageRequest(request);

            // The values 0 and 8 are View.VISIBLE and View.GONE, so only the tile whose position
            // equals selectedIndex shows the border.
            this.selectionBorder.setVisibility(position == ComicThumbnailAdapter.getSelectedIndex(ComicThumbnailAdapter.this) ? 0 : 8);

            // A per-image status of 1 hides the overlay and both icons; any other value shows the
            // overlay with one of the two icons.
            if (comicImage.getTranslateStatus() == 1) {

                this.waitingOverlay.setVisibility(View.GONE);
                this.waitingIcon.setVisibility(View.GONE);
                this.retranslationIcon.setVisibility(View.GONE);
            } else {
                ComicTranslateStatus translateStatus = ComicThumbnailAdapter.getTranslateStatus(ComicThumbnailAdapter.this);
                ComicTranslateStatus comicTranslateStatus = ComicTranslateStatus.PARTIALLY_COMPLETED;

                // When the comic as a whole is PARTIALLY_COMPLETED, untranslated tiles show the
                // retranslation icon; in any other comic-wide status they show the waiting icon.
                // Both cases use the same translucent overlay colour.
                if (translateStatus == comicTranslateStatus) {
                    this.waitingOverlay.setVisibility(View.VISIBLE);
                    this.retranslationIcon.setVisibility(View.VISIBLE);
                    this.waitingIcon.setVisibility(View.GONE);
                    this.waitingOverlay.setBackgroundColor(Color.parseColor("#80000000"));
                } else {
                    this.waitingOverlay.setVisibility(View.VISIBLE);
                    this.waitingIcon.setVisibility(View.VISIBLE);
                    this.retranslationIcon.setVisibility(View.GONE);
                    this.waitingOverlay.setBackgroundColor(Color.parseColor("#80000000"));
                }
            }
        }
    }

    public ComicThumbnailAdapter(Context context, Function2<Integer, ComicImage, kotlin.Unit> onThumbnailClick) {
        this.context = context;
        this.onThumbnailClick = onThumbnailClick;

        // Starts with CollectionsKt.emptyList() so getItemCount works before setImages.
        this.images = CollectionsKt.emptyList();
        this.translateStatus = ComicTranslateStatus.INIT;
    }

    /**
     * These static accessors let the view holder's static click handler reach the adapter's
     * private state.
     */
    public static final List getImages(ComicThumbnailAdapter adapter) {
        return adapter.images;
    }

    public static final Function2 getOnThumbnailClick(ComicThumbnailAdapter adapter) {
        return adapter.onThumbnailClick;
    }

    public static final int getSelectedIndex(ComicThumbnailAdapter adapter) {
        return adapter.selectedIndex;
    }

    public static final ComicTranslateStatus getTranslateStatus(ComicThumbnailAdapter adapter) {
        return adapter.translateStatus;
    }

    public void bindThumbnail(ThumbnailViewHolder holder, int position) {
        holder.bindImage((ComicImage) this.images.get(position), position);
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_comic_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }

    /**
     * Replaces the list reference without copying it and redraws every tile. selectedIndex is not
     * reset, so it may point past the end of a shorter list.
     */
    public final void setImages(List newImages) {
        this.images = newImages;
        notifyDataSetChanged();
    }

    /**
     * Both the old and the new index are refreshed so the border moves: for example, going from 2
     * to 5 rebinds tiles 2 and 5. If index equals the old value, the same tile is notified twice.
     */
    public final void setSelectedIndex(int index) {
        int previousIndex = this.selectedIndex;
        this.selectedIndex = index;
        notifyItemChanged(previousIndex);
        notifyItemChanged(this.selectedIndex);
    }

    /**
     * Redraws everything only on a real change, since each tile's overlay depends on this
     * comic-wide value.
     */
    public final void setTranslateStatus(ComicTranslateStatus translateStatus) {
        if (this.translateStatus != translateStatus) {
            this.translateStatus = translateStatus;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return this.images.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumbnail((ThumbnailViewHolder) holder, position);
    }
}
