/*
 * Wraps a VoIP engine object, m_objVaxThread, behind one facade that an Android app calls.
 * Outgoing commands such as dialing, holding, muting and codec selection are passed straight to
 * that engine; VaxInit, DialCall, Connect and AcceptCall first reload network, tunnel or codec
 * settings from VaxPreferences. The On... methods receive engine events and fan each one out, in a
 * fixed order, to the VaxStatus instance, the incoming-ring helper, the dial-tone helper and an
 * optional listener. The expected life cycle is: construct (which starts the engine), VaxInit,
 * then call control, then VaxUnInit. The Android Context is held in a static field, so all
 * instances share it.
 */
package com.lorrolio.dev.lib;

import android.content.Context;

import com.lorrolio.dev.interfaces.IIncomingCallListener;

/**
 * The engine object receives this facade at construction, so event methods on this class can be
 * reached from it.
 */
public class VaxVoIP 
{
    /**
     * Obtained through VaxStatus.getInstance() rather than constructed. Most event callbacks below
     * end up here.
     */
    VaxStatus m_objVaxStatus;
    /**
     * Assigned only by the Context constructor. OnEndCall, OnConnected, OnProvisionalResponse and
     * OnFailureResponse dereference it.
     */
    DialCallTone m_objDialCallTone;

    /**
     * Every command method in this class delegates to this object; it is created and started in
     * the constructors.
     */
    VaxThread m_objVaxThread;

    /**
     * Initialised at field declaration, so it exists whichever constructor runs. RejectCall,
     * IgnoreCall and the incoming-call events all use it.
     */
    IncomingCallRing m_objIncomingCallRing = new IncomingCallRing();
    /**
     * May be null; each event method checks for null before forwarding to it.
     */
    IIncomingCallListener mIncomingCallListener;

    /**
     * Public count of lines; the methods in this class do not read it, and callers pass line
     * numbers and nTotalLines themselves.
     */
    public static final int TOTAL_LINE_COUNT = 5;

    /**
     * Codec numbers 0 to 4, passed as nCodecNo to the engine by ApplyVoiceCodec, one call per
     * codec.
     */
    public static final int G711U_CodecNo = 0;
    public static final int G711A_CodecNo = 1;
    public static final int GSM_CodecNo = 2;
    public static final int iLBC_CodecNo = 3;
    public static final int Opus_CodecNo = 4;

    /**
     * Static, so a second instance built with another Context replaces it for all instances. Every
     * ApplyXxx method builds its VaxPreferences from it.
     */
    private static Context m_Context;
    
    //-----------------------------------------
    //Constructor
    //-----------------------------------------
    private VaxVoIP()
    {
        // This constructor takes no Context, so it leaves m_Context as it was and does not create
        // m_objDialCallTone.
        m_objVaxStatus = VaxStatus.getInstance();
        m_objVaxThread = new VaxThread(this);

        m_objVaxThread.Start();
    }
    
    /**
     * Creates a new VaxVoIP object and starts its worker thread.
     */
    public VaxVoIP(Context context)
    {
        // Stored before anything else so that later preference reads in VaxInit and the dial
        // methods have a Context.
        m_Context = context;

        m_objVaxStatus = VaxStatus.getInstance();
        m_objVaxThread = new VaxThread(this);
        // Only this constructor builds the dial-tone helper from the supplied Context.
        m_objDialCallTone = new DialCallTone(context);
        
        // The engine is started last, after every field it might reach through this object has
        // been assigned.
        m_objVaxThread.Start();
    }
        
    //-------------------------------------------------
    //Destructor Explicitly called
    //-------------------------------------------------
    public void VaxUnInit()
    {
        // Pairs with the constructor's Start; nothing here clears the facade's own fields or the
        // static Context.
        m_objVaxThread.VaxUnInit();
    }

    //------------------------------------------------------
    //apply voice codec settings from the preferences
    //------------------------------------------------------
    private void ApplyVoiceCodec()
    {
        // A new preferences object is built on every call, so a codec change saved since the last
        // call takes effect at the next dial, connect or accept.
        VaxPreferences objPref = new VaxPreferences(m_Context);
        objPref.ReadVoiceCodec();

        // Each codec is enabled or disabled separately by its own flag. For example, flags G711u
        // true, G711a true, GSM false, iLBC false and Opus true give calls for codec numbers 0 to
        // 4 with values true, true, false, false and true.
        SetVoiceCodec(objPref.m_bCodecG711u, G711U_CodecNo);
        SetVoiceCodec(objPref.m_bCodecG711a, G711A_CodecNo);
        SetVoiceCodec(objPref.m_bCodecGSM,   GSM_CodecNo);
        SetVoiceCodec(objPref.m_bCodeciLBC,  iLBC_CodecNo);
        SetVoiceCodec(objPref.m_bCodecOpus,  Opus_CodecNo);
    }
    //---------------------------------------------------------------------
    //apply network and port settings from the preferences
    //---------------------------------------------------------------------
    private void ApplyNetworkSetting()
    {
        VaxPreferences objPref = new VaxPreferences(m_Context);

        // Only the network section is read here; the port fields are used straight after.
        objPref.ReadNetwork();

        int nPortSIP = objPref.m_nPortSIP;
        int nPortRTP = objPref.m_nPortRTP;

        // Both ports are pushed to the engine before VaxInit runs, because VaxInit calls this
        // method first.
        SetLocalPortSIP(nPortSIP);
        SetLocalPortRTP(nPortRTP);
    }
    //---------------------------------------------------------------------
    //apply tunnel related settings from the preferences
    //---------------------------------------------------------------------
    private void ApplyTunnelSetting()
    {
        VaxPreferences objPref = new VaxPreferences(m_Context);

        // The tunnel IP, port and enable flag are read together and handed to CryptCOMM in one
        // call; the boolean that CryptCOMM returns is discarded.
        objPref.ReadTunnel();
        
        String sTunelIP   = objPref.m_sTunnelIP;
        int    nTunelPort = objPref.m_nTunnelPort;
        boolean bTunelEnable = objPref.m_bTunnelEnable;
        
        //enable/disable tunneling
        CryptCOMM(bTunelEnable, sTunelIP, nTunelPort);
    }

   //---------------------------------------------------------------------------------------------------
   //Purpose : before VaxInit, we have to be certain about the currently available local network config
   //          so call "apply network and port settings" whenever caller calls VaxInit & Register
   //---------------------------------------------------------------------------------------------------
    public boolean VaxInit(String sUserName,
                       String sDisplayName,
                       String sAuthLogin,
                       String sAuthPass,
                       String sDomian,
                       String sSIPProxy,
                       boolean bRegister,
                       int nTotalLines)
    {
        // This starting value is always overwritten by the engine's result below.
        boolean bReturn = true;

        //read network configuration from preferences
        ApplyNetworkSetting();

        // Network ports are applied before this call. Tunnel and codec settings are applied only
        // after it returns true, so a failed init leaves them unapplied and returns false to the
        // caller.
        bReturn = m_objVaxThread.VaxInit(sUserName,
                                     sDisplayName,
                                     sAuthLogin,
                                     sAuthPass,
                                     sDomian,
                                     sSIPProxy,
                                     bRegister,
                                     nTotalLines);

        //VaxInit successful
        if(bReturn == true)
        {
            //read tunnel configuration from preferences
            ApplyTunnelSetting();

            //read voice codec configuration from preferences
            ApplyVoiceCodec();
        }

        // The result is the engine's VaxInit result; the apply steps return nothing that could
        // change it.
        return bReturn;
    }

    //--------------------------------------------------------------------------------
    // Entry Point for outgoing call
    //--------------------------------------------------------------------------------
    public boolean DialCall(int nLineNo,
                            String sDialNo,
                            int InputDeviceID,
                            int OutputDeviceID)
    {
        //read voice codec configuration from preferences
        ApplyVoiceCodec();
        // Codecs are refreshed from preferences before each outgoing call; the return value is the
        // engine's result, unchanged.
        return m_objVaxThread.DialCall(nLineNo,
                                      sDialNo,
                                      InputDeviceID,
                                      OutputDeviceID);
    }
    //--------------------------------------------------------------------------------
    // Entry point for connecting a line to the given URI
    //--------------------------------------------------------------------------------
    public boolean Connect(int nLineNo,
                            String sToURI,
                            int InputDeviceID,
                            int OutputDeviceID)
    {
        //read voice codec configuration from preferences
        ApplyVoiceCodec();
        
        // Like DialCall but takes a full URI instead of a dial number; the codec refresh happens
        // first for the same reason.
        return m_objVaxThread.Connect(nLineNo,
                                      sToURI,
                                      InputDeviceID,
                                      OutputDeviceID);
    }

    //--------------------------------------------------------------------------------
    // Entry point for Disconnect a line
    //--------------------------------------------------------------------------------
    public boolean Disconnect(int nLineNo)
    {
        // No preferences are touched and no ring or tone helper is notified here; any later
        // cleanup comes through engine events.
        return m_objVaxThread.Disconnect(nLineNo);

    }

    //--------------------------------------------------------------------------------
    // Entry Point for Accept an Incoming call
    //--------------------------------------------------------------------------------
    public boolean AcceptCall(int nLineNo,
                              String sCallId,
                              int InputDeviceID,
                              int OutputDeviceID)
    {
        //read voice codec configuration from preferences
        ApplyVoiceCodec();

        // Codecs are refreshed before accepting. The ring helper is not told here; ringing stops
        // through the OnConnected and OnIncomingCallRingingStop events.
        return m_objVaxThread.AcceptCall(nLineNo,
                                            sCallId,
                                            InputDeviceID,
                                            OutputDeviceID);
    }
    //-----------------------------------------------------------
    // Entry Point for Reject an Incoming call
    //-----------------------------------------------------------
    public boolean RejectCall(String sCallId)
    {
        // The local ring is stopped before the engine is asked to reject, so the ring stops even
        // if the engine call returns false.
        m_objIncomingCallRing.RejectCall();
        return m_objVaxThread.RejectCall(sCallId);
    }
    //------------------------------------------------------------------------------------------
    // Entry point to JOIN two line together
    //------------------------------------------------------------------------------------------
    public boolean JoinTwoLine(int nLineNoA, int nLineNoB)
    {
        // Both line numbers are passed through unchecked; validation, if any, is left to the
        // engine.
        return m_objVaxThread.JoinTwoLine(nLineNoA, nLineNoB);
    }
    //-------------------------------------------------------------------------------------------
    // Entry Point for Transfer a Call to a user name
    //-------------------------------------------------------------------------------------------
    public boolean TransferCallEx(int nLineNo, String sToUserName)
    {
        // Target is a user name, unlike TransferCall, which takes a URI. The outcome arrives later
        // through OnCallTransferAccepted or OnFailToTransfer.
        return m_objVaxThread.TransferCallEx(nLineNo, sToUserName);
    }
    //----------------------------------------------------------------------------
    // Entry Point for Transfer a call to a URI
    //----------------------------------------------------------------------------
    public boolean TransferCall(int nLineNo, String sToURI)
    {
        // Passes the URI unchanged; results are reported through the same transfer callbacks as
        // TransferCallEx.
        return m_objVaxThread.TransferCall(nLineNo, sToURI);
    }
    //----------------------------------------------------------------------------
    // Entry Point for Hold a Line
    //----------------------------------------------------------------------------
    public boolean HoldLine(int nLineNo)
    {
        // Returns the engine's immediate answer; the final hold result arrives through
        // OnSuccessToHold or OnFailToHold.
        return m_objVaxThread.HoldLine(nLineNo);
    }
    //----------------------------------------------------------------------------
    // Entry Point for UnHold a Line
    //----------------------------------------------------------------------------
    public boolean UnHoldLine(int nLineNo)
    {
        // The final unhold result arrives through OnSuccessToUnHold or OnFailToUnHold.
        return m_objVaxThread.UnHoldLine(nLineNo);
    }
    
    //----------------------------------------------------------------------------
    //Is the stated line is connected
    //----------------------------------------------------------------------------
    public boolean IsLineConnected(int nLineNo)
    {
        // This and the IsLineXxx queries below read line state from the engine and keep no copy in
        // this class.
        return m_objVaxThread.IsLineConnected(nLineNo);
    }
    
    //----------------------------------------------------------------------------
    //Is the stated line is open
    //----------------------------------------------------------------------------
    public boolean IsLineOpen(int nLineNo)
    {
        return m_objVaxThread.IsLineOpen(nLineNo);
    }
    
    //----------------------------------------------------------------------------    
    //Is the stated line is busy
    //----------------------------------------------------------------------------
    public boolean IsLineBusy(int nLineNo)
    {
        return m_objVaxThread.IsLineBusy(nLineNo);

    }
    //--------------------------------------------------------------------------------
    // Is the stated line is on HOLD
    //--------------------------------------------------------------------------------
    public boolean IsLineHold(int nLineNo)
    {
        return m_objVaxThread.IsLineHold(nLineNo);
    }    
    //------------------------------------------------------------------------------------------
    // Open the given line
    //------------------------------------------------------------------------------------------
    public boolean OpenLine(int nLineNo,
            boolean bBindToRTPRxIP,
            String sRTPRxIP,
            int nRTPRxPort)
    {
        // Passes the RTP receive address and port for the line straight to the engine.
        return m_objVaxThread.OpenLine(nLineNo, bBindToRTPRxIP, sRTPRxIP, nRTPRxPort);
    }
    /**
     * Passes the per-line enable flag for in-band DTMF straight to the engine without checking it.
     */
    public boolean ForceInbandDTMF(int nLineNo, boolean enabled)
    {
        return m_objVaxThread.ForceInbandDTMF(nLineNo, enabled);
    }
    //--------------------------------------------------------------------------------
    // Sending Digit
    //---------------------------------------------------------------------------------
    public boolean DigitDTMF(int nLineNo, int nDigit)
    {
        // nDigit is forwarded as an int without range checking here.
        return m_objVaxThread.DigitDTMF(nLineNo, nDigit);
    }
    //---------------------------------------------------------------------------------
    // De-Select all Voice Codec
    //---------------------------------------------------------------------------------
    public void DeselectAllVoiceCodec()
    {
        // These select and deselect calls change the engine's codec set directly; the next
        // DialCall, Connect or AcceptCall overwrites it from preferences through ApplyVoiceCodec.
        m_objVaxThread.DeselectAllVoiceCodec();
    }
    //---------------------------------------------------------------------------------
    // Select all Voice Codec
    //---------------------------------------------------------------------------------
    public void SelectAllVoiceCodec()
    {
        m_objVaxThread.SelectAllVoiceCodec();
    }
    //---------------------------------------------------------------------------------
    // De-Select an Voice Codec
    //---------------------------------------------------------------------------------
    public boolean DeselectVoiceCodec(int nCodecNo)
    {
        return m_objVaxThread.DeselectVoiceCodec(nCodecNo);
    }
    //------------------------------------------------------------------------------------------
    // Select an Voice Codec
    //------------------------------------------------------------------------------------------
    public boolean SelectVoiceCodec(int nCodecNo)
    {
        // nCodecNo is expected to be one of the xxx_CodecNo constants above; it is not checked
        // here.
        return m_objVaxThread.SelectVoiceCodec(nCodecNo);
    }
    //-----------------------------------------------------------------------------------------
    // Keepalive Enable
    //-----------------------------------------------------------------------------------------
    public boolean EnableKeepAlive(int nSeconds)
    {
        // The interval in seconds is passed unchanged to the engine.
        return m_objVaxThread.EnableKeepAlive(nSeconds);
    }
    //-------------------------------------------------------------------------------------------
    // Keepalive Disable
    //-------------------------------------------------------------------------------------------
    public void DisableKeepAlive()
    {
        m_objVaxThread.DisableKeepAlive();
    }
    //-----------------------------------------------------------------------------------------
    //Set the licence key
    //-----------------------------------------------------------------------------------------
    public boolean SetLicenceKey(String sLicenceKey)
    {
        boolean bReturn = true;
        // The initial true is always replaced by the engine's answer.
        bReturn = m_objVaxThread.SetLicenceKey(sLicenceKey);
        return bReturn;
    }
    //----------------------------------------------------------------------------------------
    //getting the last error during this VoIP Session
    //----------------------------------------------------------------------------------------
    public int GetVaxObjectError()
    {
        // Reads the error value held by the engine; this class stores none itself.
        return m_objVaxThread.GetVaxObjectError();
    }
    //------------------------------------------------------------------------------------------
    // Mic MUTE on the concerned line
    //------------------------------------------------------------------------------------------
    public boolean MuteLineMIC(int nLineNo, boolean bEnable)
    {
        // Per-line mute. MuteMic and MuteSpk further down take no line number.
        return m_objVaxThread.MuteLineMIC(nLineNo, bEnable);
    }
    //------------------------------------------------------------------------------------------
    // Speaker MUTE on the concerned line
    //------------------------------------------------------------------------------------------
    public boolean MuteLineSPK(int nLineNo, boolean bEnable)
    {
        return m_objVaxThread.MuteLineSPK(nLineNo, bEnable);
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    // Set MIC Soft Boost
    //--------------------------------------------------------------------------------------------------------------------------------
    public boolean MicSetSoftBoost(boolean bEnable)
    {
        // The soft-boost and auto-gain setters and getters below forward to the engine and keep no
        // local state.
        return m_objVaxThread.MicSetSoftBoost(bEnable);
    }
    
    //-----------------------
    //Get MIC Soft Boost 
    //-----------------------  
    public boolean MicGetSoftBoost()
    {
        return m_objVaxThread.MicGetSoftBoost();
    }
    //------------------------------------------
    //Set Speaker Soft Boost
    //------------------------------------------
    public boolean SpkSetSoftBoost(boolean bEnable)
    {
        return m_objVaxThread.SpkSetSoftBoost(bEnable);
    }
    //---------------------------------------------
    //Get Speaker Soft Boost Setting
    //---------------------------------------------
    public boolean SpkGetSoftBoost()
    {
        return m_objVaxThread.SpkGetSoftBoost();
    }
    //------------------------------------
    //Microphone Automatic Gain
    //------------------------------------
    public boolean MicSetAutoGain(int nValue)
    {
        return m_objVaxThread.MicSetAutoGain(nValue);
    }
    //-----------------------------------------
    // Get Current value of Microphone Autogain
    //-----------------------------------------
    public int MicGetAutoGain()
    {
        return m_objVaxThread.MicGetAutoGain();
    }
    //--------------------------------------
    //Speaker Automatic Gain
    //--------------------------------------
    public boolean SpkSetAutoGain(int nValue)
    {
        return m_objVaxThread.SpkSetAutoGain(nValue);
    }
    //---------------------------------------------
    //Get Current value of Speaker Autogain
    //---------------------------------------------
    public int SpkGetAutoGain()
    {
        return m_objVaxThread.SpkGetAutoGain();
    }
    //--------------------------------------------
    //Voice Changer
    //--------------------------------------------
    public boolean VoiceChanger(int nPitch)
    {
        // The pitch value is forwarded unchanged.
        return m_objVaxThread.VoiceChanger(nPitch);
    }
    //-------------------------------------------------------------------------------------------------------------------------
    //Enable/disable Echo Cancellation
    //-------------------------------------------------------------------------------------------------------------------------
    public boolean SetEchoCancellation(boolean bEnable)
    {
        return m_objVaxThread.SetEchoCancellation(bEnable);
    }
    
    //--------------
    //Get Echo Cancellation state
    //--------------
    public boolean GetEchoCancellation()
    {
        return m_objVaxThread.GetEchoCancellation();
    }
    //----------------
    //DO Not Disturb
    //----------------
    public boolean DonotDisturb(boolean bEnable)
    {
        return m_objVaxThread.DonotDisturb(bEnable);
    }
    /**
     * Forwards the flag; SetSpeakerState and IsSpeakerOn below are separate engine calls.
     */
    public boolean SpeakerPhone(boolean bEnable)
    {
        return m_objVaxThread.SpeakerPhone(bEnable);
    }
    //-----------------------------------------------
    //Enable/disable the diagnostic log
    //-----------------------------------------------
    public boolean DiagnosticLog(boolean bEnable)
    {
        return m_objVaxThread.DiagnosticLog(bEnable);
    }
    //-----------------------------------------------------------------------
    //Checks if Vax is online
    //-----------------------------------------------------------------------
    public boolean VaxIsOnline()
    {
        // Answered entirely by the engine.
        return m_objVaxThread.VaxIsOnline();
    }
    //--------------------------------
    //Sets the local port for SIP
    //--------------------------------
    private void SetLocalPortSIP(int nPortSIP)
    {
        // Called only from ApplyNetworkSetting, with the port read from preferences.
        m_objVaxThread.SetLocalPortSIP(nPortSIP);
    }
    //--------------------------------
    //Sets the local port for RTP   
    //--------------------------------
    private void SetLocalPortRTP(int nPortRTP)
    {
        // Called only from ApplyNetworkSetting, right after the SIP port is set.
        m_objVaxThread.SetLocalPortRTP(nPortRTP);
    }

    /**
     * Called only from ApplyVoiceCodec, once per codec number.
     */
    private void SetVoiceCodec(boolean bEnable, int nCodecNo)
    {
        m_objVaxThread.SetVoiceCodec(bEnable, nCodecNo);
    }

    /**
     * The free-line choice comes from the engine.
     */
    public int GetFreeLine()
    {
        return m_objVaxThread.GetFreeLine();
    }

    /**
     * Speaker state is held by the engine; IsSpeakerOn reads it back from there.
     */
    public void SetSpeakerState(boolean bSpeakerState)
    {
        m_objVaxThread.SetSpeakerState(bSpeakerState);
    }

    public boolean IsSpeakerOn()
    {
        return m_objVaxThread.IsSpeakerOn();
    }

    /**
     * Mic mute without a line number; IsMuteMic reads the result back from the engine.
     */
    public void MuteMic(boolean bMute)
    {
        m_objVaxThread.MuteMic(bMute);
    }

    public boolean IsMuteMic()
    {
        return m_objVaxThread.IsMuteMic();
    }

    public boolean IsDonotDisturb()
    {
        return m_objVaxThread.IsDonotDisturb();
    }

    public void MuteSpk(boolean bMute)
    {
        m_objVaxThread.MuteSpk(bMute);
    }

    public boolean IsMuteSpk()
    {
        return  m_objVaxThread.IsMuteSpk();
    }

    /**
     * Unlike RejectCall, this only stops the local ring; no rejection is sent through the engine.
     */
    public void IgnoreCall()
    {
        m_objIncomingCallRing.RejectCall();
    }

    //----------------------------------------------------------------------------------------------------------
    //configure the Communication mode
    //----------------------------------------------------------------------------------------------------------
    private boolean CryptCOMM(boolean bEnable, String sTunnelServerIP, int nTunnelServerPort)
    {
        // Called only from ApplyTunnelSetting, with values read from preferences.
        return m_objVaxThread.CryptCOMM(bEnable ,sTunnelServerIP, nTunnelServerPort);
    }

/**
 * Each registration event method from here to OnFailToUnRegister forwards to VaxStatus only.
 */
public void OnSuccessToRegister()
{
        m_objVaxStatus.OnSuccessToRegister();
}
public void OnSuccessToReRegister()
{
        m_objVaxStatus.OnSuccessToReRegister();
}
public void OnSuccessToUnRegister()
{
        m_objVaxStatus.OnSuccessToUnRegister();
}
public void OnTryingToRegister()
{
        m_objVaxStatus.OnTryingToRegister();
}
public void OnTryingToReRegister()
{
        m_objVaxStatus.OnTryingToReRegister();
}
public void OnTryingToUnRegister()
{
        m_objVaxStatus.OnTryingToUnRegister();
}
/**
 * The status code and reason phrase are passed on unchanged.
 */
public void OnFailToRegister(int nStatusCode, String sReasonPhrase)
{
        m_objVaxStatus.OnFailToRegister(nStatusCode, sReasonPhrase);
    }
public void OnFailToReRegister(int nStatusCode, String sReasonPhrase)
  {
        m_objVaxStatus.OnFailToReRegister(nStatusCode, sReasonPhrase);
    }
public void OnFailToUnRegister(int nStatusCode, String sReasonPhrase)
    {
        m_objVaxStatus.OnFailToUnRegister(nStatusCode, sReasonPhrase);
}

/**
 * OnDialing and OnAccepting do nothing; no helper or listener is told about these events.
 */
public void OnDialing(int nLineNo)
    {
    }
public void OnAccepting(int nLineNo)
    {
    }
/**
 * The status is updated first, then the dial-tone helper.
 */
public void OnEndCall(int nLineNo)
    {
        m_objVaxStatus.OnEndCall(nLineNo);
        m_objDialCallTone.OnEndCall(nLineNo);
    }
public void OnConnecting(int nLineNo)
    {
        m_objVaxStatus.OnConnecting(nLineNo);
    }
public void OnTryingToHold(int nLineNo)
  {
        m_objVaxStatus.OnTryingToHold(nLineNo);
    }
public void OnTryingToUnHold(int nLineNo)
  {
        m_objVaxStatus.OnTryingToUnHold(nLineNo);
    }
public void OnFailToHold(int nLineNo)
    {
        m_objVaxStatus.OnFailToHold(nLineNo);
    }
public void OnFailToUnHold(int nLineNo)
    {
        m_objVaxStatus.OnFailToUnHold(nLineNo);
    }
public void OnSuccessToHold(int nLineNo)
    {
        m_objVaxStatus.OnSuccessToHold(nLineNo);
    }
public void OnSuccessToUnHold(int nLineNo)
    {
        m_objVaxStatus.OnSuccessToUnHold(nLineNo);
    }
public void OnFailToConnect(int nLineNo)
    {
        m_objVaxStatus.OnFailToConnect(nLineNo);
    }
/**
 * The ring helper is told first, then the listener if one is set, then VaxStatus.
 */
public void OnIncomingCall(String sCallId,
                                   String sDisplayName,
                                   String sUserName,
                                   String sFromURI,
                                       String sToURI)
{
        m_objIncomingCallRing.OnIncomingCall(sCallId, sDisplayName,sUserName,sFromURI,sToURI);
       if (mIncomingCallListener != null)
       {
            mIncomingCallListener.OnIncomingCall(sCallId, sDisplayName, sUserName, sFromURI, sToURI);                
       }
    
       m_objVaxStatus.OnIncomingCall(sCallId, sDisplayName,
                sUserName, sFromURI, sToURI);
    }
/**
 * The order differs from the other ringing events: VaxStatus is told before the ring helper, and
 * the listener is not told.
 */
public void OnIncomingCallRingingStart(String sCallId)
{
    m_objVaxStatus.OnIncomingCallRingingStart(sCallId);
    m_objIncomingCallRing.OnIncomingCallRingingStart(sCallId);
}
/**
 * The ring helper stops first, then the listener if one is set, then VaxStatus.
 */
public void OnIncomingCallRingingStop(String sCallId)
{
    m_objIncomingCallRing.OnIncomingCallRingingStop(sCallId);
    if (mIncomingCallListener != null)
    {
        mIncomingCallListener.OnIncomingCallRingingStop(sCallId);
    }    
    m_objVaxStatus.OnIncomingCallRingingStop(sCallId);
}
/**
 * Both the ring and dial-tone helpers are told about the connection before VaxStatus and the
 * listener, so local sounds are handled first.
 */
public void OnConnected(int nLineNo,
                          String sTxRTPIP,
                          int TxRTPPort,
                          String sCallId)
    {
    
    m_objIncomingCallRing.OnConnected(nLineNo, sTxRTPIP, TxRTPPort, sCallId);        
    m_objDialCallTone.OnConnected(nLineNo, sTxRTPIP, TxRTPPort, sCallId);        
    m_objVaxStatus.OnConnected(nLineNo, sTxRTPIP, TxRTPPort, sCallId);
       
    if (mIncomingCallListener != null)
    {
        mIncomingCallListener.OnConnected(nLineNo, sTxRTPIP, TxRTPPort, sCallId);
    }
} 
    
/**
 * Only the ring helper and VaxStatus are told; the dial-tone helper and the listener do not
 * receive this event.
 */
public void OnDisconnectCall(int nLineNo)
{
    m_objIncomingCallRing.OnDisconnectCall(nLineNo);        
    m_objVaxStatus.OnDisconnectCall(nLineNo);
}
  
/**
 * The dial-tone helper sees each provisional response before VaxStatus.
 */
public void OnProvisionalResponse(int nLineNo,
                                  int nStatusCode,
                                  String sReasonPharase)
    {
    m_objDialCallTone.OnProvisionalResponse(nLineNo, nStatusCode, sReasonPharase); 
    m_objVaxStatus.OnProvisionalResponse(nLineNo, nStatusCode, sReasonPharase);
    }
/**
 * Same order as OnProvisionalResponse: dial-tone helper, then VaxStatus.
 */
public void OnFailureResponse(int nLineNo,
                      int nStatusCode,
                      String sReasonPharase)
    {
    m_objDialCallTone.OnFailureResponse(nLineNo, nStatusCode, sReasonPharase);
    m_objVaxStatus.OnFailureResponse(nLineNo, nStatusCode, sReasonPharase);
}
/**
 * The redirect contact goes only to VaxStatus; no call is placed to it here.
 */
public void OnRedirectResponse(int nLineNo,
                                int nStatusCode,
                                String sReasonPharase,
                                  String sContact)
    {
        m_objVaxStatus.OnRedirectResponse(nLineNo, nStatusCode, sReasonPharase, sContact);
    }
/**
 * OnCallTransferAccepted and OnFailToTransfer report the outcome of TransferCall or
 * TransferCallEx, and go to VaxStatus only.
 */
public void OnCallTransferAccepted(int nLineNo)
{
        m_objVaxStatus.OnCallTransferAccepted(nLineNo);
    }
public void OnFailToTransfer(int nLineNo,
                               int nStatusCode,
                               String sReasonPharase)
{
    m_objVaxStatus.OnFailToTransfer(nLineNo, nStatusCode, sReasonPharase);
}
/**
 * Incoming and outgoing SIP message text, with the remote address and port, goes only to
 * VaxStatus.
 */
public void  OnIncomingDiagnostic(String sIncomingSIPMessage,
				                   String sRemoteIPAddress,
				                   int nRemotePort)
{
    m_objVaxStatus.OnIncomingDiagnostic(sIncomingSIPMessage,
                                               sRemoteIPAddress,
                                               nRemotePort);
}
/**
 * This is the outgoing counterpart of OnIncomingDiagnostic, with the same forwarding to VaxStatus.
 */
public void OnOutgoingDiagnostic(String  sOutgoingSIPMessage,
                    String sRemoteIPAddress,
                    int nRemotePort)
{
    m_objVaxStatus.OnOutgoingDiagnostic(sOutgoingSIPMessage,
                                               sRemoteIPAddress,
                                               nRemotePort);
}
}
