// Stands in for Nordic's DfuBaseService (no.nordicsemi.android.dfu): reads the firmware image from the file
// it is given, connects to the bootloader at the given address, writes the image to its DFU service (the
// legacy one: start, 20-byte packets, validate, activate and reset) and reports connecting, upload progress,
// validation and the end (or an error) with the real service's broadcasts, extras and notification, through
// the support library's LocalBroadcastManager.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class DfuBaseService extends IntentService {
	private static final String EXTRA = "no.nordicsemi.android.dfu.extra.";
	private static final String BROADCAST = "no.nordicsemi.android.dfu.broadcast.";
	private static final int NOTIFICATION_ID = 283;
	private static final int PROGRESS_CONNECTING = -1, PROGRESS_STARTING = -2, PROGRESS_VALIDATING = -4,
			PROGRESS_DISCONNECTING = -5, PROGRESS_COMPLETED = -6;
	private static final int ERROR_DEVICE_DISCONNECTED = 0x1000, ERROR_FILE_NOT_FOUND = 0x1001, ERROR_FILE_INVALID = 0x1003,
			ERROR_FILE_IO_EXCEPTION = 0x1004, ERROR_SERVICE_NOT_FOUND = 0x1006;
	private static final UUID DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	private static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	/** Control point op codes: start DFU (of an application image), validate, activate and reset. */
	private static final byte OP_START = 1, TYPE_APPLICATION = 4, OP_VALIDATE = 4, OP_ACTIVATE_RESET = 5;
	/** Bytes in one Bluetooth packet of the upload. */
	private static final int PACKET = 20;

	private String address, name;
	private CountDownLatch ready;
	private Semaphore written;

	public DfuBaseService() {
		super("DfuBaseService");
	}

	/** The activity that the progress notification opens. */
	protected abstract Class<? extends Activity> getNotificationTarget();

	@Override
	protected void onHandleIntent(Intent intent) {
		address = intent.getStringExtra(EXTRA + "EXTRA_DEVICE_ADDRESS");
		name = intent.getStringExtra(EXTRA + "EXTRA_DEVICE_NAME");
		String path = intent.getStringExtra(EXTRA + "EXTRA_FILE_PATH");
		log("DFU of " + path + " to " + address);
		progress(PROGRESS_CONNECTING);
		if (path == null || !new File(path).isFile()) {
			error(ERROR_FILE_NOT_FOUND);
			return;
		}
		byte[] image;
		try {
			image = readImage(path, "application/zip".equals(intent.getStringExtra(EXTRA + "EXTRA_MIME_TYPE")));
		} catch (IOException e) {
			log("cannot read " + path + ": " + e);
			error(ERROR_FILE_IO_EXCEPTION);
			return;
		}
		if (image.length == 0) {
			error(ERROR_FILE_INVALID);
			return;
		}
		BluetoothGatt gatt = connect();
		if (gatt == null) {
			error(ERROR_DEVICE_DISCONNECTED);
			return;
		}
		BluetoothGattService dfu = gatt.getService(DFU);
		if (dfu == null || dfu.getCharacteristic(DFU_CONTROL) == null || dfu.getCharacteristic(DFU_PACKET) == null) {
			gatt.close();
			error(ERROR_SERVICE_NOT_FOUND);
			return;
		}
		BluetoothGattCharacteristic control = dfu.getCharacteristic(DFU_CONTROL), packet = dfu.getCharacteristic(DFU_PACKET);
		// Goes straight from the start command to image packets, while Nordic's legacy DFU also
		// writes the image sizes to the packet characteristic, sends the receive-image command and
		// waits for control-point notifications after start and after validation; none of that
		// happens here.
		boolean ok = write(gatt, control, new byte[] { OP_START, TYPE_APPLICATION });
		progress(PROGRESS_STARTING);
		int percent = -1;
		for (int sent = 0; ok && sent < image.length; sent = Math.min(sent + PACKET, image.length)) {
			if (sent * 100 / image.length != percent) {
				percent = sent * 100 / image.length;
				progress(percent);
			}
			ok = write(gatt, packet, Arrays.copyOfRange(image, sent, Math.min(sent + PACKET, image.length)));
		}
		if (ok) {
			progress(100);
			log(image.length + " bytes of firmware sent");
			progress(PROGRESS_VALIDATING);
			ok = write(gatt, control, new byte[] { OP_VALIDATE }) && write(gatt, control, new byte[] { OP_ACTIVATE_RESET });
		}
		gatt.close();
		if (!ok) {
			error(ERROR_DEVICE_DISCONNECTED);
			return;
		}
		// Both are sent together after the link is closed, whereas Nordic's service sends
		// disconnecting before it drops the link and completed after the disconnection.
		progress(PROGRESS_DISCONNECTING);
		progress(PROGRESS_COMPLETED);
	}

	/** Connects to the bootloader and discovers its services; null if it does not answer. */
	private BluetoothGatt connect() {
		ready = new CountDownLatch(1);
		written = new Semaphore(0);
		BluetoothGatt gatt = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address)
				.connectGatt(this, false, new BluetoothGattCallback() {
					@Override
					public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							g.discoverServices();
						}
					}

					@Override
					public void onServicesDiscovered(BluetoothGatt g, int status) {
						ready.countDown();
					}

					@Override
					public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
						written.release();
					}
				});
		try {
			if (ready.await(10, TimeUnit.SECONDS)) {
				return gatt;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		gatt.close();
		return null;
	}

	/** One write, waiting for the bootloader to take it. */
	private boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		try {
			return gatt.writeCharacteristic(c) && written.tryAcquire(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** A zip holds the image in its .bin or .hex entries; any other file is the image itself. */
	private static byte[] readImage(String path, boolean zip) throws IOException {
		InputStream in = new FileInputStream(path);
		byte[] file;
		try {
			file = readAll(in);
		} finally {
			in.close();
		}
		// Hex files go up as their raw text here, alone or in a zip, unlike Nordic's service,
		// which converts Intel HEX to binary; a zip is read by joining every .bin and .hex entry
		// in order rather than by entry name or manifest.
		if (!zip) {
			return file;
		}
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(file));
		for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
			if (entry.getName().endsWith(".bin") || entry.getName().endsWith(".hex")) {
				image.write(readAll(entries));
			}
		}
		return image.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private void progress(int progress) {
		Intent intent = new Intent(BROADCAST + "BROADCAST_PROGRESS");
		intent.putExtra(EXTRA + "EXTRA_DATA", progress);
		intent.putExtra(EXTRA + "EXTRA_DEVICE_ADDRESS", address);
		intent.putExtra(EXTRA + "EXTRA_PART_CURRENT", 1);
		intent.putExtra(EXTRA + "EXTRA_PARTS_TOTAL", 1);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		notify(progress == PROGRESS_COMPLETED ? "Firmware updated" : progress >= 0 ? "Uploading firmware" : "Updating firmware",
				progress);
	}

	private void error(int error) {
		Intent intent = new Intent(BROADCAST + "BROADCAST_ERROR");
		intent.putExtra(EXTRA + "EXTRA_DATA", error);
		intent.putExtra(EXTRA + "EXTRA_DEVICE_ADDRESS", address);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		notify("Firmware update failed (error " + error + ")", -1);
	}

	private void log(String message) {
		Intent intent = new Intent(BROADCAST + "BROADCAST_LOG");
		intent.putExtra(EXTRA + "EXTRA_LOG_INFO", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void notify(String text, int percent) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("dfu", "DFU", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "dfu");
		} else {
			builder = new Notification.Builder(this);
		}
		Intent target = new Intent(this, getNotificationTarget())
				.putExtra(EXTRA + "EXTRA_DEVICE_ADDRESS", address)
				.putExtra(EXTRA + "EXTRA_DEVICE_NAME", name)
				.putExtra(EXTRA + "EXTRA_PROGRESS", percent);
		builder.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(name != null ? name : address)
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(this, 0, target,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (percent >= 0 && percent < 100) {
			builder.setProgress(100, percent, false).setOngoing(true);
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
