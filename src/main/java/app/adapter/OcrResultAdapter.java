/*
 * Shows thumbnails of OCR source images in a RecyclerView, marks one row as selected, and overlays
 * an icon on entries whose error code is -1 or -2. Each bind loads the file at the entry's
 * original path, resized to a thumbnail size converted from dp to pixels once in the constructor.
 * A tap records the position as selectedPosition, paints that row's background and reports the
 * position to OcrItemClickListener. Other rows are repainted from selectedPosition only when they
 * are bound again.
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
import com.evvabex.activity.model.OCRTransResultData;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ImageUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public final class OcrResultAdapter extends RecyclerView.Adapter<OcrResultAdapter.OcrResultViewHolder> {
    private final OcrItemClickListener listener;
    /**
     * As an int field it starts at 0, so the first row is drawn as selected before any tap.
     */
    private int selectedPosition;
    
    private int thumbWidth;
    private int thumbHeight;
    
    public OcrResultAdapter(Activity activity, ArrayList<OCRTransResultData> datas, OcrItemClickListener onClickListener) {
        super();
        this.listener = onClickListener;
        this.activity = activity;
        this.datas = datas;
        // Computed once from the activity and reused for every row's image decode.
        this.thumbWidth = DensityUtils.dpToPx(activity, 74.67f);
        this.thumbHeight = DensityUtils.dpToPx(activity, 56.0f);
    }
    
    @Override
    public void onBindViewHolder(OcrResultViewHolder holder, int position) {
        this.bindItem(holder, position);
    }

    public void bindItem(
        OcrResultViewHolder holder,
        int posi
    ) {
        // A missing or unreadable path leaves only the thumbnail unloaded; the rest of the row is
        // still bound.
        try {
            ImageUtils.loadResizedImage(
                holder.getImageView(),
                Uri.fromFile(new File(datas.get(posi).getOriginalPath())),
                this.thumbWidth,
                this.thumbHeight
            );
        } catch (Exception e) {
            // ignore
        }

        // posi is captured at bind time, so the reported position is the one the row held when it
        // was last bound.
        holder.getImageView().setOnClickListener((view) -> onItemClick(this, posi, holder, view));
        
        // Both branches set the background, so a recycled holder does not keep the highlight of
        // the row it showed before.
        if (selectedPosition == posi) {
            // 设置选中状态
            holder.itemView.setBackgroundResource(R.color.medium_grey_background);
        }else{
            holder.itemView.setBackground(null);
        }
        //显示失败标识
        if (datas.get(posi).getError() == -1){
            holder.getFailureView().setVisibility(View.VISIBLE);
            holder.getFailureView().setImageResource(R.drawable.file_fail);
        }else if (datas.get(posi).getError() == -2) {
            holder.getFailureView().setVisibility(View.VISIBLE);
            holder.getFailureView().setImageResource(R.drawable.error_blue);
        } else {
            holder.getFailureView().setVisibility(View.GONE);
        }
    }
    
    
    @Override
    public int getItemCount() {
        return datas.size();
    }
    
    @Override
    public OcrResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.activity).inflate(R.layout.pictures_item, parent, false);
        
        return new OcrResultViewHolder(v);
    }
    
    private Activity activity;
    private ArrayList<OCRTransResultData> datas;
    
    private static void onItemClick(OcrResultAdapter adapter, int posi, OcrResultViewHolder holder, View view) {
        Tracker.onClick(view);
        // Only this row is painted now; a previously selected row keeps its background until it is
        // rebound.
        adapter.selectedPosition = posi;
        holder.itemView.setBackgroundResource(R.color.medium_grey_background);
        adapter.listener.onItemSelected(posi);
    }
    
    public interface OcrItemClickListener {
        public void onItemSelected(int position);
    }
    
    public static final class OcrResultViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView imageView;
        private final ImageView checkView;
        private final ImageView failureView;

        public OcrResultViewHolder(View view) {
            super(view);
            View found = view.findViewById(R.id.iv);
            this.imageView = (SimpleDraweeView)found;
            found = view.findViewById(R.id.check);
            this.checkView = (ImageView)found;
            found = view.findViewById(R.id.translation_failure);
            this.failureView = (ImageView)found;
        }
        
        public final SimpleDraweeView getImageView() {
            return this.imageView;
        }

        public final ImageView getFailureView() {
            return this.failureView;
        }
    }
}
