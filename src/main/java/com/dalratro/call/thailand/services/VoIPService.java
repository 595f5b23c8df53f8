package com.dalratro.call.thailand.services;

import android.content.Context;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.models.UserProfile;
import com.lorrolio.dev.enums.EAccountState;
import com.lorrolio.dev.enums.EPhoneState;
import com.lorrolio.dev.interfaces.IAccountStatusListener;
import com.lorrolio.dev.lib.VaxPreferences;
import com.lorrolio.dev.lib.VaxStatus;
import com.lorrolio.dev.lib.VaxVoIP;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one owner of the SIP engine (VaxVoIP) in the process. Every account and line event from
 * VaxStatus is passed on to each listener added with AddStateListener.
 */
public class VoIPService implements IAccountStatusListener {

    private static VoIPService sInstance;

    private final Context mContext;
    private final VaxVoIP mVaxVoIP;
    private final CopyOnWriteArrayList<IAccountStatusListener> mListeners = new CopyOnWriteArrayList<>();

    private VoIPService() {
        mContext = Spactron.getContext();
        mVaxVoIP = new VaxVoIP(mContext);
        // The phone slot of VaxStatus gets the account events as well as the line events; taking
        // the account slot too would deliver every account event twice.
        VaxStatus.getInstance().SetPhoneStatusListener(this);
    }

    public static synchronized VoIPService getInstance() {
        if (sInstance == null)
            sInstance = new VoIPService();
        return sInstance;
    }

    public void AddStateListener(IAccountStatusListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void RemoveStateListener(IAccountStatusListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void OnStatusAccount(EAccountState state, String status) {
        for (IAccountStatusListener listener : mListeners)
            listener.OnStatusAccount(state, status);
    }

    @Override
    public void OnStatusPhone(EPhoneState state, int lineNo, int statusCode, String status) {
        for (IAccountStatusListener listener : mListeners)
            listener.OnStatusPhone(state, lineNo, statusCode, status);
    }

    /**
     * Starts the engine with the profile's SIP account (the realm is the SIP domain) and registers
     * it; the result of the registration arrives as an account event.
     */
    public boolean Initialize() {
        UserProfile profile = UserProfile.getInstance();
        return mVaxVoIP.VaxInit(profile.userName, profile.displayName, profile.userName, profile.password,
                profile.sipRealm, mContext.getString(R.string.sip_proxy), true, VaxVoIP.TOTAL_LINE_COUNT);
    }

    public void UnInitialize() {
        mVaxVoIP.VaxUnInit();
    }

    public boolean ConnectWithoutTunnel() {
        return connect(false);
    }

    public boolean ConnectToTunnel() {
        return connect(true);
    }

    /**
     * Saves the tunnel choice, which VaxVoIP reads on VaxInit, and starts the engine again.
     */
    private boolean connect(boolean useTunnel) {
        new VaxPreferences(mContext).WriteTunnel(useTunnel, mContext.getString(R.string.tunnel_ip),
                mContext.getResources().getInteger(R.integer.tunnel_port));
        UnInitialize();
        return Initialize();
    }

    public boolean VaxIsOnline() {
        return mVaxVoIP.VaxIsOnline();
    }

    public int GetFreeLine() {
        return mVaxVoIP.GetFreeLine();
    }

    /**
     * Dials on the default input and output devices (-1).
     */
    public boolean Dial(int lineNo, String number) {
        return mVaxVoIP.DialCall(lineNo, number, -1, -1);
    }

    public boolean EndCall(int lineNo) {
        return mVaxVoIP.Disconnect(lineNo);
    }

    public boolean DigitDTMF(int lineNo, int digit) {
        return mVaxVoIP.DigitDTMF(lineNo, digit);
    }

    public boolean IsSpeakerOn() {
        return mVaxVoIP.IsSpeakerOn();
    }

    public void SetSpeakerState(boolean speakerOn) {
        mVaxVoIP.SetSpeakerState(speakerOn);
    }

    public boolean IsMuteMic() {
        return mVaxVoIP.IsMuteMic();
    }

    public void MuteMic(boolean mute) {
        mVaxVoIP.MuteMic(mute);
    }

    public boolean IsLineHold(int lineNo) {
        return mVaxVoIP.IsLineHold(lineNo);
    }

    public boolean HoldLine(int lineNo) {
        return mVaxVoIP.HoldLine(lineNo);
    }

    public boolean UnHoldLine(int lineNo) {
        return mVaxVoIP.UnHoldLine(lineNo);
    }

    public boolean IsLineBusy(int lineNo) {
        return mVaxVoIP.IsLineBusy(lineNo);
    }
}
