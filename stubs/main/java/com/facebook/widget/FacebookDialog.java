package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the native share dialog.
 * No Facebook app is on the device, so it can never be presented.
 */
public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public PendingCall present() {
        return new PendingCall();
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result != null && result.getBoolean("com.facebook.platform.extra.DID_COMPLETE");
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result == null ? null : result.getString("com.facebook.platform.extra.COMPLETION_GESTURE");
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result == null ? null : result.getString("com.facebook.platform.extra.POST_ID");
    }
}
