package com.dalratro.call.thailand.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Live chat with support.
 */
public class ChatSupportService extends Service {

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

        public static SendMessageStatus valueOf(int value) {
            for (SendMessageStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NotSent;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
