/*
 * About screen that shows the app version and the band firmware version and offers a
 * check-for-updates row. onCreate lays out the screen and calls initData, which fills the app
 * version and wires the update row. It then fills the band versions from the version string
 * returned by a PremierMainActivity it constructs itself. Tapping the update row checks network
 * access, reads the installed version code and passes it to update. update asks the AnyVersion
 * library for the remote version and then shows either the library's update prompt or a "no
 * update" dialog.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.github.yoojia.anyversion.AnyVersion;
import com.github.yoojia.anyversion.Callback;
import com.github.yoojia.anyversion.NotifyStyle;
import com.github.yoojia.anyversion.Version;

public class PremierAboutActivity extends BleFragmentActivity {

    private TextView FwtextView;
    private PremierMainActivity mainActivity;
    private TextView tvBandVer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_about_premier);
        bStopService = false;
        
        mainActivity = new PremierMainActivity();
        if(mainActivity== null) return;
        
        View iv_back = findViewById(R.id.llBack);
        iv_back.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                PremierAboutActivity.this.finish();
                
            }
        }); 
        // initData looks up views, so it has to come after setContentView.
        initData();
        FwtextView = (TextView)findViewById(R.id.tvFwVer);
        tvBandVer = (TextView)findViewById(R.id.tvBandVer);
        
        String deviceVersion = mainActivity.getdeviceVersion();
        char[] vv = deviceVersion.toCharArray();
       
        // The band line starts with the placeholder "V00?" and is replaced only when the version
        // string has exactly 12 characters.
        tvBandVer.setText(String.format(getResources().getString(R.string.band_ver),"V00?"));
        if(vv.length!=0 && vv!=null&& vv.length==12){
        	// Both labels take the last four characters, so "abcdefgh1234" shows "1234".
        	FwtextView.setText(getResources().getString(R.string.fw_ver)+deviceVersion.substring(8, 12));
        	tvBandVer.setText(String.format(getResources().getString(R.string.band_ver),deviceVersion.substring(8, 12)));
        }
   }

	private void initData() {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String versionName = packageInfo.versionName; // 版本名

			TextView tvAppVer = (TextView) findViewById(R.id.tvAppVer);
			// The app_ver string is formatted with the package versionName and a fixed second
			// argument.
			tvAppVer.setText(String.format(
					getResources().getString(R.string.app_ver), versionName,"20190314"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		LinearLayout llCheckForUpdates = (LinearLayout) findViewById(R.id.llCheckForUpdates);
		llCheckForUpdates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SysUtils.isNetworkAvailable(PremierAboutActivity.this)) {
					PackageManager packageManager = PremierAboutActivity.this.getPackageManager();
					PackageInfo packageInfo = null;
					try {
						packageInfo = packageManager.getPackageInfo(
								getPackageName(), PackageManager.GET_CONFIGURATIONS);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// This is the installed build number that update compares with the remote
					// version code.
					int versionCode = packageInfo.versionCode;
					PremierAboutActivity.this.update(versionCode);
				} else {
					new AlertDialog.Builder(PremierAboutActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(R.string.network_unAvailable)
							.setPositiveButton(R.string.action_ok,
									null).show();
				}
			}
		});
	}
    
    private void update(final int versionCode) {
		final AnyVersion av = AnyVersion.getInstance();
		// The check address comes from the auto_update_xml string resource. Checking with the
		// Callback style delivers the result to onVersion instead of notifying the user directly.
		av.setURL(getString(R.string.auto_update_xml));
		av.setCallback(new Callback() {
			@Override
			public void onVersion(final Version version) {
				Log.i("version", "version: " + version.code);
				// Only a strictly higher remote code counts as an update, and then the check is
				// repeated in Dialog style so the library shows its own prompt. An equal or lower
				// code shows the no-update dialog instead, posted through runOnUiThread so it is
				// built on the main thread.
				if (version.code > versionCode) {
					av.check(NotifyStyle.Dialog);
				} else {
					PremierAboutActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new android.app.AlertDialog.Builder(PremierAboutActivity.this)
									.setTitle(version.name)
									.setMessage(R.string.autoupdate_no_update)
									.setPositiveButton(
											getString(R.string.action_ok),
											null).create().show();
						}
					});
				}
			}
		});
		av.check(NotifyStyle.Callback);
	}
}
