/*
 * Runs the startup screen: it shows a splash fragment, then either opens MainActivity for a
 * registered user, moves an older account's stored settings into UserProfile, or shows the sign-up
 * fragment after 3 seconds. The registered path starts two jobs at once: a rate load through
 * CountryListFactory and a SIP connection on mVoIPThread. Each job sets its own flag,
 * mIsRateFetched or mIsSIPConnected, and then calls showMainActivity, which proceeds only once
 * both flags are true. registerToSip restarts the same two jobs from the sign-up flow.
 */
package com.dalratro.call.thailand.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.interfaces.IConstants;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.services.VoIPService;
import com.dalratro.call.thailand.ui.fragments.SignUpFragment;
import com.dalratro.call.thailand.ui.fragments.SplashFragment;
import com.dalratro.call.thailand.util.Notifier;
import com.dalratro.call.thailand.util.Utils;
import com.lorrolio.dev.enums.EAccountState;
import com.lorrolio.dev.enums.EPhoneState;
import com.lorrolio.dev.interfaces.IAccountStatusListener;

public class StartUpActivity extends ActionBarActivity implements
		IAccountStatusListener {

	/**
	 * Set by OnStatusAccount on any registration result, or on mVoIPThread when the connection
	 * cannot be started.
	 */
	private boolean mIsSIPConnected;
	/**
	 * Set only by the CountryListFactory callback, and cleared each time fetchRatesRunnable runs.
	 */
	private boolean mIsRateFetched;

	/**
	 * Created in onCreate on the main thread, so the runnables posted to it run on the main
	 * thread.
	 */
	private Handler mHandler;
	/**
	 * @var signUpRunnable
	 * @brief a runnable object that opens {@link SignUpFragment} after the
	 *        splash fragment.
	 */
	private Runnable signUpRunnable;
	private Runnable fetchRatesRunnable;
	private boolean mIsBackPressed;

	/**
	 * @var mVoIPThread
	 * @brief a thread that is there to make sip initialization process.
	 */
	Thread mVoIPThread = new Thread(new Runnable() {
		public void run() {
			// The listener is registered before the connect call, so OnStatusAccount can see any
			// result reported from that call onward.
			VoIPService.getInstance().AddStateListener(StartUpActivity.this);
			// If the connection cannot be started, continue without waiting for SIP.
			if (!VoIPService.getInstance().ConnectWithoutTunnel()) {
				mIsSIPConnected = true;
				// This runs on mVoIPThread, not the main thread; showMainActivity is synchronized
				// because its callers come from different threads.
				showMainActivity(); return;
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_up);
		mHandler = new Handler();

		// Only added on first creation; after the activity is recreated, the fragment manager
		// restores the fragment that was already shown.
		if (savedInstanceState == null) {
			SplashFragment mSplashFragment = SplashFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_layout_sign_up, mSplashFragment)
					.commit();
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		signUpRunnable = new Runnable() {
			public void run() {

				showSignUpFragment();
			}
		};

		fetchRatesRunnable = new Runnable() {
			@Override
			public void run() {
				// The flag is cleared first, so a repeated fetch makes showMainActivity wait for
				// the new result.
				mIsRateFetched = false;
				CountryListFactory.getInstance().initialize(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						mIsRateFetched = true;
						showMainActivity();
						return true;
					}
				}, false, false);
			}
		};
		
		Notifier.getInstance().onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserProfile userProfile = UserProfile.getInstance();
		if (userProfile.isRegistered) {
			// If rates are already loaded, the refresh is posted 3000 ms later so the splash stays
			// visible; otherwise loading starts at once.
			if (CountryListFactory.getInstance().isInitialized) {
				mHandler.postDelayed(fetchRatesRunnable, 3000);
			} else {
				fetchRatesRunnable.run();
			}
			// A Thread can start only once, so a second onResume on this instance, or one after a
			// migration, does not start it again.
			if (mVoIPThread.getState() == Thread.State.NEW)
				mVoIPThread.start();
		} else if (hasOldAccount()) {
			migrateOldAccount();
		} else {
			mHandler.postDelayed(signUpRunnable, 3000);
		}
		Notifier.getInstance().onResume(this);
	}

	/**
	 * An old account counts as present when the migration preferences hold the device-account key
	 * at all, whatever its value.
	 */
	private boolean hasOldAccount() {
		SharedPreferences sharedPreferences = getSharedPreferences(IConstants.Migration.PREFS_NAME,Context.MODE_PRIVATE);
		return sharedPreferences.contains(IConstants.Migration.ISDEVICEACCOUNT);
	}

	private void migrateOldAccount() {
		SharedPreferences sharedPreferences = getSharedPreferences(IConstants.Migration.PREFS_NAME,Context.MODE_PRIVATE);
		UserProfile mProfile = UserProfile.getInstance();
		// The profile is filled from two preference files: the migration file, then the settings
		// file named below, then the migration file again for the email.
		mProfile.isDeviceAccount = sharedPreferences.getBoolean(IConstants.Migration.ISDEVICEACCOUNT, false);
		mProfile.appKey = sharedPreferences.getString("com.dalratro.android.callLebanon.APP_KEY_Hashed", "");
		String fileName = "org.doubango.ngn.utils.NgnConfigurationEntry";
		sharedPreferences = getSharedPreferences(fileName,Context.MODE_PRIVATE);
		mProfile.userName = sharedPreferences.getString("IDENTITY_IMPI." + fileName, "");
		mProfile.password = sharedPreferences.getString("IDENTITY_PASSWORD." + fileName, "");
		mProfile.displayName = "";
		mProfile.sipRealm = sharedPreferences.getString("NETWORK_REALM." + fileName, "");
		mProfile.hasConfirmedEmail = false;
		mProfile.phoneNumberIdentity.isPrivate = true;
		sharedPreferences = getSharedPreferences(IConstants.Migration.PREFS_NAME,Context.MODE_PRIVATE);
		mProfile.emailAddress = sharedPreferences.getString(IConstants.Migration.SIP_EMAIL, "");
		mProfile.hasEmail = !Utils.isNullOrEmpty(mProfile.emailAddress);
		mProfile.deviceName = Utils.Device.getDeviceName();
		// All four values must be non-empty. For example, if the password is empty, the else
		// branch removes the device-account key, so the next onResume skips migration and goes to
		// sign-up.
		if (!Utils.isNullOrEmpty(mProfile.appKey) && !Utils.isNullOrEmpty(mProfile.userName) && !Utils.isNullOrEmpty(mProfile.password) && !Utils.isNullOrEmpty(mProfile.sipRealm)) {
			mProfile.isRegistered = true;
			mProfile.saveProfile();
			fetchRatesRunnable.run();
			mVoIPThread.start();
		} else {
			sharedPreferences.edit().remove(IConstants.Migration.ISDEVICEACCOUNT).apply();
			mHandler.postDelayed(signUpRunnable, 3000);
		}
	}

	/**
	 * @brief Stops the pending sign up and rate fetch runnables.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The pending sign-up and rate fetch posts are cancelled; onResume posts them again.
		mHandler.removeCallbacks(signUpRunnable);
		mHandler.removeCallbacks(fetchRatesRunnable);
		Notifier.getInstance().onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this activity, so VoIPService no longer calls back into it after it is
		// destroyed.
		VoIPService.getInstance().RemoveStateListener(this);
		Notifier.getInstance().onDestroy();
	}

	/**
	 * @brief opens {@link MainActivity} once the rates are fetched and SIP is
	 *        connected, then finishes this activity.
	 */
	public synchronized void showMainActivity() {
		// Whichever of the two jobs finishes first returns here without acting; the second one
		// opens MainActivity and finishes this activity.
		if (mIsRateFetched && mIsSIPConnected && !mIsBackPressed) {
			Intent mainIntent = new Intent(this, MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
		}
	}

	private void showSignUpFragment() {
		Fragment mSignUpFragment = SignUpFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_layout_sign_up, mSignUpFragment).commit();
	}

	@Override
	public void OnStatusAccount(EAccountState state, String reason) {
		// Success and failure are treated alike, so a failed registration still lets startup
		// continue; all other states are ignored.
		switch (state) {
		/** @desc Any SIP registration result ends the wait. */
		case OnSuccessToRegister:
		case OnSuccessToReRegister:
		case OnSuccessToUnRegister:
		case OnFailToRegister:
		case OnFailToReRegister:
		case OnFailToUnRegister:
			mIsSIPConnected = true;
			showMainActivity();
			break;
		default:
			break;

		}
	}

	@Override
	public void OnStatusPhone(EPhoneState state, int id, int code, String reason) {
		
	}
	
	/**
	 * Called after sign-up. It shows the splash again and queues the rate fetch, which runs after
	 * the current main-thread message. The catch leaves mVoIPThread alone if it has already been
	 * started.
	 */
	public void registerToSip() {
		SplashFragment mSplashFragment = SplashFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_layout_sign_up, mSplashFragment).commit();
		mHandler.post(fetchRatesRunnable);
		try {
			mVoIPThread.start();
		} catch (IllegalThreadStateException e) {
			
		}
	}
}
