package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the person cancelled a dialog.
 */
public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
