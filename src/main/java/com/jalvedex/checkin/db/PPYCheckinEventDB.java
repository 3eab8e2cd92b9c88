/*
 * Records check-in and ad events into a private SQLite table and turns stored rows into encrypted
 * request strings for upload. Every tracking method stamps the event with the current time, to the
 * second, in a fixed GMT-07:00 zone. The counting methods fold repeats within the same second into
 * one row by raising its count, while the floating-ad and install methods always insert a new row.
 * The single shared instance opens the database, creates or extends the table, and registers
 * itself with the event dispatcher. On the read side, pickEvents returns rows as CheckinEvent
 * objects, getRequestParam turns each into a category plus an encrypted JSON body, and deleteEvent
 * removes a row by its id.
 */
package com.jalvedex.checkin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.checkin.ad.AdInfo;
import com.jalvedex.checkin.analytics.EventDispatcher;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class PPYCheckinEventDB {
	
	/**
	 * Name of the private database file, opened with openOrCreateDatabase, so the file is created
	 * on first use.
	 */
	private static final String DBFILE = "checkinEventDB";
	
	/**
	 * Column holding how many times the same event happened in the same second; the table creates
	 * it with default 0.
	 */
	private static final String COUNT = "cnt";
	
	/**
	 * Column names shared by the table schema, the ContentValues writes and the JSON keys of
	 * read-back rows, so renaming one changes the uploaded payload too.
	 */
	private static final String PACKAGE = "package";
	private static final String USER = "user";
	private static final String TIME = "event_time";
	private static final String EVENT_TYPE = "eventtype";
	private static final String INSTALL_PATH = "installpath";
	private static final String SOURCE = "source";
	private static final String VER = "version";
	private static final String DEVICEID = "deviceid";
	/**
	 * The keys from IMEI to INSTALL_PACKAGE are never table columns; getRequestParam and sendEvent
	 * add them to each payload.
	 */
	private static final String IMEI = "imei";
	private static final String MAC = "mac";
	private static final String INSTALL_PACKAGE = "installpackage";
	/**
	 * Added to the table by migration; holds a JSON string of event details, and payloads without
	 * it get "{}".
	 */
	private static final String EXTRA = "extra";
	/**
	 * Added to the table by migration; rows where it is NULL are read back with CATEGORY_CHECKIN.
	 */
	private static final String CATEGORY = "category";
	
	/**
	 * Written into every payload under log_version.
	 */
	private static final int LOG_VERSION_VALUE = 2;
	private static final String LOG_VERSION = "log_version";
	
	/**
	 * These values are stored in the eventtype column and sent as is, so the string is what the
	 * server sees; a banner click, for example, is stored as click_checkin.
	 */
	private static final String EVENTTYPE_APPLAUNCH = "applaunch";
	private static final String EVENTTYPE_BANNER_SHOW = "bannershow";
	private static final String EVENTTYPE_BANNER_CLOSE = "bannerclose";
	private static final String EVENTTYPE_BANNER_CLICK = "click_checkin";
	private static final String EVENTTYPE_BLOCK_TEMP = "click_close";
	private static final String EVENTTYPE_BLOCK_PERMANENT = "click_closeforever";
	private static final String EVENTTYPE_NETWORK_INVALID = "network_invalid";
	private static final String EVENTTYPE_NETWORK_CONNECT_ERROR = "connection_error";
	private static final String EVENTTYPE_LOGIN_USER_BANNER_SHOW = "login_user_banner_show";
	private static final String EVENTTYPE_UNLOGIN_USER_BANNER_SHOW = "unlogin_user_banner_show";
	
	/**
	 * Chosen once when the class loads; with DEV_BUILD false and IS_PAPAYA_GAME false the format
	 * gives "checkin_social_150".
	 */
	private static final String CATEGORY_CHECKIN = LangUtils.format(PapayaConfig.DEV_BUILD?"checkin_%s_test_150":"checkin_%s_150", PapayaConfig.IS_PAPAYA_GAME ? "papaya" : "social");
	/**
	 * Ad-event category, built the same way; the non-dev social case gives
	 * "checkin_ad_social_150".
	 */
	private static final String CATEGORY_CHECKIN_AD = LangUtils.format(PapayaConfig.DEV_BUILD?"checkin_ad_%s_test_150":"checkin_ad_%s_150", PapayaConfig.IS_PAPAYA_GAME ? "papaya" : "social");
	private static final String EVENT_TABLE_NAME = "checkin_events";
	
	/**
	 * Upload endpoint, built by appending a fixed path to the configured web host.
	 */
	public static final String EVENT_ADDRESS = CheckinConfig.DEFAULT_WEB_HOST + "misc/json_cg_log";
	
	/**
	 * Single database handle opened in the constructor and used by every read and write.
	 */
	private SQLiteDatabase db;
	/**
	 * Lazily created by tryToInitFormat before any timestamp is formatted.
	 */
	private SimpleDateFormat format;
	
	private boolean initialized = false;
	
	/**
	 * Lazily created singleton; only getDBInstance assigns it.
	 */
	private static PPYCheckinEventDB dbInstance;
	
	public boolean isInitialized(){
		return this.initialized;
	}
		
	/**
	 * Synchronized, so concurrent first calls create and register only one instance; the
	 * dispatcher start call runs once, right after construction.
	 */
	synchronized public static PPYCheckinEventDB getDBInstance(){
		if(dbInstance == null){
			dbInstance = new PPYCheckinEventDB();
			EventDispatcher.getInstance().start(20, Papaya.getApplicationContext(), dbInstance);
		}
		return dbInstance;
	}
	
	private PPYCheckinEventDB(){
		// Runs on the caller's thread when the first getDBInstance call is made, so that first
		// call does disk I/O.
		db = Papaya.getApplicationContext().openOrCreateDatabase(DBFILE, Context.MODE_PRIVATE, null);
		// Creates the base table with an auto-increment id that deleteEvent and sendEvent use to
		// remove rows; the extra and category columns are not part of this statement.
		db.compileStatement(
				LangUtils.format("create table if not exists %s (" +
						"id INTEGER PRIMARY KEY ASC AUTOINCREMENT," +
						"%s nchar(50)," +
						"%s nchar(50),"+
						"%s nchar(50)," +
						"%s nchar(50),"+
						"%s INTEGER,"+
						"%s INTEGER default 0)", EVENT_TABLE_NAME, PACKAGE, EVENT_TYPE,  INSTALL_PATH, USER, TIME, COUNT)).execute();
	// Adds the extra column to tables made by the base schema; when the column already exists
	// SQLite raises an error, which is caught so the constructor can run on every start.
	try	{		
		db.compileStatement("alter table checkin_events add extra VARCHAR(255)").execute(); 
    }catch(SQLException e) {	    	
    }
	
	// Same migration step for the category column; both ALTERs must run before any write that puts
	// EXTRA or CATEGORY.
	try	{		
		db.compileStatement("alter table checkin_events add category VARCHAR(255)").execute(); 
    }catch(SQLException e) {	    	
    }
}
	
	/**
	 * Returns null, not an empty array, when limit is zero or negative, so callers must check for
	 * null.
	 */
	public CheckinEvent[] pickEvents(int limit){
			CheckinEvent[] rs;
			if(limit <= 0){
				rs = null;
			}else{
				// Oldest rows come first: the time is stored as yyyy-MM-dd HH:mm:ss text, so text
				// order matches time order, and limit caps the row count.
				Cursor cursor = db.query(EVENT_TABLE_NAME, null, null, null, null, null, "strftime(" + TIME + ")", String.valueOf(limit));
				// The array is sized from the cursor count, so every slot is filled by the loop
				// below.
				rs = new CheckinEvent[cursor.getCount()];
				int index = 0;
				while(cursor.moveToNext()){
					JSONObject jsonobj = new JSONObject();
					for(int i=0;i<cursor.getColumnCount();i++){
						try {
							// Every column is copied as a string; a NULL column puts null, which
							// removes the key from the JSONObject, so a NULL category or extra
							// simply leaves no key.
							jsonobj.put(cursor.getColumnName(i), cursor.getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					rs[index++] = new CheckinEvent(jsonobj);
				}
				cursor.close();
			}
			return rs;
	}
	
	/**
	 * Returns true whenever the event carries a row id of at least 0, whether or not a row was
	 * actually deleted; events built from rows without an id keep -1 and return false.
	 */
	public boolean deleteEvent(CheckinEvent evt){
			if(evt != null && evt.id > -1){
				db.delete(EVENT_TABLE_NAME, createCondition(" $ == ?", "id"), new String[]{String.valueOf(evt.id)});
				return true;
			}else{
				return false;
			}
	}
	
	/**
	 * One stored row as JSON, with its id and upload category pulled out for the request builder.
	 */
	public static class CheckinEvent{
		private JSONObject jsonObj;
		private int id = -1;
		private String category;
		private CheckinEvent(JSONObject jsonobj){
			// The id arrives as text from pickEvents; optInt parses it, so "12" becomes 12, and a
			// missing id leaves -1.
			id = jsonobj.optInt("id", -1);
			// Rows with a NULL category have no key here and fall back to CATEGORY_CHECKIN; the
			// key is then removed so the category is sent only as the c parameter and not inside
			// the encrypted body.
			category = jsonobj.optString("category", CATEGORY_CHECKIN);
			jsonobj.remove("category");
			jsonObj = jsonobj;
		}
		
		@Override
		public String toString(){
			return category + ":" + jsonObj.toString();
		}
		
		/**
		 * Mutates jsonObj in place, adding device and app fields, and returns null if any step
		 * throws.
		 */
		public String getRequestParam(){
			TelephonyManager tm = (TelephonyManager) Papaya.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();		
			WifiManager wifi = (WifiManager) Papaya.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String source = "";
			String version = "";
			try {
				PackageInfo pInfo = Papaya.getApplicationContext().getPackageManager().getPackageInfo(Papaya.getApplicationContext().getPackageName(), 0);
				version = pInfo.versionName;		
				// Only a missing package name causes the catch below; in that case version and
				// source stay "" and the payload is still built.
				Papaya.getApplicationContext().getPackageManager().getApplicationInfo(Papaya.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				source = CheckinConfig.SOURCE;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String macwlan = wifi.getConnectionInfo().getMacAddress();
			
			String request = null;
			
			try {
				// The id column stays in the body.
				jsonObj = replacekeys(jsonObj);
				jsonObj.put(LOG_VERSION, LOG_VERSION_VALUE);
				jsonObj.put(INSTALL_PACKAGE, Papaya.getApplicationContext().getPackageName());
				jsonObj.put(DEVICEID, LangUtils.getDeviceID(Papaya.getApplicationContext()));
				jsonObj.put(IMEI, imei != null ? imei : "");
				jsonObj.put(MAC, macwlan != null ? macwlan : "");
				jsonObj.put(SOURCE, source != null ? source : "");
				jsonObj.put(VER, version != null ? version : "");
				// Events with a NULL extra column have no extra key after pickEvents, so this
				// gives the server an empty JSON object string instead.
				if(!jsonObj.has(EXTRA)){
					jsonObj.put(EXTRA, "{}");
				}
				
				String raw = jsonObj.toString();
				String e = WebUtils.encrypt(raw);
				// URLEncoder turns spaces into '+' and encodes a literal '+' as %2B, so this
				// replace only changes spaces, giving %20.
				request =  LangUtils.format("c=%s&e=%s", category, URLEncoder.encode(e, "UTF-8").replace("+", "%20"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return request;
		}
	
	/**
	 * Renames keys pairwise by index: {"package":"com.a"} becomes {"eventpackage":"com.a"}; an
	 * object without the old key is returned unchanged.
	 */
	private JSONObject replacekeys(JSONObject obj){
		String[] newkeys = new String[]{"eventpackage"};
		String[] oldkeys = new String[] { "package" };
		
		try {
			for (int i = 0; i < newkeys.length; i++) {
				if (obj.has(oldkeys[i])) {
					String json = obj.getString(oldkeys[i]);
					obj.put(newkeys[i], json);
					obj.remove(oldkeys[i]);
				}
			}
		} catch (JSONException e) {
			LogUtils.e("PPYCheckinEventDB replacekeys error : %s", e.toString());
		}
		return obj;
	}
	
	
	}
	
	/**
	 * Records which store was picked for a query. stores must not be null, because the loop
	 * iterates it, and the same store list, pick and query in the same second add to one row.
	 */
	public void track3rdPartyStore(String[] stores, String picked, String query){
		Calendar cal = Calendar.getInstance();
		String jsonString;
		try {
			JSONObject jsonObj = new JSONObject();
			JSONArray arr = new JSONArray();
			for(String pac : stores){
				arr.put(pac);
			}
			// The array is stored as its JSON text inside the object, so the extra column holds a
			// string value for stores rather than a nested array.
			jsonObj.put("stores", arr.toString());
			jsonObj.put("picked", picked);
			jsonObj.put("query", query);
			jsonString = jsonObj.toString();
		} catch (JSONException e) {
			LogUtils.w("failed to build json string!");
			return;
		}
		
		tryToInitFormat();
		String str_time = format.format(cal.getTime());
		
		String eventtype = "openmarket";
		// Matching on EXTRA as well means two picks in the same second with different queries land
		// in separate rows.
		String cond = createCondition(" $ == strftime(?) and $ == ? and $ == ? and $ == ? and $ == ?", TIME, PACKAGE, USER, EVENT_TYPE, EXTRA);
		String[] conds = new String[]{str_time, Papaya.getApplicationContext().getPackageName(), CheckinUtil.getUser(), eventtype, jsonString};
			// No category is written here, so these rows are read back with CATEGORY_CHECKIN.
			Cursor cur = db.query(true, EVENT_TABLE_NAME, new String[]{COUNT}, cond, conds, null, null, null, null);
			if(cur.moveToFirst()){
				int count = cur.getInt(0);
				cur.close();
				ContentValues cv = new ContentValues();
				cv.put(COUNT, count + 1);
				// The update reuses the same condition, so only the count changes on the matched
				// row or rows.
				db.update(EVENT_TABLE_NAME, cv, cond, conds);
			}else{
				cur.close();
				ContentValues cv = new ContentValues();
				cv.put(USER, CheckinUtil.getUser());
				cv.put(EVENT_TYPE, eventtype);
				cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
				cv.put(PACKAGE, Papaya.getApplicationContext().getPackageName());
				cv.put(TIME, str_time);
				if(jsonString != null){
					cv.put(EXTRA, jsonString);
				}
				cv.put(COUNT, 1);
				db.insert(EVENT_TABLE_NAME, null, cv);
			}
		
	}
	
	/**
	 * Returns without writing when ad display is off or ad is null; otherwise it always inserts a
	 * new row with count 1 and never merges with an earlier one.
	 */
	public void trackFloatingAdEvent(String eventtype, AdInfo ad){
		if(PapayaConfig.CHECKIN_DISPLAY_AD == false || ad == null ){
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		
		tryToInitFormat();
		String str_time = format.format(cal.getTime());
		
		ContentValues cv = new ContentValues();
		cv.put(USER, CheckinUtil.getUser());
		cv.put(EVENT_TYPE, eventtype);
		cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
		cv.put(PACKAGE, CheckinUtil.getCurrentPackage());
		cv.put(TIME, str_time);
		cv.put(COUNT, 1);
		cv.put(CATEGORY, CATEGORY_CHECKIN_AD);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("aid", String.valueOf(ad.getId()));
			jsonObj.put("img", ad.getImgUrl());
			jsonObj.put("url", ad.getUrl());
			jsonObj.put("position", ad.getType());
			// The device model and the telephony SIM values go into the extra JSON, not into
			// separate columns.
			jsonObj.put("model", Build.MODEL);
			TelephonyManager tm = (TelephonyManager) Papaya.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			jsonObj.put("simserialnumber", tm.getSimSerialNumber());
			jsonObj.put("imsi", tm.getSubscriberId());
			// If any put above throws, EXTRA is left unset, and the row is still inserted without
			// it.
			cv.put(EXTRA, jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.insert(EVENT_TABLE_NAME, null, cv);
		EventDispatcher.getInstance().resetPowerSaveMode();
	}
	
	/**
	 * track ad related event.
	 * @param packageName	package the event belongs to
	 * @param eventtype		event type
	 * @param action		action stored in the extra data
	 * @param aid			ad id
	 */
	public void trackPopAdEvent(String packageName, String eventtype, String action, int aid){
		// Same per-second merge as track3rdPartyStore, except the package comes from the caller
		// and the action and ad id form the extra JSON, so each distinct action and ad pair gets
		// its own row.
		Calendar cal = Calendar.getInstance();
		
		String jsonString;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", action);
			jsonObj.put("aid", aid);
			jsonString = jsonObj.toString();
		} catch (JSONException e) {
			LogUtils.w("failed to build json string!");
			return;
		}
		
		tryToInitFormat();
		String str_time = format.format(cal.getTime());
		
		String cond = createCondition(" $ == strftime(?) and $ == ? and $ == ? and $ == ? and $ == ?", TIME, PACKAGE, USER, EVENT_TYPE, EXTRA);
		String[] conds = new String[]{str_time, packageName, CheckinUtil.getUser(), eventtype, jsonString};
			Cursor cur = db.query(true, EVENT_TABLE_NAME, new String[]{COUNT}, cond, conds, null, null, null, null);
			if(cur.moveToFirst()){
				int count = cur.getInt(0);
				cur.close();
				ContentValues cv = new ContentValues();
				cv.put(COUNT, count + 1);
				db.update(EVENT_TABLE_NAME, cv, cond, conds);
			}else{
				cur.close();
				ContentValues cv = new ContentValues();
				cv.put(USER, CheckinUtil.getUser());
				cv.put(EVENT_TYPE, eventtype);
				cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
				cv.put(PACKAGE, packageName);
				cv.put(TIME, str_time);
				if(jsonString != null){
					cv.put(EXTRA, jsonString);
				}
				cv.put(COUNT, 1);
				db.insert(EVENT_TABLE_NAME, null, cv);
			}
		EventDispatcher.getInstance().resetPowerSaveMode();
	}
	
	/**
	 * The category follows the ad setting: with ad display off the row goes under CATEGORY_CHECKIN
	 * through the two-argument overload, and with it on under CATEGORY_CHECKIN_AD with the current
	 * user.
	 */
	public void appLaunched(String packagename){
        if ( PapayaConfig.CHECKIN_DISPLAY_AD == false){
        	updateEventCountRecord(packagename, EVENTTYPE_APPLAUNCH);
        }else{
        	updateEventCountRecord(packagename, EVENTTYPE_APPLAUNCH, CheckinUtil.getUser(), CATEGORY_CHECKIN_AD);
        }
	}
	
	public void bannerShown(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_BANNER_SHOW);
	}
	
	public void bannerClicked(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLICK);
	}
	
	public void bannerClosed(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLOSE);
	}
	
	public void bannerClosedTemporary(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_BLOCK_TEMP);
	}
	
	public void bannerClosedPermanent(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_BLOCK_PERMANENT);
	}
	
	public void networkInvalid(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_NETWORK_INVALID);
	}
	
	public void loginUserBannerShown(String packagename){
		// A null or empty user is stored as "", so every banner shown to a user without a name in
		// the same second lands in one row.
		String u = CheckinUtil.getUser();
		if(LangUtils.isEmpty(u)){
			u = "";
		}
		updateEventCountRecord(packagename, EVENTTYPE_LOGIN_USER_BANNER_SHOW, u);
	}
	
	public void unloginUserBannerShown(String packagename){
		// Always stores an empty user, merging all unlogged shows for a package within the same
		// second.
		updateEventCountRecord(packagename, EVENTTYPE_UNLOGIN_USER_BANNER_SHOW, "");
	}
	
	public void connectionFailed(String packagename){
		updateEventCountRecord(packagename, EVENTTYPE_NETWORK_CONNECT_ERROR);
	}
	
	public void updateEventCountRecord(String packagename, String eventtype){
		// Normalizes the user to "" so the same value is both bound in the match condition and
		// stored.
		String u = CheckinUtil.getUser();
		if(LangUtils.isEmpty(u)){
			u = "";
		}
		updateEventCountRecord(packagename, eventtype, u);
	}
	
	/**
	 * Defaults the category to CATEGORY_CHECKIN.
	 */
	public void updateEventCountRecord(String packagename, String eventtype, String user){
		updateEventCountRecord(packagename, eventtype, user, CATEGORY_CHECKIN);
	}
	
	/**
	 * Runs at most once per app data: the uploaded flag is set only after the row is inserted, and
	 * once set later calls do nothing.
	 */
	public void sendInstallEvent(){
		SharedPreferences p = Papaya.getApplicationContext().getSharedPreferences("ppyinst", Context.MODE_PRIVATE);
		boolean uploaded = p.getBoolean("uploaded", false);
		if(!uploaded){
			Calendar cal = Calendar.getInstance();
			
			tryToInitFormat();
			String str_time = format.format(cal.getTime());
			
			ContentValues cv = new ContentValues();
			cv.put(USER, CheckinUtil.getUser());
			cv.put(EVENT_TYPE, "app_installed");
			cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
			cv.put(PACKAGE, Papaya.getApplicationContext().getPackageName());
			cv.put(TIME, str_time);
			// The category follows the ad setting, as in appLaunched.
			cv.put(CATEGORY, (PapayaConfig.CHECKIN_DISPLAY_AD == false ? CATEGORY_CHECKIN : CATEGORY_CHECKIN_AD));
			cv.put(COUNT, 1);
			db.insert(EVENT_TABLE_NAME, null, cv);
			
			// commit writes the preference synchronously; if the process dies between the insert
			// and this call, the next call inserts a second install row.
			p.edit().putBoolean("uploaded", true).commit();
			EventDispatcher.getInstance().resetPowerSaveMode();
		}
	}
	
	/**
	 * Rows are matched on the time to the second, the package, the given user
	 * and the type. A match rewrites every listed column, category included, and sets count to
	 * count + 1. No match inserts a new row with count 1.
	 */
	public void updateEventCountRecord(String packagename, String eventtype, String user, String category){
		
		// Example: two launches of a package at 10:00:05 give one row with count 2, and a third
		// launch at 10:00:06 starts a new row with count 1.
		Calendar cal = Calendar.getInstance();
		
		tryToInitFormat();
		String str_time = format.format(cal.getTime());
		
		// The match ignores extra and category, so the category of the latest call replaces the
		// stored one on the matched row.
		String cond = createCondition(" $ == strftime(?) and $ == ? and $ == ? and $ == ?", TIME, PACKAGE, USER, EVENT_TYPE);
		String[] conds = new String[]{str_time, packagename, user, eventtype};
			Cursor cur = db.query(true, EVENT_TABLE_NAME, new String[]{COUNT}, cond, conds, null, null, null, null);
			if(cur.moveToFirst()){
				int count = cur.getInt(0);
				cur.close();
				ContentValues cv = new ContentValues();
				cv.put(USER, user);
				cv.put(EVENT_TYPE, eventtype);
				cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
				cv.put(PACKAGE, packagename);
				cv.put(TIME, str_time);
				cv.put(COUNT, count + 1);
				cv.put(CATEGORY, category);
				db.update(EVENT_TABLE_NAME, cv, cond, conds);
			}else{
				cur.close();
				ContentValues cv = new ContentValues();
				cv.put(USER, user);
				cv.put(EVENT_TYPE, eventtype);
				cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
				cv.put(PACKAGE, packagename);
				cv.put(TIME, str_time);
				cv.put(CATEGORY, category);
				cv.put(COUNT, 1);
				db.insert(EVENT_TABLE_NAME, null, cv);
			}
		EventDispatcher.getInstance().resetPowerSaveMode();
	}
	
	/**
	 * Creates the formatter once and keeps it for every later timestamp; the fixed GMT-07:00 zone
	 * means stored times do not depend on the device's zone.
	 */
	private void tryToInitFormat(){
		if(format == null){
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("GMT-07:00"));
		}
	}
	
	// replaces each "$" in the template, in order, with the next column name
	private String createCondition(String template, String... arg){
		// Each name replaces only the first remaining "$", so " $ == ?" with "id" gives " id ==
		// ?", and extra "$" marks are left as they are.
		for(String a : arg){
			template = template.replaceFirst("\\$", a);
		}	
		return template;
	}

	/**
	 * Renames keys pairwise by index, e.g. package to eventpackage, in the same way as the
	 * CheckinEvent version.
	 */
	private JSONObject replacekeys(JSONObject obj){
		String[] newkeys = new String[]{"eventpackage"};
		String[] oldkeys = new String[] { "package" };
		
		try {
			for (int i = 0; i < newkeys.length; i++) {
				if (obj.has(oldkeys[i])) {
					String json = obj.getString(oldkeys[i]);
					obj.put(newkeys[i], json);
					obj.remove(oldkeys[i]);
				}
			}
		} catch (JSONException e) {
			LogUtils.e("PPYCheckinEventDB replacekeys error : %s", e.toString());
		}
		return obj;
	}
	
	/**
	 * Posts each event on its own to EVENT_ADDRESS, on the calling thread, and deletes its row
	 * only when the response body is exactly "1".
	 */
	private void sendEvent(String category, JSONObject[] events){
		TelephonyManager tm = (TelephonyManager) Papaya.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		WifiManager wifi = (WifiManager) Papaya.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String source = "";
		String version = "";
		try {
			PackageInfo pInfo = Papaya.getApplicationContext().getPackageManager().getPackageInfo(Papaya.getApplicationContext().getPackageName(), 0);
			version = pInfo.versionName;
			Papaya.getApplicationContext().getPackageManager().getApplicationInfo(Papaya.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			source = CheckinConfig.SOURCE;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String macwlan = wifi.getConnectionInfo().getMacAddress();
		
		// Each event is handled in its own try, so a failure is logged and the loop moves on to
		// the next event, leaving that row in the table.
		for(JSONObject jsonObj : events){
			try {
				jsonObj = replacekeys(jsonObj);
				jsonObj.put(LOG_VERSION, LOG_VERSION_VALUE);
				jsonObj.put(INSTALL_PACKAGE, Papaya.getApplicationContext().getPackageName());
				jsonObj.put(DEVICEID, LangUtils.getDeviceID(Papaya.getApplicationContext()));
				jsonObj.put(IMEI, imei != null ? imei : "");
				jsonObj.put(MAC, macwlan != null ? macwlan : "");
				jsonObj.put(SOURCE, source != null ? source : "");
				jsonObj.put(VER, version != null ? version : "");
				if(!jsonObj.has(EXTRA)){
					jsonObj.put(EXTRA, "{}");
				}
				
				String encrypted = WebUtils.encrypt(jsonObj.toString());
				String request = LangUtils.format("c=%s&e=%s", category, URLEncoder.encode(encrypted, "UTF-8").replace("+", "%20"));
				URLConnection conn = new URL(EVENT_ADDRESS).openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(request);
				wr.flush();
				wr.close();
				String response = IOUtils.stringFromStream(conn.getInputStream());
				LogUtils.i("response:%s", response);
				if("1".equals(response)){
					// Needs the row id in the event, as rows from pickEvents have; without it
					// getString throws and the row is not deleted.
					db.delete(EVENT_TABLE_NAME, createCondition(" $ == ?", "id"), new String[]{jsonObj.getString("id")});
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same insert as the AdInfo overload but built from loose values; it has no null check for the
	 * ad, and position is stored as a number rather than from the ad type.
	 */
	public void trackFloatingAdEvent(String eventtype, int aid, int pos, String urlstr, String imgurl){
		if(PapayaConfig.CHECKIN_DISPLAY_AD == false){
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		
		tryToInitFormat();
		String str_time = format.format(cal.getTime());
		
		ContentValues cv = new ContentValues();
		cv.put(USER, CheckinUtil.getUser());
		cv.put(EVENT_TYPE, eventtype);
		cv.put(INSTALL_PATH, CheckinUtil.getAppInstallPath(Papaya.getApplicationContext().getPackageName()));
		cv.put(PACKAGE, CheckinUtil.getCurrentPackage());
		cv.put(TIME, str_time);
		cv.put(COUNT, 1);
		cv.put(CATEGORY, CATEGORY_CHECKIN_AD);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("aid", String.valueOf(aid));
			jsonObj.put("img", imgurl);
			jsonObj.put("url", urlstr);
			jsonObj.put("position", pos);
			jsonObj.put("model", Build.MODEL);
			TelephonyManager tm = (TelephonyManager) Papaya.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			jsonObj.put("simserialnumber", tm.getSimSerialNumber());
			jsonObj.put("imsi", tm.getSubscriberId());
			cv.put(EXTRA, jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.insert(EVENT_TABLE_NAME, null, cv);
		EventDispatcher.getInstance().resetPowerSaveMode();
	}
	
}
