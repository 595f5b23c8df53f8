/*
 * Runs the support chat. The Messenger's handler works on the thread that created the service,
 * while connecting, logging in and sending run in order on a single-thread executor, so only that
 * worker touches the XMPP connection. Every change to the stored chat messages, whether outgoing,
 * incoming or deleted, is followed by sendHistory, which pushes a fresh Cursor of the whole table
 * to the registered screen. mClient is the only way back to the screen, and while it is null,
 * replies are dropped.
 */
package com.dalratro.call.thailand.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.ChatMessage;
import com.dalratro.call.thailand.models.UserProfile;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live chat with support over XMPP. The chat screen binds it and talks through Messengers:
 * 1011 registers the screen's replyTo and 1012 drops it, 1015 asks for the history (answered with
 * 1010 and a Cursor of recent_chat), 1017 logs in with the profile's XMPP account, 1014 sends the
 * text in obj to support (answered with 1016 and a SendMessageStatus in arg1) and 1018 deletes the
 * ChatMessage in obj. Network work runs in order on one background thread.
 */
public class ChatSupportService extends Service {

    /**
     * Outcome codes carried in arg1 of reply 1016; getValue and valueOf(int) convert between a
     * status and its code.
     */
    public enum SendMessageStatus {
        Sent(0),
        NotSent(1),
        SendViaEmail(2);

        private final int value;

        SendMessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes map to NotSent, so valueOf(7) gives NotSent rather than an exception; this
         * overload takes an int, unlike the enum's built-in valueOf(String).
         */
        public static SendMessageStatus valueOf(int value) {
            for (SendMessageStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NotSent;
        }
    }

    /**
     * Runs tasks one at a time in submission order, so a login queued by 1017 finishes before a
     * later send checks the connection.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on the handler thread but read by reply on the worker and on
     * Smack's listener thread.
     */
    private volatile Messenger mClient;
    /**
     * Created once by login and then reused; apart from the listener's own thread, it is only used
     * from tasks on mWorker.
     */
    private XMPPTCPConnection mConnection;

    private final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1011:
                    mClient = msg.replyTo;
                    break;
                case 1012:
                    mClient = null;
                    break;
                case 1014:
                    send(String.valueOf(msg.obj));
                    break;
                case 1015:
                    sendHistory();
                    break;
                case 1017:
                    // Login does network I/O, so it goes to the worker instead of blocking the
                    // handler thread.
                    mWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            login();
                        }
                    });
                    break;
                case 1018:
                    ((ChatMessage) msg.obj).delete();
                    // For 1018, obj must be a ChatMessage; once it is deleted above, the screen
                    // gets the updated history.
                    sendHistory();
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Queued before shutdown, which still lets queued tasks finish, so the connection closes
        // after any pending send or login; a task submitted after shutdown would be rejected.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null)
                    mConnection.instantShutdown();
            }
        });
        mWorker.shutdown();
        super.onDestroy();
    }

    private void reply(Message msg) {
        // Reads the volatile field once, so a 1012 arriving between the null check and the send
        // cannot clear it midway.
        Messenger client = mClient;
        if (client != null) {
            try {
                client.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendHistory() {
        // Queries every row of the chat table ordered by the DATE column; the Cursor is not closed
        // here but handed to the screen as obj of reply 1010.
        Cursor c = Spactron.getInstance().getDbContext().query(ChatMessage.ChatEntry.TABLE_NAME, null,
                null, null, null, null, ChatMessage.ChatEntry.DATE);
        reply(Message.obtain(null, 1010, c));
    }

    private EntityBareJid supportJid() {
        // Parsed from the support_jid resource on each call; an invalid value throws an unchecked
        // exception.
        return JidCreate.entityBareFromOrThrowUnchecked(getString(R.string.support_jid));
    }

    /**
     * Saves the text as Sending, then sends it to support; it becomes Sent, or NotSent with a
     * SendViaEmail answer when the server can't be reached.
     */
    private void send(final String text) {
        final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
                supportJid(), text);
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        // The stanza's id becomes the stored message id and the user's own JID the sender; the
        // last argument is true here and false in the incoming-message listener.
        final ChatMessage chatMessage = new ChatMessage(message.getStanzaId(),
                UserProfile.getInstance().XMPPUserName + "@" + getString(R.string.xmpp_domain), text, true);
        chatMessage.setMsgStatus(ChatMessage.MessageStatus.Sending);
        chatMessage.save();
        // The Sending row is saved and shown before any network work, so the screen lists it at
        // once.
        sendHistory();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Stays SendViaEmail only when login fails: with no network, arg1 is 2 and the row
                // is stored as NotSent, while a failed sendStanza after a good login gives arg1 1.
                SendMessageStatus status = SendMessageStatus.SendViaEmail;
                if (login()) {
                    try {
                        mConnection.sendStanza(message);
                        status = SendMessageStatus.Sent;
                    } catch (Exception e) {
                        status = SendMessageStatus.NotSent;
                    }
                }
                // The stored status has only two outcomes, so SendViaEmail is saved as NotSent.
                chatMessage.setMsgStatus(status == SendMessageStatus.Sent ? ChatMessage.MessageStatus.Sent
                        : ChatMessage.MessageStatus.NotSent);
                chatMessage.save();
                // arg1 carries the status code, arg2 is unused at 0 and obj echoes the text that
                // was sent.
                reply(Message.obtain(null, 1016, status.getValue(), 0, text));
                sendHistory();
            }
        });
    }

    /**
     * Connects and logs in unless already logged in; incoming messages from support are saved.
     */
    private boolean login() {
        // An already authenticated connection is reused with no network call.
        if (mConnection != null && mConnection.isAuthenticated())
            return true;
        try {
            if (mConnection == null) {
                UserProfile profile = UserProfile.getInstance();
                mConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(profile.XMPPUserName, profile.XMPPPassword)
                        .setXmppDomain(getString(R.string.xmpp_domain))
                        .setHostAddress(InetAddress.getByName(getString(R.string.xmpp_host)))
                        .setPort(getResources().getInteger(R.integer.xmpp_port))
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                        .build());
                // Registered once, together with the connection, for messages with a body from
                // support's bare JID; each one is stored as incoming and the history is resent
                // from Smack's thread.
                mConnection.addAsyncStanzaListener(new StanzaListener() {
                    @Override
                    public void processStanza(Stanza stanza) {
                        new ChatMessage(stanza.getStanzaId(), stanza.getFrom().asBareJid().toString(),
                                ((org.jivesoftware.smack.packet.Message) stanza).getBody(), false).save();
                        sendHistory();
                    }
                }, new AndFilter(MessageWithBodiesFilter.INSTANCE, FromMatchesFilter.createBare(supportJid())));
            }
            // A connection that is connected but not authenticated skips connect and only logs in;
            // on any exception mConnection is kept, so the next call retries.
            if (!mConnection.isConnected())
                mConnection.connect();
            mConnection.login();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
