/*
 * Shows comic page images in a RecyclerView, loading each URL with Glide into a
 * GlideComicImageTarget and passing taps and long presses back through Kotlin function callbacks.
 * setData swaps the whole list and runs a DiffUtil pass so only the changed rows are notified. The
 * click listener and the long-press listener read the holder's adapter position when they fire and
 * look the image up in the shared images list, so they see the list as it stands after any later
 * setData.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ComicTranslateStatus;
import com.evvabex.activity.utils.GlideComicImageTarget;

import java.util.ArrayList;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.model.ComicImage;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

import popup.ScaleImageDialog;

public final class ComicImageAdapter extends RecyclerView.Adapter<ComicImageAdapter.ComicItemHolder> {

    /** 比较新旧漫画图片列表的 DiffUtil 回调 */
    static final class ComicImageDiffCallback extends DiffUtil.Callback {
        /**
         * Held by reference; setData passes a copy of the adapter's list here, so it keeps the
         * previous items while images is refilled.
         */
        final List<ComicImage> oldList;
        final List<ComicImage> newList;

        ComicImageDiffCallback(List<ComicImage> oldList, List<ComicImage> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Two entries are the same item when ComicImage.equals holds; Intrinsics.areEqual is a
            // null-aware equals.
            return Intrinsics.areEqual(oldList.get(oldItemPosition), newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Contents count as unchanged when the page index matches, so an equal entry whose
            // index differs is reported as changed and rebound.
            return oldList.get(oldItemPosition).getIndex() == newList.get(newItemPosition).getIndex();
        }
    }
    private final List<ComicImage> images = new ArrayList<>();
    private final Context context;
    private final Function2<Integer, ComicImage, Unit> onItemClick;
    private ComicTranslateStatus translateStatus = ComicTranslateStatus.INIT;
    private final Function4<Integer, ComicImage, Float, Float, Unit> onItemLongPress;
    /**
     * Reached only through ImageActionCallback, which forwards the image URL picked in the scale
     * dialog.
     */
    private final Function1<String, Unit> onShare;
    private final Function1<String, Unit> onSave;

    public static final class ComicItemHolder extends RecyclerView.ViewHolder {

        /**
         * Bridges ScaleImageDialog's share and save actions to the adapter's onShare and onSave; a
         * null URL fails the Kotlin null check before either callback runs.
         */
        static final class ImageActionCallback implements ScaleImageDialog.ImageActionListener {
            final ComicImageAdapter adapter;

            ImageActionCallback(ComicImageAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void onShare(String imageUrl) {
                Intrinsics.checkNotNullParameter(imageUrl, "imageUrl");
                adapter.onShare.invoke(imageUrl);
            }

            @Override
            public void onSave(String imageUrl) {
                Intrinsics.checkNotNullParameter(imageUrl, "imageUrl");
                adapter.onSave.invoke(imageUrl);
            }
        }

        static final class ImageLongClickListener implements View.OnLongClickListener {
            final ComicImageAdapter adapter;
            final ComicItemHolder holder;

            ImageLongClickListener(ComicImageAdapter adapter, ComicItemHolder holder) {
                this.adapter = adapter;
                this.holder = holder;
            }

            /**
             * The screen point is the view's on-screen location plus a touch offset kept in two
             * Float tags, each offset falling back to 0 when its tag is missing or not a Float. A
             * view at (40, 300) with tags 12.5 and 80 gives (52.5, 380). Any exception, such as an
             * out-of-range index when the holder has no adapter position, is printed, and true is
             * still returned so the press counts as handled.
             */
            @Override
            public boolean onLongClick(View view) {
                Float tapY = null;
                try {
                    // The view's tags hold the touch offset inside the view
                    Object tagX = view != null ? view.getTag(-1134815368) : null;
                    Float tapX = tagX instanceof Float ? (Float) tagX : null;
                    float offsetY = 0.0F;
                    float offsetX = tapX != null ? tapX : 0.0F;
                    Object tagY = view != null ? view.getTag(-1134815367) : null;
                    if (tagY instanceof Float) {
                        tapY = (Float) tagY;
                    }
                    if (tapY != null) {
                        offsetY = tapY;
                    }
                    int[] loc = new int[2];
                    if (view != null) {
                        view.getLocationOnScreen(loc);
                    }
                    float x = loc[0] + offsetX;
                    float y = loc[1] + offsetY;
                    adapter.onItemLongPress.invoke(holder.getAdapterPosition(),
                            adapter.images.get(holder.getAdapterPosition()),
                            x,
                            y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        final ImageView imageView;

        /**
         * The item layout must contain a comic_image view; it is looked up once here and reused on
         * every bind.
         */
        ComicItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.comic_image);
        }
    }

    public ComicImageAdapter(Context context,
                             Function2<Integer, ComicImage, Unit> onItemClick,
                             Function4<Integer, ComicImage, Float, Float, Unit> onItemLongPress,
                             Function1<String, Unit> onSave,
                             Function1<String, Unit> onShare) {
        this.context = context;
        this.onItemClick = onItemClick;
        this.onItemLongPress = onItemLongPress;
        this.onShare = onShare;
        this.onSave = onSave;
    }

    /** 换成新的图片列表，只刷新变了的页。 */
    public void setData(List<ComicImage> newImages) {
        // The diff runs on the calling thread over a copy of the current list, so the callback
        // still sees the previous items once images is cleared and refilled below.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ComicImageDiffCallback(new ArrayList<>(images), newImages));
        images.clear();
        images.addAll(newImages);
        // Dispatching after the swap makes the RecyclerView rebind against the new contents; going
        // from [A, B] to [A, B, C] notifies one insert at position 2.
        diff.dispatchUpdatesTo(this);
    }

    public void setTranslateStatus(ComicTranslateStatus translateStatus) {
        this.translateStatus = translateStatus;
    }

    @Override
    public ComicItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ComicItemHolder(LayoutInflater.from(context).inflate(R.layout.item_comic_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ComicItemHolder holder, int position) {
        ComicImage image = images.get(position);
        GlideComicImageTarget target = new GlideComicImageTarget(holder.imageView, null);
        target.setUrl(image.getImageUrl());
        Glide.with(context).load(image.getImageUrl()).into(target);
        // The position is read at click time, not captured from position, so a row moved since
        // binding reports its current index; NO_POSITION, seen while a row is being removed, is
        // ignored.
        holder.imageView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                onItemClick.invoke(pos, images.get(pos));
            }
        });
        // A new listener per bind, tied to this holder so it also resolves the position at press
        // time.
        holder.imageView.setOnLongClickListener(new ComicItemHolder.ImageLongClickListener(this, holder));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
