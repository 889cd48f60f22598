/*
 * Empty class with no fields; its only constructor does nothing.
 */
package com.quararel.sakonmm.items;

public class GeneralRequestI {

    public GeneralRequestI() {
    }
}
