/*
 * Invoice record keyed by device. It holds the invoice id, status, affected item and its type,
 * manufacturer, assigned group, phone number and an image as raw bytes.
 */
package com.quararel.sakonmm.items;

import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

public class InvoiceI {

    @PrimaryKey
    @NonNull
    private String device;
    private String invid, status, affectedItem, affectedItemType, manufacturer, assignedToGroup, phno;
    /**
     * The array reference is stored as given, so the caller, this object and getImage all share
     * the same bytes.
     */
    private byte[] image;

    /**
     * Argument order differs from field order: invid comes first, then device, with phno and
     * manufacturer before status.
     */
    public InvoiceI(String invid, @NonNull String device, String phno, String manufacturer, String status, String affectedItem, String affectedItemType, byte[] image, String assignedToGroup) {
        this.invid = invid;
        this.status = status;
        this.device = device;
        this.affectedItem = affectedItem;
        this.affectedItemType = affectedItemType;
        this.image = image;
        this.phno = phno;
        this.manufacturer = manufacturer;
        this.assignedToGroup = assignedToGroup;
    }

    public String getAffectedItem() {
        return affectedItem;
    }

    public String getAffectedItemType() {
        return affectedItemType;
    }

    public String getAssignedToGroup() {
        return assignedToGroup;
    }

    public @NonNull String getDevice() {
        return device;
    }

    public byte[] getImage() {
        return image;
    }

    public String getInvid() {
        return invid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getPhno() {
        return phno;
    }

    public String getStatus() {
        return status;
    }
}
