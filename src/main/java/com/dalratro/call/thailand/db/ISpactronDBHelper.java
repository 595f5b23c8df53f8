/*
 * Holds the database name, the version and the CREATE TABLE statements for the three tables, each
 * built by joining column names from the table classes with type and keyword fragments.
 */
package com.dalratro.call.thailand.db;

public interface ISpactronDBHelper {
    /**
     * Changing this number makes the helper's onUpgrade or onDowngrade drop and recreate every
     * table, so all stored data is lost.
     */
    int DATABASE_VERSION = 11;
    String DATABASE_NAME = "spactron.db";

    String CREATE = "CREATE TABLE IF NOT EXISTS ";
    String PRIMARY_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT ";
    String UNIQUE = "UNIQUE";
    String COMMA = " , ";
    String TEXT = " TEXT ";
    /**
     * SQLite has no LONG or DATETIME type; under its affinity rules such columns get NUMERIC
     * affinity, so the epoch-millisecond values saved into them are kept as integers.
     */
    String LONG = " LONG ";
    String INTEGER = " INTEGER ";
    String DATETIME = " DATETIME ";

    /**
     * UNIQUE(contact_id) is what lets FavoriteTable.save replace an existing favourite; the result
     * reads "CREATE TABLE IF NOT EXISTS favorite ( _id INTEGER PRIMARY KEY AUTOINCREMENT  ,
     * contact_id LONG  , lookup_key TEXT  , UNIQUE(contact_id) ) ".
     */
    String CREATE_TABLE_FAVORITE_CONTACTS = CREATE + FavoriteTable.FavoriteEntry.TABLE_NAME + " ( "
            + FavoriteTable.FavoriteEntry._ID + PRIMARY_KEY + COMMA +
            FavoriteTable.FavoriteEntry.CONTACT_ID + LONG + COMMA +
            FavoriteTable.FavoriteEntry.LOOKUP_KEY + TEXT + COMMA +
            UNIQUE + "(" + FavoriteTable.FavoriteEntry.CONTACT_ID + ")" +
            " ) ";

    /**
     * This table has no unique key, so every save adds a new row, even for the same number.
     */
    String CREATE_TABLE_RECENT_CALL_LOGS = CREATE + RecentHistoryTable.RecentEntry.TABLE_NAME + " (" +
            RecentHistoryTable.RecentEntry._ID + PRIMARY_KEY + COMMA +
            RecentHistoryTable.RecentEntry.CONTACT_ID + LONG + COMMA +
            RecentHistoryTable.RecentEntry.PHONE_NUMBER + TEXT + COMMA +
            RecentHistoryTable.RecentEntry.CALL_DURATION + LONG + COMMA +
            RecentHistoryTable.RecentEntry.CALL_DATE + DATETIME + COMMA +
            RecentHistoryTable.RecentEntry.CALL_DIRECTION + INTEGER +
            ");";

    /**
     * UNIQUE(jid, packet_id) makes ChatMessage.save replace any message that has the same sender
     * and packet id.
     */
    String CREATE_TABLE_CHAT_CONTACTS = CREATE + ChatMessage.ChatEntry.TABLE_NAME + " ( " +
            ChatMessage.ChatEntry._ID + PRIMARY_KEY + COMMA +
            ChatMessage.ChatEntry.PACKET_ID + TEXT + COMMA +
            ChatMessage.ChatEntry.FROM + TEXT + COMMA +
            ChatMessage.ChatEntry.BODY + TEXT + COMMA +
            ChatMessage.ChatEntry.DATE + DATETIME + COMMA +
            ChatMessage.ChatEntry.IS_SELF_MSG + INTEGER + COMMA +
            ChatMessage.ChatEntry.MSG_STATUS + INTEGER + COMMA +
            UNIQUE + "(" + ChatMessage.ChatEntry.FROM + " , " + ChatMessage.ChatEntry.PACKET_ID + ")" +
            " ) ";
}
