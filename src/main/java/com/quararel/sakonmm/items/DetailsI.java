/*
 * Immutable record filled by one constructor call; each field is copied straight from an argument
 * and exposed through a getter, with no setters and no checks.
 */
package com.quararel.sakonmm.items;

/**
 * Detail row of one line or device: a row type, a device type, a cost flag and many text fields.
 */
public class DetailsI {

    private int rowType, devType;
    /**
     * Any of these Strings may be null, because the constructor stores each argument without
     * checking it.
     */
    private String phoneNumber, model, serialNumber, imei, corpOsName, corpDeviceType, platform, deviceId, carrier, deviceClass, corpCategory, osVersion, ownership, deviceType;
    /**
     * Stored exactly as passed; this class never derives it from the other fields.
     */
    private boolean costEnabled;

    /**
     * Argument order differs from field order: deviceId is second, the counts and flags sit
     * mid-list, and corpOsName is last. Mixing up two String arguments compiles without error.
     */
    public DetailsI(int rowType, String deviceId, String phoneNumber, String model, String serialNumber, String imei, String carrier, String platform, int devType, String deviceType,
                    boolean costEnabled, String deviceClass, String osVersion, String ownership, String corpCategory, String corpDeviceType, String corpOsName) {
        // The assignments follow field order, not argument order, so when adding a parameter check
        // every name pair against the signature.
        this.rowType = rowType;
        this.phoneNumber = phoneNumber;
        this.model = model;
        this.serialNumber = serialNumber;
        this.imei = imei;
        this.platform = platform;
        this.deviceId = deviceId;
        this.carrier = carrier;
        this.devType = devType;
        this.deviceType = deviceType;
        this.costEnabled = costEnabled;
        this.deviceClass = deviceClass;
        this.osVersion = osVersion;
        this.ownership = ownership;
        this.corpCategory = corpCategory;
        this.corpDeviceType = corpDeviceType;
        this.corpOsName = corpOsName;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getCorpCategory() {
        return corpCategory;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public String getOwnership() {
        return ownership;
    }

    public String getCorpDeviceType() {
        return corpDeviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Integer device type, kept apart from the String that getDeviceType returns; the two are
     * separate constructor arguments.
     */
    public int getDevType() {
        return devType;
    }

    /**
     * Free-text device type, separate from the integer devType and from corpDeviceType.
     */
    public String getDeviceType() {
        return deviceType;
    }

    public String getImei() {
        return imei;
    }

    public String getModel() {
        return model;
    }

    /**
     * Passed as the last constructor argument, after corpDeviceType, and separate from platform.
     */
    public String getCorpOsName() {
        return corpOsName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getRowType() {
        return rowType;
    }

    public boolean isCostEnabled() {
        return costEnabled;
    }
}
