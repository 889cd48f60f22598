package com.quararel.sakonmm.expandablerecyclerviewlib.models;

import java.util.List;

/**
 * A titled group whose items are shown below its row while it is expanded.
 */
public class ExpandableGroup<T> {

    private String title;
    private List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }
}
