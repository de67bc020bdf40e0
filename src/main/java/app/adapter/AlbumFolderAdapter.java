/*
 * Shows one row per picture folder in a RecyclerView. Each row has a square cover taken from the
 * folder's first picture, the folder name, the picture count in parentheses and a mark when the
 * folder's isSelected flag is set. Tapping a row does not change that flag here. It asks the
 * OnFolderSelectListener to set the opposite of the current value, so the caller owns the
 * selection and the rows must be rebound for the mark to change.
 */
package app.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.PictureFolder;
import com.evvabex.activity.utils.ImageUtils;
import com.evvabex.activity.utils.DensityUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public final class AlbumFolderAdapter extends RecyclerView.Adapter {
  /**
   * Raw list whose elements are cast to PictureFolder on every access. It is stored by reference
   * from the constructor and read by position in every bind.
   */
  private ArrayList folders;
  private final AlbumFolderAdapter.OnFolderSelectListener listener;
  private Activity activity;
  private int imageSize;

  public AlbumFolderAdapter(
      Activity activity,
      ArrayList datas,
      AlbumFolderAdapter.OnFolderSelectListener onClickListener) {
    super();
    this.listener = onClickListener;
    this.activity = activity;
    this.folders = datas;
    // Cover edge length in pixels, computed once from 43.2 dp. It is passed as both target width
    // and target height, so every cover is requested square.
    this.imageSize = DensityUtils.dpToPx(activity, 43.2F);
  }

  /**
   * Shared tap handler. It passes the view to Tracker.onClick, then reports the tapped position
   * with the inverse of that folder's isSelected; for example, a selected folder yields false. Any
   * exception is discarded, whether from an out-of-range position or from the listener.
   */
  private static final void onFolderClick(
      AlbumFolderAdapter adapter, int position, View view) {
    Tracker.onClick(view);
    try {
      adapter.listener.onSelectionChanged(
          position, !((PictureFolder) adapter.folders.get(position)).isSelected);
    } catch (Exception e) {
    }
  }

  /**
   * The folder's pictureItemList must hold at least one item, because the cover always comes from
   * index 0.
   */
  public void bindFolder(AlbumFolderAdapter.FolderViewHolder holder, int position) {
    // On the first bind the cover has only a file path. A file URI is built from it and its string
    // is saved back into the item, so later binds of the same folder take the URL branch instead.
    if (((PictureFolder) this.folders.get(position)).pictureItemList.get(0).pictureUri == null) {
      Uri uri = Uri.fromFile(new File(((PictureFolder) this.folders.get(position)).pictureItemList.get(0).picturePath));
      ((PictureFolder) this.folders.get(position)).pictureItemList.get(0).pictureUri = uri.toString();
      ImageUtils.loadResizedImage(
          holder.getCoverImage(), uri, this.imageSize, this.imageSize);
    } else {
      ImageUtils.loadResizedUrl(
          holder.getCoverImage(),
          ((PictureFolder) this.folders.get(position)).pictureItemList.get(0).pictureUri,
          this.imageSize,
          this.imageSize);
    }

    holder.getNameText().setText(((PictureFolder) this.folders.get(position)).folderName);
    // The count is the list size in brackets; for example, 12 pictures gives "(12)".
    holder.getCountText()
        .setText("(" + ((PictureFolder) this.folders.get(position)).pictureItemList.size() + ")");
    if (((PictureFolder) this.folders.get(position)).isSelected) {
      holder.getSelectedMark().setVisibility(View.VISIBLE);
    } else {
      holder.getSelectedMark().setVisibility(View.GONE);
    }

    // The lambda captures the position from this bind, so a row that moves without being rebound
    // still reports its old position.
    holder.itemView.setOnClickListener(view -> onFolderClick(this, position, view));
  }

  @Override
  public AlbumFolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(this.activity)
            .inflate(com.evvabex.activity.R.layout.album_select_item, parent, false);
    return new AlbumFolderAdapter.FolderViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return this.folders.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindFolder((AlbumFolderAdapter.FolderViewHolder) holder, position);
  }

  public interface OnFolderSelectListener {
    void onSelectionChanged(int position, boolean selected);
  }

  public static final class FolderViewHolder extends RecyclerView.ViewHolder {
    private final SimpleDraweeView coverImage;
    private final TextView nameText;
    private final TextView countText;
    private final View selectedMark;

    public FolderViewHolder(View view) {
      super(view);
      View child =
          view.findViewById(com.evvabex.activity.R.id.album_iv);
      this.coverImage = (SimpleDraweeView) child;
      child =
          view.findViewById(com.evvabex.activity.R.id.album_name);
      this.nameText = (TextView) child;
      child =
          view.findViewById(com.evvabex.activity.R.id.album_picture_size);
      this.countText = (TextView) child;
      child = view.findViewById(com.evvabex.activity.R.id.album_selected);
      this.selectedMark = child;
    }

    public final SimpleDraweeView getCoverImage() {
      return this.coverImage;
    }

    public final TextView getNameText() {
      return this.nameText;
    }

    public final TextView getCountText() {
      return this.countText;
    }

    public final View getSelectedMark() {
      return this.selectedMark;
    }
  }
}
