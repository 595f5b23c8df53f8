package com.dalratro.call.thailand.ui.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.util.ImageLoader;
import com.dalratro.call.thailand.util.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * ArrayAdapter of Item rows for dialer search results: contacts first, with missed calls inserted
 * at the top.
 */
public class DialerSearchAdapter extends ArrayAdapter {

	private Context mContext;
	private final LayoutInflater mInflater; // Inflates the list item
											// layout in getView()
	private final ImageLoader mImageLoader; // Defines a variable for the
											// ImageLoader class.

	public DialerSearchAdapter(Context context, FragmentManager fragmentManager) {
		super(context, R.layout.contact_list_item);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(mContext,
				getListPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// This gets called in a background thread and passed the data
				// from
				// ImageLoader.loadImage().
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};
		mImageLoader.addImageCache(fragmentManager, 0.1f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflated rows keep their ViewHolder in the tag, so recycled views skip the findViewById
		// lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item, parent, false);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
			holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
			holder.icon2 = (ImageView) convertView.findViewById(android.R.id.icon2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Item item = (Item) getItem(position);
		if (item != null) {
			holder.text1.setText(item.displayName);
			holder.text2.setText(item.subTitle);
			holder.text2.setVisibility(View.VISIBLE);
			mImageLoader.loadImage(item.photoUri == null ? "" : item.photoUri,holder.icon);
			// The phone icon is for call-history rows; the arrow is for contacts that have
			// details.
			holder.icon2.setImageResource(!item.hasDetails ? R.drawable.phone_b : R.drawable.arrow_right);
		}

		return convertView;
	}

	/**
	 * Computes the desired height for the list view rows
	 */
	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();
		// Resolve list item preferred height theme attribute into typedValue
		mContext.getTheme().resolveAttribute(
				android.R.attr.listPreferredItemHeight, typedValue, true);
		// Create a new DisplayMetrics object
		final DisplayMetrics metrics = new DisplayMetrics();

		// Populate the DisplayMetrics
		((FragmentActivity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// Return the height of a single list item in pixels
		return (int) typedValue.getDimension(metrics);
	}

	/**
	 * Runs on the loader's background thread. Falls back to the rounded default picture when no
	 * photo opens or decodes.
	 */
	private Bitmap loadContactPhotoThumbnail(final String photoData,
			final int imageSize) {
		if (mContext == null) {
			return null;
		}
		AssetFileDescriptor afd = null;
		// Instantiates an AssetFileDescriptor. Given a content, Uri pointing to
		// an image file, the ContentResolver can return an AssetFileDescriptor
		// for
		// the file.
		try {
			// This code uses ContactsConstract.Contacts.Photo.CONTENT_URI to
			// fetch content descriptor for the file.
			final Uri thumbUri;
			if (Utils.hasHoneycomb()) {
				thumbUri = Uri.parse(photoData);
			} else {
				final Uri contactUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI, photoData);
				// Appends the content Uri path to permit queries to
				// ContactsContract.Contacts.Photo.CONTENT_URI
				thumbUri = Uri.withAppendedPath(contactUri, "photo");
			}
			// Opens an AssetFileDescriptor for the thumbnail image.
			afd = mContext.getContentResolver().openAssetFileDescriptor(
					thumbUri, "r");
			// Gets a FileDescriptor from the AssetFileDescriptor. A
			// BitmapFactory object can decode the contents associated with a
			// FileDescriptor.
			final FileDescriptor fileDescriptor = afd
					.getFileDescriptor();
			if (fileDescriptor != null) {
				// Decode
				Bitmap bitmap = ImageLoader
						.decodeSampledBitmapFromDescriptor(fileDescriptor,
								imageSize, imageSize);
				if (bitmap != null) {
					return Utils.loadRoundedImage(bitmap);
				}
			}
		} catch (final FileNotFoundException e) {
			// Falls back to the default picture below.
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (final IOException e) {
				}
			}
		}
		return Utils.loadRoundedImageWithPadding(BitmapFactory
				.decodeResource(mContext.getResources(),
						R.drawable.body));
	}

	/**
	 * Provides access to common variables for each ListView row Item. They are
	 * mapped to the layouts which are used to lay out a row.
	 */
	private class ViewHolder {
		public TextView text1;
		public TextView text2;
		public ImageView icon;
		public ImageView icon2;
	}

	/**
	 * Appends rows without clearing old ones, and the cursor is neither closed nor kept.
	 */
	public void changeCursor(Cursor cursor) {
		if(cursor != null && cursor.moveToFirst()) {
			do {
				add(Item.newItem(cursor));
			} while (cursor.moveToNext());
		}
	}

	public static class Item {

		public Item(long contactId, String lookupKey, String displayName,
				String photoUri, String subTitle, boolean hasDetails) {
			super();
			this.contactId = contactId;
			this.lookupKey = lookupKey;
			this.displayName = displayName;
			this.photoUri = photoUri;
			this.subTitle = subTitle;
			this.hasDetails = hasDetails;
		}

		public long contactId;
		public String lookupKey;
		public String displayName;
		public String photoUri;
		public String subTitle;
		public boolean hasDetails;


        public static Item newItem (Cursor cursor){
            // The column read depends on the API level, matching how loadContactPhotoThumbnail
            // treats photoData.
            String photoUri = (cursor.getString(cursor.getColumnIndex(Utils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts._ID)));
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String subTitle = "";
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            return new Item(contactId, lookupKey, displayName, photoUri , subTitle, true);
        }
        
        public static Object newItem(RecentHistoryTable rdi) {
        	// History rows get id -1, no photo and the call's date as subtitle.
        	return new Item(-1, "", rdi.phoneNumber, null, new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(rdi.date), false);
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addMoreItems(List<RecentHistoryTable> missedCallsList) {
		for (RecentHistoryTable rdi : missedCallsList) {
			// Inserting each entry at index 0 puts the list in reverse order above the contacts.
			insert(Item.newItem(rdi), 0);
		}
	}
}
