/*
 * Tests EventDispatcher's periodic upload of stored check-in events against TestHost's server. It
 * reads the dispatcher thread's private fields by reflection and controls Robolectric's main
 * looper clock. The tests expect a dispatch every 20 seconds on the main looper, so period
 * advances that clock and then waits for the dispatcher thread to finish its upload.
 */
package com.jalvedex.checkin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvedex.TestHost;
import com.jalvedex.checkin.db.PPYCheckinEventDB;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    private PPYCheckinEventDB db;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        db = PPYCheckinEventDB.getDBInstance();
    }

    private static EventDispatcherThread thread() throws Exception {
        // dispatcherThread is private, so it is read by reflection from the current dispatcher.
        return (EventDispatcherThread) TestHost.field(EventDispatcher.class, "dispatcherThread").get(EventDispatcher.getInstance());
    }

    // once the dispatcher thread's looper runs, lets one 20 s period pass on the main looper, then
    // waits for the upload it started
    private static void period() throws Exception {
        final EventDispatcherThread thread = thread();
        CountDownLatch ready = new CountDownLatch(1);
        // A task run on the thread's looper proves that looper exists and is running before time
        // is advanced.
        new Handler(thread.getLooper()).post(ready::countDown);
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        TestHost.await(() -> !thread.dispatcherIsBusy);
    }

    // milliseconds until the next run on the main looper, -1 when none is scheduled
    private static long nextRun() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // getNextScheduledTaskTime is zero when nothing is queued; otherwise it is an uptime, so
        // subtracting now gives the delay.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void storedEventsReachTheServerAndLeaveTheDatabase() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Received uploads are expected on System.out; the finally block puts the real stream back
        // even if the test fails.
        System.setOut(new PrintStream(out, true));
        try {
            db.bannerShown("com.example.game");
            db.trackPopAdEvent("com.example.game", "popad", "click", 9);
            period();
        } finally {
            System.setOut(stdout);
        }
        // Accepted events are deleted, and the next run is scheduled a full 20 s later.
        assertEquals(0, db.pickEvents(10).length);
        String printed = out.toString();
        assertTrue(printed, printed.contains("event checkin_papaya_150 {") && printed.contains("\"eventtype\":\"bannershow\""));
        assertTrue(printed, printed.contains("\"eventtype\":\"popad\""));
        assertEquals(20000, nextRun());
    }

    @Test
    public void anEventTheServerDoesNotAcceptStaysStored() throws Exception {
        // Status 200 with a body of 0 counts as a refusal: the event stays stored and the retry
        // interval rises to 2.
        TestHost.answerAll(200, "0");
        db.bannerShown("p");
        period();
        assertEquals(1, db.pickEvents(10).length);
        assertEquals(2, thread().retryInterval);
    }

    @Test
    public void aServerErrorMakesTheNextRunBackOff() throws Exception {
        TestHost.answerAll(503, "");
        db.bannerShown("p");
        period();
        assertEquals(503, thread().lastStatusCode);
        // Each failed period doubles the interval, first to 2 and then to 4.
        assertEquals(2, thread().retryInterval);
        period();
        assertEquals(4, thread().retryInterval);
        assertEquals(1, db.pickEvents(10).length);
    }

    @Test
    public void nothingPendingStopsSchedulingUntilANewEvent() throws Exception {
        period();
        // With nothing stored no run is scheduled, and a new event schedules one 20 s ahead.
        assertEquals(-1, nextRun());
        db.bannerShown("p");
        assertEquals(20000, nextRun());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network the event is kept and the 20 s schedule continues.
        shadowOf(cm).setActiveNetworkInfo(null);
        period();
        assertEquals(1, db.pickEvents(10).length);
        assertEquals(20000, nextRun());
    }

    @Test
    public void aRestartQuitsTheOldThreadAndAPeriodChangeReschedules() throws Exception {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        EventDispatcherThread old = thread();
        Object handler = dispatcher.handler;
        // Starting a running dispatcher again replaces its thread, which must end within 5 s, but
        // keeps the main-thread handler.
        dispatcher.start(20, RuntimeEnvironment.getApplication(), db);
        old.join(5000);
        assertFalse(old.isAlive());
        assertNotSame(old, thread());
        assertSame(handler, dispatcher.handler);
        assertEquals(20000, nextRun());

        // A period change reschedules at once: 5 gives a run in 5000 ms, and -1 cancels it.
        dispatcher.setDispatchPeriod(5);
        assertEquals(5000, nextRun());
        dispatcher.setDispatchPeriod(-1);
        assertEquals(-1, nextRun());
    }
}
