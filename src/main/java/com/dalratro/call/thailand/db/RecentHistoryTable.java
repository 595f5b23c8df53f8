/*
 * Maps call-log entries to rows of recent_call_logs: phone number, contact id, call time, duration
 * and direction. New entries take the current time and are inserted by save. where reads the
 * latest rows grouped by number, delete removes a number's calls on one local day, and clear
 * empties the table.
 */
package com.dalratro.call.thailand.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dalratro.call.thailand.Spactron;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentHistoryTable {
    public enum ECallDirection {
        Incoming(0),
        Outgoing(1),
        Missed(2),
        Unknown(3);
        private final int value;

        ECallDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A stored value with no match, such as 5, maps to Unknown rather than failing.
         */
        public static ECallDirection valueOf(int value) {
            for (ECallDirection direction : values()) {
                if (value == direction.getValue()) {
                    return direction;
                }
            }
            return Unknown;
        }
    }


    public int _id;
    /**
     * recent_call_logs has no _count column, so rows get 0 unless the cursor passed in supplies
     * one.
     */
    public int _count;
    public long contactId;
    public String phoneNumber;
    public Date date;
    public long elapsedMillis;
    public ECallDirection direction;

    public static abstract class RecentEntry implements BaseColumns {
        public static final String TABLE_NAME = "recent_call_logs";
        public static final String _ID = "_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String CALL_DATE = "call_date";
        public static final String CALL_DURATION = "call_duration";
        public static final String CALL_DIRECTION = "call_direction";
    }


    private RecentHistoryTable(long contactId, String number, long elapsedMillis, int direction) {
        this.contactId = contactId;
        this.phoneNumber = number;
        // The call time is taken when the object is built, not when save runs.
        this.date = new Date();
        this.elapsedMillis = elapsedMillis;
        this.direction = ECallDirection.valueOf(direction);
    }

    private RecentHistoryTable(Cursor c) {
        this._id = c.getInt(c.getColumnIndex(RecentEntry._ID));
        // getColumnIndex returns -1 for a missing column, and that is checked before reading.
        this._count = c.getColumnIndex("_count") > -1 ? c.getInt(c.getColumnIndex("_count")) : 0;
        this.contactId = c.getLong(c.getColumnIndex(RecentEntry.CONTACT_ID));
        this.phoneNumber = c.getString(c.getColumnIndex(RecentEntry.PHONE_NUMBER));
        // call_date holds epoch milliseconds, as written by save.
        this.date = new Date(c.getLong(c.getColumnIndex(RecentEntry.CALL_DATE)));
        this.elapsedMillis = c.getLong(c.getColumnIndex(RecentEntry.CALL_DURATION));
        this.direction = ECallDirection.valueOf(c.getInt(c.getColumnIndex(RecentEntry.CALL_DIRECTION)));
    }

    public static RecentHistoryTable createRecentHistory(long contactID, String phoneNumber, long elapsedMillis, int direction) {
        return new RecentHistoryTable(contactID, phoneNumber, elapsedMillis, direction);
    }

    public static RecentHistoryTable createRecentHistory(Cursor c) {
        return new RecentHistoryTable(c);
    }

    public static boolean clear() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        // Passing "1" as the where clause makes delete return the count of removed rows, so the
        // result is false only when the table was already empty.
        int rowDeleted = db.delete(RecentEntry.TABLE_NAME, "1", null);
        return rowDeleted > 0;
    }

    public boolean save() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        ContentValues logsValues = new ContentValues();
        logsValues.put(RecentEntry.PHONE_NUMBER, this.phoneNumber);
        logsValues.put(RecentEntry.CONTACT_ID, this.contactId);
        logsValues.put(RecentEntry.CALL_DATE, this.date.getTime());
        logsValues.put(RecentEntry.CALL_DURATION, this.elapsedMillis);
        logsValues.put(RecentEntry.CALL_DIRECTION, this.direction.getValue());
        // insert returns -1 on failure.
        long insertID = db.insert(RecentEntry.TABLE_NAME, null, logsValues);
        return (-1 != insertID);
    }

    /**
     * Removes every row for this number whose call falls on the same local calendar day as this
     * object's date, not just this one call; calls at 09:00 and 21:00 that day both go. The number
     * is matched with LIKE, so '%' and '_' in it act as wildcards.
     */
    public boolean delete() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        // call_date holds epoch milliseconds, so convert to a local calendar day before comparing
        int rowEffected = db.delete(RecentEntry.TABLE_NAME, "DATE(" + RecentEntry.CALL_DATE + " / 1000, 'unixepoch', 'localtime') " +
                        "= DATE(? / 1000, 'unixepoch', 'localtime') AND " + RecentEntry.PHONE_NUMBER +
                        " LIKE ?",
                new String[]{String.valueOf(date.getTime()), phoneNumber});
        return rowEffected > 0;
    }

    /**
     * Runs the caller's where clause as raw SQL with no arguments, groups rows by phone number,
     * orders by call_date descending and keeps at most 10 groups. Returns null, not an empty list,
     * when nothing matches.
     */
    public static List<RecentHistoryTable> where(String where) {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        // For columns that are not grouped, SQLite takes the values from a row of each group that
        // it picks.
        Cursor c = db.query(RecentEntry.TABLE_NAME, null, where, null,
                RecentEntry.PHONE_NUMBER, null,
                RecentEntry.CALL_DATE + " DESC ", "10");
        if ((c != null) && c.moveToFirst()) {
            List<RecentHistoryTable> list = new ArrayList<>(c.getCount());
            do {
                RecentHistoryTable entity = createRecentHistory(c);
                list.add(entity);
            } while (c.moveToNext());
            c.close();
            return list;
        }
        if (c != null)
            c.close();
        return null;
    }


}
