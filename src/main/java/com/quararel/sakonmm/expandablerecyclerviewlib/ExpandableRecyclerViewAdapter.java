/*
 * Flattens a list of groups into RecyclerView rows: each group's own row, then its items while
 * that group is expanded. The position math is recomputed from the expanded flags on each call by
 * walking the groups from the start, so getItemCount, getItemViewType and onBindViewHolder always
 * agree with the current flags. Subclasses create and bind both kinds of rows. Group holders
 * report taps through onGroupClick, which flips a flag and tells RecyclerView which rows appeared
 * or vanished.
 */
package com.quararel.sakonmm.expandablerecyclerviewlib;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.quararel.sakonmm.expandablerecyclerviewlib.listeners.OnGroupClickListener;
import com.quararel.sakonmm.expandablerecyclerviewlib.models.ExpandableGroup;
import com.quararel.sakonmm.expandablerecyclerviewlib.viewholders.ChildViewHolder;
import com.quararel.sakonmm.expandablerecyclerviewlib.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Shows groups as one flat list: each group row, followed by its items while it is expanded.
 * Every group starts collapsed, and a tap on a group row expands or collapses it.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    private static final int GROUP_VIEW_TYPE = 1;
    private static final int CHILD_VIEW_TYPE = 2;

    private List<? extends ExpandableGroup> groups;
    /**
     * One flag per group, all false at first; its length is fixed here from the list's size.
     */
    private boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    /**
     * Rows taken by one group: its own row, plus its items while expanded.
     */
    private int rowCount(int groupIndex) {
        // Item counts are read live from the group, not stored.
        return expanded[groupIndex] ? 1 + groups.get(groupIndex).getItems().size() : 1;
    }

    /**
     * Index of the group that holds the row at flatPos.
     */
    private int groupIndexOf(int flatPos) {
        int start = 0;
        for (int i = 0; i < groups.size(); i++) {
            int next = start + rowCount(i);
            // Example: item counts 2 and 3 with the first group expanded give rows 0..2 to group 0
            // and row 3 to group 1; flatPos 2 stops at i = 0 since 2 < 3.
            if (flatPos < next) {
                return i;
            }
            start = next;
        }
        // Reached only for a position at or past getItemCount.
        throw new IndexOutOfBoundsException("No row at " + flatPos);
    }

    /**
     * Flat position of a group's own row.
     */
    private int groupStart(int groupIndex) {
        int start = 0;
        for (int i = 0; i < groupIndex; i++) {
            start += rowCount(i);
        }
        return start;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += rowCount(i);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // A row is the group's own row exactly when it sits at that group's start.
        return position == groupStart(groupIndexOf(position)) ? GROUP_VIEW_TYPE : CHILD_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP_VIEW_TYPE) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            // Only group holders get the listener, so only group rows can toggle.
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int groupIndex = groupIndexOf(position);
        // -1 for the group row itself; in the example above, row 2 gives 2 − 0 − 1 = 1, the second
        // item.
        int childIndex = position - groupStart(groupIndex) - 1;
        ExpandableGroup group = groups.get(groupIndex);
        if (childIndex < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (expanded[groupIndex]) {
                groupHolder.onExpanded();
            } else {
                groupHolder.onCollapsed();
            }
        } else {
            onBindChildViewHolder((CVH) holder, position, group, childIndex);
        }
    }

    /**
     * Expands a collapsed group, or collapses an expanded one, and rebinds its row so it shows its
     * new state.
     */
    @Override
    public void onGroupClick(int flatPos) {
        int groupIndex = groupIndexOf(flatPos);
        int itemCount = groups.get(groupIndex).getItems().size();
        // The flag flips before the notify calls so getItemCount already gives the new count when
        // RecyclerView asks.
        expanded[groupIndex] = !expanded[groupIndex];
        if (expanded[groupIndex]) {
            // Items go right after the group row; a group with no items inserts or removes
            // nothing, and only its row changes.
            notifyItemRangeInserted(flatPos + 1, itemCount);
        } else {
            notifyItemRangeRemoved(flatPos + 1, itemCount);
        }
        // Rebinding the group row runs onExpanded or onCollapsed for its new state.
        notifyItemChanged(flatPos);
    }
}
