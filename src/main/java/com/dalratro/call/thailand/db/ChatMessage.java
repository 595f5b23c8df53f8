/*
 * Maps one chat message to a row of the recent_chat table and back. A message is built either in
 * memory, with Unknown status and the current time, or from a Cursor row. save writes it with
 * replace-on-conflict, and delete removes it by sender and packet id. Sender plus packet id is the
 * identity used throughout: by the table's unique key, by delete, and by equals and hashCode.
 */
package com.dalratro.call.thailand.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dalratro.call.thailand.Spactron;

import java.util.Calendar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ChatMessage {

    /**
     * Column names for recent_chat; FROM maps to the column "jid", not "from", and _ID comes from
     * BaseColumns.
     */
    public static abstract class ChatEntry implements BaseColumns {
        public static final String TABLE_NAME = "recent_chat";
        public static final String PACKET_ID = "packet_id";
        public static final String FROM = "jid";
        public static final String BODY = "body";
        public static final String DATE = "date";
        public static final String IS_SELF_MSG = "is_self_msg";
        public static final String MSG_STATUS = "msg_status";
    }

    /**
     * Represent User Self Message complete status
     * Sending indicates that Message in progress to send
     * Sent indicates that message successfully sent
     */
    public enum MessageStatus {
        Sending(0),
        Sent(1),
        NotSent(2),
        Unknown(3);

        private int value;

        public int getValue() {
            return value;
        }

        MessageStatus(int value) {
            this.value = value;
        }

        /**
         * Maps a stored integer back to a status. A value with no match, such as 7, gives Unknown
         * instead of throwing; the enum's built-in valueOf(String) still works for names.
         */
        public static MessageStatus valueOf(int value) {
            for (MessageStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return Unknown;
        }
    }

    /**
     * Only the Cursor constructor sets this, so messages built in memory keep 0.
     */
    private int _id;
    private final String packetId;
    private String from;
    private String body;
    private long dateTime;
    private boolean isSelfMsg;
    private MessageStatus msgStatus;

    public ChatMessage(String packetId, String from, String body, boolean isSelfMsg) {
        this.packetId = packetId;
        this.from = from;
        this.body = body;
        this.isSelfMsg = isSelfMsg;
        this.msgStatus = MessageStatus.Unknown;
        // Stamped at construction as epoch milliseconds, the same unit that save writes to the
        // date column.
        this.dateTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Expects the cursor to be on a row. Otherwise the first read throws, the message keeps its
     * defaults and packetId becomes "0"; the local pId lets the final packetId be assigned exactly
     * once on either path.
     */
    public ChatMessage(Cursor c) {
        String pId;
        try {
            this._id = c.getInt(c.getColumnIndex(ChatMessage.ChatEntry._ID));
            pId = c.getString(c.getColumnIndex(ChatMessage.ChatEntry.PACKET_ID));
            this.from = c.getString(c.getColumnIndex(ChatMessage.ChatEntry.FROM));
            this.body = c.getString(c.getColumnIndex(ChatMessage.ChatEntry.BODY));
            this.msgStatus = MessageStatus.valueOf(c.getInt(c.getColumnIndex(ChatMessage.ChatEntry.MSG_STATUS)));
            // A stored 1 reads as true; 0 or any other number reads as false.
            this.isSelfMsg = c.getInt(c.getColumnIndex(ChatMessage.ChatEntry.IS_SELF_MSG)) == 1;
            this.dateTime = c.getLong(c.getColumnIndex(ChatMessage.ChatEntry.DATE));
        } catch (CursorIndexOutOfBoundsException ex) {
            pId = "0";
        }
        this.packetId = pId;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long save() {
        ContentValues cv = new ContentValues();
        cv.put(ChatEntry.PACKET_ID, this.packetId);
        cv.put(ChatEntry.FROM, this.from);
        cv.put(ChatEntry.BODY, this.body);
        cv.put(ChatEntry.DATE, this.dateTime);
        cv.put(ChatEntry.IS_SELF_MSG, this.isSelfMsg ? 1 : 0);
        cv.put(ChatEntry.MSG_STATUS, this.msgStatus.getValue());
        // Saving a message with an existing (from, packetId) replaces that row and gives it a new _id.
        return Spactron.getInstance().getDbContext().insertWithOnConflict(ChatEntry.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches the same (jid, packet_id) pair as the table's unique key, so the result is 0 or 1.
     */
    public int delete() {
        SQLiteDatabase db = Spactron.getInstance().getDbContext();
        String selection = ChatEntry.FROM + " =? AND " + ChatEntry.PACKET_ID + " =?";
        return db.delete(ChatEntry.TABLE_NAME, selection, new String[]{this.from, this.packetId});
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getBody() {
        return body;
    }

    public boolean isSelfMsg() {
        return isSelfMsg;
    }

    public long getDateTime() {
        return dateTime;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Only sender and packet id are compared, so two copies of a message with different status or
     * body are equal; hashCode uses the same two fields so it stays consistent with equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatMessage)) return false;
        ChatMessage rhs = (ChatMessage) obj;
        return new EqualsBuilder().append(from, rhs.from).append(packetId, rhs.packetId).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(from).append(packetId).toHashCode();
    }
}
