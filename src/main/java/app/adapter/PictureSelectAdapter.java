/*
 * Lays out a grid of picture items sized for four per row, each with a selection number, a
 * thumbnail and, in selection mode, a size label. An item counts as selected when its serialNumber
 * is above zero. The number is then drawn in a round badge, and the size label appears only for
 * such items and only while selectionMode is on. A tap on the cell reports onSelectClick and a tap
 * on the inner click view reports onPreviewClick, both with the bound position, so all state
 * changes are left to the listener. Thumbnails are decoded at half the cell height.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.PictureItem;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ImageUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ScreenUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

/**
 * @Description: 图片选择列表Adapter
 */
public final class PictureSelectAdapter extends RecyclerView.Adapter<PictureSelectAdapter.PictureViewHolder> {
    private Activity activity;
    private ArrayList<PictureItem> datas;
    private final PictureSelectListener listener;
    private boolean selectionMode; //图片选择模式
    /**
     * Cell height in pixels, computed once in the constructor and applied to every created holder.
     */
    private final int itemHeight;
    private final int imageSize;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        this.bindItem(holder, position);
    }

    public void bindItem(
        PictureViewHolder holder,
        int posi
    ) {
        // A zero or negative serial number is drawn as unselected, with an empty badge and no size
        // label.
        if (datas.get(posi).serialNumber > 0) {
            holder.getSerialView().setText(String.valueOf(datas.get(posi).serialNumber));
            holder.getSerialView().setBackgroundResource(R.drawable.green_ellipse_button);
            // 更新图片大小显示
            if (selectionMode){
                showSizeLabel(
                        holder, datas.get(posi).pictureSize
                );
            }else {
                hideSizeLabel(holder);
            }
        }else{
            holder.getSerialView().setText("");
            holder.getSerialView().setBackgroundResource(R.drawable.picture_unselected); //未选中显示
            hideSizeLabel(holder);
        }
        
        // Nothing here changes serialNumber, so the badge updates only after the caller changes
        // the item and the row is rebound.
        holder.itemView.setOnClickListener((view) -> onSelectClick(this, posi, view));
        holder.getClickView().setOnClickListener((view) -> onPreviewClick(this, posi, view));
        // 加载图片
        if (datas.get(posi).pictureUri == null) { // 本地图片
            Uri imageUri = Uri.fromFile(new File(datas.get(posi).picturePath));
            datas.get(posi).pictureUri = imageUri.toString();// 记录本地文件的Uri
            ImageUtils.loadResizedImage(
                    holder.getImageView(),
                    imageUri,
                    this.imageSize,
                    this.imageSize
            );
        } else {
            SimpleDraweeView imageView = holder.getImageView();
            String imageUrl = datas.get(posi).pictureUri;
            ImageUtils.loadResizedUrl(
                    imageView,
                    imageUrl,
                    this.imageSize,
                    this.imageSize
            );
        }
    }


    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.picture_select_item, parent, false);
        PictureViewHolder holder =  new PictureViewHolder(v);
        // 设置item高度
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Inflating with the parent and attachToRoot false gives the view the parent's layout
        // params, so getLayoutParams is not null here.
        layoutParams.height = itemHeight;
        
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }
    
    
    public PictureSelectAdapter(Activity activity, ArrayList<PictureItem> datas, boolean selectionMode, PictureSelectListener onClickListener) {
        super();
        this.listener = onClickListener;
        
        this.activity = activity;
        this.datas = datas;
        // Integer division truncates. On a 1080 px wide screen where 25 dp equals 75 px, (1080 -
        // 75) / 4 gives a 251 px cell, and imageSize then becomes 125 px.
        itemHeight = (
                ScreenUtils.getScreenWidth(this.activity) - DensityUtils.dpToPx(this.activity, 25f)
        ) / 4; // 设置item宽高 为一行四个的情况
        imageSize = itemHeight / 2;
        this.selectionMode = selectionMode;
    }
    
    private static void onSelectClick(PictureSelectAdapter adapter, int posi, View view) {
        Tracker.onClick(view);
        adapter.listener.onSelectClick(posi);
    }

    private static void onPreviewClick(PictureSelectAdapter adapter, int posi, View view) {
        Tracker.onClick(view);
        adapter.listener.onPreviewClick(posi);
    }
    
    public interface PictureSelectListener {
        public void onSelectClick(int position);
        public void onPreviewClick(int position);
    }

    public final void showSizeLabel(
        PictureViewHolder holder, long pictureSize // size是byte
    ) {
        // The threshold is 4 × 1024 × 1024 = 4,194,304 bytes. A 5,000,000-byte image gets
        // image_size_bg_red, while one of exactly 4,194,304 bytes stays on image_size_bg_green.
        if (pictureSize > 4*1024*1024) {
            holder.getSizeView().setBackgroundResource(R.drawable.image_size_bg_red);
        } else {
            holder.getSizeView().setBackgroundResource(R.drawable.image_size_bg_green);
        }
        holder.getSizeView().setText(KeyboardUtils2.formatFileSize(pictureSize));
        holder.getSizeView().setVisibility(View.VISIBLE);
    }

    public final void hideSizeLabel(PictureViewHolder holder) {
        holder.getSizeView().setVisibility(View.GONE);
    }

    /**
     * Changes only the flag; size labels follow it on the next bind, so visible rows change only
     * after the list is notified.
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public static final class PictureViewHolder extends RecyclerView.ViewHolder {
        private final TextView sizeView;
        private final SimpleDraweeView imageView;
        private final View clickView; //点击查看对应图片信息（原图）
        private final TextView serialView; // 选中序号的圆形文字

        public PictureViewHolder(View view) {
            super(view);
            View found = view.findViewById(R.id.picture_iv);
            this.imageView = (SimpleDraweeView)found;
            found = view.findViewById(R.id.picture_selected_tv);
            this.serialView = (TextView)found;
            found = view.findViewById(R.id.picture_selected_click);
            this.clickView = found;
            found = view.findViewById(R.id.image_size);
            this.sizeView = (TextView)found;
        }


        public final TextView getSizeView() {
            return this.sizeView;
        }

        public final SimpleDraweeView getImageView() {
            return this.imageView;
        }

        public final View getClickView() {
            return this.clickView;
        }

        public final TextView getSerialView() {
            return this.serialView;
        }
    }
}
