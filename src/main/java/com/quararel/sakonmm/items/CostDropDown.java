package com.quararel.sakonmm.items;

/**
 * Value and label pair for a dropdown entry. The constructor takes value first, then label.
 */
public class CostDropDown {
    String value, label;

    public CostDropDown(String value, String label) {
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
     * The line's phone number, which callers pass as the value.
     */
    public String getPhoneNumber() {
        return value;
    }
}
