/*
 * Tests how PPYCheckinEventDB stores check-in and ad events and hands them back for upload. Each
 * picked event's text is the category, a colon, then the row's JSON. rows splits at the first
 * colon, so a category must not contain one. Counted events in the same second with the same type,
 * user, package and category share a row and raise its cnt, so tests that count merges first wait
 * for a new second to begin.
 */
package com.jalvedex.checkin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.jalvedex.TestHost;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.checkin.ad.AdInfo;
import com.jalvedex.stubs.StandInServer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPYCheckinEventDBTest {

    /**
     * Category for plain check-in events; CHECKIN_AD holds launch, install and ad events while ads
     * are on.
     */
    private static final String CHECKIN = "checkin_papaya_150";
    private static final String CHECKIN_AD = "checkin_ad_papaya_150";

    private PPYCheckinEventDB db;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        db = PPYCheckinEventDB.getDBInstance();
    }

    /** The stored rows, oldest first, each with its category put back. */
    private List<JSONObject> rows() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (PPYCheckinEventDB.CheckinEvent event : db.pickEvents(100)) {
            String s = event.toString();
            int colon = s.indexOf(':');
            // Adding the category back into the row lets assertRow check it alongside the other
            // fields.
            rows.add(new JSONObject(s.substring(colon + 1)).put("category", s.substring(0, colon)));
        }
        return rows;
    }

    // waits for a new second to begin, so that two calls right after it fall in the same second
    private static void startOfSecond() throws InterruptedException {
        // For example, at 12.300 s the sleep lasts 700 ms, leaving a full second for the calls
        // that follow.
        Thread.sleep(1000 - Calendar.getInstance().getTimeInMillis() % 1000);
    }

    private static void assertRow(JSONObject row, String type, String user, String category, int cnt) throws Exception {
        assertEquals(type, row.getString("eventtype"));
        assertEquals(user, row.getString("user"));
        assertEquals(category, row.getString("category"));
        assertEquals(cnt, row.getInt("cnt"));
    }

    @Test
    public void countedCheckinEventsAreStoredUnderTheirTypeUserAndCategory() throws Exception {
        // This user is recorded on every event except the not-logged-in banner, which stores an
        // empty user.
        CheckinUtil.setUser("alice");
        db.appLaunched("p");
        db.bannerShown("p");
        db.bannerClicked("p");
        db.bannerClosed("p");
        db.bannerClosedTemporary("p");
        db.bannerClosedPermanent("p");
        db.networkInvalid("p");
        db.connectionFailed("p");
        db.loginUserBannerShown("p");
        db.unloginUserBannerShown("p");
        // The shorter overloads fill in the current user and the CHECKIN category; the
        // four-argument form takes both.
        db.updateEventCountRecord("p", "t2");
        db.updateEventCountRecord("p", "t3", "bob");
        db.updateEventCountRecord("p", "t4", "carol", "cat");

        List<JSONObject> rows = rows();
        // Each type makes its own row even within one second, giving 13 rows.
        assertEquals(13, rows.size());
        assertRow(rows.get(0), "applaunch", "alice", CHECKIN_AD, 1);
        String[] types = {"bannershow", "click_checkin", "bannerclose", "click_close", "click_closeforever",
                "network_invalid", "connection_error", "login_user_banner_show"};
        for (int i = 0; i < types.length; i++) {
            assertRow(rows.get(i + 1), types[i], "alice", CHECKIN, 1);
            assertEquals("p", rows.get(i + 1).getString("package"));
        }
        assertRow(rows.get(9), "unlogin_user_banner_show", "", CHECKIN, 1);
        assertRow(rows.get(10), "t2", "alice", CHECKIN, 1);
        assertRow(rows.get(11), "t3", "bob", CHECKIN, 1);
        assertRow(rows.get(12), "t4", "carol", "cat", 1);
    }

    @Test
    public void aRepeatInTheSameSecondRaisesTheCountOfItsOwnUsersRow() throws Exception {
        CheckinUtil.setUser("alice");
        startOfSecond();
        db.bannerShown("p");
        // Interleaved types still merge, each with its own earlier row, so bannershow and
        // unlogin_user_banner_show both end at cnt 2.
        db.unloginUserBannerShown("p");
        db.bannerShown("p");
        db.unloginUserBannerShown("p");
        // A different package makes a third row.
        db.bannerShown("other");
        List<JSONObject> rows = rows();
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "bannershow", "alice", CHECKIN, 2);
        assertRow(rows.get(1), "unlogin_user_banner_show", "", CHECKIN, 2);
        assertEquals("other", rows.get(2).getString("package"));

        // Once a second has passed, the same call starts a fourth row instead of raising a count.
        Thread.sleep(1000);
        db.bannerShown("p");
        assertEquals(4, rows().size());
    }

    @Test
    public void theInstallEventIsStoredOnce() throws Exception {
        db.sendInstallEvent();
        // A second install call adds nothing and leaves cnt at 1.
        db.sendInstallEvent();
        List<JSONObject> rows = rows();
        assertEquals(1, rows.size());
        assertRow(rows.get(0), "app_installed", "", CHECKIN_AD, 1);
    }

    @Test
    public void openingAThirdPartyStoreIsStoredWithItsChoice() throws Exception {
        startOfSecond();
        // The store list is kept as a JSON array string together with the picked store and the
        // query, and identical calls in one second merge to cnt 2.
        db.track3rdPartyStore(new String[]{"store.a", "store.b"}, "store.b", "game");
        db.track3rdPartyStore(new String[]{"store.a", "store.b"}, "store.b", "game");
        List<JSONObject> rows = rows();
        assertEquals(1, rows.size());
        assertRow(rows.get(0), "openmarket", "", CHECKIN, 2);
        JSONObject extra = new JSONObject(rows.get(0).getString("extra"));
        assertEquals("[\"store.a\",\"store.b\"]", extra.getString("stores"));
        assertEquals("store.b", extra.getString("picked"));
        assertEquals("game", extra.getString("query"));
    }

    @Test
    public void floatingAdEventsAddARowEachTime() throws Exception {
        // Both overloads store the same extras: aid comes back as a string, position as a number,
        // plus the device model.
        db.trackFloatingAdEvent("ad_shown", new AdInfo(7, "http://img", "http://ad", 3));
        db.trackFloatingAdEvent("ad_shown", 7, 3, "http://ad", "http://img");
        List<JSONObject> rows = rows();
        // Floating ad events never merge, so two calls give two rows at cnt 1.
        assertEquals(2, rows.size());
        for (JSONObject row : rows) {
            assertRow(row, "ad_shown", "", CHECKIN_AD, 1);
            JSONObject extra = new JSONObject(row.getString("extra"));
            assertEquals("7", extra.getString("aid"));
            assertEquals("http://img", extra.getString("img"));
            assertEquals("http://ad", extra.getString("url"));
            assertEquals(3, extra.getInt("position"));
            assertEquals(android.os.Build.MODEL, extra.getString("model"));
        }
    }

    @Test
    public void withAdsOffLaunchesAreCheckinEventsAndFloatingAdsAreNotStored() throws Exception {
        // A null AdInfo stores nothing.
        db.trackFloatingAdEvent("ad_shown", null);
        // With ads off, floating ad events are dropped and a launch moves to the CHECKIN category.
        PapayaConfig.CHECKIN_DISPLAY_AD = false;
        db.trackFloatingAdEvent("ad_shown", new AdInfo(7, "http://img", "http://ad", 3));
        db.trackFloatingAdEvent("ad_shown", 7, 3, "http://ad", "http://img");
        db.appLaunched("p");
        List<JSONObject> rows = rows();
        assertEquals(1, rows.size());
        assertRow(rows.get(0), "applaunch", "", CHECKIN, 1);
    }

    @Test
    public void popAdEventsHoldTheirActionAndAd() throws Exception {
        startOfSecond();
        // Pop-ad events merge within a second, with action and aid stored in extra and aid kept as
        // a number.
        db.trackPopAdEvent("p", "popad", "click", 9);
        db.trackPopAdEvent("p", "popad", "click", 9);
        List<JSONObject> rows = rows();
        assertEquals(1, rows.size());
        assertRow(rows.get(0), "popad", "", CHECKIN, 2);
        JSONObject extra = new JSONObject(rows.get(0).getString("extra"));
        assertEquals("click", extra.getString("action"));
        assertEquals(9, extra.getInt("aid"));
    }

    @Test
    public void eventsArePickedOldestFirstAndDeleted() throws Exception {
        db.bannerShown("first");
        // The one-second gap keeps the two rows from merging and gives them a clear order.
        Thread.sleep(1000);
        db.bannerShown("second");
        // Asking for zero events returns null rather than an empty array.
        assertNull(db.pickEvents(0));
        PPYCheckinEventDB.CheckinEvent[] picked = db.pickEvents(1);
        assertEquals(1, picked.length);
        assertTrue(picked[0].toString().contains("\"first\""));
        // Deleting a picked event returns true, while null returns false.
        assertTrue(db.deleteEvent(picked[0]));
        assertFalse(db.deleteEvent(null));
        List<JSONObject> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("second", rows.get(0).getString("package"));
    }

    @Test
    public void theUploadRequestCarriesTheEncryptedEvent() throws Exception {
        // A fixed ANDROID_ID makes the uploaded deviceid predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        db.bannerShown("p");
        String request = db.pickEvents(1)[0].getRequestParam();
        // The request is form-encoded: c carries the category and e the URL-encoded encrypted
        // JSON.
        assertTrue(request.startsWith("c=" + CHECKIN + "&e="));
        String e = URLDecoder.decode(request.substring(request.indexOf("&e=") + 3), "UTF-8");
        JSONObject json = new JSONObject(StandInServer.decrypt(e));
        // In the upload, package becomes eventpackage and category is left out, while log_version,
        // installpackage, source and device fields are added.
        assertEquals("p", json.getString("eventpackage"));
        assertFalse(json.has("package"));
        assertFalse(json.has("category"));
        assertEquals("bannershow", json.getString("eventtype"));
        assertEquals(2, json.getInt("log_version"));
        assertEquals("com.jalvedex", json.getString("installpackage"));
        assertEquals("checkin", json.getString("source"));
        // An event without extras sends an empty JSON object.
        assertEquals("{}", json.getString("extra"));
        assertEquals("d1", json.getString("deviceid"));
        assertEquals("02:00:00:00:00:00", json.getString("mac"));
        assertTrue(json.has("imei") && json.has("version"));
    }
}
