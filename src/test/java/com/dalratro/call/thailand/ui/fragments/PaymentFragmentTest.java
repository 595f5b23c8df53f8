/*
 * Exercises the payment screen of DetailsActivity against the local test backend: the balance, the
 * voucher list and sharing, voucher recharge and generation, and in-app purchases. open builds the
 * activity from the credit action with two extras and waits for a balance and an enabled billing
 * button; the other helpers read views, find dialogs by title, or fill a voucher dialog. backend,
 * newVoucher and serverBalance talk to the backend over HTTP on their own, so results are checked
 * on the server as well as on screen. Purchases are supplied through the static
 * IabHelper.sTestPurchase, which unpaid clears after each test so it cannot leak into the next.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.billing.util.IabHelper;
import com.dalratro.call.thailand.billing.util.Purchase;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.stubs.BackendServer;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;

public class PaymentFragmentTest extends AppTestCase {

    /**
     * Set by open; every view helper reads from it, so open must run first.
     */
    private DetailsActivity mActivity;

    @After
    public void unpaid() {
        IabHelper.sTestPurchase = null;
    }

    /** Opens the payment screen as the app does and waits for the balance and the vouchers. */
    private void open(boolean onlyAllowBuy, boolean deliverResult) {
        // The purchase test sets both extras, then expects the voucher buttons disabled and a
        // result delivered when the screen finishes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .setAction("DetailsActivity.credit_action")
                .putExtra(PaymentFragment.ONLY_ALLOW_BUY, onlyAllowBuy)
                .putExtra(PaymentFragment.DELIVER_RESULT, deliverResult);
        mActivity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Waiting on both means each test starts with the balance shown and the purchase button
        // usable.
        idleUntil(() -> !balance().isEmpty() && button(R.id.buy_credit_in_app_billing).isEnabled());
    }

    private String balance() {
        return ((TextView) mActivity.findViewById(R.id.buy_credit_balance)).getText().toString();
    }

    private TextView button(int id) {
        return (TextView) mActivity.findViewById(id);
    }

    private ListView vouchers() {
        return (ListView) mActivity.findViewById(R.id.buy_credit_vouchers_list);
    }

    /** The text of the voucher row at this position (0 is the header), code and amount. */
    private String voucherRow(int position) {
        // Reads children on screen, so only visible rows can be read; position 1 is the first
        // voucher.
        return ((TextView) vouchers().getChildAt(position).findViewById(android.R.id.text1)).getText() + " "
                + ((TextView) vouchers().getChildAt(position).findViewById(android.R.id.text2)).getText();
    }

    /** Waits for a shown alert with this title and gives its message (the wait screen is one too). */
    private String alert(String title) {
        // A one-element array lets the lambda store what it finds, since captured locals must be
        // effectively final.
        AlertDialog[] found = new AlertDialog[1];
        idleUntil(() -> {
            // Every shown dialog is scanned because a wait screen may be the latest one; dialogs
            // no longer showing are skipped, and among several matches the last one scanned wins.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle()))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return shadowOf(found[0]).getMessage().toString();
    }

    /** Taps a voucher button, types the value in its dialog and presses OK. */
    private void enter(int buttonId, String value) {
        button(buttonId).performClick();
        // The latest alert is taken as the dialog the click just opened; its input field has the
        // id android.R.id.text1.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Calls the backend directly, as another device of the same account would. */
    private static String backend(String path) throws Exception {
        // try-with-resources closes the stream; the whole body is read and decoded as UTF-8.
        try (InputStream in = new URL("http://127.0.0.1:18080" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String newVoucher(UserProfile profile, int amount) throws Exception {
        // The regex keeps only the digits of the restMessage field as the voucher code; a reply
        // without that field is returned unchanged, since replaceAll leaves unmatched text alone.
        return backend("/voucher/generate?amount=" + amount + "&user=" + profile.userName + "&password="
                + profile.password).replaceAll(".*\"restMessage\":\"(\\d+)\".*", "$1");
    }

    private static String serverBalance(UserProfile profile) throws Exception {
        // The raw body is returned, to be compared with text such as "5.00".
        return backend("/balance?user=" + profile.userName + "&password=" + profile.password);
    }

    @Test
    public void showsBalanceAndVouchersAndSharesATappedVoucher() throws Exception {
        // The voucher is generated on the server before the screen opens: a new account shows USD
        // 5.0 elsewhere, so 5 − 2 leaves the USD 3.0 checked next.
        String code = newVoucher(signUp(), 2);
        open(false, false);
        assertEquals("USD 3.0", balance());
        // Two children are the header and this one voucher, read as its code followed by " $2.0".
        idleUntil(() -> vouchers().getChildCount() == 2);
        assertEquals(code + " $2.0", voucherRow(1));
        // The wait screens asked for before the screen was resumed don't stay after the answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of idling, no dialog remains.
        assertNull(ShadowDialog.getLatestDialog());

        // A resolver registered for plain-text ACTION_SEND gives the share intent a target in the
        // shadow package manager; tapping voucher row 1 then sends its code as EXTRA_TEXT.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "some.messenger";
        sharer.activityInfo.name = "ShareActivity";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        vouchers().performItemClick(vouchers().getChildAt(1), 1, 0);
        Intent shared = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(code, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTapRefreshesTheBalanceAndShowsRefreshWhenItCantBeRead() {
        signUp();
        open(false, false);
        assertEquals("USD 5.0", balance());
        // With the backend stopped, the tap asks again for the balance, and the failed read turns
        // the label into "Refresh".
        BackendServer.stop();
        button(R.id.buy_credit_balance).performClick();
        idleUntil(() -> balance().equals("Refresh"));
    }

    @Test
    public void rechargingAVoucherRaisesTheBalanceOnce() throws Exception {
        String code = newVoucher(signUp(), 2);
        open(false, false);
        // Recharging the 2 voucher takes the balance from 3 back to 5, and the list drops to its
        // header alone.
        enter(R.id.buy_credit_recharge_voucher, code);
        assertEquals("Completed successfully!", alert("Buy credit"));
        idleUntil(() -> balance().equals("USD 5.0") && vouchers().getChildCount() == 1);

        // The same code a second time is rejected, and the server still holds 5.00, so the voucher
        // was credited once.
        enter(R.id.buy_credit_recharge_voucher, code);
        assertEquals("Please make sure you entered correct voucher code!", alert("Error"));
        assertEquals("5.00", serverBalance(UserProfile.getInstance()));
    }

    @Test
    public void generatingAVoucherLowersTheBalanceAndListsIt() {
        signUp();
        open(false, false);
        // Generating 5 from a balance of 5 leaves "No credit" and lists the new voucher under the
        // header; asking for 1 more then fails.
        enter(R.id.buy_credit_generate_voucher, "5");
        assertTrue(alert("Voucher").startsWith("Voucher generated successfully"));
        idleUntil(() -> balance().equals("No credit") && vouchers().getChildCount() == 2);
        assertTrue(voucherRow(1).endsWith(" $5.0"));

        enter(R.id.buy_credit_generate_voucher, "1");
        assertEquals("Not enough credit for this voucher", alert("Error"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedCreditedAndDeliversItsResult() throws Exception {
        UserProfile profile = signUp();
        // A fresh RSA key pair: its public key goes into the meta-data in Base64 without line
        // breaks, and its private key signs the purchase JSON with SHA1withRSA, so the signature
        // checks out.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The app reads its billing key from its manifest's meta-data: here the test's own key.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("com.dalratro.app.license.key",
                        Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Its product id names a 2 USD product, so a credited purchase takes the server balance
        // from 5.00 to the 7.00 checked at the end.
        String json = "{\"packageName\":\"com.dalratro.call.thailand\","
                + "\"productId\":\"com.montyholding.lebanoncall_2usd\",\"purchaseToken\":\"token-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        // Set before open so it is present when the purchase runs.
        IabHelper.sTestPurchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        open(true, true);
        // onlyAllowBuy leaves both voucher buttons disabled.
        assertFalse(button(R.id.buy_credit_recharge_voucher).isEnabled());
        assertFalse(button(R.id.buy_credit_generate_voucher).isEnabled());
        button(R.id.buy_credit_in_app_billing).performClick();
        // Picks the second entry of the product dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With deliverResult set, a verified purchase ends with the activity finishing with
        // RESULT_OK and a toast.
        idleUntil(() -> mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals("New Credits are added to your account", ShadowToast.getTextOfLatestToast());
        assertEquals("7.00", serverBalance(profile));
    }

    @Test
    public void unpaidOrUnverifiedPurchasesCreditNothing() throws Exception {
        UserProfile profile = signUp();
        open(false, false);
        // With no test purchase set, choosing entry 0 changes nothing and the balance stays USD
        // 5.0.
        button(R.id.buy_credit_in_app_billing).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USD 5.0", balance());

        // A purchase the app holds no key for is refused.
        IabHelper.sTestPurchase = new Purchase("{\"productId\":\"com.montyholding.lebanoncall_5usd\","
                + "\"purchaseToken\":\"token-2\"}", "c2lnbmF0dXJl");
        button(R.id.buy_credit_in_app_billing).performClick();
        // The error dialog appears, the screen stays open, and the server balance is unchanged.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("Error purchasing. Authenticity verification failed.", alert("Error"));
        assertFalse(mActivity.isFinishing());
        assertEquals("5.00", serverBalance(profile));
    }
}
