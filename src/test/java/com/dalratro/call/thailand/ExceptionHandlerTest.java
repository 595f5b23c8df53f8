/*
 * Tests crash reporting. crash waits until the app has installed its default handler, lets a
 * thread die, and returns the single .stacktrace file that was written. restart clears the cached
 * list of report files, runs Application.onCreate again and waits until a queued request finishes.
 * The tests then check that the report reaches the backend and is deleted, that it is kept while
 * the backend is down, and that the relaunch alarm is set before the previous default handler
 * runs.
 */
package com.dalratro.call.thailand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.dalratro.call.thailand.stubs.BackendServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExceptionHandlerTest extends AppTestCase {

    /** @brief A thread dies of an uncaught exception; returns the report file it left. */
    private static File crash() throws Exception {
        // The handler is installed during main-looper work, so the test waits for it rather than
        // checking once.
        idleUntil(() -> Thread.getDefaultUncaughtExceptionHandler() != null);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        thread.start();
        // join returns after the handler has run, so the report is written before the files are
        // listed.
        thread.join();
        File[] reports = Spactron.getInstance().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        // Exactly one report is expected, because AppTestCase starts each test from a fresh state.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(report.contains("IllegalStateException: test crash"));
        assertTrue(report.contains("\"appVersion\":\"1.0\""));
        return reports[0];
    }

    /** @brief The next start of the app, in a fresh process (no cached list of report files). */
    private static void restart() throws Exception {
        Field cache = ExceptionHandler.class.getDeclaredField("stackTraceFileList");
        cache.setAccessible(true);
        // Null makes the next start read the report files from disk again.
        cache.set(null, null);
        AtomicBoolean posted = new AtomicBoolean();
        // REQUEST_FINISHED fires whether the request succeeded or failed, so this wait also ends
        // when the backend is stopped.
        Spactron.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                posted.set(true);
        });
        // Running onCreate again plays the next start of the app, which sends any reports it
        // finds.
        RuntimeEnvironment.getApplication().onCreate();
        idleUntil(posted::get);
    }

    @Test
    public void aCrashIsReportedToTheBackendOnTheNextStart() throws Exception {
        File report = crash();
        restart();
        assertEquals(1, BackendServer.crashReports().size());
        assertTrue(BackendServer.crashReports().get(0).contains("test crash"));
        // The file is deleted only after the backend accepted the report.
        assertTrue(!report.exists());
    }

    @Test
    public void theReportStaysWhileTheBackendIsDown() throws Exception {
        File report = crash();
        BackendServer.stop();
        restart();
        // A failed post leaves the file in place, so the next start can send it again.
        assertTrue(report.exists());
    }

    @Test
    public void theRelaunchIsSetBeforeThePlatformHandlerEndsTheProcess() throws Exception {
        idleUntil(() -> Thread.getDefaultUncaughtExceptionHandler() != null);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // The platform's handler ends the process: the relaunch must be set before it runs.
        AtomicBoolean relaunchSet = new AtomicBoolean();
        // This handler takes the platform handler's place and records, at the moment it is called,
        // whether an alarm was already scheduled.
        Thread.UncaughtExceptionHandler platform = (t, e) -> relaunchSet.set(alarms.peekNextScheduledAlarm() != null);
        // Set before onCreate so the app's handler finds this one as the previous default handler
        // and passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        try {
            RuntimeEnvironment.getApplication().onCreate();
            // Waits until the app has put its own handler in front of the one set above.
            idleUntil(() -> Thread.getDefaultUncaughtExceptionHandler() != platform);
            crash();
            assertTrue(relaunchSet.get());
        } finally {
            // Restores the handler that was there before, so later tests see the app's usual
            // setup.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
