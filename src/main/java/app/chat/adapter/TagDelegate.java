/*
 * Binds list items of type 12 that hold image-translation data. The row shows a cover decoded from
 * stored bytes and, when more than one image is stored, a count label. A tap on the cover calls
 * the listener's onItemLongClick. A long press on the cover or a tap on the "more" button calls
 * onItemSelected with the cover as the view.
 */
package app.chat.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ImageTranslateData;
import com.evvabex.activity.model.Information;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Description : 图片翻译条目
 */
public class TagDelegate extends ChatItemDelegate {

    public TagDelegate(Context context) {
        super(context);
    }

    @Override
    public boolean matches(Object info) {
        // The cast assumes Information or null; null does not match.
        return isImageTranslateInfo((Information) info);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final int position, final Information info, int bk) {
        ImageTranslateData imageTranslateData = info.getImageTranslateData();
        // Nothing is bound when data is missing or the holder has another type.
        if (imageTranslateData != null && holder instanceof ImageTranslateViewHolder) {
            // INVISIBLE keeps the spacer's height for the first item, while GONE removes the space
            // for the rest.
            if (position == 0) {
                ((ImageTranslateViewHolder) holder).bottomMargin.setVisibility(View.INVISIBLE);
            } else {
                ((ImageTranslateViewHolder) holder).bottomMargin.setVisibility(View.GONE);
            }

            // The bytes are decoded on each bind on the calling thread. With null bytes the cover
            // is not touched, so a recycled row keeps its previous image.
            if (imageTranslateData.getCover() != null) {
                ((ImageTranslateViewHolder) holder).cover.setImageBitmap(BitmapFactory.decodeByteArray(imageTranslateData.getCover(), 0, imageTranslateData.getCover().length));
            }
            // The count appears only for two or more images. Example: 3 shows the label "3", and 1
            // or 0 hides it.
            if (info.getImageTranslateData().getNumber() > 1) {
                ((ImageTranslateViewHolder) holder).sizeLabel.setVisibility(View.VISIBLE);
                ((ImageTranslateViewHolder) holder).sizeLabel.setText("" + info.getImageTranslateData().getNumber());
            } else {
                ((ImageTranslateViewHolder) holder).sizeLabel.setVisibility(View.GONE);
            }
            ((ImageTranslateViewHolder) holder).cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (listener != null) {
                        // A tap calls onItemLongClick; the long press below calls onItemSelected
                        // and consumes the press.
                        listener.onItemLongClick(v, holder);
                    }
                }
            });
            ((ImageTranslateViewHolder) holder).cover.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(v, holder, info, position);
                    }
                    return true;
                }
            });
            ((ImageTranslateViewHolder) holder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (listener != null) {
                        // The cover rather than the button is passed as the view, so the listener
                        // sees the same view as for a long press on the cover.
                        listener.onItemSelected(((ImageTranslateViewHolder) holder).cover, holder, info, position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new ImageTranslateViewHolder(LayoutInflater.from(context).inflate(R.layout.main_recycler_image_translation, parent, false));
    }

    public boolean isImageTranslateInfo(Information info) {
        if (info == null) {
            return false;
        }
        // Both the type and the presence of translation data are required, unlike the other
        // delegates that check type only.
        return info.getType() == 12 && info.getImageTranslateData() != null;

    }

    public class ImageTranslateViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView cover;
        private View moreButton;
        private View bottomMargin;
        private TextView sizeLabel;

        public ImageTranslateViewHolder(View itemView) {
            super(itemView);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.image_trans_iv);
            moreButton = itemView.findViewById(R.id.dialogue_item_more);
            sizeLabel = (TextView) itemView.findViewById(R.id.image_trans_size);
            bottomMargin = itemView.findViewById(R.id.bottomMargin);
        }
    }
}
