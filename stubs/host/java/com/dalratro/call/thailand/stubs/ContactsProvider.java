/*
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), a device part that the
 * Robolectric host lacks. It keeps the people of contacts.csv in an in-memory SQLite database and
 * answers the app's queries: Contacts (all, by id, by lookup key, CONTENT_FILTER_URI by name or
 * number), a contact's Data rows (phone numbers), PhoneLookup.CONTENT_FILTER_URI and photos.
 * Projection, selection and sort order are the caller's own, run against these columns.
 */
package com.dalratro.call.thailand.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final String PHOTO_URI = "CASE WHEN data15 IS NULL THEN NULL ELSE 'content://"
            + "com.android.contacts/contacts/' || contact_id || '/photo' END AS photo_uri";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, data1 TEXT, data2 INTEGER, digits TEXT, data15 BLOB)");
        // Every contact here reports in_visible_group as 1; on a device that column depends on
        // which groups the user has chosen to show.
        mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, contact_id, lookup, display_name, "
                + PHOTO_URI + ", MAX(data1 IS NOT NULL) AS has_phone_number, 1 AS in_visible_group"
                + " FROM raw GROUP BY contact_id");
        // The Data rows here are only phone numbers, each with the phone_v2 mimetype and a null
        // label column (data3). On a device the Data table also holds names, emails, photos and
        // other row kinds.
        mDb.execSQL("CREATE VIEW data AS SELECT _id, contact_id, lookup, display_name, " + PHOTO_URI
                + ", 'vnd.android.cursor.item/phone_v2' AS mimetype, data1, data2, NULL AS data3,"
                + " digits FROM raw WHERE data1 IS NOT NULL");
        mDb.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id, lookup, display_name,"
                + " photo_uri, data1 AS number, data2 AS type, NULL AS label, data2, NULL AS data3, digits"
                + " FROM data");
        mDb.execSQL("CREATE VIEW photo AS SELECT contact_id, lookup, data15 FROM raw"
                + " WHERE data15 IS NOT NULL GROUP BY contact_id");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ContactsProvider.class.getResourceAsStream("/contacts.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split(",", -1);
                ContentValues row = new ContentValues();
                row.put("contact_id", Long.parseLong(f[0]));
                row.put("lookup", f[1]);
                row.put("display_name", f[2]);
                if (!f[3].isEmpty()) {
                    row.put("data1", f[3]);
                    row.put("data2", Integer.parseInt(f[4]));
                    row.put("digits", f[3].replaceAll("[^0-9]", ""));
                }
                if (!f[5].isEmpty()) {
                    row.put("data15", solidPng(Color.parseColor(f[5])));
                }
                mDb.insert("raw", null, row);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** A contact's photo: a small square of one colour. */
    private static byte[] solidPng(int color) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        String table;
        String where;
        if (segments.size() > 0 && segments.get(0).equals("phone_lookup")) {
            // Numbers match on their last seven digits, as the device's loose comparison does.
            table = "phone_lookup";
            where = "digits <> '' AND substr(digits, -7) = substr(?, -7)";
            args.add(segments.size() > 1 ? segments.get(1).replaceAll("[^0-9]", "") : "");
        } else if (segments.size() > 1 && segments.get(1).equals("filter")) {
            // A name matches where one of its words starts with the filter; a number where it
            // holds the filter's digits (without a leading trunk 0).
            String filter = segments.size() > 2 ? segments.get(2) : "";
            String digits = filter.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
            table = "contacts";
            where = "contact_id IN (SELECT contact_id FROM raw WHERE (' ' || display_name) LIKE ?"
                    + " OR (? <> '' AND digits LIKE ?))";
            args.add("% " + filter + "%");
            args.add(digits);
            args.add("%" + digits + "%");
        } else {
            int rest = 1;
            where = null;
            if (segments.size() > 2 && segments.get(1).equals("lookup")) {
                where = "lookup = ?";
                args.add(segments.get(2));
                rest = segments.size() > 3 && segments.get(3).matches("\\d+") ? 4 : 3;
            } else if (segments.size() > 1) {
                where = "contact_id = ?";
                args.add(segments.get(1));
                rest = 2;
            }
            // An unknown trailing path segment falls back to the contacts view. The platform
            // provider rejects URIs it does not know.
            table = segments.size() > rest ? segments.get(rest) : "contacts";
            if (!table.equals("data") && !table.equals("photo")) {
                table = "contacts";
            }
        }
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return mDb.query(table, projection, where, args.toArray(new String[0]), null, null,
                sortOrder == null || sortOrder.isEmpty() ? null : sortOrder);
    }

    /** Opens the photo of the contact that the URI names (photo_uri, display_photo, photo). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        Uri contact = segments.size() > 2 && segments.get(1).equals("lookup")
                ? Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts/lookup"), segments.get(2))
                : Uri.parse("content://com.android.contacts/contacts/" + (segments.size() > 1 ? segments.get(1) : ""));
        try (Cursor c = query(Uri.withAppendedPath(contact, "photo"), new String[]{"data15"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No photo: " + uri);
            }
            File file = File.createTempFile("photo", ".png", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c.getBlob(0));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas the platform provider reports the MIME type
        // of contact and data URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are dropped here: insert gives null, and delete and update change nothing and
        // return 0. The device's provider applies writes to its raw contact and data tables.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
