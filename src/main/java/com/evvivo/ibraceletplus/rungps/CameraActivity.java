/*
 * Full-screen host for a CameraFragment, which it registers with its BleFragmentActivity base as
 * the current fragment; CameraActivityIsShow stays true from onCreate until onDestroy.
 */
package com.evvivo.ibraceletplus.rungps;

import android.os.Bundle;
import android.view.Window;

/**
 * 手环按键打开的拍照界面，内容是 CameraFragment。CameraActivityIsShow 在界面存在期间为 true，
 * 这样再按键时 BleFragmentActivity 不会再叠开一个，而是由 CameraFragment 拍照。
 */
public class CameraActivity extends BleFragmentActivity {

	public static boolean CameraActivityIsShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		CameraActivityIsShow = true;
		setContentView(R.layout.activity_camera);
		CameraFragment cameraFragment = new CameraFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.camera_pane, cameraFragment).commit();
		setFragment(cameraFragment);
		setmCurFragmentName("CameraFragment");
	}

	@Override
	protected void onDestroy() {
		CameraActivityIsShow = false;
		super.onDestroy();
	}
}
