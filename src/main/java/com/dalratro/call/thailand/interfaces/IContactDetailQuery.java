/*
 * Defines a contacts query for phone rows: the selection keeps only Data rows of the phone MIME
 * type, and the index constants read the projected columns.
 */
package com.dalratro.call.thailand.interfaces;

import android.annotation.SuppressLint;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.dalratro.call.thailand.util.Utils;

/**
 * This Interface Contains the definition of the Static Fields used in the
 * application.
 * 
 */
public interface IContactDetailQuery {
	@SuppressLint("InlinedApi")
	final static String SELECTION = Data.MIMETYPE + "='"
			+ Phone.CONTENT_ITEM_TYPE + "'";

	@SuppressLint("InlinedApi")
	final static String[] PROJECTION = {
			Data._ID,
			Utils.hasHoneycomb() ? Data.DISPLAY_NAME_PRIMARY
					: Data.DISPLAY_NAME, Data.DATA1, Data.DATA2, };

	/**
	 * Indexes follow the PROJECTION order (0 id, 1 display name, 2 DATA1, 3 DATA2), so reordering
	 * the array means updating these too.
	 */
	final static int ID = 0;
	final static int DISPLAY_NAME = 1;
	final static int PHONE_NUMBER = 2;
	final static int PHONE_TYPE = 3;

	final static int QUERY_ID = 1;
}
