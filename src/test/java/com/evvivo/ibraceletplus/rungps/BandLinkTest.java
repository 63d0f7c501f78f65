package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import band.FakeBand;
import server.AppServer;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SettingDeviceParameterActivity;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

/** Finding, binding and keeping the band, and the bound devices on the server. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {

	/**
	 * USER is the account on this phone; OTHER stands for an account on another phone.
	 */
	private static final String USER = "walker@mail.example", OTHER = "bob.runner@mail.example";

	/** My device binds and links the tapped band, the server authorizes it; disconnect forgets it on the phone only. */
	@Test
	public void bindThenUnbindLocally() throws Exception {
		start();
		logIn(USER);
		Activity screen = bind();
		assertEquals(FakeBand.ADDRESS, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
		// State "3" is linked and "0" is unlinked; auth flag "0" means the server accepted the
		// band.
		assertEquals("3", rd("cur_ble_state"));
		assertTrue(AppHost.band.isConnected());
		assertEquals(USER, AppServer.owner(FakeBand.ADDRESS));
		assertEquals("0", rd("Gear_Auth_Flag"));
		assertEquals(FakeBand.NAME, text(screen, R.id.tvConnectedName));

		click(screen, R.id.btDisconnect);
		AppHost.run(1000);
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
		assertEquals("0", rd("cur_ble_state"));
		assertEquals("true", rd("ble_disconnect_mode"));
		assertFalse(AppHost.band.isConnected());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.llConnected).getVisibility());
		// Disconnect leaves the server's binding untouched.
		assertEquals(USER, AppServer.owner(FakeBand.ADDRESS));
	}

	/** The find button works only with a linked band; a tap rings the band, 3 s later it stops. */
	@Test
	public void findTheBand() throws Exception {
		start();
		logIn(USER);
		Activity screen = settingsRow(R.id.mydevice_layout);
		assertFalse(screen.findViewById(R.id.btCallBand).isClickable());
		// Back returns to the main screen; bind() then opens a new main screen over it.
		AppHost.back();
		screen = bind();
		assertTrue(screen.findViewById(R.id.btCallBand).isClickable());
		click(screen, R.id.btCallBand);
		AppHost.run(500);
		// Only the last frame per op is kept, so the second check sees the stop frame replace the
		// ring frame.
		assertArrayEquals(new byte[] { 0x01 }, AppHost.band.settings.get(0xF3));
		AppHost.run(3000);
		assertArrayEquals(new byte[] { (byte) 0xA1 }, AppHost.band.settings.get(0xF3));
	}

	/** A stored band is linked again when the app starts, and the server authorizes it for the account. */
	@Test
	public void reconnectAndAuthorize() throws Exception {
		start();
		logIn(USER);
		// A band stored as after an earlier session, before the main screen starts and links it.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		AppHost.launch(PremierMainActivity.class);
		AppHost.run(3000);
		assertTrue(AppHost.band.isConnected());
		assertEquals(USER, AppServer.owner(FakeBand.ADDRESS));
		assertEquals("0", rd("Gear_Auth_Flag"));
	}

	/** Another account's band: the dialog names its owner masked, flag 2 is kept and the band let go. */
	@Test
	public void bandOfAnotherAccountIsRefused() throws Exception {
		start();
		// OTHER owns the band on the server before USER signs in on this phone.
		own(signUp(OTHER));
		logIn(USER);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		AppHost.launch(PremierMainActivity.class);
		AppHost.run(3000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The owner shows as the first three and last three characters of OTHER, joined by "***".
		assertEquals(AppHost.app().getString(R.string.error_42003, "bob***ple"), text(dialog.findViewById(R.id.text)));
		assertEquals("2", rd("Gear_Auth_Flag"));
		assertEquals("0", rd("cur_ble_state"));
		assertEquals("true", rd("ble_disconnect_mode"));
		assertFalse(AppHost.band.isConnected());
		assertEquals(OTHER, AppServer.owner(FakeBand.ADDRESS));
	}

	/** User info → My bands shows the account's bands over the main screen: a failed rename, a rename, an unbind. */
	@Test
	public void manageBoundDevices() throws Exception {
		start();
		String tid = logIn(USER);
		// The band is bound on the server only, so My bands lists it without the phone ever
		// linking it.
		own(tid);
		Activity main = AppHost.launch(PremierMainActivity.class);
		click(main, R.id.radio_setting);
		click(main, R.id.userinfo_layout);
		click(AppHost.top(), R.id.llBindedDevices);
		AppHost.run(2000);
		// The list opens inside the main screen, so no new screen goes on the stack.
		assertTrue(AppHost.top() == main);
		ListView list = (ListView) main.findViewById(R.id.binded_device_listView);
		assertEquals(FakeBand.ADDRESS.toLowerCase(), text(list.getChildAt(0).findViewById(R.id.ItemDate)));

		// another phone of the account unbound it meanwhile: the rename fails
		call("gear_unbind", new JSONObject().put("tid", tid).put("mac_id", FakeBand.ADDRESS));
		rename(list, "Left wrist");
		assertEquals(AppHost.app().getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());
		// A refused rename leaves the title empty.
		assertEquals("", text(list.getChildAt(0).findViewById(R.id.ItemTitle)));

		// Binding it again makes the second rename go through.
		own(tid);
		rename(list, "Left wrist");
		assertEquals("Left wrist", text(list.getChildAt(0).findViewById(R.id.ItemTitle)));
		assertEquals("Left wrist", IBraceletplusSQLiteHelper.getBindedDevices(null).getAllItems().values().iterator().next()
				.getNickname());

		// On this list the row's btConnect asks to unbind; the positive button confirms.
		list.getChildAt(0).findViewById(R.id.btConnect).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.run(2000);
		assertEquals(0, list.getCount());
		assertNull(AppServer.owner(FakeBand.ADDRESS));

		AppHost.back();
		// Back closes the list fragment and leaves the main screen open.
		assertNull(((PremierMainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_pane));
	}

	/** A dropped band comes back through KeepAliveService's connect_test, and within 24 h it is not authorized again. */
	@Test
	public void keepAliveReconnects() throws Exception {
		start();
		String tid = logIn(USER);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		AppHost.launch(PremierMainActivity.class);
		AppHost.run(3000);
		assertNotNull(AppHost.service(KeepAliveService.class));
		assertEquals("0", rd("Gear_Auth_Flag"));
		// the band changes hands on the server; a new gear_auth would now refuse it
		call("gear_unbind", new JSONObject().put("tid", tid).put("mac_id", FakeBand.ADDRESS));
		own(signUp(OTHER));

		AppHost.band.dropLink();
		AppHost.run(500);
		assertEquals("0", rd("cur_ble_state"));
		AppHost.band.comeBack();
		// the watchdog wakes every 30 s of real time
		for (long end = System.currentTimeMillis() + 90000; !AppHost.band.isConnected() && System.currentTimeMillis() < end; ) {
			AppHost.run(500);
		}
		// Once the link is back, 3 s let connect_test finish; flag "0" shows no new gear_auth,
		// which the server would now refuse.
		AppHost.run(3000);
		assertEquals("3", rd("cur_ble_state"));
		assertEquals("0", rd("Gear_Auth_Flag"));
	}

	/** Rows that need the band: refused with no band and while connecting, open once linked. */
	@Test
	public void connectedGuard() {
		start();
		Activity main = settingsRow(R.id.setdevice_layout);
		assertTrue(main instanceof PremierMainActivity);
		String noBand = AppHost.app().getString(R.string.app_device_error_not_available);
		// With no band stored, the row shows the guard dialog and the main screen stays on top.
		assertEquals(noBand, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		AppHost.band.dropLink();
		main = settingsRow(R.id.setdevice_layout);
		// A stored band that does not answer leaves the state at "1", connecting, and the row is
		// still refused.
		assertEquals("1", rd("cur_ble_state"));
		assertTrue(AppHost.top() == main);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(main, R.id.setdevice_layout);
		assertEquals(noBand, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		AppHost.band.comeBack();
		AppHost.run(2000);
		click(main, R.id.setdevice_layout);
		assertTrue(AppHost.top() instanceof SettingDeviceParameterActivity);
	}

	/** Nearby bands show a signal icon by rssi: above -65, -80 and -95 dBm, else none. */
	@Test
	public void signalIconFollowsRssi() {
		start();
		BluetoothAdapter adapter = ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Each value sits exactly on a boundary and gets the icon one step lower, so "above" is
		// strict; the band itself must show rssi1.
		int[] rssi = { -65, -80, -95 };
		for (int i = 0; i < rssi.length; i++) {
			String mac = "C4:7C:8D:6A:00:0" + i;
			shadowOf(adapter.getRemoteDevice(mac)).setName("W7S.000" + i);
			// No scan record and a zero timestamp; only the device and its rssi matter here.
			shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac), null, rssi[i], 0));
		}
		Activity screen = settingsRow(R.id.mydevice_layout);
		AppHost.run(2000);
		ListView list = (ListView) screen.findViewById(R.id.nearby_device_listView);
		assertEquals(R.drawable.rssi1, icon(list, FakeBand.ADDRESS));
		assertEquals(R.drawable.rssi2, icon(list, "C4:7C:8D:6A:00:00"));
		assertEquals(R.drawable.rssi3, icon(list, "C4:7C:8D:6A:00:01"));
		assertEquals(R.drawable.icon_device_signal0, icon(list, "C4:7C:8D:6A:00:02"));
	}

	private static int icon(ListView list, String mac) {
		for (int i = 0; i < list.getCount(); i++) {
			// A fresh row from the adapter, so rows scrolled off screen are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (mac.equals(text(row.findViewById(R.id.ItemDate)))) {
				return shadowOf(((ImageView) row.findViewById(R.id.ivSignal)).getDrawable()).getCreatedFromResId();
			}
		}
		throw new AssertionError(mac + " not listed");
	}

	private static void rename(ListView list, String alias) {
		// Always the first row; the account has one bound band here.
		list.performItemClick(list.getChildAt(0), 0, 0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etAlais)).setText(alias);
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.run(2000);
	}

	/** Main screen, Settings tab, a row tapped; returns the screen on top. */
	private static Activity settingsRow(int id) {
		Activity main = AppHost.launch(PremierMainActivity.class);
		click(main, R.id.radio_setting);
		click(main, id);
		return AppHost.top();
	}

	/** Settings → My device: the screen scans as it opens; the band is tapped, linked and authorized. */
	private static Activity bind() {
		Activity screen = settingsRow(R.id.mydevice_layout);
		AppHost.run(2000);
		ListView list = (ListView) screen.findViewById(R.id.nearby_device_listView);
		// The first nearby row is tapped; with this setup that is the band.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.run(3000);
		return screen;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.pump();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.pump();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/** An account made and signed in on the server, its session keys stored as the login screen stores them. */
	private static String logIn(String user) throws Exception {
		String tid = signUp(user);
		IBraceletplusSQLiteHelper.addRunningData(null, "username", user);
		IBraceletplusSQLiteHelper.addRunningData(null, "passport", tid);
		IBraceletplusSQLiteHelper.addRunningData(null, "userid", "");
		return tid;
	}

	private static void start() {
		AppHost.start();
		// the first-run wizard has its own test (ProfileTest)
		AppHost.app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstWizard", false).commit();
	}

	/** Another phone: registers and logs in; returns the session. */
	private static String signUp(String user) throws Exception {
		call("register", new JSONObject().put("username", user).put("pwd", "secret1"));
		// Register takes the plain password, login its calcPasswordMd5 digest.
		return call("login", new JSONObject().put("username", user).put("pwd", SysUtils.calcPasswordMd5("secret1")))
				.getJSONObject("body").getString("tid");
	}

	/** The band bound to the session's account from another phone. */
	private static void own(String tid) throws Exception {
		call("gear_auth", new JSONObject().put("tid", tid).put("mac_id", FakeBand.ADDRESS).put("device_name", FakeBand.NAME));
	}

	private static JSONObject call(String cmd, JSONObject body) throws Exception {
		// Goes to the server directly from the test thread, not through the app.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.vendor.example:8081/ronaldo-member").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(new JSONObject().put("action_cmd", cmd).put("body", body).toString().getBytes("UTF-8"));
		out.close();
		// The "\A" delimiter reads the whole reply as one token; a status of 400 or more throws
		// from getInputStream.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
