package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): the feed dialog is a plain
 * dialog; "Post" reports a generated post id, "Cancel" (or backing out) reports a cancel.
 */
public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        setMessage("Post to your timeline?");
        setButton(BUTTON_POSITIVE, "Post", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                values.putString("post_id", "post_" + System.currentTimeMillis());
                if (listener != null)
                    listener.onComplete(values, null);
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onComplete(null, new FacebookOperationCanceledException("User canceled"));
            }
        });
    }

    public static class FeedDialogBuilder {

        private final Context mContext;

        private OnCompleteListener mListener;

        /**
         * The session and parameters are ignored in this stub, unlike the SDK, whose feed builder
         * sends the parameters with the session's access token, so nothing set there reaches the
         * dialog.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mListener);
        }
    }
}
