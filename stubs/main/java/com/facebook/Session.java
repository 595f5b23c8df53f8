package com.facebook;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): opening the active session
 * opens it at once and reports its state through the callback.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private SessionState mState;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        sActiveSession = new Session();
        sActiveSession.mState = SessionState.OPENED;
        if (callback != null)
            callback.call(sActiveSession, sActiveSession.mState, null);
        return sActiveSession;
    }

    public boolean isOpened() {
        return mState != null && mState.isOpened();
    }
}
