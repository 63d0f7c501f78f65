/*
 * Runs a camera preview and takes a picture on a button press or a rungpsTAKE_PICTURE broadcast,
 * saving each picture as a new JPEG under /rungps/imgs. The camera is opened in onResume and
 * released in onPause, while the preview is started when both the camera and the surface exist,
 * whichever comes second. The taking flag allows only one capture at a time. The gallery, share
 * and delete actions all work on the file whose name sorts last.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 遥控拍照：显示相机预览，点拍照按钮或手环按键（广播 rungpsTAKE_PICTURE）时拍一张，
 * 存为 JPEG 到 /rungps/imgs。布局里的按钮通过宿主 BleFragmentActivity 的 clickedXxx 转发到这里。
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

	/**
	 * Null while paused or when the camera could not be opened; every method using it checks for
	 * this.
	 */
	private Camera camera;
	/**
	 * Index passed to Camera.open; clickedSwitchCamera cycles it through all cameras.
	 */
	private int cameraId = 0;
	private boolean flashOn = false;
	private boolean taking = false;
	private SurfaceHolder holder;
	private TextView flashText;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			takePicture();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera, container, false);
		holder = ((SurfaceView) view.findViewById(R.id.camera_preview)).getHolder();
		holder.addCallback(this);
		flashText = (TextView) view.findViewById(R.id.camera_flash);
		flashText.setText(flashOn ? R.string.camera_flash_on : R.string.camera_flash_off);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
		// Registered only while resumed, so a band shutter key takes no picture while the screen
		// is hidden.
		getActivity().registerReceiver(receiver, new IntentFilter("rungpsTAKE_PICTURE"));
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			camera = null;
			Toast.makeText(getActivity(), R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		// Rotates the preview by 90 degrees for portrait display.
		camera.setDisplayOrientation(90);
		setFlash();
		// If the surface is not ready yet, surfaceCreated starts the preview later.
		if (holder.getSurface() != null && holder.getSurface().isValid())
			startPreview();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Cleared here so a capture whose callback never arrives after release cannot block later
		// pictures.
		taking = false;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null)
			camera.stopPreview();
	}

	public void takePicture() {
		// 上一张还没存完时不再拍
		if (camera == null || taking)
			return;
		taking = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				taking = false;
				savePicture(data);
				// The preview stops after takePicture, so it is restarted when the camera is still
				// open.
				if (camera != null)
					camera.startPreview();
			}
		});
	}

	private void savePicture(byte[] data) {
		String dir = SysUtils.createSDCardDir("/rungps/imgs");
		if (dir.length() != 0) {
			String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			File file = new File(dir, name + ".jpg");
			// An existing IMG_<stamp>.jpg makes the next file IMG_<stamp>_1.jpg, then _2 and so
			// on, so nothing is overwritten.
			for (int i = 1; file.exists(); i++)
				file = new File(dir, name + "_" + i + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
				Toast.makeText(getActivity(), getString(R.string.camera_saved, file.getPath()), Toast.LENGTH_SHORT).show();
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the directory path is empty or the write fails.
		Toast.makeText(getActivity(), R.string.camera_save_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 本相机拍的最新一张（文件名 IMG_yyyyMMdd_HHmmss.jpg，按名字排序即按时间排序）。
	 */
	private File lastPicture() {
		File last = null;
		File[] files = new File(SysUtils.createSDCardDir("/rungps/imgs")).listFiles();
		if (files != null) {
			for (File f : files) {
				// Only IMG_ files count; the greatest name wins, and a _1 suffix sorts after its
				// base name.
				if (f.getName().startsWith("IMG_") && (last == null || f.getName().compareTo(last.getName()) > 0))
					last = f;
			}
		}
		if (last == null)
			Toast.makeText(getActivity(), R.string.camera_no_picture, Toast.LENGTH_SHORT).show();
		return last;
	}

	public void clickedGallery(View view) {
		File file = lastPicture();
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
			startActivity(intent);
		}
	}

	public void clickedSwitchCamera(View view) {
		int count = Camera.getNumberOfCameras();
		if (count > 1) {
			releaseCamera();
			// Wraps around: with 2 cameras the index goes 0, 1, 0.
			cameraId = (cameraId + 1) % count;
			openCamera();
		}
	}

	public void clickedFlash(View view) {
		flashOn = !flashOn;
		flashText.setText(flashOn ? R.string.camera_flash_on : R.string.camera_flash_off);
		setFlash();
	}

	private void setFlash() {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		String mode = flashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		List<String> modes = parameters.getSupportedFlashModes();
		// Applied only when the camera lists the mode; otherwise only the label changes.
		if (modes != null && modes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	public void clickedShare(View view) {
		File file = lastPicture();
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(intent, getString(R.string.rest_share)));
		}
	}

	public void clickedTrash(View view) {
		final File file = lastPicture();
		if (file != null) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_info)
					.setMessage(getString(R.string.camera_delete_confirm, file.getName()))
					.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the file chosen when the dialog opened, even if a newer
							// picture was taken since.
							file.delete();
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
		}
	}

	// 以下几项本界面没有按钮，宿主转发过来时不做事
	public void clickedSwitchVideo(View view) {
	}

	public void clickedFocusMode(View view) {
	}

	public void clickedExposure(View view) {
	}

	public void clickedExposureLock(View view) {
	}

	public void clickedSettings(View view) {
	}
}
