/*
 * Lists recent calls grouped by day. Each cursor row becomes a RecentHistoryTable entry, shown
 * with a relative time, a call-count prefix, a direction arrow, and the caller's photo and name.
 * Names and photos are looked up by phone number in the system contacts, names through an
 * AsyncTask and photos through an ImageLoader subclass, falling back to the number or to a default
 * image. bindView peeks at the previous cursor row to decide whether a day header goes above the
 * current row, then restores the cursor position. A quick-call icon in each row starts the call
 * activity for that row's number.
 */
package com.dalratro.call.thailand.ui.adapters;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.ui.activities.AudioVideoCallActivity;
import com.dalratro.call.thailand.util.ImageLoader;
import com.dalratro.call.thailand.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RecentCallsFragmentAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Millisecond units for the relative time in bindView: 1000, 60000 and 3600000.
     */
    private final int secondInMillis = 1000;
    private final int minuteInMillis = secondInMillis * 60;
    private final int hourInMillis = minuteInMillis * 60;
    /**
     * One listener is shared by every row. It reads the number from the tag that bindView sets on
     * each quick-call icon, and an empty string starts nothing.
     */
    private View.OnClickListener onQuickCallClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() instanceof String) {
                String phoneNumber = (String) v.getTag();
                if (!phoneNumber.isEmpty()) {
                    Intent intent = new Intent(mContext, AudioVideoCallActivity.class);
                    // NEW_TASK lets the activity start from a context that is not an Activity, and
                    // SINGLE_TOP with CLEAR_TOP reuses an existing call activity instead of
                    // stacking another one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("phone_number", phoneNumber);
                    mContext.startActivity(intent);
                }
            }
        }
    };

    public RecentCallsFragmentAdapter(Context context, Cursor cursor) {
        this(context, cursor, false);
    }

    public RecentCallsFragmentAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        // The ImageLoader key here is a phone number, which processBitmap hands to the
        // phone-lookup thumbnail loader.
        mImageLoader = new ImageLoader(context, 0) {
            @Override
            protected Bitmap processBitmap(Object phoneNumber) {
                return loadContactPhotoThumbnail((String) phoneNumber, getImageSize());
            }
        };
    }

    /**
     * Resolves the number to a contact through PhoneLookup, then opens that contact's photo. A
     * null or empty number, no matching contact, or no photo all end in the rounded default body
     * image with padding.
     */
    private Bitmap loadContactPhotoThumbnail(String phoneNumber, int imageSize) {
        if (!Utils.isNullOrEmpty(phoneNumber)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            ContentResolver cr = mContext.getContentResolver();
            Cursor contact = cr.query(uri, new String[]{ContactsContract.Contacts._ID, Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (contact != null && contact.moveToFirst()) {
                long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
                final InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId));
                if (inputStream != null) {
                    // The cursor is closed on every branch before returning, the stream after
                    // decoding.
                    contact.close();
                    try {
                        return Utils.loadRoundedImage(BitmapFactory.decodeStream(inputStream));
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            if (contact != null)
                contact.close();
        }
        return Utils.loadRoundedImageWithPadding(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.body));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.recent_calls_item_view, null);
        final Holder holder = new Holder();
        holder.mCalleePhoto = (ImageView) view.findViewById(R.id.recent_calls_item_callee_photo);
        holder.mCalleeDisplayName = (TextView) view.findViewById(R.id.recent_calls_item_callee_name);
        holder.mCallDirection = (ImageView) view.findViewById(R.id.recent_calls_item_call_direction);
        holder.mCallTime_Duration = (TextView) view.findViewById(R.id.recent_calls_item_call_time);
        holder.mQuickCall = (ImageView) view.findViewById(R.id.recent_quick_call);
        // The holder is stored in the tag so that bindView reuses the child views.
        view.setTag(holder);
        return view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view == null) return;
        final Holder holder = (Holder) view.getTag();
        if (holder != null) {
            // One calendar instance is reused: first it holds now, then it is set to the call's
            // date, and later to the previous row's date.
            Calendar calendar = Calendar.getInstance();
            long todayInMillis = calendar.getTimeInMillis();
            // Days of the year are compared; a call from an earlier year adds the length of each
            // year up to this one, so a December call seen in January counts forward.
            int dayToday = calendar.get(Calendar.DAY_OF_YEAR);
            int yearToday = calendar.get(Calendar.YEAR);

            // To find the previous row, the cursor steps back one. At position 0 that step fails
            // and the entry is compared with itself. In both cases moveToNext brings the cursor
            // back to the current row, which the later getPosition calls rely on.
            RecentHistoryTable recentHistory = RecentHistoryTable.createRecentHistory(cursor);
            RecentHistoryTable previousRecentHistory = null;
            if (cursor.moveToPrevious()) {
                previousRecentHistory = RecentHistoryTable.createRecentHistory(cursor);
            } else {
                previousRecentHistory = recentHistory;
            }
            cursor.moveToNext();

            calendar.setTime(recentHistory.date);
            int dayRecentCall = calendar.get(Calendar.DAY_OF_YEAR);
            int dayDifference = dayToday - dayRecentCall;
            // Example: a call on day 365 of a 365-day year, seen on day 1 of the next year, gives
            // 1 - 365 + 365 = 1, which is shown as one day ago.
            for (int year = calendar.get(Calendar.YEAR); year < yearToday; year++)
                dayDifference += new GregorianCalendar(year, Calendar.DECEMBER, 31).get(Calendar.DAY_OF_YEAR);
            String dateHumanized = "";

            if (dayDifference == 0) {
                // For a call on the same day, the elapsed milliseconds are split into whole
                // seconds, minutes and hours, and the largest nonzero unit wins. For example,
                // 5400000 ms gives "1 hour ago", 90000 ms gives "1 minute ago", and 0 or 1 second
                // gives "a moment ago".
                int timeRecentCall = (int) (todayInMillis - calendar.getTimeInMillis());
                int seconds = timeRecentCall / secondInMillis;
                int minutes = timeRecentCall / minuteInMillis;
                int hour = timeRecentCall / hourInMillis;
                if (hour > 0) {
                    dateHumanized = String.format("%d hour%s ago", hour, hour > 1 ? "s" : "");
                } else if (minutes > 0) {
                    dateHumanized = String.format("%d minute%s ago", minutes, minutes > 1 ? "s" : "");
                } else if (seconds > 1) {
                    dateHumanized = String.format("%d seconds ago", seconds);
                } else {
                    dateHumanized = "a moment ago";
                }
            } else {
                // For other days, a difference of 1 gives "1 day ago" and 3 gives "3 days ago".
                dateHumanized = String.format("%d day%s ago", dayDifference, dayDifference > 1 ? "s" : "");
            }

            // The number is shown first and is replaced by the contact's name if setDisplayName
            // finds one.
            holder.mCalleeDisplayName.setText(recentHistory.phoneNumber);
            // A count of 3 yields "(3) 2 hours ago"; a count of 1 or less yields only a leading
            // space.
            holder.mCallTime_Duration.setText((recentHistory._count > 1 ? "(" + recentHistory._count + ") " : " ") + dateHumanized);

            // Outgoing calls get the green arrow, and every other direction gets the red one.
            int iconResId = recentHistory.direction == RecentHistoryTable.ECallDirection.Outgoing ? R.drawable.arrow_green : R.drawable.arrow_red;
            holder.mCallDirection.setImageDrawable(context.getResources().getDrawable(iconResId));

            mImageLoader.loadImage(recentHistory.phoneNumber, holder.mCalleePhoto);
            setDisplayName(holder, recentHistory);

            // Only DAY_OF_YEAR is compared, so the same day number in different years counts as
            // the same day.
            calendar.setTime(previousRecentHistory.date);
            int dayPrevious = calendar.get(Calendar.DAY_OF_YEAR);
            ViewGroup viewParent = (ViewGroup) view;

            // A recycled row may still carry the header added for an earlier position, so that
            // header is removed before deciding again.
            View header = viewParent.findViewWithTag("title");
            if (header != null) {
                viewParent.removeView(header);
            }

            // Show a day header above the first row and wherever the day changes
            if (dayRecentCall != dayPrevious || cursor.getPosition() == 0) {
                header = getHeader(context, recentHistory, dayDifference, cursor.getPosition() == 0);
                viewParent.addView(header, 0);
            }

            // The number travels in the tag so that the shared listener knows whom to call.
            holder.mQuickCall.setTag(recentHistory.phoneNumber);
            holder.mQuickCall.setOnClickListener(onQuickCallClickListener);
        }

    }

    /**
     * Starts a background lookup on each bind, and the result lands in the holder's name view when
     * it finishes.
     */
    private void setDisplayName(final Holder holder, final RecentHistoryTable recentHistory) {
        AsyncDisplayName asyncDisplayName = new AsyncDisplayName(holder.mCalleeDisplayName);
        asyncDisplayName.execute(recentHistory.phoneNumber);
    }

    /**
     * Inflates a header tagged "title", which is the tag bindView searches for when removing an
     * old header. The title text comes from getGroupTitle.
     */
    private View getHeader(Context context, RecentHistoryTable rh, int dayDiff, boolean isFirst) {
        String groupTitle = getGroupTitle(dayDiff, rh.date);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contact_list_header, null);
        view.setTag("title");
        TextView title = (TextView) view.findViewById(R.id.group_title);
        title.setText(groupTitle);
        return view;
    }

    /**
     * Maps a day difference to a header title: 0 gives Today, 1 gives Yesterday, 2 to 6 give the
     * weekday name of the date, and any other value, negative ones included, gives the date as
     * year/month/day in the default locale.
     */
    public String getGroupTitle(int dayDiff, Date date) {
        String title = null;
        SimpleDateFormat outFormat;
        switch (dayDiff) {
            case 0:
                title = "Today";
                break;
            case 1:
                title = "Yesterday";
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                outFormat = new SimpleDateFormat("EEEE");
                title = outFormat.format(date);
                break;
            default:
                outFormat = new SimpleDateFormat("yyyy/MM/dd");
                title = outFormat.format(date);
                break;
        }
        return title;
    }

    /**
     * Runs the PhoneLookup query off the UI thread and returns the first match's display name, or
     * the input number when nothing matches or the number is null or empty. The TextView is held
     * weakly, so a pending task does not keep a discarded row alive, and the update is skipped if
     * the view is gone.
     */
    public class AsyncDisplayName extends AsyncTask<String, Integer, String> {
        private final WeakReference<TextView> weakReference;

        public AsyncDisplayName(TextView tv) {
            weakReference = new WeakReference<TextView>(tv);
        }

        @Override
        protected String doInBackground(String... strings) {
            String phoneNumber = strings[0];
            // Uri.encode escapes characters such as + or # so that the number forms a single path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            if (!Utils.isNullOrEmpty(phoneNumber)) {
                ContentResolver cr = mContext.getContentResolver();
                Cursor contact = cr.query(uri, new String[]{ContactsContract.Contacts._ID, Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
                if (contact != null && contact.moveToFirst()) {
                    String keyDisplayName = Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;
                    phoneNumber = contact.getString(contact.getColumnIndex(keyDisplayName));
                }
                if (contact != null)
                    contact.close();
            }
            return phoneNumber;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (weakReference.get() != null)
                weakReference.get().setText(s);
        }
    }


    /**
     * Child views of one recent-call row.
     */
    public static class Holder {
        public ImageView mCalleePhoto;
        public ImageView mCallDirection;
        public TextView mCalleeDisplayName;
        public TextView mCallTime_Duration;
        public ImageView mQuickCall;
    }
}
