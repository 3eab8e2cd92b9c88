/*
 * Sends a batch of stored check-in events to the server on the dispatcher thread, each event as
 * its own POST request. It runs at most five rounds over whatever is still unacknowledged. A 500
 * or 503 reply from the previous request adds a random wait before the next round. The last
 * status, backoff interval, busy flag and current task live on the shared EventDispatcherThread,
 * so they carry over between tasks.
 */
package com.jalvedex.checkin.analytics;

import com.jalvedex.checkin.db.PPYCheckinEventDB;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.http.HttpException;
import org.apache.http.ParseException;

public class EventDispatchTask implements Runnable {

    /**
     * Events not yet acknowledged by the server; acknowledged ones are removed, so later rounds
     * resend only the rest.
     */
    private final LinkedList<PPYCheckinEventDB.CheckinEvent> events = new LinkedList<PPYCheckinEventDB.CheckinEvent>();

    EventDispatcherThread dispatcherThread;

    public EventDispatchTask(EventDispatcherThread dispatcherThread, PPYCheckinEventDB.CheckinEvent[] events) {
        this.dispatcherThread = dispatcherThread;
        Collections.addAll(this.events, events);
    }

    @Override
    public void run() {
        dispatcherThread.currentTask = this;
        if (LogUtils.V) {
            LogUtils.v("EventDispatchTask: run");
        }
        // Stops after five rounds, or earlier once every event has been acknowledged and the list
        // is empty.
        for (int i = 0; i < 5 && events.size() > 0; i++) {
            try {
                long jitter = 0;
                // Backoff example: with retryInterval 2, jitter truncates to 0 or 1 seconds and
                // the interval becomes 4; doubling stops once the interval reaches 256.
                if (dispatcherThread.lastStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR || dispatcherThread.lastStatusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                    jitter = (long) (Math.random() * dispatcherThread.retryInterval);
                    if (dispatcherThread.retryInterval < 256) {
                        dispatcherThread.retryInterval *= 2;
                    }
                } else {
                    // Any other last status resets the backoff base to 2, so the next 500 or 503
                    // starts with small waits again.
                    dispatcherThread.retryInterval = 2;
                }
                // jitter is in seconds, so the wait is at most retryInterval seconds, and no wait
                // when jitter is 0.
                Thread.sleep(1000 * jitter);
                dispatchSomePendingEvents();
            } catch (InterruptedException ex) {
                if (LogUtils.V) {
                    LogUtils.v("Analytics: coundn't sleep: " + ex);
                }
                // Any failure ends the whole task; events not yet acknowledged are not deleted
                // from the database.
                break;
            } catch (IOException ex) {
                if (LogUtils.V) {
                    LogUtils.v("Analytics: socket or stream error: " + ex);
                }
                break;
            } catch (HttpException e) {
                if (LogUtils.V) {
                    LogUtils.v("Analytics: http streams error: " + e);
                }
                break;
            }
            if (LogUtils.V) {
                LogUtils.v("async task: " + (i + 1));
            }
        }
        // Clearing the busy flag lets EventDispatcher.dispatch hand over a new batch.
        dispatcherThread.dispatcherIsBusy = false;
        dispatcherThread.currentTask = null;
    }

    private void dispatchSomePendingEvents() throws IOException, ParseException,
            HttpException {

        for (int i = 0; i < events.size(); i++) {
            PPYCheckinEventDB.CheckinEvent event = events.get(i);
            URL url = new URL(PPYCheckinEventDB.EVENT_ADDRESS);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(event.getRequestParam());
            wr.flush();
            wr.close();
            // Stored before the body is read, so the next backoff still sees a 500 or 503 even
            // when getInputStream throws for that error status.
            dispatcherThread.lastStatusCode = ((HttpURLConnection) conn).getResponseCode();
            String response = IOUtils.stringFromStream(conn.getInputStream());
            LogUtils.i("response:%s", response);
            // Only a body of exactly "1" counts as an acknowledgement; any other reply keeps the
            // event for the next round.
            if ("1".equals(response)) {
                events.remove(i);
                // Steps back so the element that shifted into slot i after the removal is not
                // skipped.
                i--;
                PPYCheckinEventDB.getDBInstance().deleteEvent(event);
            }
        }
    }

}
