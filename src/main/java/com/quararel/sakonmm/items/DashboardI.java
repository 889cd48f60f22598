package com.quararel.sakonmm.items;

/**
 * Dashboard row. Each constructor fills a different subset of fields, and any field it skips stays
 * null, 0 or false.
 */
public class DashboardI implements Comparable<Object>{

    private String title, carrier, deviceId, platform, imei, manufacturer, phoneNumber, model, invoiceStatus;
    private int devType, total;
    private boolean active;

    /**
     * Only this constructor sets active and invoiceStatus.
     */
    public DashboardI(int devType, String title, String manufacturer, String carrier, int total, boolean active, String invoiceStatus) {
        this.title = title;
        this.manufacturer = manufacturer;
        this.active = active;
        this.devType = devType;
        this.total = total;
        this.carrier = carrier;
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * deviceId comes before imei here. Swapping two String arguments still compiles.
     */
    public DashboardI(int devType, String title, String manufacturer, String deviceId, String imei, String phoneNumber, String platform, String carrier, int total) {
        this.title = title;
        this.manufacturer = manufacturer;
        this.devType = devType;
        this.imei = imei;
        this.phoneNumber = phoneNumber;
        this.deviceId = deviceId;
        this.platform = platform;
        this.total = total;
        this.carrier = carrier;
    }

    /**
     * Same as the nine-argument form plus model, which comes fifth, right after deviceId.
     */
    public DashboardI(int devType, String title, String manufacturer, String deviceId, String model, String imei, String phoneNumber, String platform, String carrier, int total) {
        this.title = title;
        this.manufacturer = manufacturer;
        this.devType = devType;
        this.imei = imei;
        this.phoneNumber = phoneNumber;
        this.deviceId = deviceId;
        this.platform = platform;
        this.total = total;
        this.carrier = carrier;
        this.model = model;
    }

    // Sorts by manufacturer in descending order
    @Override
    public int compareTo(Object o) {
        // Both manufacturers must be non-null, and the argument must be a DashboardI or a
        // ClassCastException is thrown. Example: "b" sorts before "a".
        return ((DashboardI) o).getManufacturer().compareTo(this.getManufacturer());
    }

    public String getCarrier() {
        return carrier;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getImei() {
        return imei;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public int getTotal() {
        return total;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPlatform() {
        return platform;
    }

    public String getTitle() {
        return title;
    }

    public int getDevType() {
        return devType;
    }

    public boolean isActive() {
        return active;
    }
}
