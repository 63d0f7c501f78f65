/*
 * Title-less dialog that shows R.layout.loading_dialog and keeps its tips TextView so setTips can
 * change the text later.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * 等待对话框：转圈加一行提示文字。
 */
public class LoadingDialog extends Dialog {

	private TextView tvTips;

	public LoadingDialog(Context context) {
		super(context);
		// This must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_dialog);
		tvTips = (TextView) findViewById(R.id.loading_dialog_tips);
	}

	public void setTips(String tips) {
		tvTips.setText(tips);
	}
}
