/*
 * Wraps a status-bar progress notification for the download: the constructor posts it,
 * updateNotify moves its progress bar, and cancelNotify removes it. Every action depends on the
 * enable field; when enable is 0 the methods only log, and nm and notification stay null. All
 * instances share the static notificationId, so a new notification replaces the previous one.
 */
package com.jalvedex.checkin.ad.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

public class PPYUpdateNotificationManager {
    private NotificationManager nm;    
    private Notification notification;
    private Context context;
    private static int notificationId = 100000;
    private int enable = 0;
    private int oldprogress;
    public PPYUpdateNotificationManager(Context context) {
        this.context = context;
        if(enable!=0)
        {
            notification = new Notification();
            notification.icon = RR.drawableID("notify");
            notification.tickerText = "Click to cancel";
            notification.when = System.currentTimeMillis();

            notification.contentView = new RemoteViews(this.context.getPackageName(), RR.layoutID("update_progressbar"));
            // The bar has a maximum of 100 and starts at 0 in indeterminate mode until the first
            // progress update.
            notification.contentView.setProgressBar(RR.id("progressBar_updateprogressbar"), 100, 0, true);

            // Tapping the notification sends PPYDownloadService a start intent with flag_stop set.
            Intent notificationIntent = new Intent(this.context, PPYDownloadService.class);
            notificationIntent.putExtra("flag_stop", 1);           
            PendingIntent contentIntent = PendingIntent.getService(this.context, 0, notificationIntent, 0);                
            notification.contentIntent = contentIntent;                

            this.nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, notification);   
            oldprogress=0;
        }
    }

    public void updateNotify(int progress)
    {
        LogUtils.d("PPYUpdateService has download : %d %%", progress);
        if(enable!=0)
        {
            // Updates are throttled to steps of at least 2 percent: after 23, a report of 24 is
            // skipped and 25 redraws the bar.
            if(progress-oldprogress>=2)
            {
                oldprogress=progress;
                notification.contentView.setProgressBar(RR.id("progressBar_updateprogressbar"), 100, progress, false);
                nm.notify(notificationId, notification); 
            }
        }
    }
    public void cancelNotify()
    {
        if(enable!=0)
        {
            nm.cancel(notificationId);
        }
    }
}
