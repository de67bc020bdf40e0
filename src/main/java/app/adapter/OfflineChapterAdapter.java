/*
 * Shows saved offline works as expandable groups, with each work a WebWorkBeanWrapper whose
 * chapters are the children. ExpandableAdapter calls onBindGroupViewHolder and
 * onBindChildViewHolder, which cast to this file's holder and wrapper types and delegate to
 * bindGroup and bindChapter. setWorks replaces the groups, and setRecentState chooses which work,
 * and which chapter per work, to tag as recently read; both rebind everything. Chapter taps, long
 * presses and remove taps go through ChapterActionListener. It must be set with setListener before
 * the user interacts, because the handlers call it without a null check.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.view.DrawableTextView;

import expandable.ExpandableAdapter;

import java.util.List;

public class OfflineChapterAdapter extends ExpandableAdapter {
    private List works;
    /**
     * While false, neither the recent-work tag nor the reading-now tag is shown, whatever
     * recentWorkId and lastReadChapters hold.
     */
    private boolean highlightRecent = false;
    private String recentWorkId = null;
    /**
     * Maps a work ID to the ID of the chapter last read in it; values are cast to String when
     * read.
     */
    private java.util.Map lastReadChapters = new java.util.HashMap();
    private Context context;

    public OfflineChapterAdapter(Context context,List works) {
        this.works = works;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return works.size();
    }

    @Override
    public WebWorkBeanWrapper getGroup(int groupPosition) {
        // The returned wrapper is also the ExpandableGroup that is later passed back into the bind
        // callbacks.
        return (WebWorkBeanWrapper) works.get(groupPosition);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, ExpandableGroup items, Object childObject) {
        bindChapter((ChapterViewHolder) holder, (WebWorkBeanWrapper) items, (WebChapterBean) childObject);
    }

    public void bindChapter(ChapterViewHolder holder, WebWorkBeanWrapper parent, WebChapterBean child) {
        final WebWorkBean work = parent.getWebWorkBean();
        final WebChapterBean chapter = child;
        // The tree icon and divider are set only when the work exists and its chapter list is
        // non-empty.
        if(work != null  && parent.getChapters().size() > 0) {
            WebChapterBean lastChapter = (WebChapterBean) parent.getChapters().get(parent.getChapters().size() -1);
            // Chapters are matched by index. With indexes 0, 1 and 2, the row for index 2 gets the
            // end icon and a visible divider, while rows 0 and 1 get the start icon and no
            // divider. Any chapter sharing the last index is also drawn as the end.
            if(lastChapter.getIndex() == chapter.getIndex()) {
                holder.icon.setImageResource(R.drawable.icon_offline_end);
                holder.divider.setVisibility(View.VISIBLE);
            }else {
                holder.icon.setImageResource(R.drawable.icon_offline_start);
                holder.divider.setVisibility(View.GONE);
            }
        }
        boolean isReading = false;
        if(highlightRecent && work != null) {
            String lastChapterId = (String) lastReadChapters.get(work.getWorkId());
            // The stored ID is compared as a string with getChapterId, and an empty stored ID
            // marks no chapter.
            if(lastChapterId != null && !lastChapterId.isEmpty() && lastChapterId.equals(chapter.getChapterId())) {
                isReading = true;
            }
        }
        // Visibility is set in both cases, so a recycled row drops a stale tag.
        holder.readingTag.setVisibility(isReading ? View.VISIBLE:View.GONE);
        holder.chapterName.setText(chapter.getTitle());
        // The long press is consumed only when the work exists; otherwise it falls through to
        // default handling. The listener gets the numeric getId, not the string chapter ID used
        // for the reading tag.
        holder.chapterName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (work != null) {
                    listener.onChapterLongClick(view,work.getWorkId(), chapter.getId());
                }
                return work != null;
            }
        });
        holder.chapterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // Taps with a null work are ignored.
                if (work != null) {
                    listener.onChapterClick(work.getWorkId(), chapter.getId());
                }
            }
        });

    }

    @Override
    public void onBindGroupViewHolder(ExpandableGroupHolder holder, ExpandableGroup parent, boolean expanded) {
        bindGroup((GroupViewHolder) holder, (WebWorkBeanWrapper) parent, expanded);
    }

    /**
     * When the work is null, nothing on the holder is set.
     */
    public void bindGroup(GroupViewHolder holder, WebWorkBeanWrapper parent, boolean expanded) {
        final WebWorkBean work = parent.getWebWorkBean();
        if(work != null) {
            // Arrow and divider use the same rule as onExpandedChanged, so the rebind that method
            // requests shows the state it just applied.
            holder.chapterCountView.setRightDrawable(expanded ? R.drawable.up_arrow_gray:R.drawable.down_arrow_gray);
            holder.divider.setVisibility(expanded ? View.GONE:View.VISIBLE);
            holder.nameView.setText(work.getTitle());
            // createTime is concatenated with an empty string so that formatTimestamp receives it
            // as text.
            holder.timeView.setText(StringUtils.formatTimestamp(context,work.getCreateTime() + ""));
            // The chapter count is passed as a string, so the format's placeholder receives text
            // rather than a number.
            holder.chapterCountView.setText(String.format(context.getString(R.string.offline_clipboard_chapter_count),parent.getChapters().size()+""));

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    listener.onWorkRemove(work.getWorkId());
                }
            });
            loadSiteIcon(holder.siteIcon, work.getSiteType());

            // At most one work shows the recent tag: the one whose ID equals recentWorkId.
            boolean isRecent = highlightRecent && recentWorkId != null && recentWorkId.equals(work.getWorkId());
            holder.recentTag.setVisibility(isRecent ? View.VISIBLE:View.GONE);
        }
    }

    private void loadSiteIcon(ImageView iconView, String siteType) {
        if (iconView == null) return;
        // A missing style, or a style with no icon, falls back to the icon_ao3logo drawable. A
        // remote icon that fails to load falls back to the same drawable through Glide's error().
        ClipSiteStyle style = ClipStyleRepository.styleOf(context, siteType);
        String remoteIcon = style == null ? null : style.getIcon();
        if (remoteIcon == null || remoteIcon.isEmpty()) {
            iconView.setImageResource(R.drawable.icon_ao3logo);
        } else {
            ((RequestBuilder) Glide.with(context).load(remoteIcon)
                    .error(R.drawable.icon_ao3logo))
                    .into(iconView);
        }
    }

    @Override
    public ChapterViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offline_item_item, parent, false);
        return new ChapterViewHolder(view);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offline_item_group, parent, false);
        return new GroupViewHolder(view);
    }

    public void setWorks(List works) {
        this.works = works;
        notifyDataSetChanged();
    }

    public void setRecentState(boolean highlightRecent, String recentWorkId, java.util.Map lastReadChapters) {
        this.highlightRecent = highlightRecent;
        this.recentWorkId = recentWorkId;
        // A null map is replaced with an empty one, so the lookup in bindChapter always has a map
        // to query.
        this.lastReadChapters = lastReadChapters != null ? lastReadChapters : new java.util.HashMap();
        notifyDataSetChanged();
    }

    ChapterActionListener listener;

    public static class GroupViewHolder extends ExpandableAdapter.ExpandableGroupHolder {
        private ImageView siteIcon, removeButton;
        private TextView nameView, timeView, recentTag;
        private DrawableTextView chapterCountView;
        private View divider;

        public GroupViewHolder(View view) {
            super(view);
            siteIcon = view.findViewById(R.id.web_icon);
            nameView = view.findViewById(R.id.work_name);
            timeView = view.findViewById(R.id.work_time);
            removeButton = view.findViewById(R.id.work_remove);
            divider = view.findViewById(R.id.line);
            recentTag = view.findViewById(R.id.recent_read_tag);
            chapterCountView = view.findViewById(R.id.work_chapter_count);
        }

        @Override
        protected void onExpandedChanged(RecyclerView.Adapter adapter, boolean expanded) {
            // Applies the new arrow and divider at once, then notifyItemChanged rebinds this group
            // row at its current adapter position through bindGroup.
            chapterCountView.setRightDrawable(expanded ? R.drawable.up_arrow_gray:R.drawable.down_arrow_gray);
            divider.setVisibility(expanded ? View.GONE:View.VISIBLE);
            adapter.notifyItemChanged(getAdapterPosition());
        }
    }

    public static class ChapterViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView chapterName,readingTag;
        private View divider;

        public ChapterViewHolder(View view){
            super(view);
            chapterName = view.findViewById(R.id.chapter_name);
            icon    = view.findViewById(R.id.tree_icon);
            divider = view.findViewById(R.id.line);
            readingTag = view.findViewById(R.id.reading_now_tag);

        }
    }

    public interface ChapterActionListener {
        /**
         * chapterId is the chapter's numeric getId value.
         */
        public void onChapterClick(String workId, int chapterId);
        public void onWorkRemove(String workId);
        public void onChapterLongClick(View view, String workId, int chapterId);

    }
    public void setListener(ChapterActionListener listener) {
        this.listener = listener;
    }
}
