package com.quararel.sakonmm.items;

/**
 * Label and value pair for a dropdown entry. The constructor takes label first, then value.
 */
public class CostDropDown {
    String value, label;

    public CostDropDown(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The line's phone number, which callers pass as the label.
     */
    public String getPhoneNumber() {
        return label;
    }
}
