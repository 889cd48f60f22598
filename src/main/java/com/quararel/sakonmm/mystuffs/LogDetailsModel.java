/*
 * Mutable contact row of id, name and phone number, which DatabaseHandler fills through setters;
 * id has a setter but no getter.
 */
package com.quararel.sakonmm.mystuffs;

public class LogDetailsModel {

    int id;
    String name;
    String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPhoneNumber(String phone_number) {
        this.phoneNumber = phone_number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
