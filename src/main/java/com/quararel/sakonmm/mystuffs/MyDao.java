/*
 * Room data access interface for FeedsTable and InvoiceTable. It has annotated inserts for feeds
 * and invoices and an update for invoices, plus methods that take a device, an invid, a status or
 * a feed id and return single values or lists.
 */
package com.quararel.sakonmm.mystuffs;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Update;

import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.items.InvoiceI;

import java.util.List;

@Dao
public interface MyDao {

    @Insert
    void insertFeed(FeedsI feedsI);

    /**
     * With Room's default conflict strategy, inserting an invoice whose device is already stored
     * fails on the primary key and throws.
     */
    @Insert
    void insertInvoice(InvoiceI invoiceI);

    /**
     * Matches the row by its primary key, device, so nothing changes unless a row for that device
     * already exists.
     */
    @Update
    void saveInvoice(InvoiceI invoiceI);

    String getInvoice(String device);

    byte[] getImage(String device);

    String getAssignedGroupId(String device);

    String getManufacturer(String device);

    String getInvoiceStatus(String device);

    String getPhoneNumber(String device);

    String getInvoiceId(String device);

    String getAffectedItemId(String device);

    String getAffectedItemTypeId(String device);

    /**
     * Status of the row whose invid matches.
     */
    String getInvoiceStatusById(String invid);

    void updateInvoiceStatus(String status, String invid);

    void updateRequestStatus(String status, String device);

    void deleteFeed(int id);

    List<InvoiceI> getAllInvoices();

    List<FeedsI> getAllFeeds();
}
