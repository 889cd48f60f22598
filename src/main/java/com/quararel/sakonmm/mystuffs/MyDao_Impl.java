/*
 * Persists feeds and invoices in the FeedsTable and InvoiceTable tables of a Room database, using
 * SQL that the constructor sets up once. Inserts and full updates bind an entity's fields by
 * position through adapters. Status updates and the delete by id use shared statements: each is
 * acquired, bound, executed inside a transaction and then released. Reads take a pooled query and
 * walk a Cursor, either mapping every row into entities or returning one column of the first row.
 * Invoices are located by device or invid with LIKE, so both keys behave as patterns rather than
 * exact values.
 */
package com.quararel.sakonmm.mystuffs;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.items.InvoiceI;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class MyDao_Impl implements MyDao {

  /**
   * The one database handed in by the caller; every adapter and statement below is bound to it,
   * and each write method opens and closes its own transaction on it.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter feedsInsertionAdapter;

  private final EntityInsertionAdapter invoiceInsertionAdapter;

  /**
   * Backs saveInvoice only, rewriting a whole invoice row matched by device.
   */
  private final EntityDeletionOrUpdateAdapter invoiceUpdateAdapter;

  /**
   * Backs updateRequestStatus, matching rows on device; the invid variant below backs
   * updateInvoiceStatus.
   */
  private final SharedSQLiteStatement updateStatusByDeviceStatement;

  private final SharedSQLiteStatement updateStatusByInvidStatement;

  private final SharedSQLiteStatement deleteFeedByIdStatement;

  private final SharedSQLiteStatement deleteInvoiceByInvidStatement;

  private final SharedSQLiteStatement deleteAllFeedsStatement;

  public MyDao_Impl(RoomDatabase database) {
    // Only the adapter and statement objects are created here; no SQL runs until one of the
    // methods below uses them.
    this.database = database;
    this.feedsInsertionAdapter = new EntityInsertionAdapter<FeedsI>(database) {
      @Override
      public String createQuery() {
        // nullif turns a feedId of 0 into NULL, so a feed whose id was never set does not store
        // the literal id 0. With OR ABORT, any constraint conflict fails the statement and throws
        // to the caller.
        return "INSERT OR ABORT INTO `FeedsTable`(`id`,`type`,`title`,`content`,`header`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeedsI value) {
        // feedId is read as a public field, not through a getter, and fills the first placeholder,
        // the one wrapped in nullif.
        stmt.bindLong(1, value.feedId);
        stmt.bindLong(2, value.getType());
        // Nullable fields go through bindNull because bindString takes a non-null value; the same
        // null check guards every text and blob column below.
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getContent() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getContent());
        }
        if (value.getHeader() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHeader());
        }
      }
    };
    this.invoiceInsertionAdapter = new EntityInsertionAdapter<InvoiceI>(database) {
      @Override
      public String createQuery() {
        // Nine placeholders in column order; bind must fill positions 1 to 9 in exactly this
        // order, with image bound as a blob at position 9.
        return "INSERT OR ABORT INTO `InvoiceTable`(`device`,`invid`,`status`,`affectedItem`,`affectedItemType`,`manufacturer`,`assignedToGroup`,`phno`,`image`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InvoiceI value) {
        if (value.getDevice() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDevice());
        }
        if (value.getInvid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getInvid());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
        if (value.getAffectedItem() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAffectedItem());
        }
        if (value.getAffectedItemType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAffectedItemType());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getManufacturer());
        }
        if (value.getAssignedToGroup() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAssignedToGroup());
        }
        if (value.getPhno() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhno());
        }
        if (value.getImage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, value.getImage());
        }
      }
    };
    this.invoiceUpdateAdapter = new EntityDeletionOrUpdateAdapter<InvoiceI>(database) {
      @Override
      public String createQuery() {
        // Rewrites all nine columns of the rows whose device equals the entity's device, so device
        // acts as the row key. Because the new value and the matched value are the same device,
        // this cannot change a row's device. A null device matches nothing, since = NULL is never
        // true in SQL.
        return "UPDATE OR ABORT `InvoiceTable` SET `device` = ?,`invid` = ?,`status` = ?,`affectedItem` = ?,`affectedItemType` = ?,`manufacturer` = ?,`assignedToGroup` = ?,`phno` = ?,`image` = ? WHERE `device` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InvoiceI value) {
        if (value.getDevice() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDevice());
        }
        if (value.getInvid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getInvid());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
        if (value.getAffectedItem() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAffectedItem());
        }
        if (value.getAffectedItemType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAffectedItemType());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getManufacturer());
        }
        if (value.getAssignedToGroup() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAssignedToGroup());
        }
        if (value.getPhno() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhno());
        }
        if (value.getImage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, value.getImage());
        }
        // The tenth placeholder feeds the WHERE clause and binds the same getDevice value as
        // position 1, which is what makes device the key of the update.
        if (value.getDevice() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDevice());
        }
      }
    };
    this.updateStatusByDeviceStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // LIKE turns the device argument into a pattern: % and _ act as wildcards and ASCII
        // letters match case-insensitively. One call may therefore update several rows; for
        // example, device "ab_1" also matches "abX1".
        return "update InvoiceTable set status = ? where device like ? ";
      }
    };
    this.updateStatusByInvidStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Same LIKE matching as the device statement, but keyed on invid.
        return "update InvoiceTable set status = ? where invid like ? ";
      }
    };
    this.deleteFeedByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The row id is unique, so one call deletes exactly one feed.
        return "delete from FeedsTable where id = ?";
      }
    };
    this.deleteInvoiceByInvidStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from InvoiceTable where invid like ?";
      }
    };
    this.deleteAllFeedsStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from FeedsTable";
      }
    };
  }

  @Override
  public void insertFeed(FeedsI feedsI) {
    // The insert runs inside a transaction. If it throws, setTransactionSuccessful is skipped and
    // endTransaction in finally rolls the insert back.
    database.beginTransaction();
    try {
      feedsInsertionAdapter.insert(feedsI);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertInvoice(InvoiceI invoiceI) {
    // Same commit-or-roll-back pattern as insertFeed, using the nine-column invoice insert.
    database.beginTransaction();
    try {
      invoiceInsertionAdapter.insert(invoiceI);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void saveInvoice(InvoiceI invoiceI) {
    database.beginTransaction();
    try {
      // handle binds the entity into the UPDATE and runs it; when no row has this device, nothing
      // changes and no error is raised.
      invoiceUpdateAdapter.handle(invoiceI);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateInvoiceStatus(String status, String invid) {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when binding or execution throws.
    SupportSQLiteStatement stmt = updateStatusByInvidStatement.acquire();
    database.beginTransaction();
    try {
      // Placeholder 1 is the new status and placeholder 2 the invid pattern. A null invid binds
      // NULL, and LIKE NULL matches no row, so nothing is updated.
      if (status == null) {
        stmt.bindNull(1);
      } else {
        stmt.bindString(1, status);
      }
      if (invid == null) {
        stmt.bindNull(2);
      } else {
        stmt.bindString(2, invid);
      }
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateStatusByInvidStatement.release(stmt);
    }
  }

  @Override
  public void updateRequestStatus(String status, String device) {
    // Same acquire, bind, execute and release order as updateInvoiceStatus, but rows are matched
    // by device.
    SupportSQLiteStatement stmt = updateStatusByDeviceStatement.acquire();
    database.beginTransaction();
    try {
      if (status == null) {
        stmt.bindNull(1);
      } else {
        stmt.bindString(1, status);
      }
      if (device == null) {
        stmt.bindNull(2);
      } else {
        stmt.bindString(2, device);
      }
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateStatusByDeviceStatement.release(stmt);
    }
  }

  @Override
  public void deleteFeed(int id) {
    SupportSQLiteStatement stmt = deleteFeedByIdStatement.acquire();
    database.beginTransaction();
    try {
      // The int id widens to long for binding; an id that no row has simply deletes nothing.
      stmt.bindLong(1, id);
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteFeedByIdStatement.release(stmt);
    }
  }

  @Override
  public List<FeedsI> getAllFeeds() {
    // With no arguments, the pooled query is acquired with zero bind slots; the finally block
    // closes the cursor before the query is released.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from FeedsTable", 0);
    Cursor _cursor = database.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a column is missing instead of returning a bad index.
      int _cursorIndexOfFeedId = _cursor.getColumnIndexOrThrow("id");
      int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("header");
      // Capacity is preset from the row count; an empty table gives an empty list, never null.
      List<FeedsI> _result = new ArrayList<FeedsI>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FeedsI _item;
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final String _tmpHeader;
        _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        // The constructor takes title before type and has no id parameter, so feedId is assigned
        // afterwards from the id column.
        _item = new FeedsI(_tmpTitle,_tmpType,_tmpContent,_tmpHeader);
        _item.feedId = _cursor.getInt(_cursorIndexOfFeedId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getAssignedGroupId(String device) {
    // Each single-value getter from here on has this shape: bind the device pattern, read column 0
    // of the first row, and return null when no row matches or the stored value is NULL. With no
    // ORDER BY, which row comes first is not fixed when the pattern matches several rows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select assignedToGroup from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getInvoice(String device) {
    // Returns the stored device text of the first match, so a non-null result shows that some row
    // matches the pattern; for example, "dev%" can return "device7".
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select device from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getInvoiceId(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select invid from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getAffectedItemId(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select affectedItem from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getAffectedItemTypeId(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select affectedItemType from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getPhoneNumber(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select phno from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getInvoiceStatus(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select status from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getManufacturer(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select manufacturer from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public byte[] getImage(String device) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select image from InvoiceTable where device like ?", 1);
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    Cursor _cursor = database.query(_statement);
    try {
      byte[] _result = null;
      if(_cursor.moveToFirst()) {
        // getBlob returns the raw image bytes, or null when the column is NULL.
        _result = _cursor.getBlob(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getInvoiceStatusById(String invid) {
    // Same first-row lookup, but matched on invid instead of device.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select status from InvoiceTable where invid like ?", 1);
    if (invid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, invid);
    }
    Cursor _cursor = database.query(_statement);
    try {
      String _result = null;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<InvoiceI> getAllInvoices() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM InvoiceTable", 0);
    Cursor _cursor = database.query(_statement);
    try {
      // Every column is read by name, so the physical column order of the table does not matter
      // here.
      int _cursorIndexOfDevice = _cursor.getColumnIndexOrThrow("device");
      int _cursorIndexOfInvid = _cursor.getColumnIndexOrThrow("invid");
      int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      int _cursorIndexOfAffectedItem = _cursor.getColumnIndexOrThrow("affectedItem");
      int _cursorIndexOfAffectedItemType = _cursor.getColumnIndexOrThrow("affectedItemType");
      int _cursorIndexOfManufacturer = _cursor.getColumnIndexOrThrow("manufacturer");
      int _cursorIndexOfAssignedToGroup = _cursor.getColumnIndexOrThrow("assignedToGroup");
      int _cursorIndexOfPhno = _cursor.getColumnIndexOrThrow("phno");
      int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      List<InvoiceI> _result = new ArrayList<InvoiceI>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InvoiceI _item;
        final String _tmpDevice;
        _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
        final String _tmpInvid;
        _tmpInvid = _cursor.getString(_cursorIndexOfInvid);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpAffectedItem;
        _tmpAffectedItem = _cursor.getString(_cursorIndexOfAffectedItem);
        final String _tmpAffectedItemType;
        _tmpAffectedItemType = _cursor.getString(_cursorIndexOfAffectedItemType);
        final String _tmpManufacturer;
        _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
        final String _tmpAssignedToGroup;
        _tmpAssignedToGroup = _cursor.getString(_cursorIndexOfAssignedToGroup);
        final String _tmpPhno;
        _tmpPhno = _cursor.getString(_cursorIndexOfPhno);
        final byte[] _tmpImage;
        _tmpImage = _cursor.getBlob(_cursorIndexOfImage);
        // The constructor argument order differs from the column order: invid comes before device,
        // followed by phno, manufacturer, status, affectedItem, affectedItemType, image and
        // assignedToGroup. Swapping two String arguments would still compile but would put values
        // in the wrong fields.
        _item = new InvoiceI(_tmpInvid,_tmpDevice,_tmpPhno,_tmpManufacturer,_tmpStatus,_tmpAffectedItem,_tmpAffectedItemType,_tmpImage,_tmpAssignedToGroup);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
