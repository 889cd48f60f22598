package com.quararel.sakonmm.expandablerecyclerviewlib.listeners;

/**
 * Told when a group row is tapped.
 */
public interface OnGroupClickListener {

    /**
     * @param flatPos the adapter position of the tapped group row
     */
    void onGroupClick(int flatPos);
}
