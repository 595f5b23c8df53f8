/*
 * Runs the in-call screen for an outgoing call to the number passed in the "phone_number" extra.
 * onCreate places the call through the shared VoIPService instance; if the service is offline, it
 * initializes the service and sets mRedial so OnStatusAccount dials once registration succeeds.
 * Account and phone-state callbacks are reposted through mHandler onto the main looper, where they
 * update the status text, start the chronometer on connect, fall back to the tunnel on failure and
 * finish the screen on call end. Meanwhile, a Volley request fills in the destination country,
 * flag and rate, and a contacts loader resolves the callee's name, phone type and photo. onDestroy
 * unregisters the listener, writes a recent-history row whose direction depends on mElapsedMillis,
 * and ends the line.
 */
package com.dalratro.call.thailand.ui.activities;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.interfaces.IContactsQuery;
import com.dalratro.call.thailand.models.CallDestination;
import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.services.VoIPService;
import com.dalratro.call.thailand.util.ImageLoader;
import com.dalratro.call.thailand.util.Notifier;
import com.dalratro.call.thailand.util.Utils;
import com.lorrolio.dev.enums.EAccountState;
import com.lorrolio.dev.enums.EPhoneState;
import com.lorrolio.dev.interfaces.IAccountStatusListener;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class AudioVideoCallActivity extends ActionBarActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, IAccountStatusListener {
    /**
     * Used both as the log tag and as the Volley request tag for the destination lookup.
     */
    private final String TAG = AudioVideoCallActivity.class.getCanonicalName();
    /**
     * Number to dial, read from the intent extra; a null or blank value makes onCreate show
     * wrong_phone_number and finish.
     */
    private String mPhoneNumber;
    private VoIPService mVoIPService;
    private ImageView mCalleePhoto;
    private ImageLoader mImageLoader;
    private ImageView mDTMFBtn;
    private ImageView mSpeakerBtn;
    private ImageView mMicBtn;
    private ImageView mHoldBtn;
    private View mDTMFView;
    private ImageView mTerminateCallBtn;
    private TextView mCalleeNameTv;
    private TextView mCalleeInfoTv;
    private TextView mCallStatusTv;
    private TextView mDTMFTv;
    private Chronometer mCallDurationCh;
    /**
     * Line index taken from GetFreeLine and stays 0 until a line is taken; OnStatusPhone ignores
     * events for any other line, and hold, end and DTMF all act on it.
     */
    private int mPhoneLine;
    /**
     * Set when the call could not be placed yet, either because the service was offline or because
     * registration failed; OnStatusAccount dials once on the next successful registration and
     * clears it.
     */
    private boolean mRedial;
    private Handler mHandler;
    /**
     * Allows a single tunnel fallback: it is set before dialing and cleared after the first
     * failure, so a later connect failure finishes the screen instead of retrying.
     */
    private boolean mAllowRetry;
    /**
     * Contact id from the lookup; it stays 0 if no contact matched and is stored with the
     * recent-history row.
     */
    private long mContact_ID;
    /**
     * Call duration in milliseconds, set only when an ended call had connected; saveInRecent
     * records Outgoing when it is above 0 and Missed otherwise.
     */
    private long mElapsedMillis;
    /**
     * Becomes true on OnConnected and guards the duration calculation, so a call that never
     * connected keeps mElapsedMillis at 0.
     */
    private boolean hasCallGotActive;
    private LinearLayout mDestinationContainer;
    private TextView mCallDestinationCountryTv;
    private ImageView mCallCountryFlagIm;
    private TextView mCallDestinationRateTv;
    private View mBottomContainerView;
    private View mStatusStrip;
    /**
     * Shared by all twelve keypad keys, each of which carries its character as a String tag; "*"
     * maps to code 10, "#" to 11 and a digit to its value, so tag "7" sends 7 on mPhoneLine.
     */
    private View.OnClickListener onDigit_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String digit = (String) v.getTag();
                // Echoes the key in the keypad display before the tone is sent.
                mDTMFTv.setText(mDTMFTv.getText() + digit);
                int dtmfCode;
                if (digit.equalsIgnoreCase("*"))
                    dtmfCode = 10;
                else if (digit.equalsIgnoreCase("#"))
                    dtmfCode = 11;
                else
                    dtmfCode = Integer.parseInt(digit);

                mVoIPService.DigitDTMF(mPhoneLine, dtmfCode);

            } catch (NumberFormatException | ClassCastException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Makes the payment-required dialog appear at most once per screen, however many failure
     * events carry status 402.
     */
    boolean payment = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video);

        mPhoneNumber = getIntent().getStringExtra("phone_number");

        // Notifier is told about each lifecycle step of this screen (create, resume, pause,
        // destroy), and every dialog shown here goes through it.
        Notifier.getInstance().onCreate(this);


        // The keypad is inflated from its ViewStub up front so setDTMFKeysFunction can wire its
        // keys; showDTMFDialer later toggles it.
        mDTMFView = ((ViewStub) findViewById(R.id.in_call_dtmf_view)).inflate();

        mStatusStrip = findViewById(R.id.in_call_status_strip);

        mCalleePhoto = (ImageView) findViewById(R.id.in_call_callee_photo);
        mCallDurationCh = (Chronometer) findViewById(R.id.in_call_duration_chronometer);
        // The chronometer is not started here; its base is reset on OnConnected, so the displayed
        // time counts from the connect.
        mCallDurationCh.setBase(SystemClock.elapsedRealtime());

        mCallStatusTv = (TextView) findViewById(R.id.in_call_status_tv);

        mCalleeNameTv = (TextView) findViewById(R.id.in_call_callee_name_tv);
        mCalleeInfoTv = (TextView) findViewById(R.id.in_call_callee_info_tv);

        mDestinationContainer = (LinearLayout) findViewById(R.id.in_call_destination_container);
        mCallDestinationCountryTv = (TextView) findViewById(R.id.in_call_destination);
        mCallCountryFlagIm = (ImageView) findViewById(R.id.in_call_flag_icon);
        mCallDestinationRateTv = (TextView) findViewById(R.id.in_call_rate);


        mBottomContainerView = findViewById(R.id.in_call_bottom_container);
        mDTMFBtn = (ImageView) findViewById(R.id.in_call_dtmf_btn);
        mSpeakerBtn = (ImageView) findViewById(R.id.in_call_speaker_btn);
        mMicBtn = (ImageView) findViewById(R.id.in_call_mic_btn);
        mHoldBtn = (ImageView) findViewById(R.id.in_call_hold_btn);
        mTerminateCallBtn = (ImageView) findViewById(R.id.in_call_terminate_btn);

        mDTMFBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mMicBtn.setOnClickListener(this);
        mHoldBtn.setOnClickListener(this);
        mTerminateCallBtn.setOnClickListener(this);

        mVoIPService = VoIPService.getInstance();
        // Registers for account and phone callbacks before any dial, so registration and line
        // events from this attempt reach OnStatusAccount and OnStatusPhone.
        mVoIPService.AddStateListener(this);
        //create handler to work with outside thread
        mHandler = new Handler(Looper.getMainLooper());

        // The destination lookup and the contact lookup both run asynchronously while the call is
        // being placed.
        fetchCurrentCallDestination();
        setDTMFKeysFunction();
        // The callbacks are onCreateLoader and onLoadFinished below, and IContactsQuery.QUERY_ID
        // is the only id they act on.
        getSupportLoaderManager().initLoader(IContactsQuery.QUERY_ID, null, this);


        // The photo view is not measured yet during onCreate, so getCalleePhotoHeight most
        // likely returns 0 here.
        mImageLoader = new ImageLoader(this, getCalleePhotoHeight()) {
            // Runs for each loadImage request; data is the photo URI string handed over by
            // onLoadFinished.
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };

        // A null or whitespace-only number skips dialing; the wrong_phone_number dialog finishes
        // the screen when it is dismissed.
        if (mPhoneNumber != null && !StringUtils.isEmpty(mPhoneNumber.trim())) {
            // Without a network nothing is dialed, and dismissing the dialog finishes the screen.
            if (!Utils.isNetworkConnected()) {
                Notifier.getInstance().notify("Network", getResources().getString(R.string.requires_internet), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AudioVideoCallActivity.this.finish();
                    }
                });
            } else {
                mAllowRetry = true;

                // There are three outcomes: online and Dial succeeds; online but Dial fails, so
                // the tunnel is tried and its failure alerts and finishes; or offline, so the
                // service is initialized and the dial is deferred through mRedial.
                if (mVoIPService.VaxIsOnline()) {
                    mPhoneLine = mVoIPService.GetFreeLine();

                    if (!mVoIPService.Dial(mPhoneLine, mPhoneNumber)) {
                        if (!mVoIPService.ConnectToTunnel())
                            alertAndFinish(R.string.failed_to_connect);
                        else
                            mCallStatusTv.setText("Dialing using tunnel");
                    }
                } else {
                    // The dial is deferred to the OnSuccessToRegister case of OnStatusAccount
                    // through mRedial.
                    if (!mVoIPService.Initialize())
                        alertAndFinish(R.string.failed_to_connect);
                    else
                        mRedial = true;
                }
            }
        } else
            alertAndFinish(R.string.wrong_phone_number);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notifier.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the slide transition when another screen covers or replaces this one.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        Notifier.getInstance().onPause(this);
    }

    /**
     * Requests the rate and country for the normalized number through the fetch_call_destination
     * URL template and fills the destination strip. The strip stays hidden unless a flag path
     * reaches animateDestinationContainer, and errors are ignored, so a failed request leaves it
     * hidden.
     */
    private void fetchCurrentCallDestination() {
        String url = getResources().getString(R.string.fetch_call_destination, Utils.getValidPhoneNumber(mPhoneNumber));
        Spactron.getInstance().addToRequestQueue(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A null result leaves the destination strip hidden.
                final CallDestination callDestination = CallDestination.NewInstance(response);
                if (callDestination != null) {
                    // Looks up a drawable named by the ISO flag string; a result of 0 means no
                    // such drawable, which sends it to the country-name fallback.
                    int resId = getResources().getIdentifier(callDestination.getIsoFlag(), "drawable", getPackageName());

                    mCallDestinationCountryTv.setText(callDestination.getCountryName());
                    // Rates above 0.99 show in dollars, positive rates up to 0.99 in cents, and
                    // zero or less as Free: 1.5 gives "1.50 $ / min", 0.035 gives "3.50 ¢ / min",
                    // and 0.99 gives "99.00 ¢ / min".
                    mCallDestinationRateTv.setText(callDestination.getVoiceRate() > 0.99 ? String.format("%.2f $ / min", callDestination.getVoiceRate()) :
                            callDestination.getVoiceRate() > 0 ? String.format("%.2f ¢ / min", callDestination.getVoiceRate() * 100) : "Free");

                    if (resId > 0) {
                        mCallCountryFlagIm.setImageResource(resId);
                        animateDestinationContainer();
                    } else
                        setFlagForUnknownIsoCode(callDestination);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }), TAG);
    }

    /**
     * Fallback used when the ISO code names no drawable: it asks CountryListFactory for its
     * country map and matches by country name. On message 0 the strip is shown whether or not a
     * flag was found, so it can appear without a flag.
     */
    private void setFlagForUnknownIsoCode(final CallDestination callDestination) {
        CountryListFactory.getInstance().initialize(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Message 0 carries the country map, keyed by country name, in obj.
                        HashMap<String, Country> countryHashMap = (HashMap<String, Country>) msg.obj;
                        if (countryHashMap.containsKey(callDestination.getCountryName())) {
                            int resId = countryHashMap.get(callDestination.getCountryName()).getFlagResId();

                            if (resId > 0)
                                mCallCountryFlagIm.setImageResource(resId);
                        }
                        animateDestinationContainer();

                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        }, false, false);
    }

    /**
     * Slides the destination strip in from the bottom and makes it visible once a flag outcome is
     * known.
     */
    private void animateDestinationContainer() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        mDestinationContainer.startAnimation(animation);
        mDestinationContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so later status callbacks no longer reach this screen, then logs the
        // call and releases the line.
        mVoIPService.RemoveStateListener(this);
        // Each destroyed screen with a non-blank number writes one history row, including attempts
        // that never connected, which are recorded as Missed.
        saveInRecent();
        Notifier.getInstance().onBackPressed();
        Notifier.getInstance().onDestroy();
        // EndCall on mPhoneLine runs here even if the call has already ended.
        if (mVoIPService != null)
            mVoIPService.EndCall(mPhoneLine);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(0, R.anim.slide_out_bottom);
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        // Toggle buttons are tinted limb_green when on and transparent when off.
        int active = getResources().getColor(R.color.limb_green);
        int inActive = getResources().getColor(R.color.transparent);
        Animation anim;

        switch (v.getId()) {
            case R.id.in_call_dtmf_btn:
                showDTMFDialer(active, inActive);
                break;
            case R.id.in_call_speaker_btn:
                // Each toggle reads the current state from the service and applies the opposite,
                // so the tint follows the service rather than a local flag.
                boolean isSpkOn = mVoIPService.IsSpeakerOn();

                mVoIPService.SetSpeakerState(isSpkOn ? false : true);
                mSpeakerBtn.setColorFilter(isSpkOn ? inActive : active);
                break;
            case R.id.in_call_mic_btn:
                boolean isMicMuted = mVoIPService.IsMuteMic();

                mVoIPService.MuteMic(isMicMuted ? false : true);
                mMicBtn.setColorFilter(isMicMuted ? inActive : active);
                break;
            case R.id.in_call_hold_btn:
                // Hold state is also read from the service for the current line before it is
                // flipped.
                boolean isHeld = mVoIPService.IsLineHold(mPhoneLine);

                if (!isHeld) {
                    mVoIPService.HoldLine(mPhoneLine);
                    mHoldBtn.setColorFilter(active);
                } else {
                    mVoIPService.UnHoldLine(mPhoneLine);
                    mHoldBtn.setColorFilter(inActive);
                }

                break;
            case R.id.in_call_terminate_btn:
                // The line is ended only after the press animation finishes, inside
                // onAnimationEnd.
                anim = AnimationUtils.loadAnimation(this, R.anim.scale_inward);
                mTerminateCallBtn.startAnimation(anim);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {


                        // An idle line just closes the screen. For a busy line, EndCall is tried,
                        // and if it fails the service is uninitialized and the screen closes. If
                        // EndCall succeeds, the screen stays open until OnEndCall or
                        // OnDisconnectCall finishes it through OnStatusPhone.
                        if (!mVoIPService.IsLineBusy(mPhoneLine))
                            finish();
                        else if (!mVoIPService.EndCall(mPhoneLine)) {
                            mVoIPService.UnInitialize();
                            finish();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the keypad with a slide animation and clears the typed digits on every toggle. It
     * also retints the keypad button and restyles the bottom bar: a shown keypad gets a white
     * background and a 5dp bottom margin under the end-call button, a hidden one gets transparent
     * and 30dp.
     */
    private void showDTMFDialer(int active, int inActive) {
        Animation animation;

        // The animation is chosen from the visibility before the toggle.
        if (mDTMFView.getVisibility() == View.VISIBLE)
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        else
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

        mDTMFView.startAnimation(animation);
        mDTMFView.setVisibility(mDTMFView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        mDTMFTv.setText("");
        // Visibility here is already the value after the toggle.
        mDTMFBtn.setColorFilter(mDTMFView.getVisibility() == View.VISIBLE ? active : inActive);


        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTerminateCallBtn.getLayoutParams();
        if (params != null) {
            // Margins are converted from dp to pixels with the display density, so on a 2.0
            // density screen 30dp becomes 60px and 5dp becomes 10px.
            float keypadHiddenMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            float keypadShownMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

            int margin = (int) (mDTMFView.getVisibility() == View.VISIBLE ? keypadShownMargin : keypadHiddenMargin);
            int colorRes = mDTMFView.getVisibility() == View.VISIBLE ? R.color.white : R.color.transparent;


            params.setMargins(0, 0, 0, margin);
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
            mBottomContainerView.startAnimation(animation);
            mBottomContainerView.setBackgroundColor(getResources().getColor(colorRes));
            // Setting the params back is what makes the new margin take effect in the next layout.
            mTerminateCallBtn.setLayoutParams(params);
        }
    }

    private int getCalleePhotoHeight() {
        return mCalleePhoto.getMeasuredHeight();
    }

    /**
     * Decodes a contact photo scaled to imageSize by imageSize. On Honeycomb and later, photoData
     * is a full thumbnail URI; before that, it is appended to the contacts URI and that contact's
     * photo directory is opened. A missing photo falls back to the body_l drawable.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {

        Bitmap bitmap = null;
        AssetFileDescriptor afd = null;
        try {
            Uri thumbUri;
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
                thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }

            // openAssetFileDescriptor throws FileNotFoundException when there is no photo, which
            // the catch below turns into the placeholder.
            afd = getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            final FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                bitmap = ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_l);
            }
        }
        catch (FileNotFoundException e) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_l);
        } finally {
            // The descriptor is closed on every path, and a close failure is ignored because the
            // bitmap is already decoded.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Must run after the keypad stub is inflated in onCreate. It also assigns mDTMFTv, which
     * onDigit_Click and showDTMFDialer write to.
     */
    private void setDTMFKeysFunction() {
        mDTMFTv = (TextView) mDTMFView.findViewById(R.id.in_call_dtmf_tv);

        mDTMFView.findViewById(R.id.key_pad_0).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_1).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_2).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_3).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_4).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_5).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_6).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_7).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_8).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_9).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_star).setOnClickListener(onDigit_Click);
        mDTMFView.findViewById(R.id.key_pad_hash).setOnClickListener(onDigit_Click);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // Only loader ID IContactsQuery.QUERY_ID with a non-null number builds a phone lookup. Any
        // other case returns null.
        if (id == IContactsQuery.QUERY_ID && mPhoneNumber != null) {
            // PhoneLookup's filter URI matches the number against contact phone numbers; the
            // number is URL-encoded so characters such as + and # survive in the path.
            Uri baseUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mPhoneNumber));

            loader = new CursorLoader(this, baseUri,
                    IContactsQuery.PROJECTION_LOOKUP,
                    null,
                    null,
                    "");
        } else {
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no cursor, an unexpected loader or no matching contact, the screen shows the raw
        // number and the type description for -1.
        if (cursor == null || loader.getId() != IContactsQuery.QUERY_ID || !cursor.moveToFirst()) {
            mCalleeNameTv.setText(mPhoneNumber);
            mCalleeInfoTv.setText(Utils.getDescriptionPhoneType(-1));
            return;
        }

        // Column indexes follow IContactsQuery.PROJECTION_LOOKUP; PHOTO_THUMBNAIL_DATA is its
        // photo URI column.
        mContact_ID = cursor.getLong(IContactsQuery.ID);
        String photoUri = cursor.getString(IContactsQuery.PHOTO_THUMBNAIL_DATA);
        String displayName = cursor.getString(IContactsQuery.DISPLAY_NAME);
        int type = cursor.getInt(IContactsQuery.TYPE);

        mCalleeNameTv.setText(displayName);
        mCalleeInfoTv.setText(Utils.getDescriptionPhoneType(type));


        // When the contact has no thumbnail URI, photo loading is skipped and the layout's default
        // image stays.
        if (!Utils.isNullOrEmpty(photoUri)) {
            mImageLoader.loadImage(photoUri, mCalleePhoto);
        }
        // The loader owns the cursor and closes it; it delivers the same cursor again when the
        // screen is recreated.

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Direction is derived from duration alone: a call that connected and lasted, say, 42000 ms is
     * saved as Outgoing with that duration, and anything else as Missed with 0.
     */
    private void saveInRecent() {
        if (mPhoneNumber != null && mPhoneNumber.trim().length() > 0) {
            int direction = mElapsedMillis > 0 ? RecentHistoryTable.ECallDirection.Outgoing.getValue() : RecentHistoryTable.ECallDirection.Missed.getValue();
            RecentHistoryTable recentLog = RecentHistoryTable.createRecentHistory(mContact_ID, mPhoneNumber, mElapsedMillis, direction);

            recentLog.save();
        }
    }

    /**
     * Handles registration outcomes. Success dials the deferred call once. Any failure marks the
     * call for redial and, on the first failure only, tries the tunnel, alerting and finishing if
     * that also fails.
     */
    @Override
    public void OnStatusAccount(final EAccountState state, String status) {
        // Posted to the main looper because the work touches views and dialogs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case OnSuccessToRegister:
                        if (mRedial) {
                            mPhoneLine = mVoIPService.GetFreeLine();
                            mVoIPService.Dial(mPhoneLine, mPhoneNumber);
                            mRedial = false;
                        }

                        break;
                    case OnFailToRegister:
                    case OnFailToReRegister:
                    case OnFailToUnRegister:
                        mRedial = true;

                        if (mAllowRetry)
                            mCallStatusTv.setText("... Connecting");

                        // Short-circuit evaluation means ConnectToTunnel is called only while
                        // mAllowRetry is still true.
                        if (mAllowRetry && !mVoIPService.ConnectToTunnel())
                            alertAndFinish(R.string.failed_to_connect);

                        mAllowRetry = false;
                        break;
                }
            }
        });
    }

    @Override
    public void OnStatusPhone(final EPhoneState state, final int lineNo, final int statusCode, final String lineStatus) {
        if (lineNo == mPhoneLine) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallStatusTv.setText(lineStatus);

                    switch (state) {
                        case OnConnected:
                            hasCallGotActive = true;
                            // The base is reset so the timer and mElapsedMillis measure from the
                            // connect rather than from screen creation.
                            mCallDurationCh.setBase(SystemClock.elapsedRealtime());
                            mCallDurationCh.start();

                            mCallStatusTv.setVisibility(View.GONE);
                            mCallDurationCh.setVisibility(View.VISIBLE);

                            break;
                        case OnFailureResponse:
                        case OnDisconnectCall:
                        case OnEndCall:
                            // Payment-required and not-found responses show a dialog; anything else ends the call
                            switch (statusCode) {
                                // A 402 shows the payment dialog once and a 404 shows the
                                // not-found dialog; neither finishes the screen.
                                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                                    if (!payment) {
                                        payment = true;
                                        Notifier.getInstance().showPaymentRequired();
                                    }
                                    break;
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    Notifier.getInstance().showNotFoundError();
                                    break;
                                default:
                                    mCallDurationCh.stop();
                                    if (hasCallGotActive) {
                                        // Duration is now minus the base set at connect, so base
                                        // 100000 and now 142000 give 42000 ms.
                                        mElapsedMillis = SystemClock.elapsedRealtime() - mCallDurationCh.getBase();
                                    }
                                    finish();
                                    break;
                            }
                            break;
                        // The first connect failure tries the tunnel, alerting and finishing if
                        // that fails; later failures finish directly.
                        case OnFailToConnect:
                            if (mAllowRetry)
                                mCallStatusTv.setText("... Connecting");

                            if (mAllowRetry && !mVoIPService.ConnectToTunnel())
                                alertAndFinish(R.string.failed_to_connect);
                            else if (!mAllowRetry)
                                finish();

                            mAllowRetry = false;
                            break;
                    }
                }
            });


        }
    }


    /**
     * Shows an Error dialog with the given string and finishes the screen when it is dismissed;
     * onDestroy then logs the attempt and ends the line.
     */
    private void alertAndFinish(int resId) {
        String s = getResources().getString(resId);
        Notifier.getInstance().notify("Error", s, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

    }
}
