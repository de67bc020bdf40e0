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

/**
 * Strip of OCR result thumbnails. One item at a time is marked selected; selectedPosition starts
 * at 0, so the first item is highlighted initially.
 */
public final class OcrResultAdapter extends RecyclerView.Adapter<OcrResultAdapter.OcrResultViewHolder> {
    private final OcrItemClickListener listener;
    private int selectedPosition;
    
    private int thumbWidth;
    private int thumbHeight;
    
    public OcrResultAdapter(Activity activity, ArrayList<OCRTransResultData> datas, OcrItemClickListener onClickListener) {
        super();
        this.listener = onClickListener;
        this.activity = activity;
        this.datas = datas;
        // The thumbnail is decoded at 74.67 x 56 dp, a 4:3 ratio, converted to pixels.
        this.thumbWidth = DensityUtils.dpToPx(activity, 74.67f);
        this.thumbHeight = DensityUtils.dpToPx(activity, 56.0f);
    }
    
    @Override
    public void onBindViewHolder(OcrResultViewHolder p0, int p1) {
        this.bindItem(p0, p1);
    }

    public void bindItem(
        OcrResultViewHolder p0,
        int posi
    ) {
        // A bad path or load failure leaves the thumbnail blank and does not stop the rest of the
        // bind.
        try {
            ImageUtils.loadResizedImage(
                p0.getImageView(),
                Uri.fromFile(new File(datas.get(posi).getOriginalPath())),
                this.thumbWidth,
                this.thumbHeight
            );
        } catch (Exception e) {
            // ignore
        }

        p0.getImageView().setOnClickListener((p1) -> onItemClick(this, posi, p0, p1));
        
        if (selectedPosition == posi) {
            // 设置选中状态
            p0.itemView.setBackgroundResource(R.color.medium_grey_background);
        }else{
            p0.itemView.setBackground(null);
        }
        //显示失败标识
        if (datas.get(posi).getError() == -1){
            p0.getFailureView().setVisibility(View.VISIBLE);
            p0.getFailureView().setImageResource(R.drawable.file_fail);
        }else if (datas.get(posi).getError() == -2) {
            p0.getFailureView().setVisibility(View.VISIBLE);
            p0.getFailureView().setImageResource(R.drawable.error_blue);
        } else {
            p0.getFailureView().setVisibility(View.GONE);
        }
    }
    
    
    @Override
    public int getItemCount() {
        return datas.size();
    }
    
    @Override
    public OcrResultViewHolder onCreateViewHolder(ViewGroup p0, int p1) {
        View v = LayoutInflater.from(this.activity).inflate(R.layout.pictures_item, p0, false);
        
        return new OcrResultViewHolder(v);
    }
    
    private Activity activity;
    private ArrayList<OCRTransResultData> datas;
    
    private static void onItemClick(OcrResultAdapter adapter, int posi, OcrResultViewHolder holder, View view) {
        Tracker.onClick(view);
        // Only the clicked holder is highlighted here. The previously selected item stays
        // highlighted until it is rebound, unless the listener refreshes the list.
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
