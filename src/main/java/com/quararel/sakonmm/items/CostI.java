/*
 * Immutable cost line of a quantity, a name and a price, all fixed at construction and read
 * through getters.
 */
package com.quararel.sakonmm.items;

public class CostI {

    private int quantity;
    private String name;
    private float price;

    public CostI(int quantity, String name, float price) {
        this.quantity = quantity;
        this.name = name;
        this.price = price;
    }

    public float getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }
}
