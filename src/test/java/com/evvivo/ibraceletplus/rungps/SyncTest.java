package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import band.FakeBand;
import cn.jpush.android.api.JPushInterface;
import server.AppServer;

/** The dashboard, measurements, band sync with upload, restore on a new phone, location and push. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * The band address without colons, the form used by the macid columns and the running-data
	 * keys.
	 */
	private static final String USER = "sam@mail.com", MAC = FakeBand.ADDRESS.replace(":", "");

	/** The steps walked show on the dashboard through the 4 s polling, with distance and kcal from stride and weight. */
	@Test
	public void dashboardShowsWalkedSteps() {
		start();
		// Emptying the band's stored records makes the walked steps the only ones the dashboard
		// counts.
		AppHost.band.records.clear();
		wr("StepStride", "80");
		wr("Weight", "50");
		Activity main = bind();
		runUntil(PremierMainActivity.class);
		AppHost.band.walk(1000);
		// 5 s covers at least one of the 4 s polls.
		AppHost.run(5000);
		assertEquals("1000", text(R.id.tv_main_step));
		// 1000 steps × 80 cm = 800 m = 0.8 km.
		assertEquals("0.8", text(R.id.tv_main_distance));
		assertEquals("km", text(R.id.tv_main_distance_unit));
		assertEquals("32", text(R.id.tv_main_cal));
		// imperial: the same 800 m in miles, the same kcal
		wr("DistanceUnit", "1");
		AppHost.run(5000);
		// 0.8 km / 1.609 = 0.497 mi.
		assertEquals("0.497", text(R.id.tv_main_distance));
		assertEquals("mi", text(R.id.tv_main_distance_unit));
		assertEquals("32", text(R.id.tv_main_cal));
		assertSame(main, AppHost.top());
	}

	/**
	 * A heart-rate measurement shows the band's readings and keeps them until stopped; blood pressure is
	 * one reading (kept as type 17, systolic/diastolic) that ends the test; without the band a dialog says so.
	 */
	@Test
	public void measureOnDemand() {
		start();
		AppHost.band.records.clear();
		Activity main = bind();
		runUntil(PremierMainActivity.class);
		click(R.id.ll_main_tab_heartrate);
		click(R.id.getheartdata);
		AppHost.run(4000);
		assertEquals(main.getString(R.string.heart_stop_bt), text(R.id.getheartdata));
		// The band's heart-rate readings fall between 72 and 76.
		assertTrue(text(R.id.tv_main_heartrate).matches("7[2-6]"));
		assertTrue(count("select count(*) from health_data_history where type = 1 and value between 72 and 76 and macid = ?", MAC) > 0);
		click(R.id.getheartdata);
		AppHost.run(1000);
		// Once stopped, no further readings are stored: the row count stays the same for the next
		// 3 s.
		int rows = count("select count(*) from health_data_history", null);
		AppHost.run(3000);
		assertEquals(rows, count("select count(*) from health_data_history", null));
		assertEquals(main.getString(R.string.heart_start_bt), text(R.id.getheartdata));

		click(R.id.ll_main_tab_bloodpressure);
		click(R.id.getBloodpressure);
		AppHost.run(3000);
		assertEquals("118/76", text(R.id.tv_main_bloodpressure));
		assertEquals(main.getString(R.string.heart_start_bt), text(R.id.getBloodpressure));
		// One blood-pressure reading is one row, with systolic in value and diastolic in
		// shrinkvalue.
		assertEquals(1, count("select count(*) from health_data_history where type = 17 and value = 118 and shrinkvalue = 76", null));
		// With the link down, the blood-pressure button shows the not-available dialog instead of
		// starting a test.
		AppHost.band.dropLink();
		AppHost.run(500);
		click(R.id.getBloodpressure);
		assertEquals(main.getString(R.string.app_device_error_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * A sync pulled from the home screen reads the band's history, uploads the steps in chunks of
	 * the server's maxcount and the health records with upload_bodyfunction, and marks the rows.
	 */
	@Test
	public void syncUploadsHistoryAndHealthData() throws Exception {
		start();
		signIn();
		// Marking today's auto-sync as done keeps bind() from starting an automatic sync, so the
		// pull below is the only sync.
		syncedToday();
		AppServer.maxUploadCount = 50;
		// walking, running and more walking within one minute: each kind keeps its own row
		long t = System.currentTimeMillis() / 600000 * 600 - 300;
		AppHost.band.records.add(new long[] { 1, t, 100, 1 });
		AppHost.band.records.add(new long[] { 1, t + 20, 200, 2 });
		AppHost.band.records.add(new long[] { 1, t + 40, 150, 1 });
		Activity main = bind();
		pull(main.findViewById(R.id.PullScrollView));
		assertEquals(SyncDataActivity.class, AppHost.top().getClass());
		AppHost.run(1000);
		assertTrue(text(R.id.tvState).matches(".* [1-9]\\d?%"));
		runUntil(PremierMainActivity.class);
		AppHost.run(3000);
		int rows = count("select count(*) from sport_history where macid = ?", MAC);
		// More than two chunks of 50 rows, so at least three upload requests are made.
		assertTrue(rows > 2 * 50);
		assertEquals(rows, AppServer.records(USER, "fitness").length());
		assertEquals(0, count("select count(*) from sport_history where isupload is null or isupload = 0", null));
		// count() returns the first column of the first row, here the server key that the app
		// saved.
		assertEquals(AppServer.account(USER).getInt("fitness_key"), count("select key from server_data_key", null));
		String minute = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t * 1000));
		assertEquals(200, count("select step from sport_history where type = 2 and adddate = ?", minute));
		assertEquals(150, count("select step from sport_history where type = 1 and adddate = ?", minute));
		rows = count("select count(*) from health_data_history where macid = ?", MAC);
		assertTrue(rows > 0);
		assertEquals(rows, AppServer.records(USER, "bodyfunction").length());
		assertEquals(0, count("select count(*) from health_data_history where isupload is null or isupload = 0", null));
		assertEquals(AppServer.account(USER).getInt("body_key"), count("select key from server_data_key_bodyfunction", null));
	}

	/** What the automatic sync uploaded comes back on a fresh install after logging in, with the last read time. */
	@Test
	public void uploadComesBackOnFreshInstall() throws Exception {
		start();
		signIn();
		bind();
		runUntil(PremierMainActivity.class);
		AppHost.run(3000);
		String sport = "select count(*), sum(step), sum(distance) from sport_history";
		// heart rate and temperature go up with their values, the other readings without
		String health = "select count(*), (select sum(value) from health_data_history where type in (1, 14)) from health_data_history";
		String steps = row(sport), readings = row(health);
		// The key includes the user id and the MAC, so it only matches after signIn() has stored a
		// userid.
		String lastRead = "User_" + rd("userid") + "_Mac_" + MAC + "_Last_Read_Band_Data_Time";
		long read = Long.parseLong(rd(lastRead));
		assertTrue(AppServer.records(USER, "fitness").length() > 200);

		AppHost.reinstall();
		// SUM over an empty table is NULL, and row() appends it as "null".
		assertEquals("0,null,null", row(sport));
		Activity login = AppHost.launch(LoginActivity.class);
		logIn(login);
		AppHost.run(5000);
		assertEquals(steps, row(sport));
		assertEquals(readings, row(health));
		// The restored read time keeps only whole seconds.
		assertEquals(read / 1000 * 1000, Long.parseLong(rd(lastRead)));
	}

	/** Auto-sync: on connect once a day, again only after 4 h; a new day syncs again. */
	@Test
	public void autoSyncOnceADayOrAfterFourHours() {
		start();
		bind();
		assertEquals(SyncDataActivity.class, AppHost.top().getClass());
		runUntil(PremierMainActivity.class);
		AppHost.run(2000);
		assertEquals(PremierMainActivity.class, AppHost.top().getClass());
		// No one is signed in, so the user id in the key is empty.
		String last = "User__Mac_" + MAC + "_Last_auto_sync_time";
		// 5 h ago is past the 4 h wait, so returning to the home tab syncs again.
		wr(last, String.valueOf(System.currentTimeMillis() - 5 * 3600 * 1000L));
		homeTab();
		assertEquals(SyncDataActivity.class, AppHost.top().getClass());
		runUntil(PremierMainActivity.class);
		// A state for an earlier day does not match today, so the next home tab syncs.
		wr("auto_sync_state", "2000-01-01__" + MAC + "_1");
		homeTab();
		assertEquals(SyncDataActivity.class, AppHost.top().getClass());
	}

	/** Sync needs the band and Gear_Auth_Flag 0; Back during a sync cancels it on the band. */
	@Test
	public void syncGuardsAndCancel() {
		start();
		Activity main = AppHost.launch(PremierMainActivity.class);
		click(R.id.sync_image);
		assertEquals(main.getString(R.string.app_device_disconnected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		syncedToday();
		bind();
		// Any Gear_Auth_Flag other than 0 blocks the sync with the 499 dialog, and the main screen
		// stays on top.
		wr("Gear_Auth_Flag", "2");
		click(R.id.sync_image);
		assertEquals(main.getString(R.string.app_auth_error_499), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertSame(main, AppHost.top());
		wr("Gear_Auth_Flag", "0");
		click(R.id.sync_image);
		Activity sync = AppHost.top();
		AppHost.run(1000);
		sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.run(1000);
		assertEquals(sync.getString(R.string.app_history_data_canceled), ((TextView) sync.findViewById(R.id.tvState)).getText());
		// Back during a sync sends a setting to the band, and the read time is not recorded.
		assertTrue(AppHost.band.settings.containsKey(0xEE));
		assertNull(rd("User__Mac_" + MAC + "_Last_Read_Band_Data_Time"));
		sync.findViewById(R.id.iv_close).performClick();
		AppHost.pump();
		assertSame(main, AppHost.top());
	}

	/**
	 * The last stored location (here south and west, both negative) goes up at start and the reply's
	 * weather key is kept; with it the weather there goes to the band (℃, or °F for imperial units); a key the
	 * weather service refuses sends nothing.
	 */
	@Test
	public void locationUploadKeepsWeatherKey() throws Exception {
		start();
		// AppServer.weather() sets the weather that the server returns for those coordinates,
		// negative for south and west.
		AppServer.weather(-34.6, -58.38, "Buenos Aires", "Clear", 31.4);
		AppHost.launch(PremierMainActivity.class);
		AppHost.run(2000);
		// No weather key is stored before a location has been stored.
		assertNull(rd("weather_key"));
		bind();
		wr("latitude", "-34.6");
		wr("longitude", "-58.38");
		AppHost.launch(PremierMainActivity.class);
		AppHost.run(2000);
		assertEquals("1995616", rd("weather_key"));
		assertArrayEquals(new byte[] { 0, (byte) 0x80, 31 }, AppHost.band.settings.get(0xF2));

		wr("DistanceUnit", "1");
		PremierMainActivity main = AppHost.launch(PremierMainActivity.class);
		AppHost.run(2000);
		// 31.4 ℃ × 9/5 + 32 = 88.52, sent as 89.
		assertArrayEquals(new byte[] { 0, (byte) 0xC0, 89 }, AppHost.band.settings.get(0xF2));

		// the key is revoked once handed out, before the app asks for the weather with it
		AppHost.band.settings.remove(0xF2);
		AppServer.weather(-34.6, -58.38, "Buenos Aires", "Rain", 20);
		AppServer.revokeWeatherKeys();
		main.startGpsUploadThread();
		// The upload thread runs outside AppHost.run, so this polls in real time, at most 2000 × 5
		// ms = 10 s, until revokeWeatherKeys() returns true.
		for (int i = 0; i < 2000 && !AppServer.revokeWeatherKeys(); i++) {
			Thread.sleep(5);
		}
		AppHost.run(2000);
		// The refused key stays stored, and no weather reaches the band.
		assertEquals("1995616", rd("weather_key"));
		assertNull(AppHost.band.settings.get(0xF2));
	}

	/** The push registration id of this install reaches the server for this phone. */
	@Test
	public void pushRegistration() throws Exception {
		start();
		AppHost.launch(PremierMainActivity.class);
		AppHost.run(2000);
		String id = JPushInterface.getRegistrationID(AppHost.app());
		assertTrue(id.length() > 0);
		// The registration is filed under this phone's id, not under a user.
		assertEquals(id, AppServer.push(SysUtils.getPhoneId(AppHost.app())).getString("registrationID"));
	}

	// ---- as the user and the host ----

	private static void start() {
		AppHost.start();
		// Without this, the first launch would open the wizard instead of the main screen.
		AppHost.app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstWizard", false).commit();
	}

	/** Registers and logs in through the screens; the main screen opens and adds the profile. */
	private static void signIn() {
		Activity r = AppHost.launch(RegisterActivity.class);
		((EditText) r.findViewById(R.id.etName)).setText(USER);
		((EditText) r.findViewById(R.id.etPassword)).setText("secret1");
		r.findViewById(R.id.llRegister).performClick();
		AppHost.run(3000);
		logIn(AppHost.top());
		AppHost.run(3000);
		assertEquals(PremierMainActivity.class, AppHost.top().getClass());
	}

	private static void logIn(Activity login) {
		((EditText) login.findViewById(R.id.etName)).setText(USER);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.llLogin).performClick();
	}

	/** Binds the band as the device screen does (device_info, then connect) from the main screen. */
	private static Activity bind() {
		if (!(AppHost.top() instanceof PremierMainActivity)) {
			AppHost.launch(PremierMainActivity.class);
		}
		Activity main = AppHost.top();
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		((BleFragmentActivity) main).reconnectBleDevice(FakeBand.ADDRESS);
		AppHost.run(2000);
		assertEquals("3", rd("cur_ble_state"));
		return main;
	}

	/** The automatic sync ran today, a moment ago. */
	private static void syncedToday() {
		// Before sign-in the user id is "", which matches the keys the app builds for nobody
		// signed in.
		String uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
		wr("auto_sync_state", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_" + uid + "_" + MAC + "_1");
		wr("User_" + uid + "_Mac_" + MAC + "_Last_auto_sync_time", String.valueOf(System.currentTimeMillis()));
	}

	/** Settings tab, then back to the home tab. */
	private static void homeTab() {
		click(R.id.radio_setting);
		click(R.id.radio_main);
	}

	/** Pulls the home screen down and lets go. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The touch moves from y 10 to 600 in 50 ms steps and is released at 600.
		float[] ys = { 10, 300, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
		AppHost.pump();
	}

	private static void runUntil(Class<?> top) {
		// Waits up to 20 s in 500 ms steps, then fails if the activity class is still not on top.
		for (int t = 0; t < 20000 && AppHost.top().getClass() != top; t += 500) {
			AppHost.run(500);
		}
		assertEquals(top, AppHost.top().getClass());
	}

	private static void click(int id) {
		AppHost.top().findViewById(id).performClick();
		AppHost.pump();
	}

	private static String text(int id) {
		return ((TextView) AppHost.top().findViewById(id)).getText().toString();
	}

	private static String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	private static void wr(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(null, key, value);
	}

	private static int count(String sql, String arg) {
		// An empty result gives "", and parseInt then throws.
		return Integer.parseInt(row(sql, arg));
	}

	private static String row(String sql, String... args) {
		// Queries without placeholders pass null as args.
		Cursor c = IBraceletplusSQLiteHelper.db.rawQuery(sql, args.length == 0 || args[0] == null ? null : args);
		StringBuilder sb = new StringBuilder();
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 0 ? "" : ",").append(c.getString(i));
			}
		}
		c.close();
		return sb.toString();
	}
}
