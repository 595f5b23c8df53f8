/*
 * Runs a phone dial pad screen. Keypad taps build a raw digit string, which is reformatted for
 * display on every change, and each change restarts two contact loaders. One loader finds an exact
 * phone match for a banner above the keypad, or offers to add a new contact. The other fills a
 * search list from the contacts filter plus matching call-history rows. The call button opens the
 * call screen with the digits, or recalls the newest history number when nothing is typed, and a
 * balance request runs on each resume and from a refresh key. The activity reference is set in
 * onAttach and must exist before onCreate builds the adapter.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.ui.activities.AudioVideoCallActivity;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.adapters.DialerSearchAdapter;
import com.dalratro.call.thailand.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Its main shared state is mPhoneNumber, the unformatted digits. Changes go through
 * setPhoneNumber, which reformats the text and restarts the loaders. The long-press clear is the
 * exception: it empties the text and hides the banner itself.
 */
public class DialerFragment extends Fragment {

	private static final String TAG = "DialerFragment";
	/**
	 * Loader id for the contacts-filter search that fills the list; the id is checked again inside
	 * the callbacks.
	 */
	private static final int CONTACT_LOOKUP = 100;
	/**
	 * Loader id for the exact phone lookup that drives the contact banner.
	 */
	private static final int CONTACT_SEARCH = 1001;
	/**
	 * Bundle key under which the raw digits survive recreation; onViewCreated replays them through
	 * setPhoneNumber.
	 */
	private static final String PHONE_NUMBER = "DialerFragment.phone_number";
	private Activity mActivity;
	private Context mContext;
	private TextView mTextViewPhoneNumber;
	private TextView mTextViewBalance;
	private DialerSearchAdapter mAdapter;
	/**
	 * Holds only what was typed or pasted, including '*' and '#', never the formatted text. It is
	 * set to "" in onViewCreated so later concat and substring calls have a string to work on.
	 */
	private String mPhoneNumber;
	private ListView mContactsList;
	private View mDialerSwitch;
	private AsYouTypeFormatter asYouTypeFormatter;
	private LoaderManager.LoaderCallbacks<? extends Cursor> loaderCallback;
	private LoaderManager.LoaderCallbacks<Cursor> phoneNumberLoaderCallback;
	private View mDialerKeysView;
	private View mContactsSearchView;
	/**
	 * True while a balance request is queued. It is cleared by setAccountBalance and by onResume,
	 * so a request cancelled in onStop cannot block refreshes forever.
	 */
	private boolean mRefreshInProgress;

	/**
	 * Banner above the keypad showing the matched contact; INVISIBLE keeps its space in the
	 * layout, while GONE would not.
	 */
	private View contactContainerView ;
	
	private TextView contactDisplayNameTv;
	
	private ImageView contactThumbnailIm;
	private TextView contactNumberTv;

	 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		setAsYouTypeFormatter();

		// Fills the search list from two sources: contacts matched by the provider filter, then
		// call-history rows containing the digits.
		loaderCallback  = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader loader = null;
				if (id == CONTACT_LOOKUP) {
					// Uri.encode keeps characters such as '#' inside the path segment instead of
					// starting a URI fragment.
					Uri filterUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(mPhoneNumber));
					loader = new CursorLoader(mActivity, filterUri, null, null, null, null);
				}
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				if (loader.getId() == CONTACT_LOOKUP) {
					mAdapter.clear();
					mAdapter.changeCursor(cursor);
					// Single quotes are doubled so the typed text cannot end the SQL literal
					// early. For "12" the clause is PHONE_NUMBER LIKE '%12%', matching any stored
					// number that contains 12.
					List<RecentHistoryTable> results = RecentHistoryTable.where(RecentHistoryTable.RecentEntry.PHONE_NUMBER + " LIKE '%"
							+ mPhoneNumber.replace("'", "''") + "%'");
					if (results != null && results.size() > 0)
						mAdapter.addMoreItems(results);
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
			}
		};

		// Resolves the typed number to one contact for the banner.
		phoneNumberLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader loader = null;
				if (id == CONTACT_SEARCH) {
					Uri filterUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mPhoneNumber));
					// The projection order fixes the column indexes 0, 1 and 2 that onLoadFinished
					// reads.
					loader = new CursorLoader(getActivity(), filterUri,  new String[] { ContactsContract.PhoneLookup._ID,
							ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER }, null, null, null);
				}
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				if (loader.getId() == CONTACT_SEARCH) {
					// Only the first matching row is used, even when several contacts share the
					// number.
					if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						final long contactId = cursor.getLong(0);
						final String displayName = cursor.getString(1);
						final String number = cursor.getString(2);
						loadContactLookup(contactId, displayName, number);
					}else{
						// An id of -1 marks "no contact", which loadContactLookup turns into an
						// add-to-contacts banner carrying the typed digits.
						loadContactLookup(-1, "", mPhoneNumber);
					}
						 
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
			}
		};
		mAdapter = new DialerSearchAdapter(mActivity, ((ActionBarActivity) mActivity).getSupportFragmentManager());
	}

	// Id of the contact currently shown above the keypad; skips reloading the same one.
	long shownContactId = -100;
	/**
	 * Rebuilds the banner only when the contact id differs from shownContactId. The start value
	 * -100 and the reset value -99 both differ from -1, so after a clear even a no-match result is
	 * drawn again. Repeated keystrokes that resolve to the same contact skip the photo decoding.
	 */
	private void loadContactLookup(final long contactId, final String displayName, final String number) {
 
		if(shownContactId!= contactId){
			shownContactId = contactId;
			Bitmap btPhoto = null;
			Bitmap btRoundedPhoto = null;
			
			InputStream isContactPhoto = null;
			// Only a real contact id can have a stored photo; for -1 the stream stays null and the
			// default image is used.
			if(contactId>-1){
				isContactPhoto = ContactsContract.Contacts
					 .openContactPhotoInputStream(
								       mContext.getContentResolver(),
								       ContentUris.withAppendedId(
								             ContactsContract.Contacts.CONTENT_URI,
								             contactId 
								             ));
			}
			if (isContactPhoto != null) {
			     btPhoto = BitmapFactory.decodeStream(isContactPhoto);
			     try {
			    	 isContactPhoto.close();
			     } catch (IOException e) {
			    	 e.printStackTrace();
			     }
			     // A decoded photo is rounded without padding, while the fallback drawable below
			     // goes through the padded variant.
			     btRoundedPhoto = Utils.loadRoundedImage(btPhoto);
			}
			else
			{
				// load default image.
				int imageId =  contactId>-1?R.drawable.body:R.drawable.body_add;
				btPhoto = BitmapFactory.decodeResource(mContext.getResources(), imageId);
				 
				btRoundedPhoto = Utils.loadRoundedImageWithPadding(btPhoto);
		 }
		
		final Bitmap roundedPhoto = btRoundedPhoto;
		// The view changes are posted to the UI thread. The click handler captures this call's id
		// and number, so each rebuild replaces the previous behaviour.
		Runnable run = new Runnable() {
			public void run() {
				contactContainerView.setVisibility(View.VISIBLE);
				
				contactContainerView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// A known contact replaces the typed digits with the contact's stored
						// number. Otherwise the system insert screen opens with the typed digits
						// prefilled as the phone.
						if(contactId>-1){
							// Emptying first makes setPhoneNumber replace the number instead of
							// appending to it.
							mPhoneNumber = "";
							setPhoneNumber(number);
						}else{
							Intent intent = new Intent(Intent.ACTION_INSERT);
							intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, mPhoneNumber);
							 
							mActivity.startActivity(intent);
					 
						}
					}
				});
				
				contactDisplayNameTv.setText(contactId>-1?displayName:"Add to contacts");
				contactThumbnailIm.setImageBitmap(roundedPhoto);
				contactNumberTv.setText(contactId>-1?number:"");
				contactNumberTv.setVisibility(contactId>-1?View.VISIBLE:View.GONE);
				
			}
		};
		mActivity.runOnUiThread(run);
		}
	}
	public static Fragment newInstance() {
		return new DialerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dial_pad, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both loaders are destroyed explicitly so no callback reaches this fragment's adapter or
		// views after it is gone.
		getLoaderManager().destroyLoader(CONTACT_LOOKUP);
		getLoaderManager().destroyLoader(CONTACT_SEARCH);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		contactContainerView = view.findViewById(R.id.dialer_contact);
		
		contactDisplayNameTv = (TextView) view.findViewById(R.id.dialer_contact_display_name);
		
		contactNumberTv = (TextView) view.findViewById(R.id.dialer_contact_number);
		contactThumbnailIm = (ImageView) view.findViewById(R.id.dialer_contact_photo);
		
		
		mTextViewPhoneNumber = (TextView) view.findViewById(R.id.key_pad_phone_number );
		// Tints the left drawable grey. Index 0 is the left compound drawable, so the layout must
		// supply one for this call to work.
		mTextViewPhoneNumber.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.grey),
				PorterDuff.Mode.MULTIPLY);
		mDialerKeysView = view.findViewById(R.id.dialer_keys);
		mContactsSearchView = view.findViewById(R.id.dialer_contacts_search);
		mContactsList = (ListView) view.findViewById(R.id.listView);
		mDialerSwitch = view.findViewById(R.id.dialer_switch);
		mContactsList.setAdapter(mAdapter);

		mDialerSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slides the keypad back in and the search list out. The list is only set GONE
				// once its exit animation ends, so it stays drawn while sliding away.
				Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom);
				final Animation hideAnim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom);
				hideAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mContactsSearchView.setVisibility(View.GONE);
						// Shows the banner again when returning to the keypad.
						contactContainerView.setVisibility(View.VISIBLE);
					}
				});
				mContactsSearchView.startAnimation(hideAnim);
				mDialerKeysView.startAnimation(anim);
				mDialerKeysView.setVisibility(View.VISIBLE);
			}
		});

		view.findViewById(R.id.dialer_show_contact_list).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing while the search list is already visible, so repeated taps do not
				// replay the animations.
				if (mContactsSearchView.getVisibility() != View.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom);
					Animation hideAnim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom);
					hideAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mDialerKeysView.setVisibility(View.GONE);
							// The banner is hidden with the keypad but keeps its layout space.
							contactContainerView.setVisibility(View.INVISIBLE);
							 
						}
					});

					mContactsSearchView.startAnimation(anim);
					mDialerKeysView.startAnimation(hideAnim);
					mContactsSearchView.setVisibility(View.VISIBLE);
				}
			}
		});
		mContactsList.setOnItemClickListener(onItemSearchClick);
		
		mTextViewBalance = (TextView) view.findViewById(R.id.key_pad_balance_text_view);
		registerClickListeners((ViewGroup) view);
		// On recreation the saved digits are replayed from an empty string, which reformats them
		// and restarts both loaders. On a fresh start the banner stays hidden until something is
		// typed.
		if (savedInstanceState != null) {
			mPhoneNumber="";
			setPhoneNumber(savedInstanceState.getString(PHONE_NUMBER));
		}else{
			mPhoneNumber="";
			contactContainerView.setVisibility(View.INVISIBLE);
		}
		// A new view starts with no balance request outstanding.
		mRefreshInProgress = false;
		mContext = getActivity();
		registerForContextMenu(mTextViewPhoneNumber);
		 // A tap on the left drawable opens the copy/paste context menu.
		 mTextViewPhoneNumber .setOnTouchListener(new View.OnTouchListener()  {

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Only a finger lift is checked. If the raw X lies between the view's left
						// padding edge and the right of the drawable, a long click is simulated.
						// That opens the context menu registered above.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							  
							if (((TextView) view).getCompoundDrawables()[0]!=null) {
								float touchX = event.getRawX();
								int leftOfDrawableL =((TextView) view).getCompoundDrawables()[0].getBounds().width()+view.getPaddingLeft();
								int leftOfEditText = view.getLeft() + view.getPaddingLeft();
								int rightOfDrawable = leftOfDrawableL + view.getLeft();
								
								 
								if (touchX >= leftOfEditText && touchX <= rightOfDrawable) {
									 	view.performLongClick();
								}
							}
						}
						// Returning false lets the view's normal touch handling run as well.
						return false;
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 and 1 are what onContextItemSelected branches on: 0 copies and anything else
		// pastes.
		menu.add(0, 0, 0, "Copy");
		menu.add(0, 1, 1, "Paste");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			// copy
			String strText = mPhoneNumber;
			if (!Utils.isNullOrEmpty(strText)) {
				// The content-package clipboard with ClipData exists from Honeycomb on; older
				// devices use the text-only clipboard class.
				if (Utils.hasHoneycomb()) {
					ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Spactron", strText);
					clipboard.setPrimaryClip(clip);
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity.getSystemService(Context
							.CLIPBOARD_SERVICE);
					clipboard.setText(strText);
				}
			}
		} else {
			if (Utils.hasHoneycomb()) {
				ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				// An item without text, such as a URI, has nothing to paste.
				if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
					ClipData clip = clipboard.getPrimaryClip();
					// Every non-digit is removed, '*' and '#' included. For example "+66 (2) 123"
					// becomes "662123", which is then appended to the current number rather than
					// replacing it.
					String regularExpression = "([^0-9])";
					CharSequence copiedNumber = clip.getItemAt(0).getText();
					copiedNumber = copiedNumber.toString().replaceAll(regularExpression, "");
					if (TextUtils.isDigitsOnly(copiedNumber))
						setPhoneNumber(copiedNumber.toString());
				}
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity.getSystemService(Context
						.CLIPBOARD_SERVICE);
				if (clipboard.hasText()) {
					String regularExpression = "([^0-9])";
					String copiedNumber = (String) clipboard.getText();
					copiedNumber = copiedNumber.replaceAll(regularExpression, "");
					if (TextUtils.isDigitsOnly(copiedNumber)) {
						setPhoneNumber(copiedNumber);
					}
				}
			}
		}
		// The superclass result is returned even though this method handled the item.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the raw digits, not the formatted text.
		outState.putString(PHONE_NUMBER, mPhoneNumber);
	}

	/**
	 * Formats for the profile's country, which Dialer location may change while the tab is away.
	 */
	private void setAsYouTypeFormatter() {
		// Picks the formatter region from the user profile, or a fixed upper-case fallback region
		// when the profile country code is empty. A new formatter only affects the display on the
		// next setPhoneNumber call.
		PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
		asYouTypeFormatter = phoneUtils.getAsYouTypeFormatter(!Utils.isNullOrEmpty(UserProfile.getInstance().originatingCountryCode) ? 
				UserProfile.getInstance().originatingCountryIso.toUpperCase() : "lb".toUpperCase());
	}

	@Override
	public void onResume() {
		super.onResume();
		setAsYouTypeFormatter();
		mRefreshInProgress = false;
		// A balance refresh runs on each resume. Passing null is fine because the listener never
		// reads its view.
		onBalanceRefresh_Click.onClick(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels queued requests tagged with TAG, so no balance response arrives after the
		// fragment stops.
		Spactron.getInstance().cancelPendingRequests(TAG);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so nothing holds the detached activity. Callbacks that reach mActivity after
		// this point would fail.
		mActivity = null;
	}

	private void registerClickListeners(ViewGroup root) {
		// Each digit key must carry its character as a String tag, which onDigit_Click appends.
		root.findViewById(R.id.key_pad_0).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_1).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_2).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_3).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_4).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_5).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_6).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_7).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_8).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_9).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_star).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_hash).setOnClickListener(onDigit_Click);
		root.findViewById(R.id.key_pad_backspace).setOnClickListener(onBackspace_Click);
		// A long press on backspace clears the whole number instead of removing one character.
		root.findViewById(R.id.key_pad_backspace).setOnLongClickListener(onLongBackspace_Click);
		root.findViewById(R.id.key_pad_make_call).setOnClickListener(onMakeCall_Click);
		root.findViewById(R.id.key_pad_refresh_balance).setOnClickListener(onBalanceRefresh_Click);
	}

	private AdapterView.OnItemClickListener onItemSearchClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with details open the contact screen; its result is delivered to the hosting
			// activity under request code 1987.
			DialerSearchAdapter.Item item = (DialerSearchAdapter.Item) mAdapter.getItem(position);
			if (item.hasDetails) {
				Intent intent = new Intent(getActivity(), DetailsActivity.class);
				intent.setAction("DetailsActivity.contact_details_action");
				intent.putExtra(ContactsListFragment.CONTACT_ID, item.contactId);
				intent.putExtra(ContactsListFragment.CONTACT_LOOKUP_KEY, item.lookupKey);
				getActivity().startActivityForResult(intent, 1987);

			} else {
				// Other rows put their displayName in place of the current number, then switch
				// back to the keypad by clicking the switch view.
				mPhoneNumber="";
				setPhoneNumber(item.displayName);
				mDialerSwitch.performClick();
			}
		}
	};
	private View.OnClickListener onDigit_Click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_outward);
			view.startAnimation(anim);
			try {
				// A tag that is not a String is logged and ignored.
				String digit = (String) view.getTag();
				setPhoneNumber(digit);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener onMakeCall_Click = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_outward);
			view.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					// Acts only after the press animation ends. An empty number is filled with the
					// newest history number instead of placing a call, so a second press dials it.
					if(Utils.isNullOrEmpty(mPhoneNumber)){
						setPhoneNumber(toLastDialedNumber());
					}else{
					Intent intent = new Intent(mActivity, AudioVideoCallActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing call activity on the back stack
					// instead of stacking another one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("phone_number", mPhoneNumber);
					startActivity(intent);
					// Reuses the long-press handler to clear the number and banner once the call
					// screen is started.
					onLongBackspace_Click.onLongClick(view);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	};
	private View.OnLongClickListener onLongBackspace_Click = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			if (!TextUtils.isEmpty(mPhoneNumber)) {
				mPhoneNumber = "";
				mTextViewPhoneNumber.setText(mPhoneNumber);
				contactContainerView.setVisibility(View.INVISIBLE);
				// -99 differs from the -1 no-match id, so the next lookup redraws the banner even
				// when it finds no contact.
				shownContactId = -99;
			}
			return true;
		}
	};

	private View.OnClickListener onBackspace_Click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (!TextUtils.isEmpty(mPhoneNumber)) {
				// Null tells setPhoneNumber to drop the last character. The emptiness check
				// matters because trimming an empty string would throw.
				setPhoneNumber(null);
			}
		}
	};

	private View.OnClickListener onBalanceRefresh_Click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Locks on this listener instance, so the check-and-set of the flag cannot interleave
			// between two callers.
			synchronized (this) {
				if (!mRefreshInProgress) {
					mRefreshInProgress = true;
					String userName = UserProfile.getInstance().userName;
					final String password = UserProfile.getInstance().password;
					// The password goes in the POST body, not in the URL that logs and proxies keep.
					String url = Utils.getValidUrl(getResources().getString(R.string.check_balance_url, userName,
							""));
					StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Stays -1 when the body is not a number, which shows the refresh
							// prompt.
							double balance = -1;
							try {
								// Markup is stripped before parsing, so a body such as
								// "<b>12.50</b>" parses as 12.5.
								balance = Double.parseDouble(String.valueOf(Html.fromHtml(response)));
							} catch (NumberFormatException nfe) {
							}
							setAccountBalance(balance);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							setAccountBalance(-1);
						}
					}) {

						@Override
						protected Map<String, String> getParams() {
							return Collections.singletonMap("password", password);
						}
					};

					// Tagging with TAG lets onStop cancel this request.
					Spactron.getInstance().addToRequestQueue(stringRequest, TAG);
				} else {
					// A second tap while a request is pending only shows a toast.
					Toast.makeText(mContext, R.string.refresh_in_progress, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Null removes the last character; any other string, including several digits, is appended.
	 * Callers that need to replace the number set mPhoneNumber to "" first. Synchronized so
	 * concurrent calls do not interleave their edits.
	 */
	public synchronized void setPhoneNumber(String digit) {
		if (digit == null) {
			this.mPhoneNumber = this.mPhoneNumber.substring(0, this.mPhoneNumber.length() - 1);
		} else
			this.mPhoneNumber = this.mPhoneNumber.concat(digit);
		String mask = "";
		// The formatter keeps state between calls, so it is cleared and fed the whole number
		// again. The text shown is the output after the last character. For "021", it receives
		// '0', '2', '1' in turn.
		asYouTypeFormatter.clear();
		for (char c : this.mPhoneNumber.toCharArray()) {
			mask = asYouTypeFormatter.inputDigit(c);
		}
		mTextViewPhoneNumber.setText(mask);
		// A non-blank number restarts both loaders with the new digits. An empty one hides the
		// banner and resets shownContactId so the next lookup redraws it.
		if (!Utils.isNullOrEmpty(mPhoneNumber.trim())) {
			getLoaderManager().restartLoader(CONTACT_SEARCH, null, phoneNumberLoaderCallback);
			getLoaderManager().restartLoader(CONTACT_LOOKUP, null, loaderCallback);
		} else {
			contactContainerView.setVisibility(View.INVISIBLE);
			shownContactId = -99;
		}
	}

	private void setAccountBalance(double balance) {
		String str = getString(R.string.balance_message, balance);
		SpannableString string = new SpannableString(str);
		// The style span covers the text before "USD" in the formatted balance message.
		int usdIndex = str.indexOf("USD");
		TextAppearanceSpan span = new TextAppearanceSpan(mActivity, R.style.dialerTextSpan);
		if (Utils.hasICS()) {
			string.setSpan(span, 0, usdIndex, 0);
		}
		// A positive balance shows the styled message, exactly zero shows "No credit", and -1 from
		// an error or a parse failure shows the refresh prompt.
		mTextViewBalance.setText(balance > 0 ? string : (balance == 0 ? "No credit" : getString(R.string.refresh_balance)));
		// Clearing the flag here lets the next refresh tap send a new request.
		mRefreshInProgress = false;
	}

	private String toLastDialedNumber() {
		SQLiteDatabase db = Spactron.getInstance().getDbContext();
		Cursor cursor = null;
		if (db != null) {
			try {
				String[] columns = null;
				String selection = null;
				String[] selectionArgs = null;
				String groupBy = null;
				String having = null;
				// Sorting by call date descending with limit "1" returns only the newest history
				// row.
				String orderBy = RecentHistoryTable.RecentEntry.CALL_DATE + " DESC";
				String limit = "1";
				cursor = db.query(RecentHistoryTable.RecentEntry.TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy,
						limit);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Returning from inside the try still runs the finally block, so the
						// cursor is closed on every path.
						return cursor.getString(cursor.getColumnIndex(RecentHistoryTable.RecentEntry.PHONE_NUMBER));
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		// Returns an empty string when there is no database or no history. Appending it leaves the
		// number empty.
		return "";
	}
}
