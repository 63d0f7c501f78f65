// Stands in for Nordic's DfuBaseService (no.nordicsemi.android.dfu): the band is a device that is not
// here, so nothing goes over Bluetooth; the service reads the firmware image from the file it is given
// and reports connecting, upload progress, validation and the end (or an error) with the real service's
// broadcasts, extras and notification, through the support library's LocalBroadcastManager.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class DfuBaseService extends IntentService {
	private static final String EXTRA = "no.nordicsemi.android.dfu.extra.";
	private static final String BROADCAST = "no.nordicsemi.android.dfu.broadcast.";
	private static final int NOTIFICATION_ID = 283;
	private static final int PROGRESS_CONNECTING = -1, PROGRESS_STARTING = -2, PROGRESS_VALIDATING = -4,
			PROGRESS_DISCONNECTING = -5, PROGRESS_COMPLETED = -6;
	private static final int ERROR_FILE_NOT_FOUND = 0x1001, ERROR_FILE_INVALID = 0x1003, ERROR_FILE_IO_EXCEPTION = 0x1004;
	/** Bytes in one Bluetooth packet of the upload. */
	private static final int PACKET = 20;

	private String address, name;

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
		progress(PROGRESS_STARTING);
		int percent = -1;
		for (int sent = 0; sent < image.length; sent = Math.min(sent + PACKET, image.length)) {
			if (sent * 100 / image.length != percent) {
				percent = sent * 100 / image.length;
				progress(percent);
			}
		}
		progress(100);
		log(image.length + " bytes of firmware sent");
		progress(PROGRESS_VALIDATING);
		progress(PROGRESS_DISCONNECTING);
		progress(PROGRESS_COMPLETED);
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
