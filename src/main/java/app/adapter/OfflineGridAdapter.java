/*
 * Shows offline works as grid cards with a site-tinted cover, title, author and a chapter line.
 * onBindViewHolder reads each WebWorkBeanWrapper and colors the cover from the ClipSiteStyle for
 * the work's site type. It then picks a chapter with findChapter, using the lastReadChapters map
 * that setData supplies. A tap hands the work ID and that chapter to GridItemListener. Null lists
 * and maps passed in are replaced with empty ones, so size() and map lookups here always have an
 * object to work on.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.reader.clip.ClipSiteStyle;
import com.evvabex.activity.activity.reader.clip.ClipStyleRepository;
import com.evvabex.activity.model.WebChapterBean;
import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.model.WebWorkBeanWrapper;

import java.util.ArrayList;
import java.util.List;

public class OfflineGridAdapter extends RecyclerView.Adapter<OfflineGridAdapter.GridViewHolder> {

    private final Context context;
    private List works;
    /**
     * Maps a work ID to the last-read chapter ID; values are read as String.
     */
    private java.util.Map lastReadChapters = new java.util.HashMap();
    private GridItemListener listener;

    public interface GridItemListener {
        void onItemClick(String workId, WebChapterBean chapter);
        void onItemLongClick(View view, String workId);
    }

    public OfflineGridAdapter(Context context, List works) {
        this.context = context;
        this.works = works != null ? works : new ArrayList();
    }

    public void setData(List works, java.util.Map lastReadChapters) {
        this.works = works != null ? works : new ArrayList();
        this.lastReadChapters = lastReadChapters != null ? lastReadChapters : new java.util.HashMap();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(GridItemListener listener) {
        this.listener = listener;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offline_item_grid, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        WebWorkBeanWrapper wrapper = (WebWorkBeanWrapper) works.get(position);
        // A null wrapper or work returns before anything is set, so the holder keeps its previous
        // content and listeners.
        if (wrapper == null) return;

        WebWorkBean work = wrapper.getWebWorkBean();
        if (work == null) return;

        // 封面颜色/背景：站点品牌色 → 封面底
        bindCover(holder, work);

        // 标题
        holder.titleView.setText(work.getTitle() != null ? work.getTitle() : "");

        // 作者
        String author = work.getAuthor();
        if (author != null && !author.isEmpty()) {
            holder.authorView.setText(author);
            holder.authorView.setVisibility(View.VISIBLE);
        } else {
            holder.authorView.setVisibility(View.GONE);
        }

        // 阅读状态：记忆阅读进度 → 找到最近阅读的章节
        String workId = work.getWorkId();
        // The chapter is computed once per bind and captured by the click lambda, so a tap sends
        // the chapter shown on the card. It is null when no chapter can be found.
        WebChapterBean chapter = findChapter(wrapper, workId);
        holder.chapterView.setText(chapter != null && chapter.getTitle() != null ? chapter.getTitle() : "");

        // 点击：把作品与章节交给监听器
        holder.itemView.setOnClickListener(v -> {
            Tracker.onClick(v);
            // A null workId disables both click and long press, even when a listener is set.
            if (listener != null && workId != null) {
                listener.onItemClick(workId, chapter);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null && workId != null) {
                listener.onItemLongClick(v, workId);
                // The long press is consumed only when it was delivered; returning false lets
                // default handling continue.
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    static class GridViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, authorView, chapterView;
        ImageView siteIcon;
        View cover;

        GridViewHolder(View view) {
            super(view);
            titleView   = view.findViewById(R.id.grid_title);
            authorView  = view.findViewById(R.id.grid_author);
            chapterView = view.findViewById(R.id.grid_chapter);
            siteIcon    = view.findViewById(R.id.grid_site_icon);
            cover       = view.findViewById(R.id.grid_cover);
        }
    }

    // ── 封面上色：站点品牌色渐变背景 ─────────────────────────────────────────────

    private void bindCover(GridViewHolder holder, WebWorkBean work) {
        if (holder.cover == null) return;

        // One style lookup drives both the cover background and the site icon.
        ClipSiteStyle style = ClipStyleRepository.styleOf(context, work.getSiteType());

        // 背景：站点品牌色渐变（alpha 20% → 5%），缺省回退默认封面
        Integer color = style == null ? null : style.getBackgroundColor();
        // With no color, the cover uses the offline_grid_cover_ao3 resource. Any color builds a
        // gradient, because setAlphaComponent replaces whatever alpha the color carried.
        if (color == null) {
            holder.cover.setBackgroundResource(R.drawable.offline_grid_cover_ao3);
        } else {
            holder.cover.setBackground(createCoverBackground(color));
        }

        // 站点小 icon
        if (holder.siteIcon != null) {
            String icon = style == null ? null : style.getIcon();
            if (icon == null || icon.isEmpty()) {
                holder.siteIcon.setImageResource(R.drawable.icon_ao3logo);
            } else {
                ((RequestBuilder) Glide.with(context).load(icon)
                        .error(R.drawable.icon_ao3logo))
                        .into(holder.siteIcon);
            }
        }
    }

    private GradientDrawable createCoverBackground(int color) {
        // Both stops keep the brand color's RGB and replace its alpha. The top uses 0x33, which is
        // 51 of 255, and it fades to 0x0D, which is 13 of 255, at the bottom.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ColorUtils.setAlphaComponent(color, 0x33),   // alpha 20%
                        ColorUtils.setAlphaComponent(color, 0x0D)    // alpha 5%
                });
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        // At density 2.75, corners are 22 px and the stroke is 2.75 px, rounded to 3 because
        // setStroke takes an int width.
        drawable.setStroke(Math.round(dpToPx(1)),
                ContextCompat.getColor(context, R.color.offline_grid_cover_stroke));
        return drawable;
    }

    private float dpToPx(float dp) {
        // Scales by display density, so 8 dp is 8 px at density 1 and 24 px at density 3.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private WebChapterBean findChapter(WebWorkBeanWrapper wrapper, String workId) {
        // 按最后阅读章节 ID 找
        String lastChapterId = workId != null ? (String) lastReadChapters.get(workId) : null;
        // The first pass searches the work's own chapter list (work.getChapters) and returns the
        // first chapter whose getChapterId equals the stored ID.
        if (lastChapterId != null && !lastChapterId.isEmpty()) {
            WebWorkBean work = wrapper.getWebWorkBean();
            if (work != null && work.getChapters() != null) {
                for (WebChapterBean c : work.getChapters()) {
                    if (c != null && lastChapterId.equals(c.getChapterId())) {
                        return c;
                    }
                }
            }
        }

        // 兜底：取索引最小的章节
        List<WebChapterBean> chapters = wrapper.getChapters();
        // The fallback scans the wrapper's chapter list instead, skipping nulls and keeping the
        // lowest index. With indexes 4, 1 and 3 it returns index 1; on a tie the earlier chapter
        // stays, because the comparison is strict.
        if (chapters != null && !chapters.isEmpty()) {
            WebChapterBean first = null;
            for (WebChapterBean c : chapters) {
                if (c == null) continue;
                if (first == null || c.getIndex() < first.getIndex()) {
                    first = c;
                }
            }
            // Returns null when every entry in the list is null.
            return first;
        }

        // 没有章节
        return null;
    }
}
