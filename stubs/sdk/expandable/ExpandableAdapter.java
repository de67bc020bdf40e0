/*
 * Stand-in for the expandable RecyclerView adapter library that the app builds on (hgDendi
 * ExpandableRecyclerView; JitPack only, not on Maven Central), written from the app's callers:
 * a RecyclerView.Adapter over groups, each shown as one row followed, while expanded, by rows for
 * its children. Clicking the row of an expandable group expands or collapses it and tells the
 * group's holder through onExpandedChanged.
 */
package expandable;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public abstract class ExpandableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_CHILD = 2;

    private final Set<ExpandableGroup> expandedGroups =
            Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup, Boolean>());

    public abstract int getGroupCount();

    public abstract ExpandableGroup getGroup(int groupPosition);

    public abstract ExpandableGroupHolder onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(ExpandableGroupHolder holder, ExpandableGroup group, boolean expanded);

    public abstract void onBindChildViewHolder(RecyclerView.ViewHolder holder, ExpandableGroup group, Object child);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += 1 + visibleChildCount(getGroup(i));
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent, viewType)
                : onCreateChildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        final ExpandableGroup group = getGroup(at[0]);
        if (at[1] >= 0) {
            onBindChildViewHolder(holder, group, group.getChildAt(at[1]));
            return;
        }
        final ExpandableGroupHolder groupHolder = (ExpandableGroupHolder) holder;
        onBindGroupViewHolder(groupHolder, group, expandedGroups.contains(group));
        groupHolder.itemView.setOnClickListener(v -> toggle(groupHolder, group));
    }

    private void toggle(ExpandableGroupHolder holder, ExpandableGroup group) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION || !group.isExpandable()) {
            return;
        }
        int childCount = group.getChildCount();
        boolean expanded = !expandedGroups.contains(group);
        if (expanded) {
            expandedGroups.add(group);
            notifyItemRangeInserted(position + 1, childCount);
        } else {
            expandedGroups.remove(group);
            notifyItemRangeRemoved(position + 1, childCount);
        }
        holder.onExpandedChanged(this, expanded);
    }

    private int visibleChildCount(ExpandableGroup group) {
        return expandedGroups.contains(group) && group.isExpandable() ? group.getChildCount() : 0;
    }

    /** {group index, child index or -1 for the group's own row} of an adapter position. */
    private int[] locate(int position) {
        int row = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            if (position == row) {
                return new int[]{i, -1};
            }
            int children = visibleChildCount(getGroup(i));
            if (position <= row + children) {
                return new int[]{i, position - row - 1};
            }
            row += 1 + children;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + row);
    }

    /** A group row's data: its children and whether it can be expanded. */
    public interface ExpandableGroup {
        int getChildCount();

        Object getChildAt(int index);

        boolean isExpandable();
    }

    /** The interface the app's group models implement. */
    public interface ExpandableItem extends ExpandableGroup {
    }

    /** Holder of a group row, told when its group expands or collapses. */
    public abstract static class ExpandableGroupHolder extends RecyclerView.ViewHolder {
        public ExpandableGroupHolder(@NonNull View itemView) {
            super(itemView);
        }

        protected abstract void onExpandedChanged(RecyclerView.Adapter adapter, boolean expanded);
    }
}
