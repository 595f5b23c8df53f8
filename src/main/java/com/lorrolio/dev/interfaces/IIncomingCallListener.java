package com.lorrolio.dev.interfaces;

/**
 * Receives the incoming-call events that VaxVoIP passes on.
 */
public interface IIncomingCallListener {

	void OnIncomingCall(String sCallId, String sDisplayName, String sUserName, String sFromURI, String sToURI);

	void OnIncomingCallRingingStop(String sCallId);

	void OnConnected(int nLineNo, String sTxRTPIP, int nTxRTPPort, String sCallId);
}
