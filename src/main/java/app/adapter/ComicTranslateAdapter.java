/*
 * Shows comic translation jobs in a RecyclerView, one row per ComicTranslateResult. The adapter
 * owns a mutable list that callers replace, extend or patch by index or by id, and each change is
 * followed by the matching notify call so that only the affected rows rebind. Each row's holder
 * fills in title, language direction, status, reading progress and cover from its result, and
 * sends taps and long presses to the two callbacks given to the constructor. The status decides
 * which views show and whether the progress icon spins. The spinning animator is kept per holder
 * and cancelled on the next bind, so recycled rows never run two rotations at once.
 */
package app.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ComicTranslateResult;
import com.evvabex.activity.model.ComicTranslateStatus;
import com.evvabex.activity.model.SupportingLanguage;
import com.evvabex.activity.utils.LanguageManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ComicTranslateAdapter extends RecyclerView.Adapter {
    /**
     * Receives the tapped result, while onItemLongClick receives the result together with the
     * row's view.
     */
    private final Function1 onItemClick;
    private final Function2 onItemLongClick;
    /**
     * Owned by the adapter: setItems and addItems copy the elements in, so later changes to the
     * caller's list do not reach the rows.
     */
    private final List items;

    public final class ComicViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView coverImage;
        private final TextView titleText;
        private final TextView transTypeText;
        private final TextView statusText;
        private final View maskView;
        private final View itemContainer;
        private final ImageView progressIcon;
        private final TextView pageText;
        /**
         * Holds the running rotation so the next status update can cancel it, and is null while no
         * rotation runs.
         */
        private ObjectAnimator rotateAnimator;

        public ComicViewHolder(View itemView) {
            super(itemView);
            this.coverImage = (SimpleDraweeView) itemView.findViewById(R.id.comic_cover);
            this.titleText = (TextView) itemView.findViewById(R.id.comic_title);
            this.transTypeText = (TextView) itemView.findViewById(R.id.comic_translate_type);
            this.statusText = (TextView) itemView.findViewById(R.id.comic_progress_text);
            this.maskView = itemView.findViewById(R.id.comic_mask);
            this.itemContainer = itemView.findViewById(R.id.comic_translation_item);
            this.progressIcon = (ImageView) itemView.findViewById(R.id.comic_progress_icon);
            this.pageText = (TextView) itemView.findViewById(R.id.comic_progress);
        }

        /**
         * Reports the click to the tracker first, then hands the callback the result that was
         * captured when the row was last bound.
         */
        private static final void onItemClicked(ComicTranslateAdapter comicTranslateAdapter, ComicTranslateResult result, View itView) {
            Tracker.onClick(itView);
            comicTranslateAdapter.onItemClick.invoke(result);
        }

        /**
         * Returning true consumes the long press, so no ordinary click fires after it; the
         * holder's itemView is passed because the listener is set on that view.
         */
        private static final boolean onItemLongClicked(ComicTranslateAdapter comicTranslateAdapter, ComicTranslateResult result, ComicViewHolder comicViewHolder, View itView) {
            comicTranslateAdapter.onItemLongClick.invoke(result, comicViewHolder.itemView);
            return true;
        }

        // Dates of the current year are shown without the year.
        private final String formatCreatedAt(int timestamp) {
            try {
                // Field 1 is Calendar.YEAR, read from the device clock and default time zone.
                int currentYear = Calendar.getInstance().get(1);

                // The timestamp is in seconds; multiplying by 1000L makes the product a long, so
                // it cannot overflow int.
                Date date = new Date(timestamp * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
                String formattedDate = sdf.format(date);

                // The pattern puts the four-digit year first, so a prefix test is enough:
                // "YYYY.MM.dd HH:mm:ss" gives "MM.dd" (chars 5–9) for the current year and
                // "YYYY.MM.dd" (chars 0–9) otherwise.
                if (StringsKt.startsWith(formattedDate, String.valueOf(currentYear), false)) {
                    return formattedDate.substring(5, 10);
                }
                return formattedDate.substring(0, 10);
            } catch (Exception e) {
                return "";
            }
        }

        // Turns a code such as "en2zh" into the two language abbreviations joined by an arrow.
        private final String formatTransType(String transType) {
            List languages = LanguageManager.COMPANION.getInstance().getSupportingLanguages();
            // With no supported languages loaded yet, the raw code is shown unchanged.
            if (languages.isEmpty()) {
                return transType;
            }
            // Splits on every "2", so "en2zh" gives ["en", "zh"]; a code with another "2" in it
            // gives three or more parts and falls back to the raw code.
            List parts = StringsKt.split(transType, new String[]{"2"}, false, 0);
            if (parts.size() != 2) {
                return transType;
            }
            String fromLang = (String) parts.get(0);
            String toLang = (String) parts.get(1);

            // Linear search; the first language whose code matches wins.
            SupportingLanguage from = null;
            for (Object language : languages) {
                if (Intrinsics.areEqual(((SupportingLanguage) language).getLanguage_code(), fromLang)) {
                    from = (SupportingLanguage) language;
                    break;
                }
            }
            SupportingLanguage to = null;
            for (Object language : languages) {
                if (Intrinsics.areEqual(((SupportingLanguage) language).getLanguage_code(), toLang)) {
                    to = (SupportingLanguage) language;
                    break;
                }
            }

            // If either side is not a known language code, the raw code is shown instead.
            if (from != null && to != null) {
                return from.getAbbreviation() + "→" + to.getAbbreviation();
            }
            return transType;
        }

        private final void updateStatus(ComicTranslateResult result) {
            Context context = itemView.getContext();
            ComicTranslateStatus status = ComicTranslateStatus.Companion.fromString(result.getStatus());
            // A status string that fromString cannot map comes back as null and is treated as
            // INIT.
            ComicTranslateStatus currentStatus = status == null ? ComicTranslateStatus.INIT : status;
            // Runs before every branch, so a recycled holder stops the spin left by its previous
            // item, and statuses without a spinner end up with none.
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
            switch (currentStatus) {
                case INIT: {
                    maskView.setVisibility(View.GONE);
                    progressIcon.setVisibility(View.VISIBLE);
                    int colorGreen = context.getColor(R.color.green_dark);
                    // Each bind starts a new endless rotation on the icon. The rotation from an
                    // earlier bind is cancelled at the start of each status update.
                    ObjectAnimator rotate = ObjectAnimator.ofFloat(progressIcon, "rotation", 0f, 360f);
                    rotate.setDuration(1000L);
                    rotate.setRepeatCount(ObjectAnimator.INFINITE);
                    rotate.start();
                    rotateAnimator = rotate;

                    // Before any page is done, the count shows a green 0 over the total image
                    // count.
                    statusText.setText(Html.fromHtml("<font color=\"" + colorGreen + "\">0</font>/" + result.getImage_count()));
                    return;
                }

                case PROCESSING: {
                    maskView.setVisibility(View.GONE);
                    progressIcon.setVisibility(View.VISIBLE);
                    int colorGreen = context.getColor(R.color.green_dark);
                    ObjectAnimator rotate = ObjectAnimator.ofFloat(progressIcon, "rotation", 0f, 360f);
                    rotate.setDuration(1000L);
                    rotate.setRepeatCount(ObjectAnimator.INFINITE);
                    rotate.start();
                    rotateAnimator = rotate;

                    // Shows completed pages in green over the total, for example 3/12.
                    statusText.setText(Html.fromHtml("<font color=\"" + colorGreen + "\">" + result.getCompleted_image_count() + "</font>/" + result.getImage_count()));
                    return;
                }

                // A finished job shows its creation date instead of counts.
                case COMPLETED:
                    maskView.setVisibility(View.GONE);
                    progressIcon.setVisibility(View.GONE);
                    statusText.setText(formatCreatedAt(result.getCreated_at()));
                    return;

                case PARTIALLY_COMPLETED: {
                    maskView.setVisibility(View.GONE);
                    progressIcon.setVisibility(View.GONE);
                    int colorRed = context.getColor(R.color.warning_red);

                    // Shows the number of failed pages in red over the total.
                    statusText.setText(Html.fromHtml("<font color=\"" + colorRed + "\">" + result.getFailed_image_count() + "</font>/" + result.getImage_count()));
                    return;
                }

                case FAILED: {
                    // Only the FAILED status makes the mask visible; every other branch hides it.
                    maskView.setVisibility(View.VISIBLE);
                    progressIcon.setVisibility(View.GONE);
                    int colorRed = context.getColor(R.color.warning_red);
                    statusText.setText(Html.fromHtml("<font color=\"" + colorRed + "\">" + context.getString(R.string.comic_translation_failed) + "</font>"));
                    return;
                }

                default:
                    itemContainer.setAlpha(1f);
                    maskView.setVisibility(View.GONE);
                    statusText.setText(formatCreatedAt(result.getCreated_at()));
                    return;
            }
        }

        public final void bind(ComicTranslateResult comic) {
            titleText.setText(comic.getFilename());
            transTypeText.setText(formatTransType(comic.getTrans_type()));
            // The status update comes after the text fields and cancels any rotation left from the
            // previous item bound to this holder.
            updateStatus(comic);
            // last_read_page counts from zero, so 4 with 20 images shows "5/20"; a value of 0
            // hides the indicator.
            if (comic.getLast_read_page() > 0) {
                pageText.setVisibility(View.VISIBLE);
                pageText.setText(comic.getLast_read_page() + 1 + "/" + comic.getImage_count());
            } else {
                pageText.setVisibility(View.GONE);
            }
            // A null or empty URL falls back to the placeholder drawable.
            if (comic.getCover_image_url() != null && comic.getCover_image_url().length() > 0) {
                coverImage.setImageURI(comic.getCover_image_url());
            } else {
                coverImage.setImageResource(R.drawable.cover_image_placeholder);
            }
            // The listeners are replaced on every bind, so they always capture the item that is
            // currently shown.
            itemView.setOnClickListener(itView ->
                    onItemClicked(ComicTranslateAdapter.this, comic, itView));
            itemView.setOnLongClickListener(itView ->
                    onItemLongClicked(ComicTranslateAdapter.this, comic, ComicViewHolder.this, itView));
        }
    }

    public ComicTranslateAdapter(Function1<ComicTranslateResult, kotlin.Unit> onItemClick, Function2<ComicTranslateResult, View, kotlin.Unit> onItemLongClick) {
        super();
        this.onItemClick = onItemClick;
        this.onItemLongClick = onItemLongClick;
        this.items = new ArrayList<>();
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    public final void setItems(List newList) {
        this.items.clear();
        this.items.addAll(newList);
        notifyDataSetChanged();
    }

    public final void addItems(List newList) {
        // The old size becomes the first new position: 10 items plus 5 more notifies positions 10
        // to 14.
        int startPosition = this.items.size();
        this.items.addAll(newList);
        notifyItemRangeInserted(startPosition, newList.size());
    }

    public final void updateItem(int index, ComicTranslateResult newComic) {
        // An index outside the list is ignored and nothing is notified.
        if (index >= 0 && index < this.items.size()) {
            this.items.set(index, newComic);
            notifyItemChanged(index);
        }
    }

    /**
     * Replaces the first item whose id equals newComic's id; when no id matches, nothing happens.
     */
    public final void updateItemById(ComicTranslateResult newComic) {
        Iterator iterator = this.items.iterator();
        int index = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // -1 marks that the iterator ran out without a match.
                index = -1;
                break;
            }
            Object element = iterator.next();
            if (Intrinsics.areEqual(((ComicTranslateResult) element).getId(), newComic.getId())) {
                break;
            }
            index++;
        }
        if (index != -1) {
            updateItem(index, newComic);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ComicViewHolder.
        bindItem((ComicViewHolder) holder, position);
    }

    public void bindItem(ComicViewHolder holder, int position) {
        holder.bind((ComicTranslateResult) this.items.get(position));
    }

    @Override
    public ComicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ComicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comic_translation, parent, false));
    }
}
