/*
 * Plays the device's default ringtone for an incoming call and stops it when ringing stops, the
 * call connects or disconnects, or the call is rejected or ignored. Each constructor call stores
 * the new instance in the static field.
 */
package com.lorrolio.dev.lib;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class IncomingCallRing {
	Ringtone m_objRingtone;
	Activity m_objActiveActivity;

	public static IncomingCallRing m_objIncomingCallRing;

	public IncomingCallRing() {
		m_objIncomingCallRing = this;
	}

	public void SetActiveActivity(android.app.Activity ReferenceActivity) {
		m_objActiveActivity = ReferenceActivity;

	}

	/**
	 * SetActiveActivity must run first, because the ringtone is looked up through that activity's
	 * application context. Each start assigns a new Ringtone to the field.
	 */
	private void StartRingtone() {
		Uri objRingtoneUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		m_objRingtone = RingtoneManager.getRingtone(
				m_objActiveActivity.getApplicationContext(), objRingtoneUri);
		m_objRingtone.play();

	}

	private void StopRingtone() {
		// The null check lets a stop request arrive before any ringing has started.
		if (m_objRingtone != null) {
			if (m_objRingtone.isPlaying()) {
				m_objRingtone.stop();

			}
		}
	}

	public void OnIncomingCall(String sCallId,
			String sDisplayName, String sUserName, String sFromURI,
			String sToURI) {

	}

	public void OnIncomingCallRingingStart(String sCallId) {

		StartRingtone();

	}

	public void OnIncomingCallRingingStop(String sCallId) {
		StopRingtone();

	}

	public void OnConnected(int nLineNo, String sTxRTPIP, int nTxRTPPort,
			String sCallId) {
		StopRingtone();

	}

	public void OnDisconnectCall(int nLineNo) {

		StopRingtone();
	}

	public void RejectCall() {
		StopRingtone();

	}

	public void IgnoreCall() {
		StopRingtone();
	}

}
