/*
 * Keeps the single user profile: on first access it is restored from JSON in private shared
 * preferences, and the save methods write it back, either after parsing a '#'-separated account
 * string from the server or unchanged. Only fields marked with Expose are read or written, and
 * saves write nulls, so cleared fields are stored as nulls.
 */
package com.dalratro.call.thailand.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.interfaces.IConstants;

public class UserProfile {

    private static UserProfile sInstance;
    private Gson mGson;

    @Expose
    public SIPIdentity phoneNumberIdentity;
    @Expose
    public String emailAddress;
    @Expose
    public String fbUserEmail;
    @Expose
    public String fbUserId;
    @Expose
    public boolean hasEmail;
    @Expose
    public boolean isRegistered;
    @Expose
    public boolean isDeviceAccount;
    @Expose
    public boolean hasConfirmedEmail;
    @Expose
    public String userName;
    @Expose
    public String password;
    @Expose
    public String sipRealm;
    @Expose
    public String deviceName;
    @Expose
    public String balance;
    @Expose
    public String XMPPUserName;
    @Expose
    public String XMPPPassword;

    @Expose
    public String displayName;

    @Expose
    public String appKey;

    @Expose
    public String originatingCountryIso;

    @Expose
    public String originatingCountryName;

    @Expose
    public String originatingCountryCode;

    private Context mContext;

    public Context getContext() {
        return mContext.getApplicationContext();
    }

    /**
     * Sets a placeholder phone identity; Gson also uses this constructor when restoring, so the
     * placeholder remains when the stored JSON has no identity.
     */
    private UserProfile() {
        this.phoneNumberIdentity = new SIPIdentity();
        this.phoneNumberIdentity.isPhoneNumberNew = false;
        this.phoneNumberIdentity.isPrivate = true;
        this.phoneNumberIdentity.phoneNumber = "0000";
        this.phoneNumberIdentity.lastChangeTime = 0;
    }

    public static synchronized UserProfile getInstance() {
        if (sInstance == null) {
            // Context and the null-writing Gson are set after restoring because they carry no
            // Expose mark and Gson leaves them unset.
            sInstance = createInstance(Spactron.getContext());
            sInstance.mContext = Spactron.getContext();
            sInstance.mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
        }
        return sInstance;
    }

    /**
     * Parts 0 to 2 are user name, password and realm; the other five are read only when eight or
     * more parts exist, so "u#p#r#dev#5.00#TH#Thailand#66" fills all. It writes into the shared
     * instance, not this.
     */
    private UserProfile buildUserProfile(String[] splits) {

        sInstance.userName = splits[0];
        sInstance.password = splits[1];
        sInstance.sipRealm = splits[2];

        if (splits.length > 7) {
            sInstance.deviceName = splits[3];
            sInstance.balance = splits[4];
            sInstance.originatingCountryIso = splits[5];
            sInstance.originatingCountryName = splits[6];
            sInstance.originatingCountryCode = splits[7];
        }

        return sInstance;
    }

    private static UserProfile createInstance(Context context) {
        sInstance = new UserProfile();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SharedPreferences sharedPreferences = context.getSharedPreferences(IConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String profileString = sharedPreferences.getString(IConstants.PROFILE, "");
        // An empty string means nothing stored, leaving the default profile; a parse failure is
        // swallowed, so the default created above is kept.
        if (!profileString.isEmpty()) {
            try {
                sInstance = gson.fromJson(profileString, UserProfile.class);
            } catch (JsonSyntaxException e) {
            }
            // A saved identity can be null because saves write nulls, so a blank identity replaces
            // it.
            if (sInstance.phoneNumberIdentity == null) {
                sInstance.phoneNumberIdentity = new SIPIdentity();
            }
        }

        return sInstance;
    }

    public void saveProfile(String sipInfo) throws IllegalArgumentException {
        String[] vars = sipInfo.split("#");
        // Throws before changing anything when fewer than three parts exist or any of the first
        // three is empty.
        if (vars.length < 3 || vars[0].isEmpty() || vars[1].isEmpty() || vars[2].isEmpty()) {
            throw new IllegalArgumentException("No enough parameter returned from server to setup a new account.");
        }
        sInstance.buildUserProfile(vars);
        // Marked registered only after a valid parse; apply writes to disk asynchronously.
        sInstance.isRegistered = true;
        String profileJson = sInstance.mGson.toJson(sInstance);

        SharedPreferences.Editor editor = getContext().getSharedPreferences(IConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(IConstants.PROFILE, profileJson);
        editor.apply();
    }

    public void saveProfile() {
        // Saves the fields as they stand, after callers edit the public fields directly.
        String profileJson = sInstance.mGson.toJson(sInstance);
        SharedPreferences.Editor editor = getContext().getSharedPreferences(IConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(IConstants.PROFILE, profileJson);
        editor.apply();
    }

    public static class SIPIdentity {
        @Expose
        public String phoneNumber;
        @Expose
        public boolean isPhoneNumberNew;
        @Expose
        public boolean isPrivate;
        @Expose
        public long lastChangeTime;
        @Expose
        public boolean isConfirmed;

    }
}
