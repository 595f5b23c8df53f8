package com.lorrolio.dev.enums;

/**
 * Account (registration) events that VaxStatus passes to IAccountStatusListener.OnStatusAccount.
 */
public enum EAccountState {
	OnTryingToRegister,
	OnTryingToReRegister,
	OnTryingToUnRegister,
	OnSuccessToRegister,
	OnSuccessToReRegister,
	OnSuccessToUnRegister,
	OnFailToRegister,
	OnFailToReRegister,
	OnFailToUnRegister
}
