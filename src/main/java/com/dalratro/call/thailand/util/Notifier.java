/*
 * Keeps one shared dialog presenter bound to whichever activity last reported a lifecycle event,
 * and shows alert dialogs, a progress "wait screen" and toasts on it. Activities call onCreate,
 * onResume, onPause and onDestroy to keep activity, resumed and count current, and onCreate also
 * makes the Handler that deferred calls are posted to. Each show method first checks that an
 * activity is resumed and that the caller is on the main thread; if not, it re-posts itself until
 * both hold. Only one alert dialog and one progress dialog are tracked, and showing a new one
 * dismisses the previous one.
 */
package com.dalratro.call.thailand.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.ui.activities.AudioVideoCallActivity;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;

public class Notifier {

    private static Notifier sInstance;

    /**
     * Created by each onCreate on the calling thread's looper. Deferred show calls and off-thread
     * toasts run on it.
     */
    private Handler handler;
    private Context context;
    private Activity activity;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    /**
     * True between onResume and onPause. While it is false, every show request is retried after
     * 100 ms.
     */
    private boolean resumed;
    /**
     * Counts activities that have been created and not yet destroyed, shared by all of them;
     * onDestroy treats a drop to zero as the last one going.
     */
    private static int count;

    private Notifier() {
    }

    public static Notifier getInstance() {

        if (sInstance == null) {
            sInstance = new Notifier();
        }

        return sInstance;
    }

    public void onDestroy() {

        // A dialog is dismissed on the last destroy or when its own activity is going, so an older
        // activity's destroy leaves a newer one's dialog on screen. Fields are nulled after that.
        boolean last = --count == 0;

        if(alertDialog != null && alertDialog.isShowing() && (last || isGoing(alertDialog)))
            alertDialog.dismiss();

        if(progressDialog != null && progressDialog.isShowing() && (last || isGoing(progressDialog)))
            progressDialog.dismiss();

        if (last) {
            activity = null;
            alertDialog = null;
            progressDialog = null;
        }
    }

    /**
     * The activity a dialog was made on (its context wraps it) is finishing or being recreated.
     */
    private static boolean isGoing(Dialog dialog) {
        // A dialog usually holds a theme wrapper around its activity, so the base-context chain is
        // unwound until an Activity turns up. A context whose chain holds no Activity counts as
        // going.
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity) && owner instanceof ContextWrapper)
            owner = ((ContextWrapper) owner).getBaseContext();
        return !(owner instanceof Activity) || ((Activity) owner).isFinishing() || ((Activity) owner).isChangingConfigurations();
    }

    public synchronized void onCreate(Activity activity) {

        count++;
        // The handler is replaced on every create, so later posts run on this call's looper while
        // earlier posts still run on the old handler.
        this.activity = activity;
        this.handler = new Handler();
    }

    public synchronized void onResume(Activity activity) {
        // onResume and onPause both rebind activity, so after a screen switch dialogs go to the
        // activity whose state changed last.
        this.activity = activity;
        this.resumed = true;
    }

    public synchronized void onPause(Activity activity) {
        this.activity = activity;
        this.resumed = false;
    }

    /**
     * Dismisses both the wait screen and any alert. The wait screen's cancel listener also routes
     * here, so cancelling it closes an open alert as well.
     */
    public void onBackPressed() {

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public synchronized void complain(String message) {
        notify("Error", message);
    }

    public synchronized void notify(final String title, final String message, final int positiveButton) {

        // The thread check compares thread IDs with the main looper's thread. While paused, the
        // retry waits 100 ms and runs this same check again, so a request keeps polling until an
        // activity resumes. When resumed but off the main thread, the request is posted with no
        // delay.
        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sInstance.notify(title, message, positiveButton);
                }
            }, resumed ? 0 : 100);

            return;
        }

        // If the activity is unset or finishing, the request is dropped without showing anything.
        // Otherwise any alert already on screen is dismissed so only the newest one stays.
        if (activity != null && !activity.isFinishing()) {
            if(alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();

            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(positiveButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();


        }
    }


    public synchronized void notify(final String title, final String message) {
        // Uses R.string.yes as the button label.
        notify(title, message, R.string.yes);
    }

    public synchronized void notify(final String title, final String message, final OnDismissListener onDismissListener) {

        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sInstance.notify(title, message, onDismissListener);
                }
            }, resumed ? 0 : 100);

            return;
        }

        if (activity != null && !activity.isFinishing()) {
            if(alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();

            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();

            // The listener runs on any dismissal, including the button and a later alert replacing
            // this one.
            alertDialog.setOnDismissListener(onDismissListener);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    public synchronized void notify(final String title, final String message, final OnClickListener onClickListener, final OnDismissListener onDismissListener) {

        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sInstance.notify(title, message, onClickListener, onDismissListener);
                }
            }, resumed ? 0 : 100);

            return;
        }

        if (activity != null && !activity.isFinishing()) {
            if(alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();

            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, onClickListener)
                    .setNegativeButton(R.string.no, onClickListener).create();

            alertDialog.setOnDismissListener(onDismissListener);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();


        }
    }

    /**
     * Takes string resource IDs instead of text. Since touching outside is turned off below, the
     * cancel listener fires only when the dialog is cancelled with the back key.
     */
    public synchronized void notify(final int title, final int message, final int resPostiveButton, final int resNegativeBUtton, final OnClickListener onClickListener, final OnDismissListener onDismissListener, final OnCancelListener onCancelListener) {

        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sInstance.notify(title, message, resPostiveButton, resNegativeBUtton, onClickListener, onDismissListener, onCancelListener);
                }
            }, resumed ? 0 : 100);

            return;
        }

        if (activity != null && !activity.isFinishing()) {
            if(alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();

            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(resPostiveButton, onClickListener)
                    .setNegativeButton(resNegativeBUtton, onClickListener)
                    .setOnCancelListener(onCancelListener).create();

            alertDialog.setOnDismissListener(onDismissListener);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * The wait screen last asked for: a postponed retry shows this, so a later hide is not undone.
     */
    private boolean waitScreenVisible;

    public synchronized void setWaitScreen(final boolean visibility) {
        // Stored before the thread check, so a postponed retry reads the most recent request.
        waitScreenVisible = visibility;

        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the wait screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    setWaitScreen(waitScreenVisible);
                }
            }, resumed ? 0 : 100);

            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The old wait screen is dismissed in both cases. With false nothing new is shown, and the
        // field keeps the dismissed dialog.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        if (visibility) {
            progressDialog = ProgressDialog.show(activity, "", "Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            // Back can cancel the wait screen, even though touches outside cannot.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }
    }

    public synchronized void setWaitScreen(final String message) {

        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the wait screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Each retry shows the message captured at call time; it does not consult
                    // waitScreenVisible.
                    setWaitScreen(message);
                }
            }, resumed ? 0 : 100);

            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(activity, "", message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
    }

    public synchronized void showInputDialog(final int title, final int message, final int positiveTextId, final int negativeTextId, final View customView, final android.content.DialogInterface.OnClickListener onClickListener, final OnDismissListener onDismissListener, final OnCancelListener onCancelListener) {

        if (!resumed || Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Not resumed yet or not on the UI thread:
            // postpone showing the dialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInputDialog(title, message, positiveTextId, negativeTextId, customView, onClickListener, onDismissListener, onCancelListener);
                }
            }, resumed ? 0 : 100);

            return;
        }

        if (activity != null && !activity.isFinishing()) {
            if(alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();

            // The custom view is stretched to the dialog's width with 10 dp side margins, which is
            // 20 px per side at a density of 2.0.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
            lp.setMargins(marginPx, 0, marginPx, 0);
            customView.setLayoutParams(lp);

            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(customView)
                    .setPositiveButton(positiveTextId, onClickListener)
                    .setNegativeButton(negativeTextId, onClickListener).create();

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnDismissListener(onDismissListener);
            alertDialog.setOnCancelListener(onCancelListener);
            alertDialog.show();
        }
    }


    public synchronized void showPaymentRequired() {

        String title = "Buy Credits";
        String message = Spactron.getContext().getResources().getString(R.string.no_enough_credits);

        this.notify(title, message,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public synchronized void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                // The activity is read when the button is clicked, not when the
                                // dialog is built. The credit screen is opened through its action
                                // string, and a call screen is then finished.
                                Intent i = new Intent(activity, DetailsActivity.class);
                                i.setAction("DetailsActivity.credit_action");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(i);
                                if(activity instanceof AudioVideoCallActivity)
                                    activity.finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                if(activity instanceof AudioVideoCallActivity)
                                    activity.finish();
                                break;
                        }
                    }
                }, new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, including the dismiss calls in the click
                        // handler, so a call screen is closed however the dialog ends.
                        if(activity instanceof AudioVideoCallActivity)
                            activity.finish();
                    }
                });
    }

    public void showNotFoundError() {
        String title = "Wrong Number";
        String message = Spactron.getContext().getResources().getString(R.string.wrong_phone_number);

        this.notify(title, message, new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the wrong-number dialog by any path likewise ends an active call screen.
                if(activity instanceof AudioVideoCallActivity)
                    activity.finish();
            }
        });
    }

    /**
     * Shows a long toast on the application context. It is not held back while paused; it is only
     * moved to the handler's thread when called off the main thread.
     */
    public void alert(final String message) {
        final Runnable r = new Runnable() {
            public void run() {
                Toast.makeText(Spactron.getContext(), message, Toast.LENGTH_LONG).show();
            }
        };

        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            // We were called from background thread.
            // Transferring the request into the main UI thread
            handler.post(r);
        } else { // We were called from UI thread
            r.run();
        }
    }
}
