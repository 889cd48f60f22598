/*
 * SQLite helper for a local contacts table of id, name and phone number in the contactsManager
 * database, at version 1. onCreate creates the table and onUpgrade drops and rebuilds it.
 * insertContact adds a row, getAllContacts reads every row into LogDetailsModel objects, and
 * findContactName looks up one number.
 */
package com.quararel.sakonmm.mystuffs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    public DatabaseHandler(Context context) {
        super(context, "contactsManager", null, 1);
    }

    /**
     * Matches the argument against the phone_number column. Returns the first match's name, or
     * "not" when no row matches.
     */
    public String findContactName(String phoneNumber) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The number is bound as a selection argument, so only an exact string match counts; the
        // same number written another way is not found.
        Cursor cursor = db.query("contacts", new String[]{"id", "name", "phone_number"}, "phone_number=?",
                new String[]{phoneNumber}, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Column 1 is name, following the projection order id, name, phone_number.
            return cursor.getString(1);
        }
        return "not";
    }

    public List<LogDetailsModel> getAllContacts() {
        List<LogDetailsModel> contact_list = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM contacts";

        // SELECT * returns columns in table order, so indices 0, 1 and 2 are id, name and
        // phone_number as onCreate creates them.
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LogDetailsModel contact = new LogDetailsModel();
                // id is read as a string and then parsed; an INTEGER PRIMARY KEY always holds an
                // integer, so there is a number to parse.
                contact.setId(Integer.parseInt(cursor.getString(0)));
                contact.setName(cursor.getString(1));
                contact.setPhoneNumber(cursor.getString(2));
                contact_list.add(contact);
            } while (cursor.moveToNext());
        }
        return contact_list;
    }

    public void insertContact(LogDetailsModel contact) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        // id is not put, so SQLite assigns the next rowid to the new row.
        values.put("phone_number", contact.getPhoneNumber());

        db.insert("contacts", null, values);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE contacts" + "(" + "id" + " INTEGER PRIMARY KEY," + "name" + " TEXT," + "phone_number" + " TEXT" + ")";
        sqLiteDatabase.execSQL(CREATE_CONTACTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change discards all stored contacts before the table is created again.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contacts");
        onCreate(sqLiteDatabase);
    }
}
