/*
 * Lets the user choose between manual and automatic heart-rate test modes and puts a marker image
 * on the chosen one. A tap on either row asks the Bluetooth service to send its parameters, stores
 * the new mode under HEART_TEST_MODE in the running-data table, and redraws the markers from that
 * stored value.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

public class HeartTestMode extends BleFragmentActivity implements View.OnClickListener {

	private LinearLayout heart_test_manual_layout;
	private LinearLayout heart_test_automatic_layout;
	private ImageView heart_test_manual;
	private ImageView heart_test_automatic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.hearttestmode_activity);

		LinearLayout back = (LinearLayout) findViewById(R.id.llBack);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HeartTestMode.this.finish();
				
			}
		});
		heart_test_manual_layout = (LinearLayout) findViewById(R.id.heart_test_manual_layout);
		heart_test_automatic_layout = (LinearLayout) findViewById(R.id.heart_test_automatic_layout);
		heart_test_manual = (ImageView) findViewById(R.id.heart_test_manual);
		heart_test_automatic = (ImageView) findViewById(R.id.heart_test_automatic);
		

		
		heart_test_manual_layout.setOnClickListener(this);
		heart_test_automatic_layout.setOnClickListener(this);
		
		refreshView();
	}

	@Override
	public void onClick(View v) {
		// Manual stores 1 and automatic stores 0. In both rows the service is started before the
		// value is written.
		switch (v.getId()) {
		case R.id.heart_test_manual_layout:
			setparamToDevice();
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "HEART_TEST_MODE", String.valueOf(1));
			refreshView();
			break;
		case R.id.heart_test_automatic_layout:
			setparamToDevice();
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "HEART_TEST_MODE", String.valueOf(0));
			refreshView();
			break;
		}
	}

	// 0 = automatic, anything else = manual
	private void refreshView() {
		// Reads the mode back as text and parses it. An unset key falls back to "0", so automatic
		// is the default, and a non-numeric stored value would make Integer.valueOf throw.
		int mod = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "HEART_TEST_MODE", "0"));
		if (mod == 0) {
			heart_test_automatic.setVisibility(View.VISIBLE);
			heart_test_manual.setVisibility(View.GONE);
		} else {
			heart_test_automatic.setVisibility(View.GONE);
			heart_test_manual.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Starts the Bluetooth service with the command "setparams" in its extras and the new-task
	 * flag set on the intent.
	 */
	protected void setparamToDevice() {
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();

		bundle.putString("cmd", "setparams");
		bindIntent.putExtras(bundle);
		bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(bindIntent);
	}
}
