package com.quararel.sakonmm.items;

import com.quararel.sakonmm.expandablerecyclerviewlib.models.ExpandableGroup;

import java.util.ArrayList;

/**
 * Expandable FAQ group that passes its title and FAQExItem children straight to ExpandableGroup.
 */
public class FAQItem extends ExpandableGroup {
    public FAQItem(String title, ArrayList<FAQExItem> items) {
        super(title, items);
    }
}
