/*
 * Captures uncaught exceptions as JSON crash reports on disk and uploads them on a later launch.
 * register reads app and device details into static fields. On a background thread it then posts
 * every cached ".stacktrace" file and installs DefaultExceptionHandler as the process-wide
 * handler. On a crash, that handler builds an ExceptionReport from the static fields, writes it to
 * the files folder, schedules MainActivity to start again and hands the crash to the handler it
 * replaced. register must run before any crash, because the upload and the handler both read the
 * fields and the file list that it fills.
 */
package com.dalratro.call.thailand;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalratro.call.thailand.models.ExceptionReport;
import com.dalratro.call.thailand.ui.activities.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionHandler {

    /**
     * Set by the first searchForStackTraces call and never cleared, so the folder is listed once
     * per process; a report written later in the same process is only seen on the next launch.
     */
    private static String[] stackTraceFileList = null;

    /**
     * These static fields are filled once by register and copied into every report by the crash
     * handler.
     */
    private static String APP_VERSION;

    private static String APP_PACKAGE;

    private static String FILES_PATH;

    private static String PHONE_MODEL;

    private static String ANDROID_VERSION;


    public static boolean register(Context context) {

        PackageManager pm = context.getPackageManager();
        PackageInfo pi;


        // If the package lookup fails, none of the assignments in this block run, so every field
        // stays null.
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            APP_VERSION = pi.versionName;
            APP_PACKAGE = pi.packageName;
            FILES_PATH = context.getFilesDir().getAbsolutePath();
            PHONE_MODEL = android.os.Build.MODEL;
            ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean stackTraceFound = false;
        // This check runs on the calling thread before the upload thread starts, so it reflects
        // files left by earlier crashes; it also fills the cached list that submitStackTraces
        // reuses.
        if (searchForStackTraces().length > 0) {
            stackTraceFound = true;
        }
        // Reading the report files and queuing requests happen off the calling thread, and the
        // handler is installed on this thread only after submitStackTraces returns.
        new Thread() {
            @Override
            public void run() {
                ExceptionHandler.submitStackTraces();
                Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (currentHandler != null) {
                    // Skipping an existing DefaultExceptionHandler keeps a second register call
                    // from wrapping the handler inside itself, which would write each crash and
                    // set the alarm twice.
                    if (!(currentHandler instanceof DefaultExceptionHandler)) {
                        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                    }
                } else {
                    // The wrapped handler is null in this branch, so uncaughtException passes
                    // nothing on.
                    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                }
            }
        }.start();

        return stackTraceFound; // true if stack trace files were found
    }

    /**
     * Sends each cached report file as a JSON POST. A file is deleted when the server answers
     * with isSuccess true, or when it cannot be parsed; on a network error or a bad reply it stays
     * and is sent again on a later launch.
     */
    private static void submitStackTraces() {
        final String url = Spactron.getContext().getString(R.string.crash_report_url);

        // This is the cached list from register, so it holds the same names that were counted
        // there.
        final String[] fileNameList = searchForStackTraces();
        Gson gson = new Gson();
        for (final String fileName : fileNameList) {
            try {

                BufferedReader input = new BufferedReader(
                        new FileReader(FILES_PATH + "/" + fileName));

                // A file that is not valid JSON makes fromJson throw JsonSyntaxException, which
                // sends it to the delete branch below.
                ExceptionReport report = gson.fromJson(input, ExceptionReport.class);
                input.close();

                // The report goes through Gson to a string and back into a JSONObject because
                // JsonObjectRequest takes its body as a JSONObject.
                JSONObject postObject = new JSONObject(gson.toJson(report));

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // getBoolean throws JSONException when isSuccess is missing or
                                    // not a boolean; the exception is caught here and the file is
                                    // left in place.
                                    if (response.getBoolean("isSuccess")) {
                                        // fileName is final, so this callback still deletes the
                                        // right file even though it runs after the loop has moved
                                        // on.
                                        File file = new File(FILES_PATH + "/" + fileName);
                                        file.delete();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });


                // The request is only queued here, so the loop does not wait for any reply before
                // reading the next file.
                Spactron.getInstance().addToRequestQueue(jsonObjectRequest);
            } catch (IOException e) {

            } catch (JSONException | JsonSyntaxException e) {
                // A report that cannot be parsed never will be, so it is removed rather than
                // tried again on every launch.
                new File(FILES_PATH + "/" + fileName).delete();
            }
        }

    }


    /**
     * Lists the ".stacktrace" names in the files folder. The names carry no directory, which is
     * why callers prefix FILES_PATH and "/".
     */
    private static String[] searchForStackTraces() {
        if (stackTraceFileList != null) {
            return stackTraceFileList;
        }
        File dir = new File(FILES_PATH + "/");
        // Try to create the files folder if it doesn't exist
        dir.mkdir();
        // Filter for ".stacktrace" files
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };
        stackTraceFileList = dir.list(filter);
        return stackTraceFileList;
    }

    /**
     * Records the crash to disk, schedules MainActivity to start again, then passes the crash on
     * to the previous handler.
     */
    private static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * The handler that was installed before this one, or null when there was none; it receives
         * each crash after this handler is done.
         */
        private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

        // constructor
        public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
            defaultExceptionHandler = pDefaultExceptionHandler;
        }

        // default exception handler
        public void uncaughtException(Thread t, Throwable e) {
            // The full stack trace, including causes, is printed into a string so that it can go
            // into the JSON report.
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            try {
                Random generator = new Random();
                // nextInt(99999) gives 0 to 99998, so with versionName "2.1" a file might be named
                // "2.1-4821.stacktrace".
                int random = generator.nextInt(99999);
                ExceptionReport report = new ExceptionReport();
                report.stackTrace = result.toString();
                report.androidVersion = ANDROID_VERSION;
                report.phoneModel = PHONE_MODEL;
                report.appVersion = APP_VERSION;
                report.packageName = APP_PACKAGE;
                Gson gson = new Gson();
                final String printOut = gson.toJson(report);
                final String filename = APP_VERSION + "-" + Integer.toString(random);

                // Write the report to a ".stacktrace" file in the app's files folder
                BufferedWriter bos = new BufferedWriter(new FileWriter(FILES_PATH + "/" + filename + ".stacktrace"));
                bos.write(printOut);
                bos.flush();
                bos.close();
            } catch (Exception ebos) {
                ebos.printStackTrace();
            }

            Intent mStartActivity = new Intent(Spactron.getContext(), MainActivity.class
            );
            // Request code that, together with the intent, identifies this PendingIntent.
            int mPendingIntentId = 123456;
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code before
            // creating this one; recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
            PendingIntent mPendingIntent = PendingIntent.getActivity(Spactron.getContext(), mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager)  Spactron.getContext().getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake a sleeping device; the alarm fires about
            // 100 ms after the crash and starts MainActivity again.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            // The earlier handler usually ends the process, so it runs after the alarm is set.
            if (defaultExceptionHandler != null)
                defaultExceptionHandler.uncaughtException(t, e);
        }
    }


}
