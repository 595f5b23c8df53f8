/*
 * Shows the support chat history and lets the user send, select and delete messages through
 * ChatSupportService, talking to it only by Messenger. The service is bound in onResume and
 * unbound in onPause. On connection the fragment sends codes 1011, 1015 and 1017, each with
 * mMessenger as replyTo. The handler turns reply 1010 into a new cursor adapter and reply 1016
 * into either a cleared input or an email offer. Any message sent while mService is null is
 * dropped. Rows are selected through an action mode from Ice Cream Sandwich on and through a
 * context menu before it; both paths send code 1018 for each row to delete.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.ChatMessage;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.services.ChatSupportService;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;

public class LiveChatSupportFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so every instance shares it. It is true from onResume to onPause, and other classes
     * read it through getIsActive.
     */
    private static boolean isActive;
    private EditText mMessageTextView;
    private ListView mListView;
    /**
     * Set on connection and cleared on disconnect; sendMessageToService checks it before sending
     * anything.
     */
    private Messenger mService;
    /**
     * Non-null only while the selection action mode is shown. onListItemCheck starts it and
     * onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    /**
     * Holds the result of bindService, so onPause unbinds only a binding that was actually made.
     */
    private boolean mBound;

    /**
     * Receives the service's replies. The Handler is tied to the looper of the thread that
     * constructs the fragment.
     */
    private Messenger mMessenger = new Messenger(new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // chat history delivered as a cursor
                case 1010:
                    if(msg.obj instanceof Cursor)
                        setListViewAdapter((Cursor)msg.obj);
                    break;
                // result of sending a chat message
                case 1016:
                    // arg1 carries the status as an int, which SendMessageStatus.valueOf maps back
                    // to the enum. msg.obj holds the unsent text when email is offered.
                    ChatSupportService.SendMessageStatus sendMessageStatus = ChatSupportService.SendMessageStatus.valueOf(msg.arg1);
                    // Only SendViaEmail keeps the typed text and offers email; every other status
                    // empties the input box.
                    if(sendMessageStatus.equals(ChatSupportService.SendMessageStatus.SendViaEmail)){
                        showSendViaEmailDialog(String.valueOf(msg.obj));
                    }
                    else
                        mMessageTextView.setText("");
                    break;
            }
        }
    });

    /**
     * Wraps what, arg1, arg2 and obj in a Message with this fragment's Messenger as replyTo, so
     * the service can answer. A RemoteException is only printed, and that message is lost.
     */
    private void sendMessageToService(int what, int arg1, int arg2, Object obj) {
        if(mService != null) {
            Message msg = Message.obtain(null, what, arg1, arg2, obj);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMessageTextView = (EditText) view.findViewById(R.id.live_chat_support_message);
        Button mSendButton = (Button) view.findViewById(R.id.live_chat_support_send);
        mListView = (ListView) view.findViewById(R.id.live_chat_support_list);

        mSendButton.setOnClickListener(sendClickListener);
        // This reaches the service only if mService is already set from an earlier connection;
        // otherwise onServiceConnected sends the same code.
        sendMessageToService(1015, 0, 0, null);

        mListView.setItemsCanFocus(false);
        // From Ice Cream Sandwich on, rows are checked in CHOICE_MODE_MULTIPLE with an action
        // mode. Earlier versions use a long-press context menu instead.
        if(Utils.hasICS()) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setOnItemLongClickListener(this);
            mListView.setOnItemClickListener(this);
        } else {
            registerForContextMenu(mListView);
        }
    }

    private void setListViewAdapter(Cursor c) {
        // Each 1010 reply replaces the adapter with a new one over the delivered cursor, with
        // autoRequery false.
        mListView.setAdapter(new CursorAdapter(getActivity(), c, false) {
            // One view type for each side, so the list reuses a row view only for a message of the
            // same side.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Reads the row through getItem, so a self message is type 1 and any other is type
                // 0, both below the count of 2.
                return new ChatMessage((Cursor) getItem(position)).isSelfMsg() ? 1 : 0;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The bubble side is picked when a row view is created; bindView only changes the
                // background, and getItemViewType keeps a reused view on its side.
                View rowView;
                if(cursor != null) {
                    ChatMessage chatMessage = new ChatMessage(cursor);
                    if (chatMessage.isSelfMsg())
                        rowView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_right, null);
                    else
                        rowView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left, null);
                }
                else
                    rowView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left, null);
                return rowView;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                if (cursor != null) {
                    // Skips binding for a position past the end of the cursor.
                    if(cursor.getPosition() < cursor.getCount()) {
                        Calendar calendar = Calendar.getInstance();
                        DateFormat format = DateFormat.getTimeInstance();
                        // A checked row gets the highlight color and any other row a transparent
                        // background, so a reused view loses an old highlight.
                        if (mListView.isItemChecked(cursor.getPosition()))
                            view.setBackgroundColor(0xA010CCFF);
                        else
                            view.setBackgroundColor(Color.TRANSPARENT);

                        TextView chatTV = (TextView)view.findViewById(R.id.message_textView);
                        TextView detailTv = (TextView)view.findViewById(R.id.clock_textView);
                        ChatMessage chatMessage = new ChatMessage(cursor);
                        chatTV.setBackgroundResource(chatMessage.isSelfMsg() ? R.drawable.bubble_right : R.drawable.bubble_left);
                        chatTV.setText(chatMessage.getBody());
                        calendar.setTimeInMillis(chatMessage.getDateTime());
                        // The text is the message's local time, then a tab and a check mark for
                        // Sent or a cross for NotSent. Other statuses add nothing after the time.
                        detailTv.setText(new StringBuilder().append(format.format(calendar.getTime())).append(chatMessage.getMsgStatus() == ChatMessage.MessageStatus.Sent ? "\t\u2713" : chatMessage.getMsgStatus() == ChatMessage.MessageStatus.NotSent ? "\t\u2717" : "").toString());
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu the action mode uses, shown here on versions before Ice Cream Sandwich.
        getActivity().getMenuInflater().inflate(R.menu.contextual_chat_actions, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        if(item.getItemId() == R.id.context_chat_delete){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // info.position is the long-pressed row, which is also the cursor row of the message
            // to delete.
            int position = info.position;

            Cursor c = ((CursorAdapter)mListView.getAdapter()).getCursor();
            if(c.moveToPosition(position)){
                ChatMessage chatMessage = new ChatMessage(c);
                // Unlike the action mode path, arg1 is 0 here instead of the row position.
                sendMessageToService(1018, 0, 0, chatMessage);
            }
            // Any delete click counts as handled, even when the cursor row could not be reached.
            handled = true;
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        Intent service = new Intent(getActivity(), ChatSupportService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. mService is set later, in
        // onServiceConnected.
        mBound = getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        // Sent before unbinding, while the service may still be connected. If mService is null the
        // message is dropped.
        sendMessageToService(1012, 0, 0, null);
        // Unbinds whatever onResume bound, connected yet or not.
        if(mBound)
            getActivity().unbindService(mConnection);
        mBound = false;
    }

    public static boolean getIsActive() {
        return isActive;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service's binder so messages can be sent to it. The three codes then go
            // out in this order.
            mService = new Messenger(service);
            sendMessageToService(1011, 0, 0, null);
            sendMessageToService(1015, 0, 0, null);
            sendMessageToService(1017, 0, 0, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mMessenger = null;
        }
    };

    private void showSendViaEmailDialog(final String s){
        ((DetailsActivity) getActivity()).alert("Support", "Cannot send message to support, send it as email?", new Runnable() {
            @Override
            public void run() {
                // Any exception, such as no app handling ACTION_SEND, ends in a complaint instead
                // of a crash.
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    String[] ccRecipient = new String[1];
                    String[] recipient = new String[1];
                    recipient[0] = "apps@vendor.example";
                    ccRecipient[0] = "support@vendor.example";
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
                    emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccRecipient);
                    // The subject names the sender by the profile's XMPP user name, and the body
                    // is the unsent text.
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sent from: "+UserProfile.getInstance().XMPPUserName);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, s);
                    emailIntent.setType("text/html");
                    startActivity(emailIntent);
                }
                catch (Exception e) {
                    ((DetailsActivity)getActivity()).complain("No application found to send email!");
                }
            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String s = String.valueOf(mMessageTextView.getText());
            // Null or empty input is not sent. The box is cleared only when the 1016 reply
            // arrives.
            if (!Utils.isNullOrEmpty(s)) {
                sendMessageToService(1014, 0, 0, s);
            }
            else
                Toast.makeText(getActivity(), "Enter message to send", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the row by hand and returns true, so the long press is consumed and no click
        // follows.
        mListView.setItemChecked(position, !mListView.isItemChecked(position));
        onListItemCheck(position);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps change the selection only while the action mode is active; in CHOICE_MODE_MULTIPLE
        // the list has already toggled the row before this runs, so the row is bound again to
        // paint its highlight. Outside the action mode that toggle is undone.
        if(mActionMode != null) {
            mListView.getAdapter().getView(position, view, mListView);
            onListItemCheck(position);
        } else
            mListView.setItemChecked(position, false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onListItemCheck(int position){
        // The first checked row opens the action mode and unchecking the last closes it. The title
        // then shows the count; two checked rows give "2 selected".
        boolean hasCheckedItems = mListView.getCheckedItemCount() > 0;

        if (hasCheckedItems && mActionMode == null){
            mActionMode = getActivity().startActionMode(new ActionModeCallback());
        }
        else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(mListView.getCheckedItemCount())+" selected");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.contextual_chat_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu from onCreateActionMode is never changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()){
                case R.id.context_chat_delete:
                    SparseBooleanArray checked = mListView.getCheckedItemPositions();
                    // Walks every adapter position, and checked.get returns false for a position
                    // with no entry. With rows 1 and 4 checked, two 1018 messages go out, with
                    // arg1 set to 1 and 4.
                    for (int i=0;i<mListView.getAdapter().getCount();i++) {
                        if (checked.get(i)) {
                            Cursor c = ((CursorAdapter)mListView.getAdapter()).getCursor();
                            if(c.moveToPosition(i)){
                                ChatMessage chatMessage = new ChatMessage(c);
                                sendMessageToService(1018, i, 0, chatMessage);
                            }
                        }
                    }
                    break;
            }
            // Finishing leads to onDestroyActionMode, which clears every check.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecking each row brings getCheckedItemCount back to zero for the next selection.
            for (int i=0;i<mListView.getAdapter().getCount();i++)
                mListView.setItemChecked(i, false);

            // Clears the field only for the mode it tracks, so a newer mode started in the
            // meantime stays.
            if(mode == mActionMode) {
                mActionMode = null;
            }
        }
    }
}
