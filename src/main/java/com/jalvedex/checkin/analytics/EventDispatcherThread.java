package com.jalvedex.checkin.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import com.jalvedex.checkin.db.PPYCheckinEventDB;

/**
 * Background looper thread whose public retry and busy state is shared with EventDispatchTask.
 */
public class EventDispatcherThread extends HandlerThread {

    public long retryInterval;
    public int lastStatusCode;
    public boolean dispatcherIsBusy;
    public int maxEventsPerRequest = 30;

    private Handler handlerExecuteOnDispatcherThread;
    public EventDispatchTask currentTask;

    public EventDispatcherThread(String name) {
        super(name);
    }

    @Override
    protected void onLooperPrepared() {
        // Created here so that it binds to this thread's looper.
        handlerExecuteOnDispatcherThread = new Handler();
    }

    public void dispatchEvents(PPYCheckinEventDB.CheckinEvent[] events) {
        // Before the looper is prepared the handler is null and the events are not posted; the busy
        // flag is then cleared so that a later run posts them.
        if (handlerExecuteOnDispatcherThread != null) {
            try {
                handlerExecuteOnDispatcherThread.post(new EventDispatchTask(this, events));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dispatcherIsBusy = false;
        }
    }

}
