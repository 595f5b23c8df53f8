package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the state a session reports.
 */
public enum SessionState {
    OPENED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
