/*
 * Child entry of an FAQ group that holds a single name string.
 */
package com.quararel.sakonmm.items;

public class FAQExItem {

    private String name;

    public FAQExItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
