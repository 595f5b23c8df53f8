/*
 * Holds the process-wide singletons. onCreate stores the application instance in a static field so
 * getInstance and getContext work from anywhere, and it registers ExceptionHandler. Network
 * requests go through one Volley queue that is built on first use and tagged so requests can be
 * cancelled as a group. Database access goes through SpactronDBHelper's writable database.
 */
package com.dalratro.call.thailand;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dalratro.call.thailand.db.SpactronDBHelper;

import java.io.File;

/**
 * The application: one Volley request queue and one writable database for the whole process.
 */
public class Spactron extends Application {

    public static final String TAG = Spactron.class.getSimpleName();

    private static Spactron sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else; until this line has run, getInstance returns null and
        // getContext throws.
        sInstance = this;
        ExceptionHandler.register(this);
    }

    public static synchronized Spactron getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on first use with a disk cache in the cache directory's volley folder, and
            // started once; later calls return the same queue.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
        // requests.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }

    public void cancelPendingRequests(Object tag) {
        // No queue yet means no request was ever added, so there is nothing to cancel and no queue
        // is created.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public SQLiteDatabase getDbContext() {
        return SpactronDBHelper.getHelper(this).getWritableDatabase();
    }
}
