/*
 * Serializable holder of a country name, set once in the constructor.
 */
package com.quararel.sakonmm.items;

import java.io.Serializable;

public class CountryI implements Serializable {
    private String name;

    public CountryI(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
