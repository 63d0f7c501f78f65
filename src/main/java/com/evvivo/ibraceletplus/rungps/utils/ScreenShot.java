/*
 * Captures the activity's window, crops off the top strip, writes it as PNG to one fixed file on
 * external storage and opens the system share chooser on it. shareLogs shares an existing text
 * file the same way. A save failure is logged and nothing is shared.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

/**
 * 截图分享：图片保存在 /rungps/imgs/share.png，再用系统分享发出去。
 */
public class ScreenShot {

	private static final String TAG = "ScreenShot";

	// 截取当前界面（去掉状态栏）并分享
	public static void share(Activity activity, String text) {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		shareWithBitmap2(activity, bitmap, text, frame.top);
	}

	// 分享给定的图片，去掉顶部 statusBarHeight 像素
	public static void shareWithBitmap2(Activity activity, Bitmap bitmap, String text, int statusBarHeight) {
		// statusBarHeight must be below the bitmap height: 1920 high with 72 cut gives a
		// 1848-pixel-high image.
		Bitmap shot = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(),
				bitmap.getHeight() - statusBarHeight);
		// The name is fixed, so each share overwrites the previous image.
		File file = new File(SysUtils.createSDCardDir("/rungps/imgs"), "share.png");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "save " + file + " failed", e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}

	// 分享 sd 卡上的日志文件，path 相对 sd 卡根目录
	public static void shareLogs(Activity activity, String path, String title) {
		// path is appended as is, so it needs a leading slash.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + path);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
