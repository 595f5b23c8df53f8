package com.dalratro.call.thailand.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play billing helper (a billing service, not rebuilt). It answers unpaid:
 * setup succeeds, the inventory owns nothing, a purchase flow ends as cancelled by the user and
 * nothing is bought, consuming a given purchase succeeds. Answers arrive later on the main thread,
 * as the service's do.
 */
public class IabHelper {

    /**
     * Only tests set this: the purchase a purchase flow then hands out as bought. No app code sets it.
     */
    public static Purchase sTestPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mAsyncInProgress;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = sTestPurchase;
        post(new Runnable() {
            public void run() {
                if (purchase != null)
                    listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                else // -1005: user cancelled
                    listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku"));
            }
        });
    }

    /**
     * No purchase screen is ever started, so no activity result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean canLaunchAsyncProcess() {
        return !mAsyncInProgress;
    }

    /**
     * Drops the answers not yet delivered.
     */
    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
        mAsyncInProgress = false;
    }

    private void post(final Runnable answer) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                answer.run();
            }
        });
    }
}
