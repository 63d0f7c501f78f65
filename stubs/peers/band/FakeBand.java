/*
 * Stand-in for the bracelet, the BLE band the app pairs with. It advertises through Robolectric's
 * BluetoothLeScanner shadow, takes GATT connections through ShadowBluetoothDevice's connection
 * interceptor and ShadowBluetoothGatt, keeps its own history (steps, sleep, heart rate, temperature, blood
 * pressure, SpO2, workouts with GPS tracks), battery and firmware version, and answers every frame the app
 * writes in the frame format of BluetoothLeService.
 */
package band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class FakeBand {
	public static final String ADDRESS = "C4:7C:8D:6A:EE:FF", NAME = "W7S.EEFF";
	/** In its bootloader the band advertises at its address + 1 under a DFU name. */
	public static final String OTA_ADDRESS = "C4:7C:8D:6A:EF:00", OTA_NAME = "W7S_OTA";
	/** [4,8) model code, [8,12) version shown, [9,12) numeric version. */
	public static final String FIRMWARE = "WDB_W7S_V018", HARDWARE = "H1.0";
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The bootloader's DFU service (Nordic's legacy one): control point and image packets. */
	private static final UUID DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	private static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	/**
	 * Byte widths of the fields after [kind][time, 4 bytes] of each record kind: 1 steps (steps, 1 walk/2 run),
	 * 2 sleep (movement), 3 health (type, value, diastolic), 4 GPS workout and 6 workout (mode, seconds, metres,
	 * steps, kcal), 5 GPS point (latitude and longitude in 1e-6 degrees, heart rate).
	 */
	private static final int[][] FIELDS = { {}, { 2, 1 }, { 1 }, { 1, 2, 2 }, { 1, 2, 2, 2, 2 }, { 4, 4, 1 },
			{ 1, 2, 2, 2, 2 } };

	private static FakeBand band;

	/** Starts the band next to the phone (once per Robolectric environment); turns the phone's Bluetooth on. */
	public static synchronized FakeBand install(Context context) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (band == null || band.adapter != adapter) {
			band = new FakeBand(context, adapter);
		}
		return band;
	}

	/** The band's records {kind, time (s), fields...} in time order. */
	public final List<long[]> records = new ArrayList<long[]>();
	/** The last payload of each command the app wrote (alarms under 0x500 + slot). */
	public final Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
	/** Calls, SMS and notifications shown on the band, as "kind:text". */
	public final List<String> messages = new ArrayList<String>();
	public int battery = 80;
	/** A hung band keeps the link but takes and answers no frame. */
	public boolean hung;
	/** The firmware it runs; an image whose head is a firmware string of the same model replaces it. */
	public volatile String firmware = FIRMWARE;

	private final Handler h = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device, otaDevice;
	private BluetoothGatt gatt, pending;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notifyCh;
	private boolean notifying, inRange = true, dfu;
	private int stream, sensor;
	private final ByteArrayOutputStream text = new ByteArrayOutputStream();

	private FakeBand(Context context, BluetoothAdapter adapter) {
		this.adapter = adapter;
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		device = adapter.getRemoteDevice(ADDRESS);
		otaDevice = adapter.getRemoteDevice(OTA_ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt g) {
				if (inRange && !dfu) {
					accept(g);
				} else {
					pending = g;
				}
			}
		});
		// the DFU tool connecting to the bootloader: the new image goes in and the band restarts
		shadowOf(otaDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt g) {
				if (dfu) {
					bootloader(g);
				}
			}
		});
		// a nameless result is a device the app does not list
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		shadowOf(scanner).addScanResult(new ScanResult(device, null, -58, 0));
		shadowOf(scanner).addScanResult(new ScanResult(otaDevice, null, -60, 0));
		fill();
	}

	/** Walks: adds steps to today's total, in the steps record of this second (one record per time); returns it. */
	public long[] walk(int steps) {
		long now = System.currentTimeMillis() / 1000;
		for (long[] r : records) {
			if (r[0] == 1 && r[1] == now) {
				r[2] += steps;
				return r;
			}
		}
		long[] r = { 1, now, steps, 1 };
		records.add(r);
		return r;
	}

	/** The shutter key pressed on the band. */
	public void pressCameraKey() {
		deliver(frame(0xF1, b(1, 0, 0)));
	}

	/** A music key pressed on the band: 1 play/pause, 2 next, 3 previous. */
	public void pressMusicKey(int key) {
		deliver(frame(0xF1, b(3, key, 0)));
	}

	/** Out of range: the link drops and connect attempts go unanswered until {@link #comeBack()}. */
	public void dropLink() {
		inRange = false;
		shadowOf(device).setName(null);
		if (gatt != null) {
			BluetoothGatt g = gatt;
			gatt = null;
			shadowOf(g).notifyDisconnection(ADDRESS);
		}
	}

	public void comeBack() {
		inRange = true;
		shadowOf(device).setName(NAME);
		meetPending();
	}

	/** A connect attempt of the phone still running meets the band once it advertises again. */
	private void meetPending() {
		if (inRange && !dfu) {
			if (pending != null && !shadowOf(pending).isClosed()) {
				accept(pending);
			}
			pending = null;
		}
	}

	public boolean isConnected() {
		return gatt != null;
	}

	private void accept(final BluetoothGatt g) {
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		n.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ
				| BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(w);
		s.addCharacteristic(n);
		final ShadowBluetoothGatt sg = shadowOf(g);
		sg.addDiscoverableService(s);
		sg.allowCharacteristicNotification(n);
		sg.setRssi(-58);
		final BluetoothGattCallback cb = sg.getGattCallback();
		// the band sits between the phone's stack and the app's callback: it sees what the app writes
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gg, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED && gg == gatt) {
					gatt = null;
				}
				cb.onConnectionStateChange(gg, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gg, int status) {
				cb.onServicesDiscovered(gg, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gg, BluetoothGattDescriptor d, int status) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				cb.onDescriptorWrite(gg, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gg, BluetoothGattCharacteristic c, int status) {
				byte[] f = c.getValue().clone();
				cb.onCharacteristicWrite(gg, c, status);
				receive(f);
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gg, int rssi, int status) {
				cb.onReadRemoteRssi(gg, rssi, status);
			}
		});
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!sg.isClosed() && inRange) {
					gatt = g;
					app = cb;
					notifyCh = n;
					notifying = false;
					stream++;
					sensor++;
					sg.notifyConnection(ADDRESS);
				}
			}
		}, 200);
	}

	private void receive(byte[] f) {
		if (hung) {
			return;
		}
		int op = f[0] & 0xFF, len = f.length > 1 ? f[1] & 0xFF : -1;
		// the temperature frame F2 03 carries no check byte
		if (len < 0 || f.length < len + 2 || (op != 0xF2 && (f.length < len + 3 || xor(f, 2, len) != f[len + 2]))) {
			return;
		}
		byte[] p = Arrays.copyOfRange(f, 2, 2 + len);
		settings.put(op == 0xE5 ? 0x500 + p[0] : op, p);
		switch (op) {
		case 0xE1:
			reply(frame(op, (firmware + HARDWARE).getBytes(Charset.forName("US-ASCII"))));
			break;
		case 0xE9:
			records.clear();
			reply(frame(op, b(0)));
			break;
		case 0xEA:
			int steps = todaySteps();
			reply(frame(op, b(steps, steps >> 8, steps >> 16, steps >> 24, battery)));
			break;
		case 0xEB:
			reply(frame(op, b(0)));
			measure(p[0], p[1] != 0);
			break;
		case 0xED:
			sync(p[0], le(p, 1, 4) & 0xFFFFFFFFL);
			break;
		case 0xEE:
			stream++;
			reply(frame(op, b(0)));
			break;
		case 0xEF:
			text.write(p, 2, p.length - 2);
			if ((p[1] & 0x80) != 0) {
				messages.add(p[0] + ":" + new String(text.toByteArray(), Charset.forName("UTF-8")));
				text.reset();
			}
			reply(frame(op, b(0)));
			break;
		case 0xF0:
			reply(frame(op, b(0)));
			h.postDelayed(enterDfu, 300);
			break;
		case 0xFF:
			if (p[0] == 3) {
				settings.clear();
			}
			reply(frame(op, b(0)));
			break;
		case 0xE2: case 0xE3: case 0xE4: case 0xE5: case 0xE6: case 0xE7: case 0xF2: case 0xF3: case 0xF4:
			reply(frame(op, b(0)));
			break;
		default:
			reply(frame(op, b(1)));
		}
	}

	private void reply(final byte[] f) {
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				deliver(f);
			}
		}, 20);
	}

	private void deliver(byte[] f) {
		if (gatt != null && notifying) {
			notifyCh.setValue(f);
			app.onCharacteristicChanged(gatt, notifyCh, f);
		}
	}

	/** Streams the records of a sync request: header [0x40|kind][count], one record each 10 ms, [0x80|kind]. */
	private void sync(int kind, long from) {
		final List<byte[]> out = new ArrayList<byte[]>();
		for (long[] r : records) {
			if (r[1] >= from && (r[0] == kind || (r[0] == kind + 1 && (kind == 1 || kind == 4)))) {
				out.add(frame(0xED, encode(r)));
			}
		}
		final int id = ++stream;
		reply(frame(0xED, b(0x40 | kind, out.size(), out.size() >> 8)));
		out.add(frame(0xED, b(0x80 | kind)));
		h.postDelayed(new Runnable() {
			int i;

			@Override
			public void run() {
				if (id == stream && i < out.size()) {
					deliver(out.get(i++));
					h.postDelayed(this, 10);
				}
			}
		}, 40);
	}

	private byte[] encode(long[] r) {
		int[] w = FIELDS[(int) r[0]];
		int size = 5;
		for (int x : w) {
			size += x;
		}
		byte[] p = new byte[size];
		p[0] = (byte) r[0];
		int off = 1;
		for (int i = 1; i < r.length; i++) {
			for (int k = 0, n = i == 1 ? 4 : w[i - 2]; k < n; k++) {
				p[off++] = (byte) (r[i] >> (8 * k));
			}
		}
		return p;
	}

	/** Live readings every second (blood pressure: one reading) until stopped. */
	private void measure(final int type, boolean start) {
		final int id = ++sensor;
		if (!start) {
			return;
		}
		h.postDelayed(new Runnable() {
			int n;

			@Override
			public void run() {
				if (id != sensor || gatt == null) {
					return;
				}
				int v = type == 4 ? 118 : type == 14 ? 365 + n % 3 : type == 18 ? 97 : 72 + n % 5;
				int min = type == 4 ? 76 : 0;
				deliver(frame(0xEC, b(type, v, v >> 8, min, min >> 8)));
				if (type != 4 && ++n < 120) {
					h.postDelayed(this, 1000);
				}
			}
		}, 1500);
	}

	private final Runnable enterDfu = new Runnable() {
		@Override
		public void run() {
			dfu = true;
			shadowOf(device).setName(null);
			shadowOf(otaDevice).setName(OTA_NAME);
			if (gatt != null) {
				BluetoothGatt g = gatt;
				gatt = null;
				shadowOf(g).notifyDisconnection(ADDRESS);
			}
			// the bootloader gives up after two minutes without an image
			h.postDelayed(leaveDfu, 120000);
		}
	};

	private final Runnable leaveDfu = new Runnable() {
		@Override
		public void run() {
			h.removeCallbacks(this);
			dfu = false;
			shadowOf(otaDevice).setName(null);
			shadowOf(device).setName(inRange ? NAME : null);
			meetPending();
		}
	};

	/** The DFU tool connected to the bootloader: the image comes in packets, activate-and-reset starts it. */
	private void bootloader(BluetoothGatt g) {
		BluetoothGattService s = new BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(new BluetoothGattCharacteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
		s.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		final ShadowBluetoothGatt sg = shadowOf(g);
		sg.addDiscoverableService(s);
		final BluetoothGattCallback cb = sg.getGattCallback();
		final ByteArrayOutputStream image = new ByteArrayOutputStream();
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gg, int status, int newState) {
				cb.onConnectionStateChange(gg, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gg, int status) {
				cb.onServicesDiscovered(gg, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gg, BluetoothGattCharacteristic c, int status) {
				byte[] v = c.getValue();
				if (c.getUuid().equals(DFU_PACKET)) {
					image.write(v, 0, v.length);
				} else if (v[0] == 1) {
					image.reset();
				} else if (v[0] == 5) {
					String head = new String(image.toByteArray(), 0, Math.min(12, image.size()), Charset.forName("US-ASCII"));
					if (head.length() == 12 && head.startsWith(firmware.substring(0, 8))) {
						firmware = head;
					}
					h.post(leaveDfu);
				}
				cb.onCharacteristicWrite(gg, c, status);
			}
		});
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!sg.isClosed()) {
					sg.notifyConnection(OTA_ADDRESS);
				}
			}
		}, 200);
	}

	private int todaySteps() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		int sum = 0;
		for (long[] r : records) {
			if (r[0] == 1 && r[1] >= c.getTimeInMillis() / 1000) {
				sum += r[2];
			}
		}
		return sum;
	}

	/** Three days of wear up to now: steps and sleep in 10-minute records, hourly heart rate, daily readings, two workouts. */
	private void fill() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis() / 1000;
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long today = c.getTimeInMillis() / 1000;
		for (int d = 2; d >= 0; d--) {
			for (int m = 0; m < 1440; m += 10) {
				long t = today - d * 86400L + m * 60;
				if (t > now) {
					break;
				}
				if ((m >= 22 * 60 && d > 0) || (m < 7 * 60 && d < 2)) {
					records.add(new long[] { 2, t, (m * 7) % 41 });
				} else if (m >= 7 * 60 && m < 22 * 60) {
					records.add(new long[] { 1, t, 40 + (m * 13 + d * 7) % 90, m / 60 == 18 ? 2 : 1 });
				}
				if (m % 60 == 0 && m >= 8 * 60 && m <= 20 * 60) {
					records.add(new long[] { 3, t, 1, 62 + (m / 60 * 3) % 25, 0 });
				}
				if (m == 9 * 60) {
					records.add(new long[] { 3, t, 14, 365, 0 });
				} else if (m == 10 * 60) {
					records.add(new long[] { 3, t, 17, 118, 76 });
				} else if (m == 11 * 60) {
					records.add(new long[] { 3, t, 18, 97, 0 });
				}
			}
		}
		long run = today - 86400 + 18 * 3600;
		records.add(new long[] { 4, run, 4, 1800, 5000, 5600, 320 });
		for (int i = 0; i <= 30; i++) {
			records.add(new long[] { 5, run + i * 60, 22540000 + i * 1500, 114050000 + i * 1100, 120 + i % 30 });
		}
		records.add(new long[] { 6, run + 3600, 8, 1200, 0, 1500, 150 });
		Collections.sort(records, new Comparator<long[]>() {
			@Override
			public int compare(long[] a, long[] b) {
				return a[1] < b[1] ? -1 : a[1] > b[1] ? 1 : 0;
			}
		});
	}

	private static byte[] frame(int op, byte[] p) {
		byte[] f = new byte[p.length + 3];
		f[0] = (byte) op;
		f[1] = (byte) p.length;
		System.arraycopy(p, 0, f, 2, p.length);
		f[f.length - 1] = xor(p, 0, p.length);
		return f;
	}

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

	private static int le(byte[] p, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (p[off + i] & 0xFF);
		}
		return v;
	}
}
