/*
 * Exercises each band settings screen end to end under Robolectric: a test links the band through
 * connect(), opens a screen, and taps views or dialog buttons. It then checks what the app stored
 * with rd() and which frame reached FakeBand with sent(). AppHost.run(ms) advances the clock so
 * service round trips and timeouts can finish, and AppHost.pump() runs only the work already
 * posted. Each test begins from AppHost.start(), so the stored running data and the band's
 * recorded frames are shared only within one test.
 */
package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TimePicker;

import com.evvivo.ibraceletplus.rungps.theme.premier.AaronLiModeActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.AddExerciseActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.DrinkWaterActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.HeartTestMode;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierGoalActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierSettingUserInfoActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SetPersonalInfoActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SettingAlarmsEditInfoActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SettingAlarmsInfoActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SettingDeviceParameterActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SitLongAlarmActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.SleepPreferenceActivity;
import com.evvivo.ibraceletplus.rungps.utils.AlarmInfoItem;
import com.wangjie.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import band.FakeBand;

/** The band settings screens, from the settings rows to the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandSettingsTest {

	/**
	 * The band address without colons, the form used as the device key in stored names such as
	 * "device_fw_" + MAC and in the alarm table lookups.
	 */
	private static final String MAC = FakeBand.ADDRESS.replaceAll(":", "");

	/** The band bound as the device screen binds it, and linked (state 3) through the service. */
	private static void connect() {
		AppHost.start();
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
		// Opening the device settings screen with a stored device is what starts the connection;
		// no test links the band any other way.
		AppHost.launch(SettingDeviceParameterActivity.class);
		// Two seconds of simulated time let the service reach state "3" before the assertion reads
		// it.
		AppHost.run(2000);
		assertEquals("3", rd("cur_ble_state"));
		// Leaves the device screen so callers can launch their own screens from a clean back
		// stack.
		AppHost.back();
	}

	/** The device settings screen, then the row tapped and what it opened. */
	private static Activity row(int id) {
		// A new device screen is launched on each call, so the returned activity is whatever that
		// tap opened, or the settings screen itself when a guard dialog blocks the tap.
		AppHost.launch(SettingDeviceParameterActivity.class);
		click(id);
		return AppHost.top();
	}

	private static void click(int id) {
		AppHost.top().findViewById(id).performClick();
		AppHost.pump();
	}

	private static String rd(String key) {
		// A key that was never written comes back null, which the exercise tests use to mean "not
		// stored".
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	private static byte[] sent(int op) {
		// Looks up the payload FakeBand recorded for an opcode; a later frame with the same opcode
		// replaces it, which is why the alarm toggle can read slot 1 again after clearing nothing.
		return AppHost.band.settings.get(op);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog. */
	private static void press(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		// Pumping lets the button's click handler and anything it posts run before the caller
		// asserts.
		AppHost.pump();
	}

	private static String dialogText() {
		return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static String str(int id) {
		return AppHost.app().getString(id);
	}

	@Test
	public void stepGoalGoesToBand() {
		connect();
		Activity goal = AppHost.launch(PremierGoalActivity.class);
		assertEquals(str(R.string.state_connected_completed), ((android.widget.TextView) goal.findViewById(R.id.tvConnectState)).getText().toString());
		click(R.id.llStep);
		((WheelView) dialog().findViewById(R.id.wheel_view_wv)).setSeletion(13);
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.run(500);
		assertEquals("15000", rd("goal_step"));
		byte[] p = sent(0xE4);
		// The goal is read back as a 24-bit little-endian number: 15000 is 0x003A98, so p[6]=0x98,
		// p[7]=0x3A and p[8]=0.
		assertEquals(15000, (p[6] & 0xFF) | (p[7] & 0xFF) << 8 | (p[8] & 0xFF) << 16);
	}

	@Test
	public void featureSwitches() {
		connect();
		AppHost.launch(SettingDeviceParameterActivity.class);
		click(R.id.anti_lost_switch);
		click(R.id.turnthewrist_switch);
		click(R.id.control_camera_switch);
		click(R.id.control_heart_test);
		AppHost.run(500);
		assertEquals("true", rd("Enable_Anti_Lost"));
		// Each tap flips its switch, so these values show the state after one flip: anti-lost and
		// auto heart rate became true while the camera control became false.
		assertEquals("false", rd("Enable_Remote_Control_Camera"));
		assertEquals("true", rd("Auto_Heartrate"));
		assertEquals(1, sent(0xE7)[0]);
		assertEquals(1, sent(0xE7)[1]);
		// The auto heart rate switch also sends its own 0xFF frame, checked here byte for byte.
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, sent(0xFF));
	}

	@Test
	public void alarmAddedSyncedAndToggled() {
		connect();
		row(R.id.alarm_set_layout);
		click(R.id.add_arlarm_layout);
		Activity edit = AppHost.top();
		assertTrue(edit instanceof SettingAlarmsEditInfoActivity);
		TimePicker picker = (TimePicker) edit.findViewById(R.id.alarm_time_picker);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(30);
		click(R.id.saturday);
		click(R.id.save_layout);
		AppHost.run(500);
		assertTrue(AppHost.top() instanceof SettingAlarmsInfoActivity);
		assertEquals("true", rd("Alarms1"));
		// slot 1, on, 06:30, Monday to Saturday, no smart alarm
		assertArrayEquals(new byte[] { 1, 1, 6, 30, 0x3F, 0 }, sent(0x501));

		// Clearing the recorded frames proves the sync tap sends the alarm again rather than the
		// earlier save's frame still being read.
		AppHost.band.settings.clear();
		click(R.id.llSync);
		AppHost.run(500);
		// Sync passes through the result screen, which shows the success text before the test goes
		// back.
		assertTrue(AppHost.top() instanceof SetPersonalInfoActivity);
		assertTrue(AppHost.screenText().contains(str(R.string.app_set_Alarm_info_suceess)));
		assertArrayEquals(new byte[] { 1, 1, 6, 30, 0x3F, 0 }, sent(0x501));
		assertTrue(sent(0xE7) != null);
		AppHost.back();

		click(R.id.switch_button1);
		AppHost.run(500);
		assertEquals("false", rd("Enable_Alarm_1_Clock"));
		// Byte 1 is the on flag of slot 1, so turning the switch off resends the alarm with 0
		// there.
		assertEquals(0, sent(0x501)[1]);
	}

	@Test
	public void sedentaryReminder() {
		connect();
		row(R.id.alarm_sit_long_layout);
		assertTrue(AppHost.top() instanceof SitLongAlarmActivity);
		click(R.id.idle_state_WiperSwitch);
		click(R.id.sunday);
		click(R.id.llSync);
		AppHost.run(500);
		assertTrue(AppHost.screenText().contains(str(R.string.app_set_ilde_info_suceess)));
		assertEquals("true", rd("Enable_Alarm_Idle"));
		// on, every 30 min, 09:00 to 18:00, Monday to Friday and Sunday
		assertArrayEquals(new byte[] { 1, 30, 9, 0, 18, 0, 0x5F }, sent(0xE6));
	}

	@Test
	public void doNotDisturb() {
		connect();
		Activity a = row(R.id.aaronli_mode_layout);
		assertTrue(a instanceof AaronLiModeActivity);
		click(R.id.AaronLi_mode_switch);
		click(R.id.save_layout);
		AppHost.run(500);
		assertEquals(str(R.string.action_save_aaronli_success), dialogText());
		assertEquals("true", rd("AaronLiModeActivity_switch"));
		byte[] p = sent(0xE7);
		// Bytes 3 to 7 of the 0xE7 frame carry do-not-disturb: on, from 22:00 to 07:00.
		assertArrayEquals(new byte[] { 1, 22, 0, 7, 0 }, new byte[] { p[3], p[4], p[5], p[6], p[7] });
	}

	@Test
	public void heartTestMode() {
		connect();
		Activity a = row(R.id.heart_test_layout);
		assertTrue(a instanceof HeartTestMode);
		click(R.id.heart_test_manual_layout);
		AppHost.run(500);
		assertEquals("1", rd("HEART_TEST_MODE"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.heart_test_manual).getVisibility());
		// Byte 2 of the 0xE7 frame is the heart test mode, 1 after choosing manual.
		assertEquals(1, sent(0xE7)[2]);
	}

	/** Unchecks the bike, checks fitness, submits: the band takes the frame only with a right XOR check. */
	@Test
	public void exerciseTypes() {
		connect();
		Activity a = row(R.id.add_exercise_layout);
		assertTrue(a instanceof AddExerciseActivity);
		// Position 0 is the bike, checked at first, so this tap unchecks it; position 5 is
		// fitness.
		tapExercise(0);
		tapExercise(5);
		click(R.id.llsubmit);
		AppHost.run(500);
		// 1..9, then in the four tail slots mountaineering, football, basketball and fitness in grid order
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0, 66, 70, 73, 71 }, sent(0xE2));
		// Only the types the user changed are stored; football was never tapped, so its key stays
		// absent.
		assertEquals("false", rd("add_exercise_riging"));
		assertEquals("true", rd("add_exercise_fitness"));
		assertNull(rd("add_exercise_football"));
	}

	private static void tapExercise(int position) {
		GridView gv = (GridView) AppHost.top().findViewById(R.id.gv);
		// performItemClick needs a real item view, so one is built from the adapter for that
		// position.
		gv.performItemClick(gv.getAdapter().getView(position, null, gv), position, position);
		AppHost.pump();
	}

	@Test
	public void drinkWaterReminder() {
		connect();
		assertTrue(row(R.id.drink_water_layout) instanceof DrinkWaterActivity);
		click(R.id.drink_water_switch);
		click(R.id.drink_interval_layout);
		((WheelView) dialog().findViewById(R.id.wheel_view_wv)).setSeletion(3);
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.run(500);
		AlarmInfoItem item = IBraceletplusSQLiteHelper.getAlarmInfo(null, AlarmInfoItem.TYPE_DRINK, MAC, "", "").getItem(1);
		assertEquals(1, item.enable);
		// Wheel position 3 turns into a two-hour interval in the stored drink alarm.
		assertEquals(2, item.repeatHour);
		// on, from 09:00, every 2 h 0 min
		byte[] p = sent(0xE7);
		assertArrayEquals(new byte[] { 1, 9, 0, 2, 0 }, new byte[] { p[9], p[10], p[11], p[12], p[13] });
		AppHost.back();
		click(R.id.drink_water_layout);
		// Reopening the screen shows the same two-hour interval as 120 minutes.
		assertTrue(AppHost.screenText().contains("120"));
	}

	@Test
	public void autoSleep() {
		connect();
		assertTrue(row(R.id.auto_sleep_layout) instanceof SleepPreferenceActivity);
		click(R.id.sleep_mode_switch);
		click(R.id.sleep_start_layout);
		TimePicker picker = (TimePicker) dialog().findViewById(R.id.timePicker);
		picker.setCurrentHour(23);
		picker.setCurrentMinute(30);
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.run(500);
		AlarmInfoItem item = IBraceletplusSQLiteHelper.getAlarmInfo(null, AlarmInfoItem.TYPE_SLEEP, MAC, "", "").getItem(1);
		assertEquals(23, item.starthour);
		// on, 23:30 to 07:00
		byte[] p = sent(0xE7);
		// Bytes 14 to 18 of the 0xE7 frame hold auto sleep: on, start 23:30, end 07:00.
		assertArrayEquals(new byte[] { 1, 23, 30, 7, 0 }, new byte[] { p[14], p[15], p[16], p[17], p[18] });
		AppHost.back();
		click(R.id.auto_sleep_layout);
		// The picker's 23:30 is shown in 12-hour form as 11:30 PM; the screen text is the
		// assertion message to help when it fails.
		assertTrue(AppHost.screenText(), AppHost.screenText().contains("11:30 PM"));
	}

	@Test
	public void restoreFactorySettings() {
		connect();
		row(R.id.restore_text);
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.run(500);
		// the band forgets everything it was told, the restore included
		assertTrue(AppHost.band.settings.isEmpty());
	}

	@Test
	public void clearBandData() {
		connect();
		row(R.id.clear_alldata_text);
		press(AlertDialog.BUTTON_POSITIVE);
		// The progress dialog stays up while the clear is in flight, and 11 seconds is long enough
		// for it to end either way.
		assertTrue(dialog().isShowing());
		AppHost.run(11000);
		assertTrue(AppHost.band.records.isEmpty());
		assertFalse(dialog().isShowing());
		// Ending without the timeout toast shows the clear finished because the band answered.
		assertFalse(str(R.string.main_action_clear_all_data_timeout_tips).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void profileToBand() {
		connect();
		// A height written straight to storage must appear in byte 1 of the 0xE4 frame once
		// synced, as 182.
		IBraceletplusSQLiteHelper.addRunningData(null, "Height", "182");
		AppHost.launch(PremierSettingUserInfoActivity.class);
		click(R.id.ll_sync);
		AppHost.run(500);
		assertTrue(AppHost.top() instanceof SetPersonalInfoActivity);
		assertTrue(AppHost.screenText().contains(str(R.string.app_set_personal_info_suceess)));
		assertEquals(182, sent(0xE4)[1] & 0xFF);
		assertTrue(sent(0xE7) != null);
	}

	/** Without a linked band the gated rows show the guard dialog and open nothing; auto sleep is not gated. */
	@Test
	public void rowsNeedLinkedBand() {
		AppHost.start();
		// No connect() here, so the alarm row is guarded and the settings screen stays on top.
		Activity settings = row(R.id.alarm_set_layout);
		assertTrue(settings instanceof SettingDeviceParameterActivity);
		assertEquals(str(R.string.app_device_error_not_available), dialogText());
		click(R.id.auto_sleep_layout);
		assertTrue(AppHost.top() instanceof SleepPreferenceActivity);
	}

	/** A band that takes frames but answers none: each screen ends on its error once the service gives up. */
	@Test
	public void hungBandGivesErrors() {
		connect();
		// With hung set the band still takes frames but never replies, so every request here ends
		// on the service's timeout.
		AppHost.band.hung = true;
		row(R.id.clear_alldata_text);
		press(AlertDialog.BUTTON_POSITIVE);
		// Six seconds is past the point where the service gives up on the clear request.
		AppHost.run(6000);
		assertEquals(str(R.string.main_action_clear_all_data_error_tips), ShadowToast.getTextOfLatestToast());

		click(R.id.aaronli_mode_layout);
		click(R.id.save_layout);
		AppHost.run(6000);
		assertEquals(str(R.string.action_save_aaronli_error), dialogText());
	}

	/** The exercise row shows only for models that have it; a fifth type is refused; nothing is stored without the band's ack. */
	@Test
	public void exerciseRules() {
		connect();
		IBraceletplusSQLiteHelper.addRunningData(null, "device_fw_" + MAC, "WDB_W6S_V018");
		AppHost.launch(SettingDeviceParameterActivity.class);
		// This firmware's model has no exercise row, so it is hidden; the fake firmware is then
		// restored so the row shows again.
		assertEquals(View.GONE, AppHost.top().findViewById(R.id.add_exercise_layout).getVisibility());
		IBraceletplusSQLiteHelper.addRunningData(null, "device_fw_" + MAC, FakeBand.FIRMWARE);

		row(R.id.add_exercise_layout);
		tapExercise(5);
		// Four types are already chosen, so tapping fitness as a fifth is refused with the limit
		// toast.
		assertEquals(str(R.string.exercise_max_4), ShadowToast.getTextOfLatestToast());
		AppHost.band.hung = true;
		tapExercise(0);
		click(R.id.llsubmit);
		AppHost.run(6000);
		// The band never acknowledges the submit, so the bike's unchecked state is not written and
		// the key stays null.
		assertNull(rd("add_exercise_riging"));
	}
}
