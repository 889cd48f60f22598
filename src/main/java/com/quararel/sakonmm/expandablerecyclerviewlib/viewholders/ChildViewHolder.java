/*
 * Holds a child row's view for RecyclerView, adding nothing beyond the base ViewHolder behavior.
 */
package com.quararel.sakonmm.expandablerecyclerviewlib.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    ///////////
    // Constructors
    ///////////

    public ChildViewHolder(View itemView) {
        super(itemView);
    }

}
