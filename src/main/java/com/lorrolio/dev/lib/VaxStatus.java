/*
 * Keeps the latest status text for one account and for each call line in a single shared object,
 * and passes every change on to listeners. Registration events (trying, success or failure to
 * register, re-register or unregister) overwrite the one account string and notify both listeners
 * through OnStatusAccount. Call events (connecting, hold, unhold, transfer, responses, end)
 * overwrite that line's entry and notify only the phone listener through OnStatusPhone. Each
 * handler stores the text before notifying, so a listener that reads GetLineStatus or
 * GetPhoneAccountStatus inside its callback already sees the new value. Diagnostic and
 * incoming-call handlers change nothing.
 */
package com.lorrolio.dev.lib;

import com.lorrolio.dev.enums.EAccountState;
import com.lorrolio.dev.enums.EPhoneState;
import com.lorrolio.dev.interfaces.IAccountStatusListener;

public class VaxStatus  {

	/**
	 * Created on the first getInstance call and kept for the life of the class, so every caller
	 * shares the same statuses and listeners.
	 */
	private static VaxStatus m_objVaxStatus;
	
	
	/**
	 * Receives only account events. The phone listener below receives both account and line
	 * events.
	 */
	IAccountStatusListener mObjAccountListener;
	/**
	 * The only listener told about per-line changes. With no listener set, line status is still
	 * stored but nobody is notified.
	 */
	IAccountStatusListener mPhoneAccountListener;
	
	/**
	 * Stays null until the first account event arrives. The failure handlers store the reason
	 * phrase exactly as passed, so it can also become null again.
	 */
	String m_objAccountStatus;	
	// Status text per line
	String[] m_objLineStatus = new String[VaxVoIP.TOTAL_LINE_COUNT];
	

	/**
	 * Every line starts with the same text that OnEndCall and OnDisconnectCall restore, so a
	 * finished line reads exactly like an unused one.
	 */
	private  VaxStatus(){
		
		for(int LineNo = 0; LineNo < VaxVoIP.TOTAL_LINE_COUNT ; LineNo++){
			m_objLineStatus[LineNo] = "Ready To Use!"; 
		}
	}
	
	/**
	 * Builds the instance on the first call and returns it on every later call. A listener set
	 * through one reference therefore applies to all users.
	 */
	public static VaxStatus getInstance(){
		if(m_objVaxStatus == null){
			m_objVaxStatus = new VaxStatus();
		}
		return m_objVaxStatus;
	}
	
	/**
	 * nLineNo must lie in 0 to TOTAL_LINE_COUNT minus 1, or an ArrayIndexOutOfBoundsException is
	 * thrown. Every per-line handler below has the same bound.
	 */
	public String GetLineStatus(int nLineNo){
		return m_objLineStatus[nLineNo];
	}
	
	public String GetPhoneAccountStatus(){
		return m_objAccountStatus;
	}
	
	/**
	 * Holds one listener only, so a new call replaces the previous one. Passing null turns these
	 * notifications off.
	 */
	public void SetPhoneStatusListener(IAccountStatusListener listener){
		mPhoneAccountListener = listener;
	}
	
	public void SetAccountStatusListener(IAccountStatusListener listener){
		mObjAccountListener = listener;
	}

	/**
	 * These diagnostic and incoming-call handlers neither store anything nor notify anyone.
	 */
	public void OnIncomingDiagnostic(String sMsgSIP, String sFromIP, int nFromPort){
		
	}
	public void OnOutgoingDiagnostic(String sMsgSIP, String sToIP, int nToPort){
		
	}
	public void OnIncomingCallRingingStart(String sCallId){
		
	}
	public void OnIncomingCallRingingStop(String sCallId){
		
	}
	public void OnIncomingCall(String sCallId, String sDisplayName, String sUserName, String sFromURI, String sToURI){
		
	}
	/**
	 * The account listener is always called before the phone listener. The same order holds in
	 * every account handler.
	 */
	public void OnSuccessToRegister(){
		
		m_objAccountStatus = "Account Registered";
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnSuccessToRegister, m_objAccountStatus);
		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnSuccessToRegister, m_objAccountStatus);
		}
				
	}
	
	public void OnSuccessToReRegister(){
		
		m_objAccountStatus = "Account ReRegistered";
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnSuccessToReRegister, m_objAccountStatus);
		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnSuccessToReRegister, m_objAccountStatus);
		}
	}
	
	public void OnSuccessToUnRegister(){
		
		m_objAccountStatus = "Account UnRegistered";
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnSuccessToUnRegister, m_objAccountStatus);
		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnSuccessToUnRegister, m_objAccountStatus);
		}
		
	}
	
	public void OnTryingToRegister(){
		
		m_objAccountStatus = "Trying To Register";

		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnTryingToRegister, m_objAccountStatus);
		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnTryingToRegister, m_objAccountStatus);
		}
		
	}
	
	public void OnTryingToReRegister(){
		
		m_objAccountStatus = "Trying To ReRegister";
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnTryingToReRegister, m_objAccountStatus);
		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnTryingToReRegister, m_objAccountStatus);
		}
		
	}
	public void OnTryingToUnRegister(){
		
		m_objAccountStatus = "Trying To UnRegister";
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnTryingToUnRegister, m_objAccountStatus);		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnTryingToUnRegister, m_objAccountStatus);
		}
		
		
	}
	
	/**
	 * nStatusCode is neither stored nor forwarded, because OnStatusAccount takes no code. For
	 * example, code 403 with phrase "Forbidden" leaves the account status as "Forbidden" and the
	 * code is lost.
	 */
	public void OnFailToRegister(int nStatusCode, String sReasonPhrase){
		
		m_objAccountStatus = sReasonPhrase;
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnFailToRegister, m_objAccountStatus);		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnFailToRegister, m_objAccountStatus);
		}
	}
	public void OnFailToReRegister(int nStatusCode, String sReasonPhrase){
		
		m_objAccountStatus = sReasonPhrase;
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnFailToReRegister, m_objAccountStatus);		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnFailToReRegister, m_objAccountStatus);
		}
		
		
	}
	public void OnFailToUnRegister(int nStatusCode, String sReasonPhrase){
		
		m_objAccountStatus = sReasonPhrase;
		
		if(mObjAccountListener != null){
			mObjAccountListener.OnStatusAccount(EAccountState.OnFailToUnRegister, m_objAccountStatus);		}
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusAccount(EAccountState.OnFailToUnRegister, m_objAccountStatus);
		}
	}
	
	/**
	 * Line events without a response code pass 0 as the status code. Only the provisional,
	 * failure, redirect and transfer-failure handlers forward a real code.
	 */
	public void OnConnecting(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Connecting Call";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnConnecting, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
		
	}
	
	public void OnTryingToHold(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Trying To Hold";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnTryingToHold, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	public void OnTryingToUnHold(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Trying To UnHold";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnTryingToUnHold, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	
	public void OnFailToHold(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Failed To Hold";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnFailToHold, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	public void OnFailToUnHold(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Fail To UnHold";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnFailToUnHold, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
		
	}
	public void OnSuccessToHold(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Call On Hold";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnSuccessToHold, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
		
	}	
	/**
	 * Sets the same text as OnConnected, so a listener can only tell resume from first connect by
	 * the EPhoneState value.
	 */
	public void OnSuccessToUnHold(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Call Connected";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnSuccessToUnHold, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	
	public void OnFailToConnect(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Fail To Connect";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnFailToConnect, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	
	/**
	 * The RTP address, port and call id are not kept or forwarded; only the line number and text
	 * reach the listener.
	 */
	public void OnConnected(int nLineNo, String sTxRTPIP, int nTxRTPPort, String sCallId){
		
		m_objLineStatus[nLineNo] = "Call Connected";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnConnected, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	
	/**
	 * The reason phrase replaces the line text and the code is passed through. For example, 180
	 * with "Ringing" makes GetLineStatus return "Ringing" and the listener receives 180.
	 */
	public void OnProvisionalResponse(int nLineNo, int nStatusCode, String sReasonPharase){
		
		m_objLineStatus[nLineNo] = sReasonPharase;
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnProvisionalResponse, nLineNo, nStatusCode, m_objLineStatus[nLineNo]);
		}
		
	}
	
	public void OnFailureResponse(int nLineNo, int nStatusCode, String sReasonPharase){
		
		m_objLineStatus[nLineNo] = sReasonPharase;
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnFailureResponse, nLineNo, nStatusCode, m_objLineStatus[nLineNo]);
		}
		
	}
	
	/**
	 * sContact is dropped. Only the code and phrase reach the listener, just as for failure
	 * responses.
	 */
	public void OnRedirectResponse(int nLineNo, int nStatusCode, String sReasonPharase, String sContact){
		
		
		m_objLineStatus[nLineNo] = sReasonPharase;
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnRedirectResponse, nLineNo, nStatusCode, m_objLineStatus[nLineNo]);
		}
		
	}
	
	/**
	 * End and disconnect both return the line to its starting text. The two differ only in the
	 * EPhoneState value sent.
	 */
	public void OnEndCall(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Ready To Use!";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnEndCall, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	
	public void OnDisconnectCall(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Ready To Use!";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnDisconnectCall, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
	}
	
	public void OnCallTransferAccepted(int nLineNo){
		
		m_objLineStatus[nLineNo] = "Transfer Accepted";
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnCallTransferAccepted, nLineNo, 0, m_objLineStatus[nLineNo]);
		}
		
	}	
	/**
	 * Stores the phrase and forwards the code, just like OnFailureResponse, but reports it as
	 * OnFailToTransfer.
	 */
	public void OnFailToTransfer(int nLineNo, int nStatusCode, String sReasonPharase){
		
		m_objLineStatus[nLineNo] = sReasonPharase;
		if(mPhoneAccountListener != null){
			mPhoneAccountListener.OnStatusPhone(EPhoneState.OnFailToTransfer, nLineNo, nStatusCode, m_objLineStatus[nLineNo]);
		}
		
	}
	
}
