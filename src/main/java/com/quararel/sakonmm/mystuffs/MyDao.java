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

    @Insert
    void insertInvoice(InvoiceI invoiceI);

    @Update
    void updateInvoice(InvoiceI invoiceI);

    /**
     * The invoice lookups below take the device key.
     */
    void deleteInvoice(String device);

    byte[] getInvoiceImage(String device);

    String getInvoiceAssignee(String device);

    String getInvoiceManufacturer(String device);

    String getInvoiceStatus(String device);

    String getInvoicePhone(String device);

    String getInvoiceValue(String name);

    String getFeedValue(String name);

    String getFeedTitle(String type);

    String getFeedContent(String type);

    String getFeedHeader(String type);

    void updateInvoiceValue(String mName, String mValue);

    void updateFeedValue(String mName, String mValue);

    List<InvoiceI> getAllInvoices();

    List<FeedsI> getAllFeeds();
}
