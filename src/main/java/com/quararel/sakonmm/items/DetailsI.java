package com.quararel.sakonmm.items;

/**
 * Contact-style detail record with an id, a count, an enabled flag and many text fields.
 */
public class DetailsI {

    private int id, count;
    private String title, description, address, phone, mobile, fax, email, website, company, city, state, country, zip, notes;
    private boolean enabled;

    /**
     * Argument order differs from field order: website is second, the counts and flags sit
     * mid-list, and mobile is last. Mixing up two String arguments compiles without error.
     */
    public DetailsI(int id, String website, String title, String description, String address, String phone, String company, String email, int count, String notes,
                    boolean enabled, String city, String country, String zip, String state, String fax, String mobile) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.website = website;
        this.company = company;
        this.count = count;
        this.notes = notes;
        this.enabled = enabled;
        this.city = city;
        this.country = country;
        this.zip = zip;
        this.state = state;
        this.fax = fax;
        this.mobile = mobile;
    }

    public String getCompany() {
        return company;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getFax() {
        return fax;
    }

    public String getWebsite() {
        return website;
    }

    public int getCount() {
        return count;
    }

    public String getNotes() {
        return notes;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCountry() {
        return country;
    }

    public String getTitle() {
        return title;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
