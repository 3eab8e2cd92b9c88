/*
 * Singleton that schedules periodic dispatch of stored check-in events. A Handler on the main
 * looper posts dispatchRunner after dispatchPeriod seconds. dispatch takes up to 1000 events from
 * the database and hands them to a background EventDispatcherThread. The thread's busy flag keeps
 * a new batch from being sent while one is in flight. start must run before dispatch,
 * setDispatchPeriod or resetPowerSaveMode, because they use the handler and thread it creates.
 */
package com.jalvedex.checkin.analytics;

import android.content.Context;
import android.os.Handler;

import com.jalvedex.checkin.db.PPYCheckinEventDB;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

public class EventDispatcher {

    private static EventDispatcher instance;

    private int dispatchPeriod;
    private boolean powerSaveMode;

    public PPYCheckinEventDB eventdb;
    
    /**
     * Always executes on the main (UI) thread of the application.
     */
    public Handler handler;

    private EventDispatchRunnable dispatchRunner;

    private EventDispatcherThread dispatcherThread;

    private EventDispatcher() {
        dispatchRunner = new EventDispatchRunnable(this);
    }

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void start(int dispatchPeriod, Context ctx, PPYCheckinEventDB eventdb) {
        this.eventdb = eventdb;
        // Quits any earlier thread's looper, so the new thread is the only one this dispatcher
        // keeps.
        stop();
        dispatcherThread = new EventDispatcherThread("DT");
        dispatcherThread.start();
        // The handler is reused on a restart; posts left from the earlier start are removed so the
        // new period starts fresh.
        if (handler == null) {
            handler = new Handler(ctx.getMainLooper());
        } else {
            cancelPendingDispatches();
        }
        setDispatchPeriod(dispatchPeriod);
    }

    public void stop() {
        try {

            // HandlerThread.getLooper waits for a started, live thread's looper to be prepared
            // before returning.
            if (dispatcherThread != null && dispatcherThread.getLooper() != null) {
                try {
                    dispatcherThread.getLooper().quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dispatcherThread = null;
            }
        } catch (Exception ex) {
            LogUtils.e("Failed to stop dispatcher: " + ex);
        }
    }

    /**
     * Changes the frequency of dispatching events to the server.
     */
    public void setDispatchPeriod(int newDispatchPeriod) {
        int oldDispatchPeriod = dispatchPeriod;
        dispatchPeriod = newDispatchPeriod;
        if (oldDispatchPeriod <= 0) {
            maybeScheduleNextDispatch();
        } else if (oldDispatchPeriod > 0) {
            cancelPendingDispatches();
            maybeScheduleNextDispatch();
        }
    }

    private void maybeScheduleNextDispatch() {
        // Example: a period of 30 posts after 30000 ms; 0 posts at once; a negative period
        // schedules nothing.
        if (dispatchPeriod >= 0) {
            handler.postDelayed(dispatchRunner, dispatchPeriod * 1000);
        }
    }

    private void cancelPendingDispatches() {
        handler.removeCallbacks(dispatchRunner);
    }

    public boolean dispatch() {
        boolean dispatched = false;
        // When a batch is in flight or there is no network, it only retries one period later.
        if (dispatcherThread.dispatcherIsBusy) {
            maybeScheduleNextDispatch();
        } else {
            if (!SysUtils.isNetworkAvailable()) {
                maybeScheduleNextDispatch();
            } else {
                PPYCheckinEventDB.CheckinEvent[] events = eventdb.pickEvents(1000);
                if (events.length > 0) {
                    dispatcherThread.dispatcherIsBusy = true;
                    dispatcherThread.dispatchEvents(events);
                    maybeScheduleNextDispatch();
                    dispatched = true;
                } else {
                    // No events: nothing is rescheduled, so dispatching stays stopped until
                    // resetPowerSaveMode.
                    powerSaveMode = true;
                }
            }
        }
        return dispatched;
    }

    void dispatchFinished() {
        dispatcherThread.dispatcherIsBusy = false;
    }

    public void resetPowerSaveMode() {
        // Reschedules only after power-save mode was entered, so repeated calls do not stack
        // posts.
        if (powerSaveMode) {
            powerSaveMode = false;
            maybeScheduleNextDispatch();
        }
    }
}
