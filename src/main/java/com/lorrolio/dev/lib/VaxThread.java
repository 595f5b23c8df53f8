/*
 * Runs a worker thread with its own Android looper and turns the SIP user agent's API into
 * blocking calls. Each command method packs its arguments into a small runnable, and PostMsg
 * queues it on the worker's handler. The caller then waits on that runnable's monitor until the
 * runnable's run method has stored the agent's answer and signalled through RunnableNotify. The
 * agent is created inside run on the worker thread, and in the shown code it is only called from
 * runnables executed there, so its calls happen one at a time in queue order. Event methods go the
 * other way: they fill a runnable and post it to a handler on the main looper, which later calls
 * the matching VaxVoIP method while the poster returns at once. Start has to return before the
 * first command, because PostMsg needs mHandler, which only run creates.
 */
package com.lorrolio.dev.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Use Start rather than the inherited start, since only Start waits for the worker's handler to
 * exist before returning.
 */
public class VaxThread  extends Thread{

	/**
	 * Set once inside run on the worker thread and null until then. It is volatile so that Start,
	 * polling from another thread, sees the write and stops waiting; it also publishes the agent
	 * assigned just before it.
	 */
	volatile Handler mHandler;
	Thread m_objMsgThread = null;
	/**
	 * Target of every event: each callback runnable calls the same-named method on this object
	 * from the main thread.
	 */
	VaxVoIP m_objVaxVoIP = null;
	boolean m_bStopThread = true;
	
	/**
	 * Created in run on the worker thread and given this object at construction; every command
	 * runnable calls it from the worker.
	 */
	VaxSIPUserAgent m_objVaxSIPUserAgent = null;
	
	
	/**
	 * Only stores references here; the worker thread, its looper and its handler come into being
	 * later, through Start and run.
	 */
	public VaxThread(VaxVoIP objVaxVoIP)
	{
		// Field initializers, including the null one further down, run before this constructor
		// body, so this assignment is the value that sticks.
		m_objVaxThread = this;
		m_objVaxVoIP = objVaxVoIP;	
	}
	
	/**
	 * Built while the object is constructed, on whatever thread does that. Because it is tied to
	 * the main looper rather than the current one, the event methods can be called from any thread
	 * and still deliver on the UI thread.
	 */
	Handler mHandlerMain = new  Handler(Looper.getMainLooper());  // forces this handle associated with Main UI thread
	
	VaxThread m_objVaxThread = null;
	
	/**
	 * Worker body: it prepares the looper, then creates the agent, then the handler, and then
	 * serves posted runnables until the looper quits.
	 */
	@Override
	public void run() 
    {
		// Must come before the Handler construction below, because the no-argument Handler
		// constructor binds to the current thread's looper and throws when there is none.
		Looper.prepare();

		// The agent is built here, on the worker thread, before mHandler is published. A command
		// posted right after Start returns therefore always finds the agent set.
		if (m_objVaxSIPUserAgent == null)
			m_objVaxSIPUserAgent = new VaxSIPUserAgent(this);    		
    	
    	// Assigning mHandler is the signal Start is polling for. Keeping it last means nothing can
    	// be posted until the looper and the agent are both ready.
    	mHandler = new Handler() {
            // Left empty because only post is used. Posted runnables are executed directly by the
            // looper and never reach handleMessage.
            public void handleMessage(Message msg) {
					
            }
        };
    
        // Blocks here for the life of the thread, running queued runnables one at a time in the
        // order they were posted.
        Looper.loop();
    }
	
	
	/**
	 * Every command follows the same steps: it fills a fresh runnable, blocks in PostMsg until the
	 * worker has run it, then reads the result field. If mHandler is still null, PostMsg returns
	 * early and the result stays at its default, false.
	 */
	public boolean DialCall(int nLineNo,String sDialNo, int nInputDeviceId,int nOutputDeviceId)
	{
		DialCallRunnable objRunable = new DialCallRunnable();
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_sDialNo = sDialNo;
		objRunable.m_nInputDeviceId = nInputDeviceId;
		objRunable.m_nOutputDeviceId = nOutputDeviceId;
		
		PostMsg(objRunable);
		// Read only after RunnableWait has returned. The worker wrote this field before entering
		// RunnableNotify's lock on the same runnable, so the caller sees the written value.
		return objRunable.m_bResult;
	}
	
	/**
	 * Same flow as DialCall, but it passes a target URI instead of a dial string; the agent
	 * decides how each is used.
	 */
	public boolean Connect(int nLineNo,String sToURI, int nInputDeviceId,int nOutputDeviceId)
	{
		ConnectRunnable objRunable = new ConnectRunnable();
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_sToURI = sToURI;
		objRunable.m_nInputDeviceId = nInputDeviceId;
		objRunable.m_nOutputDeviceId = nOutputDeviceId;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * The blocking covers only the agent's Disconnect call itself. Anything the agent reports
	 * afterwards comes through the event methods below, on the main thread.
	 */
	public boolean Disconnect(int nLineNo)
	{
        DisconnectRunnable objRunable = new DisconnectRunnable();
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Takes a call id, such as the one OnIncomingCall carries, plus the line and the audio device
	 * ids to use for that call.
	 */
	public boolean AcceptCall(int nLineNo,String sCallId, int nInputDeviceId,int nOutputDeviceId)
	{
		AcceptCallRunnable objRunable = new AcceptCallRunnable();
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_sCallId = sCallId;
		objRunable.m_nInputDeviceId = nInputDeviceId;
		objRunable.m_nOutputDeviceId = nOutputDeviceId;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Needs only the call id, no line number, because no line is given to a rejected call.
	 */
	public boolean RejectCall(String sCallId)
	{
		RejectCallRunnable objRunable = new RejectCallRunnable();
		objRunable.m_sCallId = sCallId;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Both line numbers go to the agent unchanged, A before B, and its boolean answer is returned.
	 */
	public boolean JoinTwoLine(int nLineNoA,int nLineNoB)
	{
		JoinTwoLineRunnable objRunable = new JoinTwoLineRunnable();
		objRunable.m_nLineNoA = nLineNoA;
		objRunable.m_nLineNoB = nLineNoB;

		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Takes a user name where TransferCall takes a URI; both block the same way and return the
	 * agent's answer.
	 */
	public boolean TransferCallEx(int nLineNo,String sToUserName)
	{
		TransferCallExRunnable objRunable = new TransferCallExRunnable();		
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_sToUserName = sToUserName;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean TransferCall(int nLineNo, String sToURI)
	{
		TransferCallRunnable objRunable = new TransferCallRunnable();		
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_sToURI = sToURI;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;

	}
	
	/**
	 * Returns the agent's immediate answer. Progress of the hold arrives separately, through
	 * OnTryingToHold, OnSuccessToHold or OnFailToHold on the main thread.
	 */
	public boolean HoldLine(int nLineNo)
	{		
		HoldLineRunnable objRunable = new HoldLineRunnable();		
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean UnHoldLine(int nLineNo)
	{		
		UnHoldLineRunnable objRunable = new UnHoldLineRunnable();		
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Even this read-only query goes through the worker queue. It is therefore answered only after
	 * any command that another thread queued earlier has run.
	 */
	public boolean IsLineConnected(int nLineNo)
	{		
		IsLineConnectedRunnable objRunable = new IsLineConnectedRunnable();		
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean IsLineOpen(int nLineNo)
	{
		IsLineOpenRunnable objRunable = new IsLineOpenRunnable();
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean IsLineBusy(int nLineNo)
	{
		IsLineBusyRunnable objRunable = new IsLineBusyRunnable();
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean IsLineHold(int nLineNo)
	{
		IsLineHoldRunnable objRunable = new IsLineHoldRunnable();
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * The bind flag, IP and port are passed to the agent as given; this wrapper adds no range or
	 * format check.
	 */
	public boolean OpenLine(int nLineNo, boolean  bBindToRTPRxIP,String sRTPRxIP, int nRTPRxPort)
	{
		OpenLineRunnable objRunable = new OpenLineRunnable();
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_bBindToRTPRxIP = bBindToRTPRxIP;
		objRunable.m_sRTPRxIP = sRTPRxIP;
		objRunable.m_nRTPRxPort = nRTPRxPort;
		
		PostMsg(objRunable);		
		return objRunable.m_bResult;
	}
	
	/**
	 * Forwards the flag for one line and returns the agent's answer, or false if the post failed.
	 */
	public boolean ForceInbandDTMF(int nLineNo, boolean bEnable)
	{
		ForceInbandDTMFRunnable objRunable = new ForceInbandDTMFRunnable();
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * The digit is an int handed straight to the agent; which values it accepts is decided there.
	 */
	public boolean DigitDTMF(int nLineNo,int nDigit)
	{
		DigitDTMFRunnable objRunable = new DigitDTMFRunnable();
		objRunable.m_nLineNo = nLineNo;
		objRunable.m_nDigit = nDigit;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Returns nothing, yet still blocks until the worker has run it, because PostMsg always waits.
	 * Any later command therefore sees the codec change already applied.
	 */
	public void  DeselectAllVoiceCodec()
	{
		DeselectAllVoiceCodecRunnable objRunable = new DeselectAllVoiceCodecRunnable();
		
		PostMsg(objRunable);
	}
	
	/**
	 * Like DeselectAllVoiceCodec, it waits for completion even though there is no result to read.
	 */
	public void  SelectAllVoiceCodec()
	{
		SelectAllVoiceCodecRunnable objRunable = new SelectAllVoiceCodecRunnable();
		
		PostMsg(objRunable);
	}
	
	/**
	 * Returns the agent's answer for the codec number; an out-of-range number is handled, or not,
	 * by the agent.
	 */
	public boolean DeselectVoiceCodec(int nCodecNo)
	{
		DeselectVoiceCodecRunnable objRunable = new DeselectVoiceCodecRunnable();
		objRunable.m_nCodecNo = nCodecNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean SelectVoiceCodec(int nCodecNo)
	{
		SelectVoiceCodecRunnable objRunable = new SelectVoiceCodecRunnable();
		objRunable.m_nCodecNo = nCodecNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
				
	}
	
	/**
	 * The seconds value goes to the agent unchecked, so the meaning of zero or a negative value is
	 * decided there.
	 */
	public boolean EnableKeepAlive(int nSeconds)
	{
		EnableKeepAliveRunnable objRunable = new EnableKeepAliveRunnable();		
		objRunable.m_nSeconds = nSeconds;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Waits for the worker like every other command, so keep-alive is off before this returns.
	 */
	public void DisableKeepAlive()
	{
		DisableKeepAliveRunnable objRunable = new DisableKeepAliveRunnable();				
		PostMsg(objRunable);
	}
	
	/**
	 * The key string is passed through unchanged, and only the agent's boolean answer comes back.
	 */
	public boolean SetLicenceKey(String sLicenceKey)
	{
		SetLicenceKeyRunable objRunable = new SetLicenceKeyRunable();
		objRunable.m_sLicenceKey = sLicenceKey;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;

	}
	
	/**
	 * Returns the int the agent reports. If the post failed, m_nResult keeps Java's default of 0.
	 */
	public int GetVaxObjectError()
	{
		GetVaxObjectErrorRunnable objRunable = new GetVaxObjectErrorRunnable();		
		PostMsg(objRunable);
		return objRunable.m_nResult;
	}
	
	/**
	 * The fields are filled in a different order from the parameters, which does not matter,
	 * because the runnable reads them only on the worker after the post.
	 */
	public boolean MuteLineMIC(int nLineNo, boolean bEnable)
	{
		MuteLineMICRunnable objRunable = new MuteLineMICRunnable();	
		objRunable.m_bEnable = bEnable;
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean MuteLineSPK(int nLineNo, boolean bEnable)
	{
		MuteLineSPKRunnable objRunable = new MuteLineSPKRunnable();	
		objRunable.m_bEnable = bEnable;
		objRunable.m_nLineNo = nLineNo;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Each set/get pair below works the same way: the setter returns the agent's boolean answer
	 * and the getter reads the state back through the worker queue.
	 */
	public boolean MicSetSoftBoost(boolean bEnable)
	{
		MicSetSoftBoostRunnable objRunable = new MicSetSoftBoostRunnable();	
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean MicGetSoftBoost()
	{
		MicGetSoftBoostRunnable objRunable = new MicGetSoftBoostRunnable();	
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean SpkSetSoftBoost(boolean bEnable)
	{
		SpkSetSoftBoostRunnable objRunable = new SpkSetSoftBoostRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean SpkGetSoftBoost()
	{
		SpkGetSoftBoostRunnable objRunable = new SpkGetSoftBoostRunnable();
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean MicSetAutoGain(int nValue)
	{
		MicSetAutoGainRunnable objRunable = new MicSetAutoGainRunnable();
		objRunable.m_nValue = nValue;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Returns the gain the agent reports, or 0 if the post failed before the runnable ran.
	 */
	public int MicGetAutoGain()
	{
		MicGetAutoGainRunnable objRunable = new MicGetAutoGainRunnable();
		
		PostMsg(objRunable);
		return objRunable.m_nResult;
	}
	
	public boolean SpkSetAutoGain(int nValue)
	{
		SpkSetAutoGainRunnable objRunable = new SpkSetAutoGainRunnable();
		objRunable.m_nValue = nValue;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public int SpkGetAutoGain()
	{
		SpkGetAutoGainRunnable objRunable = new SpkGetAutoGainRunnable();
		
		PostMsg(objRunable);
		return objRunable.m_nResult;
	}
	
	/**
	 * The pitch value is forwarded without scaling or bounds.
	 */
	public boolean VoiceChanger(int nPitch)
	{
		VoiceChangerRunnable objRunable = new VoiceChangerRunnable();
		objRunable.m_nPitch = nPitch;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * The boolean result is the agent's answer to the request, not a re-read of the state;
	 * GetEchoCancellation does that read.
	 */
	public boolean SetEchoCancellation(boolean bEnable)
	{
		SetEchoCancellationRunnable objRunable = new SetEchoCancellationRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean GetEchoCancellation()
	{
		GetEchoCancellationRunnable objRunable = new GetEchoCancellationRunnable();
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * The agent's state set here can be read back with IsDonotDisturb, which also goes through the
	 * worker.
	 */
	public boolean DonotDisturb(boolean bEnable)
	{
		DonotDisturbRunnable objRunable = new DonotDisturbRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	
	
	/**
	 * Returns the agent's answer; SetSpeakerState and IsSpeakerOn are separate calls into the
	 * agent.
	 */
	public boolean SpeakerPhone(boolean bEnable)
	{
		SpeakerPhoneRunnable objRunable = new SpeakerPhoneRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	public boolean DiagnosticLog(boolean bEnable)
	{
		DiagnosticLogRunnable objRunable = new DiagnosticLogRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
		
	}
	
	/**
	 * Only calls the agent's VaxUnInit. This thread and its looper keep running, so later commands
	 * still reach the agent.
	 */
	public void VaxUnInit()
	{
		VaxUnInitRunnable objRunable = new VaxUnInitRunnable();
		
		PostMsg(objRunable);

	}
	
	/**
	 * All eight arguments reach the agent in the same order they arrive here, including
	 * nTotalLines, which is passed on unchanged.
	 */
	public boolean VaxInit(String sUserName, String sDisplayName, String sAuthLogin,String sAuthPass,String sDomian,String sSIPProxy,boolean bRegister,int nTotalLines)
	{
		VaxInitRunnable objRunable = new VaxInitRunnable();
		objRunable.m_sUserName = sUserName;
		objRunable.m_sDisplayName = sDisplayName;
		objRunable.m_sAuthLogin = sAuthLogin;
		objRunable.m_sAuthPass = sAuthPass;
		objRunable.m_sDomian = sDomian;
		objRunable.m_sSIPProxy = sSIPProxy;
		objRunable.m_bRegister = bRegister;
		objRunable.m_nTotalLines = nTotalLines;
		
		PostMsg(objRunable);
		return objRunable.m_bResult;
	}
	
	/**
	 * Queued like any other command, so it reflects the agent's state after any earlier commands
	 * from other threads have run.
	 */
	public boolean VaxIsOnline()
	{
		VaxIsOnlineRunnable objRunable = new VaxIsOnlineRunnable();
		
		PostMsg(objRunable);
		
		return objRunable.m_bResult;
	}
	
	/**
	 * Returns nothing, but still waits until the agent has taken the port; no range check happens
	 * here.
	 */
	public void SetLocalPortSIP(int nPortSIP)
	{			
		SetLocalPortSIPRunnable objRunable = new SetLocalPortSIPRunnable();
		objRunable.m_nPortSIP = nPortSIP;
		
		PostMsg(objRunable);

	}
	
	/**
	 * Same as SetLocalPortSIP, for the RTP port.
	 */
	public void SetLocalPortRTP(int nPortRTP)
	{
		SetLocalPortRTPRunnable objRunable = new SetLocalPortRTPRunnable();
		objRunable.m_nPortRTP = nPortRTP;
		
		PostMsg(objRunable);

	}
	
	/**
	 * Enable flag and codec number are forwarded together in a single agent call.
	 */
	public void SetVoiceCodec(boolean bEnable, int nCodecNo)
	{
		SetVoiceCodecRunnable objRunable = new SetVoiceCodecRunnable();
		objRunable.m_bEnable = bEnable;
		objRunable.m_nCodecNo = nCodecNo;
	
		PostMsg(objRunable);

	}
	/**
	 * Returns the runnable's m_nResult, the free line number the agent answered.
	 */
	public int GetFreeLine()
	{				
		GetFreeLineRunnable objRunable = new GetFreeLineRunnable();
		
		PostMsg(objRunable);
		
		return objRunable.m_nResult;
	}
		
	
	/**
	 * Waits for completion like the other void commands, so IsSpeakerOn called afterwards sees the
	 * new state.
	 */
	public void SetSpeakerState(boolean bSpeakerState)
	{
		SetSpeakerStateRunnable objRunable = new SetSpeakerStateRunnable();
		objRunable.m_bSpeakerState = bSpeakerState;
	
		PostMsg(objRunable);

	}
	
	/**
	 * Reads the agent's speaker state on the worker and returns it, or false if the post failed.
	 */
	public boolean IsSpeakerOn()
	{
		IsSpeakerOnRunnable objRunable = new IsSpeakerOnRunnable();
		
		PostMsg(objRunable);
		
		return objRunable.m_bResult;
	}
	
	/**
	 * Void setter; IsMuteMic reads the state back through the same queue.
	 */
	public void MuteMic(boolean bEnable)
	{
		MuteMicRunnable objRunable = new MuteMicRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);

	}
	
	public boolean IsMuteMic()
	{
		IsMuteMicRunnable objRunable = new IsMuteMicRunnable();
		
		PostMsg(objRunable);
		
		return objRunable.m_bResult;
	}
	
	public boolean IsDonotDisturb()
	{
		IsDonotDisturbRunnable objRunable = new IsDonotDisturbRunnable();
		
		PostMsg(objRunable);
		
		return objRunable.m_bResult;
	}
	
	/**
	 * Void setter; IsMuteSpk reads the state back through the same queue.
	 */
	public void MuteSpk(boolean bEnable)
	{
		MuteSpkRunnable objRunable = new MuteSpkRunnable();
		objRunable.m_bEnable = bEnable;
		
		PostMsg(objRunable);

	}
	
	public boolean IsMuteSpk()
	{
		IsMuteSpkRunnable objRunable = new IsMuteSpkRunnable();
		
		PostMsg(objRunable);
		
		return objRunable.m_bResult;
	}
	
	/**
	 * Returns the agent's answer to enabling or disabling, using the given tunnel address and
	 * port.
	 */
	public boolean CryptCOMM(boolean bEnable,String sTunelIP, int nTunelPort)
	{
		CryptCOMMRunnable objRunable = new CryptCOMMRunnable();
		objRunable.m_bEnable = bEnable;
		// The tunnel address and port go into fields named for a remote end. Only the names
		// differ; the values pass through unchanged.
		objRunable.m_sRemoteIP = sTunelIP;
		objRunable.m_nRemotePort = nTunelPort;
		
		PostMsg(objRunable);
		
		return objRunable.m_bResult;	
	}
	
	/**
	 * Event methods never wait: they post and return at once. The VaxVoIP call happens later on
	 * the main thread, in the order the events were posted.
	 */
	public void OnSuccessToRegister()
	{
		OnSuccessToRegister objRunable = new OnSuccessToRegister ();
		mHandlerMain.post(objRunable);
	}

	public void OnSuccessToReRegister()
	{
		OnSuccessToReRegister objRunable = new OnSuccessToReRegister ();
		mHandlerMain.post(objRunable);
	}


	public void OnSuccessToUnRegister()
	{
		OnSuccessToUnRegister objRunable = new OnSuccessToUnRegister ();
		mHandlerMain.post(objRunable);
	}

    public void OnTryingToRegister()
    {
    	OnTryingToRegister objRunable = new OnTryingToRegister ();
		mHandlerMain.post(objRunable);
    }

    public void OnTryingToReRegister()
    {
    	OnTryingToReRegister objRunable = new OnTryingToReRegister ();
		mHandlerMain.post(objRunable);
    }

    public void OnTryingToUnRegister()
    {
    	OnTryingToUnRegister objRunable = new OnTryingToUnRegister ();
		mHandlerMain.post(objRunable);
    }


    /**
     * The status code and reason phrase are copied into the runnable at this call, so the main
     * thread sees exactly the values given here, however long the post waits in the queue.
     */
    public void OnFailToRegister(int nStatusCode,String sReasonPhrase)
    {
    	OnFailToRegister objRunable = new OnFailToRegister ();
		objRunable.m_nStatusCode=nStatusCode;
		objRunable.m_sReasonPhrase = sReasonPhrase;	
		mHandlerMain.post(objRunable);
    }


    public void OnFailToReRegister(int nStatusCode,String sReasonPhrase)
    {
    	OnFailToReRegister objRunable = new OnFailToReRegister ();
		objRunable.m_nStatusCode=nStatusCode;
		objRunable.m_sReasonPhrase = sReasonPhrase;		
		mHandlerMain.post(objRunable);
    }

    public void OnFailToUnRegister(int nStatusCode,String sReasonPhrase)
    {
    	OnFailToUnRegister objRunable = new OnFailToUnRegister ();
		objRunable.m_nStatusCode=nStatusCode;
		objRunable.m_sReasonPhrase = sReasonPhrase;	
		mHandlerMain.post(objRunable);		
    }
    
    /**
     * Line-number events each get a fresh runnable, so two quick events for different lines cannot
     * overwrite each other's number.
     */
    public void OnDialing(int nLineNo)
    {
    	OnDialing objRunable = new OnDialing ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    
    public void OnAccepting(int nLineNo)
    {
    	OnAccepting objRunable = new OnAccepting ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    
    public void OnEndCall(int nLineNo)
    {
    	OnEndCall objRunable = new OnEndCall ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    
    public void OnConnecting(int nLineNo)
    {
       	OnConnecting objRunable = new OnConnecting ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);   	   
    }
    public void OnTryingToHold(int nLineNo)
    {
       	OnTryingToHold objRunable = new OnTryingToHold ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    public void OnTryingToUnHold(int nLineNo)
    {
       	OnTryingToUnHold objRunable = new OnTryingToUnHold ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    public void OnFailToHold(int nLineNo)
    {
       	OnFailToHold objRunable = new OnFailToHold ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    public void OnFailToUnHold(int nLineNo)
    {
       	OnFailToUnHold objRunable = new OnFailToUnHold ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }

    public void OnSuccessToHold(int nLineNo)
    {
       	OnSuccessToHold objRunable = new OnSuccessToHold ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
    
    public void OnSuccessToUnHold(int nLineNo)
    {
       	OnSuccessToUnHold objRunable = new OnSuccessToUnHold ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }
   
    public void OnFailToConnect(int nLineNo)
    {
       	OnFailToConnect objRunable = new OnFailToConnect ();
		objRunable.m_nLineNo=nLineNo;	
		mHandlerMain.post(objRunable);
    }   
    

    /**
     * All five strings are captured now and handed to VaxVoIP together on the main thread.
     */
    public void OnIncomingCall(String sCallId, String sDisplayName,String sUserName,String sFromURI,String sToURI)
    {
       	OnIncomingCall objRunable = new OnIncomingCall();
		objRunable.m_sCallId=sCallId;
		objRunable.m_sDisplayName=sDisplayName;
		objRunable.m_sUserName=sUserName;		
		objRunable.m_sFromURI=sFromURI;
		objRunable.m_sToURI=sToURI;
		mHandlerMain.post(objRunable);
    }   

    public void OnIncomingCallRingingStart(String sCallId)
    {
       	OnIncomingCallRingingStart objRunable = new OnIncomingCallRingingStart();
		objRunable.m_sCallId=sCallId;
		mHandlerMain.post(objRunable);
    }
    
    public void OnIncomingCallRingingStop(String sCallId)
    {
       	OnIncomingCallRingingStop objRunable = new OnIncomingCallRingingStop();
		objRunable.m_sCallId=sCallId;		
		mHandlerMain.post(objRunable);
    }
    
    /**
     * Carries the line, the transmit RTP address and port, and the call id into one main-thread
     * call.
     */
    public void OnConnected(int nLineNo,String sTxRTPIP, int nTxRTPPort, String sCallId)
    {
       	OnConnected objRunable = new OnConnected ();
		objRunable.m_nLineNo=nLineNo;
		objRunable.m_sTxRTPIP =sTxRTPIP;
		objRunable.m_nTxRTPPort=nTxRTPPort;
		objRunable.m_sCallId = sCallId;
		mHandlerMain.post(objRunable);
    }

    public void OnDisconnectCall(int nLineNo)
    {
       	OnDisconnectCall objRunable = new OnDisconnectCall ();
       	objRunable.m_nLineNo=nLineNo;		
		mHandlerMain.post(objRunable);
    }
    
    /**
     * Provisional, failure and redirect responses share this shape; only redirect adds a contact
     * string.
     */
    public void OnProvisionalResponse(int nLineNo, int nStatusCode, String sReasonPharase)
    {
       	OnProvisionalResponse objRunable = new OnProvisionalResponse ();
       	objRunable.m_nLineNo=nLineNo;	
		objRunable.m_nStatusCode =nStatusCode;
		objRunable.m_sReasonPharase=sReasonPharase;
		mHandlerMain.post(objRunable);
    }
    
    public void OnFailureResponse(int nLineNo, int nStatusCode, String sReasonPharase)
    {
       	OnFailureResponse objRunable = new OnFailureResponse ();
       	objRunable.m_nLineNo=nLineNo;	
		objRunable.m_nStatusCode =nStatusCode;
		objRunable.m_sReasonPharase=sReasonPharase;
		mHandlerMain.post(objRunable);
    }
    
    public void OnRedirectResponse(int nLineNo, int nStatusCode, String sReasonPharase,String sContact)
    {
       	OnRedirectResponse objRunable = new OnRedirectResponse ();
       	objRunable.m_nLineNo=nLineNo;	
		objRunable.m_nStatusCode =nStatusCode;
		objRunable.m_sReasonPharase=sReasonPharase;
		objRunable.m_sContact=sContact;
		mHandlerMain.post(objRunable);
    }    
   
    public void OnCallTransferAccepted(int nLineNo)
    {
       	OnCallTransferAccepted objRunable = new OnCallTransferAccepted ();
		objRunable.m_nLineNo = nLineNo;
		mHandlerMain.post(objRunable);
    }
 
    public void OnFailToTransfer(int nLineNo, int nStatusCode, String sReasonPharase)
    {   
       	OnFailToTransfer objRunable = new OnFailToTransfer ();
       	objRunable.m_nLineNo=nLineNo;	
		objRunable.m_nStatusCode =nStatusCode;
		objRunable.m_sReasonPharase=sReasonPharase;
		mHandlerMain.post(objRunable);
    }
    
    /**
     * Both diagnostic methods pass the SIP text with the peer's address and port, one for incoming
     * and one for outgoing traffic.
     */
    public void OnIncomingDiagnostic(String sMsgSIP, String sFromIP,int nFromPort)
    {   
       	OnIncomingDiagnostic objRunable = new OnIncomingDiagnostic ();
       	objRunable.m_sMsgSIP = sMsgSIP;
       	objRunable.m_sFromIP = sFromIP;
       	objRunable.m_nFromPort = nFromPort;

		mHandlerMain.post(objRunable);
    }
    
    public void OnOutgoingDiagnostic(String sMsgSIP, String sToIP,int nToPort)
    {   
       	OnOutgoingDiagnostic objRunable = new OnOutgoingDiagnostic ();
       	objRunable.m_sMsgSIP = sMsgSIP;
       	objRunable.m_sToIP = sToIP;
       	objRunable.m_nToPort = nToPort;

		mHandlerMain.post(objRunable);
    }
    


	/**
	 * Runs the runnable on this thread's looper and blocks the caller until that runnable calls
	 * RunnableNotify, so every public command is synchronous and its m_bResult or m_nResult is
	 * read only after the work has finished.
	 */
	public void PostMsg(Runnable runnable)     
	{		
		try {					
			 // Throws NullPointerException if Start has not yet created mHandler. The catch below
			 // then returns without waiting, and the caller reads a result field that was never
			 // set.
			 mHandler.post(runnable);
			 // Posting before waiting is fine even if the worker finishes first, because
			 // RunnableNotify records completion in m_objDoneRunnables. Calling this from the
			 // worker thread itself would wait forever, since the runnable being waited for sits
			 // behind the caller in the same queue.
			 RunnableWait(runnable);
		}
		catch (java.lang.NullPointerException e)
		{
			// Prints and returns, so the command's result is its field's default value.
			e.printStackTrace();
		}
	} 
	
	/**
	 * Runnables the worker has finished and whose callers have not yet seen them, so a notify
	 * that comes before the caller's wait is not lost.
	 */
	final java.util.Set<Runnable> m_objDoneRunnables = java.util.Collections.synchronizedSet(new java.util.HashSet<Runnable>());

	/**
	 * Called as the last step of every command runnable's run, on the worker thread.
	 */
	void RunnableNotify(Runnable runnable)
	{   
		// Uses the same monitor that RunnableWait holds, which makes the worker's earlier write of
		// the result visible to the waiter once it wakes.
		synchronized(runnable)
		{
			 // Marking done and notifying under the waiter's lock means the waiter either finds
			 // the mark before it waits, or is already waiting when notify fires.
			 m_objDoneRunnables.add(runnable);
			 // notify rather than notifyAll is enough, because only the one caller that posted
			 // this runnable ever waits on it.
			 runnable.notify();
		} 			
	}

	/**
	 * Blocks the calling thread on the runnable's own monitor until RunnableNotify has marked the
	 * runnable done, so a spurious wakeup or an interrupt does not return before the result field
	 * is written. There is no timeout. An interrupt is only printed, and the wait goes on.
	 */
	void RunnableWait(Runnable runnable)
	{  
		try {
			synchronized(runnable)
			{						
				// remove both tests and clears the mark, so the set holds only runnables whose
				// callers have not yet returned. None of the runnable classes override equals or
				// hashCode, so the set matches by identity and one caller's mark cannot satisfy
				// another caller's wait.
				while (!m_objDoneRunnables.remove(runnable))
					runnable.wait();
			}

		} catch (InterruptedException e) 
		{
			e.printStackTrace();
			RunnableWait(runnable);
		}  
	}
	/**
	 * Prints an interrupt and then returns early, so Start's loop simply polls again.
	 */
	private void Sleep(int nMilliSec)
	{
		try 
		{
			Thread.sleep(nMilliSec);
		}catch (InterruptedException e) {
			e.printStackTrace();
		}	   	
	}      
	
	/**
	 * Starts run() on a new thread and returns once run() has created mHandler, so the first
	 * commands are not dropped by PostMsg.
	 */
	public void Start()
	{		
		super.start();
		// Polls every millisecond with no upper bound. The volatile read of mHandler sees run's
		// write as soon as it happens.
		while (mHandler == null)
			Sleep(1);
	}

	public void Stop()
	{
		
	}		
	
	/**
	 * Each event runnable holds its event's arguments and replays them on the main thread into the
	 * same-named VaxVoIP method. None of them call RunnableNotify, since nobody waits for them.
	 */
	class OnRedirectResponse implements Runnable
	{
		int m_nLineNo;
		int m_nStatusCode;
		String m_sReasonPharase;
		String m_sContact;
		
		public void run(){
			m_objVaxVoIP.OnRedirectResponse(m_nLineNo, m_nStatusCode, m_sReasonPharase,m_sContact);
		}
	}
	
	/**
	 * Fields are package-visible and filled by OnFailToTransfer just before the post; run only
	 * reads them.
	 */
	class OnFailToTransfer implements Runnable
	{
		int m_nLineNo;
		int m_nStatusCode;
		String m_sReasonPharase;
		
	

		public void run(){
			
			m_objVaxVoIP.OnFailToTransfer( m_nLineNo, m_nStatusCode,  m_sReasonPharase);
		}
	}

	class OnOutgoingDiagnostic implements Runnable
	{
       	String m_sMsgSIP;
       	String m_sToIP;
       	int m_nToPort;

		public void run(){
			m_objVaxVoIP.OnOutgoingDiagnostic(m_sMsgSIP,m_sToIP,m_nToPort);
		}
	}
	
	class OnIncomingDiagnostic implements Runnable
	{
       	String m_sMsgSIP;
       	String m_sFromIP;
       	int m_nFromPort;

		public void run(){
			m_objVaxVoIP.OnIncomingDiagnostic(m_sMsgSIP,m_sFromIP,m_nFromPort);
		}
	}
	
	class OnCallTransferAccepted implements Runnable
	{
		int m_nLineNo;
		

		public void run(){
			
			m_objVaxVoIP.OnCallTransferAccepted(m_nLineNo);
		}
	}
	
	class OnFailureResponse implements Runnable
	{
		int m_nLineNo;
		int m_nStatusCode;
		String m_sReasonPharase;

		public void run(){
			m_objVaxVoIP.OnFailureResponse(  m_nLineNo,  m_nStatusCode, m_sReasonPharase);
		}
	}
	
	class OnProvisionalResponse implements Runnable
	{
		int m_nLineNo;
		int m_nStatusCode;
		String m_sReasonPharase;
		
		

		public void run(){
			m_objVaxVoIP.OnProvisionalResponse(   m_nLineNo,  m_nStatusCode,  m_sReasonPharase);
		}
	}
	
	class OnDisconnectCall implements Runnable
	{
		int m_nLineNo;

		public void run(){
			m_objVaxVoIP.OnDisconnectCall(   m_nLineNo);
		}
	}
	
	
	class OnConnected implements Runnable
	{
		int m_nLineNo;
		String m_sTxRTPIP ;
		int m_nTxRTPPort;
		String m_sCallId ;

		public void run(){
			m_objVaxVoIP.OnConnected( m_nLineNo, m_sTxRTPIP,  m_nTxRTPPort,  m_sCallId);
		}
	}
	
	class OnIncomingCallRingingStop implements Runnable
	{
		String m_sCallId;

		public void run(){
			m_objVaxVoIP.OnIncomingCallRingingStop( m_sCallId);
		}
	}
		
	class OnIncomingCallRingingStart implements Runnable
	{
		String m_sCallId;

		public void run(){
			m_objVaxVoIP.OnIncomingCallRingingStart( m_sCallId);
		}
	}
	
	/**
	 * Field order mirrors the VaxVoIP call, which takes the call id first and the To URI last.
	 */
	class OnIncomingCall implements Runnable
	{
		
		String m_sCallId ;
	   	String m_sDisplayName;	
	   	String m_sUserName;
	   	String m_sFromURI;
	   	String m_sToURI;

		public void run(){
			m_objVaxVoIP.OnIncomingCall(   m_sCallId, m_sDisplayName, m_sUserName, m_sFromURI, m_sToURI);
		}
	}
	
	class OnFailToConnect implements Runnable
	{
		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnFailToConnect( m_nLineNo);
		}
	}
	
	
	class OnSuccessToUnHold implements Runnable
	{
		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnSuccessToUnHold( m_nLineNo);
		}
	}
	
	
	class OnSuccessToHold implements Runnable
	{
		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnSuccessToHold( m_nLineNo);
		}
	}
	
	class OnFailToUnHold implements Runnable
	{
		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnFailToUnHold( m_nLineNo);
		}
	}
	
	class OnFailToHold implements Runnable
	{

		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnFailToHold( m_nLineNo);
		}
	}
	
	class OnTryingToUnHold implements Runnable
	{

		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnTryingToUnHold( m_nLineNo);
		}
	}

	class OnTryingToHold implements Runnable
	{

		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnTryingToHold( m_nLineNo);
		}
	}
	
	class OnConnecting implements Runnable
	{
		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnConnecting(  m_nLineNo);
		}
	}
	
	
	class OnEndCall implements Runnable
	{

		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnEndCall(  m_nLineNo);
		}
	}
	
	class OnAccepting implements Runnable
	{

		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnAccepting( m_nLineNo);
		}
	}
	
	class OnDialing implements Runnable
	{

		int m_nLineNo;
		public void run(){
			m_objVaxVoIP.OnDialing(m_nLineNo);
		}
	}
	
	/**
	 * The three failure events for register, re-register and unregister each carry a status code
	 * and reason phrase into the matching VaxVoIP method.
	 */
	class OnFailToUnRegister implements Runnable
	{
        int m_nStatusCode;
        String m_sReasonPhrase;
		public void run(){
			m_objVaxVoIP.OnFailToUnRegister(m_nStatusCode,m_sReasonPhrase);
		}
	}

	class OnFailToReRegister implements Runnable
	{
        int m_nStatusCode;
        String m_sReasonPhrase;
		public void run(){
			m_objVaxVoIP.OnFailToReRegister(m_nStatusCode,m_sReasonPhrase);
		}
	}

	class OnFailToRegister implements Runnable
	{
        int m_nStatusCode;
        String m_sReasonPhrase;
		public void run(){
			m_objVaxVoIP.OnFailToRegister(m_nStatusCode,m_sReasonPhrase);
		}
	}


	/**
	 * Events without arguments need no fields, yet a new instance is still created for each post.
	 */
	class OnTryingToUnRegister implements Runnable
	{
		public void run(){
			m_objVaxVoIP.OnTryingToUnRegister();
		}
	}


	class OnTryingToReRegister implements Runnable
	{
		public void run(){
			m_objVaxVoIP.OnTryingToReRegister();
		}
	}

	class OnTryingToRegister implements Runnable
	{
		public void run(){
			m_objVaxVoIP.OnTryingToRegister();
		}
	}


	class OnSuccessToUnRegister implements Runnable
	{
		public void run(){
			m_objVaxVoIP.OnSuccessToUnRegister();
		}
	}


	class OnSuccessToReRegister implements Runnable
	{
		public void run(){
			m_objVaxVoIP.OnSuccessToReRegister();
		}
	}

	class OnSuccessToRegister implements Runnable
	{
		public void run(){
			m_objVaxVoIP.OnSuccessToRegister();
		}
	}
	
	/**
	 * Every command runnable follows one shape: the caller fills the fields, run calls the agent
	 * on the worker and stores any answer, and RunnableNotify wakes the caller.
	 */
	class CryptCOMMRunnable implements Runnable{	    		
		boolean m_bEnable ;
		String m_sRemoteIP;
		int m_nRemotePort;
		
		public boolean m_bResult;
		        	    
        public void run() 
        {
        	m_bResult = m_objVaxSIPUserAgent.CryptCOMM(m_bEnable ,m_sRemoteIP, m_nRemotePort);
        			
	        // Must stay the last step, because the waiting caller reads m_bResult as soon as it
	        // wakes.
	        RunnableNotify(this);
        }
    };
    
    class IsMuteSpkRunnable implements Runnable{	    		
    		
		boolean m_bResult;
    	        	    
        public void run() 
        {
        	m_bResult= m_objVaxSIPUserAgent.IsMuteSpk();
        	
	        RunnableNotify(this);
        }
    };
	
    /**
     * There is no result to store here, but RunnableNotify is still required, or the caller of
     * MuteSpk would block for good.
     */
    class MuteSpkRunnable implements Runnable{	    		
    	public boolean m_bEnable ;
    	        	    
        public void run() 
        {
        	m_objVaxSIPUserAgent.MuteSpk(m_bEnable);
	        RunnableNotify(this);
        }
    };
	
    class IsDonotDisturbRunnable implements Runnable{	    		
    	
		boolean m_bResult;
    	        	    
        public void run() 
        {
        	m_bResult = m_objVaxSIPUserAgent.IsDonotDisturb();
	        RunnableNotify(this);
        }
    };
	
	
    class IsMuteMicRunnable implements Runnable{	    		
    	
		boolean m_bResult;
    	        	    
        public void run() 
        {
        	m_bResult = m_objVaxSIPUserAgent.IsMuteMic();
	        RunnableNotify(this);
        }
    };
	
    class MuteMicRunnable implements Runnable{	    		
    	public boolean m_bEnable ;
    	        	    
        public void run() 
        {
        	m_objVaxSIPUserAgent.MuteMic(m_bEnable);
	        RunnableNotify(this);
        }
    };

    class IsSpeakerOnRunnable implements Runnable{	    		
    	
		boolean m_bResult;
    	        	    
        public void run() 
        {
        	m_bResult = m_objVaxSIPUserAgent.IsSpeakerOn();
	        RunnableNotify(this);
        }
    };
    
    class SetSpeakerStateRunnable implements Runnable{	    		
    	boolean m_bSpeakerState;

    	        	    
        public void run() 
        {
        	m_objVaxSIPUserAgent.SetSpeakerState(m_bSpeakerState);
	        RunnableNotify(this);
        }
    };

    
    /**
     * Stores the agent's int answer for GetFreeLine; if the post fails, the field keeps 0.
     */
    class GetFreeLineRunnable implements Runnable{	    		
    	
    	int m_nResult;
    	        	    
        public void run() 
        {
        	m_nResult = m_objVaxSIPUserAgent.GetFreeLine();
	        RunnableNotify(this);
        }
    };
	
    class SetVoiceCodecRunnable implements Runnable{	    		
    	boolean m_bEnable;
    	int m_nCodecNo;
    	        	    
        public void run() 
        {
        	m_objVaxSIPUserAgent.SetVoiceCodec(m_bEnable,m_nCodecNo);
	        RunnableNotify(this);
        }
    };

	class SetLocalPortRTPRunnable implements Runnable{	    		
		public  int m_nPortRTP;
		        	    
        public void run() 
        {
    		m_objVaxSIPUserAgent.SetLocalPortRTP( m_nPortRTP);
	        RunnableNotify(this);
        }
    };
    	
	class SetLocalPortSIPRunnable implements Runnable{	    		
		public  int m_nPortSIP;
		        	    
        public void run() 
        {
    		m_objVaxSIPUserAgent.SetLocalPortSIP( m_nPortSIP);
	        RunnableNotify(this);
        }
    };
	
	class VaxIsOnlineRunnable implements Runnable{	    		
		/**
		 * Explicitly starts at false, which is also Java's default, so VaxIsOnline returns false
		 * when the runnable never runs.
		 */
		public  boolean m_bResult = false;
		        	    
        public void run() 
        {

    		m_bResult = m_objVaxSIPUserAgent.VaxIsOnline();
	        RunnableNotify(this);
        }
    };
	
	/**
	 * Fields are public and set one by one by VaxInit before the post; run passes them to the
	 * agent in declaration order.
	 */
	class VaxInitRunnable implements Runnable{
		 
		        
        public String m_sUserName;
       	public String m_sDisplayName ;
       	public String m_sAuthLogin ;
       	public String m_sAuthPass ;
       	public String m_sDomian ;
       	public String m_sSIPProxy ;
       	public boolean m_bRegister;
       	public int m_nTotalLines;
		
		public boolean m_bResult ;
								  
       public void run() {  			
	        
    	   m_bResult = m_objVaxSIPUserAgent.VaxInit( m_sUserName,  m_sDisplayName,  m_sAuthLogin, m_sAuthPass,  m_sDomian, m_sSIPProxy, m_bRegister,  m_nTotalLines);
    			
	        RunnableNotify(this);
       }
   };
   
   /**
    * Carries no data; it only calls the agent and then releases the waiting caller.
    */
   class VaxUnInitRunnable implements Runnable{

   public void run() 
       {
	       	m_objVaxSIPUserAgent.VaxUnInit(); 
	        RunnableNotify(this);
       }
   };
   
   class DiagnosticLogRunnable implements Runnable{	    		
	   public  Boolean m_bResult;
	   public boolean m_bEnable;

       public void run() 
       {
   		m_bResult = m_objVaxSIPUserAgent.DiagnosticLog( m_bEnable);
	        RunnableNotify(this);
       }
   };

   class SpeakerPhoneRunnable implements Runnable{	    		
	   public  boolean m_bResult;
	   public boolean m_bEnable;
	
       public void run() 
       {
   		m_bResult = m_objVaxSIPUserAgent.SpeakerPhone( m_bEnable);
	        RunnableNotify(this);
       }
   };
   
   class DonotDisturbRunnable implements Runnable{	    		
	   public  boolean m_bResult;
	   public boolean m_bEnable;
      
       public void run() 
       {
   		m_bResult = m_objVaxSIPUserAgent.DonotDisturb( m_bEnable);
	        RunnableNotify(this);
       }
   };
   
   class GetEchoCancellationRunnable implements Runnable{	    		
	   public  boolean m_bResult;
	
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.GetEchoCancellation();

	        RunnableNotify(this);
       }
   };
   
   class SetEchoCancellationRunnable implements Runnable{	    		
	   public  boolean m_bResult;
	   public boolean m_bEnable;
	  
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.SetEchoCancellation( m_bEnable);
	        RunnableNotify(this);
       }
   };

   
   class VoiceChangerRunnable implements Runnable{	    		
   	
	   public  boolean m_bResult;
   	   public int m_nPitch;
   
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.VoiceChanger( m_nPitch);
   		
	        RunnableNotify(this);
       }
   };  
  

   class SpkGetAutoGainRunnable implements Runnable{	    		
   
	   public  int m_nResult;
  
       public void run() 
       {
    	   
   		m_nResult = m_objVaxSIPUserAgent.SpkGetAutoGain();
	        RunnableNotify(this);
       }
   };  
   
   class SpkSetAutoGainRunnable implements Runnable{	    		
   
	   public  boolean m_bResult;
	   	public int m_nValue;
  
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.SpkSetAutoGain( m_nValue);
	        RunnableNotify(this);
       }
   };     
   
   class MicGetAutoGainRunnable implements Runnable{	    		
	   
	   public  int m_nResult;
    
       public void run() 
       {
    	   
   		m_nResult = m_objVaxSIPUserAgent.MicGetAutoGain();
	        RunnableNotify(this);
       }
   };  
   
   class MicSetAutoGainRunnable implements Runnable{	    		
	   
	   public  boolean m_bResult;
	   	public int m_nValue;
    
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.MicSetAutoGain( m_nValue);
	        RunnableNotify(this);
       }
   };  
   
   class SpkGetSoftBoostRunnable implements Runnable{	    		
	   
	   public  boolean m_bResult;
     
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.SpkGetSoftBoost();
	        RunnableNotify(this);
       }
   };  
   
   class SpkSetSoftBoostRunnable implements Runnable{	    		
	   
	   public  boolean m_bResult;
	   	public boolean m_bEnable;
     
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.SpkSetSoftBoost( m_bEnable);
	        RunnableNotify(this);
       }
   };  

   class MicGetSoftBoostRunnable implements Runnable{	    		
	   
	   public  boolean m_bResult;
    
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.MicGetSoftBoost();
	        RunnableNotify(this);
       }
   };  
   
   class MicSetSoftBoostRunnable implements Runnable{	    		
	   
	   public  boolean m_bResult;
	   	public boolean m_bEnable;
    
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.MicSetSoftBoost( m_bEnable);
	        RunnableNotify(this);
       }
   };  
   
   class MuteLineSPKRunnable implements Runnable{	    		
   	
	   public  boolean m_bResult;
	   	public int m_nLineNo;
	   	public boolean m_bEnable;  
   
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.MuteLineSPK(m_nLineNo, m_bEnable);
	        RunnableNotify(this);
       }
   };  
   
   class MuteLineMICRunnable implements Runnable{	    		
	   
	   public  boolean m_bResult;
	   	public int m_nLineNo;
	   	public boolean m_bEnable;  
       
       public void run() 
       {
    	   
   		m_bResult = m_objVaxSIPUserAgent.MuteLineMIC(m_nLineNo, m_bEnable);
	        RunnableNotify(this);
       }
   };  
   
   class GetVaxObjectErrorRunnable implements Runnable{	    		
	   
	   public  int m_nResult;

       public void run() 
       {
    	   
   		m_nResult = m_objVaxSIPUserAgent.GetVaxObjectError();
	        RunnableNotify(this);
       }
   };  
   
   class SetLicenceKeyRunable implements Runnable{	    	
	   
	   public String m_sLicenceKey;
       public boolean m_bResult;
       
       public void run() {
    	   
	       m_bResult = m_objVaxSIPUserAgent.SetLicenceKey( m_sLicenceKey);
	       RunnableNotify(this);
       }
       
   };
		
   /**
    * Void command runnable: it calls the agent and then notifies, with no result field.
    */
   class DisableKeepAliveRunnable implements Runnable{	    		
       
	   public void run() 
       {
    	   
		   m_objVaxSIPUserAgent.DisableKeepAlive();
	        RunnableNotify(this);
       }
   };   
	
   /**
    * Holds the seconds value and the agent's boolean answer for EnableKeepAlive.
    */
   class EnableKeepAliveRunnable implements Runnable{	    		
   	int m_nSeconds;
   	public boolean m_bResult;
       
       public void run() 
       {
    	   
    	  m_bResult = m_objVaxSIPUserAgent.EnableKeepAlive(m_nSeconds);
	        RunnableNotify(this);
       }
   };
		
   class SelectVoiceCodecRunnable implements Runnable{	    		
		int m_nCodecNo;
		public boolean m_bResult;
       
       public void run() 
       {
    	   
    	   m_bResult = m_objVaxSIPUserAgent.SelectVoiceCodec(m_nCodecNo);
	        RunnableNotify(this);
       }
   };
		
   class DeselectVoiceCodecRunnable implements Runnable{	    		
		int m_nCodecNo;

		public boolean m_bResult;
       
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.DeselectVoiceCodec(m_nCodecNo);
    	   RunnableNotify(this);
       	}
   };
		
   class SelectAllVoiceCodecRunnable implements Runnable{	    		
       
       	public void run() 
       	{
    	   
    	   m_objVaxSIPUserAgent.SelectAllVoiceCodec();
    	   RunnableNotify(this);
       	}
   };  
	
   class DeselectAllVoiceCodecRunnable implements Runnable{	    		
       
       	public void run() 
       	{
    	   
    	   m_objVaxSIPUserAgent.DeselectAllVoiceCodec();
    	   RunnableNotify(this);
       	}
   };  
		
   class DigitDTMFRunnable implements Runnable{	    		
       
		int m_nLineNo;
		int  m_nDigit;
		public boolean m_bResult;
		
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.DigitDTMF(m_nLineNo,m_nDigit);
    	   RunnableNotify(this);
       	}
   };
		
   class ForceInbandDTMFRunnable implements Runnable{	    		
       
		int m_nLineNo;
		boolean m_bEnable;
		public boolean m_bResult;
		
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.ForceInbandDTMF(m_nLineNo,m_bEnable);
    	   RunnableNotify(this);
       	}
   };
		
   /**
    * Carries all four OpenLine arguments and stores the agent's answer for the caller.
    */
   class OpenLineRunnable implements Runnable{	    		
       
		int m_nLineNo;
		boolean  m_bBindToRTPRxIP;
		String m_sRTPRxIP;
		int m_nRTPRxPort;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.OpenLine( m_nLineNo,  m_bBindToRTPRxIP, m_sRTPRxIP, m_nRTPRxPort);
    	   RunnableNotify(this);
       	}
   };
		
   class IsLineHoldRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.IsLineHold( m_nLineNo);
    	   RunnableNotify(this);
       	}
   };
		
   class IsLineBusyRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.IsLineBusy( m_nLineNo );
    	   RunnableNotify(this);
       	}
   };
		
   class IsLineOpenRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.IsLineOpen( m_nLineNo );
    	   RunnableNotify(this);
       	}
   };
     
   class IsLineConnectedRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.IsLineConnected( m_nLineNo);
    	   RunnableNotify(this);
       	}
   };
		
   class UnHoldLineRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.UnHoldLine( m_nLineNo);
    	   RunnableNotify(this);
       	}
   };
		
   class HoldLineRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.HoldLine( m_nLineNo);
    	   RunnableNotify(this);
       	}
   };
		
   class TransferCallRunnable implements Runnable{	    		
       
		int m_nLineNo;
		String m_sToURI;
		public boolean m_bResult;
			
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.TransferCall(m_nLineNo, m_sToURI);
    	   RunnableNotify(this);
       	}
   };
		
   class TransferCallExRunnable implements Runnable{	    		
       
		int m_nLineNo;
		String m_sToUserName;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.TransferCallEx( m_nLineNo, m_sToUserName);
    	   RunnableNotify(this);
       	}
   };
		
   /**
    * The two line numbers are passed to the agent in the same A then B order in which JoinTwoLine
    * stored them.
    */
   class JoinTwoLineRunnable implements Runnable{	    		
       
		int m_nLineNoA;
		int m_nLineNoB;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.JoinTwoLine( m_nLineNoA, m_nLineNoB);
    	   RunnableNotify(this);
       	}
   };
		
   class RejectCallRunnable implements Runnable{	    		
       
		String m_sCallId;
		public boolean m_bResult;
				
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.RejectCall( m_sCallId);
    	   RunnableNotify(this);
       	}
   };
		
   /**
    * Forwards the call id together with the line and both device ids, in the parameter order
    * AcceptCall received them.
    */
   class AcceptCallRunnable implements Runnable{	    		
       
		int m_nLineNo;
		String m_sCallId;
		int m_nInputDeviceId;
		int m_nOutputDeviceId;	
		public boolean m_bResult;
						
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.AcceptCall(m_nLineNo, m_sCallId,m_nInputDeviceId,m_nOutputDeviceId);
    	   RunnableNotify(this);
       	}
   };
		
   class DisconnectRunnable implements Runnable{	    		
       
		int m_nLineNo;
		public boolean m_bResult;
		
		
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.Disconnect(m_nLineNo);
    	   RunnableNotify(this);
       	}
   };
		
   /**
    * Same layout as DialCallRunnable, with a URI in place of the dial string.
    */
   class ConnectRunnable implements Runnable{	    		
       
		int m_nLineNo;
		String m_sToURI;
		int m_nInputDeviceId;
		int m_nOutputDeviceId;	
		public boolean m_bResult;
					
       	public void run() 
       	{
    	   
    	   m_bResult = m_objVaxSIPUserAgent.Connect(m_nLineNo,m_sToURI,m_nInputDeviceId,m_nOutputDeviceId);
    	   RunnableNotify(this);
       	}
   };
		
   class DialCallRunnable implements Runnable{	    		
       
		int m_nLineNo;
		String m_sDialNo;
		int m_nInputDeviceId;
		int m_nOutputDeviceId;
		public boolean m_bResult;
	
		
       	public void run() 
       	{
    	   
    	   // The agent call runs on the worker thread; its answer is stored before RunnableNotify,
    	   // so DialCall returns that value.
    	   m_bResult = m_objVaxSIPUserAgent.DialCall(m_nLineNo,m_sDialNo,m_nInputDeviceId,m_nOutputDeviceId);
    	   RunnableNotify(this);
       	}
   };
}
