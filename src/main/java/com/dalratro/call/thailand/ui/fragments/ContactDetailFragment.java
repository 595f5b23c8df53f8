package com.dalratro.call.thailand.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.FavoriteTable;
import com.dalratro.call.thailand.interfaces.IContactDetailQuery;
import com.dalratro.call.thailand.util.ImageLoader;
import com.dalratro.call.thailand.util.Notifier;
import com.dalratro.call.thailand.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ContactDetailFragment.class.getCanonicalName();
    /**
     * The keys are prefixed with the canonical class name so they cannot collide with other
     * entries in a shared Bundle.
     */
    public static final String CONTACT_ID = TAG + "contact_id";
    private static final String LOOKUP_KEY = TAG + "lookup_key";

    private ImageView mImageView;
    private TextView mContactName;
    private LinearLayout mDetailsLayout;
    private ImageLoader mImageLoader;
    private Activity mActivity;
    private Uri mContactUri;
    private Context mContext;
    private Long mContactId;
    private Button mAddToFavBtn;
    private String mLookupKey;

    public ContactDetailFragment() {
    }

    /**
     * The contact id and lookup key together form the lookup URI built in onViewCreated.
     */
    public static ContactDetailFragment newInstance(long contactId, String lookup_key) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LOOKUP_KEY, lookup_key);
        bundle.putLong(CONTACT_ID, contactId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null URI clears the photo and all phone rows. Otherwise the photo loads asynchronously and
     * the loader restarts for the new contact.
     */
    public void setContact(Uri uri) {
        if (uri != null) {
            if (Utils.hasHoneycomb()) {
                // Use the ContactsContract.Contacts.CONTENT_LOOKUP_URI Uri (passed
                // into this function) directly if Android 3.0 (API 11) or greater
                // is available
                mContactUri = uri;
            } else {
                // Run a query on older platforms using the data Uri
                mContactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), uri);
            }
            // Load the contact image asynchronously
            mImageLoader.loadImage(uri, mImageView);
            // Show the ImageView
            mImageView.setVisibility(View.VISIBLE);
            // restartLoader, unlike initLoader, drops any earlier results so that a new contact
            // replaces the previous one. The id must match the case in onCreateLoader and in
            // onLoadFinished.
            getLoaderManager().restartLoader(
                    IContactDetailQuery.QUERY_ID,
                    null, // No arguments to pass into the loader
                    this // This fragment
            );
        } else {
            // Hide the ImageView if the Uri was empty
            mImageView.setVisibility(View.GONE);
            // Remove the phone number entries
            mDetailsLayout.removeAllViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // mActivity is already set here because onAttach runs before onCreate, and
        // getLargestScreenDimension depends on it.
        mImageLoader = new ImageLoader(mContext, getLargestScreenDimension()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhoto((Uri) data, getImageSize());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the Detail view
        View detailView = inflater.inflate(R.layout.fragment_contact_detail,
                container, false);
        // Gets handles to the View objects in the layout
        mImageView = (ImageView) detailView.findViewById(R.id.contact_image);
        mContactName = (TextView) detailView.findViewById(R.id.contact_name);
        mDetailsLayout = (LinearLayout) detailView.findViewById(R.id.contact_details_layout);
        mAddToFavBtn = (Button) detailView.findViewById(R.id.details_add_to_favorites);
        mAddToFavBtn.setOnClickListener(addToFavListener);
        return detailView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retrieve and install the contact's details, also when the fragment is recreated: the
        // arguments outlive it, while the new views and the loader's callbacks need them again.
        // When an argument is absent, getLong returns 0, not null.
        mContactId = getArguments() != null ? getArguments().getLong(CONTACT_ID) : null;
        mLookupKey = getArguments() != null ? getArguments().getString(LOOKUP_KEY) : null;
        Uri uri = ContactsContract.Contacts.getLookupUri(mContactId, mLookupKey);
        setContact(uri);
        // The button stays hidden (INVISIBLE keeps its layout space) if this contact is already a
        // favorite.
        if (FavoriteTable.find(mContactId) != null) {
            mAddToFavBtn.setVisibility(View.INVISIBLE);
        } else {
            mAddToFavBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Load the contact photo and return it as a rounded Bitmap,
     * resizing the image to the provided image dimensions as needed.
     *
     * @return The rounded contact photo, or a default image if no photo is found.
     * Returns null if the fragment is not attached.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
        // Returns null when the fragment is not attached. When attached, it never returns null: a
        // rounded, padded default image replaces a missing or undecodable photo.
        Bitmap bitmap = null;
        if (isAdded() && getActivity() != null) {
            ContentResolver contentResolver = mActivity.getContentResolver();
            AssetFileDescriptor afd = null;
            // On platforms running Android 4.0 or greater
            if (Utils.hasICS()) {
                try {
                    // Sets the URI to the full-size display photo
                    Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                    /*
                     * Retrieves an AssetFileDescriptor object for the photo
                     * URI using ContentResolver.openAssetFileDescriptor
                     */
                    afd = contentResolver.openAssetFileDescriptor(displayPhotoUri, "r");
                    if (afd != null) {
                        // Decodes the bitmap using the file descriptor and the size. Resizes the image as necessary.
                        Bitmap tmpBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
                        if (tmpBitmap != null) {
                            bitmap = Utils.loadRoundedImage(tmpBitmap);
                        }
                    }
                } catch (FileNotFoundException e) {
                    /*
                     * Handle file not found errors
                     */
                    e.printStackTrace();
                } finally {
                    // If an AssetFileDescriptor was returned, try to close it
                    if (afd != null) {
                        // The descriptor is closed on both the success and failure paths. A
                        // failure to close is ignored because the bitmap has already been decoded
                        // by then.
                        try {
                            afd.close();
                        } catch (IOException e) {
                            // Unable to close the file descriptor
                        }
                    }
                }
            } else {
                try {
                    // Below Android 4.0, only the photo's content directory is available.
                    afd = contentResolver.openAssetFileDescriptor(Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY), "r");
                    if (afd != null) {
                        // Requests a bitmap for the contact
                        Bitmap tmpBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
                        if (tmpBitmap != null) {
                            bitmap = Utils.loadRoundedImage(tmpBitmap);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // If an AssetFileDescriptor was returned, try to close it
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            // Unable to close the file descriptor
                        }
                    }
                }
            }
            if (bitmap == null) {
                bitmap = Utils.loadRoundedImageWithPadding(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.body_l));
            }
        }
        return bitmap;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // If the loader's ID matches the Uri ID
        CursorLoader loader = null;
        switch (id) {
            case IContactDetailQuery.QUERY_ID:
                // Queries the contact's Data rows, which are filtered by the selection below to
                // phone numbers only.
                Uri dataUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                /*
                 * Creates and returns a CursorLoader that loads the phone number
                 * rows of the contact specified by the Uri in dataUri, with the
                 * columns in IContactDetailQuery.PROJECTION.
                 */
                loader = new CursorLoader(
                        getActivity(),
                        dataUri,
                        IContactDetailQuery.PROJECTION,
                        IContactDetailQuery.SELECTION,
                        null, // Selection arguments (none)
                        null // Default sort order
                );
                break;
        }
        /*
         * Returns the constructed CursorLoader
         */
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case IContactDetailQuery.QUERY_ID:
                // If there are rows and it's possible to move to the first
                if (data != null && data.moveToFirst()) {
                    // Columns 1, 2 and 3 are read by position, so they must match the order of
                    // IContactDetailQuery.PROJECTION. The name is taken from the first row only.
                    String contactName = data.getString(IContactDetailQuery.DISPLAY_NAME);
                    mActivity.setTitle(contactName);
                    mContactName.setText(contactName);
                    // Replaces the entry views with one for each phone row, in cursor order.
                    mDetailsLayout.removeAllViews();
                    do {
                        String phoneNumber = data.getString(IContactDetailQuery.PHONE_NUMBER);
                        int type = data.getInt(IContactDetailQuery.PHONE_TYPE);
                        View view = getPhoneNumberEntryView(phoneNumber, type);
                        mDetailsLayout.addView(view);
                    } while (data.moveToNext());
                }
                break;
            default:
                break;
        }
    }

    private View getPhoneNumberEntryView(String phoneNumber, int type) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.detail_contact_item, null);
        TextView numberTv = (TextView) view.findViewById(android.R.id.text1);
        TextView typeTv = (TextView) view.findViewById(android.R.id.text2);
        typeTv.setText(Utils.getDescriptionPhoneType(type));
        numberTv.setText(phoneNumber);
        // The number is kept in the tag so the click handler can read it back from the view.
        view.setTag(phoneNumber);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the chosen phone number to the calling Activity and finishes
                try {
                    String phoneNumber = (String) v.getTag();
                    // An empty number finishes the activity without setting a result.
                    if (!Utils.isNullOrEmpty(phoneNumber)) {
                        Intent data = new Intent();
                        data.putExtra("phone_number", phoneNumber);
                        getActivity().setResult(Activity.RESULT_OK, data);
                    }
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
                // Runs whether or not a result was set.
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returns the largest screen dimension (height or width) for the current output device.
     *
     * @return The pixel size of the largest screen dimension.
     */
    private int getLargestScreenDimension() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;
        // For example, a 1080x1920 display yields 1920. The image loader uses this as its size
        // limit.
        return height > width ? height : width;
    }

    private View.OnClickListener addToFavListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The contact id is stored as a string together with the lookup key. The button is
            // then hidden so the entry is not created twice from this screen.
            FavoriteTable.createFavoriteEntry(String.valueOf(mContactId), mLookupKey).save();
            Notifier.getInstance().alert("Added to Favorites");
            mAddToFavBtn.setVisibility(View.INVISIBLE);
        }
    };

}
