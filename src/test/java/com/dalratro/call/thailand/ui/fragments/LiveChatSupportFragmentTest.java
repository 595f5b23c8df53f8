/*
 * Drives the live chat support screen of DetailsActivity under Robolectric and checks sending,
 * receiving, deleting and row layout. Each test signs up first, then openChat builds the activity
 * from the chat action and hands back the message list once it has an adapter, and send types into
 * the message box and clicks send. The round-trip test logs a second Smack client in as the
 * support account and queues the message stanzas it gets, so the exchange is seen from both ends.
 * closeChat tears down the activity and that connection after each test, and chatRows counts the
 * chat table directly, so the checks cover storage as well as the screen.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.ChatMessage;
import com.dalratro.call.thailand.stubs.BackendServer;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LiveChatSupportFragmentTest extends AppTestCase {

    /**
     * Kept so closeChat can pause, stop and destroy the activity; it stays null when a test never
     * opens the chat.
     */
    private ActivityController<DetailsActivity> mChat;
    /**
     * Set only by the round-trip test; the null check in closeChat covers every other test.
     */
    private XMPPTCPConnection mSupport;

    @After
    public void closeChat() {
        if (mChat != null)
            mChat.pause().stop().destroy();
        // The condition is already true, so idleUntil is used only for its idling: work posted by
        // the teardown runs before the support connection is cut.
        idleUntil(() -> true);
        if (mSupport != null)
            mSupport.instantShutdown();
    }

    private ListView openChat() {
        // The action string alone picks the chat support screen; setup() takes the activity
        // through create, start, resume and visible.
        mChat = Robolectric.buildActivity(DetailsActivity.class,
                new Intent("DetailsActivity.chat_support_action")).setup();
        ListView list = (ListView) mChat.get().findViewById(R.id.live_chat_support_list);
        // The adapter arrives after setup, so callers get the list only once it can report a row
        // count.
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private void send(String text) {
        ((EditText) mChat.get().findViewById(R.id.live_chat_support_message)).setText(text);
        // The click happens even for empty text, which the empty-message test relies on.
        mChat.get().findViewById(R.id.live_chat_support_send).performClick();
    }

    /** @brief The bubble text and the time line of a row, as the list shows them. */
    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading a child on screen, so any
        // position works, visible or not. A delivered message reads "My calls drop <time> ✓", and
        // a failed one ends in ✗ instead.
        android.view.View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.message_textView)).getText() + " "
                + ((TextView) view.findViewById(R.id.clock_textView)).getText();
    }

    private static int chatRows() {
        // Counts through the app's database context, independent of what the list shows.
        return (int) android.database.DatabaseUtils.queryNumEntries(Spactron.getInstance().getDbContext(),
                ChatMessage.ChatEntry.TABLE_NAME);
    }

    @Test
    public void messageReachesSupportAndTheReplyIsShown() throws Exception {
        signUp();
        // A second client logs in as support over loopback, giving the app's message a real
        // receiver on the test backend; ifpossible uses TLS when the server offers it.
        mSupport = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(BackendServer.SUPPORT_USER, BackendServer.SUPPORT_PASSWORD)
                .setXmppDomain(BackendServer.XMPP_DOMAIN).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(BackendServer.XMPP_PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build());
        // The first login warms the server up, which takes longer than Smack's 5 s on a busy machine.
        mSupport.setReplyTimeout(15000);
        mSupport.connect().login();
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        // The filter passes only messages that have a body, so the cast holds and nothing else
        // fills the inbox.
        mSupport.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), MessageWithBodiesFilter.INSTANCE);

        ListView list = openChat();
        send("My calls drop");
        // The check mark on row 0 shows the send went through; only then is the support inbox
        // polled.
        idleUntil(() -> list.getCount() == 1 && row(list, 0).endsWith("\u2713"));
        // poll gives null if nothing arrives within 5 s, and getBody on the next line then throws.
        Message received = inbox.poll(5, TimeUnit.SECONDS);
        assertEquals("My calls drop", received.getBody());
        // A successful send clears the message box.
        assertEquals("", ((EditText) mChat.get().findViewById(R.id.live_chat_support_message)).getText().toString());

        // Replying to the sender's address sends the answer back to the app's account, where it
        // becomes row 1.
        mSupport.sendStanza(new Message(received.getFrom(), "We are on it"));
        idleUntil(() -> list.getCount() == 2);
        // row joins the bubble and the clock text with a space, hence the trailing space after the
        // reply text.
        assertTrue(row(list, 1).startsWith("We are on it "));
    }

    @Test
    public void deletedMessageLeavesListAndTable() {
        signUp();
        // A message saved before the screen opens is loaded from the table as the only row.
        new ChatMessage("p1", "support@localhost", "Old answer", false).save();
        ListView list = openChat();
        assertEquals(1, list.getCount());

        // The listener is called directly with a null view; the delete item is then found in the
        // whole window, because the menu it opens is not inside the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        mChat.get().getWindow().getDecorView().findViewById(R.id.context_chat_delete).performClick();
        idleUntil(() -> list.getCount() == 0);
        // The deletion must reach the table, not only the adapter.
        assertEquals(0, chatRows());
    }

    @Test
    public void serverDownOffersEmail() {
        signUp();
        // The backend is down before the chat opens, so the send has nowhere to go.
        BackendServer.stop();
        ListView list = openChat();
        send("Hello?");
        // The failure shows as a dialog offering email, and the row stays with a cross on its
        // clock line.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Cannot send message to support, send it as email?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        idleUntil(() -> row(list, 0).endsWith("\u2717"));
    }

    @Test
    public void emptyMessageIsNotSent() {
        signUp();
        openChat();
        // Empty text is refused with a toast and nothing is stored.
        send("");
        assertEquals("Enter message to send", ShadowToast.getTextOfLatestToast());
        assertEquals(0, chatRows());
    }

    @Test
    public void scrolledRowsShowTheirMessagesSide() {
        signUp();
        // Thirty messages with every third one flagged (i = 0, 3, …, 27, ten in all), so both
        // sides turn up throughout the scroll.
        for (int i = 0; i < 30; i++)
            new ChatMessage("p" + i, "support@localhost", "Message " + i, i % 3 == 0).save();
        ListView list = openChat();
        idleUntil(() -> list.getChildCount() > 1);
        // Each 10 px step moves only a little, and every pass checks all visible children against
        // their cursor rows. A recycled row that kept the side of its earlier message would
        // therefore fail the assertion.
        while (list.getFirstVisiblePosition() > 0) {
            list.scrollListBy(-10); // up from the newest; rows that leave are reused for those that come in
            for (int i = 0; i < list.getChildCount(); i++) {
                Cursor row = (Cursor) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                // The mask drops any vertical gravity bits; self messages sit right and all others
                // left.
                assertEquals(new ChatMessage(row).isSelfMsg() ? Gravity.RIGHT : Gravity.LEFT,
                        ((LinearLayout) list.getChildAt(i)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            }
        }
    }

    @Test
    public void rowsTappedBeforeSelectingAreNotDeleted() {
        signUp();
        new ChatMessage("p1", "support@localhost", "First answer", false).save();
        new ChatMessage("p2", "support@localhost", "Second answer", false).save();
        ListView list = openChat();
        // The plain tap on row 0 comes before the long press on row 1, and only the long-pressed
        // row may go, leaving one of the two rows in the table.
        list.performItemClick(null, 0, 0); // a plain tap
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        mChat.get().getWindow().getDecorView().findViewById(R.id.context_chat_delete).performClick();
        idleUntil(() -> list.getCount() < 2);
        assertEquals(1, chatRows());
    }
}
