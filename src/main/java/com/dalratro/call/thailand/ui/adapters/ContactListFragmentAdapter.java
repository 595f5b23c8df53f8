package com.dalratro.call.thailand.ui.adapters;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.interfaces.IContactsQuery;
import com.dalratro.call.thailand.util.ImageLoader;
import com.dalratro.call.thailand.util.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * CursorAdapter for contacts with alphabetic section headers and search highlighting. Column 2 is
 * the name and column 3 the photo reference.
 */
public class ContactListFragmentAdapter extends CursorAdapter implements SectionIndexer {
	private String mSearchTerm;
	private final LayoutInflater mInflater = LayoutInflater.from(mContext); // Inflates
																			// the
																			// list
																			// item
																			// layout
																			// in
																			// newView()
	private   TextAppearanceSpan mHighlightTextSpan;  //search hist text.
	private final ImageLoader mImageLoader; //  Defines a variable for the ImageLoader class.
	private AlphabetIndexer mAlphabetIndexer;
	
    private class ViewHolder {
        public  TextView text1;
        public  TextView text2;
        public  ImageView icon;
    }
    
	/**
	 * A constructor for the ContactsAdapter
	 *
	 * @param context
	 *            - The context where the ListView associated with this
	 *            ContactsAdapter is running
	 */
	public ContactListFragmentAdapter(Context context, FragmentManager fragmentManager) {
		super(context, null, false);
        String alphabet = context.getString(R.string.alphabet);
        // Made before any cursor exists; swapCursor rebuilds it with the letters actually present.
        mAlphabetIndexer = new AlphabetIndexer(getCursor(), IContactsQuery.SORT_KEY, alphabet);
		
        mHighlightTextSpan = new TextAppearanceSpan(mContext, R.style.searchTextHiglight);
		
		// Kicks off the request to processBitmap to handle setting up background
		// thread, image cache, and off main thread bitmap processing.
		mImageLoader  = new ImageLoader(context, getListPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// This gets called in a background thread and passed the data from
				// ImageLoader.loadImage().
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};
		// Add a cache to the image loader
		mImageLoader.addImageCache(fragmentManager, 0.1f);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates a new view from an XML layout.
        final View itemLayout = mInflater.inflate(R.layout.contact_list_item, parent, false);
        // Since this view will be reused, it's a holder for all the views within the item,
        // so they don't need to be serched for repeatedly.

        ViewHolder viewHolder = new  ViewHolder();  //stores the holder view.
        viewHolder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
        viewHolder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
        viewHolder.icon =  (ImageView) itemLayout.findViewById(android.R.id.icon);
        // Stores the resourceholder instance in itemLayout.
        itemLayout.setTag(viewHolder);
        return itemLayout;
    }
	
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder resourceHolder = (ViewHolder)view.getTag();

        String currentContactPhotoUri = "";
        String currentContactName = ""; 
        String lastContactName = "";  
        // Read before moveToPrevious(), because that call moves the shared cursor.
        currentContactPhotoUri  = cursor.getString(IContactsQuery.PHOTO_THUMBNAIL_DATA);
        currentContactName = cursor.getString(IContactsQuery.DISPLAY_NAME);
        
        // This leaves the cursor one row back, or at -1 for the first row. At -1 a header is
        // always drawn.
        if (cursor.moveToPrevious())
        {  
            lastContactName = cursor.getString(IContactsQuery.DISPLAY_NAME);  
        } 
        
        int index = indexOfSearchQuery(currentContactName);
    	if (index == -1) {
    		resourceHolder.text1.setText(currentContactName);
    	} else {
    		SpannableString highlightedName = new SpannableString(currentContactName); 
    		// Highlight span: for "Anna" with search term "nn" the index is 1, so characters 1 to
    		// 3 are styled.
    		highlightedName.setSpan(mHighlightTextSpan, index, index+ mSearchTerm.length(), 0);
    		resourceHolder.text1.setText(highlightedName);
    	}
    	
        mImageLoader.loadImage(currentContactPhotoUri == null ? "" : currentContactPhotoUri , resourceHolder.icon);
        
        
        ViewGroup contentView = (ViewGroup)view;
        // Recycled rows may still carry an old header, so it is removed before deciding again.
        View previous = contentView.findViewWithTag("title");
        if (previous != null) {
			contentView.removeView(previous);
        }
        char current = '#';
        char previousChar = '#';
        // Names starting with a non-letter are grouped under '#'.
        if (!Utils.isNullOrEmpty(currentContactName) && Character.isLetter(currentContactName.toLowerCase().charAt(0))) {
        	current = currentContactName.toLowerCase().charAt(0);
        }
        if (!Utils.isNullOrEmpty(lastContactName) && Character.isLetter(lastContactName.toLowerCase().charAt(0))) {
        	previousChar = lastContactName.toLowerCase().charAt(0);
        }
        // A header goes above the first row of each letter group, compared case-insensitively.
        if (previousChar!= current || cursor.getPosition() == -1) {
			View sectionTitle = getHeader(context, Character.toUpperCase(current));
        	contentView.addView(sectionTitle, 0);
        }
    }
	
	private View getHeader(Context context, char sectionName) {
		View view = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
		view.setTag("title");
		String headerName = new String(new char[]{Character.isLetter(sectionName) ? sectionName : '#'});
		((TextView)view.findViewById(R.id.group_title)).setText(headerName);
		return view;
	}
	
	
	/**
     * Checks if the query is in currentContact name Returns -1 if the query string is empty, or
     * the query does not match.
     */
    private int indexOfSearchQuery(String name) {
        if (!TextUtils.isEmpty(mSearchTerm)) {
            // Both sides are lowercased in the default locale so matching ignores case.
            return name.toLowerCase(Locale.getDefault()).indexOf(mSearchTerm.toLowerCase(Locale.getDefault()));
        }
        return -1;
    }
    
    @Override
	public int getCount() {
		// super.getCount() is skipped while no cursor is set.
		return getCursor() == null ? 0 : super.getCount();
	}
    
    @Override
	public Cursor swapCursor(Cursor newCursor) {
    	// Collects the first letters that occur, uppercased and each once, in order of appearance.
    	// An empty name throws, the exception is swallowed, and the old indexer is kept.
    	if(newCursor != null && newCursor.moveToFirst()) {
    		try {
    			String alphabet = "#";
    			do {
    				char c = Character.toUpperCase(newCursor.getString(IContactsQuery.DISPLAY_NAME).charAt(0));
    				if (Character.isLetter(c)) {
    					if (alphabet.indexOf(c) < 0){
    						alphabet = alphabet + c;
    					}
    				}
    			} while(newCursor.moveToNext());
    			// This uses getCursor(), which is still the old cursor. setCursor below points the
    			// indexer at the new one.
    			mAlphabetIndexer = new AlphabetIndexer(getCursor(), IContactsQuery.SORT_KEY, alphabet.toUpperCase());
    		} catch (Exception e) {
			}
    	}
    	
    	mAlphabetIndexer.setCursor(newCursor);
    	return super.swapCursor(newCursor);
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
	 * Runs on the loader's background thread. On API 11+ photoData is a photo URI; below that it
	 * is a contact ID. Returns a rounded photo, or the rounded default drawable when none is
	 * found.
	 */
	private Bitmap loadContactPhotoThumbnail(final String photoData,final int imageSize) {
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
				Bitmap bitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
						fileDescriptor, imageSize, imageSize);
				if (bitmap != null) {
					return Utils.loadRoundedImage(bitmap);
				}
			}
		} catch (final FileNotFoundException e) {
			// Falls back to the default picture below.
		} finally {
			// The descriptor is closed on every path, including the early return.
			if (afd != null) {
				try {
					afd.close();
				} catch (final IOException e) {
				}
			}
		}
		return Utils.loadRoundedImageWithPadding(BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.body));
	}
	
	public void setSearchTerm(String text) {
		this.mSearchTerm = text;
	}
	
	@Override
	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return getCursor() == null ? 0 : mAlphabetIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions past the last row map to section 0.
		return getCursor() == null || getCount() <= position ? 0 : mAlphabetIndexer.getSectionForPosition(position);
	}
}
