package com.quararel.sakonmm.expandablerecyclerviewlib.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quararel.sakonmm.expandablerecyclerviewlib.listeners.OnGroupClickListener;

/**
 * ViewHolder for Group items
 *
 * @see ChildViewHolder
 */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ///////////
    // Fields
    ///////////

    private OnGroupClickListener clickListener;

    ///////////
    // Constructors
    ///////////

    public GroupViewHolder(View itemView) {
        super(itemView);
        // The whole row is the click target, and this holder handles its own clicks.
        itemView.setOnClickListener(this);
    }

    ///////////
    // Public API
    ///////////

    /**
     * Does nothing by default; subclasses may override.
     */
    public void onExpanded() {}

    /**
     * Does nothing by default; subclasses may override.
     */
    public void onCollapsed() {}

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        // Only one listener is kept; each call replaces the previous one.
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks on the row are ignored.
        if (clickListener != null) {
            clickListener.onGroupClick(getAdapterPosition());
        }

    }
}
