package com.dalratro.call.thailand.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.dalratro.call.thailand.util.Utils;

/**
 * This Interface Contains the definition of the Static Fields used in the
 * application.
 * 
 */

public interface IContactsQuery {

	final static Uri CONTENT_URI = Contacts.CONTENT_URI;
	final static Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

	/**
	 * Keeps only visible contacts that have a non-empty name and at least one phone number.
	 */
	@SuppressLint("InlinedApi")
	final static String SELECTION = (Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
			: Contacts.DISPLAY_NAME) + "<>''" + " AND "
			+ Contacts.IN_VISIBLE_GROUP + "=1" + " AND "
			+ Contacts.HAS_PHONE_NUMBER + "=1";

	/**
	 * The sort order for contacts list
	 * 
	 */
	@SuppressLint("InlinedApi")
	final static String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
			: Contacts.DISPLAY_NAME;

	/**
	 * The projection for contacts list
	 */
	@SuppressLint("InlinedApi")
	final static String[] PROJECTION = {
			Contacts._ID,
			Contacts.LOOKUP_KEY,
			Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
					: Contacts.DISPLAY_NAME,
			Utils.hasHoneycomb() ? Contacts.PHOTO_URI
					: Contacts._ID, SORT_ORDER, };
	
	

	/**
	 * Shares index constants with PROJECTION where positions coincide, so ID and DISPLAY_NAME (0
	 * and 2) serve both projections.
	 */
	@SuppressLint("InlinedApi")
	final static String[] PROJECTION_LOOKUP = {
			Contacts._ID,
			Phone.LABEL,
			Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
					: Contacts.DISPLAY_NAME,
			Utils.hasHoneycomb() ? Contacts.PHOTO_URI
					: Contacts._ID, Phone.TYPE };

	/**
	 * The query column numbers which map to each value in the projection
	 */
	final static int ID = 0;
	final static int LOOKUP_KEY = 1;
	final static int DISPLAY_NAME = 2;
	final static int PHOTO_THUMBNAIL_DATA = 3;
	/**
	 * Index 4 is the SORT_ORDER column, which duplicates the display-name column.
	 */
	final static int SORT_KEY = 4;
	
	/**
	 * LABEL and TYPE index PROJECTION_LOOKUP only; in PROJECTION the same positions hold
	 * LOOKUP_KEY and SORT_KEY.
	 */
	final static int LABEL = 1;
	final static int TYPE = 4;

	/**
	 * Defines a unique query ID (various implementations) for a CursorLoader
	 */
	final static int QUERY_ID = 1;
}
