/*
 * Debug screen for the Bluetooth log file kept at rungps/log/ble.log on external storage. The open
 * and close buttons send the Bluetooth service an "openLog" command with an enablelog flag of true
 * or false. Delete removes the file and reloads the view, and share passes the log path to
 * ScreenShot.shareLogs. The text view shows the file's contents, read at creation and again after
 * each successful delete.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LogActivity extends Activity {

	private Button bt_open;
	private Button bt_close;
	private Button bt_delete;
	private Button bt_share;
	private TextView tv_log;
	private Switch sw_log;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		bt_open = (Button) findViewById(R.id.bt_open);
		bt_close = (Button) findViewById(R.id.bt_close);
		bt_delete = (Button) findViewById(R.id.bt_delete);
		bt_share = (Button) findViewById(R.id.bt_share);
		tv_log = (TextView) findViewById(R.id.tv_log);
		// Full path used for reading and deleting; sharing passes the same location relative to
		// external storage.
		path = Environment.getExternalStorageDirectory().getPath()
				+ "/rungps/log/ble.log";
		bt_open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent bindIntent = new Intent(LogActivity.this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "openLog");
				bundle.putBoolean("enablelog", true);
				bindIntent.putExtras(bundle);
				bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(bindIntent);
				Toast.makeText(LogActivity.this, "open log", Toast.LENGTH_SHORT)
						.show();
			}
		});
		bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent bindIntent = new Intent(LogActivity.this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "openLog");
				bundle.putBoolean("enablelog", false);
				bindIntent.putExtras(bundle);
				bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(bindIntent);
				Toast.makeText(LogActivity.this, "close log", Toast.LENGTH_SHORT)
						.show();
			}
		});
		bt_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				File file = new File(path);
				// File.delete returns false when the file is missing or cannot be removed, and the
				// shown text is then left unchanged.
				boolean dele = file.delete();
				Toast.makeText(LogActivity.this, "delete log , result :" + dele,
						Toast.LENGTH_SHORT).show();
				if (dele) {
					initLog();
				}
			}
		});

		bt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ScreenShot.shareLogs(LogActivity.this,"/rungps/log/ble.log","test");
				
			}
		});	
		initLog();
	}

	/**
	 * "no data" appears only if something throws outside readToString's own catches; a missing
	 * file shows as empty text instead.
	 */
	private void initLog() {
		try {
			tv_log.setText(readToString(path));
		} catch (Exception e) {
			tv_log.setText("no data");
		}
	}

	/**
	 * Sizes the buffer from the file length and decodes the bytes as UTF-8. For a missing file the
	 * length is 0 and opening it throws FileNotFoundException, which is caught and printed, so the
	 * method returns an empty string.
	 */
	private String readToString(String fileName) {
		String encoding = "UTF-8";
		File file = new File(fileName);
		Long filelength = file.length();
		byte[] filecontent = new byte[filelength.intValue()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(filecontent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			return new String(filecontent, encoding);
		} catch (UnsupportedEncodingException e) {
			System.err.println("The OS does not support " + encoding);
			e.printStackTrace();
			return null;
		}
	}
}
