package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelephony;

import com.evvivo.ibraceletplus.rungps.theme.premier.AppShowNotificationActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SettingDeviceParameterActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;

import band.FakeBand;

/** Phone notifications, SMS and calls to the band, the band's camera and music keys, Google Fit. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Set as the default SMS app; texts reach the band only while nls_ of this package is "true".
	 */
	private static final String SMS_APP = "com.android.messaging";

	// 39: Settings > push row opens the app list; a switch stores nls_<package>; the row above opens the system's access page
	@Test
	public void chooseWhichAppsReachTheBand() {
		start(true);
		bindBand();
		mainWithoutWizard();
		AppHost.run(12000); // the automatic sync on connecting
		AppHost.top().findViewById(R.id.radio_setting).performClick();
		AppHost.pump();
		AppHost.top().findViewById(R.id.push_layout).performClick();
		AppHost.pump();
		assertTrue(AppHost.top() instanceof AppShowNotificationActivity);
		// No access dialog, because start(true) granted notification access.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		CompoundButton wechat = appSwitch(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT);
		assertFalse(wechat.isChecked());
		wechat.performClick();
		// Calls have a row of their own, stored under nls_Enable_New_Call like a package.
		appSwitch("Enable_New_Call").performClick();
		assertEquals("true", rd("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WECHAT));
		assertEquals("true", rd("nls_Enable_New_Call"));

		AppHost.top().findViewById(R.id.set_notification).performClick();
		AppHost.pump();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				AppHost.outside.get(AppHost.outside.size() - 1).getAction());
	}

	// 39: without notification access the screen asks for it; declining turns every app off
	@Test
	public void refusingAccessTurnsEveryAppOff() {
		// Without notification access, the app list asks for it on opening.
		start(false);
		wr("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, "true");
		wr("nls_" + SMS_APP, "true");
		AppHost.launch(AppShowNotificationActivity.class);
		// Stored choices show on the switches before the user answers.
		assertTrue(appSwitch(SMS_APP).isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
		for (String pkg : new String[] { "Enable_New_Call", SMS_APP, CommonAttributes.NOTIFICATION_PACKAGE_WECHAT,
				CommonAttributes.NOTIFICATION_PACKAGE_EMAIL }) {
			// Declining writes "false" even for rows never switched on, such as email.
			assertEquals(pkg, "false", rd("nls_" + pkg));
		}
		assertFalse(appSwitch(SMS_APP).isChecked());
	}

	// 40: a notification, each part of a long text, a ringing call and its end (state 0) reach the band; an app
	// switched off, a ringing call without a number and texts once the SMS app is switched off do not
	@Test
	public void forwardsNotificationsTextsAndCalls() {
		start(true);
		bindBand();
		wr("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, "true");
		wr("nls_" + SMS_APP, "true");
		wr("nls_Enable_New_Call", "true");
		NLService nls = Robolectric.buildService(NLService.class).create().get();
		// WeChat is switched on and reaches the band; LINE below is not and is dropped.
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, null, "Alice", "Lunch at noon?", 0));
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_LINE, null, "Bob", "Hi", 0));
		// Two parts of one text arrive in one broadcast and reach the band as two messages, in
		// order.
		sms(pdu("+15551234567", "Running late, ", 1, 2), pdu("+15551234567", "start without me", 2, 2));
		// A ringing call with no number: nothing reaches the band for it.
		call(TelephonyManager.CALL_STATE_RINGING, null);
		AppHost.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		AppHost.run(1000);
		call(TelephonyManager.CALL_STATE_RINGING, "+15557654321");
		// Hanging up (idle) sends "0:" with no number.
		call(TelephonyManager.CALL_STATE_IDLE, null);
		AppHost.run(1000);
		// Band messages read as type:sender:text; type 3 is an app notification, 2 a text, 1 a
		// ringing call, 0 a call end.
		assertEquals(Arrays.asList("3:Alice:Lunch at noon?", "2:+15551234567:Running late, ", "2:+15551234567:start without me",
				"1:+15557654321", "0:"), AppHost.band.messages);

		// With the SMS app switched off, the next text must not add a sixth message.
		wr("nls_" + SMS_APP, "false");
		sms(pdu("+15551234567", "ok", 1, 1));
		AppHost.run(1000);
		assertEquals(5, AppHost.band.messages.size());
	}

	// NLService: ongoing notifications and WhatsApp's ticker copies are skipped; sender and text come from the
	// ticker ("name: text") or from the title and text
	@Test
	public void notificationSenderAndText() {
		start(true);
		bindBand();
		wr("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, "true");
		wr("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, "true");
		NLService nls = Robolectric.buildService(NLService.class).create().get();
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, "Bob: see you", null, null, 0));
		// The text starts with the sender and a full-width colon; that prefix is dropped, leaving
		// "call me".
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, null, "Carol", "Carol：call me", 0));
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, null, "Voice call", "ongoing",
				Notification.FLAG_ONGOING_EVENT));
		// A WhatsApp notification with a ticker is skipped as a copy; Eve's, without one, is sent
		// from title and text.
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, "Dan: hello", "Dan", "hello", 0));
		nls.onNotificationPosted(sbn(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, null, "Eve", "hi there", 0));
		AppHost.run(1000);
		assertEquals(Arrays.asList("3:Bob:see you", "3:Carol:call me", "3:Eve:hi there"), AppHost.band.messages);
	}

	// 41: with camera control off the key does nothing; on, the key opens the camera once and the next press
	// takes a picture saved as a JPEG
	@Test
	public void bandKeyOpensCameraThenTakesPicture() {
		start(true);
		bindBand();
		AppHost.launch(SettingDeviceParameterActivity.class);
		CompoundButton cameraSwitch = (CompoundButton) AppHost.top().findViewById(R.id.control_camera_switch);
		// Camera control starts on, so this first click turns it off.
		assertTrue(cameraSwitch.isChecked());
		cameraSwitch.performClick();
		AppHost.band.pressCameraKey();
		AppHost.run(500);
		assertTrue(AppHost.top() instanceof SettingDeviceParameterActivity);

		cameraSwitch.performClick();
		assertEquals("true", rd("Enable_Remote_Control_Camera"));
		AppHost.band.pressCameraKey();
		AppHost.run(500);
		assertTrue(AppHost.top() instanceof CameraActivity);
		File dir = new File(Environment.getExternalStorageDirectory(), "rungps/imgs");
		// Opening the camera takes no picture.
		assertEquals(0, count(dir));

		AppHost.band.pressCameraKey();
		AppHost.run(500);
		assertTrue(AppHost.top() instanceof CameraActivity);
		// Still one camera screen over the settings: the second press did not open another.
		assertEquals(" (over SettingDeviceParameterActivity)", AppHost.stackNames());
		assertEquals(1, count(dir));
		// Names are IMG_ followed by eight digits, an underscore and six digits.
		assertTrue(dir.listFiles()[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
	}

	// 42: with music control on, the band's music keys go to the phone's player as media keys; off, they do
	// nothing; the switch is stored and shown again
	@Test
	public void bandMusicKeysControlThePlayer() {
		start(true);
		bindBand();
		AppHost.launch(SettingDeviceParameterActivity.class);
		ShadowAudioManager audio = shadowOf((AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE));
		CompoundButton music = (CompoundButton) AppHost.top().findViewById(R.id.control_music_switch);
		assertTrue(music.isChecked());
		// Keys 1, 2 and 3 map to play/pause, next and previous.
		AppHost.band.pressMusicKey(1);
		AppHost.band.pressMusicKey(2);
		AppHost.band.pressMusicKey(3);
		AppHost.run(500);
		List<Integer> keys = new ArrayList<Integer>();
		for (KeyEvent e : audio.getDispatchedMediaKeyEvents()) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				keys.add(e.getKeyCode());
			}
		}
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);
		// Each key gives a down and an up event: 3 keys, 6 events.
		assertEquals(6, audio.getDispatchedMediaKeyEvents().size());

		music.performClick();
		assertEquals("false", rd("Enable_Remote_Control_Music"));
		// Cleared so the check below sees only events sent after switching off.
		audio.clearDispatchedMediaKeyEvents();
		AppHost.band.pressMusicKey(2);
		AppHost.run(500);
		assertTrue(audio.getDispatchedMediaKeyEvents().isEmpty());
		// Reopening the screen shows the stored off state.
		AppHost.back();
		AppHost.launch(SettingDeviceParameterActivity.class);
		assertFalse(((CompoundButton) AppHost.top().findViewById(R.id.control_music_switch)).isChecked());
	}

	// 50: the Google Fit switch connects to Fit; the next sync puts the band's steps, distance, calories and heart
	// rate into Fit
	@Test
	public void syncExportsToGoogleFit() {
		start(true);
		// walk[1] is the walk's start time in seconds, and walk[2] its step count.
		long[] walk = AppHost.band.walk(1234);
		long walked = walk[1];
		// a heart rate reading before the walk, off the band's own hourly readings
		long measured = (walked - 60) / 60 * 60;
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(measured * 1000);
		// On the hour it would meet the band's own hourly reading, so it steps back one more
		// minute.
		if (at.get(Calendar.MINUTE) == 0) {
			measured -= 60;
		}
		AppHost.band.records.add(new long[] { 3, measured, 1, 77, 0 });
		mainWithoutWizard();
		AppHost.top().findViewById(R.id.radio_setting).performClick();
		AppHost.pump();
		// Switched on before the band connects, so the first sync already exports.
		AppHost.top().findViewById(R.id.google_fit_switch).performClick();
		AppHost.pump();
		assertEquals("true", rd("Enable_google_fit"));

		bindBand();
		AppHost.run(12000); // the automatic sync on connecting
		assertEquals(Arrays.asList(String.valueOf(walk[2])), fit(DataType.TYPE_STEP_COUNT_DELTA, walked));
		assertTrue(Float.parseFloat(fit(DataType.AGGREGATE_DISTANCE_DELTA, walked).get(0)) > 0);
		assertTrue(Float.parseFloat(fit(DataType.AGGREGATE_CALORIES_EXPENDED, walked).get(0)) > 0);
		// Heart rate is read back as a float, so 77 comes back as "77.0".
		assertEquals(Arrays.asList("77.0"), fit(DataType.TYPE_HEART_RATE_BPM, measured));
	}

	private void start(boolean notificationAccess) {
		AppHost.start();
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
		if (notificationAccess) {
			// Android reads notification access from this secure setting; listing the service
			// grants it.
			Settings.Secure.putString(AppHost.app().getContentResolver(), "enabled_notification_listeners",
					new ComponentName(AppHost.app(), NLService.class).flattenToString());
		}
	}

	/** The band picked on the device screen: stored, then connected through the service. */
	private void bindBand() {
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		AppHost.app().startService(new Intent(AppHost.app(), BluetoothLeService.class).putExtra("cmd", "connect")
				.putExtra("address", FakeBand.ADDRESS));
		AppHost.run(1500);
		assertEquals("3", rd("cur_ble_state"));
		// Cleared so traffic sent on connecting does not count in the tests' message lists.
		AppHost.band.messages.clear();
	}

	/** The main screen of a returning user (the setup wizard already done). */
	private void mainWithoutWizard() {
		AppHost.app().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstWizard", false)
				.commit();
		AppHost.launch(PremierMainActivity.class);
	}

	private String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	private void wr(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(null, key, value);
	}

	/** The switch of the row whose (hidden) package name is pkg, on the app list screen. */
	private static CompoundButton appSwitch(String pkg) {
		ListView lv = (ListView) AppHost.top().findViewById(R.id.lv);
		// Only rows laid out on screen are children of the ListView; a row further down is not
		// found and fails.
		for (int i = 0; i < lv.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) lv.getChildAt(i);
			// Rows are matched by their hidden package-name text, not by the label shown.
			if (((TextView) row.findViewById(R.id.packageName)).getText().toString().equals(pkg)) {
				for (int k = 0; k < row.getChildCount(); k++) {
					View v = row.getChildAt(k);
					if (v instanceof CompoundButton) {
						return (CompoundButton) v;
					}
				}
			}
		}
		throw new AssertionError("no row for " + pkg);
	}

	private static StatusBarNotification sbn(String pkg, String ticker, String title, String text, int flags) {
		Notification n = new Notification();
		n.tickerText = ticker;
		n.flags = flags;
		n.extras.putString(Notification.EXTRA_TITLE, title);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null,
				System.currentTimeMillis());
	}

	/** The radio's SMS_RECEIVED broadcast. */
	private static void sms(byte[]... pdus) {
		// The parts go as an Object[] "pdus" extra in 3gpp format, as the radio sends them.
		AppHost.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus)
				.putExtra("format", "3gpp"));
		AppHost.pump();
	}

	/** One GSM SMS-DELIVER part in UCS-2, with a concatenation header when the text has several parts. */
	private static byte[] pdu(String from, String text, int part, int parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] address = PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN);
		// Every part of one text carries the same header except its last two bytes, the part count
		// and this part's number.
		byte[] udh = parts > 1 ? new byte[] { 5, 0, 3, 42, (byte) parts, (byte) part } : new byte[0];
		// UCS-2 here is UTF-16 big-endian, two bytes per character, so "Hi" is 4 bytes.
		byte[] ud = text.getBytes(Charset.forName("UTF-16BE"));
		o.write(0); // no service centre
		o.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER (+ header)
		// The address length counts digits without the +, so "+15551234567" gives 11.
		o.write(from.replace("+", "").length());
		o.write(address, 0, address.length);
		o.write(0); // protocol
		o.write(8); // UCS-2
		o.write(new byte[] { 0x52, 0x11, 0x31, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		// User data length in bytes, header included: "start without me" is 32 bytes plus 6 for
		// the header, 38.
		o.write(udh.length + ud.length);
		o.write(udh, 0, udh.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	private static void call(int state, String number) {
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, number);
		AppHost.pump();
	}

	private static int count(File dir) {
		String[] names = dir.list();
		// list() returns null when the folder does not exist yet, which counts as 0.
		return names == null ? 0 : names.length;
	}

	/** The values of the Fit data points of this type that start at the time (s). */
	private static List<String> fit(DataType type, long start) {
		long startMillis = start * 1000;
		GoogleApiClient client = new GoogleApiClient.Builder(AppHost.app()).build();
		client.connect();
		AppHost.pump();
		// The range is the single instant [start, start]; points are then kept only when they
		// start exactly there.
		List<DataPoint> points = Fitness.HistoryApi.readData(client, new DataReadRequest.Builder()
				.aggregate(type, type).setTimeRange(startMillis, startMillis, TimeUnit.MILLISECONDS).build())
				.await(1, TimeUnit.MINUTES).getDataSet(type).getDataPoints();
		List<String> values = new ArrayList<String>();
		for (DataPoint p : points) {
			if (p.getStartTime(TimeUnit.MILLISECONDS) == startMillis) {
				// The value is in the type's first field, e.g. the bpm as "77.0".
				values.add(p.getValue(type.getFields().get(0)).toString());
			}
		}
		return values;
	}
}
