/*
 * Room database implementation for FeedsTable and InvoiceTable. createOpenHelper installs a
 * RoomOpenHelper delegate that creates, drops and validates both tables and records a schema
 * identity hash. getMyDao builds one DAO per database on first use, and clearAllTables empties
 * both tables in a transaction. The invalidation tracker watches the same two tables. The CREATE
 * statements and the TableInfo maps in validateMigration must stay in step, or validateMigration
 * throws IllegalStateException.
 */
package com.quararel.sakonmm.mystuffs;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class MyAppDb_Impl extends MyAppDb {

    /**
     * volatile, so a DAO published by one thread is seen fully built by the others, which the
     * unlocked first check below relies on.
     */
    private volatile MyDao _myDao;

    @Override
    public MyDao getMyDao() {
        // Double-checked locking: once the DAO is set, the fast path skips the lock, and the
        // second check inside the lock stops two threads from each creating a MyDao_Impl.
        if (_myDao != null)
            return _myDao;
        else {
            synchronized (this) {
                if (_myDao == null)
                    _myDao = new MyDao_Impl(this);
                return _myDao;
            }
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Schema version 1. The first hash passed after this delegate must equal the one that
        // createAllTables writes into room_master_table.
        final RoomOpenHelper supportDb = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Column names, types, NOT NULL flags and key positions here must match the
                // TableInfo entries in validateMigration exactly.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `FeedsTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `title` TEXT, `content` TEXT, `header` TEXT)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `InvoiceTable` (`device` TEXT NOT NULL, `invid` TEXT, `status` TEXT, `affectedItem` TEXT, `affectedItemType` TEXT, `manufacturer` TEXT, `assignedToGroup` TEXT, `phno` TEXT, `image` BLOB, PRIMARY KEY(`device`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash is stored under row id 42, and INSERT OR REPLACE keeps a single row
                // there each time the tables are created.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a6c00d998eb1593a81282174807e7b3f\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Only the data tables are dropped; room_master_table stays, and the next
                // createAllTables overwrites its hash row.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `FeedsTable`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `InvoiceTable`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mCallbacks may be null. Otherwise each callback's onCreate runs in list order.
                if (MyAppDb_Impl.this.mCallbacks != null) {
                    int size = MyAppDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MyAppDb_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The open database is stored in mDatabase first, then the invalidation tracker is
                // set up, then each callback's onOpen runs.
                MyAppDb_Impl.this.mDatabase = supportSQLiteDatabase;
                MyAppDb_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (MyAppDb_Impl.this.mCallbacks != null) {
                    int size = MyAppDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MyAppDb_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase supportSQLiteDatabase) {
                final HashMap<String, TableInfo.Column> map = new HashMap<>(5);
                // The Column arguments are the name, the SQL type, the not-null flag and the
                // position in the primary key, where 0 means not part of it; here id is NOT NULL
                // and key position 1.
                map.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                map.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                map.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                map.put("content", new TableInfo.Column("content", "TEXT", false, 0));
                map.put("header", new TableInfo.Column("header", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> hashSet2 = new HashSet<>(0);
                TableInfo feedsTableI = new TableInfo("FeedsTable", map, hashSet, hashSet2);
                // TableInfo.read inspects the live table, and the comparison covers its columns,
                // so an extra, missing or retyped column fails the check.
                TableInfo feedsTableV = TableInfo.read(supportSQLiteDatabase, "FeedsTable");
                // A mismatch stops the open with a message that lists the expected and the found
                // table layouts.
                if (!feedsTableI.equals(feedsTableV)) {
                    throw new IllegalStateException("Migration didn't properly handle FeedsTable(com.quararel.sakonmm.items.FeedsI).\n Expected:\n" + feedsTableI + "\n Found:\n" + feedsTableV);
                } else {
                    // InvoiceTable is checked only once FeedsTable matches. Its nine columns
                    // mirror the CREATE statement in createAllTables.
                    HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(9);
                    // device has key position 1 and is not nullable, matching PRIMARY
                    // KEY(`device`) and TEXT NOT NULL in the CREATE statement.
                    hashMap2.put("device", new TableInfo.Column("device", "TEXT", true, 1));
                    hashMap2.put("invid", new TableInfo.Column("invid", "TEXT", false, 0));
                    hashMap2.put("status", new TableInfo.Column("status", "TEXT", false, 0));
                    hashMap2.put("affectedItem", new TableInfo.Column("affectedItem", "TEXT", false, 0));
                    hashMap2.put("affectedItemType", new TableInfo.Column("affectedItemType", "TEXT", false, 0));
                    hashMap2.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
                    hashMap2.put("assignedToGroup", new TableInfo.Column("assignedToGroup", "TEXT", false, 0));
                    hashMap2.put("phno", new TableInfo.Column("phno", "TEXT", false, 0));
                    hashMap2.put("image", new TableInfo.Column("image", "BLOB", false, 0));
                    HashSet<TableInfo.ForeignKey> hashSet3 = new HashSet<>(0);
                    HashSet<TableInfo.Index> hashSet4 = new HashSet<>(0);
                    TableInfo invoiceTableI = new TableInfo("InvoiceTable", hashMap2, hashSet3, hashSet4);
                    TableInfo invoiceTableV = TableInfo.read(supportSQLiteDatabase, "InvoiceTable");
                    if (!invoiceTableI.equals(invoiceTableV)) {
                        throw new IllegalStateException("Migration didn't properly handle InvoiceTable(com.quararel.sakonmm.items.InvoiceI).\n Expected:\n" + invoiceTableI + "\n Found:\n" + invoiceTableV);
                    }
                }
            }
        }, "a6c00d998eb1593a81282174807e7b3f", "959c74fec4966b705670d93ce1b48270");
        // The RoomOpenHelper is set as the callback, so Room's create, open and validation steps
        // run when the built helper first opens the file.
        final SupportSQLiteOpenHelper.Configuration sqLiteOpenHelper = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context)
                .name(databaseConfiguration.name)
                .callback(supportDb)
                .build();
        // The factory carried by the configuration builds the helper, so the database builder, not
        // this class, chooses the SQLite backend.
        return databaseConfiguration.sqliteOpenHelperFactory.create(sqLiteOpenHelper);
    }

    /**
     * Empties both data tables in one transaction; the schema and room_master_table stay.
     */
    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the deletes below run synchronously.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction makes the two deletes all or nothing; if either throws,
            // setTransactionSuccessful is skipped and endTransaction rolls both back.
            super.beginTransaction();
            db.execSQL("DELETE FROM `FeedsTable`");
            db.execSQL("DELETE FROM `InvoiceTable`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The tables named here must match the ones created above; a table left out would not
        // notify observers when it changes.
        return new InvalidationTracker(this, "FeedsTable", "InvoiceTable");
    }
}
