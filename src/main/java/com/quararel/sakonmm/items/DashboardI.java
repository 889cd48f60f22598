package com.quararel.sakonmm.items;

/**
 * Dashboard row. Each constructor fills a different subset of fields, and any field it skips stays
 * null, 0 or false.
 */
public class DashboardI implements Comparable<Object>{

    private String code, type, status, period, owner, name, region, note, label;
    private int rank, total;
    private boolean active;

    /**
     * Only this constructor sets active and label.
     */
    public DashboardI(int rank, String code, String name, String type, int total, boolean active, String label) {
        this.code = code;
        this.name = name;
        this.active = active;
        this.rank = rank;
        this.total = total;
        this.type = type;
        this.label = label;
    }

    /**
     * Status comes before owner here. Swapping two String arguments still compiles.
     */
    public DashboardI(int rank, String code, String name, String status, String owner, String region, String period, String type, int total) {
        this.code = code;
        this.name = name;
        this.rank = rank;
        this.owner = owner;
        this.region = region;
        this.status = status;
        this.period = period;
        this.total = total;
        this.type = type;
    }

    /**
     * Same as the nine-argument form plus note, which comes fifth, right after status.
     */
    public DashboardI(int rank, String code, String name, String status, String note, String owner, String region, String period, String type, int total) {
        this.code = code;
        this.name = name;
        this.rank = rank;
        this.owner = owner;
        this.region = region;
        this.status = status;
        this.period = period;
        this.total = total;
        this.type = type;
        this.note = note;
    }

    // Sorts by name in descending order
    @Override
    public int compareTo(Object o) {
        // Both names must be non-null, and the argument must be a DashboardI or a
        // ClassCastException is thrown. Example: "b" sorts before "a".
        return ((DashboardI) o).getName().compareTo(this.getName());
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getLabel() {
        return label;
    }

    public int getTotal() {
        return total;
    }

    public String getRegion() {
        return region;
    }

    public String getPeriod() {
        return period;
    }

    public String getCode() {
        return code;
    }

    public int getRank() {
        return rank;
    }

    public boolean isActive() {
        return active;
    }
}
