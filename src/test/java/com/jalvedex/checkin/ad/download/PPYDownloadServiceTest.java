/*
 * Drives PPYDownloadService through Robolectric against TestHost's file server. Each test checks
 * what the service writes under the cache folder's ad/ApkUpdates, what it logs under the Papaya
 * tag, which dialog it shows and which installer intent it starts. A test serves random bytes,
 * starts the service with an intent, then calls finish to wait for the background download task
 * and run its main-thread follow-up. Wi-Fi is the default network, so the 2G/3G checks apply only
 * where a test changes it.
 */
package com.jalvedex.checkin.ad.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.TestHost;
import com.jalvedex.checkin.db.PPYCheckinEventDB;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PPYDownloadServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi maps to network type 1; only the test that sets a 3G network reaches the
        // no-SD-card path.
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type and subtype, which SysUtils reads through
        // the same application's ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static byte[] serve(String name, int size) throws Exception {
        // Random content lets a byte-for-byte comparison prove the file came from this download
        // and not from an earlier one with the same name.
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(new File(TestHost.FOLDER, name).toPath(), bytes);
        return bytes;
    }

    private Intent intent(String url, boolean fromAd) {
        // These extras feed the ad event: aid 7, position 3 and img appear in the stored event's
        // extra in the ad test.
        return new Intent(app, PPYDownloadService.class).putExtra("urlstring", url).putExtra("download_from_ad", fromAd)
                .putExtra("aid", 7).putExtra("position", 3).putExtra("img", "http://img");
    }

    private static ServiceController<PPYDownloadService> start(Intent intent) {
        // startCommand with flags 0 and start id 1 delivers the intent through onStartCommand.
        return Robolectric.buildService(PPYDownloadService.class, intent).create().startCommand(0, 1);
    }

    // waits for the download task on AsyncTask's serial executor, then runs its onPostExecute
    private static void finish() throws Exception {
        FutureTask<Void> after = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this empty task completes only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        // Idling then runs what the finished task posted to the main looper, such as its dialog or
        // the installer start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File apk(String name) {
        // Tests expect the file to be named after the p query value plus .apk, or after the URL's
        // file name when p is absent.
        return new File(app.getCacheDir(), "ad/ApkUpdates/" + name);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Papaya")) {
            // Matches by substring, so a formatted message can be found by its fixed part.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void assertInstallerStarted(File file) {
        // getNextStartedActivity also removes the intent it returns, so each call sees the next
        // one.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void anUpdateIsDownloadedAndOfferedForInstall() throws Exception {
        // 50000 bytes served over Wi-Fi as a non-ad update: the test expects the full file, a 100
        // % progress line and an install offer rather than a direct install.
        byte[] served = serve("game.apk", 50000);
        start(intent(TestHost.URL + "game.apk?p=game&v=2", false));
        finish();
        assertArrayEquals(served, Files.readAllBytes(apk("game.apk").toPath()));
        assertTrue(logged("has download : 100 %"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update downloaded", shadowOf(dialog).getTitle());
        assertEquals("The new version is ready. Install it now?", shadowOf(dialog).getMessage());
        // The overlay window type shows the dialog was built by PPYOverlayCustomDialog's
        // constructor.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's dismissal runs on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(logged("category:client_ggnes_update action:alert_install label:install"));
        assertInstallerStarted(apk("game.apk"));
    }

    @Test
    public void aServerThatIgnoresRangeAndSendsNoLengthStillGivesTheWholeFile() throws Exception {
        // Every request gets status 200 and a chunked body, even one that asked for a range. The
        // service is expected to accept a body without Content-Length and not treat it as partial.
        TestHost.answerAll(200, "the whole package");
        start(intent(TestHost.URL + "any.apk?p=whole", true));
        finish();
        // The file name comes from p=whole, not from any.apk in the path.
        assertEquals("the whole package", new String(Files.readAllBytes(apk("whole.apk").toPath())));
        assertInstallerStarted(apk("whole.apk"));
    }

    @Test
    public void aCompleteFileIsOfferedWithoutASecondDownloadAndCancelHidesTheOffer() throws Exception {
        byte[] served = serve("update.apk", 30000);
        start(intent(TestHost.URL + "update.apk", false));
        finish();
        // New random bytes of the same size replace the served file. The saved file still holding
        // the first bytes shows that no second download happened.
        serve("update.apk", 30000);
        start(intent(TestHost.URL + "update.apk", false));
        finish();
        assertArrayEquals(served, Files.readAllBytes(apk("update.apk").toPath()));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling logs its label, dismisses the offer and starts no installer.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(logged("action:alert_install label:cancel"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anAdDownloadIsRecordedAndInstalledWithoutADialog() throws Exception {
        byte[] served = serve("ad.apk", 20000);
        String url = TestHost.URL + "ad.apk?p=ad";
        start(intent(url, true));
        finish();
        assertArrayEquals(served, Files.readAllBytes(apk("ad.apk").toPath()));
        // An ad download skips the offer dialog and starts the installer at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertInstallerStarted(apk("ad.apk"));

        String event = PPYCheckinEventDB.getDBInstance().pickEvents(10)[0].toString();
        // An event's text is the category, a colon, then the row's JSON, so the category is cut
        // off before parsing.
        JSONObject row = new JSONObject(event.substring(event.indexOf(':') + 1));
        assertEquals("checkin_ad_download_done", row.getString("eventtype"));
        JSONObject extra = new JSONObject(row.getString("extra"));
        // aid is stored as a string, while position is a number.
        assertEquals("7", extra.getString("aid"));
        assertEquals(3, extra.getInt("position"));
        assertEquals(url, extra.getString("url"));
        assertEquals("http://img", extra.getString("img"));
    }

    // holds the task back until the service is destroyed, so that it stops after its first block
    private File pausedDownload(String name, int size) throws Exception {
        serve(name, size);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocking the serial executor queues the download task behind this one, so destroy
        // reaches the service before the task starts.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        start(intent(TestHost.URL + name + "?p=part", false)).destroy();
        // Releasing the latch lets the queued task run against the already destroyed service.
        hold.countDown();
        finish();
        File part = apk("part.apk");
        File cfg = new File(part + ".cfg");
        // The .cfg holds two 8-byte values: the total size, then the bytes written so far. For
        // 300000 bytes the first is 300000 and the second equals the part file's length, somewhere
        // between 1 and 299999.
        byte[] saved = Files.readAllBytes(cfg.toPath());
        assertEquals(size, PPYUpdateDownloadTask.bytesToLong(saved));
        assertEquals(part.length(), PPYUpdateDownloadTask.bytesToLong(Arrays.copyOfRange(saved, 8, 16)));
        assertTrue(part.length() > 0 && part.length() < size);
        assertNull(ShadowDialog.getLatestDialog());
        return part;
    }

    @Test
    public void aDestroyedDownloadResumesWhereItStopped() throws Exception {
        File part = pausedDownload("part.apk", 300000);
        // a failed answer in between neither finishes the part nor loses its .cfg
        File served = new File(TestHost.FOLDER, "part.apk");
        File away = new File(TestHost.FOLDER, "away");
        // With the file moved away, this request fails the way missing.apk does in the last test.
        assertTrue(served.renameTo(away));
        start(intent(TestHost.URL + "part.apk?p=part", false));
        finish();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(away.renameTo(served));
        // Back in place, the download resumes: the result must match the whole served file, and
        // the .cfg is removed once the file is complete.
        start(intent(TestHost.URL + "part.apk?p=part", false));
        finish();
        assertArrayEquals(Files.readAllBytes(new File(TestHost.FOLDER, "part.apk").toPath()), Files.readAllBytes(part.toPath()));
        assertFalse(new File(part + ".cfg").exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFileThatChangedSizeOnTheServerIsDownloadedAgain() throws Exception {
        File part = pausedDownload("part.apk", 300000);
        // 200000 bytes no longer matches the 300000 recorded in the .cfg, so the partial bytes are
        // discarded and the new content is downloaded whole.
        byte[] served = serve("part.apk", 200000);
        start(intent(TestHost.URL + "part.apk?p=part", false));
        finish();
        assertArrayEquals(served, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void on2GOr3GWithoutSdCardTheNoSdCardDialogShowsAndTheServiceStops() throws Exception {
        // UMTS maps to network type 3 in SysUtils, one of the slow classes.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        serve("game.apk", 1000);
        ServiceController<PPYDownloadService> service = start(intent(TestHost.URL + "game.apk?p=game", false));
        // The service stops itself immediately, without a download.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No SD card", shadowOf(dialog).getTitle());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Only an OK button remains, because the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // finish confirms that no queued task writes the file after the stop.
        finish();
        assertFalse(apk("game.apk").exists());
    }

    @Test
    public void startsWithoutExtrasOrAValidNameOrFileInstallNothing() throws Exception {
        // With no extras, the service stops itself without downloading.
        assertTrue(shadowOf(start(new Intent(app, PPYDownloadService.class)).get()).isStoppedBySelf());
        serve("x.apk", 1000);
        // A p value of ../x would place the file in ad/ rather than ad/ApkUpdates, so the name is
        // rejected and logged before any download.
        assertTrue(shadowOf(start(intent(TestHost.URL + "x.apk?p=../x", false)).get()).isStoppedBySelf());
        assertTrue(logged("invalid update file name:../x.apk"));
        start(intent(TestHost.URL + "missing.apk?p=missing", false));
        finish();
        // A missing file yields a logged 404 and leaves no file, dialog or installer behind.
        assertTrue(logged("response code:404"));
        assertFalse(apk("missing.apk").exists());
        assertFalse(new File(app.getCacheDir(), "ad/x.apk").exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
