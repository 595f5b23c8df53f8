/*
 * Runs the screen for buying call credit: purchases through the in-app billing helper, redeeming
 * and generating vouchers over HTTP, and showing the account balance. onAttach stores the host
 * activity, and onCreate reads the licence key from manifest meta-data, builds the IabHelper and
 * starts its asynchronous setup. Once setup succeeds, an inventory query finds credit purchases
 * that are still owned and sends each one to topupAccountCreditsBalance, which verifies it with
 * the server and then consumes it. A new purchase goes from the dialog in onClick to
 * launchPurchaseFlow, comes back through onActivityResult into mPurchaseFinishedListener, and then
 * follows the same topup and consume path. Every HTTP request is queued on the Spactron singleton
 * under TAG, so onPause can cancel all of them together.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.billing.util.IabHelper;
import com.dalratro.call.thailand.billing.util.IabResult;
import com.dalratro.call.thailand.billing.util.Inventory;
import com.dalratro.call.thailand.billing.util.Purchase;
import com.dalratro.call.thailand.billing.util.Security;
import com.dalratro.call.thailand.models.GsonResponse;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.models.Voucher;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the three header buttons and the balance text through onClick. mActivity and
 * mHelper are cleared on detach and destroy, which is why the asynchronous callbacks check mHelper
 * for null before doing any work.
 */
public class PaymentFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code passed to launchPurchaseFlow; the helper recognises it when the result comes
     * back through onActivityResult.
     */
    public static final int RC_REQUEST = 60001;
    public static final int VERIFY_NUMBER_PAYMENT = 60002;
    public static final int HIDE_NUMBER_PAYMENT = 60003;
    private static final String TAG = PaymentFragment.class.getCanonicalName();
    /**
     * These five product ids line up with the dialog items "1 USD" to "5 USD" by index 0 to 4 in
     * buyCreditsFromPlayStore, and the inventory listener checks each of them for owned purchases.
     */
    final private static String SKU_CREDIT_1_USD = "com.montyholding.lebanoncall_1usd";
    final private static String SKU_CREDIT_2_USD = "com.montyholding.lebanoncall_2usd";
    final private static String SKU_CREDIT_3_USD = "com.montyholding.lebanoncall_3usd";
    final private static String SKU_CREDIT_4_USD = "com.montyholding.lebanoncall_4usd";
    final private static String SKU_CREDIT_5_USD = "com.montyholding.lebanoncall_5usd";
    /**
     * The argument keys are prefixed with the class's canonical name so they cannot collide with
     * other extras. ONLY_ALLOW_BUY is read in onViewCreated and DELIVER_RESULT in the consume
     * listener.
     */
    public static final String AMOUNT = TAG + ".amount";
    public static final String DELIVER_RESULT = TAG + ".deliver_result";
    public static final String ONLY_ALLOW_BUY = TAG + ".only_allow_buy";
    /**
     * Filled in onCreate from manifest meta-data before the helper is built. The same value is
     * used later to check purchase signatures in verifyDeveloperPayload.
     */
    String base64EncodedPublicKey = "";
    private UserProfile mUserProfile;
    private Button mInAppBillingButton;
    private Button mRechargeVoucherButton;
    private Button mGenerateVoucherButton;
    private TextView mCreditBalanceText;
    private IabHelper mHelper;
    private DetailsActivity mActivity;
    private List<Voucher> mVoucherItems;
    private ListView mVouchersList;
    /**
     * Guard that stops overlapping balance requests. It is set when a request starts, and both the
     * success and error listeners clear it.
     */
    private boolean mIsUpdatingAccountCreditBalance;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs once after billing setup succeeds. It recovers credit purchases that are still
        // owned, for example when a previous session ended before consumption.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                Log.d(TAG, "Query inventory finished.");
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // Is it a failure?
                if (result.isFailure()) {
                    mActivity.complain("Failed to query inventory: " + result);
                    return;
                }
                Log.d(TAG, "Query inventory was successful.");
                /*
                 * Collect the credit purchases we still own and top up the
                 * account balance for each of them.
                 */
                List<Purchase> purchaseList = new ArrayList<>();
                // Each product id is checked on its own, so several unconsumed purchases can be
                // collected in a single pass, in the order 1 USD to 5 USD.
                if (inventory.hasPurchase(SKU_CREDIT_1_USD))
                    purchaseList.add(inventory.getPurchase(SKU_CREDIT_1_USD));

                if (inventory.hasPurchase(SKU_CREDIT_2_USD))
                    purchaseList.add(inventory.getPurchase(SKU_CREDIT_2_USD));

                if (inventory.hasPurchase(SKU_CREDIT_3_USD))
                    purchaseList.add(inventory.getPurchase(SKU_CREDIT_3_USD));

                if (inventory.hasPurchase(SKU_CREDIT_4_USD))
                    purchaseList.add(inventory.getPurchase(SKU_CREDIT_4_USD));

                if (inventory.hasPurchase(SKU_CREDIT_5_USD))
                    purchaseList.add(inventory.getPurchase(SKU_CREDIT_5_USD));

                // If one purchase's JSON is malformed, only that purchase is skipped and the loop
                // goes on with the rest.
                for (Purchase purchase : purchaseList) {
                    try {
                        topupAccountCreditsBalance(purchase);
                    } catch (JSONException e) {
                        // Ignore!
                    }
                }

                // The buy button is enabled only here, after a successful query. onViewCreated
                // starts it disabled, so a setup or query failure leaves buying unavailable.
                mInAppBillingButton.setEnabled(true);

            } finally {
                // The finally block runs on the early returns too. The null check is there because
                // onDetach sets mActivity to null.
                if (mActivity != null)
                    mActivity.setWaitScreen(false);
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    /**
     * Set true only when setup succeeds. onDetach and onDestroy dispose the helper only when this
     * flag is true.
     */
    private boolean isHelperInitialized;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // When the user cancels, no message is shown, but the wait screen is still hidden
            // before returning.
            if (result.isFailure()) {
                // 7: item already owned, -1005: user cancelled
                if (result.getResponse() == 7) {
                    mActivity.complain("Please Clear Play store cache manually, or Restart your device. If credits are not added to your account reclaim the amount to our support");
                } else if (result.getResponse() != -1005) {
                    mActivity.complain("Error purchasing: Please try again!");
                }
                mActivity.setWaitScreen(false);

                return;
            }
            // The signature is checked before any credit is requested. A purchase that fails the
            // check is neither sent to the server nor consumed here.
            if (!verifyDeveloperPayload(purchase)) {
                mActivity.complain("Error purchasing. Authenticity verification failed.");
                mActivity.setWaitScreen(false);
                return;
            }
            Log.d(TAG, "Purchase successful.");

            // The wait screen is left on at this point. topupAccountCreditsBalance sets it again,
            // and the consume listener hides it at the end of the flow.
            try {
                topupAccountCreditsBalance(purchase);
            } catch (JSONException e) {
                mActivity.complain("Error purchasing. Authenticity verification failed.");
                e.printStackTrace();
            }
        }
    };
    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // After a purchase is consumed, the same product id can be bought again.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                Toast.makeText(mActivity, "New Credits are added to your account", Toast.LENGTH_LONG).show();

                Bundle bundle = getArguments();
                // When the caller asked for a result through getInstance(..., deliverResult=true),
                // a successful consumption closes the host activity with RESULT_OK.
                if (bundle != null && bundle.containsKey(DELIVER_RESULT) && bundle.getBoolean(DELIVER_RESULT)) {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            } else {
                mActivity.complain("Error while consuming: " + result);
            }
            // Runs on both the success and the failure branch, so this is where the purchase
            // flow's wait screen ends.
            mActivity.setWaitScreen(false);
            Log.d(TAG, "End consumption flow.");
        }
    };

    public PaymentFragment() {
    }

    /**
     * Stores the options as fragment arguments, which the framework keeps across recreation. For
     * example, getInstance(5, true, false) disables the voucher buttons and keeps the activity
     * open after a purchase.
     */
    public static PaymentFragment getInstance(int amount, boolean onlyEnableBuy, boolean deliverResult) {
        PaymentFragment paymentFragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(AMOUNT, amount);
        bundle.putBoolean(ONLY_ALLOW_BUY, onlyEnableBuy);
        bundle.putBoolean(DELIVER_RESULT, deliverResult);
        paymentFragment.setArguments(bundle);
        return paymentFragment;
    }

    ////This method use to verify purchase and add credit to user account balance
    private void topupAccountCreditsBalance(final Purchase purchase) throws JSONException {
        mActivity.setWaitScreen(true);
        String originalJson = purchase.getOriginalJson();
        JSONObject jsonObject = new JSONObject(originalJson);
        // getString throws JSONException when "productId" is missing. The exception reaches the
        // caller, which either ignores it (inventory) or shows a complaint (new purchase).
        String sku = jsonObject.getString("productId");
        String url = getResources().getString(R.string.verify_purchase_url,
                purchase.getPackageName(),
                sku,
                purchase.getToken(), mUserProfile.userName);
        // The request is tagged with TAG. If onPause cancels it, neither listener runs, so the
        // purchase is not consumed here and is still owned at the next inventory query.
        Spactron.getInstance().addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new GsonBuilder().create();
                    GsonResponse res = gson.fromJson(response, GsonResponse.class);
                    // On success the balance text is refreshed from the server. A reply that is
                    // not valid JSON is handled as a failed verification.
                    if (res.isSuccess) {

                        getAccountCreditBalance();
                        mActivity.alert("Buy credit", "Your purchase has been credited to your account");
                    } else {
                        mActivity.complain("Purchase verification failed");
                    }
                } catch (JsonSyntaxException e) {
                    mActivity.complain("Purchase verification failed");
                }
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mActivity.complain("Purchase verification failed");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }).setRetryPolicy(new DefaultRetryPolicy(15000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses mActivity, which onAttach has already set because attach comes before create in the
        // fragment lifecycle.
        super.onCreate(savedInstanceState);

        try {
            ApplicationInfo applicationInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the licence key from the application's manifest meta-data. If the package
            // lookup fails, the key keeps its initial value.
            base64EncodedPublicKey = applicationInfo.metaData.getString("com.dalratro.app.license.key");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mVoucherItems = new ArrayList<>();
        // The profile singleton supplies the user name and password used in every server URL and
        // request in this class.
        mUserProfile = UserProfile.getInstance();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mActivity.setWaitScreen(true);
        Log.d(TAG, "Starting setup.");
        // Setup finishes asynchronously, and the inventory query can only start after it succeeds.
        // On failure the wait screen set above is not hidden here.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    mActivity.complain("Problem while setting up in-app billing");
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(true, mGotInventoryListener);
                // Set only on the success path, after the inventory query has started.
                isHelperInitialized = true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.buy_credits_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The buttons and balance text live in a list header. Adding it with isSelectable false
        // keeps header taps away from the voucher item listener.
        View headerView = LayoutInflater.from(mActivity).inflate(R.layout.payment_header_view, null);
        mVouchersList = (ListView) view.findViewById(R.id.buy_credit_vouchers_list);
        mVouchersList.addHeaderView(headerView, null, false);
        mVouchersList.setOnItemClickListener(getVoucherListItemClickListener());
        mInAppBillingButton = (Button) headerView.findViewById(R.id.buy_credit_in_app_billing);
        mRechargeVoucherButton = (Button) headerView.findViewById(R.id.buy_credit_recharge_voucher);
        mGenerateVoucherButton = (Button) headerView.findViewById(R.id.buy_credit_generate_voucher);
        mCreditBalanceText = (TextView) headerView.findViewById(R.id.buy_credit_balance);
        mInAppBillingButton.setOnClickListener(this);
        mRechargeVoucherButton.setOnClickListener(this);
        mGenerateVoucherButton.setOnClickListener(this);
        // Starts with the empty list created in onCreate. getGeneratedVouchers replaces the
        // adapter when its response arrives.
        setVoucherListAdapter(mVoucherItems);
        mInAppBillingButton.setEnabled(false);
        mCreditBalanceText.setOnClickListener(this);

        Bundle bundle = getArguments();
        // With ONLY_ALLOW_BUY set to true, only in-app purchase stays usable; both voucher buttons
        // are disabled.
        if (bundle != null &&
                bundle.containsKey(ONLY_ALLOW_BUY) &&
                bundle.getBoolean(ONLY_ALLOW_BUY)) {
            mRechargeVoucherButton.setEnabled(false);
            mGenerateVoucherButton.setEnabled(false);
        }

        // Both requests are sent every time the view is created. Each one shows its own complaint
        // if it fails.
        getAccountCreditBalance();
        getGeneratedVouchers();
    }

    private void setVoucherListAdapter(List<Voucher> vouchers) {
        // A new adapter is built on every call instead of updating the old one, so the list always
        // shows exactly the list passed in. Rows reuse convertView when it is available.
        ArrayAdapter<Voucher> adapter = new ArrayAdapter<Voucher>(getActivity(), R.layout.voucher_item, vouchers) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.voucher_item, null);
                }
                Voucher voucher = getItem(position);
                TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
                TextView tv2 = (TextView) convertView.findViewById(android.R.id.text2);
                tv1.setText(voucher.getVoucherCode());
                // Positive amounts are shown with a dollar sign, for example 2.5 gives "$2.5".
                // Zero or negative amounts leave the second line empty.
                tv2.setText(voucher.getAmount() > 0.0 ? ("$" + String.valueOf(voucher.getAmount())) : "");
                // The row's tag holds its voucher so the item click listener can read it back from
                // the clicked view.
                convertView.setTag(getItem(position));
                return convertView;
            }
        };
        mVouchersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every queued request tagged TAG, which covers balance, voucher and
        // purchase-verification calls.
        Spactron.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DetailsActivity; any other host throws ClassCastException here.
        mActivity = (DetailsActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "Destroying helper.");
        // Setting mHelper to null stops a second dispose in onDestroy and makes pending billing
        // callbacks return early.
        if (mHelper != null && isHelperInitialized) {
            mHelper.dispose();
            mHelper = null;
        }
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null && isHelperInitialized) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Returns the builder so callers can add their own buttons. The field gets id text1 so those
     * button handlers can find it with findViewById on the dialog. The field's margins are 10 dp
     * and its padding is half of that in pixels, rounded down: at density 3, p becomes 30 px of
     * margin and 15 px of padding.
     */
    private AlertDialog.Builder showInputDialog(String title, String message) {
        EditText input = new EditText(mActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        params.setMargins(p, 0, p, 0);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setLayoutParams(params);
        input.setLayoutParams(params);
        // Numeric input allows digits only, so no decimal amount or letters can be entered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setId(android.R.id.text1);
        input.setBackgroundResource(R.drawable.text_view_background);
        p /= 2;
        input.setPadding(p, p, p, p);
        layout.addView(input);

        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setView(layout);
    }

    private AdapterView.OnItemClickListener getVoucherListItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isIntentSafe = false;
                // Reads the voucher stored in the row tag by setVoucherListAdapter.
                Voucher item = (Voucher) view.getTag();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, item.getVoucherCode());
                sendIntent.setType("text/plain");


                PackageManager packageManager = mActivity.getPackageManager();
                // startActivity would throw ActivityNotFoundException if no app handles
                // ACTION_SEND for plain text, so the lookup comes first and a toast is shown
                // instead when nothing matches.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(sendIntent, 0);
                isIntentSafe = activities.size() > 0;
                if (isIntentSafe)
                    startActivity(sendIntent);
                else
                    Toast.makeText(mActivity, R.string.no_matching_app_found, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Verifies the purchase signature against the app's public key.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        // Passes the purchase's original JSON and its signature to Security.verifyPurchase and
        // returns that result. The payload string built by getDeveloperPayload is not compared.
        String data = p.getOriginalJson();
        String signature = p.getSignature();

        return Security.verifyPurchase(base64EncodedPublicKey, data, signature);
    }

    /**
     * Uses synchronized together with the flag, so a second call made while a request is pending
     * returns at once, for example when the balance text is tapped repeatedly.
     */
    private synchronized void getAccountCreditBalance() {

        if (mIsUpdatingAccountCreditBalance)
            return;
        mIsUpdatingAccountCreditBalance = true;
        String userName = mUserProfile.userName;
        final String password = mUserProfile.password;
        // The password goes in the POST body, not in the URL that logs and proxies keep.
        String url = Utils.getValidUrl(getResources().getString(R.string.check_balance_url, userName, ""));
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The reply is stripped of markup with Html.fromHtml and parsed as a number.
                // "12.5" shows "USD 12.5" and "0" shows "No credit". Any text that does not parse
                // stays at -1 and shows "Refresh", and so does a negative balance.
                double balance = -1;
                try {
                    balance = Double.parseDouble(String.valueOf(Html.fromHtml(response)));
                } catch (NumberFormatException ignore) {
                }
                mCreditBalanceText.setText(balance > 0 ? ("USD " + String.valueOf(balance)) :
                        ((balance == 0 ? "No credit" : "Refresh")));
                mIsUpdatingAccountCreditBalance = false;
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCreditBalanceText.setText("Refresh");
                mIsUpdatingAccountCreditBalance = false;
            }
        };
        Spactron.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, url, listener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded POST body, keyed "password".
                return Collections.singletonMap("password", password);
            }
        }, TAG);
    }

    ////Calls to start buy credit/s
    private void buyCreditsFromPlayStore(int which) {

        // The index comes from the "Buy credits" dialog and maps 0 to 4 onto the 1 to 5 USD
        // product ids. An index outside that range leaves sku as an empty string.
        mActivity.setWaitScreen(true);
        Log.d(TAG, "Launching purchase flow for gas.");
        String payload = getDeveloperPayload();
        String sku = "";
        switch (which) {
            case 0:
                sku = SKU_CREDIT_1_USD;
                break;

            case 1:
                sku = SKU_CREDIT_2_USD;
                break;

            case 2:
                sku = SKU_CREDIT_3_USD;
                break;

            case 3:
                sku = SKU_CREDIT_4_USD;
                break;

            case 4:
                sku = SKU_CREDIT_5_USD;
                break;
        }

        // The purchase result comes back through onActivityResult, and the helper then calls
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    private String getDeveloperPayload() {
        // Builds the payload as the user name, a '#', then a random string, so each launch sends a
        // different value.
        return mUserProfile.userName + "#" + Utils.RandomString.nextString();
    }

    private void buyCreditsByVoucher(CharSequence value) {
        mActivity.setWaitScreen(true);

        // Formats the typed voucher code and the user name into the top-up URL exactly as entered;
        // no length check is made.
        String url = getString(R.string.topup_voucher_url, value, mUserProfile.userName);
        Spactron.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mActivity.setWaitScreen(false);
                // Any reply containing "error", in any letter case, counts as a failure, and every
                // other reply counts as success. On success the balance and voucher list are both
                // refreshed.
                if (response.toLowerCase().contains("error")) {
                    mActivity.complain("Please make sure you entered correct voucher code!");
                } else {
                    mActivity.alert("Buy credit", "Completed successfully!");
                    getAccountCreditBalance();
                    getGeneratedVouchers();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mActivity.setWaitScreen(false);
                mActivity.complain("Please make sure you entered correct voucher code!");
            }
        }), TAG);

    }

    /////Generate new voucher by amount
    private void generateVoucher(CharSequence value) {
        mActivity.setWaitScreen(true);
        // Formats the entered amount, user name and password into the generate URL.
        String url = getString(R.string.generate_voucher_url, value, mUserProfile.userName, mUserProfile.password);


        Spactron.getInstance().addToRequestQueue(new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mActivity.setWaitScreen(false);
                Gson gson = new GsonBuilder().create();
                try {

                    GsonResponse gsonResponse = gson.fromJson(response, GsonResponse.class);
                    // On failure, the server's result element is shown as text. A reply that is
                    // not valid JSON gets a generic complaint, and the wait screen has already
                    // been hidden above.
                    if (gsonResponse.isSuccess) {
                        getGeneratedVouchers();
                        getAccountCreditBalance();
                        mActivity.alert("Voucher", "Voucher generated successfully, Tap on voucher item to copy voucher code");
                    } else {
                        mActivity.complain(gsonResponse.result.getAsString());
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    mActivity.complain("Cannot generate new voucher please contact our support team");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mActivity.setWaitScreen(false);
                mActivity.complain("Failed to generate new voucher!");
            }
        }), TAG);
    }

    private void getGeneratedVouchers() {
        mActivity.setWaitScreen(true);
        String url = getString(R.string.get_vouchers_url, mUserProfile.userName, mUserProfile.password);
        // JsonObjectRequest with a null body sends a GET and hands back the parsed JSON object.
        Spactron.getInstance().addToRequestQueue(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                Type type = new TypeToken<List<Voucher>>() {

                }.getType();
                // Registers the list deserializer for List<Voucher> only, so the outer
                // GsonResponse parses normally and the result element then goes through
                // getTypeAdapter.
                Gson gson = new GsonBuilder().registerTypeAdapter(type, getTypeAdapter()).create();
                try {
                    GsonResponse gsonResponse = gson.fromJson(jsonObject.toString(), GsonResponse.class);
                    List<Voucher> vouchers = null;
                    if (gsonResponse.isSuccess) {
                        // A failure reply gives an empty list, which clears the shown vouchers. A
                        // syntax error leaves the current list as it is.
                        vouchers = gson.fromJson(gsonResponse.result, type);
                    } else {
                        vouchers = new ArrayList<>();
                    }

                    setVoucherListAdapter(vouchers);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                mActivity.setWaitScreen(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mActivity.setWaitScreen(false);
                mActivity.complain("Cannot fetch your generated vouchers!");
            }
        }), TAG);

    }

    /**
     * Expects the result to be an object with a "vouchers" array. If the result is not an object,
     * an empty list is returned. Elements that are not objects, or that fail to parse as a
     * Voucher, are skipped, so one bad entry does not drop the others.
     */
    private JsonDeserializer<List<Voucher>> getTypeAdapter() {
        // Each element is parsed with a separate plain Gson, built once for each adapter rather
        // than once for each element.
        final Gson gson = new GsonBuilder().create();
        return new JsonDeserializer<List<Voucher>>() {
            @Override
            public List<Voucher> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                List<Voucher> voucherList = new ArrayList<>();

                if (json.isJsonObject()) {
                    JsonArray jsonObjects = json.getAsJsonObject().getAsJsonArray("vouchers");
                    Voucher v = null;
                    for (JsonElement el : jsonObjects) {
                        if (el.isJsonObject()) {
                            try {
                                v = gson.fromJson(el.toString(), Voucher.class);
                                voucherList.add(v);
                            } catch (JsonSyntaxException ignore) {
                            }

                        }
                    }
                }
                return voucherList;
            }
        };
    }


    @Override
    public void onClick(View v) {
        // The four ids are the three header buttons and the balance text that onViewCreated
        // registers with this listener.
        int id = v.getId();
        switch (id) {
            case R.id.buy_credit_in_app_billing: {
                // Refuses to open the product dialog while the helper reports that another
                // asynchronous operation is still running.
                if (!mHelper.canLaunchAsyncProcess()) {
                    Toast.makeText(mActivity, "Wait to finish processing...", Toast.LENGTH_LONG).show();
                    break;
                }
                String title = "Buy credits";
                // The index of the item picked here is the value of which passed to
                // buyCreditsFromPlayStore.
                final CharSequence[] items = {"1 USD", "2 USD", "3 USD", "4 USD", "5 USD"};
                AlertDialog alert = new AlertDialog.Builder(mActivity)
                        .setTitle(title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                buyCreditsFromPlayStore(which);
                            }
                        })
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() fires the cancel listener below, so pressing Cancel,
                                // pressing back or tapping outside the dialog all close the host
                                // activity with RESULT_CANCELED.
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mActivity.setResult(Activity.RESULT_CANCELED);
                                mActivity.finish();
                            }
                        })
                        .create();

                alert.show();
                break;

            }
            case R.id.buy_credit_balance: {
                getAccountCreditBalance();
                break;
            }
            case R.id.buy_credit_recharge_voucher: {
                String message = "Enter 9 digits voucher code";
                String title = "Buy credits";
                showInputDialog(title, message)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finds the EditText by the text1 id that showInputDialog gave it.
                                TextView v = (TextView) ((AlertDialog) dialog).findViewById(android.R.id.text1);
                                CharSequence value = v.getText();
                                dialog.dismiss();
                                // Dismisses the dialog first; the request then shows its own wait
                                // screen.
                                buyCreditsByVoucher(value);
                            }
                        }).create().show();
                break;
            }
            case R.id.buy_credit_generate_voucher: {
                // The amount field takes whole digits only, because showInputDialog sets numeric
                // input.
                String message = "Enter amount of voucher in USD";
                String title = "Generate voucher";
                showInputDialog(title, message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView v = (TextView) ((AlertDialog) dialog).findViewById(android.R.id.text1);
                        CharSequence value = v.getText();
                        dialog.dismiss();
                        // The typed amount is sent as entered. An empty field is not rejected
                        // here.
                        generateVoucher(value);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;
            }
        }
    }
}
