/*
 * Carries one ticket's four strings, fixed at construction because only getters read them
 * afterwards.
 */
package com.quararel.sakonmm.items;

/**
 * One ticket of the requests list. The title is the ticket's summary.
 */
public class TicketI {

    private String title, description, createdDate, id;

    /**
     * Stores each argument as given and unchecked, so a null comes back unchanged from its getter.
     */
    public TicketI(String title, String description, String createdDate, String id) {
        this.title = title;
        this.description = description;
        this.createdDate = createdDate;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getId() {
        return id;
    }
}
