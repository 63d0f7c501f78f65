package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import band.FakeBand;
import server.AppServer;

import com.evvivo.ibraceletplus.rungps.theme.premier.FeedbackActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.HtmlContentActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.LogActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierAboutActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;

/** Firmware and app maintenance. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
	private static final String MAC = FakeBand.ADDRESS.replaceAll(":", "");

	/** 43: the OTA screen checks, downloads, sends the band to its bootloader and flashes it over DFU. */
	@Test
	public void updateFirmwareOnOtaScreen() {
		AppHost.start();
		AppHost.band.firmware = "WDB_W7S_V001";
		OtaActivity ota = openOta();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		AppHost.run(8000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fmt(R.string.action_new_firmware_message_fmt, "WDB_W7S_V002"), text(offer, R.id.tv_content));
		assertEquals("WDB_W7S_V002", rd("P_ServiceFwVersion_" + MAC));
		offer.findViewById(R.id.bt_comfirm).performClick();
		AppHost.run(20000);

		assertTrue(firmwareFile("WDB_W7S_V002").isFile());
		assertEquals(FakeBand.ADDRESS, rd("otaMac"));
		assertEquals(FakeBand.OTA_ADDRESS, rd("otaMac_1").toUpperCase());
		assertEquals("0", rd("otaState"));
		assertTrue(ota.isDestroyed());
		// the band restarted on the new firmware and the app is connected to it again
		assertEquals("WDB_W7S_V002", AppHost.band.firmware);
		assertEquals("3", rd("cur_ble_state"));
		assertEquals("WDB_W7S_V002", rd("device_fw_" + MAC));
	}

	/** Rules of the check: W6S_ and W6__ ask the second firmware URL; newer by char codes from index 9; the battery gate. */
	@Test
	public void firmwareCheckRules() {
		AppHost.start();
		AppHost.band.firmware = "WDB_W6S_V018";
		AppHost.band.battery = 1;
		OtaActivity ota = openOta();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		AppHost.run(8000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WDB_W6S_V019", rd("P_ServiceFwVersion_" + MAC));
		assertEquals(View.VISIBLE, offer.findViewById(R.id.tv_low).getVisibility());
		assertFalse(offer.findViewById(R.id.bt_comfirm).isEnabled());

		AppHost.band.firmware = "WDB_W6__V012";
		ota.findViewById(R.id.but_sle_firmware).performClick();
		AppHost.run(8000);
		assertEquals("WDB_W6__V013", rd("P_ServiceFwVersion_" + MAC));

		AppHost.band.firmware = "WDB_W6S_V019";
		ota.findViewById(R.id.but_sle_firmware).performClick();
		AppHost.run(8000);
		assertEquals(fmt(R.string.cur_firmware_version_is_newest, "WDB_W6S_V019"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A firmware file gone from the server (404) ends the download with the screen's error; the band is left alone. */
	@Test
	public void firmwareDownloadError() {
		AppHost.start();
		AppHost.band.firmware = "WDB_W7S_V001";
		OtaActivity ota = openOta();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		AppHost.run(8000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		AppServer.releaseFirmware("W7S_", "WDB_W7S_V003");
		offer.findViewById(R.id.bt_comfirm).performClick();
		AppHost.run(5000);

		assertEquals(str(R.string.download_new_firmware_version_file_error), ShadowToast.getTextOfLatestToast());
		assertFalse(firmwareFile("WDB_W7S_V002").exists());
		assertSame(ota, AppHost.top());
		assertTrue(AppHost.band.isConnected());
		assertEquals("WDB_W7S_V001", AppHost.band.firmware);
	}

	/** 44: after the day's first sync the main screen offers newer firmware, once a day per band; Settings marks it. */
	@Test
	public void newFirmwarePromptAfterSync() {
		AppHost.start();
		AppHost.band.firmware = "WDB_W7S_V001";
		AppHost.app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstWizard", false).commit();
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		Activity main = AppHost.launch(PremierMainActivity.class);
		AppHost.run(12000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fmt(R.string.action_new_firmware_message_fmt, "WDB_W7S_V002"), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(AppHost.top() instanceof OtaActivity);
		AppHost.back();

		main.findViewById(R.id.radio_setting).performClick();
		AppHost.run(500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_circle).getVisibility());
		assertEquals(fmt(R.string.action_new_firmware_message_fmt, "WDB_W7S_V002"), text(main, R.id.newFw_text));

		// the band comes back the same day: no second check
		reconnect(main);
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		// the next day it checks again
		IBraceletplusSQLiteHelper.addRunningData(null, "auto_sync_ServiceFwversion_state", "2000-01-01__" + MAC + "_1");
		reconnect(main);
		assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** 44: a band left in its bootloader by an update cut short is found from the home screen and updated. */
	@Test
	public void bandLeftInBootloaderIsUpdated() throws Exception {
		AppHost.start();
		AppHost.band.firmware = "WDB_W7S_V001";
		connectBand();
		// an update cut short: the band went to its bootloader, then the app was closed; what the OTA screen kept
		ble(new Intent().putExtra("cmd", "startUpgradeFirmware"));
		AppHost.run(2000);
		assertFalse(AppHost.band.isConnected());
		InputStream in = new URL("http://download.example:8181/files/WDB_W7S_V002.zip").openStream();
		firmwareFile("").getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(firmwareFile("WDB_W7S_V002"));
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		out.close();
		String[][] kept = { { "otaState", "1" }, { "otaName", FakeBand.OTA_NAME }, { "otaMac", FakeBand.ADDRESS },
				{ "otaDeviceName", FakeBand.NAME }, { "newServerFwVer", "WDB_W7S_V002" }, { "fwProjectCode", "W7S_" } };
		for (String[] k : kept) {
			IBraceletplusSQLiteHelper.addRunningData(null, k[0], k[1]);
		}
		AppHost.app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstWizard", false).commit();

		AppHost.launch(PremierMainActivity.class);
		AppHost.run(5000);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.ota_update), shadowOf(found).getMessage().toString());
		found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(20000);
		assertEquals("WDB_W7S_V002", AppHost.band.firmware);
		assertEquals("0", rd("otaState"));
		assertEquals("3", rd("cur_ble_state"));
		assertTrue(AppHost.top() instanceof PremierMainActivity);
	}

	/** 45: About checks the app update: "no update" while the server has this version, the update dialog for a newer one. */
	@Test
	public void checkForAppUpdate() {
		AppHost.start();
		Activity about = AppHost.launch(PremierAboutActivity.class);
		about.findViewById(R.id.llCheckForUpdates).performClick();
		AppHost.run(5000);
		AlertDialog same = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.autoupdate_no_update), shadowOf(same).getMessage().toString());

		AppServer.release(2, "Faster sync");
		about.findViewById(R.id.llCheckForUpdates).performClick();
		AppHost.run(5000);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Faster sync", shadowOf(update).getMessage().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		DownloadManager dm = (DownloadManager) AppHost.app().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Uri.parse("http://download.example:8181/app/rungps/rungps-2.apk"),
				shadowOf(shadowOf(dm).getRequest(0)).getUri());
	}

	/** 46: About shows the app version and the band firmware the band reported. */
	@Test
	public void aboutShowsVersions() {
		AppHost.start();
		Activity about = AppHost.launch(PremierAboutActivity.class);
		assertEquals(fmt(R.string.band_ver, "V00?"), text(about, R.id.tvBandVer));
		AppHost.back();
		connectBand();
		about = AppHost.launch(PremierAboutActivity.class);
		assertEquals(fmt(R.string.app_ver, "1.0", "20190314"), text(about, R.id.tvAppVer));
		assertEquals(str(R.string.fw_ver) + "V018", text(about, R.id.tvFwVer));
		assertEquals(fmt(R.string.band_ver, "V018"), text(about, R.id.tvBandVer));
	}

	/** 47: the user manual page of the band's model (w7f_ without a band) is loaded. */
	@Test
	public void readUserManual() {
		AppHost.start();
		assertEquals("http://download.example:8181/docs/rungps/w7f_en", manualUrl());
		connectBand();
		assertEquals("http://download.example:8181/docs/rungps/w7s_en", manualUrl());
		assertEquals(str(R.string.user_manual), text(AppHost.top(), R.id.tvTitle));
	}

	/**
	 * 48: the screen's checks (no text, no contact, a bad address) send nothing; then the feedback goes to the
	 * server with the contact address, and the success dialog closes the screen.
	 */
	@Test
	public void sendFeedback() throws Exception {
		AppHost.start();
		Activity fb = AppHost.launch(FeedbackActivity.class);
		EditText content = (EditText) fb.findViewById(R.id.et_content), contact = (EditText) fb.findViewById(R.id.et_contact);
		String[][] cases = { { "", "walker@mail.example", str(R.string.setting_feedback_content_tip) },
				{ "Hello", "", str(R.string.setting_feedback_contact_tip) },
				{ "Hello", "walker@mail", str(R.string.setting_feedback_contact_tip_error) } };
		for (String[] c : cases) {
			content.setText(c[0]);
			contact.setText(c[1]);
			fb.findViewById(R.id.llsubmit).performClick();
			AppHost.run(1000);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, AppServer.feedback().size());

		content.setText("Sleep data missing after sync");
		contact.setText("walker@mail.test");
		fb.findViewById(R.id.llsubmit).performClick();
		AppHost.run(5000);
		assertEquals(1, AppServer.feedback().size());
		JSONObject sent = AppServer.feedback().get(0);
		assertEquals("Sleep data missing after sync", sent.getString("feedback"));
		assertEquals("walker@mail.test", sent.getString("from"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.setting_feedback_submit_success), shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(fb.isDestroyed());

		// the progress is cancelled and the screen left before the answer: nothing is shown on it
		fb = sendFeedback("Hello");
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		fb.onBackPressed();
		AppHost.run(5000);
		assertEquals(2, AppServer.feedback().size());
		assertSame(progress, ShadowDialog.getLatestDialog());

		// a refused request (an expired login) closes the progress and says so
		IBraceletplusSQLiteHelper.addRunningData(null, "passport", "expired");
		sendFeedback("Hello");
		AppHost.run(5000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(str(R.string.state_send_data_failed), ShadowToast.getTextOfLatestToast());
	}

	private static Activity sendFeedback(String text) {
		Activity fb = AppHost.launch(FeedbackActivity.class);
		((EditText) fb.findViewById(R.id.et_content)).setText(text);
		((EditText) fb.findViewById(R.id.et_contact)).setText("walker@mail.test");
		fb.findViewById(R.id.llsubmit).performClick();
		return fb;
	}

	/** 49: seven taps on the band picture open the log screen; open fills ble.log, close stops it, delete, share. */
	@Test
	public void bleDebugLog() {
		AppHost.start();
		AppHost.app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstWizard", false).commit();
		Activity main = AppHost.launch(PremierMainActivity.class);
		main.findViewById(R.id.radio_setting).performClick();
		AppHost.run(500);
		Activity log = openLog(main);
		File file = new File(Environment.getExternalStorageDirectory(), "rungps/log/ble.log");
		file.delete();

		log.findViewById(R.id.bt_open).performClick();
		AppHost.back();
		AppHost.run(5000);
		assertTrue(file.length() > 0);
		log = openLog(main);
		assertTrue(text(log, R.id.tv_log).contains("cmd entersilencemode"));

		log.findViewById(R.id.bt_close).performClick();
		AppHost.back();
		long size = file.length();
		AppHost.run(5000);
		assertEquals(size, file.length());

		log = openLog(main);
		log.findViewById(R.id.bt_share).performClick();
		AppHost.pump();
		Intent share = AppHost.outside.get(AppHost.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
		log.findViewById(R.id.bt_delete).performClick();
		assertFalse(file.exists());
	}

	/** The seventh tap on the band picture opens the log screen. */
	private static Activity openLog(Activity main) {
		for (int i = 0; i < 7; i++) {
			assertSame(main, AppHost.top());
			main.findViewById(R.id.iv_device).performClick();
			AppHost.pump();
		}
		assertTrue(AppHost.top() instanceof LogActivity);
		return AppHost.top();
	}

	private static OtaActivity openOta() {
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		OtaActivity ota = AppHost.launch(OtaActivity.class);
		AppHost.run(2000);
		assertEquals("3", rd("cur_ble_state"));
		return ota;
	}

	/** Binds and connects the band as the device screen does. */
	private static void connectBand() {
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		ble(new Intent().putExtra("cmd", "connect").putExtra("address", FakeBand.ADDRESS));
		AppHost.run(2000);
		assertEquals("3", rd("cur_ble_state"));
	}

	private static void ble(Intent i) {
		AppHost.app().startService(i.setClass(AppHost.app(), BluetoothLeService.class));
		AppHost.pump();
	}

	/** The band goes out of range and comes back while the user looks at About (a screen that connects it). */
	private static void reconnect(Activity main) {
		AppHost.band.dropLink();
		AppHost.run(1000);
		AppHost.band.comeBack();
		main.findViewById(R.id.about_layout).performClick();
		AppHost.run(2000);
		AppHost.back();
		AppHost.run(5000);
		assertEquals("3", rd("cur_ble_state"));
	}

	private static String manualUrl() {
		Bundle b = new Bundle();
		b.putString("title_name", str(R.string.user_manual));
		Activity page = AppHost.launch(new Intent(AppHost.app(), HtmlContentActivity.class).putExtras(b));
		return shadowOf((WebView) page.findViewById(R.id.wvContent)).getLastLoadedUrl();
	}

	private static File firmwareFile(String version) {
		return new File(Environment.getExternalStorageDirectory(), "rungps/firmware/" + version + ".zip");
	}

	private static String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	private static String str(int id) {
		return AppHost.app().getString(id);
	}

	private static String fmt(int id, Object... args) {
		return String.format(str(id), args);
	}

	private static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
