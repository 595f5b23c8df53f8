/*
 * Opens the app's SQLite database through one shared SQLiteOpenHelper and creates the favorite,
 * call log and chat tables from the statements in ISpactronDBHelper. Any version change, up or
 * down, drops all three tables and recreates them empty.
 */
package com.dalratro.call.thailand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Random;

public class SpactronDBHelper extends SQLiteOpenHelper implements ISpactronDBHelper {
    /**
     * Shared by every caller; it is typed as the base class, so callers get only SQLiteOpenHelper
     * methods.
     */
    private static SQLiteOpenHelper sInstance;

    /**
     * synchronized so that two threads calling at the same time still get one helper; the context
     * passed on any later call is ignored.
     */
    public static synchronized SQLiteOpenHelper getHelper(Context context) {
        if (sInstance == null) {
            sInstance = new SpactronDBHelper(context);
        }
        return sInstance;
    }

    private SpactronDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FAVORITE_CONTACTS);
        db.execSQL(CREATE_TABLE_RECENT_CALL_LOGS);
        db.execSQL(CREATE_TABLE_CHAT_CONTACTS);
    }

    private void seedRandomData(SQLiteDatabase db) {
        Random random = new Random();
        Calendar cal = Calendar.getInstance();
        long dates[] = new long[10];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        String numbers[] = new String[]{
                "0015555550101"
                , "001555550102"
                , "0015555550103"
                , "0015555550104"
                , "55550105"
                , "00155550106"
        };

        for (int i = 0; i < 10; i++) {
            ContentValues logsValues = new ContentValues();
            logsValues.put(RecentHistoryTable.RecentEntry.PHONE_NUMBER, numbers[random.nextInt(numbers.length)]);
            logsValues.put(RecentHistoryTable.RecentEntry.CALL_DATE, dates[random.nextInt(dates.length)]);
            logsValues.put(RecentHistoryTable.RecentEntry.CALL_DURATION, 0);
            logsValues.put(RecentHistoryTable.RecentEntry.CALL_DIRECTION, 1);
            db.insert(RecentHistoryTable.RecentEntry.TABLE_NAME, null, logsValues);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + FavoriteTable.FavoriteEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RecentHistoryTable.RecentEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ChatMessage.ChatEntry.TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + FavoriteTable.FavoriteEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RecentHistoryTable.RecentEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ChatMessage.ChatEntry.TABLE_NAME);
        onCreate(db);
    }
}
