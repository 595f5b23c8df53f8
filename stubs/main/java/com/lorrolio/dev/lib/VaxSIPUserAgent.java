package com.lorrolio.dev.lib;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the vendor's native SIP and audio engine (VaxSIPUserAgent): a device part, not
 * rebuilt here. It plays no audio; it keeps the engine's state (online, five lines: open, busy,
 * connected, held; mute, speaker, codecs, ports, tunnel) and reports through VaxThread's On...
 * methods the way the engine does. Its registration and each dial go to the provider's server
 * (the SIP proxy VaxInit receives, host:port; the backend stand-in) as a plain HTTP request whose
 * answer is a SIP status line ("200 OK", "180 Ringing", "402 Payment Required", ...); a server
 * that can't be reached answers "408 Request Timeout".
 * VaxInit with register -> trying, then success to register on 200, else fail to register with
 * the server's code; DialCall on a free open line -> dialing, connecting, then on 180 Ringing the
 * provisional response and connected once the far end answers, else a failure response with the
 * server's code and the line free again; Disconnect -> disconnect and end call; hold/unhold ->
 * trying, then success. A call before VaxInit or on a busy or unopened line fails with
 * OnFailToConnect; hold/unhold of a line that is not connected fail with their failure events.
 * VaxUnInit drops registration and lines without events. There are no incoming calls, and
 * transfer, accept and reject are refused. SetLicenceKey always refuses.
 *
 * Timing: VaxThread runs every command on its worker thread, and each On... call there only
 * queues the event on the main looper. So the events a command raises reach VaxStatus in order,
 * after the command has returned, the next time the main looper runs (under Robolectric:
 * shadowOf(getMainLooper()).idle()). Only the far end's answer waits: it is posted to the main
 * looper RING_MILLIS (2 s) after the dial (under Robolectric: idleFor 2 s); a call ended before
 * then was never answered.
 */
public class VaxSIPUserAgent {

	static final int RING_MILLIS = 2000;
	static final int TOTAL_LINES = 5;
	static final int TOTAL_CODECS = 5;

	// Values GetVaxObjectError returns for the last failed command
	static final int ERROR_NOT_ONLINE = 1;
	static final int ERROR_ALREADY_ONLINE = 2;
	static final int ERROR_LINE = 3;
	static final int ERROR_NOT_SUPPORTED = 4;
	static final int ERROR_LICENCE_KEY = 5;

	VaxThread m_objVaxThread;
	Handler m_objHandlerMain = new Handler(Looper.getMainLooper());

	boolean m_bOnline;
	String m_sAuthLogin;
	String m_sAuthPass;
	String m_sSIPProxy;
	boolean[] m_bLineOpen = new boolean[TOTAL_LINES];
	boolean[] m_bLineBusy = new boolean[TOTAL_LINES];
	boolean[] m_bLineConnected = new boolean[TOTAL_LINES];
	boolean[] m_bLineHold = new boolean[TOTAL_LINES];
	String[] m_sLineCallId = new String[TOTAL_LINES];
	int m_nCallCount;
	int m_nError;

	boolean m_bMuteMic;
	boolean m_bMuteSpk;
	boolean m_bSpeakerOn;
	boolean m_bDonotDisturb;
	boolean m_bEchoCancellation;
	boolean m_bMicSoftBoost;
	boolean m_bSpkSoftBoost;
	int m_nMicAutoGain;
	int m_nSpkAutoGain;
	boolean[] m_bCodec = new boolean[TOTAL_CODECS];
	int m_nPortSIP;
	int m_nPortRTP;
	boolean m_bTunnel;
	String m_sTunnelIP;
	int m_nTunnelPort;

	public VaxSIPUserAgent(VaxThread objVaxThread) {
		m_objVaxThread = objVaxThread;
	}

	private boolean IsLine(int nLineNo) {
		return nLineNo >= 0 && nLineNo < TOTAL_LINES;
	}

	private boolean Fail(int nError) {
		m_nError = nError;
		return false;
	}

	/**
	 * Sends the account's credentials and the dialed number to the provider's server and returns
	 * the SIP status line it answers.
	 */
	private String Request(String sPath, String sDialNo) {
		try {
			URL objUrl = new URL("http://" + m_sSIPProxy + sPath + "?user=" + URLEncoder.encode(m_sAuthLogin, "UTF-8")
					+ "&password=" + URLEncoder.encode(m_sAuthPass, "UTF-8") + "&number=" + URLEncoder.encode(sDialNo, "UTF-8"));
			try (BufferedReader objReader = new BufferedReader(new InputStreamReader(objUrl.openStream(), "UTF-8"))) {
				return objReader.readLine();
			}
		} catch (IOException e) {
			return "408 Request Timeout";
		}
	}

	private static int StatusCode(String sStatusLine) {
		return Integer.parseInt(sStatusLine.substring(0, 3));
	}

	public synchronized boolean VaxInit(String sUserName, String sDisplayName, String sAuthLogin, String sAuthPass, String sDomain, String sSIPProxy, boolean bRegister, int nTotalLines) {
		if (m_bOnline)
			return Fail(ERROR_ALREADY_ONLINE);

		m_bOnline = true;
		m_sAuthLogin = sAuthLogin;
		m_sAuthPass = sAuthPass;
		m_sSIPProxy = sSIPProxy;
		for (int nLineNo = 0; nLineNo < TOTAL_LINES; nLineNo++)
			m_bLineOpen[nLineNo] = nLineNo < nTotalLines;

		if (bRegister) {
			m_objVaxThread.OnTryingToRegister();
			String sStatus = Request("/sip/register", "");
			if (StatusCode(sStatus) == 200)
				m_objVaxThread.OnSuccessToRegister();
			else
				m_objVaxThread.OnFailToRegister(StatusCode(sStatus), sStatus.substring(4));
		}
		return true;
	}

	public synchronized void VaxUnInit() {
		m_bOnline = false;
		for (int nLineNo = 0; nLineNo < TOTAL_LINES; nLineNo++) {
			m_bLineOpen[nLineNo] = m_bLineBusy[nLineNo] = m_bLineConnected[nLineNo] = m_bLineHold[nLineNo] = false;
			m_sLineCallId[nLineNo] = null;
		}
	}

	public synchronized boolean VaxIsOnline() {
		return m_bOnline;
	}

	public synchronized boolean OpenLine(int nLineNo, boolean bBindToRTPRxIP, String sRTPRxIP, int nRTPRxPort) {
		if (!m_bOnline)
			return Fail(ERROR_NOT_ONLINE);
		if (!IsLine(nLineNo))
			return Fail(ERROR_LINE);

		m_bLineOpen[nLineNo] = true;
		return true;
	}

	public synchronized int GetFreeLine() {
		for (int nLineNo = 0; nLineNo < TOTAL_LINES; nLineNo++) {
			if (m_bLineOpen[nLineNo] && !m_bLineBusy[nLineNo])
				return nLineNo;
		}
		return -1;
	}

	public synchronized boolean DialCall(final int nLineNo, String sDialNo, int nInputDeviceId, int nOutputDeviceId) {
		if (!m_bOnline || !IsLine(nLineNo) || !m_bLineOpen[nLineNo] || m_bLineBusy[nLineNo]) {
			if (IsLine(nLineNo))
				m_objVaxThread.OnFailToConnect(nLineNo);
			return Fail(m_bOnline ? ERROR_LINE : ERROR_NOT_ONLINE);
		}

		final String sCallId = "call-" + (++m_nCallCount);
		m_bLineBusy[nLineNo] = true;
		m_sLineCallId[nLineNo] = sCallId;

		m_objVaxThread.OnDialing(nLineNo);
		m_objVaxThread.OnConnecting(nLineNo);
		String sStatus = Request("/sip/invite", sDialNo);
		if (StatusCode(sStatus) != 180) {
			m_bLineBusy[nLineNo] = false;
			m_sLineCallId[nLineNo] = null;
			m_objVaxThread.OnFailureResponse(nLineNo, StatusCode(sStatus), sStatus.substring(4));
			return true;
		}
		m_objVaxThread.OnProvisionalResponse(nLineNo, 180, sStatus.substring(4));

		m_objHandlerMain.postDelayed(new Runnable() {
			public void run() {
				Answer(nLineNo, sCallId);
			}
		}, RING_MILLIS);
		return true;
	}

	/**
	 * The far end answers, unless the call on that line has ended in the meantime.
	 */
	synchronized void Answer(int nLineNo, String sCallId) {
		if (!sCallId.equals(m_sLineCallId[nLineNo]))
			return;

		m_bLineConnected[nLineNo] = true;
		m_objVaxThread.OnConnected(nLineNo, "127.0.0.1", m_nPortRTP, sCallId);
	}

	public boolean Connect(int nLineNo, String sToURI, int nInputDeviceId, int nOutputDeviceId) {
		return DialCall(nLineNo, sToURI, nInputDeviceId, nOutputDeviceId);
	}

	public synchronized boolean Disconnect(int nLineNo) {
		if (!IsLine(nLineNo) || !m_bLineBusy[nLineNo])
			return Fail(ERROR_LINE);

		m_bLineBusy[nLineNo] = m_bLineConnected[nLineNo] = m_bLineHold[nLineNo] = false;
		m_sLineCallId[nLineNo] = null;

		m_objVaxThread.OnDisconnectCall(nLineNo);
		m_objVaxThread.OnEndCall(nLineNo);
		return true;
	}

	public synchronized boolean HoldLine(int nLineNo) {
		if (!IsLine(nLineNo))
			return Fail(ERROR_LINE);
		if (!m_bLineConnected[nLineNo] || m_bLineHold[nLineNo]) {
			m_objVaxThread.OnFailToHold(nLineNo);
			return Fail(ERROR_LINE);
		}

		m_bLineHold[nLineNo] = true;
		m_objVaxThread.OnTryingToHold(nLineNo);
		m_objVaxThread.OnSuccessToHold(nLineNo);
		return true;
	}

	public synchronized boolean UnHoldLine(int nLineNo) {
		if (!IsLine(nLineNo))
			return Fail(ERROR_LINE);
		if (!m_bLineConnected[nLineNo] || !m_bLineHold[nLineNo]) {
			m_objVaxThread.OnFailToUnHold(nLineNo);
			return Fail(ERROR_LINE);
		}

		m_bLineHold[nLineNo] = false;
		m_objVaxThread.OnTryingToUnHold(nLineNo);
		m_objVaxThread.OnSuccessToUnHold(nLineNo);
		return true;
	}

	public synchronized boolean IsLineOpen(int nLineNo) {
		return IsLine(nLineNo) && m_bLineOpen[nLineNo];
	}

	public synchronized boolean IsLineBusy(int nLineNo) {
		return IsLine(nLineNo) && m_bLineBusy[nLineNo];
	}

	public synchronized boolean IsLineConnected(int nLineNo) {
		return IsLine(nLineNo) && m_bLineConnected[nLineNo];
	}

	public synchronized boolean IsLineHold(int nLineNo) {
		return IsLine(nLineNo) && m_bLineHold[nLineNo];
	}

	public boolean DigitDTMF(int nLineNo, int nDigit) {
		return IsLineConnected(nLineNo) || Fail(ERROR_LINE);
	}

	public boolean ForceInbandDTMF(int nLineNo, boolean bEnable) {
		return IsLine(nLineNo) || Fail(ERROR_LINE);
	}

	public boolean JoinTwoLine(int nLineNoA, int nLineNoB) {
		return (IsLineConnected(nLineNoA) && IsLineConnected(nLineNoB)) || Fail(ERROR_LINE);
	}

	public boolean TransferCall(int nLineNo, String sToURI) {
		return Fail(ERROR_NOT_SUPPORTED);
	}

	public boolean TransferCallEx(int nLineNo, String sToUserName) {
		return Fail(ERROR_NOT_SUPPORTED);
	}

	public boolean AcceptCall(int nLineNo, String sCallId, int nInputDeviceId, int nOutputDeviceId) {
		return Fail(ERROR_NOT_SUPPORTED);
	}

	public boolean RejectCall(String sCallId) {
		return Fail(ERROR_NOT_SUPPORTED);
	}

	public boolean SetLicenceKey(String sLicenceKey) {
		return Fail(ERROR_LICENCE_KEY);
	}

	public int GetVaxObjectError() {
		return m_nError;
	}

	public void SetLocalPortSIP(int nPortSIP) {
		m_nPortSIP = nPortSIP;
	}

	public void SetLocalPortRTP(int nPortRTP) {
		m_nPortRTP = nPortRTP;
	}

	public boolean CryptCOMM(boolean bEnable, String sRemoteIP, int nRemotePort) {
		m_bTunnel = bEnable;
		m_sTunnelIP = sRemoteIP;
		m_nTunnelPort = nRemotePort;
		return true;
	}

	public void SetVoiceCodec(boolean bEnable, int nCodecNo) {
		if (nCodecNo >= 0 && nCodecNo < TOTAL_CODECS)
			m_bCodec[nCodecNo] = bEnable;
	}

	public boolean SelectVoiceCodec(int nCodecNo) {
		if (nCodecNo < 0 || nCodecNo >= TOTAL_CODECS)
			return Fail(ERROR_NOT_SUPPORTED);
		m_bCodec[nCodecNo] = true;
		return true;
	}

	public boolean DeselectVoiceCodec(int nCodecNo) {
		if (nCodecNo < 0 || nCodecNo >= TOTAL_CODECS)
			return Fail(ERROR_NOT_SUPPORTED);
		m_bCodec[nCodecNo] = false;
		return true;
	}

	public void SelectAllVoiceCodec() {
		java.util.Arrays.fill(m_bCodec, true);
	}

	public void DeselectAllVoiceCodec() {
		java.util.Arrays.fill(m_bCodec, false);
	}

	public boolean EnableKeepAlive(int nSeconds) {
		return true;
	}

	public void DisableKeepAlive() {
	}

	public void MuteMic(boolean bEnable) {
		m_bMuteMic = bEnable;
	}

	public boolean IsMuteMic() {
		return m_bMuteMic;
	}

	public void MuteSpk(boolean bEnable) {
		m_bMuteSpk = bEnable;
	}

	public boolean IsMuteSpk() {
		return m_bMuteSpk;
	}

	public boolean MuteLineMIC(int nLineNo, boolean bEnable) {
		return IsLine(nLineNo) || Fail(ERROR_LINE);
	}

	public boolean MuteLineSPK(int nLineNo, boolean bEnable) {
		return IsLine(nLineNo) || Fail(ERROR_LINE);
	}

	public void SetSpeakerState(boolean bSpeakerState) {
		m_bSpeakerOn = bSpeakerState;
	}

	public boolean SpeakerPhone(boolean bEnable) {
		m_bSpeakerOn = bEnable;
		return true;
	}

	public boolean IsSpeakerOn() {
		return m_bSpeakerOn;
	}

	public boolean DonotDisturb(boolean bEnable) {
		m_bDonotDisturb = bEnable;
		return true;
	}

	public boolean IsDonotDisturb() {
		return m_bDonotDisturb;
	}

	public boolean SetEchoCancellation(boolean bEnable) {
		m_bEchoCancellation = bEnable;
		return true;
	}

	public boolean GetEchoCancellation() {
		return m_bEchoCancellation;
	}

	public boolean MicSetSoftBoost(boolean bEnable) {
		m_bMicSoftBoost = bEnable;
		return true;
	}

	public boolean MicGetSoftBoost() {
		return m_bMicSoftBoost;
	}

	public boolean SpkSetSoftBoost(boolean bEnable) {
		m_bSpkSoftBoost = bEnable;
		return true;
	}

	public boolean SpkGetSoftBoost() {
		return m_bSpkSoftBoost;
	}

	public boolean MicSetAutoGain(int nValue) {
		m_nMicAutoGain = nValue;
		return true;
	}

	public int MicGetAutoGain() {
		return m_nMicAutoGain;
	}

	public boolean SpkSetAutoGain(int nValue) {
		m_nSpkAutoGain = nValue;
		return true;
	}

	public int SpkGetAutoGain() {
		return m_nSpkAutoGain;
	}

	public boolean VoiceChanger(int nPitch) {
		return true;
	}

	public boolean DiagnosticLog(boolean bEnable) {
		return true;
	}
}
