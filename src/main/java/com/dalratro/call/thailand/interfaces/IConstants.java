package com.dalratro.call.thailand.interfaces;

/**
 * This Interface Contains the definition of the Static Fields used in the
 * application.
 * 
 */

public interface IConstants {

	/**
	 * Every preference key below is derived from this canonical name, so renaming or moving the
	 * interface changes the keys and orphans stored data.
	 */
	final static String TAG = IConstants.class.getCanonicalName();
	final static String PREFS_NAME = TAG + ".prefs_name";
	final static String PROFILE = TAG + ".profile";	
	
	/** The access account key **/
	final static String APP_KEY = "YOUR_APP_KEY";
	final static String SECRET_KEY = "YOUR_SECRET_KEY";
		
	/**
	 * Legacy preference file and key names, kept as literal strings so values stored under the old
	 * names can still be looked up.
	 */
	static abstract class Migration{
		
		public static final String PREFS_NAME = "DalraTroPrefsFile";
		/**Holds the hashed key of application used in the verification process**/
		public static final String APP_KEY_Hashed = "com.dalratro.android.callLebanon.APP_KEY_Hashed";
		
		/**Used to indicate if the called account is device account or not.**/
		public static final String ISDEVICEACCOUNT = "com.dalratro.android.callLebanon.ISDEVICEACCOUNT";
		
		/**Used to store the device email account of the device.**/
		public static final String SIP_EMAIL = "com.dalratro.android.callLebanon.SIP_EMAIL";
		
		/**Set the default Caller ID of the user**/
		public static final String DEFAULT_CALLER_ID = "com.dalratro.android.callLebanon.user_default_caller_id";
	}
}
