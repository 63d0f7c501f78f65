/*
 * Stores a paired device's step, sleep, health, alarm, notice, device and run-track data in one
 * SQLite database, building the schema in onCreate and migrating older files to version 14 in
 * onUpgrade. The constructor opens the static db connection, and the static data methods go
 * through that field rather than their helper argument, so a helper must be constructed before any
 * of them runs, and close() cuts them all off. Most writes are a read followed by an update or an
 * insert, keyed by uid, macid and an adddate string whose length sets the period: minute, hour,
 * day or month prefixes of "yyyy-MM-dd HH:mm:ss". Step samples enter through addSportHistoryData,
 * which writes the minute row and, on its first write for that minute, adds into the hourly, daily
 * and monthly statistic tables; sleep records take a matching path through addSleeptHistoryData.
 * Readers select by text ranges on adddate with an inclusive BETWEEN and pack the rows into the
 * item containers from the utils package.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvivo.ibraceletplus.rungps.utils.AlarmInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.AlarmInfos;
import com.evvivo.ibraceletplus.rungps.utils.DownloadInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.GpsHeartItem;
import com.evvivo.ibraceletplus.rungps.utils.HealthDataHistoryInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.HealthDataHistoryInfos;
import com.evvivo.ibraceletplus.rungps.utils.HealthHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.NoticeItem;
import com.evvivo.ibraceletplus.rungps.utils.NoticeItems;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoList;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.rungps.utils.SleepHistory;
import com.evvivo.ibraceletplus.rungps.utils.SleepHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SleepItemEx;
import com.evvivo.ibraceletplus.rungps.utils.SleepItemExs;
import com.evvivo.ibraceletplus.rungps.utils.SportHistory;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryInfos;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.utils.UploadHealthData;
import com.evvivo.ibraceletplus.rungps.utils.UploadSport;
import com.evvivo.ibraceletplus.rungps.utils.UserProfile;
import com.evvivo.ibraceletplus.rungps.widget.DatePeriod;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {
	private final static String TAG = "IBraceletplusSQLiteHelper"; // 输出LOG用
	private final static String TAG_CONTENT = "db "; // 输出LOG内容用
	
	/**
	 * Shared by every instance and by all the static methods below; the constructor opens it only
	 * when it is null or closed, so later instances reuse the first open connection.
	 */
	static SQLiteDatabase db = null; 
	
	/**
	 * Every static data method below reads the static db rather than the helper it is handed, so
	 * at least one instance must be built before any of them is called; passing a helper does not
	 * by itself open anything.
	 */
	public IBraceletplusSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		
    	if (db == null || !db.isOpen()) {
    		// getWritableDatabase is what makes SQLiteOpenHelper run onCreate on a new file or
    		// onUpgrade when the stored version is lower, so building the first helper is the
    		// moment schema setup and migration happen, on the calling thread.
    		db = getWritableDatabase();          	
    	}				
	}

	/**
	 * 取得SQLiteDatabase类的实例化对象
	 * @return SQLiteDatabase类的实例化对象
	 */
	public static SQLiteDatabase getInstance() {
		// Null until the first constructor call has run; after close() it still returns the same
		// object, now closed, because close() does not reset the field.
		return db;
	}
    

	/**
	 * Runs only for a database file with no schema yet; each statement uses "if not exists", so a
	 * table that is already there is left as it is. Later columns are declared inline here, so a
	 * fresh install never goes through onUpgrade's ALTER statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {    	
		//ログイン情報
    	db.execSQL("create table if not exists user_profiles(id integer primary key AUTOINCREMENT,username varchar,nickname varchar,gender integer,weight integer,height integer,birthday DATETIME DEFAULT CURRENT_TIMESTAMP)");
    	//目標情報
    	db.execSQL("create table if not exists sport_purpose(id integer primary key,step integer,distance integer,calorie integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
    	// updatePurposeData and getPurpose treat this table as one row per day, matched on an
    	// adddate of the form "yyyy-MM-dd".
    	db.execSQL("create table if not exists sport_purpose_history(id integer primary key AUTOINCREMENT,step integer,distance integer,calorie integer,type integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

    	//デバイス情報
    	db.execSQL("create table if not exists device_info(id integer primary key,name varchar,address varchar,type varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
    	
    	//歩数
    	db.execSQL("create table if not exists sport_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
    	// The hour, day and month statistic tables share sport_history's columns, so the same
    	// insert helpers can write any of them by table name; they differ only in the length of
    	// the adddate key written into them.
    	db.execSQL("create table if not exists sport_history_statistic_hour(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");		
		// The daily table is keyed by a "yyyy-MM-dd" adddate and summed into by
		// addSportHistoryDataInnerEx.
		db.execSQL("create table if not exists sport_history_statistic_day(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		// The monthly table is keyed by a "yyyy-MM" adddate, the shortest prefix cut from the
		// record time.
		db.execSQL("create table if not exists sport_history_statistic_month(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");    	

    	//睡眠
		db.execSQL("create table if not exists sleep_history_statistic_hour(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,awake integer,extremelylight integer,light integer,deep integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");		
		// Sleep statistic rows hold running totals in four columns (awake, extremelylight, light,
		// deep) per uid, macid and adddate; addSleepHistoryDataInner with seven arguments adds
		// into one of them per call.
		db.execSQL("create table if not exists sleep_history_statistic_day(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,awake integer,extremelylight integer,light integer,deep integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");		
		// The monthly sleep table uses the same "yyyy-MM" key length as the monthly sport table.
		db.execSQL("create table if not exists sleep_history_statistic_month(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,awake integer,extremelylight integer,light integer,deep integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		// Raw sleep records are matched on uid, macid, startminute and a minute-length adddate, so
		// resending the same record updates its row instead of adding another.
		db.execSQL("create table if not exists sleep_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,startminute integer,periodminute integer,state integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

    	//メッセージ
    	db.execSQL("create table if not exists notice_message(id integer primary key AUTOINCREMENT,content varchar,state integer,type integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

    	//距離情報
    	db.execSQL("create table if not exists running_data(id integer primary key AUTOINCREMENT,key varchar,value varchar)");
    	
    	//バンド情報
    	db.execSQL("create table if not exists binded_device_info(id integer primary key,name varchar,address varchar,nickname varchar,bindeddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
    	
    	//アラーム情報
    	db.execSQL("create table if not exists alarm_info(alarm_id BIGINT,createtime DATETIME,day integer,enable integer,endhour integer,endminute integer,fireday DATETIME,hour integer,macid varchar,minute integer,month integer,name varchar,repeat_hour integer,repeat_schedule integer,repeat_times integer,snooze integer,snooze_repeat integer,starthour integer,startminute integer,subtype integer,type integer,uid varchar,username varchar,vib_number integer,vib_repeat integer,weekly integer,year integer)");
    	
		//健康データ情報
		db.execSQL("create table if not exists health_data_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,type integer,value float,shrinkvalue float,temperatureSymbol integer,temperatureDecimal integer,isupload integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		//走行記録History情報
		db.execSQL("create table if not exists sport_data_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,type integer,step string,cal string,timeLength string,adddate string)");

		//走行記録情報
		db.execSQL("create table if not exists running_history_keyinfo(id varchar primary key,starttime DATETIME,type integer,totaltime integer,totaldistance integer,totalstep integer,totalcalories integer,pace integer,closed integer,uid varchar,macid varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		// running_id holds the id of a running_history_keyinfo row, which is text, so the two are
		// linked by string value; the points of one session are read back by running_id and uid.
		db.execSQL("create table if not exists running_history_detailinfo(id integer primary key AUTOINCREMENT,running_id varchar,latitude float,longitude float,direction float,altitude float,locType integer,timestamp integer,radius float,satellite_number int,heartrate int,speed float,uid varchar,macid varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		// One row per uid, with downkey and key both set to the value passed to
		// insertServerDataKey.
		db.execSQL("create table if not exists server_data_key(id integer primary key,uid varchar,downkey integer default 0,key integer default 0)");
		// Each row is a range from currentkey to targetkey; getDownloadData returns only rows
		// where currentkey is still below targetkey.
		db.execSQL("create table if not exists download_data(id integer primary key,uid varchar,currentkey integer default 0,targetkey integer default 0)");

		// Same layout as server_data_key, kept separately for the *_body methods.
		db.execSQL("create table if not exists server_data_key_bodyfunction(id integer primary key,uid varchar,downkey integer default 0,key integer default 0)");
		// Same layout as download_data, read and written only by the *_body methods.
		db.execSQL("create table if not exists download_data_bodyfunction(id integer primary key,uid varchar,currentkey integer default 0,targetkey integer default 0)");

	}

	/**
	 * A migration runs only when the target version is 14 and the stored one is lower; any other
	 * pair of versions leaves the schema untouched. The blocks are cumulative: a file at version
	 * 10 runs all three blocks and the final ALTER, while one at 13 runs only the final ALTER.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 14 && newVersion == 14)
		{
			// Files older than 11 gain the timestamp, isupload, heartrate and timezone columns on
			// the sport and sleep history and statistic tables, each with a default, and
			// upgradeDbData then fills them row by row.
			if( oldVersion < 11 ) {
				// Both temperature columns are added with default 1, so existing health rows read
				// back as 1 in them.
				db.execSQL("ALTER TABLE health_data_history ADD temperatureSymbol integer default 1");
				db.execSQL("ALTER TABLE health_data_history ADD temperatureDecimal integer default 1");

				db.execSQL("ALTER TABLE sport_history ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sport_history ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sport_history ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sport_history ADD timezone varchar default '0'");

				db.execSQL("ALTER TABLE sport_history_statistic_hour ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_hour ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_hour ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_hour ADD timezone varchar default '0'");

				db.execSQL("ALTER TABLE sport_history_statistic_day ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_day ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_day ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_day ADD timezone varchar default '0'");

				db.execSQL("ALTER TABLE sport_history_statistic_month ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_month ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_month ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sport_history_statistic_month ADD timezone varchar default '0'");

				db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD timezone varchar default '0'");

				db.execSQL("ALTER TABLE sleep_history_statistic_day ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_day ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_day ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_day ADD timezone varchar default '0'");

				db.execSQL("ALTER TABLE sleep_history_statistic_month ADD timestamp integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_month ADD isupload integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_month ADD heartrate integer default 0");
				db.execSQL("ALTER TABLE sleep_history_statistic_month ADD timezone varchar default '0'");

				// Each pattern matches the adddate key length of that table, so parse reads the
				// whole stored key; for example an hourly key "yyyy-MM-dd 08" parsed with
				// "yyyy-MM-dd HH" gives 08:00 local time, stored as epoch seconds.
				upgradeDbData(db, "sport_history", "yyyy-MM-dd HH:mm");
				upgradeDbData(db, "sport_history_statistic_hour", "yyyy-MM-dd HH");
				upgradeDbData(db, "sport_history_statistic_day", "yyyy-MM-dd");
				upgradeDbData(db, "sport_history_statistic_month", "yyyy-MM");

				// The sleep statistic tables get the same backfill as the sport tables, using the
				// same key lengths.
				upgradeDbData(db, "sleep_history_statistic_hour", "yyyy-MM-dd HH");
				upgradeDbData(db, "sleep_history_statistic_day", "yyyy-MM-dd");
				upgradeDbData(db, "sleep_history_statistic_month", "yyyy-MM");

				// Files upgraded from before 11 get the same key and download tables that onCreate
				// creates for new installs; "if not exists" keeps this harmless if they are
				// already there.
				db.execSQL("create table if not exists server_data_key(id integer primary key,uid varchar,downkey integer default 0,key integer default 0)");
				db.execSQL("create table if not exists download_data(id integer primary key,uid varchar,currentkey integer default 0,targetkey integer default 0)");
			}

			// Version 12 adds the upload flag to health rows and the body-function key and
			// download tables.
			if( oldVersion < 12 ) {
				db.execSQL("ALTER TABLE health_data_history ADD isupload integer default 0");

				db.execSQL("create table if not exists server_data_key_bodyfunction(id integer primary key,uid varchar,downkey integer default 0,key integer default 0)");
				db.execSQL("create table if not exists download_data_bodyfunction(id integer primary key,uid varchar,currentkey integer default 0,targetkey integer default 0)");
			}
			// Version 13 adds heartrate to the run-track points, which
			// insertRunningHistoryDetailinfoByDevice writes and getDeviceGpsHeartRate averages.
			if( oldVersion < 13 ) {
				db.execSQL("ALTER TABLE running_history_detailinfo ADD heartrate integer default 0 ");
			}

			// Outside the version checks, so every upgrade to 14 adds the timestamp column here,
			// whatever the stored version was.
			db.execSQL("ALTER TABLE running_history_detailinfo ADD timestamp integer default 0 ");
		}
	}

	/**
	 * Backfills the columns added during migration: for each row of tableName it turns adddate
	 * into epoch seconds using dateformat, and sets heartrate and isupload to 0 and timezone to
	 * the device's current offset. tableName is concatenated into the SQL, so only the fixed table
	 * names from onUpgrade are passed.
	 */
	private void upgradeDbData(SQLiteDatabase db, String tableName, String dateformat) {

		// The "Z" pattern gives an RFC 822 offset such as "+0800"; it is computed once, from the
		// current time, and the same string is written into every row.
		SimpleDateFormat tz = new SimpleDateFormat("Z", Locale.getDefault());
		String timezone = tz.format(new Date());
		// Reads every row of the table in one pass; each row is updated by id while this cursor is
		// still open.
		Cursor c = db.rawQuery("SELECT id,adddate FROM " + tableName, null);
		int nId = c.getColumnIndex("id");
		int nAdddate = c.getColumnIndex("adddate");
		while (c.moveToNext()) {
			int id = c.getInt(nId);
			String adddate = c.getString(nAdddate);
			ContentValues cv = new ContentValues();
			cv.put("heartrate", 0);
			cv.put("isupload", 0);
			cv.put("timezone", timezone);

			// If adddate does not match dateformat, the ParseException is printed, timestamp stays
			// 0, and the row is still updated with 0.
			long timestamp = 0;
			SimpleDateFormat simpleDateFormat =new SimpleDateFormat(dateformat, Locale.getDefault());
			try {
				// Dividing by 1000 turns milliseconds into the seconds used by the timestamp
				// columns elsewhere, for example by addSportHistoryData when it builds a Date from
				// timestamp * 1000.
				timestamp = simpleDateFormat.parse(adddate).getTime() /1000;

			} catch (ParseException e) {
				e.printStackTrace();
			}

			cv.put("timestamp", timestamp);
			// Matching on id updates exactly the row just read.
			db.update(tableName, cv, "id = ?",
					new String[] { String.valueOf(id) });

			// Writes one line per row, holding the table name, the old adddate and the computed
			// timestamp, through SysUtils.writeTxtToFile.
			SysUtils.writeTxtToFile(String.format(tableName + " addDate[%1$s] timestamp[%2$d]", adddate, timestamp), "/rungps/log/", "dbupgrade.log");
		}
		c.close();
	}

	/**
	 * 功能描述：往 alarm_info 表插入一条数据
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param fireday  闹钟启动时间
	 * @param hour     小时
	 * @param minute   分钟
	 * @param repeat_hour  重复间隔小时
	 * @param repeat_times 重复间隔分钟
	 * @param repeat_schedule 重复开启天数
	 * @param type 闹钟类型
	 * @param macId       设备mac地址
	 * @param uId      用户id
	 */
	public static void insertDrinkAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, String fireday, int hour, int minute, int repeat_hour, int repeat_times, int repeat_schedule, int type, String macId, String uId) {

		// alarm_info has no key column and this insert does not look for an existing row; the
		// update and delete methods later find rows by alarm_id, type, macid and uid together.
		ContentValues cv = new ContentValues();
		cv.put("alarm_id", alarmId);
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("repeat_hour", repeat_hour);
		cv.put("repeat_times", repeat_times);
		cv.put("repeat_schedule", repeat_schedule);
		cv.put("type", type);
		cv.put("enable", enable);
		cv.put("macid", macId);
		cv.put("uid", uId);

		// createtime is the moment of the insert, formatted in the device's default zone and
		// locale; none of the update methods change it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createtime = sdf.format(new Date());
		cv.put("createtime", createtime);
		// The other alarm_info columns (the snooze, interval and calendar fields) stay null for a
		// drink alarm.
		db.insert("alarm_info", null, cv);
	}

	/**
	 * 功能描述：更新 alarm_info 表的一条数据
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param fireday  闹钟启动时间
	 * @param hour     小时
	 * @param minute   分钟
	 * @param repeat_hour  重复间隔小时
	 * @param repeat_times 重复间隔分钟
	 * @param repeat_schedule 重复开启天数
	 * @param type 闹钟类型
	 * @param macId       设备mac地址
	 * @param uId      用户id
	 */
	public static void updateDrinkAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, String fireday, int hour, int minute, int repeat_hour, int repeat_times, int repeat_schedule, int type, String macId, String uId) {

		// alarm_id, type, macid and uid appear only in the WHERE clause, so an update never moves
		// a row to another alarm, type, device or user; it rewrites the drink-alarm fields of
		// every matching row.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("repeat_hour", repeat_hour);
		cv.put("repeat_times", repeat_times);
		cv.put("repeat_schedule", repeat_schedule);
		cv.put("enable", enable);
		// The four values are all bound as strings, so the comparison relies on SQLite's column
		// affinity for alarm_id and type.
		db.update("alarm_info", cv, "alarm_id == ? and type == ? and macid == ? and uid == ?",
				new String[] { String.valueOf(alarmId), String.valueOf(type), macId, uId });
	}

	/**
	 * 功能描述：往 alarm_info 表插入一条数据
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param hour     小时
	 * @param minute   分钟
	 * @param snooze   时间
	 * @param snooze_repeat 时间
	 * @param weekly 时间
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void insertSimpleAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, int hour, int minute, int snooze, int snooze_repeat, int weekly, int type, String macId, String uId) {

		// A simple alarm uses hour, minute, snooze, snooze_repeat and weekly; the start, end,
		// repeat and fireday columns are left null.
		ContentValues cv = new ContentValues();
		cv.put("alarm_id", alarmId);
		cv.put("name", name);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("snooze", snooze);
		cv.put("snooze_repeat", snooze_repeat);
		cv.put("weekly", weekly);
		cv.put("type", type);
		cv.put("enable", enable);
		cv.put("macid", macId);
		cv.put("uid", uId);

		// Same createtime format as the other alarm inserts.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createtime = sdf.format(new Date());
		cv.put("createtime", createtime);
		db.insert("alarm_info", null, cv);
	}

	/**
	 * 功能描述：更新 alarm_info 表的一条数据
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param hour     小时
	 * @param minute   分钟
	 * @param snooze   时间
	 * @param snooze_repeat 时间
	 * @param weekly 时间
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void updateSimpleAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, int hour, int minute, int snooze, int snooze_repeat, int weekly, int type, String macId, String uId) {

		// Rewrites only the fields a simple alarm owns, on every row matching alarm_id, type,
		// macid and uid.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("snooze", snooze);
		cv.put("snooze_repeat", snooze_repeat);
		cv.put("weekly", weekly);
		cv.put("enable", enable);
		db.update("alarm_info", cv, "alarm_id == ? and type == ? and macid == ? and uid == ?",
				new String[] { String.valueOf(alarmId), String.valueOf(type), macId, uId });
	}

	/**
	 * 功能描述：往 alarm_info 表插入一条数据
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param starthour     闹钟开始小时
	 * @param startminute   闹钟开始分钟
	 * @param endhour   闹钟结束小时
	 * @param endminute   闹钟结束分钟
	 * @param repeat_times 提醒时长
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void insertIntervalAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, int starthour, int startminute, int endhour, int endminute, int repeat_times, int type, String macId, String uId) {

		// An interval alarm stores a start and end hour and minute plus repeat_times; hour, minute
		// and fireday stay null.
		ContentValues cv = new ContentValues();
		cv.put("alarm_id", alarmId);
		cv.put("name", name);
		cv.put("starthour", starthour);
		cv.put("startminute", startminute);
		cv.put("endhour", endhour);
		cv.put("endminute", endminute);
		cv.put("repeat_times", repeat_times);
		cv.put("type", type);
		cv.put("enable", enable);
		cv.put("macid", macId);
		cv.put("uid", uId);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createtime = sdf.format(new Date());
		cv.put("createtime", createtime);
		db.insert("alarm_info", null, cv);
	}

	/**
	 * 功能描述：更新 alarm_info 表的一条数据
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param starthour     闹钟开始小时
	 * @param startminute   闹钟开始分钟
	 * @param endhour   闹钟结束小时
	 * @param endminute   闹钟结束分钟
	 * @param repeat_times 提醒时长
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void updateIntervalAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, int starthour, int startminute, int endhour, int endminute, int repeat_times, int type, String macId, String uId) {

		// Updates the interval fields of every row matching the four-part identity; createtime and
		// the unused alarm kinds' columns are not touched.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("starthour", starthour);
		cv.put("startminute", startminute);
		cv.put("endhour", endhour);
		cv.put("endminute", endminute);
		cv.put("repeat_times", repeat_times);
		cv.put("enable", enable);
		db.update("alarm_info", cv, "alarm_id == ? and type == ? and macid == ? and uid == ?",
				new String[] { String.valueOf(alarmId), String.valueOf(type), macId, uId });
	}

	/**
	 * 功能描述：插入一条数据到 alarm_info 表
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param fireday     闹钟开始时间
	 * @param hour   闹钟小时
	 * @param minute   闹钟分钟
	 * @param subtype   闹钟子类型
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void insertCalendarAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, String fireday, int hour, int minute, int subtype, int type, String macId, String uId) {

		// A calendar alarm is the only kind here that writes subtype, along with fireday, hour and
		// minute.
		ContentValues cv = new ContentValues();
		cv.put("alarm_id", alarmId);
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("subtype", subtype);
		cv.put("type", type);
		cv.put("enable", enable);
		cv.put("macid", macId);
		cv.put("uid", uId);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createtime = sdf.format(new Date());
		cv.put("createtime", createtime);
		db.insert("alarm_info", null, cv);
	}

	/**
	 * 功能描述：更新一条数据到 alarm_info 表
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param enable   是否启用 1：启用  0：禁用
	 * @param name     闹钟名称
	 * @param fireday     闹钟开始时间
	 * @param hour   闹钟小时
	 * @param minute   闹钟分钟
	 * @param subtype   闹钟子类型
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void updateCalendarAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int enable, String name, String fireday, int hour, int minute, int subtype, int type, String macId, String uId) {

		// fireday can change in an update, which moves the alarm between the result sets that
		// getAlarmInfo and getActivedAlarmInfo build when filtering by fireday.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("subtype", subtype);
		cv.put("enable", enable);
		db.update("alarm_info", cv, "alarm_id == ? and type == ? and macid == ? and uid == ?",
				new String[] { String.valueOf(alarmId), String.valueOf(type), macId, uId });
	}

	/**
	 * 功能描述：删除一条的记录
	 * @param helper   数据库帮助类对象
	 * @param alarmId  闹钟ID
	 * @param type 闹钟类型
	 * @param macId 设备mac地址
	 * @param uId  用户id
	 */
	public static void delCalendarAlarmData(IBraceletplusSQLiteHelper helper, long alarmId, int type, String macId, String uId) {

		// Removes every row matching all four values; when none match nothing happens and no error
		// is raised, since the returned count is not used.
		db.delete("alarm_info", "alarm_id == ? and type == ? and macid == ? and uid == ?",
				new String[] { String.valueOf(alarmId), String.valueOf(type), macId, uId });
	}

	/**
	 * 功能描述：获取 alarm_info 表的数据
	 * @param helper   数据库帮助类对象
	 * @param type  闹钟类型
	 * @param macId   设备mac地址
	 * @param uId     用户id
	 * @param fireday  闹钟开始时间
	 */
	public static AlarmInfos getAlarmInfo(IBraceletplusSQLiteHelper helper, int type, String macId, String uId, String fireday) {

		// 构造返回数据
		AlarmInfos items = new AlarmInfos();
		Cursor cur = null;
		try {
			// fireday must not be null. An empty string lists every alarm of the type for the
			// device and user; otherwise only rows whose fireday text equals it exactly are
			// returned.
			if(fireday.length() == 0)
			{
				// Ordering by alarm_id gives the container a stable order of insertion by id.
				cur = db.rawQuery("SELECT alarm_id,enable,name,fireday,hour,minute,starthour,startminute,endhour,endminute,repeat_hour,repeat_times,subtype,weekly,snooze,snooze_repeat,repeat_schedule FROM alarm_info WHERE type = ? and macid = ? and uid = ? order by alarm_id ASC"
						, new String[] { String.valueOf(type), macId, String.valueOf(uId)});
			} else {
				cur = db.rawQuery("SELECT alarm_id,enable,name,fireday,hour,minute,starthour,startminute,endhour,endminute,repeat_hour,repeat_times,subtype,weekly,snooze,snooze_repeat,repeat_schedule FROM alarm_info WHERE type = ? and macid = ? and uid = ? and fireday == ? order by alarm_id ASC"
						, new String[] { String.valueOf(type), macId, String.valueOf(uId), fireday});
			}

			// 数据表的列位置
			int nAlarmId = cur.getColumnIndex("alarm_id");
			int nName = cur.getColumnIndex("name");
			int nFireday = cur.getColumnIndex("fireday");
			int nHour = cur.getColumnIndex("hour");
			int nMinute = cur.getColumnIndex("minute");
			int nStartHour = cur.getColumnIndex("starthour");
			int nStartMinute = cur.getColumnIndex("startminute");
			int nEndHour = cur.getColumnIndex("endhour");
			int nEndMinute = cur.getColumnIndex("endminute");
			int nRepeatHour = cur.getColumnIndex("repeat_hour");
			int nRepeatTimes = cur.getColumnIndex("repeat_times");
			int nWeekly = cur.getColumnIndex("weekly");
			int nEnable = cur.getColumnIndex("enable");
			int nSnooze = cur.getColumnIndex("snooze");
			int nSnoozeRepeat = cur.getColumnIndex("snooze_repeat");
			int nRepeatSchedule = cur.getColumnIndex("repeat_schedule");
			int nSubType = cur.getColumnIndex("subtype");

			// Each row becomes an AlarmInfoItem keyed by alarm_id; type comes from the method
			// argument, which the WHERE clause guarantees matches the row.
			while (cur.moveToNext()) {
				long alarmId = cur.getLong(nAlarmId);
				String name = cur.getString(nName);
				String firedDay = cur.getString(nFireday);
				int starthour = cur.getInt(nStartHour);
				int startminute = cur.getInt(nStartMinute);
				int repeathour = cur.getInt(nRepeatHour);
				int repeattimes = cur.getInt(nRepeatTimes);
				int weekly = cur.getInt(nWeekly);
				int enable = cur.getInt(nEnable);
				int snooze = cur.getInt(nSnooze);
				int snoozeRepeat = cur.getInt(nSnoozeRepeat);
				int repeatSchedule = cur.getInt(nRepeatSchedule);
				int hour = cur.getInt(nHour);
				int minute = cur.getInt(nMinute);
				int endhour = cur.getInt(nEndHour);
				int endminute = cur.getInt(nEndMinute);
				int subtype = cur.getInt(nSubType);

				items.addItem(alarmId, new AlarmInfoItem(alarmId, enable, name, firedDay,
						hour,
						minute,
						starthour,
						startminute,
						endhour,
						endminute,
						repeathour,
						repeattimes,
						weekly,
						type,
						subtype,
						snooze,
						snoozeRepeat,
						repeatSchedule));

			}
		} finally {
			// The cursor is closed even when a getter or the container throws.
			if (cur != null)
				cur.close();
		}
		return items;
	}

	/**
	 * 功能描述：获取最新的 alarm_info 表的数据
	 * @param helper   数据库帮助类对象
	 * @param type  闹钟类型
	 * @param macId   设备mac地址
	 * @param uId     用户id
	 * @param fireday  闹钟开始时间
	 */
	public static AlarmInfos getActivedAlarmInfo(IBraceletplusSQLiteHelper helper, int type, String macId, String uId, String fireday) {

		// 构造返回数据
		AlarmInfos items = new AlarmInfos();
		Cursor cur = null;
		try {
			// Same as getAlarmInfo except that a non-empty fireday keeps rows whose fireday is
			// greater than or equal to it, and results are ordered by fireday. Both comparisons
			// are on text, so they follow date order only when the stored and the passed value use
			// the same zero-padded format, such as "yyyy-MM-dd".
			if(fireday.length() == 0)
				cur = db.rawQuery("SELECT alarm_id,enable,name,fireday,hour,minute,starthour,startminute,endhour,endminute,repeat_hour,repeat_times,subtype,weekly,snooze,snooze_repeat,repeat_schedule FROM alarm_info WHERE type = ? and macid = ? and uid = ? order by fireday ASC"
						, new String[] { String.valueOf(type), macId, String.valueOf(uId)});
			else
				cur = db.rawQuery("SELECT alarm_id,enable,name,fireday,hour,minute,starthour,startminute,endhour,endminute,repeat_hour,repeat_times,subtype,weekly,snooze,snooze_repeat,repeat_schedule FROM alarm_info WHERE type = ? and macid = ? and uid = ? and fireday >= ? order by fireday ASC"
						, new String[] { String.valueOf(type), macId, String.valueOf(uId), fireday});
			// 数据表的列位置
			int nAlarmId = cur.getColumnIndex("alarm_id");
			int nName = cur.getColumnIndex("name");
			int nFireday = cur.getColumnIndex("fireday");
			int nHour = cur.getColumnIndex("hour");
			int nMinute = cur.getColumnIndex("minute");
			int nStartHour = cur.getColumnIndex("starthour");
			int nStartMinute = cur.getColumnIndex("startminute");
			int nEndHour = cur.getColumnIndex("endhour");
			int nEndMinute = cur.getColumnIndex("endminute");
			int nRepeatHour = cur.getColumnIndex("repeat_hour");
			int nRepeatTimes = cur.getColumnIndex("repeat_times");
			int nWeekly = cur.getColumnIndex("weekly");
			int nEnable = cur.getColumnIndex("enable");
			int nSnooze = cur.getColumnIndex("snooze");
			int nSnoozeRepeat = cur.getColumnIndex("snooze_repeat");
			int nRepeatSchedule = cur.getColumnIndex("repeat_schedule");
			int nSubType = cur.getColumnIndex("subtype");

			while (cur.moveToNext()) {
				long alarmId = cur.getLong(nAlarmId);
				String name = cur.getString(nName);
				String firedDay = cur.getString(nFireday);
				int starthour = cur.getInt(nStartHour);
				int startminute = cur.getInt(nStartMinute);
				int repeathour = cur.getInt(nRepeatHour);
				int repeattimes = cur.getInt(nRepeatTimes);
				int weekly = cur.getInt(nWeekly);
				int enable = cur.getInt(nEnable);
				int snooze = cur.getInt(nSnooze);
				int snoozeRepeat = cur.getInt(nSnoozeRepeat);
				int repeatSchedule = cur.getInt(nRepeatSchedule);
				int hour = cur.getInt(nHour);
				int minute = cur.getInt(nMinute);
				int endhour = cur.getInt(nEndHour);
				int endminute = cur.getInt(nEndMinute);
				int subtype = cur.getInt(nSubType);

				// Rows go into the container in fireday order, so the first item is the earliest
				// fireday at or after the given one.
				items.addItem(alarmId, new AlarmInfoItem(alarmId, enable, name, firedDay,
						hour,
						minute,
						starthour,
						startminute,
						endhour,
						endminute,
						repeathour,
						repeattimes,
						weekly,
						type,
						subtype,
						snooze,
						snoozeRepeat,
						repeatSchedule));

			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return items;
	}

	/**
	 * 功能描述：插入一条用户数据到 user_profiles 表
	 * @param helper   数据库帮助类对象
	 * @param aName    用户邮箱
	 * @param nName    用户昵称
	 * @param gender   性别  1： 男  0：女
	 * @param weight   体重
	 * @param height   身高
	 * @param birthday 生日
	 */
	public static void insertUserProfileData(IBraceletplusSQLiteHelper helper, String aName, String nName, int gender, int weight, int height, String birthday) {

		// Adds a row without checking for one already present; getUserProfile reads only the first
		// row the query returns.
		ContentValues cv = new ContentValues();
		cv.put("username", aName);
		cv.put("nickname", nName);
		cv.put("gender", gender);
		cv.put("weight", weight);
		cv.put("height", height);
		cv.put("birthday", birthday);
		db.insert("user_profiles", null, cv);
	}

	/**
	 * 功能描述：更新一条用户数据到 user_profiles 表
	 * @param helper   数据库帮助类对象
	 * @param aName    用户邮箱
	 * @param nName    用户昵称
	 * @param gender   性别  1：男  0：女
	 * @param weight   体重
	 * @param height   身高
	 * @param birthday 生日
	 */
	public static boolean updateUserProfileData(IBraceletplusSQLiteHelper helper, String aName, String nName, int gender, int weight, int height, String birthday) {

		ContentValues cv = new ContentValues();
		cv.put("username", aName);
		cv.put("nickname", nName);
		cv.put("gender", gender);
		cv.put("weight", weight);
		cv.put("height", height);
		cv.put("birthday", birthday);
		// There is no WHERE clause, so every row in user_profiles receives these values. The
		// result is true when at least one row changed; false means the table was empty and
		// insertUserProfileData has to be called first.
		return db.update("user_profiles", cv, null, null)  > 0;
	}

	/**
	 * 功能描述：删除 user_profiles 表的一条记录
	 * @param helper   数据库帮助类对象
	 * @param aName    用户邮箱
	 */
	public static boolean deleteBooksProfileData(IBraceletplusSQLiteHelper helper, String aName) {
		// Deletes every row whose username equals aName; true when at least one was removed.
		return db.delete("user_profiles", "username == ?", new String[] { aName }) > 0;
	}

	/**
	 * 功能描述：获取 user_profiles 表的数据
	 * @param helper   数据库帮助类对象
	 */
	public static UserProfile getUserProfile(IBraceletplusSQLiteHelper helper) {

		// 构造返回数据
		UserProfile item = new UserProfile();

		Cursor cur = null;
		try {
			// No WHERE and no ORDER BY: the profile is whichever row SQLite returns first.
			cur = db.rawQuery("SELECT username,nickname,gender,weight,height,birthday FROM user_profiles", null);

			// 数据表的列位置
			int nUserName = cur.getColumnIndex("username");
			int nName = cur.getColumnIndex("nickname");
			int nGender = cur.getColumnIndex("gender");
			int nWeight = cur.getColumnIndex("weight");
			int nHeight = cur.getColumnIndex("height");
			int nBirthday = cur.getColumnIndex("birthday");

			// Only the first row is read; with an empty table the UserProfile keeps the values its
			// constructor set.
			if (cur.moveToNext()) {
				item.setUsername(cur.getString(nUserName));
				item.setNickname(cur.getString(nName));
				item.setGender(cur.getInt(nGender));
				item.setWeight(cur.getInt(nWeight));
				item.setHeight(cur.getInt(nHeight));
				item.setBirthday(cur.getString(nBirthday));
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return item;
	}

	/**
	 * 功能描述：更新当天 sport_purpose_history 表的数据
	 * @param helper   数据库帮助类对象
	 * @param step    运动步数
	 * @param distance   运动距离
	 * @param calorie   运动卡路里
	 */
	public static boolean updatePurposeData(IBraceletplusSQLiteHelper helper, int step, int distance, int calorie) {

		ContentValues cv = new ContentValues();
		cv.put("step", step);
		cv.put("distance", distance);
		cv.put("calorie", calorie);

		// 日付用
		Date date = new Date();
		// 日付
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		// Today's date is the key, so the table holds one row per day and a second call on the
		// same day overwrites that day's goals.
		String addDate = sdf.format(date);
		cv.put("adddate", addDate);
		long ret = -1;
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT step,distance,calorie,type,adddate FROM sport_purpose_history WHERE adddate == ?"
					, new String[] { addDate });

			// update returns a row count and insert returns the new row id or -1, so ret > 0
			// reports success in either branch.
			if (cur.moveToNext()) {
				ret = db.update("sport_purpose_history", cv, "adddate == ?", new String[] { addDate });
			} else {
				ret = db.insert("sport_purpose_history", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return ret > 0;
	}

	/**
	 * 功能描述：获取指定日期的目标步数
	 * @param helper       数据库帮助类对象
	 * @param beforeOneDay 没有记录时是否取前一天的目标
	 * @param addDate      日期(yyyy-MM-dd)
	 */
	public static int getPurpose(IBraceletplusSQLiteHelper helper, boolean beforeOneDay, String addDate) {

		// Returned as is when neither the date nor, if allowed, the day before has a row.
		int purposeNum = 10000;
		boolean isExist = false;
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT step,distance,calorie,type,adddate FROM sport_purpose_history WHERE adddate == ?"
					, new String[] { addDate });

			int nStep = cur.getColumnIndex("step");

			// Only the step goal is read; distance and calorie are selected but not used here.
			if (cur.moveToNext()) {
				isExist = true;
				purposeNum = cur.getInt(nStep);
			}

			// Falls back one day only: the recursive call passes false, so it stops after the
			// previous day. Example: no row for day 10 looks up day 9; if day 9 also has none, the
			// default is returned.
			if (!isExist && beforeOneDay) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				ParsePosition pos = new ParsePosition(0);
				// addDate must be in "yyyy-MM-dd" form; on a parse failure parse returns null and
				// the next line throws a NullPointerException.
				Date strtodate = sdf.parse(addDate, pos);
				// 24 * 60 * 60 * 1000 is one day in milliseconds, computed in int arithmetic
				// (86,400,000), which fits without overflow.
				Date tempDate = new Date(strtodate.getTime() - 24 * 60 * 60 * 1000);
				String tempDateStr = sdf.format(tempDate);
				purposeNum = getPurpose(helper, false, tempDateStr);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return purposeNum;
	}

	/**
	 * 功能描述：插入一条运动记录到 sport_history 表，并累计到统计表
	 * @param helper   数据库帮助类对象
	 * @param uid      用户id
	 * @param macid    设备mac地址
	 * @param step    运动步数
	 * @param distance   运动距离
	 * @param calorie   运动卡路里
	 * @param heartrate 心率
	 * @param timezone  时区
	 * @param timestamp 时间戳(秒)
	 * @param type    运动类型
	 * @param addDate  记录时间(yyyy-MM-dd HH:mm:ss)
	 */
	public static synchronized void addSportHistoryData(IBraceletplusSQLiteHelper helper, String uid, String macid, int step, int distance, int calorie, int heartrate, String timezone, long timestamp, int type, String addDate) {

		//分别对应生成每分钟、每个小时、每天、每月的统计条目
		String minuteStr = addDate.substring(0, addDate.length() - 3);
		// addDate must be "yyyy-MM-dd HH:mm:ss" (19 characters); dropping 3, 6, 9 and 12
		// characters leaves "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH", "yyyy-MM-dd" and "yyyy-MM", the
		// adddate keys of sport_history and the hour, day and month tables. A string shorter than
		// 12 characters throws StringIndexOutOfBoundsException.
		String hourStr = addDate.substring(0, addDate.length() - 6);
		String dayStr = addDate.substring(0, addDate.length() - 9);
		String monthStr = addDate.substring(0, addDate.length() - 12);

		//每分钟只存一条数据
		boolean bExist = addSportHistoryDataInner2(helper, "sport_history", uid, macid, step, distance, calorie, heartrate, timezone, timestamp, type, minuteStr);

		//该分钟的数据首次写入时才累计到统计表
		if (!bExist) {

			// 1024 为睡眠数据
			if (type == 1024) {
				// The minute row is written first, and the totals are added only when it was new:
				// a repeated sample for the same minute updates sport_history but leaves the hour,
				// day and month totals as they were, so they grow by the first value seen for each
				// minute. The method is synchronized on the class, so two calls through it cannot
				// interleave this read-and-write sequence.
				int sleepValue = 0;

				// For sleep samples step carries a level: above 30 gives 30, 21 to 30 gives 20, 11
				// to 20 gives 10, and 10 or less gives 0. Example: step 25 gives 20, which the
				// statistic helper adds into extremelylight.
				if (step > 30) {
					sleepValue = 30;
				} else if (step > 20) {
					sleepValue = 20;
				} else if (step > 10) {
					sleepValue = 10;
				}

				Calendar calendar = Calendar.getInstance();
				// timestamp is in seconds, hence the * 1000; the hour is read in the device's
				// default time zone.
				Date date = new Date(timestamp * 1000);
				calendar.setTime(date);

				// The test reads the hour from timestamp while the morning branch takes its day
				// and month keys from addDate, so both arguments must describe the same moment.
				if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
					// 600 is the amount added to the chosen column for each new sample; it goes
					// into the parameter named startminute, which the seven-argument helper uses
					// as an amount.
					addSleepHistoryDataInner(helper, "sleep_history_statistic_day", uid, macid, 600, sleepValue, dayStr);
					addSleepHistoryDataInner(helper, "sleep_history_statistic_month", uid, macid, 600, sleepValue, monthStr);
				} else {
					//中午12点以后的睡眠归到第二天
					calendar.add(Calendar.DATE, 1);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					// The date moved forward by one day is formatted to the full 19-character
					// pattern so the same character trimming as above gives its day and month
					// keys.
					String nextDayStr = simpleDateFormat.format(calendar.getTime());
					// Dropping 9 characters gives the next day's "yyyy-MM-dd" key and dropping 12
					// gives its "yyyy-MM" key; a sample near the end of a month therefore counts
					// toward the next month.
					String dayStr2 = nextDayStr.substring(0, nextDayStr.length() - 9);
					String monthStr2 = nextDayStr.substring(0, nextDayStr.length() - 12);

					addSleepHistoryDataInner(helper, "sleep_history_statistic_day", uid, macid, 600, sleepValue, dayStr2);
					addSleepHistoryDataInner(helper, "sleep_history_statistic_month", uid, macid, 600, sleepValue, monthStr2);
				}

				// The hour bucket always uses hourStr from addDate, even when the day and month
				// totals moved to the next day.
				addSleepHistoryDataInner(helper, "sleep_history_statistic_hour", uid, macid, 600, sleepValue, hourStr);
			} else {
				// addSportHistoryDataInnerEx keys rows by uid, macid and adddate only, so samples
				// of every non-sleep type in one period add into the same statistic row.
				addSportHistoryDataInnerEx(helper, "sport_history_statistic_hour", uid, macid, step, distance, calorie, type, hourStr);
				addSportHistoryDataInnerEx(helper, "sport_history_statistic_day", uid, macid, step, distance, calorie, type, dayStr);
				addSportHistoryDataInnerEx(helper, "sport_history_statistic_month", uid, macid, step, distance, calorie, type, monthStr);
			}

		}
	}

	/**
	 * Adds the amount in startminute to one of four sleep columns in the table's row for uid,
	 * macid and addDate, creating the row with zeros first if it is missing. sleepValue 0, 10, 20
	 * and 30 pick deep, light, extremelylight and awake; any other value writes the row back
	 * unchanged, or inserts an all-zero row. table is concatenated into the SQL.
	 */
	public static void addSleepHistoryDataInner(IBraceletplusSQLiteHelper helper, String table, String uid, String macid, int startminute, int sleepValue, String addDate) {

		ContentValues cv = new ContentValues();
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT awake, extremelylight, light, deep FROM " + table + " WHERE uid == ? and macid == ? and adddate == ?"
					, new String[] {uid, macid, addDate });

			int nAwake = cur.getColumnIndex("awake");
			int nLight = cur.getColumnIndex("light");
			int nExtremelyLight = cur.getColumnIndex("extremelylight");
			int nDeep = cur.getColumnIndex("deep");

			int awakeValue = 0;
			int extremelyLightValue = 0;
			int lightValue = 0;
			int deepValue = 0;
			boolean isExistSportHistory = false;
			if (cur.moveToNext()) {
				isExistSportHistory = true;
				awakeValue = cur.getInt(nAwake);
				extremelyLightValue = cur.getInt(nExtremelyLight);
				lightValue = cur.getInt(nLight);
				deepValue = cur.getInt(nDeep);
			}
			// Released before the write so no cursor is open during the update or insert.
			cur.close();

			// 按睡眠等级累计时长
			if (sleepValue == 0) {
				deepValue += startminute;
			} else if (sleepValue == 10) {
				lightValue += startminute;
			} else if (sleepValue == 20) {
				extremelyLightValue += startminute;
			} else if (sleepValue == 30) {
				awakeValue += startminute;
			}

			cv.put("awake", awakeValue);
			cv.put("extremelylight", extremelyLightValue);
			cv.put("light", lightValue);
			cv.put("deep", deepValue);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);

			// The update matches on the same three values as the lookup, so it rewrites the row
			// that was just read.
			if (isExistSportHistory) {
				db.update(table, cv, "uid == ? and macid == ? and adddate == ?"
						, new String[] {uid, macid, addDate });
			} else {
				db.insert(table, null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Writes one row keyed by uid, macid, type and addDate, keeping the larger of the stored and
	 * new step, distance and calorie, and returns the step change against the stored row, or step
	 * itself for a new row. Example: stored 120, new 150 stores 150 and returns 30; new 100 keeps
	 * 120 and returns -20. table is concatenated into the SQL.
	 */
	public static int addSportHistoryDataInner(IBraceletplusSQLiteHelper helper
			, String table
			, String uid
			, String macid
			, int step
			, int distance
			, int calorie
			, int heartrate
			, String timezone
			, long timestamp
			, int type
			, String addDate) {

		ContentValues cv = new ContentValues();
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT step,distance,calorie,type FROM " + table
							+ " WHERE uid == ? and macid == ? and type = ? and adddate == ?"
					, new String[] {uid, macid, String.valueOf(type), addDate });

			int nStep = cur.getColumnIndex("step");
			int nDistance = cur.getColumnIndex("distance");
			int nCal = cur.getColumnIndex("calorie");

			int currentStep = 0;
			int currentDistance = 0;
			int currentCal = 0;
			boolean isExistSportHistory = false;
			if (cur.moveToNext()) {
				isExistSportHistory = true;
				currentStep = currentStep + cur.getInt(nStep);
				currentDistance = currentDistance + cur.getInt(nDistance);
				currentCal = currentCal + cur.getInt(nCal);
			}
			// Closed before writing; the finally block also handles the path where the query
			// itself throws.
			cur.close();

			// The larger value wins so a lower reading never reduces the stored value for the
			// period.
			int newStep = step >= currentStep ? step : currentStep;
			int newDistance = distance >= currentDistance ? distance : currentDistance;
			int newCal = calorie >= currentCal ? calorie : currentCal;

			// 已有记录时返回新增的步数
			int addedStep = isExistSportHistory ? step - currentStep : step;

			cv.put("step", newStep);
			cv.put("distance", newDistance);
			cv.put("calorie", newCal);
			cv.put("type", type);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);
			// timestamp, timezone and heartrate are always overwritten with this call's values,
			// even when step keeps the stored maximum.
			cv.put("timestamp", timestamp);
			cv.put("timezone", timezone);
			cv.put("heartrate", heartrate);

			// The lookup and the update both match uid, macid, type and adddate.
			if (isExistSportHistory) {
				db.update(table, cv, "uid == ? and macid == ? and type = ? and adddate == ?"
						, new String[] {uid, macid, String.valueOf(type), addDate });
			} else {
				db.insert(table, null, cv);
			}

			return addedStep;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * The same upsert as addSportHistoryDataInner, keyed by uid, macid, type and addDate and
	 * keeping the larger values, but it returns whether the row already existed;
	 * addSportHistoryData uses that flag to add into the statistic tables only once per minute.
	 */
	public static boolean addSportHistoryDataInner2(IBraceletplusSQLiteHelper helper, String table, String uid, String macid, int step, int distance, int calorie, int heartrate, String timezone, long timestamp, int type, String addDate) {
		boolean isExistSportHistory = false;
		ContentValues cv = new ContentValues();
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT step,distance,calorie,type FROM " + table + " WHERE uid == ? and macid == ? and type = ? and adddate == ?"
					, new String[]{ uid, macid, String.valueOf(type), addDate });

			int nStep = cur.getColumnIndex("step");
			int nDistance = cur.getColumnIndex("distance");
			int nCal = cur.getColumnIndex("calorie");

			int currentStep = 0;
			int currentDistance = 0;
			int currentCal = 0;
			// At most one row is expected for the key; if there are more, only the first one's
			// values are compared.
			if (cur.moveToNext()) {
				isExistSportHistory = true;
				currentStep = currentStep + cur.getInt(nStep);
				currentDistance = currentDistance + cur.getInt(nDistance);
				currentCal = currentCal + cur.getInt(nCal);
			}
			cur.close();

			// Step uses a strict comparison and the others use >=; the two only differ when the
			// values are equal, where both store the same number.
			int newStep = step > currentStep ? step : currentStep;
			int newDistance = distance >= currentDistance ? distance : currentDistance;
			int newCal = calorie >= currentCal ? calorie : currentCal;

			//一分钟数据每分钟只存一条

			cv.put("step", newStep);
			cv.put("distance", newDistance);
			cv.put("calorie", newCal);
			cv.put("type", type);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);
			// Like the step values, these columns describe the latest call, not the one that set
			// the maximum.
			cv.put("timestamp", timestamp);
			cv.put("timezone", timezone);
			cv.put("heartrate", heartrate);

			if (isExistSportHistory) {
				db.update(table, cv, "uid == ? and macid == ? and type = ? and adddate == ?"
						, new String[]{ uid, macid, String.valueOf(type), addDate });
			} else {
				db.insert(table, null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// False means this call created the row, which is the case in which the caller adds the
		// sample into the totals.
		return isExistSportHistory;
	}

	/**
	 * Unlike the two methods above this one adds instead of keeping the larger value: step,
	 * distance and calorie are summed into the period row. Example: an hour row holding 300 steps
	 * receiving 40 becomes 340. table is concatenated into the SQL.
	 */
	public static void addSportHistoryDataInnerEx(IBraceletplusSQLiteHelper helper, String table, String uid, String macid, int step, int distance, int calorie, int type, String addDate) {
		ContentValues cv = new ContentValues();
		Cursor cur = null;
		try {
			// one row per period for walking and running steps alike: the update below and the readers go by adddate
			cur = db.rawQuery("SELECT step,distance,calorie,type FROM " + table + " WHERE uid == ? and macid == ? and adddate == ?"
					, new String[]{ uid, macid, addDate });

			int nStep = cur.getColumnIndex("step");
			int nDistance = cur.getColumnIndex("distance");
			int nCal = cur.getColumnIndex("calorie");

			int currentStep = 0;
			int currentDistance = 0;
			int currentCal = 0;
			boolean isExistSportHistory = false;
			if (cur.moveToNext()) {
				isExistSportHistory = true;
				currentStep = currentStep + cur.getInt(nStep);
				currentDistance = currentDistance + cur.getInt(nDistance);
				currentCal = currentCal + cur.getInt(nCal);
			}
			// Closed before the write, as in the sibling methods.
			cur.close();

			// The new value is the stored total plus this call's amount; a new row starts from
			// zero, so it holds just this call's values.
			int newStep = step + currentStep;
			int newDistance = distance + currentDistance;
			int newCal = calorie + currentCal;

			cv.put("step", newStep);
			cv.put("distance", newDistance);
			cv.put("calorie", newCal);
			// type is rewritten on every call, so the row records the most recent type added even
			// though it sums all of them.
			cv.put("type", type);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);

			if (isExistSportHistory) {
				db.update(table, cv, "uid == ? and macid == ? and adddate == ?"
						, new String[]{ uid, macid, addDate });
			} else {
				db.insert(table, null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Empties sport_history for all users and devices; the statistic tables are not touched. True
	 * when any row was removed.
	 */
	public static boolean deleteSportHistoryDataDemoData(IBraceletplusSQLiteHelper helper) {
		return db.delete("sport_history", null, null) > 0;
	}


	public static void showDbData(IBraceletplusSQLiteHelper helper) {
	}

	public static void addSportHistoryDataDemoData(IBraceletplusSQLiteHelper helper, int type, int time, String uid) {
	}

	/** 根据日期取得所在星期的起始日期（本周星期一）和下周星期一的日期
	 * @param currentDate 当前日期
	 */
	public static DatePeriod convertWeekByDate(Date currentDate) {

		// The result is two "yyyy-MM-dd" strings: the Monday that starts the week and the Monday
		// after it.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);

		// 判断要计算的日期是否是周日，如果是则减一天计算周六的，否则会计算到下一周去
		int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
		// Calendar numbers Sunday as 1. Stepping back to Saturday first keeps Sunday in the week
		// that began the previous Monday: without it, 2 - 1 = +1 day would give the next Monday,
		// while from Saturday (7) the step is 2 - 7 = -5 days.
		if (1 == dayWeek) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}

		// This changes the week's start only for the getFirstDayOfWeek read below, where it
		// supplies the value 2 (MONDAY); DAY_OF_WEEK numbering itself is unchanged.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);// 设置一个星期的第一天为星期一

		// Example: a Wednesday has DAY_OF_WEEK 4, so adding 2 - 4 = -2 days reaches Monday.
		int day = calendar.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天

		// 根据日历的规则，给当前日期减去星期几与一个星期第一天的差值
		calendar.add(Calendar.DATE, calendar.getFirstDayOfWeek() - day);
		String mBeginDate = simpleDateFormat.format(calendar.getTime());// 周一日期

		// Seven days after that Monday is the next week's Monday, returned as the end of the
		// period.
		calendar.add(Calendar.DATE, 7);
		String mEndDate = simpleDateFormat.format(calendar.getTime());// 下周一日期

		DatePeriod datePeriod = new DatePeriod();
		datePeriod.setmBeginDate(mBeginDate);
		datePeriod.setmEndDate(mEndDate);

		return datePeriod;
	}

	/** 根据日期取得对应月的第一天和下月第一天
	 * @param currentDate 当前日期
	 */
	public static DatePeriod convertMonthByDate(Date currentDate) {

		// The result is the first day of the month holding currentDate and the first day of the
		// next month, both as "yyyy-MM-dd".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);

		//当月第一天
		calendar.add(Calendar.DATE,1-calendar.get(Calendar.DATE));
		// The preceding add of 1 - DATE moved the calendar to day 1; for example from day 17 it
		// adds -16.
		String mBeginDate= simpleDateFormat.format(calendar.getTime());

		//下月第一天
		calendar.add(Calendar.DATE,calendar.getActualMaximum(Calendar.DATE));
		// getActualMaximum is read after the move to day 1, so it is this month's length; adding
		// it from day 1 lands on day 1 of the next month, for example 30 days in a 30-day month.
		String mEndDate = simpleDateFormat.format(calendar.getTime());

		DatePeriod datePeriod = new DatePeriod();
		datePeriod.setmBeginDate(mBeginDate);
		datePeriod.setmEndDate(mEndDate);

		return datePeriod;
	}

	/**
	 * 功能描述：获取运动统计数据
	 * @param helper   数据库帮助类对象
	 * @param table    数据库表名
	 * @param uId     用户id
	 * @param macId   设备mac地址
	 * @param type 运动类型
	 * @param beginDate  数据开始时间
	 * @param endDate  数据结束时间
	 */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper helper, String table, String uId, String macId, int type, String beginDate, String endDate) {

		// 构造返回数据
		SportHistory items = new SportHistory();
		Cursor cur = null;
		try {
			// type 1 also matches rows of type 2; every other type matches only itself. Rows whose
			// uid or macid is null match any user or device.
			if(type == 1) {
				// table is concatenated into the SQL, so it must be one of the sport tables;
				// beginDate and endDate are compared as text with an inclusive BETWEEN, so they
				// should use the same format as that table's adddate.
				cur = db.rawQuery("SELECT step,distance,calorie,type,adddate FROM " + table
								+ " WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and ( type = ? or type = ? ) and adddate between ? and ?"
						, new String[] { uId, macId, String.valueOf(1), String.valueOf(2), beginDate, endDate});
			} else {
				cur = db.rawQuery("SELECT step,distance,calorie,type,adddate FROM " + table
								+ " WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and type = ? and adddate between ? and ?"
						, new String[] { uId, macId, String.valueOf(type), beginDate, endDate });
			}

			// 数据表的列位置
			int nStep = cur.getColumnIndex("step");
			int nDistance = cur.getColumnIndex("distance");
			int nCal = cur.getColumnIndex("calorie");
			int nAddDate = cur.getColumnIndex("adddate");

			while (cur.moveToNext()) {
				int step = cur.getInt(nStep);			//步数
				int distance = cur.getInt(nDistance);			//距离
				int cal = cur.getInt(nCal);				//卡路里
				String addDate = cur.getString(nAddDate);		//添加时间

				// Items are keyed by their adddate string, the period key of the chosen table.
				items.addHistoryItem(addDate, new SportHistoryItem(step, distance, cal, addDate));
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return items;
	}

	/**
	 * 功能描述：获取sleep history 的数据
	 * @param helper   数据库帮助类对象
	 * @param table    数据库表名
	 * @param uId     用户id
	 * @param macId   设备mac地址
	 * @param beginDate  数据开始时间
	 * @param endDate  数据结束时间
	 */
	public static SleepHistory getSleepHistory(IBraceletplusSQLiteHelper helper, String table, String uId, String macId, String beginDate, String endDate) {

		// 构造返回数据
		SleepHistory items = new SleepHistory();
		Cursor cur = null;
		try {
			// Same range and null-matching rules as getSportHistory, without a type filter,
			// because the sleep tables hold one row per period.
			cur = db.rawQuery("SELECT awake, extremelylight, light, deep, adddate FROM " + table+
							" WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and adddate between ? and ?"
				, new String[] { uId, macId, beginDate, endDate });

			// 数据表的列位置
			int nAwake = cur.getColumnIndex("awake");
			int nExtremelyLight = cur.getColumnIndex("extremelylight");
			int nLight= cur.getColumnIndex("light");
			int nDeep = cur.getColumnIndex("deep");
			int nAddDate = cur.getColumnIndex("adddate");

			while (cur.moveToNext()) {
				int awake = cur.getInt(nAwake);
				int extremelylight = cur.getInt(nExtremelyLight);
				int light = cur.getInt(nLight);
				int deep = cur.getInt(nDeep);
				String addDate = cur.getString(nAddDate);
				// The container receives the four running totals of each period as stored, without
				// conversion.
				items.addHistoryItem(addDate, new SleepHistoryItem(awake, extremelylight, light, deep));
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return items;
	}

	/**
	 * 功能描述：获取指定日期的运动合计数据
	 * @param helper   数据库帮助类对象
	 * @param uId     用户id
	 * @param macId   设备mac地址
	 * @param date     运动日付
	 * @param type 运动类型
	 */
	public static SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper helper, String uId, String macId, String date, int type) {

		// 日付
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		ParsePosition pos = new ParsePosition(0);
		// date must be "yyyy-MM-dd"; on a parse failure parse returns null and the next line
		// throws a NullPointerException.
		Date currentDate = simpleDateFormat.parse(date, pos);
		// Adds one day in milliseconds to get the upper bound as the next day's date string.
		Date tempDate = new Date(currentDate.getTime() + 24 * 60 * 60 * 1000);
		String tempDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(tempDate);

		// 步数
		int sumStep = 0;
		// 距离
		int sumDistance = 0;
		// 卡路里
		int sumCal = 0;

		Cursor cur = null;
		try {
			// The text range captures one whole day of minute keys: "D 00:00" sorts after "D"
			// because it is longer with the same start, "D 23:59" sorts before the next day "N",
			// and "N 00:00" sorts after "N", so it is left out.
			if(type == 1) {
				cur = db.rawQuery("SELECT step,distance,calorie FROM sport_history" +
								" WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and ( type = ? or type = ? ) and adddate between ? and ?"
						, new String[] { uId, macId, String.valueOf(1), String.valueOf(2), date, tempDateStr });
			} else {
				cur = db.rawQuery("SELECT step,distance,calorie FROM sport_history" +
								" WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and type = ? and adddate between ? and ?"
						, new String[] { uId, macId, String.valueOf(type), date, tempDateStr });
			}

			// 数据表的列位置
			int nStep = cur.getColumnIndex("step");
			int nDistance = cur.getColumnIndex("distance");
			int nCal = cur.getColumnIndex("calorie");

			// Sums every minute row of the day; when none match, the item holds zeros and an empty
			// date label.
			while (cur.moveToNext()) {
				sumStep += cur.getInt(nStep);			//步数
				sumDistance += cur.getInt(nDistance);			//距离
				sumCal += cur.getInt(nCal);				//卡路里
			}

		} finally {
			if (cur != null)
				cur.close();
		}

		return new SportHistoryItem(sumStep, sumDistance, sumCal, "");
	}

	/**
	 * 功能描述：插入一条设备数据到 device_info 表
	 * @param helper   数据库帮助类对象
	 * @param dName    设备蓝牙名称
	 * @param macId    设备mac地址
	 * @param type     设备型号
	 */
	public static void insertDeviceInfoData(IBraceletplusSQLiteHelper helper, String dName, String macId, String type) {

		ContentValues cv = new ContentValues();
		cv.put("name", dName);
		cv.put("address", macId);
		cv.put("type", type);

		// 日付用
		Date date = new Date();
		// 日付
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		String addDate = sdf.format(date);

		Cursor cur = null;
		try {
			// device_info is treated as a single logical row: if any row exists, all rows are
			// overwritten with the new device; otherwise one row is inserted.
			cur = db.rawQuery("SELECT name,address FROM device_info", null);

			if (cur.moveToNext()) {
				cv.put("adddate", addDate);
				db.update("device_info", cv, null, null);
			} else {
				cv.put("adddate", addDate);
				db.insert("device_info", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 功能描述：删除device_info 数据
	 * @param helper   数据库帮助类对象
	 * @param macId    设备mac地址（未使用）
	 */
	public static boolean deleteDeviceInfoData(IBraceletplusSQLiteHelper helper, String macId) {
		// Empties the whole table; true when it held anything.
		return db.delete("device_info", null, null) > 0;
	}

	/**
	 * 功能描述：获取 device_info 表的数据
	 * @param helper   数据库帮助类对象
	 */
	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper) {

		// 构造返回数据
		BleDeviceItem item = new BleDeviceItem();

		Cursor cur = null;
		try {
			// Reads the first row only, the one insertDeviceInfoData keeps.
			cur = db.rawQuery("SELECT name,address,adddate,type FROM device_info", null);

			// 数据表的列位置
			int nName = cur.getColumnIndex("name");
			int nAddress = cur.getColumnIndex("address");
			int nType = cur.getColumnIndex("type");
			// With an empty table the item keeps whatever its constructor set.
			if (cur.moveToNext()) {
				String bName = cur.getString(nName);
				String bAddress = cur.getString(nAddress);
				String type = cur.getString(nType);
				item.setBleDeviceName(bName);
				item.setBleDeviceAddress(bAddress);
				item.setType(type);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return item;
	}

	/**
	 * 功能描述：接受到新消息数据
	 * @param helper   数据库帮助类对象
	 * @param contentStr    内容
	 * @param type     消息类型
	 */
	public static boolean addNoticeContent(IBraceletplusSQLiteHelper helper, String contentStr, int type) {

		ContentValues cv = new ContentValues();
		cv.put("content", contentStr);

		// New notices get state 1; deleteNoticeContent later sets 2, and getNotices filters on the
		// state it is given.
		cv.put("state", 1);
		cv.put("type", type);

		// 日付用
		Date date = new Date();

		// 日付
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		// The time of arrival is stored as "yyyy-MM-dd HH:mm:ss" in the default zone.
		String addDate = sdf.format(date);

		cv.put("adddate", addDate);

		Cursor cur = null;
		long ret = -1;
		try {
			boolean bExist = false;
			// 类型 1024 的消息总是新增
			if (type != 1024) {
				// For any other type the table holds at most one notice of that type: new content
				// replaces the earlier row's content, time and state, and the state goes back to
				// 1.
				cur = db.rawQuery("SELECT content FROM notice_message WHERE type == ?"
						, new String[]{String.valueOf(type)});

				if (cur.moveToNext()) {
					bExist = true;
				}
			}
			if (bExist) {
				// With more than one row of the type, all of them are overwritten.
				ret = db.update("notice_message", cv, "type == ?", new String[]{String.valueOf(type)});
			} else {
				ret = db.insert("notice_message", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// update gives a row count and insert a row id or -1, so success is ret > 0 in both
		// branches.
		return ret > 0;
	}

	/**
	 * 功能描述：通知消息移动到废纸篓
	 * @param helper   数据库帮助类对象
	 * @param id    ID
	 */
	public static boolean deleteNoticeContent(IBraceletplusSQLiteHelper helper, int id) {

		// A soft delete: state 2 removes the row from results filtered on state 1 but keeps it in
		// the table; deleteAllNoticeContent is the call that removes rows.
		int state = 2;
		ContentValues cv = new ContentValues();
		cv.put("state", state);

		// 数据库更新处理
		return db.update("notice_message", cv, "id == ?", new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * 功能描述：删除所有通知消息
	 * @param helper   数据库帮助类对象
	 */
	public static boolean deleteAllNoticeContent(IBraceletplusSQLiteHelper helper) {
		// Removes every notice of every type and state.
		return db.delete("notice_message", null, null) > 0;
	}

	/**
	 * 功能描述：查询通知消息
	 * @param helper   数据库帮助类对象
	 * @param state    通知消息状态
	 */
	public static NoticeItems getNotices(IBraceletplusSQLiteHelper helper, int state) {
		// 构造返回数据
		NoticeItems items = new NoticeItems();

		Cursor cur = null;
		try {
			// No ORDER BY; items are keyed by row id in the container.
			cur = db.rawQuery("SELECT id, content, adddate FROM notice_message WHERE state = ?", new String[] { String.valueOf(state) });

			// 数据表的列位置
			int nId = cur.getColumnIndex("id");
			int nContent = cur.getColumnIndex("content");
			int nAddDate = cur.getColumnIndex("adddate");

			while (cur.moveToNext()) {
				int id = cur.getInt(nId);
				String content = cur.getString(nContent);
				String addDate = cur.getString(nAddDate);

				NoticeItem noticeItem= new NoticeItem(id, content, addDate);
				items.addHistoryItem(id, noticeItem);

			}

		} finally {
			if (cur != null)
				cur.close();
		}

		return items;
	}

	/**
	 * 功能描述：追加或更新 running_data 数据
	 * @param helper   数据库帮助类对象
	 * @param name     KEY
	 * @param runningData    数据值
	 */
	public static boolean addRunningData(IBraceletplusSQLiteHelper helper, String name, String runningData) {

		// running_data is a plain key/value store of strings; the stride used by
		// getRunningHistoryKeyinfos2 is read from it.
		ContentValues cv = new ContentValues();
		cv.put("key", name);
		cv.put("value", runningData);

		long ret = -1;
		Cursor cur = null;
		try {
			// Upsert by key: an existing key has its value replaced, otherwise a row is added; the
			// return is true on success in either branch.
			cur = db.rawQuery("SELECT key,value FROM running_data WHERE key == ?", new String[]{name});

			if (cur.moveToNext()) {
				ret = db.update("running_data", cv, "key == ?", new String[]{name});
			} else {
				ret = db.insert("running_data", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return ret > 0;
	}

	/**
	 * 功能描述：获取 running_data 数据
	 * @param helper   数据库帮助类对象
	 * @param key       KEY
	 * @param defaultVal    取不到值的时候的默认值
	 */
	public static String getRunningData(IBraceletplusSQLiteHelper helper, String key, String defaultVal) {

		String runningData = defaultVal;

		Cursor cur = null;
		try {
			// Missing key gives defaultVal; if several rows share the key, the last one the cursor
			// returns wins.
			cur = db.rawQuery("SELECT value FROM running_data WHERE key = ?", new String[]{key});
			// 数据表的列位置
			int nValue = cur.getColumnIndex("value");

			while (cur.moveToNext()) {
				runningData = cur.getString(nValue);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return runningData;
	}

	/**
	 * 功能描述：删除 running_data 数据
	 * @param helper   数据库帮助类对象
	 * @param key       KEY
	 */
	public static void delRunningData(IBraceletplusSQLiteHelper helper, String key) {
		// Removes every row with the key; a missing key is not an error.
		db.delete("running_data", "key == ?", new String[] { key });
	}

	/**
	 * 功能描述：插入一条绑定设备数据到 binded_device_info 表
	 * @param helper   数据库帮助类对象
	 * @param name    设备蓝牙名称
	 * @param macId    设备mac地址
	 * @param nickname     设备昵称
	 * @param bindedDate 绑定时间
	 */
	public static void insertBindedDeviceInfoData(IBraceletplusSQLiteHelper helper, String name, String macId, String nickname, String bindedDate) {
		ContentValues cv = new ContentValues();
		// macId must be a decimal number string, since Long.valueOf throws NumberFormatException
		// otherwise; the string from SysUtils.macIdToMacString must have an even length.
		String macIdStr = SysUtils.macIdToMacString(Long.valueOf(macId));
		int macIdStrLen = macIdStr.length();
		String formatedMacId="";
		// Inserts a colon after every pair of characters except the last, e.g. "AABBCC" becomes
		// "AA:BB:CC".
		for(int i=0;i<macIdStrLen;i=i+2){
			formatedMacId = formatedMacId + macIdStr.substring(i, i+2);
			// The last pair starts at length - 2, so no colon is added after it.
			if(i < macIdStrLen - 2){
				formatedMacId = formatedMacId + ":";
			}
		}

		cv.put("name", name);
		cv.put("address", formatedMacId);
		cv.put("nickname", nickname);
		cv.put("bindeddate", bindedDate);

		//数据库更新处理
		db.insert("binded_device_info", null, cv);
	}

	/**
	 * 功能描述：获取绑定设备  binded_device_info 表的数据
	 * @param helper   数据库帮助类对象
	 */
	public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper helper) {

		// 构造返回数据
		BleDeviceItems items = new BleDeviceItems();

		Cursor cur = null;
		try {
			// No ORDER BY; each device is keyed by its row id.
			cur = db.rawQuery("SELECT id, name, address, nickname, bindeddate FROM binded_device_info", null);

			// 数据表的列位置
			int nId = cur.getColumnIndex("id");
			int nName = cur.getColumnIndex("name");
			int nAddress = cur.getColumnIndex("address");
			int nNickName = cur.getColumnIndex("nickname");
			int nBindedDate = cur.getColumnIndex("bindeddate");

			while (cur.moveToNext()) {
				int id = cur.getInt(nId);
				String name = cur.getString(nName);
				String address = cur.getString(nAddress);
				String nickname = cur.getString(nNickName);
				String bindedDate = cur.getString(nBindedDate);

				// Only name, address, nickname and bindeddate come from the row; the last two
				// constructor arguments are fixed for every item.
				BleDeviceItem bleDeviceItem = new BleDeviceItem(name, address, nickname, bindedDate, 0, "xMan");
				items.addItem(id, bleDeviceItem);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return items;
	}

	/**
	 * 功能描述：删除 binded_device_info 数据
	 * @param helper   数据库帮助类对象
	 */
	public static boolean deleteBindedDeviceInfoData(IBraceletplusSQLiteHelper helper) {
		// Removes every bound device; true when any row existed.
		return db.delete("binded_device_info", null, null) > 0;
	}

	/**
	 * 功能描述：插入一条睡眠数据记录到 sleep_history 表，并累计到统计表
	 * @param helper   数据库帮助类对象
	 * @param uid      用户id
	 * @param macid    设备mac地址
	 * @param startMinute    开始分钟(当天的分钟数)
	 * @param periodMinute   此项记录持续时间
	 * @param state   睡眠状态
	 * @param addDate    记录时间(yyyy-MM-dd HH:mm:ss)
	 */
	@SuppressLint("LongLogTag")
	public static void addSleeptHistoryData(IBraceletplusSQLiteHelper helper, String uid, String macid,int startMinute, int periodMinute, int state, String addDate) {

		//每天、每个小时、每月对应生成存储的数据
		String minuteStr = addDate.substring(0, addDate.length() - 3);
		// addDate must be the 19-character "yyyy-MM-dd HH:mm:ss"; the trims give minute, day and
		// month keys as in addSportHistoryData, while the hour key below is built from dayStr and
		// the hour of startMinute rather than from addDate's hour.
		String hourStr = addDate.substring(0, addDate.length() - 6);
		String dayStr = addDate.substring(0, addDate.length() - 9);
		String monthStr = addDate.substring(0, addDate.length() - 12);

		// Returns the minutes added compared with a stored row of the same uid, macid, startMinute
		// and minute key, so a resent record adds only the difference: stored 20 and new 25 gives
		// 5, a first send of 25 gives 25.
		int periodTotal = addSleepHistoryDataInner(helper, "sleep_history", uid, macid
				, startMinute
				, periodMinute
				, state
				, minuteStr);

		int sleepState = 0;

		// state above 3 gives 30, 2 or 3 gives 20, 1 gives 10, and 0 or below gives 0, the levels
		// the statistic helper adds into awake, extremelylight, light and deep.
		if (state > 3) {
			sleepState = 30;
		} else if (state > 1) {
			sleepState = 20;
		} else if (state > 0) {
			sleepState = 10;
		}

		// startMinute counts minutes from midnight: 75 gives hour 1 and minute 15.
		int hour = startMinute / 60;
		int startminute = startMinute % 60;

		// Logs the start time as HH:mm followed by the period and the added minutes.
		Log.i(TAG, TAG_CONTENT + "initData sleep item info: " + String.format("%1$s - %2$02d - %3$02d",
				String.format("%1$02d:%2$02d",
						hour,
						startminute
				),
				periodMinute,
				periodTotal
		));

		// periodTotal is multiplied by 60 before being added, so 5 added minutes add 300; the key
		// is dayStr followed by a two-digit hour, e.g. "yyyy-MM-dd 01", the same shape as the hour
		// keys written by addSportHistoryData.
		addSleepHistoryDataInner(helper, "sleep_history_statistic_hour", uid, macid
				, periodTotal * 60
				, sleepState
				, String.format("%1$s %2$02d"
						,dayStr
						,hour
				));

		// Day and month buckets use addDate's date directly; there is no noon shift here.
		addSleepHistoryDataInner(helper, "sleep_history_statistic_day", uid, macid, periodTotal * 60, sleepState, dayStr);
		addSleepHistoryDataInner(helper, "sleep_history_statistic_month", uid, macid, periodTotal * 60, sleepState, monthStr);


	}

	/**
	 * 功能描述：插入一条记录到 sleep_history 表
	 * @param helper   数据库帮助类对象
	 * @param startMinute    开始分钟
	 * @param periodMinute   此项记录持续时间
	 * @param state   睡眠状态
	 * @param addDate    记录时间
	 * @return 相对于已有记录新增的持续时间
	 */
	public static int addSleepHistoryDataInner(IBraceletplusSQLiteHelper helper, String sleep_history_table_name, String uid, String macid, int startMinute, int periodMinute, int state, String addDate) {
		// Writes one raw sleep record keyed by uid, macid, startMinute and addDate in the named
		// table and returns how much periodMinute grew compared with the stored row.
		// sleep_history_table_name is concatenated into the SQL.
		ContentValues cv = new ContentValues();

		boolean isExistSportHistory = false;
		Cursor cur = null;
		int sumPeriodMinute = 0;
		int addedPeriodMinute = 0;
		try {
			cur = db.rawQuery(
					"SELECT startminute,periodminute,state FROM " + sleep_history_table_name
					+ " WHERE uid = ? and macid = ? and startminute = ? and adddate == ?"
					, new String[] { uid, macid, String.valueOf(startMinute), addDate });

			int nPeriodminute = cur.getColumnIndex("periodminute");

			if (cur.moveToNext()) {
				isExistSportHistory = true;
				sumPeriodMinute = sumPeriodMinute + cur.getInt(nPeriodminute);
			}
			// Closed before the write so no cursor is open during update or insert.
			cur.close();

			if (isExistSportHistory == true) {
				// Can be negative when a resend reports a shorter period; the row still takes the
				// new periodMinute.
				addedPeriodMinute = periodMinute - sumPeriodMinute;
			} else {
				addedPeriodMinute = periodMinute;
			}

			cv.put("startminute", startMinute);
			cv.put("periodminute", periodMinute);
			cv.put("state", state);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);

			if (isExistSportHistory == true) {
				// The update key repeats the lookup's four values, so it rewrites the row just
				// read.
				db.update(sleep_history_table_name
						, cv
						, " uid = ? and macid = ? and startminute = ? and adddate == ?"
						, new String[] {uid, macid, String.valueOf(startMinute), addDate });
			} else {
				db.insert(sleep_history_table_name, null, cv);
			}

		} finally {
			if (cur != null)
				cur.close();
		}

		return addedPeriodMinute;
	}

	/**
	 * 功能描述：查询睡眠数据记录 sleep_history 表
	 * @param helper   数据库帮助类对象
	 * @param startTime    开始时间
	 * @param endTime   结束时间
	 */
	public static SleepItemExs getSleepHistoryData(IBraceletplusSQLiteHelper helper, String uid, String macid, String startTime, String endTime) {
		SleepItemExs sleepItemEx = new SleepItemExs();

		Cursor cur = null;
		try {
			// An inclusive text range over sleep_history's minute keys; there is no ORDER BY, and
			// items are keyed by row id.
			cur = db.rawQuery(
					"SELECT id,startminute,periodminute,state FROM sleep_history WHERE uid = ? and macid = ? and adddate between ? and ?"
					, new String[]{uid, macid, startTime, endTime});

			// 数据表的列位置
			int nId = cur.getColumnIndex("id");
			int nStartminute = cur.getColumnIndex("startminute");
			int nPeroidminute = cur.getColumnIndex("periodminute");
			int nState = cur.getColumnIndex("state");

			while (cur.moveToNext()) {
				int id = cur.getInt(nId);
				int startminute = cur.getInt(nStartminute);
				int peroidminute = cur.getInt(nPeroidminute);
				int state = cur.getInt(nState);

				SleepItemEx sleepItemEx1 = new SleepItemEx(startminute, peroidminute, state);
				sleepItemEx.addItem(id, sleepItemEx1);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return sleepItemEx;

	}

	/**
	 * 功能描述：清空用户数据
	 * @param helper   数据库帮助类对象
	 */
	public static void  clearUserData(IBraceletplusSQLiteHelper helper) {

		// Empties the purpose history, all sport and sleep history and statistic tables, health
		// readings and sport_data_history for every user. user_profiles, sport_purpose,
		// device_info, binded_device_info, alarm_info, notice_message, running_data, the run
		// keyinfo and detail tables and the key and download tables are kept.
		db.delete("sport_purpose_history", null, null);
		db.delete("sport_history", null, null);
		db.delete("sport_history_statistic_hour", null, null);
		db.delete("sport_history_statistic_day", null, null);
		db.delete("sport_history_statistic_month", null, null);
		db.delete("sleep_history_statistic_hour", null, null);
		db.delete("sleep_history_statistic_day", null, null);
		db.delete("sleep_history_statistic_month", null, null);
		db.delete("sleep_history", null, null);
		db.delete("health_data_history", null, null);
		db.delete("sport_data_history", null, null);
	}

	/**
	 * 功能描述：添加一条数据到 health_data_history 表
	 * @param helper   数据库帮助类对象
	 * @param dataValue    数据值
	 * @param dataType    数据类型
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper helper, float dataValue, float shrinkValue, int temperatureSymbol, int dataType, String uid, String macid) {

		ContentValues cv = new ContentValues();
		cv.put("type", dataType);
		cv.put("value", dataValue);
		cv.put("shrinkvalue", shrinkValue);
		cv.put("macid", macid);
		cv.put("uid", uid);
		cv.put("temperatureSymbol", temperatureSymbol);
		// temperatureDecimal is always written as 1 by this method, whatever the reading.
		cv.put("temperatureDecimal", 1);

		// adddate is the current second in the default zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String addDate = sdf.format(new Date());

		cv.put("adddate", addDate);

		String strId = "";
		Cursor cur = null;

		try {
			// The lookup filters only on adddate, not on type, uid or macid, so a second reading
			// stored within the same second, of any type, is not inserted.
			cur = db.rawQuery("SELECT id FROM health_data_history WHERE adddate = ?"
					, new String[] { String.valueOf(addDate) });

			int nId = cur.getColumnIndex("id");

			while (cur.moveToNext()) {
				strId = cur.getString(nId);
			}
			// strId stays empty only when no row matched, which is the one case that inserts.
			if ("".equals(strId)) {
				db.insert("health_data_history", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 功能描述：添加一条设备上报的数据到 health_data_history 表
	 * @param helper   数据库帮助类对象
	 * @param dataValue    数据值
	 * @param timestamp    时间戳(秒)
	 * @param dataType    数据类型
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertHealthDataHistoryInfoByDeviceUpload(IBraceletplusSQLiteHelper helper
			, float dataValue
			, float shrinkValue
			, long timestamp
			, int dataType
			, String uid
			, String macid) {
		ContentValues cv = new ContentValues();
		cv.put("type", dataType);
		cv.put("value", dataValue);
		cv.put("shrinkvalue", shrinkValue);
		cv.put("macid", macid);
		cv.put("uid", uid);

		// timestamp is in seconds, hence the * 1000; adddate is its time in the device's default
		// zone.
		Date date = new Date(timestamp * 1000);

		String addDate;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		addDate = sdf.format(date);
		cv.put("adddate", addDate);

		String strId = "";
		Cursor cur = null;

		try {
			// Deduplicates on adddate, type, uid and macid, so a reading the device sends again is
			// stored once.
			cur = db.rawQuery("SELECT id FROM health_data_history WHERE adddate = ? and type = ? and uid = ? and macid = ?"
					, new String[] { String.valueOf(addDate), String.valueOf(dataType), uid, macid });

			int nId = cur.getColumnIndex("id");

			while (cur.moveToNext()) {
				strId = cur.getString(nId);
			}
			if ("".equals(strId)) {
				db.insert("health_data_history", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 功能描述：获取指定时间段内最新的一条健康数据
	 * @param uid   用户uid
	 * @param macId     设备macid
	 * @param type    数据类型 type
	 * @param begindate  开始时间
	 * @param enddate    结束时间
	 */
	public static HealthDataHistoryInfoItem getHealthDataHistoryLastInfo(String uid, String macId, int type, String begindate, String enddate) {

		HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem();

		Cursor cur = null;

		try {
			// Takes the latest row in the range by adddate text order; limit 1 means the loop runs
			// at most once, and with no match the default-constructed item is returned.
			cur = db.rawQuery("SELECT id, value, shrinkvalue, adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? "
							+ "and adddate between ? and ? "
							+ "order by adddate desc limit 1"
					, new String[] { String.valueOf(type), macId, String.valueOf(uid), begindate, enddate });

			int nAddDate = cur.getColumnIndex("adddate");
			int nId= cur.getColumnIndex("id");
			int nValue = cur.getColumnIndex("value");
			int nShrinkValue = cur.getColumnIndex("shrinkvalue");

			while (cur.moveToNext()) {
				String id = cur.getString(nId);
				float value = cur.getFloat(nValue);
				float shrinkvalue = cur.getFloat(nShrinkValue);
				String adddate = cur.getString(nAddDate);

				item = new HealthDataHistoryInfoItem(id,  value, shrinkvalue, adddate, type, macId, uid);

			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return item;
	}

	/**
	 * @param uId        用户ID
	 * @param macId      设备MacId
	 * @param type       查询的类型(心率 血压等)
	 * @param beginDate  开始时间(yyyy-MM-dd HH:mm:ss)
	 * @param endDate    结束时间
	 * @param date_type  strftime 分组格式
	 */
	public static ArrayList<HealthHistoryItem> getHealthDataHistoryInfo(String uId, String macId, int type, String beginDate, String endDate, String date_type) {
		ArrayList<HealthHistoryItem> healthHistory = new ArrayList<HealthHistoryItem>() ;
		Cursor cur = null;

		try {

			// date_type is inserted into the SQL as a strftime pattern: "%Y-%m-%d", for example,
			// yields one row per day with the max, min and average of value and shrinkvalue, and
			// the adddate column of each result holds that bucket string, not a full time.
			cur = db.rawQuery("SELECT id,max(value) as value, min(value) as minvalue,avg(value) as avgvalue,max(shrinkvalue) as maxshrinkvalue, min(shrinkvalue) as minshrinkvalue, avg(shrinkvalue) as avgshrinkvalue,strftime('" + date_type + "', adddate) as adddate FROM health_data_history "
					+ "WHERE type = ? and macid = ? and uid = ? and adddate between ? and ?"
					+ "group by strftime('" + date_type + "', adddate) order by adddate asc"
					, new String[] { String.valueOf(type), macId, String.valueOf(uId), beginDate, endDate });

			//コラム
			int nAddDate = cur.getColumnIndex("adddate");
			int nValue = cur.getColumnIndex("value");
			int nMinValue = cur.getColumnIndex("minvalue");
			int nAVGValue = cur.getColumnIndex("avgvalue");
			int nShrinkValue = cur.getColumnIndex("maxshrinkvalue");
			int nminShrinkValue = cur.getColumnIndex("minshrinkvalue");
			int navgShrinkValue = cur.getColumnIndex("avgshrinkvalue");

			while (cur.moveToNext()) {
				float value = cur.getFloat(nValue);
				float minValue= cur.getFloat(nMinValue);
				float avgValue = cur.getFloat(nAVGValue);
				String adddate = cur.getString(nAddDate);
				float shrinkvalue = cur.getFloat(nShrinkValue);
				float minshrinkValue = cur.getFloat(nminShrinkValue);
				float avgshrinkValue = cur.getFloat(navgShrinkValue);

				healthHistory.add(new HealthHistoryItem(adddate,  value, minValue, avgValue, shrinkvalue, minshrinkValue, avgshrinkValue));
			}
			// Returning from inside try still runs the finally block, so the cursor is closed.
			return healthHistory;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 功能描述：获取健康数据记录
	 * @param type    数据类型 type
	 * @param uId     用户uid
	 * @param macId   设备macid
	 */
	public static HealthDataHistoryInfos getHealthDataHistoryInfos(IBraceletplusSQLiteHelper helper, int type, String uId, String macId) {

		HealthDataHistoryInfos historyInfoDatas = new HealthDataHistoryInfos();

		Cursor cur = null;

		try {
			// Newest first; column names in SQLite are case-insensitive, so addDate sorts by
			// adddate. Items are keyed by adddate.
			cur = db.rawQuery("SELECT id,value,shrinkvalue,adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? "
							+ "ORDER BY addDate DESC"
					, new String[] { String.valueOf(type), macId, String.valueOf(uId)});

			int nId= cur.getColumnIndex("id");
			int nValue = cur.getColumnIndex("value");
			int nShrinkValue = cur.getColumnIndex("shrinkvalue");
			int nAddDate = cur.getColumnIndex("adddate");

			while (cur.moveToNext()) {
				String id = cur.getString(nId);
				float value = cur.getFloat(nValue);
				float shrinkvalue = cur.getFloat(nShrinkValue);
				String adddate = cur.getString(nAddDate);

				HealthDataHistoryInfoItem historyInfoData = new HealthDataHistoryInfoItem(id, value, shrinkvalue, adddate, type, macId, uId);
				historyInfoDatas.addItem(adddate, historyInfoData);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return historyInfoDatas;
	}

	/**
	 * 功能描述：获取运动记录
	 * @param type    数据类型 type
	 * @param uId     用户uid
	 * @param macId   设备macid
	 */
	public static SportHistoryInfos getRunningistoryInfos(IBraceletplusSQLiteHelper helper, int type, String uId, String macId) {

		SportHistoryInfos sportHistoryInfos = new SportHistoryInfos();

		Cursor cur = null;
		try {
			// step, cal and timeLength are stored as text and handed to the item as read, without
			// parsing.
			cur = db.rawQuery("SELECT id,step,cal,timeLength,adddate FROM sport_data_history WHERE type = ? and macid = ? and uid = ? "
							+ "ORDER BY addDate DESC"
					, new String[] { String.valueOf(type), macId, String.valueOf(uId)});

			int nId= cur.getColumnIndex("id");
			int nStep = cur.getColumnIndex("step");
			int nCal = cur.getColumnIndex("cal");
			int nTimeLength = cur.getColumnIndex("timeLength");
			int nAddDate = cur.getColumnIndex("adddate");

			while (cur.moveToNext()) {
				String id = cur.getString(nId);
				String step = cur.getString(nStep);
				String cal = cur.getString(nCal);
				String timeLength = cur.getString(nTimeLength);
				String adddate = cur.getString(nAddDate);

				SportHistoryInfoItem sportHistoryInfoItem = new SportHistoryInfoItem(id, step, cal, timeLength, adddate, type, macId, uId);
				sportHistoryInfos.addItem(adddate, sportHistoryInfoItem);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return sportHistoryInfos;
	}

	/**
	 * 功能描述：获取指定时间的一条运动记录
	 * @param type    数据类型 type
	 * @param uId     用户uid
	 * @param macId   设备macid
	 * @param date   添加时间
	 */
	public static SportHistoryInfoItem getRunningHistoryItem(IBraceletplusSQLiteHelper helper, int type, String uId, String macId, String date) {

		SportHistoryInfoItem sportHistoryInfoItem = null;
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT id,step,cal,timeLength,adddate FROM sport_data_history WHERE type = ? and macid = ? and uid = ? and adddate = ? "
							+ "ORDER BY addDate DESC"
					, new String[] { String.valueOf(type), macId, String.valueOf(uId), date});

			int nId= cur.getColumnIndex("id");
			int nStep = cur.getColumnIndex("step");
			int nCal = cur.getColumnIndex("cal");
			int nTimeLength = cur.getColumnIndex("timeLength");
			int nAddDate = cur.getColumnIndex("adddate");

			// If several rows match, the loop keeps the last one returned; null when none match.
			while (cur.moveToNext()) {
				String id = cur.getString(nId);
				String step = cur.getString(nStep);
				String cal = cur.getString(nCal);
				String timeLength = cur.getString(nTimeLength);
				String adddate = cur.getString(nAddDate);

				sportHistoryInfoItem = new SportHistoryInfoItem(id, step, cal, timeLength, adddate, type, macId, uId);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return sportHistoryInfoItem;
	}

	/**
	 * 功能描述：保存一条运动记录（先删除同一时间的记录）
	 * @param step    步数
	 * @param cal     卡路里
	 * @param timeLength   运动时长
	 * @param date   添加时间
	 * @param type    数据类型 type
	 * @param uId     用户uid
	 * @param macId   设备macid
	 */
	@SuppressLint("LongLogTag")
	public static void insertRunningHistoryInfo(IBraceletplusSQLiteHelper helper, String step, String cal, String timeLength, String date, int type, String uId, String macId) {

		// Deletes every sport_data_history row with this adddate, whatever its type, uid or macid,
		// before inserting, so the date acts as the record's key.
		int result = db.delete("sport_data_history", "adddate=?", new String[]{date});
		// Logs how many rows the delete removed.
		Log.i(TAG, "db displayData :" + result);

		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("step", step);
		cv.put("cal", cal);
		cv.put("timeLength", timeLength);
		cv.put("macid", macId);
		cv.put("uid", uId);
		cv.put("adddate", date);

		db.insert("sport_data_history", null, cv);
	}

	//结束SQL操作
	@Override
	public synchronized void close() {
		// Closes the shared static db, so every other instance and the static methods lose their
		// connection; the next constructor call reopens it because isOpen then returns false.
		db.close();
		super.close();
	}

	/**
	 * 插入一条运动数据记录到 running_history_detailinfo 表
	 */
	public static void insertRunningHistoryDetailinfo(IBraceletplusSQLiteHelper helper, String running_id
			, double latitude
			, double longitude
			, float direction
			, double altitude
			, int locType
			, float radius
			, int satellite_number
			, float speed
			, String macid
			, String uid) {


		// heartrate, timestamp and satellite-free fields are not set here; heartrate and timestamp
		// take the column default, which is 0 after migration and null on a schema built by
		// onCreate.
		ContentValues cv = new ContentValues();
		cv.put("running_id", running_id);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("direction", direction);
		cv.put("altitude", altitude);
		cv.put("locType", locType);
		cv.put("radius", radius);
		cv.put("satellite_number", satellite_number);
		cv.put("speed", speed);
		cv.put("macid", macid);
		cv.put("uid", uid);
		// adddate is the moment of insertion; getDeviceGpsHeartRate groups points by the minute of
		// this value.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String addDate = sdf.format(new Date());

		cv.put("adddate", addDate);
		db.insert("running_history_detailinfo", null, cv);
	}

	public static void insertRunningHistoryDetailinfoByDevice(IBraceletplusSQLiteHelper helper, String running_id, double latitude, double longitude, float direction, double altitude, int locType, float radius, int heartrate, float speed, String uid, String macid, long timestamp) {

		ContentValues cv = new ContentValues();
		cv.put("running_id", running_id);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("direction", direction);
		cv.put("altitude", altitude);
		cv.put("locType", locType);
		cv.put("radius", radius);
		cv.put("heartrate", heartrate);
		cv.put("speed", speed);
		cv.put("macid", macid);
		cv.put("uid", uid);
		// Here timestamp arrives in milliseconds: the timestamp column gets seconds (90,500 ms
		// stores 90), and adddate gets the formatted time of the millisecond value in the default
		// zone.
		cv.put("timestamp", timestamp / 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		date.setTime(timestamp);
		cv.put("adddate", sdf.format(date));
		db.insert("running_history_detailinfo", null, cv);
	}

	/**
	 * 删除 running_history_keyinfo 表的数据
	 */
	public static void DeleteRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String id) {
		// Only the keyinfo row is removed; detail points whose running_id equals this id stay in
		// running_history_detailinfo.
		db.delete("running_history_keyinfo", " id == ? ", new String[] { String.valueOf(id)});
	}

	/**
	 * 更新 running_history_keyinfo 表的数据
	 */
	public static void updateRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String id, int type, long totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid, String uid) {

		// starttime and adddate are left as they were; only the totals, pace and closed flag
		// change.
		ContentValues cv = new ContentValues();

		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);
		db.update("running_history_keyinfo", cv, "id == ? and type == ? and macid == ? and uid == ?",
				new String[] { id, String.valueOf(type), macid, uid });
	}

	/**
	 * 插入一条运动数据记录到 running_history_keyinfo 表
	 */
	public static void insertRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String id
			, String starttime
			, int type
			, long totaltime
			, int totaldistance
			, int totalstep
			, int totalcalories
			, int pace
			, int closed
			, String macid
			, String uid) {

		boolean isExistSportHistory = false;
		Cursor cur = null;
		try {
			cur = db.rawQuery(
					"SELECT starttime FROM running_history_keyinfo WHERE id == ?"
					, new String[] { id });

			// The existence check is on id alone, the text primary key.
			if (cur.moveToNext()) {
				isExistSportHistory = true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// An existing row gets every field replaced, including starttime.
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("starttime", starttime);
		cv.put("type", type);
		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);
		cv.put("macid", macid);
		cv.put("uid", uid);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String addDate = sdf.format(new Date());

		// adddate is reset to the current time on every call, insert or update.
		cv.put("adddate", addDate);
		if (isExistSportHistory == true) {
			db.update("running_history_keyinfo", cv, "id == ? and type == ? and macid == ? and uid == ?",
					new String[] { id, String.valueOf(type), macid, uid });
		} else {
			db.insert("running_history_keyinfo", null, cv);
		}
	}

	/**
	 * 获取已结束的运动记录 running_history_keyinfo 表的数据
	 * runTypeList 为空时填入默认的全部运动类型
	 */
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos2(IBraceletplusSQLiteHelper helper, ArrayList<Integer> runTypeList, String macid, String uid) {

		// An empty list is filled in place, so the caller's list keeps these values afterwards.
		// Repeated values such as 35 to 38 only repeat entries inside IN and do not change the
		// result.
		if (runTypeList.size() == 0) {
			runTypeList.add(1);
			runTypeList.add(2);
			runTypeList.add(0);
			runTypeList.add(3);
			runTypeList.add(4);
			runTypeList.add(5);
			runTypeList.add(6);
			runTypeList.add(35);
			runTypeList.add(36);
			runTypeList.add(37);
			runTypeList.add(7);
			runTypeList.add(8);
			runTypeList.add(9);
			runTypeList.add(10);
			runTypeList.add(11);
			runTypeList.add(12);
			runTypeList.add(38);
			runTypeList.add(13);
			runTypeList.add(14);
			runTypeList.add(15);
			runTypeList.add(16);
			runTypeList.add(17);
			runTypeList.add(18);
			runTypeList.add(19);
			runTypeList.add(20);
			runTypeList.add(21);
			runTypeList.add(22);
			runTypeList.add(23);
			runTypeList.add(24);
			runTypeList.add(25);
			runTypeList.add(26);
			runTypeList.add(27);
			runTypeList.add(28);
			runTypeList.add(29);
			runTypeList.add(30);
			runTypeList.add(31);
			runTypeList.add(32);
			runTypeList.add(33);
			runTypeList.add(34);
			runTypeList.add(35);
			runTypeList.add(36);
			runTypeList.add(37);
			runTypeList.add(38);
		}

		// 这些类型的记录不限定设备
		ArrayList<Integer> stepTypeList = new ArrayList<Integer>();
		stepTypeList.add(0);
		stepTypeList.add(1);
		stepTypeList.add(2);
		stepTypeList.add(3);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stepTypeList.size(); i++) {
			sb.append(" type = ");
			sb.append(String.valueOf(stepTypeList.get(i)));
			sb.append(" or");
		}
		// Each entry appends " type = N or"; the two deleteCharAt calls remove the trailing "or",
		// leaving " type = 0 or type = 1 or type = 2 or type = 3 " with a trailing space.
		sb.deleteCharAt(sb.length() - 1);
		sb.deleteCharAt(sb.length() - 1);


		Cursor cur = null;
		RunningHistoryKeyInfos items = new RunningHistoryKeyInfos();
		try {
			StringBuilder sb2 = new StringBuilder();
			for (int i = 0; i < runTypeList.size(); i++) {
				sb2.append('?');
				sb2.append(',');
			}
			// Drops the trailing comma, so n entries give "?,?,…,?"; the list is never empty here
			// because of the fill above.
			sb2.deleteCharAt(sb2.length() - 1);

			ArrayList<String> tempList = new ArrayList<String>();
			for (int i = 0; i < runTypeList.size(); i++) {
				tempList.add(String.valueOf(runTypeList.get(i)));
			}
			// The argument order must match the placeholders: the type values first, then macid,
			// then uid.
			tempList.add(macid);
			tempList.add(String.valueOf(uid));

			String[] args = new String[tempList.size()];
			for (int i = 0; i < tempList.size(); i++) {
				args[i] = tempList.get(i);
			}
			// closed = 1 keeps only sessions marked closed by the insert or update methods;
			// results come newest first by starttime text.
			String querySql = "SELECT id,starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,type,adddate FROM " +
					"running_history_keyinfo WHERE type in(" + sb2.toString() + ")" +
					" and " +
					"(" +
					"(macid = ?) " +
					"or " +
					"( " + sb.toString() + " ) " +
					") " +
					"and uid = ? and closed = 1 ORDER BY starttime DESC";
			cur = db.rawQuery(querySql, args);


			// 数据表的列位置
			int nId = cur.getColumnIndex("id");
			int nStartTime = cur.getColumnIndex("starttime");
			int nTotalTime = cur.getColumnIndex("totaltime");
			int nTotalDistance = cur.getColumnIndex("totaldistance");
			int nTotalStep = cur.getColumnIndex("totalstep");
			int nTotalCalories = cur.getColumnIndex("totalcalories");
			int nPace = cur.getColumnIndex("pace");
			int nClosed = cur.getColumnIndex("closed");
			int nType = cur.getColumnIndex("type");
			int nAddDate = cur.getColumnIndex("adddate");

			while (cur.moveToNext()) {
				String id = cur.getString(nId);
				String starttime = cur.getString(nStartTime);
				int totaltime = cur.getInt(nTotalTime);
				int totaldistance = cur.getInt(nTotalDistance);
				int totalstep = cur.getInt(nTotalStep);
				int totalcalories = cur.getInt(nTotalCalories);
				int pace = cur.getInt(nPace);
				int closed = cur.getInt(nClosed);
				int type = cur.getInt(nType);
				String adddate = cur.getString(nAddDate);

				// For types outside 0 to 6 and 12 the stored distance is replaced by steps times
				// stride divided by 100: 1000 steps with the default stride "70" give 1000 * 70 /
				// 100 = 700. A stored StepStride that is not a number makes parseFloat throw.
				if (type != 0
						&& type != 1
						&& type != 2
						&& type != 3
						&& type != 4
						&& type != 5
						&& type != 6
						&& type != 12
						) {
					String strideString = getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", "70");
					float stride = Float.parseFloat(strideString);
					// 距离由步数和步幅(厘米)计算
					totaldistance = (int)(totalstep * stride / 100);
				}
				RunningHistoryKeyInfoItem item = new RunningHistoryKeyInfoItem(id, starttime, totaltime, totaldistance, totalstep, totalcalories, pace, closed, adddate, type, macid, uid);
				// Items are keyed by starttime; macid and uid come from the arguments, not from
				// the row.
				items.addItem(starttime, item);
			}
		} finally {
			if (cur != null)
				cur.close();
		}


		return items;
	}

	/**
	 * 按分钟取得运动记录的平均心率（不含为0的值）
	 */
	public static ArrayList<GpsHeartItem> getDeviceGpsHeartRate(IBraceletplusSQLiteHelper helper, String running_id, String uid) {
		ArrayList<GpsHeartItem> items = new ArrayList<GpsHeartItem>();


		Cursor cur = null;
		try {
			// Averages heartrate per minute of adddate for one session; minutes whose average
			// reads as 0 are skipped.
			cur = db.rawQuery("SELECT avg(heartrate) as heartrate ,strftime('%Y-%m-%d %H:%M', adddate) as adddate FROM running_history_detailinfo WHERE running_id = ? and uid = ? group by strftime('%Y-%m-%d %H:%M', adddate)"
					, new String[] {running_id, uid});

			// 数据表的列位置
			int nheartRate = cur.getColumnIndex("heartrate");
			int nAddDate = cur.getColumnIndex("adddate");
			// The pattern matches the strftime output '%Y-%m-%d %H:%M', and the resulting
			// timestamp is the start of that minute in milliseconds, in the default zone.
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			while (cur.moveToNext()) {
				int heartRate = cur.getInt(nheartRate);
				if (heartRate != 0) {
					String adddate = cur.getString(nAddDate);
					Date d = format1.parse(adddate);
					long timestamp = d.getTime();
					GpsHeartItem gpsHeartItem = new GpsHeartItem(timestamp, heartRate);

					items.add(gpsHeartItem);
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}

		return items;
	}

	/**
	 * 取得走行记录 running_history_detailinfo 表的数据
	 */

	public static RunningHistoryDetailInfoList getRunningHistoryDetailinfo(IBraceletplusSQLiteHelper helper, String running_id, String uid) {

		RunningHistoryDetailInfoList items = new RunningHistoryDetailInfoList();

		Cursor cur = null;
		try {
			// No ORDER BY; points come in the order SQLite returns them, and each item carries
			// running_id from the argument.
			cur = db.rawQuery("SELECT id,latitude,longitude,direction,altitude,locType,radius,satellite_number,heartrate,speed,macid,uid, timestamp FROM running_history_detailinfo WHERE running_id = ? and uid = ? "
					, new String[] { running_id, uid });

			// 数据表的列位置
			int nId = cur.getColumnIndex("id");
			int nLatitude = cur.getColumnIndex("latitude");
			int nLongitude = cur.getColumnIndex("longitude");
			int nDirection = cur.getColumnIndex("direction");
			int nAltitude = cur.getColumnIndex("altitude");
			int nLocType = cur.getColumnIndex("locType");
			int nRadius = cur.getColumnIndex("radius");
			int nSatelliteNumber = cur.getColumnIndex("satellite_number");
			int nHeartrate = cur.getColumnIndex("heartrate");
			int nSpeed = cur.getColumnIndex("speed");
			int nMacid = cur.getColumnIndex("macid");
			int nUid = cur.getColumnIndex("uid");
			int nTimestamp = cur.getColumnIndex("timestamp");

			while (cur.moveToNext()) {
				int id = cur.getInt(nId);
				float latitude = cur.getFloat(nLatitude);
				float longitude = cur.getFloat(nLongitude);
				int direction = cur.getInt(nDirection);
				float altitude = cur.getFloat(nAltitude);
				int locType = cur.getInt(nLocType);
				float radius = cur.getFloat(nRadius);
				int satelliteNumber = cur.getInt(nSatelliteNumber);
				int heartrate = cur.getInt(nHeartrate);
				int speed = cur.getInt(nSpeed);
				String macid = cur.getString(nMacid);
				String localuid = cur.getString(nUid);
				int timestamp = cur.getInt(nTimestamp);

				RunningHistoryDetailInfoItem model = new RunningHistoryDetailInfoItem(
						id
						, running_id
						, latitude
						, longitude
						, direction
						, altitude
						, locType
						, radius
						, satelliteNumber
						, heartrate
						, speed
						, macid, localuid
						, timestamp);
				items.addItem(model);

			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return items;
	}

	/**
	 * Sets isupload on one row, by id, in the named table; the no-upload queries filter on this
	 * column. table is concatenated into the SQL. Exceptions are printed and not rethrown, so the
	 * caller gets no failure signal.
	 */
	public static void updateSportHistoryId(IBraceletplusSQLiteHelper helper, String table, int id, int isupload) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("isupload", isupload);

			db.update(table, cv, "id == ?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances currentkey on download_data row id and rewrites its uid; once currentkey reaches
	 * targetkey, getDownloadData stops returning the row. Errors are printed and not rethrown.
	 */
	public static void updateDownloadTask(String uid, int id, int currentKey) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("uid", uid);
			cv.put("currentkey", currentKey);

			db.update("download_data", cv, "id == ?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as updateDownloadTask, on download_data_bodyfunction.
	 */
	public static void updateDownloadTask_body(String uid, int id, int currentKey) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("uid", uid);
			cv.put("currentkey", currentKey);

			db.update("download_data_bodyfunction", cv, "id == ?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * id is an integer primary key, so SQLite assigns the next rowid; getDownloadData later hands
	 * that id back for updates.
	 */
	public static void insertDownloadTask(String uid, int currentKey, int targetKey) {
		ContentValues cv = new ContentValues();
		cv.put("currentkey", currentKey);
		cv.put("targetkey", targetKey);
		cv.put("uid", uid);

		db.insert("download_data", null, cv);
	}

	/**
	 * Same as insertDownloadTask, on download_data_bodyfunction.
	 */
	public static void insertDownloadTask_body(String uid, int currentKey, int targetKey) {
		ContentValues cv = new ContentValues();
		cv.put("currentkey", currentKey);
		cv.put("targetkey", targetKey);
		cv.put("uid", uid);

		db.insert("download_data_bodyfunction", null, cv);
	}


	public static ArrayList<DownloadInfoItem> getDownloadData(String uId) {

		ArrayList<DownloadInfoItem> dslist = new ArrayList<DownloadInfoItem>();
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT id, uid,currentkey,targetkey FROM download_data WHERE uid == ?"
					, new String[]{uId});

			while (cur.moveToNext()) {

				int id = cur.getInt(cur.getColumnIndex("id"));
				int currentkey = cur.getInt(cur.getColumnIndex("currentkey"));
				int targetkey = cur.getInt(cur.getColumnIndex("targetkey"));

				// Only unfinished ranges are returned: current 3 and target 5 is kept, current 5
				// and target 5 is not.
				if (currentkey < targetkey) {
					DownloadInfoItem item = new DownloadInfoItem(id, uId, currentkey, targetkey);
					dslist.add(item);

				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return dslist;
	}


	public static ArrayList<DownloadInfoItem> getDownloadData_body(String uId) {

		ArrayList<DownloadInfoItem> dslist = new ArrayList<DownloadInfoItem>();
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT id, uid,currentkey,targetkey FROM download_data_bodyfunction WHERE uid == ?"
					, new String[]{uId});

			while (cur.moveToNext()) {

				int id = cur.getInt(cur.getColumnIndex("id"));
				int currentkey = cur.getInt(cur.getColumnIndex("currentkey"));
				int targetkey = cur.getInt(cur.getColumnIndex("targetkey"));

				// Same rule as getDownloadData: a row drops out once currentkey reaches targetkey.
				if (currentkey < targetkey) {
					DownloadInfoItem item = new DownloadInfoItem(id, uId, currentkey, targetkey);
					dslist.add(item);

				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return dslist;
	}

	public static int getServerDataDownKey(IBraceletplusSQLiteHelper helper, String uid, String tablename) {
		Cursor cur = null;
		int downkey = 0;

		try {

			// tablename is concatenated into the SQL; the result is 0 when the uid has no row.
			cur = db.rawQuery("SELECT downkey FROM " + tablename + " WHERE uid == ?"
					, new String[]{uid});

			if (cur.moveToNext()) {
				downkey = cur.getInt(cur.getColumnIndex("downkey"));
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return downkey;
	}


	/**
	 * 服务器同步数据KEY
	 *
	 * @param helper 数据库帮助类对象
	 * @param uid    用户id
	 * @param key    同步KEY
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertServerDataKey(IBraceletplusSQLiteHelper helper, String uid, int key) {

		// downkey and key are both set to the same value on every call.
		ContentValues cv = new ContentValues();
		cv.put("downkey", key);
		cv.put("key", key);
		cv.put("uid", uid);

		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT key FROM server_data_key WHERE uid == ? "
					, new String[]{uid});


			// Upsert by uid: one row per user, replaced on later calls.
			if (cur.moveToNext()) {
				db.update("server_data_key", cv, "uid == ? ", new String[]{uid});
			} else {
				db.insert("server_data_key", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Same as insertServerDataKey, on server_data_key_bodyfunction.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertServerDataKey_body(IBraceletplusSQLiteHelper helper, String uid, int key) {

		ContentValues cv = new ContentValues();
		cv.put("downkey", key);
		cv.put("key", key);
		cv.put("uid", uid);

		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT key FROM server_data_key_bodyfunction WHERE uid == ? "
					, new String[]{uid});


			if (cur.moveToNext()) {
				db.update("server_data_key_bodyfunction", cv, "uid == ? ", new String[]{uid});
			} else {
				db.insert("server_data_key_bodyfunction", null, cv);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	public static ArrayList<UploadSport> getNoUploadData(String uid, String macid) {
		ArrayList<UploadSport> list = new ArrayList<UploadSport>();
		// Rows whose isupload is null or 0 count as not uploaded, newest first;
		// updateSportHistoryId is what changes that flag.
		Cursor cur = db.rawQuery("SELECT id,step,distance,calorie,heartrate,type,timezone,isupload,adddate,timestamp FROM sport_history WHERE uid = ? and macid = ? AND (isupload is NULL or isupload = 0) ORDER BY adddate desc"
				, new String[]{uid, macid});
		while (cur.moveToNext()) {
			UploadSport sport = new UploadSport();
			sport.setId(cur.getInt(cur.getColumnIndex("id")));
			sport.setStep(cur.getInt(cur.getColumnIndex("step")));
			sport.setDistance(cur.getInt(cur.getColumnIndex("distance")));
			sport.setCalorie(cur.getInt(cur.getColumnIndex("calorie")));
			sport.setHeartrate(cur.getInt(cur.getColumnIndex("heartrate")));
			sport.setType(cur.getInt(cur.getColumnIndex("type")));

			sport.setSync(cur.getInt(cur.getColumnIndex("isupload")));
			sport.setAdddate(cur.getString(cur.getColumnIndex("adddate")));
			sport.setTimezone(cur.getString(cur.getColumnIndex("timezone")));
			// timestamp is read as an int, which holds epoch seconds.
			sport.setTimestamp(cur.getInt(cur.getColumnIndex("timestamp")));
			list.add(sport);
		}
		return list;

	}

	public static ArrayList<UploadHealthData> getNoUploadHealthData(String uid, String macid) {
		ArrayList<UploadHealthData> list = new ArrayList<UploadHealthData>();
		// Same not-uploaded rule as getNoUploadData, on health_data_history.
		Cursor cur = db.rawQuery("SELECT id,type,value,shrinkvalue,isupload,adddate FROM health_data_history WHERE uid = ? and macid = ? AND (isupload is NULL or isupload = 0) ORDER BY adddate desc"
				, new String[]{uid, macid});
		while (cur.moveToNext()) {

			UploadHealthData data = new UploadHealthData();
			data.setId(cur.getInt(cur.getColumnIndex("id")));
			data.setType(cur.getInt(cur.getColumnIndex("type")));
			data.setValue(cur.getFloat(cur.getColumnIndex("value")));
			data.setShrinkvalue(cur.getFloat(cur.getColumnIndex("shrinkvalue")));
			data.setAdddate(cur.getString(cur.getColumnIndex("adddate")));

			list.add(data);
		}
		return list;
	}

	/**
	 * 功能描述：获取最近一条健康数据的显示值
	 * @param type  数据类型{17, 18}
	 * @param uid   用户id
	 * @param macId   设备mac地址
	 */
	public static String GetHealthDataRecentInfo(IBraceletplusSQLiteHelper helper, int type, String uid, String macId) {

		// The initial text is chosen by type; the loop below overwrites it whenever the query
		// yields a row.
		String valueStr = "0";
		if(type == 17) {
			valueStr = "-/-";
		} else if(type == 18) {
			valueStr = "--";
		}

		Cursor cur = null;
		try {
			// 血压和血氧的取值不一样
			cur = db.rawQuery("SELECT id,max(adddate) as adddate, value, shrinkvalue FROM health_data_history WHERE type = ? and macid = ? and uid = ?"
					, new String[] { String.valueOf(type), macId, String.valueOf(uid) });

			// 数据表的列位置
			int nValue = cur.getColumnIndex("value");
			int nShrinkValue = cur.getColumnIndex("shrinkvalue");
			while (cur.moveToNext()) {
				// 血压和血氧的取值不一样
				float value = cur.getFloat(nValue);
				float shrinkvalue = cur.getFloat(nShrinkValue);

				// Type 17 joins both values as float text, e.g. "120.0/80.0"; type 18 shows the
				// integer part with a percent sign, e.g. 97.6 gives "97%"; every other type shows
				// the integer part.
				String dataValue1 = value + "";
				String dataValue2 = shrinkvalue + "";
				String intValue = (int)value + "";
				if(type == 17) {
					valueStr = dataValue1 + "/" + dataValue2;
				} else if(type == 18) {
					valueStr = intValue + "%";
				} else {
					valueStr = intValue;
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return valueStr;
	}

	/**
	 * 功能描述：获取最近一条健康数据的显示值（两种类型）
	 * @param type  数据类型[4]
	 * @param type2  数据类型[4]
	 * @param uid   用户id
	 * @param macId   设备mac地址
	 */
	public static String GetHealthDataRecentInfo2(IBraceletplusSQLiteHelper helper, int type, int type2, String uid, String macId) {

		String valueStr = "0";
		if(type == 4) {
			valueStr = "-/-";
		}

		Cursor cur = null;
		try {
			// 血压和血氧的取值不一样
			cur = db.rawQuery("SELECT id,max(adddate) as adddate, value, shrinkvalue FROM health_data_history WHERE (type = ? or type = ?) and macid = ? and uid = ? "
					, new String[] { String.valueOf(type), String.valueOf(type2), macId, String.valueOf(uid) });

			// 数据表的列位置
			int nValue = cur.getColumnIndex("value");
			int nShrinkValue = cur.getColumnIndex("shrinkvalue");
			while (cur.moveToNext()) {
				// 血压和血氧的取值不一样
				float value = cur.getFloat(nValue);
				float shrinkvalue = cur.getFloat(nShrinkValue);

				// Both values are cut to their integer part, so type 4 gives e.g. "120/80".
				String dataValue1 = (int)value + "";
				String dataValue2 = (int)shrinkvalue + "";
				if(type == 4) {
					valueStr = dataValue1 + "/" + dataValue2;
				} else {
					valueStr = dataValue1;
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return valueStr;
	}

	/**
	 * 功能描述：获取最近一条健康数据的时间
	 * @param context   上下文
	 * @param type  数据类型
	 * @param uid   用户id
	 * @param macId   设备mac地址
	 */
	public static String GetHealthDataRecentInfoTime(IBraceletplusSQLiteHelper helper, Context context, int type, String uid, String macId) {
		Cursor cur = null;
		String timeStr = "--";
		String addDateStr = "--";
		try {

			// The same aggregate as GetHealthDataRecentInfo; only the latest adddate is used here.
			cur = db.rawQuery("SELECT id,max(adddate) as adddate, value, shrinkvalue FROM health_data_history"
							 + " WHERE type = ? and macid = ? and uid = ?"
					, new String[] { String.valueOf(type), macId, String.valueOf(uid) });

			// 数据表的列位置
			int nAddDate = cur.getColumnIndex("adddate");
			while (cur.moveToNext()) {
				addDateStr = cur.getString(nAddDate);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// With no matching rows the aggregate still yields one row whose adddate is null, so the
		// check leaves timeStr as "--".
		if(addDateStr != null)
		{
			SimpleDateFormat timeformat1 =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The display pattern comes from the context's string resources and is applied in the
			// default locale.
			String timeformat2Str = context.getResources().getString(R.string.time_sort);
			SimpleDateFormat timeformat2=new SimpleDateFormat(timeformat2Str, Locale.getDefault());
			Date timeDate;
			long timestampLong;
			try {
				timeDate = timeformat1.parse(addDateStr);
				timestampLong = timeDate.getTime();
				timeStr = timeformat2.format(timestampLong);

			} catch (ParseException e) {
				e.printStackTrace();
				// If the stored text is not "yyyy-MM-dd HH:mm:ss", the raw adddate is returned
				// instead.
				timeStr = addDateStr;
			}
		}

		return timeStr;
	}
}
