/*
 * Call events for one line, grouped into connecting, responses, ending, hold and unhold, and
 * transfer, each with its own success or failure outcome.
 */
package com.lorrolio.dev.enums;

/**
 * Line (call) events that VaxStatus passes to IAccountStatusListener.OnStatusPhone.
 */
public enum EPhoneState {
	OnConnecting,
	OnConnected,
	OnFailToConnect,
	OnProvisionalResponse,
	OnFailureResponse,
	OnRedirectResponse,
	OnDisconnectCall,
	OnEndCall,
	OnTryingToHold,
	OnTryingToUnHold,
	OnSuccessToHold,
	OnSuccessToUnHold,
	OnFailToHold,
	OnFailToUnHold,
	OnCallTransferAccepted,
	OnFailToTransfer
}
