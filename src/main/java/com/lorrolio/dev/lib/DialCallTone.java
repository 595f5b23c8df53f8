package com.lorrolio.dev.lib;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorrolio.dev.R;

/**
 * Plays the ringback and busy tones for outgoing calls, driven by SIP responses. The latest
 * instance is also kept in a static field so it can be reached from elsewhere.
 */
public class DialCallTone {
	MediaPlayer BusyTone = new MediaPlayer();
	MediaPlayer DialTone = new MediaPlayer();

	private Context mContext;
	public static DialCallTone m_objDialCallTone;

	public DialCallTone(Context objContext) {
		mContext = objContext;
		m_objDialCallTone = this;
	}

	private void PlayBusyTone() {
		// Each call releases the previous player and creates a new one in the field, so the tone
		// starts from the beginning.
		StopBusyTone();
		BusyTone = MediaPlayer.create(mContext, R.raw.busysignal);
		BusyTone.setLooping(false);

		BusyTone.start();
	}

	private void StopBusyTone() {
		try {
			// The player is stopped while it is still playing, and released even when it is not.
			if (BusyTone.isPlaying()) {
				BusyTone.stop();

			}
			BusyTone.release();

		} catch (java.lang.IllegalStateException e) {

		}

	}

	private void PlayDialTone() {
		// The dial tone loops until a stop request comes in, unlike the busy tone, which plays
		// once. A ringback still playing from an earlier 180 is stopped and released first.
		StopDialTone();
		DialTone = MediaPlayer.create(mContext, R.raw.dialtone);
		// Set the media player to play in loop mode
		DialTone.setLooping(true);

		DialTone.start();
	}

	private void StopDialTone() {
		try {
			if (DialTone.isPlaying()) {

				DialTone.stop();
			}

			// Release happens even when the tone is not playing. A second call then lands in the
			// catch below.
			DialTone.release();

		} catch (java.lang.IllegalStateException e) {
		}

	}

	public void OnFailureResponse(int nLineNo, int nStatusCode,
			String sReasonPharase) {
		// 486 is SIP "Busy Here". Any other failure only stops the dial tone.
		if (nStatusCode == 486) {

			PlayBusyTone();
		}

		StopDialTone();

	}

	public void OnProvisionalResponse(int nLineNo, int nStatusCode,
			String sReasonPharase) {
		// 180 (Ringing) starts the ringback tone, and 183 (Session Progress) stops it. Any other
		// provisional code is ignored.
		if (nStatusCode == 180) {

			PlayDialTone();
		}

		if (nStatusCode == 183) {
			StopDialTone();
		}

	}

	public void OnConnected(int nLineNo, String sTxRTPIP, int nTxRTPPort,
			String sCallId) {
		StopDialTone();

	}

	public void OnEndCall(int nLineNo) {
		// Both tones are stopped, because the call may end in either state.
		StopBusyTone();

		StopDialTone();
	}

}
