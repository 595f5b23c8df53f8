package com.lorrolio.dev.interfaces;

import com.lorrolio.dev.enums.EAccountState;
import com.lorrolio.dev.enums.EPhoneState;

/**
 * Receives the status changes that VaxStatus reports for the account and for each line.
 */
public interface IAccountStatusListener {

	/**
	 * @brief the account (registration) state changed; sStatus is the new account status text.
	 */
	void OnStatusAccount(EAccountState state, String sStatus);

	/**
	 * @brief the state of line nLineNo changed; nStatusCode is the SIP response code (0 when the
	 *        event has none) and sStatus the new line status text.
	 */
	void OnStatusPhone(EPhoneState state, int nLineNo, int nStatusCode, String sStatus);
}
