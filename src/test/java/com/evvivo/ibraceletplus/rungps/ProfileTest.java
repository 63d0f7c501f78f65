/*
 * Drives the app end to end under Robolectric through its real screens. AppHost starts the app and
 * owns its clock, the fake band and the list of intents sent to other apps, and AppServer holds
 * the accounts the app registers and updates. Each test calls AppHost.start first, then registers
 * and logs in or skips the wizard, and checks results in the running-data table, the band's stored
 * settings, the server account and the intents sent outside. The helpers wait by advancing
 * AppHost.run in bounded loops until the screen or a server field changes, so a change that never
 * comes ends in a failed assertion rather than a hang.
 */
package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.WizardActivity;
import com.wangjie.wheelview.WheelView;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import band.FakeBand;
import server.AppServer;

/** The profile (avatar, units), the first-run wizard, and the permissions, location and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The profile edits go to the DB and, on leaving, to the server; the unit goes to the band; values picked
	 * in imperial units are stored metric and shown back as picked; the avatar is uploaded.
	 */
	@Test
	public void editProfileUnitsAndAvatar() throws Exception {
		// Must come first, since every helper below works on the app this creates.
		AppHost.start();
		login("amy@mail.com", "secret1");
		AppHost.back();
		// With this band stored as the paired device, the run below is expected to leave
		// cur_ble_state at "3", so the later unit change has a connected band to reach.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		Activity a = openProfile();
		AppHost.run(3000);
		assertEquals("3", rd("cur_ble_state"));

		((EditText) a.findViewById(R.id.etNickName)).setText("Amy");
		a.findViewById(R.id.ivFemale).performClick();
		a.findViewById(R.id.llBirthday).performClick();
		// Gives the dialog most recently shown, here the birthday picker opened by the click
		// above.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_year)).setValue(1990);
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_month)).setValue(5);
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_day)).setValue(17);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		// Year 1990, month 5 and day 17 are shown day first as "17-05-1990"; the server later gets
		// the same date as "1990-05-17".
		assertEquals("17-05-1990", text(a, R.id.tvBirthday));

		// Index 1 on the unit wheel is US units; the run gives the new setting time to reach the
		// band, whose 0xE7 block is then checked.
		pick(a, R.id.llUnit, 1);
		AppHost.run(2000);
		assertEquals(a.getString(R.string.setting_user_info_unit_us), text(a, R.id.tvUnit));
		assertEquals("1", rd("DistanceUnit"));
		assertEquals(1, AppHost.band.settings.get(0xE7)[8]);	// setparams: [8] = unit
		assertTrue(sent("rungpsACTION_NOTIFY_REFRESH_WEATHER"));
		// Index 149 shows 151 lb, so the weight wheel starts at 2 lb; index 29 shows 30 in, so the
		// stride wheel starts at 1 in.
		pick(a, R.id.llWeight, 149);		// 151 lb
		pick(a, R.id.llStepStride, 29);		// 30 in
		a.findViewById(R.id.llHeight).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_feet)).setValue(5);
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_inch)).setValue(9);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		// Stored metric: 151 lb × 0.4536 = 68.49 kg, 30 in × 2.54 = 76.2 cm, and 5 ft 9 in = 69 in
		// × 2.54 = 175.26, rounded to 175.3 cm.
		assertEquals("68.49", rd("Weight"));
		assertEquals("76.2", rd("StepStride"));
		assertEquals("175.3", rd("Height"));

		// the avatar from the gallery, which crops into the file the app names
		a.findViewById(R.id.civUserIcon).performClick();
		// Item 0 of the avatar menu is the gallery; item 1, used below, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.pump();
		// The test plays the gallery and its crop: it writes a JPEG into the file the app named in
		// EXTRA_OUTPUT and then returns RESULT_OK.
		Intent gallery = outside(Intent.ACTION_PICK);
		write((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, null);
		// Polls until the server account has img_url, which holds only once the upload is done.
		assertTrue(profile("amy@mail.com", "img_url").has("img_url"));

		// the avatar from the camera: the photo goes to the output the app gave, then through the crop
		Bitmap album = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.civUserIcon)).getDrawable()).getBitmap();
		a.findViewById(R.id.civUserIcon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.pump();
		Intent camera = outside(MediaStore.ACTION_IMAGE_CAPTURE);
		// A 640 px photo goes to the camera's output URI; the crop intent that follows must point
		// at that same photo, which the 640 width check confirms.
		write(AppHost.app().getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		AppHost.pump();
		Intent crop = outside("com.android.camera.action.CROP");
		assertEquals(640, BitmapFactory.decodeFile(crop.getData().getPath()).getWidth());
		write((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		AppHost.run(1000);
		// Two uploads, one for the gallery avatar and one for the camera avatar.
		assertEquals(2, AppServer.account("amy@mail.com").getInt("img_uploads"));
		// Compares bitmap objects, so this holds only if the view was given a new bitmap after the
		// second crop.
		assertNotSame(album, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.civUserIcon)).getDrawable()).getBitmap());

		AppHost.back();
		// Leaving the screen sends the edits; profile waits on "name" until the server's value
		// differs from the one it held before.
		JSONObject p = profile("amy@mail.com", "name");
		assertEquals("Amy", p.getString("name"));
		assertEquals("2", p.getString("gender"));
		assertEquals("1990-05-17", p.getString("birth"));
		assertEquals("68.49", p.getString("weight"));
		a = openProfile();
		// Reopening converts the stored metric values back: 68.49 kg shows as 151.0 lb, 76.2 cm as
		// 30.0 in, 175.3 cm as 5 ft 9 in.
		assertEquals("151.0 lb", text(a, R.id.tvWeight));
		assertEquals("30.0 in", text(a, R.id.tvStepStride));
		assertEquals("5 ft 9 in", text(a, R.id.tvHeight));
	}

	/** The first run's wizard binds the band, asks for location, and stores the profile and goals it is given. */
	@Test
	public void firstRunWizard() throws Exception {
		AppHost.start();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);	// a finger on the screen
		location(false);
		login("bob@mail.com", "secret2");
		WizardActivity w = (WizardActivity) AppHost.top();
		// After login the wizard is on top, and its first request is for the two location
		// permissions.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
				shadowOf(w).getLastRequestedPermission().requestedPermissions);
		// Declining the location prompt in the wizard is expected to open the system location
		// settings; on the main screen the same button opens nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
		assertNotNull(outside(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		location(true);

		w.findViewById(R.id.pager_ivBleScan).performClick();
		AppHost.run(3000);
		ListView nearby = (ListView) w.findViewById(R.id.pager_nearby_device_listView);
		// The fake band is expected as the first row of the nearby list once the scan has run.
		nearby.getChildAt(0).findViewById(R.id.btConnect).performClick();
		AppHost.run(3000);
		assertEquals(FakeBand.ADDRESS, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
		assertEquals("3", rd("cur_ble_state"));
		// A successful connect moves the wizard on to the stride page.
		assertEquals(w.getString(R.string.user_profile_stride_title), text(w, R.id.pager_title));

		// US units are picked first, so the stride and height scales read in feet and inches.
		w.findViewById(R.id.unit_us).performClick();
		scroll(w, R.id.lvstride, R.id.stride_tx, "2ft6in");
		next(w);
		w.findViewById(R.id.female_image).performClick();
		next(w);
		scroll(w, R.id.lvheight, R.id.height_tx, "5ft9in");
		next(w);
		// The birthday scale shows only a year, which the profile stores as 1990-01-01.
		scroll(w, R.id.lvbirthday, R.id.birthday_tx, "1990");
		next(w);
		// 150 lb is 68.04 kg, sent as "68.0".
		scroll(w, R.id.lvweight, R.id.weight_tx, "150");
		next(w);
		scroll(w, R.id.lvstep, R.id.step_tx, "10000");
		// 8h40min is picked, but only the whole hours reach goal_sleep.
		scroll(w, R.id.lvsleep, R.id.sleep_tx, "8h40min");
		next(w);
		AppHost.pump();

		// The last next closes the wizard.
		assertTrue(w.isDestroyed());
		assertEquals("1", rd("DistanceUnit"));
		assertEquals("10000", rd("goal_step"));
		assertEquals("8", rd("goal_sleep"));	// hours, as the goal screen and the home screen read it
		JSONObject p = profile("bob@mail.com", "stride");
		assertEquals("76.2", p.getString("stride"));
		assertEquals("2", p.getString("gender"));
		assertEquals("175.3", p.getString("height"));
		assertEquals("1990-01-01", p.getString("birth"));
		assertEquals("68.0", p.getString("weight"));
	}

	/** With location and Bluetooth off, the main screen asks for its permissions and both; My device asks for location again. */
	@Test
	public void permissionsLocationAndBluetooth() throws Exception {
		AppHost.start();
		noWizard();
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		location(false);
		BluetoothAdapter bt = ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Location and Bluetooth both start off, so the main screen has to raise both prompts.
		shadowOf(bt).setState(BluetoothAdapter.STATE_OFF);

		Activity main = AppHost.launch(PremierMainActivity.class);
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		// All sixteen permissions go in one request, with the camera first.
		assertEquals(16, asked.length);
		assertEquals(Manifest.permission.CAMERA, asked[0]);
		Intent enable = outside(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		assertNotNull(enable);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.android_6_needs_location_message), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
		// Declining here must not open the location settings, unlike the wizard.
		assertNull(outside(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

		// the user turns Bluetooth on and grants the permissions
		shadowOf(AppHost.app()).grantPermissions(asked);
		shadowOf(bt).setState(BluetoothAdapter.STATE_ON);
		// Returning RESULT_OK to the enable request plays the system dialog that turned Bluetooth
		// on.
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
		main.findViewById(R.id.radio_setting).performClick();
		AppHost.pump();
		main.findViewById(R.id.mydevice_layout).performClick();
		AppHost.pump();
		// My device asks for location again; accepting opens the settings, and the run lets the
		// band connect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(3000);
		assertNotNull(outside(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		assertEquals("3", rd("cur_ble_state"));
	}

	/** The permissions are asked once; later only those the user may still be asked for again. */
	@Test
	public void permissionsAreAskedOnce() {
		AppHost.start();
		noWizard();
		AppHost.launch(PremierMainActivity.class);
		// After the first request the app records "false" under this key, and a second launch then
		// requests nothing.
		assertEquals("false", rd("Manifest.permission"));
		Activity again = AppHost.launch(PremierMainActivity.class);
		assertNull(shadowOf(again).getLastRequestedPermission());

		// Once the system says the camera may be asked again, only the camera is requested on the
		// next launch.
		shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		again = AppHost.launch(PremierMainActivity.class);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(again).getLastRequestedPermission().requestedPermissions);
	}

	private static void login(String user, String pwd) {
		Activity r = AppHost.launch(RegisterActivity.class);
		((EditText) r.findViewById(R.id.etName)).setText(user);
		((EditText) r.findViewById(R.id.etPassword)).setText(pwd);
		r.findViewById(R.id.llRegister).performClick();
		// Waits at most 40 × 500 ms of app time for the register screen to be replaced; the screen
		// on top afterwards is used as the login screen.
		for (int i = 0; i < 40 && AppHost.top() == r; i++) {
			AppHost.run(500);
		}
		Activity l = AppHost.top();
		((EditText) l.findViewById(R.id.etName)).setText(user);
		((EditText) l.findViewById(R.id.etPassword)).setText(pwd);
		l.findViewById(R.id.llLogin).performClick();
		for (int i = 0; i < 40 && AppHost.top() == l; i++) {
			AppHost.run(500);
		}
		// Gives the work started by login time to finish before the caller looks at the screen.
		AppHost.run(3000);
	}

	private static void noWizard() {
		// With isFirstWizard false the main screen opens without the setup wizard.
		AppHost.app().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstWizard", false).commit();
	}

	private static void location(boolean on) {
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
	}

	/** Settings tab, then the profile row. */
	private static Activity openProfile() {
		AppHost.top().findViewById(R.id.radio_setting).performClick();
		AppHost.pump();
		AppHost.top().findViewById(R.id.userinfo_layout).performClick();
		AppHost.pump();
		return AppHost.top();
	}

	/** Opens a row's wheel dialog, turns the wheel to the index and presses OK. */
	private static void pick(Activity a, int row, int index) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.wheel_view_wv)).setSeletion(index);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
	}

	/** Drags a wizard scale from its start, as the user does, until the page shows the value. */
	private static void scroll(Activity w, int scale, int shown, String value) {
		View v = w.findViewById(scale);
		boolean list = v instanceof ListView;
		AppHost.run(200);
		// Rewinds to the start so each scale is read from the same origin: a ListView by small
		// steps while it can scroll up, and any other view with scrollTo.
		while (list && ((ListView) v).canScrollList(-1)) {
			((ListView) v).scrollListBy(-50);
		}
		v.scrollTo(0, 0);
		AppHost.pump();
		// Steps 2 px at a time, pumping after each, up to 4000 steps (8000 px); the assertion
		// after the loop fails if the value was never shown.
		for (int i = 0; i < 4000 && !value.equals(text(w, shown)); i++) {
			if (list) {
				((ListView) v).scrollListBy(2);
			} else {
				v.scrollBy(2, 0);
			}
			AppHost.pump();
		}
		assertEquals(value, text(w, shown));
	}

	private static void next(Activity w) {
		w.findViewById(R.id.next_tx).performClick();
		AppHost.pump();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/** The account's profile on the server, once the app's request has set the field (the account starts with the defaults). */
	private static JSONObject profile(String user, String key) throws Exception {
		String before = AppServer.account(user).optString(key);
		// Compares with the value read before and waits at most 40 × 500 ms; if the field already
		// held the expected value, the full wait passes and the account is returned unchanged.
		for (int i = 0; i < 40 && before.equals(AppServer.account(user).optString(key)); i++) {
			AppHost.run(500);
		}
		return AppServer.account(user);
	}

	/** The last intent with the action that the app started for another app, or null. */
	private static Intent outside(String action) {
		Intent found = null;
		// Keeps overwriting found, so the last matching intent wins, and null means the app never
		// started one with this action.
		for (Intent i : AppHost.outside) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	private static boolean sent(String action) {
		// Searches every broadcast the app has sent since start, not just the latest.
		for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** What a crop (the gallery's or the camera's) writes: a square JPEG. */
	private static void write(Uri uri) throws Exception {
		// The URI's path is used as a file path, so this works only for URIs that name a local
		// file; crops are written 160 px square.
		write(new FileOutputStream(new File(uri.getPath())), 160);
	}

	/** A square JPEG, as a camera or a crop writes it. */
	private static void write(OutputStream out, int size) throws Exception {
		// Compresses at quality 90 and closes the stream, so the file is complete before the
		// result is returned to the app.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
