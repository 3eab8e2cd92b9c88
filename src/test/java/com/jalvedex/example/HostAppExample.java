/*
 * Drives the check-in library end to end inside Robolectric, as a host app would. It fakes a
 * connected Wi-Fi network, gives Papaya the application context and CheckinUtil a user, records
 * three events in PPYCheckinEventDB and starts PPYDownloadService on an APK URL. It then waits,
 * advancing the main looper, until a dialog has shown and the event store has nothing left to
 * pick. Finally it clicks that dialog's positive button and prints the activity intent this
 * starts.
 */
package com.jalvedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalvedex.Papaya;
import com.jalvedex.checkin.CheckinConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.checkin.ad.download.PPYDownloadService;
import com.jalvedex.checkin.db.PPYCheckinEventDB;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host app's part, with Robolectric as the Android host: run it as the README says, with the
 * stand-in server of stubs/ serving game.apk at CheckinConfig.DEFAULT_WEB_HOST.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before any library call, so code that asks ConnectivityManager
        // sees a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // the host app's start: its context, then the user it logged in
        Papaya.setApplicationContext(app);
        CheckinUtil.setUser("alice");

        PPYCheckinEventDB events = PPYCheckinEventDB.getDBInstance();
        events.sendInstallEvent();
        events.appLaunched(app.getPackageName());
        events.bannerShown(app.getPackageName());

        Intent download = new Intent(app, PPYDownloadService.class);
        download.putExtra("urlstring", CheckinConfig.DEFAULT_WEB_HOST + "game.apk?p=game");
        // create() runs onCreate before onStartCommand, which gets flags 0 and start id 1.
        Robolectric.buildService(PPYDownloadService.class, download).create().startCommand(0, 1);

        AlertDialog dialog = null;
        // The loop runs at most 120 rounds. Each round sleeps 100 ms of real time for background
        // threads and moves the main looper 1 s ahead, so the wait is bounded by about 12 s of
        // real time and 120 s of looper time.
        for (int i = 0; i < 120 && (dialog == null || events.pickEvents(1).length > 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        System.out.println("events left to upload: " + events.pickEvents(1000).length);
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs any tasks the click posted to the main looper, so the activity start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
    }
}
