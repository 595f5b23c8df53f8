/*
 * Shows favorite contacts in a list. Each row of the favorites cursor becomes a FavoriteTable
 * entry, whose contact id and lookup key are resolved against the system contacts to get a display
 * name and a photo. Photos load through an ImageLoader subclass whose processBitmap calls back
 * into loadContactPhotoThumbnail with the contact id as a string. The star icon in each row
 * carries its entry as a tag; tapping it asks for confirmation, deletes the entry and makes the
 * owning fragment reload the list. newView builds each row and its holder once, and bindView fills
 * the row on every reuse.
 */
package com.dalratro.call.thailand.ui.adapters;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.FavoriteTable;
import com.dalratro.call.thailand.ui.fragments.FavoriteContactsFragment;
import com.dalratro.call.thailand.util.ImageLoader;
import com.dalratro.call.thailand.util.Notifier;
import com.dalratro.call.thailand.util.Utils;

import java.io.IOException;
import java.io.InputStream;

public class FavoriteContactsAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    /**
     * Set in initializeImageLoader and used for content queries and resources in bindView and in
     * the thumbnail loader.
     */
    private Context mContext;
    /**
     * Owning fragment, told to reload its list after a favorite is deleted.
     */
    private final FavoriteContactsFragment fragment;

    /**
     * Starts with no cursor and no auto-requery, so a cursor has to be supplied later, for example
     * through changeCursor.
     */
    public FavoriteContactsAdapter(FavoriteContactsFragment fragment, Context context, FragmentManager fragmentManager) {
        this(fragment, context, null, false, fragmentManager);
    }

    public FavoriteContactsAdapter(FavoriteContactsFragment fragment, Context context, Cursor cursor, boolean autoRequery, FragmentManager fragmentManager) {
        super(context, cursor, autoRequery);
        this.mInflater = LayoutInflater.from(context);
        // Must run before any binding, because it also sets mContext, which bindView and the
        // thumbnail loader read.
        initializeImageLoader(context, fragmentManager);
        this.fragment = fragment;
    }

    private void initializeImageLoader(Context context, FragmentManager fragmentManager) {
        mContext = context;

        // The loader is built with getMaximumHeight's value, and processBitmap receives the key
        // passed to loadImage, which here is a contact _ID string.
        mImageLoader = new ImageLoader(context, getMaximumHeight(context)) {
            @Override
            protected Bitmap processBitmap(Object contactId) {
                return loadContactPhotoThumbnail((String) contactId, getImageSize());
            }
        };

        // The image cache is attached through the fragment manager passed to the constructor.
        mImageLoader.addImageCache(fragmentManager, 0.1f);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.favorite_contacts_item, null);
        final ViewHolder viewholder = new ViewHolder();
        viewholder.mContactPhoto = (ImageView) view.findViewById(R.id.favorite_contact_item_photo);
        viewholder.mContactDisplayName = (TextView) view.findViewById(R.id.favorite_contact_item_display_name);
        viewholder.mFavoriteAction = (ImageView) view.findViewById(R.id.favorite_item_is_favorite);
        // The holder is kept in the tag so that bindView can skip findViewById on recycled rows.
        view.setTag(viewholder);
        return view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder != null) {
            // The entry is read from the adapter cursor's current row, and its contact id and
            // lookup key form the lookup URI that is queried next.
            FavoriteTable fav = FavoriteTable.createFavoriteEntry(cursor);
            Uri uri = ContactsContract.Contacts.getLookupUri(fav.getContactId(), fav.getLookupKey());
            // All columns of the matching contact are queried on the calling thread, and this
            // cursor is closed further down once the row is bound.
            final Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // DISPLAY_NAME_PRIMARY is used on Honeycomb and later, DISPLAY_NAME before that.
                String displayNamekey = Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;
                final String displayName = c.getString(c.getColumnIndex(displayNamekey));
                final String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                viewHolder.mContactDisplayName.setText(displayName);
                // The photo key is the contact's own _ID column, not the id stored in the
                // favorite.
                mImageLoader.loadImage(contactId, viewHolder.mContactPhoto);
            } else {
                // A favorite whose contact is gone gets no name and the default photo, not those
                // of the contact a recycled row showed before.
                viewHolder.mContactDisplayName.setText("");
                mImageLoader.loadImage(String.valueOf(fav.getContactId()), viewHolder.mContactPhoto);
            }
            // A new entry built from the same row is stored on the star icon, so the click handler
            // deletes the entry of the row as it is currently bound, even after the view is
            // recycled.
            viewHolder.mFavoriteAction.setTag(FavoriteTable.createFavoriteEntry(cursor));
            if (c != null && c.moveToNext()) {
                String displayNamekey = Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;
                final String displayNamePrevious = c.getString(c.getColumnIndex(displayNamekey));
            }
            // Any child tagged "title" is removed, so a favorites row never shows a group header.
            ViewGroup viewParent = (ViewGroup) view;
            View header = viewParent.findViewWithTag("title");

            if (header != null) {
                viewParent.removeView(header);
            }

            viewHolder.mFavoriteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final FavoriteTable fav = (FavoriteTable) v.getTag();
                    if (fav != null) {
                        // Notifier shows a confirmation dialog. Only the positive button deletes,
                        // and the fragment then reloads so that the removed row disappears.
                        Notifier.getInstance().notify("Delete", "Are you sure you want to delete contact from Favorites?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        fav.delete();
                                        fragment.reloadFavoriteList();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }, null);
                    }
                }
            });

            if (c != null) {
                c.close();
            }

            view.setTag(viewHolder);
        }
    }

    /**
     * Opens the contact's photo stream by _ID and decodes it into a rounded bitmap; when there is
     * no photo, the bundled body drawable is rounded with padding instead. The stream is closed in
     * finally whether decoding succeeds or throws, and errors from close are ignored. An id that
     * is not numeric makes Long.valueOf throw NumberFormatException.
     */
    private Bitmap loadContactPhotoThumbnail(String contactID, int imageSize) {
        final InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactID)));
        if (inputStream != null) {
            try {
                return Utils.loadRoundedImage(BitmapFactory.decodeStream(inputStream));
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return Utils.loadRoundedImageWithPadding(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.body));
    }

    /**
     * Returns the screen density in dpi times 90, which is passed to the ImageLoader constructor;
     * for example, 320 dpi gives 28800.
     */
    private int getMaximumHeight(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.densityDpi * 90;
    }

    public void setAbsListView(AbsListView absListView) {
    }

    /**
     * Child views of one row, found once in newView.
     */
    private static class ViewHolder {
        public ImageView mContactPhoto;
        public TextView mContactDisplayName;
        public ImageView mFavoriteAction;
    }
}
