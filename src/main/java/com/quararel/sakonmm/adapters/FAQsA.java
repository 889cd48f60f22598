/*
 * Shows FAQ entries as expandable groups: each group row displays a title and each child row
 * displays the name of one FAQExItem. The create and bind methods override
 * ExpandableRecyclerViewAdapter hooks, and this class only inflates layouts and sets text in them.
 * Group holders change their end-side arrow drawable in the onCollapsed and onExpanded callbacks.
 */
package com.quararel.sakonmm.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.expandablerecyclerviewlib.ExpandableRecyclerViewAdapter;
import com.quararel.sakonmm.expandablerecyclerviewlib.models.ExpandableGroup;
import com.quararel.sakonmm.expandablerecyclerviewlib.viewholders.ChildViewHolder;
import com.quararel.sakonmm.expandablerecyclerviewlib.viewholders.GroupViewHolder;
import com.quararel.sakonmm.items.FAQExItem;

import java.util.List;

public class FAQsA extends ExpandableRecyclerViewAdapter<FAQsA.FAQItemHolder, FAQsA.FAQItemExHolder> {

    /**
     * The groups go straight to the base class. Every child item in them must be a FAQExItem for
     * the cast during child binding to succeed.
     */
    public FAQsA(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    @Override
    public FAQItemHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item,parent,false);
        return new FAQItemHolder(view);
    }

    @Override
    public FAQItemExHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.faqex_item,parent,false);
        return new FAQItemExHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(FAQItemHolder holder, int flatPosition, ExpandableGroup group) {
        holder.bindTitle(group.getTitle());
    }

    @Override
    public void onBindChildViewHolder(FAQItemExHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // childIndex indexes this group's own item list, not the flat position. Any other child
        // type throws ClassCastException here.
        final FAQExItem child = (FAQExItem) group.getItems().get(childIndex);
        holder.bindName(child.getName());
    }


    static class FAQItemHolder extends GroupViewHolder {

        private TextView titleText;

        /**
         * The enclosing adapter can call this private constructor because nested classes share
         * access with their outer class.
         */
        private FAQItemHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.faqi_name);
        }

        private void bindTitle(String title) {
            titleText.setText(title);
        }

        @Override
        public void onCollapsed(){
            // A collapsed group shows proceed on the end side, which is the left side in
            // right-to-left layouts. Passing 0 for the other sides clears any drawable there.
            titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.proceed,0);
        }

        @Override
        public void onExpanded(){
            // An expanded group shows down in the same end slot that proceed uses when collapsed.
            titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.down,0);
        }
    }

    static class FAQItemExHolder extends ChildViewHolder {

        private TextView nameText;

        private FAQItemExHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.faqi_ex);
        }

        private void bindName(String name) {
            nameText.setText(name);
        }
    }
}
