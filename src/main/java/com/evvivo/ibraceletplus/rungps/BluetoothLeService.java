/*
 * Keeps a GATT link to one band and turns screen commands into frames for it. onStartCommand and
 * the call, SMS and notification receiver build Jobs; submit queues them, pump sends one Job at a
 * time, and each frame waits for a notified reply with the same op byte or a 5 s timeout. onFrame
 * checks the reply, moves the current Job on, and then handles the payload by op, including the
 * records of a history sync. That sync runs in phases: history, then health, then GPS and sport on
 * firmware that supports them. Every callback is posted to the main-thread Handler h, so the
 * queue, link state and sync counters are only touched there. The link state is stored as
 * cur_ble_state and broadcast: 1 while connecting, 2 once connected, 3 after the init Job, 4 on a
 * failed or lost attempt, 5 when a write is refused, 0 when disconnected.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.evvivo.ibraceletplus.rungps.utils.AlarmInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.Constants;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 蓝牙服务: the link to the band. Screens start it with a "cmd" extra; it answers with broadcasts and
 * keeps the link state in running_data. The band has one GATT service: frames go to the write
 * characteristic, the band answers on the notify characteristic.
 * Frame: [op][len][payload, len bytes][XOR of the payload], like the app's own F3/F4/E2 frames. The band
 * answers every frame with the same op: a 1-byte payload is an ack (0 = ok), longer ones carry data.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";
	private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor of the notify characteristic;
	 * writing ENABLE_NOTIFICATION_VALUE to it makes the band start notifying.
	 */
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// 命令字 (the app builds E2 exercise menu, F2 temperature, F3 find band and F4 band mode itself)
	private static final int OP_INFO = 0xE1, OP_TIME = 0xE3, OP_PERSONAL = 0xE4, OP_ALARM = 0xE5, OP_IDLE = 0xE6,
			OP_PARAMS = 0xE7, OP_CLEAR = 0xE9, OP_CUR = 0xEA, OP_SENSOR = 0xEB, OP_SENSOR_DATA = 0xEC, OP_SYNC = 0xED,
			OP_SYNC_STOP = 0xEE, OP_MSG = 0xEF, OP_DFU = 0xF0, OP_EVENT = 0xF1, OP_FF = 0xFF;
	// 同步记录类型: a sync request names 1, 3, 4 or 6; the band answers [0x40|kind][count], the records, [0x80|kind]
	private static final int K_HISTORY = 1, K_SLEEP = 2, K_HEALTH = 3, K_GPS = 4, K_POINT = 5, K_SPORT = 6;

	/**
	 * Used as the ok action of the init Job; onFrame treats any Job finishing with this action as
	 * the end of initialisation and moves to state 3.
	 */
	private static final String ACT_VERSION = "rungpsACTION_NOTIFY_GET_DEVICEVERSION";
	private static final String ACT_SYNC_ERROR = "rungpsACTION_NOTIFY_BLE_SYNC_DATA_ERROR";
	private static final String ACT_CONNECT_FALSE = "rungpsACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR";
	private static final String ACT_PERSONAL_OK = "rungpsACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS";
	private static final String ACT_PERSONAL_ERROR = "rungpsACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR";
	/**
	 * Used as both the ok and the err action, so screens get the same finish broadcast whether or
	 * not the band acknowledges the stop.
	 */
	private static final String ACT_BY_CANCEL = "rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL";

	/** Frames sent one after the other, each waiting for the band's answer; ok/err are broadcast at the end. */
	private static class Job {
		final String ok, err;
		/**
		 * Each frame's first byte is its op; onFrame matches a reply to the current frame by this
		 * byte alone.
		 */
		final byte[][] frames;

		Job(String ok, String err, byte[]... frames) {
			this.ok = ok;
			this.err = err;
			this.frames = frames;
		}
	}

	private IBraceletplusSQLiteHelper helper;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCh;
	/**
	 * mac is the address with the colons removed and keys the per-band running_data entries, such
	 * as device_fw_ and DEVICE_POWER_MAC_.
	 */
	private String address, mac, uid;
	private int state;
	private boolean silence, logEnabled;
	private final Handler h = new Handler(Looper.getMainLooper());
	private final LinkedList<Job> jobs = new LinkedList<Job>();
	/**
	 * The Job whose frame is on air, or null; jobFrame indexes its current frame. pump starts a
	 * new Job only while this is null.
	 */
	private Job job;
	private int jobFrame;
	/**
	 * syncKind 0 means no sync is running, and syncRecord then ignores every record. syncTotal
	 * comes from the band's count header.
	 */
	private int syncKind, syncCount, syncTotal;
	/**
	 * syncHour is the last hour (ts / 3600) for which a datetime progress broadcast went out; -1
	 * forces one for the first record.
	 */
	private long syncFrom, syncHour;
	/**
	 * Start time in ms of the last sport or GPS record; later track-point records are stored under
	 * it.
	 */
	private String runId;

	@Override
	public void onCreate() {
		super.onCreate();
		helper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
		adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A stored ble_log_enable wins; otherwise logging follows CommonAttributes.SAVE_LOG == 1.
		logEnabled = Boolean.valueOf(rd("ble_log_enable", String.valueOf(CommonAttributes.SAVE_LOG == 1)));
		IntentFilter filter = new IntentFilter("AM.ACTION_START_LOCATION");
		filter.addAction("rungpsACTION_NOTIFY_NLS");
		filter.addAction("rungpsNEWSMS_BROADCAST");
		filter.addAction("rungpsNEWCALL_BROADCAST");
		registerReceiver(receiver, filter);
		startService(new Intent(this, KeepAliveService.class));
		// Reconnects the stored band as soon as the service exists, including after a sticky
		// restart.
		connectTest();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent.
		String cmd = intent == null ? null : intent.getStringExtra("cmd");
		if (cmd == null) {
			// 系统重启的粘性服务: onCreate already reconnects
			return START_STICKY;
		}
		log("cmd " + cmd);
		switch (cmd) {
		case "send":
			byte[] params = intent.getByteArrayExtra("params");
			if (params != null && params.length > 0) {
				// params is sent unchanged as a complete frame, so it must already carry op,
				// length and checksum. Only an exercise-menu frame (0xE2) gets an ok broadcast.
				submit(new Job(params[0] == (byte) 0xE2 ? "rungps_ACTION_NOTIFY_ADD_EXERCISE" : null, null, params));
			}
			break;
		case "connect":
			connect(intent.getStringExtra("address"));
			break;
		case "connect_test":
			connectTest();
			break;
		case "disconnect":
			// a user disconnect stops the watchdog from reconnecting until a screen asks again
			add("ble_disconnect_mode", intent.getBooleanExtra("userDisconnected", false));
			// close fails every queued Job before the state drops to 0.
			close();
			setState(0);
			break;
		case "scanLeDevice":
			scan(intent.getBooleanExtra("enable", false));
			break;
		case "synchistory":
			syncHistory();
			break;
		case "cancelsynchistory":
			// Clearing syncKind first makes syncRecord drop any records still arriving before the
			// band stops.
			syncKind = 0;
			send("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
			submit(new Job(ACT_BY_CANCEL, ACT_BY_CANCEL, frame(OP_SYNC_STOP, b(0))));
			break;
		case "setparams":
		case "updateDeviceParams":
			submit(new Job("rungps.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS", "rungps.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR",
					paramsFrame()));
			break;
		case "setpersonalinfo":
			// One Job of five frames: personal info, then alarms 1 to 4. The first non-zero ack
			// stops the Job, and the later alarms are not sent.
			submit(new Job(ACT_PERSONAL_OK, ACT_PERSONAL_ERROR, personalFrame(), alarmFrame(1), alarmFrame(2),
					alarmFrame(3), alarmFrame(4)));
			break;
		case "setPersonalInfoIdle":
			// Idle alarm payload: enable, minutes, begin hour and minute, end hour and minute,
			// then the weekday bitmask from week.
			submit(new Job(ACT_PERSONAL_OK, ACT_PERSONAL_ERROR, frame(OP_IDLE, b(flag("Enable_Alarm_Idle", false),
					ri("Enable_Alarm_Idle_Minutes", 30), ri("Enable_Alarm_Idle_Begin_Hour", 9),
					ri("Enable_Alarm_Idle_Begin_Minute", 0), ri("Enable_Alarm_Idle_End_Hour", 18),
					ri("Enable_Alarm_Idle_END_Minute", 0), week("Enable_Alarm_Idle_Period_")))));
			break;
		case "readDeviceInfo":
			submit(new Job(null, null, frame(OP_INFO, b(0))));
			break;
		case "clearDeviceAllData":
			submit(new Job("rungpsACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS", "rungpsACTION_NOTIFY_BLE_CLEAR_DATA_ERROR",
					frame(OP_CLEAR, b(1))));
			break;
		case "sendFF":
			submit(new Job(null, null, frame(OP_FF, b(intent.getIntExtra("OperationFlag", 0),
					flag("Auto_Heartrate", false), flag("Auto_Temprature", false), flag("Auto_Bloodpressure", false)))));
			break;
		case "entersilencemode":
			silence = intent.getBooleanExtra("enable", false);
			break;
		case "syncCurData":
			// 界面在后台时不取实时数据
			if (!silence && gatt != null) {
				submit(new Job(null, null, frame(OP_CUR, b(0))));
				// The result arrives in onReadRemoteRssi and is broadcast from there.
				gatt.readRemoteRssi();
			}
			break;
		case "startTestSensor":
			submit(new Job("rungps.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS", ".ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR",
					frame(OP_SENSOR, b(intent.getIntExtra("mode", 1), intent.getBooleanExtra("bStart", false) ? 1 : 0))));
			break;
		case "startUpgradeFirmware":
			submit(new Job(null, "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR", frame(OP_DFU, b(1))));
			break;
		case "openLog":
			logEnabled = intent.getBooleanExtra("enablelog", false);
			add("ble_log_enable", logEnabled);
			break;
		case "requestLocationUpdate":
			send("ACTION_NOTIFY_LOCATIONCLIENT_STATE", "type", cmd, "start", intent.getBooleanExtra("start", false));
			break;
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** finish/disconnect arrive through stopService: the link goes with the service. */
	@Override
	public void onDestroy() {
		// The scan is stopped and the link closed before the Handler is emptied, so no posted
		// timeout or callback runs on a dead service.
		unregisterReceiver(receiver);
		scan(false);
		close();
		h.removeCallbacksAndMessages(null);
		// Broadcasts only a real change, because close alone does not touch the state.
		if (state != 0) {
			setState(0);
		}
		super.onDestroy();
	}

	/** 看门狗: reconnect the stored band unless the user disconnected it. */
	private void connectTest() {
		String stored = IBraceletplusSQLiteHelper.getBleDeviceInfo(helper).getBleDeviceAddress();
		// Reconnects only from state 0 or 4, and only when a band is stored and the last
		// disconnect was not made by the user.
		if (stored != null && (state == 0 || state == 4) && !Boolean.valueOf(rd("ble_disconnect_mode", "false"))) {
			connect(stored);
		}
	}

	private void connect(String addr) {
		// Asking again for the band that already has a link does nothing; a different address
		// closes the old link first.
		if (addr == null || (addr.equals(address) && gatt != null)) {
			return;
		}
		close();
		address = addr;
		mac = addr.replaceAll(":", "");
		// With Bluetooth off the attempt fails at once with state 4 and no GATT object, so a later
		// connect_test can retry.
		if (adapter == null || !adapter.isEnabled()) {
			setState(4);
			return;
		}
		setState(1);
		gatt = adapter.getRemoteDevice(addr).connectGatt(this, false, callback);
		// Cancelled in onConnectionStateChange once connected; otherwise connectTimeout closes the
		// link and sets state 4 after 30 s.
		h.postDelayed(connectTimeout, 30000);
	}

	/** Drops the link; whatever waits for the band fails. */
	private void close() {
		h.removeCallbacks(connectTimeout);
		h.removeCallbacks(timeout);
		if (gatt != null) {
			BluetoothGatt g = gatt;
			// gatt is cleared before the disconnect, so callbacks from the old object are dropped
			// by their g != gatt checks.
			gatt = null;
			writeCh = null;
			g.disconnect();
			g.close();
		}
		// Marks initialisation undone; onFrame sets it true again when the next init Job
		// completes.
		add("ifit.initializationCommand", false);
		if (syncKind != 0) {
			syncKind = 0;
			send(ACT_SYNC_ERROR);
		}
		// The in-flight Job goes back to the head of the queue so it fails with the rest. Each Job
		// broadcasts its err with the disconnected text, then ACT_CONNECT_FALSE.
		if (job != null) {
			jobs.addFirst(job);
			job = null;
		}
		while (!jobs.isEmpty()) {
			fail(jobs.poll(), ACT_CONNECT_FALSE);
		}
	}

	private final Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			close();
			setState(4);
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Only the current Job fails; pump then starts the next queued Job, so one silent
			// frame does not block the queue.
			Job j = job;
			job = null;
			fail(j, "rungpsACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
			pump();
		}
	};

	private void setState(int s) {
		state = s;
		add("cur_ble_state", s);
		send("rungpsBLESTATECHANGED_BROADCAST", "state", s);
	}

	// GATT callbacks come on a binder thread; they are handled in order on the main thread.
	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			h.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt) {
						return;
					}
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						h.removeCallbacks(connectTimeout);
						setState(2);
						g.discoverServices();
					} else {
						// A link lost while still connecting (state 1) counts as a failed attempt
						// (4); a drop after that gives 0.
						int old = state;
						close();
						if (status == 133) {
							send("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR");
						}
						setState(old == 1 ? 4 : 0);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			h.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt) {
						return;
					}
					BluetoothGattService s = g.getService(SERVICE_UUID);
					BluetoothGattCharacteristic n = s == null ? null : s.getCharacteristic(NOTIFY_UUID);
					// setCharacteristicNotification only enables delivery on the phone. Without
					// the service, both characteristics and that call succeeding, the link is
					// closed with state 4.
					if (n == null || s.getCharacteristic(WRITE_UUID) == null || !g.setCharacteristicNotification(n, true)) {
						close();
						setState(4);
						return;
					}
					BluetoothGattDescriptor d = n.getDescriptor(CCC_UUID);
					d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(d);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, int status) {
			h.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt) {
						return;
					}
					// 初始化: version, clock, today's steps and battery; then state 3
					writeCh = d.getCharacteristic().getService().getCharacteristic(WRITE_UUID);
					// addFirst puts the init Job (version, clock, current steps and battery) ahead
					// of anything already queued.
					jobs.addFirst(new Job(ACT_VERSION, null, frame(OP_INFO, b(0)), timeFrame(), frame(OP_CUR, b(0))));
					pump();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic c) {
			// Copied before posting, so the runnable handles exactly this notification's bytes.
			final byte[] v = c.getValue().clone();
			h.post(new Runnable() {
				@Override
				public void run() {
					if (g == gatt) {
						onFrame(v);
					}
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			send("rungpsRSSIDATA_BROADCAST", "rssi", rssi);
		}
	};

	/**
	 * Without a GATT object the Job fails at once with ACT_CONNECT_FALSE; otherwise it is queued.
	 */
	private void submit(Job j) {
		if (gatt == null) {
			fail(j, ACT_CONNECT_FALSE);
		} else {
			jobs.add(j);
			pump();
		}
	}

	private void pump() {
		if (job != null || writeCh == null || jobs.isEmpty()) {
			return;
		}
		job = jobs.poll();
		jobFrame = 0;
		write();
	}

	private void write() {
		byte[] f = job.frames[jobFrame];
		log("send " + SysUtils.printHexString(f));
		writeCh.setValue(f);
		// Each frame gets its own 5 s timeout, which is cancelled when the matching reply arrives.
		if (gatt.writeCharacteristic(writeCh)) {
			h.postDelayed(timeout, 5000);
		} else {
			// A refused write fails the Job without a reason broadcast and moves on to the next
			// Job.
			setState(5);
			Job j = job;
			job = null;
			fail(j, null);
			pump();
		}
	}

	private void fail(Job j, String why) {
		// err goes out with errStr: the disconnected text for ACT_CONNECT_FALSE, the send-failed
		// text for any other reason, including null.
		if (j.err != null) {
			send(j.err, "errStr", getString(ACT_CONNECT_FALSE.equals(why) ? R.string.state_disconnected
					: R.string.state_send_data_failed));
		}
		if (why != null) {
			send(why);
		}
		// A failed sync request also ends the sync, so later records are ignored.
		if (ACT_SYNC_ERROR.equals(j.err)) {
			syncKind = 0;
		}
	}

	private void onFrame(byte[] v) {
		// Example: E1 01 00 00 has len 1 and length 4 (at least len + 3), and the XOR of its
		// payload [00] is 00, equal to the last byte. Frames failing any check are dropped
		// silently.
		int len = v.length > 2 ? v[1] & 0xFF : -1;
		if (len < 0 || v.length < len + 3 || xor(v, 2, len) != v[len + 2]) {
			return;
		}
		log("recv " + SysUtils.printHexString(v));
		int op = v[0] & 0xFF;
		byte[] p = Arrays.copyOfRange(v, 2, 2 + len);
		// Only a one-byte payload is an ack (ok when 0); empty and longer payloads always count as
		// ok.
		boolean ok = len != 1 || p[0] == 0;
		// A reply whose op matches the current frame advances the Job. The switch below still
		// handles every valid frame, whether it matched or arrived unasked.
		if (job != null && job.frames[jobFrame][0] == v[0]) {
			h.removeCallbacks(timeout);
			Job j = job;
			// The index moves on only after an ok ack; a non-zero ack ends the Job as failed.
			if (ok && ++jobFrame < j.frames.length) {
				write();
			} else {
				job = null;
				if (!ok) {
					fail(j, null);
				} else if (j.ok != null) {
					if (ACT_VERSION.equals(j.ok)) {
						add("ifit.initializationCommand", true);
						setState(3);
					}
					send(j.ok);
				}
				pump();
			}
		}
		switch (op) {
		case OP_INFO:
			// The first 12 payload bytes are the firmware version, stored per band for the battery
			// calculation and the sync-phase check. Any bytes after them are sent as hwVer.
			if (len >= 12) {
				String fw = new String(p, 0, 12, Charset.forName("US-ASCII"));
				add("device_fw_" + mac, fw);
				send("rungpsACTION_NOTIFY_DEVICE_FIRMWARE_VERSION", "fwVer", fw, "hwVer",
						len > 12 ? new String(p, 12, len - 12, Charset.forName("US-ASCII")) : null);
			}
			break;
		case OP_TIME:
			if (ok) {
				send("pulzz.autoSyncAfterSetdeviceTime");
			}
			break;
		case OP_CUR:
			if (len >= 5) {
				// Payload: steps as 4 bytes little endian, then one battery byte.
				add("temp_running_data_step", le(p, 0, 4));
				add("DEVICE_POWER_MAC_" + mac, p[4] & 0xFF);
				send("rungpsRUNNINGDATA_BROADCAST");
				send("rungpsBATTERYDATA_BROADCAST", "battery", SysUtils.getBatteryPower(p[4] & 0xFF, rd("device_fw_" + mac, "")));
			}
			break;
		case OP_SENSOR_DATA:
			// Payload: sensor type byte, then two 2-byte little-endian values.
			send("rungps.ACTION_NOTIFY_SENSOR_DATA", "sensorType", p[0] & 0xFF, "sensorData", le(p, 1, 2),
					"sensorDataMin", le(p, 3, 2));
			break;
		case OP_EVENT:
			// 手环按键: 1 camera shutter, 2 a measurement started/stopped on the band (type, on),
			// 3 a music key (1 play/pause, 2 next, 3 previous) for the phone's player
			if (p[0] == 1 && Boolean.valueOf(rd("Enable_Remote_Control_Camera", "true"))) {
				send("rungpsTAKE_PICTURE");
			} else if (p[0] == 2) {
				send("DevcieControlAppHeartSwitch", "sensorType", p[1] & 0xFF, "sensorData", p[2] & 0xFF);
			} else if (p[0] == 3 && Boolean.valueOf(rd("Enable_Remote_Control_Music", "true"))) {
				// Any music code other than 2 or 3 is treated as play/pause. A down and an up
				// event make one key press.
				int key = p[1] == 2 ? KeyEvent.KEYCODE_MEDIA_NEXT : p[1] == 3 ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			}
			break;
		case OP_DFU:
			if (ok) {
				send("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START", "message",
						getString(R.string.upgrade_new_firmware_version_file_proceeding));
			}
			break;
		case OP_SYNC:
			syncRecord(p);
			break;
		}
	}

	private void syncHistory() {
		// A second request while a sync runs is ignored.
		if (syncKind != 0) {
			return;
		}
		uid = rd("userid", "");
		long now = System.currentTimeMillis();
		syncFrom = Long.valueOf(rd(lastSyncKey(), "0"));
		// 同步范围最多一周, like SyncDataActivity shows it
		if (now - syncFrom > 7 * 24 * 3600000L) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -6);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			syncFrom = c.getTimeInMillis();
		}
		syncHour = -1;
		// Personal info is queued first; phase then queues the history request behind it, so the
		// band gets both in that order.
		submit(new Job(null, "rungpsACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR", personalFrame()));
		phase(K_HISTORY);
	}

	private String lastSyncKey() {
		return String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", rd("userid", ""), mac);
	}

	private void phase(int kind) {
		syncKind = kind;
		syncCount = 0;
		syncTotal = 0;
		// The start time in seconds goes out little endian; for example 0x12345678 gives bytes 78
		// 56 34 12, and each b() entry keeps only its low byte.
		long s = syncFrom / 1000;
		submit(new Job(null, ACT_SYNC_ERROR, frame(OP_SYNC, b(kind, (int) s, (int) (s >> 8), (int) (s >> 16), (int) (s >> 24)))));
	}

	private void syncRecord(byte[] p) {
		int kind = p[0] & 0xFF;
		if (syncKind == 0) {
			return;
		}
		// For history (kind 1) the header is 0x41 with a 2-byte count and the end marker is 0x81.
		// Every other frame is a record stored according to its own first byte.
		if (kind == (0x80 | syncKind)) {
			phaseDone();
			return;
		}
		if (kind == (0x40 | syncKind) && p.length == 3) {
			syncTotal = le(p, 1, 2);
			return;
		}
		syncCount++;
		// Record time in seconds, read from bytes 1 to 4 as unsigned.
		long ts = le(p, 1, 4) & 0xFFFFFFFFL;
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts * 1000));
		// The phone's current offset, not the offset at the record's time.
		String tz = new SimpleDateFormat("Z").format(new Date());
		switch (kind) {
		case K_HISTORY:
		case K_SLEEP:
			if (kind == K_HISTORY) {
				// Steps are in bytes 5 and 6; byte 7 is passed through unchanged.
				int steps = le(p, 5, 2);
				IBraceletplusSQLiteHelper.addSportHistoryData(helper, uid, mac, steps, BleFragmentActivity.calcDistance(steps),
						BleFragmentActivity.calcCalorie(steps), 0, tz, ts, p[7], date);
				send("rungps.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit", "step", steps, "timemillis", ts * 1000);
			} else {
				// 睡眠: one 10-minute record, movement in the step column
				IBraceletplusSQLiteHelper.addSportHistoryData(helper, uid, mac, p[5] & 0xFF, 0, 0, 0, tz, ts, 1024, date);
			}
			// One datetime broadcast per hour of records: ts 7200 to 10799 all give hour 2.
			// expiredhour is the number of hours from syncFrom to now.
			if (ts / 3600 != syncHour) {
				syncHour = ts / 3600;
				send("rungpsACTION_NOTIFY_BLE_SYNC_DATETIME", "datetime", date, "startdatetime", syncFrom, "expiredhour",
						(System.currentTimeMillis() - syncFrom) / 3600000L);
			}
			break;
		case K_HEALTH:
			// Health record: type in byte 5, two values in bytes 6 to 9; type 1 also goes to
			// Google Fit as bpm.
			IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(helper, le(p, 6, 2), le(p, 8, 2), ts, p[5],
					uid, mac);
			if (p[5] == 1) {
				send("rungps.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit", "bpm", le(p, 6, 2), "timemillis", ts * 1000);
			}
			// Example: 30 records of 120 give 25. Math.max keeps a missing header (total 0) from
			// dividing by zero.
			send("rungps_ACTION_NOTIFY_REFRESH_OFF_LINE_DATA_PROGRESS", "progress", syncCount * 100 / Math.max(syncTotal, 1));
			break;
		case K_GPS:
		case K_SPORT:
			// 运动记录: mode, seconds, metres, steps, kcal
			runId = String.valueOf(ts * 1000);
			int distance = le(p, 8, 2);
			IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(helper, runId, date, p[5], le(p, 6, 2), distance,
					le(p, 10, 2), le(p, 12, 2), distance > 0 ? le(p, 6, 2) * 1000 / distance : 0, 1, mac, uid);
			if (kind == K_SPORT) {
				send("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_PROGRESS", "progress", syncCount * 100 / Math.max(syncTotal, 1));
			}
			break;
		case K_POINT:
			// 轨迹点: latitude and longitude in 1e-6 degrees, heart rate (locType 61 = GPS fix)
			IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(helper, runId, le(p, 5, 4) / 1e6,
					le(p, 9, 4) / 1e6, 0, 0, 61, 0, p[13] & 0xFF, 0, uid, mac, ts * 1000);
			send("ACTION_NOTIFY_BLE_SYNC_GPS_DATA_PROGRESS", "progressTime", ts * 1000, "startTime", syncFrom);
			break;
		}
	}

	private void phaseDone() {
		switch (syncKind) {
		case K_HISTORY:
			// The last sync time is saved when the history phase ends, before the health phase
			// starts.
			add(lastSyncKey(), System.currentTimeMillis());
			send("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
			phase(K_HEALTH);
			break;
		case K_HEALTH:
			syncKind = 0;
			send("rungps_NOTIFY_OFF_LINE_DATA");
			// 四段同步的固件还有运动和轨迹
			String fw = rd("device_fw_" + mac, "");
			// GPS and sport phases follow only for a 12-character firmware version whose
			// characters 4 to 7 pass Constants.bSync; otherwise the sync ends here.
			if (fw.length() == 12 && Constants.bSync(fw.substring(4, 8))) {
				phase(K_GPS);
			}
			break;
		case K_GPS:
			send("ACTION_NOTIFY_BLE_SYNC_GPS_DATA_FINISH");
			phase(K_SPORT);
			break;
		// Reached after the sport phase, and for any other kind, and ends the sync.
		default:
			syncKind = 0;
			send("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH");
			send("rungpsACTION_SPORT_GET_SUCCESS");
		}
	}

	private byte[] timeFrame() {
		Calendar c = Calendar.getInstance();
		// Year minus 2000, 1-based month, then the weekday as computed by SysUtils.calcCzjkWeek.
		return frame(OP_TIME, b(c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), SysUtils.calcCzjkWeek(c.getTime())));
	}

	private byte[] personalFrame() {
		Date birthday = new SimpleDateFormat("yyyy-MM-dd").parse(rd("Birthday", "1980-01-01"), new ParsePosition(0));
		int goal = ri("goal_step", 10000);
		// The goal is sent as 3 bytes little endian: 10000 (0x2710) gives 10 27 00.
		return frame(OP_PERSONAL, b(ri("Gender", 1), ri("Height", 170), ri("Weight", 65), ri("StepStride", 70),
				SysUtils.getAge(birthday), ri("DistanceUnit", 0), goal, goal >> 8, goal >> 16));
	}

	private byte[] alarmFrame(int n) {
		String key = "Enable_Alarm_" + n + "_Clock";
		// An alarm is on only when both Alarms<n> and Enable_Alarm_<n>_Clock are true.
		boolean on = Boolean.valueOf(rd("Alarms" + n, "false")) && Boolean.valueOf(rd(key, "false"));
		return frame(OP_ALARM, b(n, on ? 1 : 0, ri(key + "_Hour_1", 7), ri(key + "_Minute_1", 0), week(key + "_Period_"),
				ri(key + "_Smart_Alarm_1", 0)));
	}

	private byte[] paramsFrame() {
		String[] start = rd("AaronLiModeActivity_start_time", "22:00").split(":");
		String[] end = rd("AaronLiModeActivity_end_time", "07:00").split(":");
		// 9 setting bytes plus two 5-byte reminders fill exactly the 19 allocated bytes. The times
		// are read as HH:mm strings.
		return frame(OP_PARAMS, ByteBuffer.allocate(19).put(b(flag("Enable_Anti_Lost", false), flag("Turnthewrist_switch", false),
				ri("HEART_TEST_MODE", 0), flag("AaronLiModeActivity_switch", false), Integer.parseInt(start[0]),
				Integer.parseInt(start[1]), Integer.parseInt(end[0]), Integer.parseInt(end[1]), ri("DistanceUnit", 0)))
				.put(reminder(AlarmInfoItem.TYPE_DRINK)).put(reminder(AlarmInfoItem.TYPE_SLEEP)).array());
	}

	// 喝水提醒 (enable, hour, minute, every repeat_hour:repeat_times) and auto sleep (enable, start, end) from alarm_info; off when none
	private byte[] reminder(int type) {
		// Uses item 1 of the stored list. With no band address or no item, five zero bytes are
		// sent, which the band reads as disabled.
		AlarmInfoItem a = mac == null ? null : IBraceletplusSQLiteHelper.getAlarmInfo(helper, type, mac, rd("userid", ""), "").getItem(1);
		if (a == null) {
			return new byte[5];
		}
		return type == AlarmInfoItem.TYPE_DRINK ? b(a.enable, a.hour, a.minute, a.repeatHour, a.repeatTimes)
				: b(a.enable, a.starthour, a.startminute, a.endhour, a.endminute);
	}

	// 来电/短信/通知 to the band: [kind][seq][UTF-8 text, 15 bytes a frame], seq 0x80 marks the last frame
	private void message(int kind, String text) {
		if (gatt == null) {
			return;
		}
		byte[] t = text.getBytes(Charset.forName("UTF-8"));
		// Text is cut to 60 UTF-8 bytes, so at most 4 frames. Example: 20 bytes give (20 + 14) /
		// 15 = 2 frames of 15 and 5 bytes, with seq 00 and 81. Empty text still sends one frame
		// with seq 0x80.
		int n = Math.max(1, (Math.min(t.length, 60) + 14) / 15);
		byte[][] frames = new byte[n][];
		for (int i = 0; i < n; i++) {
			byte[] p = new byte[2 + Math.min(15, t.length - i * 15)];
			p[0] = (byte) kind;
			p[1] = (byte) (i == n - 1 ? 0x80 | i : i);
			System.arraycopy(t, i * 15, p, 2, p.length - 2);
			frames[i] = frame(OP_MSG, p);
		}
		// All parts go in one Job, so each frame waits for the band's ack before the next is sent.
		submit(new Job(null, null, frames));
	}

	private String caller(Intent i) {
		String number = i.getStringExtra("number") == null ? "" : i.getStringExtra("number");
		String name = SysUtils.getContactNameFromPhoneBook(this, number);
		// Falls back to the raw number when the phone book has no name.
		return name.length() > 0 ? name : number;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if (action.equals("AM.ACTION_START_LOCATION")) {
				send("ACTION_NOTIFY_LOCATIONCLIENT_STATE", "type", "startLocation", "start", i.getBooleanExtra("start", false));
			} else if (action.equals("rungpsACTION_NOTIFY_NLS")) {
				// Notifications are forwarded only for packages enabled as nls_<package>, and SMS
				// only when the default SMS app's package is enabled.
				if (Boolean.valueOf(rd("nls_" + i.getStringExtra("notification_package"), "false"))) {
					message(3, i.getStringExtra("notification_user") + ":" + i.getStringExtra("notification_text"));
				}
			} else if (action.equals("rungpsNEWSMS_BROADCAST")) {
				if (Boolean.valueOf(rd("nls_" + Telephony.Sms.getDefaultSmsPackage(context), "false"))) {
					message(2, caller(i) + ":" + i.getStringExtra("content"));
				}
			} else if (action.equals("rungpsNEWCALL_BROADCAST") && (Boolean.valueOf(rd("nls_Enable_New_Call", "false"))
					|| Boolean.valueOf(rd("Enable_New_Call", "false")))) {
				// 来电响铃 1, 接听或挂断 0
				message(i.getIntExtra("state", 0) == TelephonyManager.CALL_STATE_RINGING ? 1 : 0, caller(i));
			}
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult r) {
			// Nameless advertisers are not reported to the scan screen.
			if (r.getDevice().getName() != null) {
				send("rungpsSCANDEVICEDATA_BROADCAST", "device_name", r.getDevice().getName(), "device_mac_address",
						r.getDevice().getAddress(), "device_rssi", r.getRssi());
			}
		}
	};

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			scan(false);
			send("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		}
	};

	private void scan(boolean enable) {
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		h.removeCallbacks(scanTimeout);
		if (scanner == null) {
			return;
		}
		// The scan is always stopped first, so enabling again restarts it and refreshes the 10 s
		// timeout.
		scanner.stopScan(scanCallback);
		if (enable) {
			scanner.startScan(scanCallback);
			h.postDelayed(scanTimeout, 10000);
		}
	}

	// [op][len][payload][XOR of the payload]
	private static byte[] frame(int op, byte[] p) {
		// Example: frame(0xE9, [01]) gives E9 01 01 01.
		byte[] f = new byte[p.length + 3];
		f[0] = (byte) op;
		f[1] = (byte) p.length;
		System.arraycopy(p, 0, f, 2, p.length);
		f[f.length - 1] = xor(p, 0, p.length);
		return f;
	}

	/**
	 * Keeps the low 8 bits of each value, so 300 becomes 0x2C.
	 */
	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	private static byte xor(byte[] v, int off, int len) {
		byte x = 0;
		for (int i = off; i < off + len; i++) {
			x ^= v[i];
		}
		return x;
	}

	// little endian; 4 bytes give a signed int
	private static int le(byte[] p, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (p[off + i] & 0xFF);
		}
		return v;
	}

	/**
	 * extras alternate key and value; every value is cast to Serializable, which boxed numbers,
	 * booleans and strings satisfy.
	 */
	private void send(String action, Object... extras) {
		Intent i = new Intent(action);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra((String) extras[k], (Serializable) extras[k + 1]);
		}
		sendBroadcast(i);
	}

	private String rd(String key, String def) {
		return IBraceletplusSQLiteHelper.getRunningData(helper, key, def);
	}

	private void add(String key, Object value) {
		IBraceletplusSQLiteHelper.addRunningData(helper, key, String.valueOf(value));
	}

	/**
	 * Parsed as a float and then truncated, so "65.5" gives 65; text that is not a number gives
	 * the default.
	 */
	private int ri(String key, int def) {
		try {
			return (int) Float.parseFloat(rd(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private int flag(String key, boolean def) {
		return Boolean.valueOf(rd(key, String.valueOf(def))) ? 1 : 0;
	}

	// 星期: bit 0 Monday .. bit 6 Sunday, Monday to Friday on by default
	private int week(String prefix) {
		int w = 0;
		for (int i = 1; i <= 7; i++) {
			w |= flag(prefix + i, i <= 5) << (i - 1);
		}
		return w;
	}

	private void log(String msg) {
		Log.i(TAG, msg);
		if (logEnabled) {
			SysUtils.writeTxtToFile("【info】" + TAG + ":" + msg, "/rungps/log/", "ble.log");
		}
	}
}
