/*
 * Stores favourite contacts as rows of contact id and lookup key in the favorite table. Instances
 * come either from an id string through createFavoriteEntry or from a Cursor row through getList
 * and find. save upserts on contact_id, and delete removes a row by its _id.
 */
package com.dalratro.call.thailand.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dalratro.call.thailand.Spactron;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTable {
    public static class FavoriteEntry implements BaseColumns {
        public static final String TABLE_NAME = "favorite";
        public static final String CONTACT_ID = "contact_id";
        public static final String LOOKUP_KEY = "lookup_key";
    }
    /**
     * Set only when read from a Cursor. New objects keep 0, and because AUTOINCREMENT ids start at
     * 1, delete on an unsaved object matches no row.
     */
    private int _Id;
    private long contactId;

    public long getContactId() {
        return contactId;
    }
    private String lookupKey;

    public String getLookupKey() {
        return lookupKey;
    }

    /**
     * Reads every row in no set order and returns an empty list, never null, when the table is
     * empty.
     */
    public static List<FavoriteTable> getList() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        Cursor c = db.query(FavoriteEntry.TABLE_NAME, null, null, null, null, null, null);
        List<FavoriteTable> favs = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                FavoriteTable fav = FavoriteTable.createFavoriteEntry(c);
                favs.add(fav);
            } while (c.moveToNext());
        }
        c.close();
        return favs;
    }

    /**
     * Returns null when the contact is not a favourite; contact_id is unique, so at most one row
     * matches.
     */
    public static FavoriteTable find(Long contactId) {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        String selection = FavoriteEntry.CONTACT_ID + " = ?";
        String[] selectionArgs = {String.valueOf(contactId)};
        Cursor c = db.query(FavoriteEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        FavoriteTable fav = (c.moveToFirst()) && c.getCount() > 0 ? FavoriteTable.createFavoriteEntry(c) : null;
        c.close();
        return fav;
    }

    public FavoriteTable(String contactId, String lookupKey) {
        // Throws NumberFormatException for a non-numeric id such as "abc".
        this.contactId = Long.parseLong(contactId);
        this.lookupKey = lookupKey;
    }

    private FavoriteTable(Cursor cursor) {
        this._Id = cursor.getInt(cursor.getColumnIndex(FavoriteEntry._ID));
        this.contactId = cursor.getLong(cursor.getColumnIndex(FavoriteEntry.CONTACT_ID));
        this.lookupKey = cursor.getString(cursor.getColumnIndex(FavoriteEntry.LOOKUP_KEY));
    }

    public static FavoriteTable createFavoriteEntry(String contactId, String lookupKey) {
        return new FavoriteTable(contactId, lookupKey);
    }

    public static FavoriteTable createFavoriteEntry(Cursor cursor) {
        return new FavoriteTable(cursor);
    }

    public boolean save() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        ContentValues cv = new ContentValues();
        cv.put(FavoriteEntry.CONTACT_ID, this.contactId);
        cv.put(FavoriteEntry.LOOKUP_KEY, this.lookupKey);
        // Saving an existing contact_id overwrites that row and gives it a new _id.
        long newId = db.insertWithOnConflict(FavoriteEntry.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // -1 means the insert failed; replacing an existing row still counts as success.
        return (-1 != newId);
    }

    public boolean delete() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        String whereClause = FavoriteEntry._ID + "=" + _Id;
        // True only when a row with this _id existed and was removed.
        int count = db.delete(FavoriteEntry.TABLE_NAME, whereClause, null);
        return count > 0;
    }
}
