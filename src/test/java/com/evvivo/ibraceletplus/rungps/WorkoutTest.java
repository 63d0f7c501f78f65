/*
 * Robolectric tests drive the app's history charts, screenshot sharing, GPS workout screens,
 * workout history and detail through its real activities. Each test starts the host with
 * AppHost.start, seeds rows through IBraceletplusSQLiteHelper, opens the main screen past the
 * wizard on one tab, then clicks views and lets time pass with AppHost.run or AppHost.pump. GPS
 * fixes reach the app through the shadowed LocationManager. Results are read back from the
 * screens, from chart fields by reflection, and from queries on running_history_keyinfo,
 * running_history_detailinfo and the running data store.
 */
package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import band.FakeBand;

/** History charts, screenshot sharing, GPS workouts and their history and detail. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

	/**
	 * Band address without colons, the form passed as the macid of the seeded sport_history and
	 * band workout rows.
	 */
	private static final String MAC = FakeBand.ADDRESS.replace(":", "");
	/**
	 * The one timestamp format for adddate strings and workout start times; bandWorkout also
	 * parses with it.
	 */
	private static final SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The data tab charts the synced days: steps and distance per day, week, month, year; picked dates; sleep. */
	@Test
	public void historyCharts() {
		AppHost.start();
		bindBand();
		// c is only a base time: synced clones it before shifting the day, so the day offsets
		// below never move c, and only the set and add calls here do.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 10);
		c.set(Calendar.SECOND, 0);
		// walking and running steps in the same hour, as the band sends them
		synced(c, 0, 1, 1200);
		c.set(Calendar.MINUTE, 20);
		synced(c, 0, 2, 300);
		// Days -1, -3, -20 and -40 each get one walking record, so the week, month and year totals
		// below differ by which of them fall in range.
		synced(c, -1, 1, 500);
		synced(c, -3, 1, 700);
		synced(c, -20, 1, 600);
		synced(c, -40, 1, 900);
		// last night: 30 min deep and 30 min light sleep
		c.set(Calendar.HOUR_OF_DAY, 2);
		// Six 10-minute sleep records from 02:00, three carrying 5 and three carrying 15 in the
		// steps column.
		for (int m = 0; m < 6; m++) {
			c.set(Calendar.MINUTE, m * 10);
			synced(c, 0, 1024, m < 3 ? 5 : 15);
		}
		// a GPS run this morning: 2000 m, 135 kcal
		c.set(Calendar.HOUR_OF_DAY, 7);
		// Arguments run id, start, type, seconds, metres and so on; the run's 2000 m and 135 kcal
		// are added to today's chart totals.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, "" + c.getTimeInMillis(), YMDHMS.format(c.getTime()), 1, 600, 2000, 0, 135, 0, 1, "", "");
		// and a walk six days ago: 1000 m
		c.add(Calendar.DATE, -6);
		// Six days back from 07:00 today still falls in the current week, so its 1000 m joins the
		// week distance below.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, "" + c.getTimeInMillis(), YMDHMS.format(c.getTime()), 0, 900, 1000, 0, 60, 0, 1, "", "");
		Activity main = main(R.id.radio_chart);

		// Today opens first: 1200 walking plus 300 running steps give 1500, and distance
		// 1500*70/100 + 2000 = 3050.0, built as a float string because the chart keeps a float's
		// text.
		assertEquals(dayTitle(0), text(main, R.id.tv_history_date));
		assertEquals("1500", chart(main, R.id.new_step0));
		assertEquals(String.valueOf(1500 * 70 / 100 + 2000f), chart(main, R.id.new_distance));
		assertEquals(String.valueOf(BleFragmentActivity.calcCalorie(1500) + 135f), chart(main, R.id.new_calorie));
		// The next page is hidden on the latest day, so paging can't pass today.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ivHistoryNextPage).getVisibility());
		// One day back shows only day -1's 500 steps, with no workout distance added.
		click(main, R.id.ivHistoryPrePage);
		assertEquals(dayTitle(-1), text(main, R.id.tv_history_date));
		assertEquals("500", chart(main, R.id.new_step0));
		assertEquals(String.valueOf(500 * 70 / 100 + 0f), chart(main, R.id.new_distance));
		click(main, R.id.ivHistoryNextPage);
		assertEquals("1500", chart(main, R.id.new_step0));

		// sleep: the night before the day shown
		click(main, R.id.ivChangeRecordType);
		assertTrue(text(main, R.id.tv_history_date).contains(" - "));
		// Six sleep records of 10 minutes each add up to 60.
		assertEquals("60", chart(main, R.id.new_total));
		click(main, R.id.ivChangeRecordType);

		// Week: 1500 + 500 + 700 = 2700 steps from days 0, -1 and -3, and 2700*70/100 + 2000 +
		// 1000 = 4890.0 metres.
		click(main, R.id.ll_history_week);
		assertEquals("2700", chart(main, R.id.new_step0));
		assertEquals(String.valueOf(2700 * 70 / 100 + 3000f), chart(main, R.id.new_distance));
		// the week before ends the day before the walk; the one before that holds day -20
		click(main, R.id.ivHistoryPrePage);
		assertEquals("0", chart(main, R.id.new_step0));
		assertEquals("0.0", chart(main, R.id.new_distance));
		click(main, R.id.ivHistoryPrePage);
		assertEquals("600", chart(main, R.id.new_step0));
		// Two pages forward return to the current week, where the next page is hidden again.
		click(main, R.id.ivHistoryNextPage);
		click(main, R.id.ivHistoryNextPage);
		assertEquals("2700", chart(main, R.id.new_step0));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ivHistoryNextPage).getVisibility());
		// Month 3300 adds day -20's 600 to the week; year 4200 adds day -40's 900; the year before
		// holds nothing.
		click(main, R.id.ll_history_month);
		assertEquals("3300", chart(main, R.id.new_step0));
		click(main, R.id.ll_history_year);
		assertEquals("4200", chart(main, R.id.new_step0));
		click(main, R.id.ivHistoryPrePage);
		assertEquals("0", chart(main, R.id.new_step0));
		click(main, R.id.ivHistoryNextPage);
		// Back on the current year, the month tab and one page back show the month holding only
		// day -40's 900 steps.
		click(main, R.id.ll_history_month);
		click(main, R.id.ivHistoryPrePage);
		assertEquals("900", chart(main, R.id.new_step0));

		// a date picked on the calendar shows that day
		click(main, R.id.rl_date);
		Calendar picked = Calendar.getInstance();
		picked.add(Calendar.DATE, -3);
		// The day cell is found by its date in the calendar's view tree; after the pick the
		// calendar hides and the chart shows day -3's 700 steps.
		dayOnCalendar(main, picked.getTime()).performClick();
		AppHost.run(1000);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()), text(main, R.id.date_text));
		assertEquals(dayTitle(-3), text(main, R.id.tv_history_date));
		assertEquals("700", chart(main, R.id.new_step0));
		assertEquals(View.GONE, main.findViewById(R.id.calendarView).getVisibility());
	}

	/** The share button of the main screen and of the data tab send a screenshot to a share chooser. */
	@Test
	public void shareScreenshot() {
		AppHost.start();
		Activity main = main(R.id.radio_main);
		// Both share buttons must write this one file; deleting it before the second share makes
		// the second assertShared prove it was written again.
		File shot = new File(Environment.getExternalStorageDirectory(), "rungps/imgs/share.png");
		click(main, R.id.share_image);
		assertShared(shot, main.getWindow().getDecorView().getWidth());

		shot.delete();
		click(main, R.id.radio_chart);
		// Looked up within ll_main rather than from the activity, whose findViewById returns only
		// the first view with that id.
		main.findViewById(R.id.ll_main).findViewById(R.id.share_image).performClick();
		AppHost.pump();
		assertShared(shot, main.getWindow().getDecorView().getWidth());
	}

	/** The type picked in the dialog goes to the workout as its mode and is recorded as its type. */
	@Test
	public void chooseWorkoutType() {
		AppHost.start();
		Activity main = main(R.id.radio_sport);
		click(main, R.id.ll_running_type);
		// The type dialog is the latest one shown; picking climbing must close it and relabel the
		// sport tab.
		Dialog types = ShadowDialog.getLatestDialog();
		types.findViewById(R.id.ll_type_climbing).performClick();
		AppHost.pump();
		assertFalse(types.isShowing());
		assertEquals(main.getString(R.string.running_type_climbing), text(main, R.id.tv_main_running_type));

		// Starting passes the pick as the mode extra, 3 for climbing, and the keyinfo row already
		// carries that type right after the click.
		click(main, R.id.tvStartRunning);
		assertEquals(3, AppHost.top().getIntent().getIntExtra("mode", -1));
		assertEquals("3", one("select type from running_history_keyinfo"));
	}

	/** In China, so on the Baidu map: start, pause by sliding, continue, complete; totals, track and last position saved. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void baiduWorkout() {
		AppHost.start();
		Activity main = main(R.id.radio_sport);
		click(main, R.id.tvStartRunning);
		Activity run = AppHost.top();
		assertTrue(run instanceof RunningActivity);
		// Each 0.0003-degree step north is about 33 m, so the seven kept fixes span six such legs.
		double lat = 22.54, lng = 114.05, step = 0.0003;
		// Four fixes 5 s apart while running put about 20 s on the clock.
		for (int i = 0; i < 4; i++) {
			fix(lat + i * step, lng, 8);
			AppHost.run(5000);
		}
		backKeyAsksFirst(run);
		// Sliding the bar pauses: continue and complete appear, and a far fix while paused neither
		// moves the clock nor is stored.
		slide(run.findViewById(R.id.slideUnlockView));
		assertEquals(View.VISIBLE, run.findViewById(R.id.rl_continue_complete).getVisibility());
		String paused = text(run, R.id.tv_time);
		fix(lat + 0.01, lng, 8);
		AppHost.run(5000);
		assertEquals(paused, text(run, R.id.tv_time));
		// Continue resumes; three more fixes add 15 s, about 35 s in all, inside the 30 to 40 s
		// bound checked below.
		click(run, R.id.bt_continue);
		// paused and continued within the second: the clock still goes on at one second a second
		slide(run.findViewById(R.id.slideUnlockView));
		click(run, R.id.bt_continue);
		for (int i = 4; i < 7; i++) {
			fix(lat + i * step, lng, 8);
			AppHost.run(5000);
		}
		// The figures shown just before completing must equal the saved row formatted the same
		// way.
		String shown = text(run, R.id.tv_running_distance) + " " + text(run, R.id.tv_time) + " " + text(run, R.id.tv_speed) + " " + text(run, R.id.tv_cal);
		slide(run.findViewById(R.id.slideUnlockView));
		click(run, R.id.bt_complete);

		assertTrue(run.isFinishing());
		// With no type picked the row has type 1; closed is 1, distance is within 1 m of six legs,
		// and there are 7 detail points, one per kept fix.
		Cursor r = row("select type, totaltime, totaldistance, totalcalories, closed from running_history_keyinfo");
		assertEquals(1, r.getInt(0));
		assertEquals(1, r.getInt(4));
		long time = r.getLong(1);
		int metres = r.getInt(2);
		assertEquals(6 * distance(lat, lng, lat + step, lng), metres, 1);
		assertTrue(time > 30 && time < 40);
		// For example about 200 m in 35 s gives time*1000/metres = 175 s/km, shown as 02'55"; kcal
		// is km * 65 * 1.036, and the stored value is that rounded.
		assertEquals(String.format("%.2f %s %s %.2f", metres / 1000.0, SysUtils.getTime(time), pace(time * 1000 / metres), metres / 1000f * 65 * 1.036f), shown);
		assertEquals(Math.round(metres / 1000f * 65 * 1.036f), r.getInt(3));
		assertEquals("7", one("select count(*) from running_history_detailinfo"));
		// The last stored point's latitude is also written to the running data "latitude".
		assertEquals(row("select latitude from running_history_detailinfo order by id desc limit 1").getDouble(0),
				Double.parseDouble(IBraceletplusSQLiteHelper.getRunningData(null, "latitude", "")), 1e-9);
		assertTrue(AppHost.screenText().contains(" 1 "));
		// Back on the main screen the sport tab shows the run's distance in km with two decimals.
		assertEquals(String.format("%.2f", metres / 1000.0), text(main, R.id.tv_distance));
	}

	/** On the Google map, with Baidu fixes: a run; while it is paused in the background, its alarm has the band service restart the fixes. */
	@Test
	public void googleWorkout() {
		AppHost.start();
		Activity main = main(R.id.radio_sport);
		click(main, R.id.tvStartRunning);
		Activity run = AppHost.top();
		// Without the zh-rCN qualifier the Google map screen opens.
		assertTrue(run instanceof RunningGMapActivity);
		double lat = 48.8566, lng = 2.3522, step = 0.0003;
		for (int i = 0; i < 5; i++) {
			fix(lat + i * step, lng, 8);
			AppHost.run(5000);
		}
		backKeyAsksFirst(run);
		LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		slide(run.findViewById(R.id.slideUnlockView));
		// The paused time is kept to compare after the trip to the background; pausing must also
		// drop every location listener.
		String paused = text(run, R.id.tv_time);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Opening the record tab puts the run in the background; its next alarm targets
		// BluetoothLeService with cmd requestLocationUpdate, and firing it registers a listener
		// again.
		click(run, R.id.radio_record);
		assertTrue(AppHost.top() instanceof RunningHistoryActivity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent poll = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BluetoothLeService.class.getName(), poll.getComponent().getClassName());
		assertEquals("requestLocationUpdate", poll.getStringExtra("cmd"));
		alarms.fireAlarm(alarm);
		AppHost.pump();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Coming back while still paused leaves the clock where it stopped.
		AppHost.back();
		AppHost.run(2000);
		assertEquals(paused, text(run, R.id.tv_time));

		// Continue, a quick pause and continue again, then one more fix: six points and five legs
		// in all.
		click(run, R.id.bt_continue);
		slide(run.findViewById(R.id.slideUnlockView));
		click(run, R.id.bt_continue);
		fix(lat + 5 * step, lng, 8);
		AppHost.run(5000);
		slide(run.findViewById(R.id.slideUnlockView));
		click(run, R.id.bt_complete);
		Cursor r = row("select totaldistance, closed, totaltime from running_history_keyinfo");
		assertEquals(5 * distance(lat, lng, lat + step, lng), r.getInt(0), 1);
		assertEquals(1, r.getInt(1));
		assertTrue(r.getLong(2) < 40);	// one clock after the pause and Continue at once
		assertEquals("6", one("select count(*) from running_history_detailinfo"));
		// The final position is stored as Double.toString of the last fix, so the compared string
		// is that of lat + 5*step.
		assertEquals(String.valueOf(lat + 5 * step), IBraceletplusSQLiteHelper.getRunningData(null, "latitude", ""));
		assertEquals(String.valueOf(lng), IBraceletplusSQLiteHelper.getRunningData(null, "longitude", ""));
	}

	/** The history list groups the workouts by month with the month's distance; a row opens its detail. */
	@Test
	public void workoutHistory() {
		AppHost.start();
		// Three phone runs over two months; the list shows them newest first under Mar and Feb
		// 2025, with total 15.00 km = 6 + 5 + 4.
		phoneRun("2025-03-25 07:30:00", 2, 1500, 6000);
		phoneRun("2025-03-10 18:00:00", 1, 1800, 5000);
		phoneRun("2025-02-14 08:00:00", 0, 3000, 4000);
		Activity main = main(R.id.radio_sport);
		click(main, R.id.ll_history_record);
		Activity list = AppHost.top();
		// Row paces are seconds per km: 1500 s over 6 km = 250 s = 04'10", 1800 over 5 = 06'00",
		// 3000 over 4 = 12'30".
		assertEquals("History | Total distance | 15.00 | km | Mar 2025 | 25th 07:30 | 11.00 km | 00:25:00 | 04'10\" | km/h | 404.04 | kcal"
				+ " | 10th 18:00 | 5.00 km | 00:30:00 | 06'00\" | km/h | 336.70 | kcal"
				+ " | Feb 2025 | 14th 08:00 | 4.00 km | 00:50:00 | 12'30\" | km/h | 269.36 | kcal |", AppHost.screenText().substring(AppHost.screenText().indexOf("History")));
		ListView rows = (ListView) list.findViewById(R.id.lv_historty_data);
		// Position 1 must open the run of 10 March, as the detail's record time shows.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		AppHost.run(500);
		Activity detail = AppHost.top();
		assertTrue(detail instanceof RunningGMapDetailActivity);
		assertEquals("2025-03-10 18:00:00", text(detail, R.id.tv_record_time));
		assertEquals("5.00 00:30:00 06'00\"", text(detail, R.id.tv_running_distance) + " " + text(detail, R.id.tv_time) + " " + text(detail, R.id.tv_speed));
	}

	/** The latest workout's detail (a band GPS workout): detail, heart-rate zones and pace splits tabs; map snapshot shared. */
	@Test
	public void workoutDetailAndShare() {
		AppHost.start();
		bindBand();
		// Fifteen minutes at 0.00185 degrees north, then fifteen at 0.0023; heart is 100 for
		// points 0 to 10, 125 for 11 to 20 and 145 for 21 to 30, one entry per point, so 31.
		double[] track = new double[30];
		for (int i = 0; i < 30; i++) {
			track[i] = i < 15 ? 0.00185 : 0.0023;
		}
		int[] heart = new int[31];
		for (int i = 0; i <= 30; i++) {
			heart[i] = i <= 10 ? 100 : i <= 20 ? 125 : 145;
		}
		// The seeded pace is 1800*1000/6900 = 260 s/km, which the detail shows as 04'20".
		bandWorkout("2025-03-01 07:00:00", 1800, 6900, 7500, track, heart);
		Activity main = main(R.id.radio_sport);
		click(main, R.id.history_1_ll);
		AppHost.run(1000);
		Activity detail = AppHost.top();
		assertTrue(detail instanceof RunningGMapDetailActivity);

		click(detail, R.id.detail_ll);
		assertEquals("6.90 00:30:00 04'20\"/km 13.800km/h 464.65kcal 122bpm 92 cm 7500",
				text(detail, R.id.detail_distance_tx) + " " + text(detail, R.id.history_time_tv) + " " + text(detail, R.id.history_pace_tv) + " "
						+ text(detail, R.id.history_speed_tv) + " " + text(detail, R.id.history_cal_tv) + " " + text(detail, R.id.history_heart_tv) + " "
						+ text(detail, R.id.history_stepstride_tv) + " " + text(detail, R.id.history_step_tv));
		click(detail, R.id.chart_ll);
		String min = detail.getString(R.string.min);
		// Minutes per zone with the unit text stripped: 10 in each of three middle zones, one for
		// each block of ten heart readings.
		assertEquals("0 10 10 10 0", (text(detail, R.id.warm_up_tv) + " " + text(detail, R.id.fat_burning_tv) + " " + text(detail, R.id.aerobic_tv)
				+ " " + text(detail, R.id.anaerobic_tv) + " " + text(detail, R.id.limit_tv)).replace(min, ""));
		click(detail, R.id.speed_ll);
		assertEquals("04'20\" 04'00\"", text(detail, R.id.avgpace_tv) + " " + text(detail, R.id.fastpace_tv));
		assertEquals(7, ((ListView) detail.findViewById(R.id.listView_pace)).getAdapter().getCount());

		click(detail, R.id.radio_share);
		// Width 0 asks only for a decodable image.
		assertShared(new File(Environment.getExternalStorageDirectory(), "rungps/imgs/share.png"), 0);
	}

	/** Map choice: a stored addr "1" (like the country CN, see baiduWorkout) shows the workout on the Baidu detail screen. */
	@Test
	public void baiduDetailWhenAddrIsOne() {
		AppHost.start();
		phoneRun("2025-03-10 18:00:00", 1, 1800, 5000);
		Activity main = main(R.id.radio_sport);
		// addr is written after the main screen opened and before the history row is clicked.
		IBraceletplusSQLiteHelper.addRunningData(null, "addr", "1");
		click(main, R.id.history_1_ll);
		assertTrue(AppHost.top() instanceof RunningDetailActivity);
	}

	/** Fixes: a weak first fix only places the start mark; a jump faster than 50 m/s and a move under 5 m are left out. */
	@Test
	public void gpsFixFilters() {
		AppHost.start();
		Activity main = main(R.id.radio_sport);
		click(main, R.id.tvStartRunning);
		Activity run = AppHost.top();
		double lat = 48.8566, lng = 2.3522;
		// Accuracy 40 counts as weak: the signal label says so and no point is stored.
		fix(lat, lng, 40);
		AppHost.run(5000);
		assertEquals(run.getString(R.string.running_gps_signal_weak), text(run, R.id.tvGpsSignal));
		assertEquals("0", one("select count(*) from running_history_detailinfo"));
		// The first good fix is stored as the start point.
		fix(lat, lng, 8);
		AppHost.run(5000);
		String start = text(run, R.id.tv_running_distance);
		// 0.1 degrees is about 11 km in 5 s, far over 50 m/s; 0.00003 degrees is about 3.3 m,
		// under 5 m; neither is stored nor adds distance.
		fix(lat + 0.1, lng, 8);
		AppHost.run(5000);
		fix(lat + 0.00003, lng, 8);
		AppHost.run(5000);
		assertEquals("1", one("select count(*) from running_history_detailinfo"));
		assertEquals(start, text(run, R.id.tv_running_distance));
		// About 33 m from the start is kept; the screen truncates to whole metres before dividing,
		// so the expected text is (int) metres / 1000 with two decimals, "0.03".
		fix(lat + 0.0003, lng, 8);
		AppHost.run(5000);
		assertEquals("2", one("select count(*) from running_history_detailinfo"));
		assertEquals(String.format("%.2f", (int) distance(lat, lng, lat + 0.0003, lng) / 1000.0), text(run, R.id.tv_running_distance));
	}

	/** A workout of 100 m or less is not kept: completing offers to continue or to end it, and ending deletes it. */
	@Test
	public void shortWorkoutIsDiscarded() {
		AppHost.start();
		Activity main = main(R.id.radio_sport);
		click(main, R.id.tvStartRunning);
		Activity run = AppHost.top();
		fix(48.8566, 2.3522, 8);
		AppHost.run(5000);
		// 0.0009 degrees north is about 100 m, not over the limit.
		fix(48.8575, 2.3522, 8);
		AppHost.run(5000);
		slide(run.findViewById(R.id.slideUnlockView));
		click(run, R.id.bt_complete);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.getString(R.string.running_activity_tip), shadowOf(tip).getMessage().toString());
		// The negative button keeps the run open with its slide bar and its row; the positive one
		// below finishes it and deletes the row.
		tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
		assertFalse(run.isFinishing());
		assertEquals(View.VISIBLE, run.findViewById(R.id.slideUnlockView).getVisibility());
		assertEquals("1", one("select count(*) from running_history_keyinfo"));

		slide(run.findViewById(R.id.slideUnlockView));
		click(run, R.id.bt_complete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(run.isFinishing());
		assertEquals("0", one("select count(*) from running_history_keyinfo"));
		assertTrue(AppHost.screenText().contains(" 0 "));
	}

	/** Miles: the history month total and the pace splits of the detail go by the mile. */
	@Test
	public void mileSplits() {
		AppHost.start();
		bindBand();
		// DistanceUnit 1 switches to miles before any screen opens.
		IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", "1");
		double[] track = new double[30];
		java.util.Arrays.fill(track, 0.00185);
		bandWorkout("2025-03-01 07:00:00", 1800, 6000, 7500, track, new int[31]);
		Activity main = main(R.id.radio_sport);
		click(main, R.id.ll_history_record);
		// 6000 m * 0.6213712 / 1000 is about 3.73 in the month total.
		assertTrue(AppHost.screenText().contains(String.format("%.2f %s", 6000 * 0.6213712 / 1000, main.getString(R.string.distance_unit_mile))));
		ListView rows = (ListView) AppHost.top().findViewById(R.id.lv_historty_data);
		// The only workout sits at position 0.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AppHost.run(1000);
		Activity detail = AppHost.top();
		click(detail, R.id.speed_ll);
		assertEquals(detail.getString(R.string.running_distance_mi), text(detail, R.id.unit_text));
		// 8 legs of 206 m pass a mile: three whole miles of 8 minutes and the rest
		assertEquals(4, ((ListView) detail.findViewById(R.id.listView_pace)).getAdapter().getCount());
		assertEquals("08'00\"", text(detail, R.id.fastpace_tv));
	}

	// ---- helpers ----

	/** The main screen (past the first-run wizard) on the given tab. */
	private static Activity main(int tab) {
		// Committed before launch so the first-run wizard does not open instead.
		AppHost.app().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstWizard", false).commit();
		Activity main = AppHost.launch(PremierMainActivity.class);
		click(main, tab);
		return main;
	}

	/** The band as bound by the device screen. */
	private static void bindBand() {
		// Only the device_info row is written; unlike a real bind, no connection is made.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, FakeBand.NAME, FakeBand.ADDRESS, "xMan");
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.pump();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The total a chart shows at its top right. */
	private static String chart(Activity main, int id) {
		// Reads the private lastDataValue of the chart view's first child by reflection, so
		// renaming that field fails here.
		return ReflectionHelpers.getField(((ViewGroup) main.findViewById(id)).getChildAt(0), "lastDataValue");
	}

	private static String dayTitle(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		String[] d = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()).split("-");
		// Builds the expected title from the app's day format with day, month name resource and
		// year of the shifted date.
		return AppHost.app().getString(R.string.chart_nav_day_format, d[2], AppHost.app().getString(SysUtils.getMonthDes(c.get(Calendar.MONTH))), d[0]);
	}

	private static View dayOnCalendar(Activity main, Date date) {
		View found = find(main.findViewById(R.id.calendarView), CalendarDay.from(date));
		assertNotNull(found);
		return found;
	}

	private static View find(View v, CalendarDay day) {
		// Returns the first visible CheckedTextView, in depth-first child order, whose getDate
		// equals day; hidden cells are skipped.
		if (v instanceof CheckedTextView && v.getVisibility() == View.VISIBLE && day.equals(ReflectionHelpers.callInstanceMethod(v, "getDate"))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), day);
				if (f != null) {
					return f;
				}
			}
		}
		// No matching cell anywhere below v.
		return null;
	}

	/** One band record as BluetoothLeService stores it: 1 walking, 2 running steps, 1024 sleep movement. */
	private static void synced(Calendar c, int days, int type, int steps) {
		// Works on a clone so the caller's calendar keeps its time.
		Calendar d = (Calendar) c.clone();
		d.add(Calendar.DATE, days);
		// Distance and calories come from the app's own calcDistance and calcCalorie; the seconds
		// timestamp and the adddate string give the same moment.
		IBraceletplusSQLiteHelper.addSportHistoryData(null, "", MAC, steps, BleFragmentActivity.calcDistance(steps), BleFragmentActivity.calcCalorie(steps), 0,
				"+0000", d.getTimeInMillis() / 1000, type, YMDHMS.format(d.getTime()));
	}

	/** A finished workout recorded on the phone. */
	private static void phoneRun(String start, int type, long seconds, int metres) {
		// The id is the start with non-digits removed, e.g. "2025-03-10 18:00:00" gives
		// "20250310180000".
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, start.replaceAll("\\D", ""), start, type, seconds, metres, 0, 0, 0, 1, "", "");
	}

	/** A GPS workout synced from the band (type 4), as BluetoothLeService stores it: one point a minute going north. */
	private static void bandWorkout(String start, int seconds, int metres, int steps, double[] north, int[] heart) {
		long t;
		try {
			t = YMDHMS.parse(start).getTime();
		} catch (java.text.ParseException e) {
			// A bad start string stops the test as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
		String id = String.valueOf(t);
		// The pace field is seconds*1000/metres in integer arithmetic.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, id, start, 4, seconds, metres, steps, 0, seconds * 1000 / metres, 1, MAC, "");
		double lat = 22.54;
		// Inserts north.length + 1 points a minute apart, so heart needs at least that many
		// entries; the last point adds no further step north.
		for (int i = 0; i <= north.length; i++) {
			IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(null, id, lat, 114.05, 0, 0, 61, 0, heart[i], 0, "", MAC, t + i * 60000L);
			lat += i < north.length ? north[i] : 0;
		}
	}

	/** A GPS fix reaching Android's location service now. */
	private static void fix(double lat, double lng, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		// The fix carries the current wall clock and elapsed clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the registered listeners; pump then runs what they
		// posted.
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.pump();
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		float[] d = new float[1];
		// distanceBetween writes the metres into the array's first element.
		Location.distanceBetween(lat1, lng1, lat2, lng2, d);
		return d[0];
	}

	/** Back during a run asks before leaving; cancelled, the run goes on. */
	private static void backKeyAsksFirst(Activity run) {
		run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Down and up are both sent, a full key press.
		run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.pump();
		assertFalse(run.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.getString(R.string.exit_running_prompt), shadowOf(ask).getMessage().toString());
		// Negative cancels leaving, so the run must go on.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
	}

	/** The slide-to-unlock bar dragged to its end. */
	private static void slide(View bar) {
		long t = SystemClock.uptimeMillis();
		// Drags along the vertical middle from x = 5 to the bar's full width.
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
		AppHost.pump();
	}

	private static String pace(long secondsPerKm) {
		// For example 260 gives 04'20".
		return String.format("%02d'%02d\"", secondsPerKm / 60, secondsPerKm % 60);
	}

	private static Cursor row(String sql) {
		Cursor c = IBraceletplusSQLiteHelper.db.rawQuery(sql, null);
		// Fails the test if the query returns no rows; the cursor is left on the first row.
		assertTrue(c.moveToNext());
		return c;
	}

	private static String one(String sql) {
		return row(sql).getString(0);
	}

	/** The last outside intent is a chooser sending the PNG just written, at least as wide as given. */
	private static void assertShared(File shot, int width) {
		// Only the newest outside intent is checked.
		Intent chooser = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(shot.exists());
		// Math.max(width, 1) makes width 0 still require an image at least 1 pixel wide.
		assertTrue(BitmapFactory.decodeFile(shot.getPath()).getWidth() >= Math.max(width, 1));
	}
}
