/*
 * Runs the firmware upgrade screen for the stored BLE device: it reads the device's firmware
 * version, asks a server for the latest build, downloads it and hands the file to DfuService,
 * reporting each stage in a progress dialog. Control moves mostly through broadcasts. The button
 * click sets bCheckFw, and the version reply starts a background HTTP query.
 * firmwareUpgradeHandler turns the JSON into a local broadcast, and mUpdateReceiver then compares
 * versions, prompts, downloads, and after the upgrade-start broadcast scans for a device whose
 * name is in otaNameMap before calling startOtaService. mDfuUpdateReceiver and updateProgressBar
 * follow DFU progress, and the shared otaTryTimes counter allows up to 10 scan retries. Upgrade
 * details are saved as running data with otaState 1, so IsShowOtaDetection can resume an
 * interrupted upgrade on the next onCreate.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.ota.DfuService;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.utils.DownloadFile;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaActivity extends BleFragmentActivity implements View.OnClickListener {
    /**
     * Scan names accepted as the upgrade target by getOtaName; only the keys are checked, the "1"
     * values are never read. Static and refilled on every onCreate, where re-putting the same keys
     * leaves the size unchanged.
     */
    static public HashMap<String, String> otaNameMap = new HashMap();
    /**
     * Project code (four characters cut from the firmware version) to address mode;
     * startOtaService derives a new device address when the mode is 2.
     */
    static public HashMap<String, Integer> projectCodeTypeOtaMap = new HashMap();
    /**
     * Project code to the file extension appended to the firmware version to name the downloaded
     * file; the same lookup is used when downloading and when starting DFU, so both sides name the
     * same file.
     */
    static public HashMap<String, String> projectCodeTypeOtaFileTypeMap = new HashMap();
    /**
     * Project code to the DFU file type value; 0 also selects the "application/zip" MIME type in
     * startOtaService.
     */
    static public HashMap<String, Integer> projectCodeTypeOtaFileTypeValueMap = new HashMap();
	/**
	 * Destination that copyFile overwrites with the first bundled asset under "fw".
	 */
	private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
	public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
	public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
	/**
	 * These preference keys are written to the "walknote" preferences by startOtaService just
	 * before DfuService is started.
	 */
	private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
	private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
	private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
	private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";
	private Button but_sle_firmware;
	private TextView tv_fw;
	private TextView tv_hw;
	private SharedPreferences share = null;
	private int otabut = 0;
	private TextView tv_msg;
	private TextView tv_usable_fw;
    private LinearLayout llBack;
	private String filename;
	private ProgressBar mProgressBar;
    /**
     * Static so it outlives one receiver call; it is created either by the download confirm button
     * or by IsShowOtaDetection, and the upgrade broadcast branches assume one of those ran first.
     */
    private static ProgressDialog progressDialog;
	private String TAG = "OtaActivity";
	private Handler mHandler = new Handler ();
    /**
     * Stays 0 until a -5 DFU status plus 500 ms; only after that does an error status replace the
     * dialog text with the failure message. No shown code resets it.
     */
    private int startcount;

	protected String firmwareFilename;
	protected String newServerFwVer;
	protected String fwVer;
	protected String hwVer;
	protected String fwProjectCode;
	protected int deviceVerion = 0;
	/**
	 * Set only by the -6 DFU status; while false, scan timeouts and DFU errors keep retrying.
	 */
	protected boolean bOtaSuccess = false;
	/**
	 * Shared by the timeout and DFU-error retry paths and reset to 0 when a new upgrade starts, so
	 * together they allow 10 retries.
	 */
	protected int otaTryTimes = 0;
	/**
	 * One-shot gate: set after the version request and cleared by the first version reply, so
	 * later unsolicited replies do not start another server query.
	 */
	private boolean bCheckFw = false;
	/**
	 * While true, each scan result is matched against otaNameMap; cleared as soon as a match
	 * starts DFU or the retries run out.
	 */
	protected boolean bStartOtaScaning = false;

    /**
     * True from download success or startOtaService until the -6 status; while true, the back
     * button and back key ask for confirmation before leaving.
     */
    private Boolean startUpgradeFirmwareBool = false;

    /**
     * Address actually handed to DfuService, which may differ from the stored device address;
     * saved as "otaMac_1".
     */
    private String EnterOtaMac = "";

    /**
     * Hides the parent class's field of the same name; initDb fills this one, and most calls here
     * read it.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Registered twice, with the global context for device and DFU-stage actions and with
	 * LocalBroadcastManager for the server version action only, so each branch below is reached
	 * through one of those registrations.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver ()
	{
		@SuppressWarnings ("deprecation")
        @SuppressLint ("StringFormatInvalid")
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();
			if (action.equals ("rungpsSCANDEVICEDATA_BROADCAST"))
			{
				String deviceName = intent.getStringExtra ("device_name");
				if (deviceName == null) return;
				// Scan results are ignored unless an upgrade is waiting for its target; the method
				// returns even when the name does not match, so scanning just continues.
				if (bStartOtaScaning)
                {
                    // getOtaName also stores the matched name in CommonAttributes.NORDIC_OTA_NAME,
                    // which startOtaService then passes on to DfuService.
                    if (getOtaName(deviceName))
                    {
						// Scanning is stopped and the flag cleared before DFU starts, so further
						// results for the same device cannot start a second DFU.
						scanDevices(false);
						bStartOtaScaning = false;
						share = getSharedPreferences ("walknote", Context.MODE_PRIVATE);
						startOtaService(newServerFwVer);
                    }
					return;
				}
			} else if (action.equals ("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"))
			{
				// Each timeout while no success has been seen restarts the scan with the flag
				// raised; stopping first makes the next start a fresh scan. After 10 tries the
				// flag is dropped and the flow stops.
				if ((bOtaSuccess == false) && (otaTryTimes < 10))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "start ota service");
							otaTryTimes++;
							Log.i(TAG, String.format("retry [%1$d] startOtaService",
									otaTryTimes));
							bStartOtaScaning = true;
							scanDevices(false);
							scanDevices(true);
						}
					});
				} else
				{
					bStartOtaScaning = false;
				}
			} else if (action.equals ("rungpsACTION_NOTIFY_DEVICE_FIRMWARE_VERSION"))
			{
				// Only the reply to the button's request is handled; bCheckFw is cleared
				// immediately so exactly one server query follows a click.
				if (!bCheckFw) return;
				bCheckFw = false;
				fwVer = intent.getStringExtra ("fwVer").trim ();
				// A missing hardware version stays null and is shown as "null"; only a present
				// value is trimmed.
				if (intent.getStringExtra ("hwVer") == null)
				{
					hwVer = intent.getStringExtra ("hwVer");
				} else
				{
					hwVer = intent.getStringExtra ("hwVer").trim ();
				}
				tv_fw.setText (getResources ().getString (R.string.firmware_version) + "\n" + fwVer);
				tv_hw.setText (getResources ().getString (R.string.hardware_version) + "\n" + hwVer);
				fwProjectCode = new String("");
				// Characters 4 to 7 form the project code that keys the three lookup maps and the
				// server URL; for example, if they are "W4S_", that entry is used. A version
				// shorter than 8 characters makes substring throw.
				fwProjectCode = fwVer.substring(4, 8);
				startGetFirmwareUpgradeInfoThread(fwProjectCode);
			} else if (action.equals ("rungpsBLESTATECHANGED_BROADCAST"))
			{
				int state = intent.getIntExtra ("state", 0);
				onNotifyBleState(state);
			} else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION"))
            {
                // Reached through the local broadcast sent by firmwareUpgradeHandler, which always
                // sets errorCode to 0.
                int errorCode = intent.getIntExtra
                        ("errorCode", 0);
                newServerFwVer = intent.getStringExtra
                        ("firmwareVer");
                BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo
                        (iBraceletplusHelper);
                String strAddress = "";
                if (item.getBleDeviceAddress() != null)
                {
                    strAddress = item.getBleDeviceAddress().replaceAll(":", "");
                }
                // The latest server version is cached per device, keyed by the address with colons
                // removed.
                String key = String.format("P_ServiceFwVersion_%1$s", strAddress);
                IBraceletplusSQLiteHelper.addRunningData
                        (iBraceletplusHelper, key, newServerFwVer);
                // Characters from index 9 onward are turned into their char codes and concatenated
                // as decimal text. For example, a tail of "1" and "2" gives 49 and 50, so "4950",
                // which then parses to 4950. The same is done to the local version below.
                char[] charVer = newServerFwVer.toCharArray();
                String serverVer = "";
                for (int i = 9; i < charVer.length; i++)
                {
                    serverVer += String.valueOf((int)charVer[i]);
                }
                final String url = intent.getStringExtra("url");
                charVer = fwVer.toCharArray();
                String localVer = "";
                for (int i = 9; i < charVer.length; i++)
                {
                    localVer += String.valueOf((int) charVer[i]);
                }
                int serverVerLen = 0;
                // A tail too long for an int, or no tail at all (empty string), fails to parse and
                // leaves the value 0. A server value of 0 never counts as newer.
                try
                {
                    serverVerLen = Integer.valueOf(serverVer);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                int localVerLen = 0;
                try
                {
                    localVerLen = Integer.valueOf(localVer);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                // 如果有新版固件
                if ((errorCode == 0)
                        && (serverVerLen > localVerLen))
                {
                    // Only a strictly larger server number opens the upgrade prompt; an equal or
                    // smaller one shows the up-to-date message instead.
                    View view = getLayoutInflater().inflate(R.layout.dialog_ota_powertip,null);
                    TextView tvLow = (TextView) view.findViewById(R.id.tv_low);//查询电量
                    TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
                    tvContent.setText(String.format(getResources().getString(R.string
                            .action_new_firmware_message_fmt), newServerFwVer));
                    Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
                    bt_cancle.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                             if (dialog!=null) {
                                 dialog.hide();
                             }
                        }
                    });

                    Button bt_comfirm = (Button) view.findViewById(R.id.bt_comfirm);
                    bt_comfirm.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String path = SysUtils.createSDCardDir("/rungps/firmware");
                            // An empty path from createSDCardDir aborts the download without
                            // opening the progress dialog.
                            if (path.length() == 0)
                            {
                                return;
                            }
                            // The file is named version plus extension, matching the name
                            // startOtaService looks for under "/rungps/firmware/".
                            path += "/" + newServerFwVer + getProjectCodeTypeOtaFileType(fwProjectCode);
                            // The download runs asynchronously, so the dialog shown next reflects
                            // progress; completion is reported by the download success and error
                            // broadcasts handled below.
                            new DownloadFile(OtaActivity.this, url, path).execute();
                            progressDialog = new ProgressDialog(OtaActivity.this);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
                            progressDialog.setTitle(R.string.upgrade_new_firmware_version);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgress(0);
                            progressDialog.setMax(100);//max为进度条的最大进度值
                            progressDialog.show();
                        }
                    });
                    // Battery level is read from running data keyed by the colon-free address;
                    // when nothing is stored the default "2" counts as enough charge.
                    String devAddress = "";
                    if (item.getBleDeviceAddress() != null)
                    {
                        devAddress = item.getBleDeviceAddress().replaceAll(":", "");
                    }
                    key = String.format("DEVICE_POWER_MAC_%1$s", devAddress);
                    String value = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(2));
                    int valueInt = Integer.valueOf(value);
                    Log.i("mytest","电量："+value+","+valueInt);
                    // A stored level of 1 or less shows the low-power notice and disables confirm,
                    // so no download can start. A non-numeric value would make Integer.valueOf
                    // throw before this point.
                    if (valueInt<=1){
                        tvLow.setVisibility(View.VISIBLE);
                        bt_comfirm.setEnabled(false);
                    }else {
                        tvLow.setVisibility(View.GONE);
                        bt_comfirm.setEnabled(true);
                    }
                   // The AlertDialog is created and given its view once, then only re-shown on
                   // later replies; onDestroy dismisses it.
                   if (dialog==null){
                       dialog=new AlertDialog.Builder(OtaActivity.this).create();
                       dialog.setView(view);
                       dialog.show();
                   }else {
                        dialog.show();
                   }
                }
                else
                {
                    new AlertDialog.Builder(OtaActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest), fwVer))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .show ();

                }
            } else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"))
            {
                // A successful download asks BluetoothLeService to start the upgrade and marks the
                // upgrade as under way, so leaving the screen now requires confirmation.
                Intent bleIntent = new Intent(OtaActivity.this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "startUpgradeFirmware");
                bleIntent.putExtras(bundle);
                bleIntent.addFlags(0x10000000);
                startService(bleIntent);

                progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
                startUpgradeFirmwareBool = true;
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                // While upgrading, keys only show a toast; returning false still lets the dialog
                // handle the key, but it is no longer cancelable.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Toast.makeText(OtaActivity.this, getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            } else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR"))
            {
                // Download failure just hides the dialog and informs the user; no upgrade flags
                // are set.
                progressDialog.hide();
                Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
            } else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START"))
            {
                // Upgrade start resets success and retry state, then restarts scanning with
                // bStartOtaScaning set, so the scan branch above picks the OTA-named device and
                // calls startOtaService.
                String message = intent.getStringExtra ("message");
                progressDialog.setMessage(message);
                bOtaSuccess = false;
                otaTryTimes = 0;
                bStartOtaScaning = true;
                scanDevices(false);
                scanDevices(true);
            } else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING"))
            {
                int percent = intent.getIntExtra("percent", 0);
                intent.getIntExtra("byteRate", 0);
                intent.getIntExtra("elapsedTime", 0);
                // Progress values go straight to the dialog, whose maximum is 100.
                progressDialog.setProgress(percent);
                progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
            } else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS"))
            {
                int percent = intent.getIntExtra("percent", 0);
                intent.getIntExtra("byteRate", 0);
                intent.getIntExtra("elapsedTime", 0);
                progressDialog.setProgress(percent);
                progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                // Success at this stage only updates and hides the dialog; the DFU success path is
                // the -6 status in updateProgressBar.
                progressDialog.hide();
            } else if (action.equals ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR"))
            {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                String errStr = intent.getStringExtra ("errStr");
                progressDialog.setProgress(percent);
                // The error text is combined with elapsed time and byte rate by generateDisplayMsg
                // before the dialog is hidden.
                progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
                progressDialog.hide();
            }
        }
	};

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// The maps and database must be ready before IsShowOtaDetection runs, because a resumed
		// upgrade calls startOtaService, which reads both.
		super.onCreate (savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView (R.layout.ota);
        initOtaNameMap();
		bStopService = false;
		initDb();
        initProjectCodeTypeOtaMap();
        initProjectCodeTypeOtaFileTypeMap();
        initProjectCodeTypeOtaFileTypeValueMap();
		init ();
		IsShowOtaDetection();
	}

    private void initOtaNameMap ()
    {
        otaNameMap.put("w4s_ota", "1");
        otaNameMap.put("W6_OTA", "1");
        otaNameMap.put("W6_A_OTA", "1");
        otaNameMap.put("W6_B_OTA", "1");
        otaNameMap.put("W6S_OTA", "1");
        otaNameMap.put("W6S_A_OTA", "1");
        otaNameMap.put("W6S_B_OTA", "1");
        otaNameMap.put("W7_OTA", "1");
        otaNameMap.put("W7S_OTA", "1");
        otaNameMap.put("W7S_A_OTA", "1");
        otaNameMap.put("W8_OTA", "1");
        otaNameMap.put("W8S_OTA", "1");
        otaNameMap.put("W8S_A_OTA", "1");
        otaNameMap.put("DfuTarg", "1");
    }

    protected boolean getOtaName (String name)
    {
        // Exact, case-sensitive match; on a hit the name becomes the global OTA name used for DFU
        // and saved for resume.
        if (otaNameMap.containsKey(name))
		{
			CommonAttributes.NORDIC_OTA_NAME = name;
            return true;
        }

        return false;
    }

private void initDb ()
{
	// Opens the "rungps.db" database at schema version 14 through IBraceletplusSQLiteHelper.
	iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db",
			null, 14);
}

	private void scanDevices (boolean enable)
	{
		// Thin wrapper over the parent's scanLeDevice; false stops and true starts a scan.
		scanLeDevice (enable);
	}

	private void copyFile ()
	{
		try
		{
			// Copies the first entry listed under the "fw" asset folder to UPDATE_FILE_PATH,
			// replacing any existing file; IOExceptions are swallowed, so failure leaves no trace
			// beyond a missing or partial file.
			InputStream is = this.getAssets ().open ("fw/" + this.getAssets ().list ("fw")[0]);
			File file = new File (UPDATE_FILE_PATH);
			if (file.exists ())
			{
				file.delete ();
			}
			file.createNewFile ();
			inputstreamtofile (is, file);
			is.close ();
			System.out.println ("升级文件大小 ： " + file.length ());

		} catch (IOException e)
		{
		}
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1, then closes both streams, so callers must
	 * not reuse the input stream afterwards.
	 */
	private void inputstreamtofile (InputStream ins, File file) throws IOException
	{
		OutputStream os = new FileOutputStream (file);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		while ((bytesRead = ins.read (buffer, 0, 8192)) != -1)
		{
			os.write (buffer, 0, bytesRead);
		}
		os.close ();
		ins.close ();
	}

	private void init ()
	{
		// The global receiver gets device, scan and DFU-stage actions. The server version action
		// is registered only with LocalBroadcastManager below, since firmwareUpgradeHandler sends
		// it locally.
		IntentFilter intentFilter = new IntentFilter ();
		intentFilter.addAction ("rungpsBLESTATECHANGED_BROADCAST");
		intentFilter.addAction ("rungpsSCANDEVICEDATA_BROADCAST");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		intentFilter.addAction ("walknote.service.ota.updateiii");
		intentFilter.addAction ("rungpsACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		intentFilter.addAction ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		registerReceiver (mUpdateReceiver, intentFilter);
		share = super.getSharedPreferences ("walknote", Context.MODE_PRIVATE);
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
		tv_fw = (TextView) findViewById (R.id.tv_fw);
		tv_msg = (TextView) findViewById (R.id.tv_msg);
		tv_hw = (TextView) findViewById (R.id.tv_hw);
		but_sle_firmware = (Button) findViewById (R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener (this);
		tv_usable_fw = (TextView) findViewById (R.id.tv_usable_fw);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
		share.getString ("fw", "");
		tv_fw.setText (getResources ().getString (R.string.firmware_version) + "\n");
		tv_hw.setText (getResources ().getString (R.string.hardware_version) + "\n");
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// broadcastManager is assigned here; firmwareUpgradeHandler uses it, which works because
		// the server query can only start after onCreate has run init.
		broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION"));
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onDestroy ()
	{
        // Receivers are removed from both managers because mUpdateReceiver was registered with
        // both, and scanning is stopped so no further scan results arrive.
        if (dialog!=null){
            dialog.dismiss();
        }
		broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
		broadcastManager.unregisterReceiver(mUpdateReceiver);
		unregisterReceiver (mUpdateReceiver);
		scanDevices(false);
		super.onDestroy ();
	}

	@Override
	public void onClick (View v)
	{
		switch (v.getId ())
		{
            case R.id.llBack:
                {
                    // During an upgrade, leaving asks for confirmation; confirming sets otaState
                    // to 0 so IsShowOtaDetection will not resume the upgrade later.
                    if (startUpgradeFirmwareBool)
                    {
                        new AlertDialog.Builder(OtaActivity.this)
                                .setTitle(R.string.app_info)
                                .setMessage(getResources().getString(R.string.ota_update_back))
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
                                        finish();
                                    }
                                })
                                .show();
                    } else
                    {
                        finish();
                    }
                }
                break;
			case R.id.but_sle_firmware:
                {
                    // Reads the parent class's helper rather than the one initDb assigns to this
                    // class; a state of 0 or 1, or no stored address, blocks the check.
                    int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                            "cur_ble_state", String.valueOf(0)));
                    BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                    if ((item.getBleDeviceAddress() == null)
                            || (state == 0)
                            || (state == 1))
                    {
                        new AlertDialog.Builder(OtaActivity.this)
                                .setTitle(R.string.app_info)
                                .setMessage(getResources().getString(R.string.app_device_error_not_available))
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                        return;
                    }
                    // The version reply arrives later as a broadcast on the main thread, so
                    // setting bCheckFw after the request still catches it.
                    readDeviceInfo();
                    bCheckFw = true;
                }
				break;
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only while an upgrade is under way is the back key intercepted for confirmation;
        // otherwise the default handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (startUpgradeFirmwareBool))
        {
			new AlertDialog.Builder(OtaActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.ota_update_back))
					.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
							finish();
                        }
                    })
                    .show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onNotifyBleState(int state)
	{
	}

	public void startOtaService (String newserverFwVer)
	{

		String path = getExternalFilesDir("").getAbsolutePath();
		// The file must sit under external storage "/rungps/firmware/" with the name built at
		// download time; without it the method returns before any state or service change.
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/rungps/firmware/" + newserverFwVer + getProjectCodeTypeOtaFileType(fwProjectCode);
		File file = new File(path);
		 if (!file.exists())
		 {
		 	 return;
		 }
		// DFU-related preferences are committed synchronously before the service starts; the file
		// type is stored as "4".
		SharedPreferences.Editor editor = share.edit();
		editor.putString(PREFS_DEVICE_NAME, CommonAttributes.NORDIC_OTA_NAME);
		editor.putString(PREFS_FILE_NAME, file.getName());
		editor.putString(PREFS_FILE_TYPE, "4");
		editor.putString(PREFS_FILE_SIZE, file.length() + "");
		editor.commit();
		
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		Intent service = new Intent(this, DfuService.class);
		String StrAddress = item.getBleDeviceAddress();
        // With the entries put in initProjectCodeTypeOtaMap, every project code maps to 2, so the
        // DFU address is always derived through calcNewDeviceAddress with 1.
        int projectCodeTypeOta = getProjectCodeTypeOta(fwProjectCode);
        if (projectCodeTypeOta == 2)
        {
            StrAddress = SysUtils.calcNewDeviceAddress(item.getBleDeviceAddress(), 1);
        }

        EnterOtaMac = StrAddress;

        // Version and project code are saved first so IsShowOtaDetection can rebuild the same file
        // path after a restart.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "newServerFwVer", newserverFwVer);
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "fwProjectCode", fwProjectCode);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", StrAddress.toUpperCase());
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", CommonAttributes.NORDIC_OTA_NAME);
        int fileTypeValue = getProjectCodeTypeOtaFileTypeValue(fwProjectCode);
		// With the entries filled in onCreate, the file type value is always 0, so the MIME type
		// is "application/zip".
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", (fileTypeValue == 0) ? "application/zip" : "application/octet-stream");
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", fileTypeValue);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getPath());
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", (Parcelable) null);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH", (String) null);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_URI", (Parcelable) null);
		// startUpgradeFirmwareBool is raised after starting DfuService, so the back-confirmation
		// applies from here until the -6 status.
		startService(service);

        startUpgradeFirmwareBool = true;

        // When the DFU address is empty, no resume data is written, and otaState is not set to 1.
        if (EnterOtaMac.length() == 0)
        {
            return;
        }
        item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // otaState 1 plus the device name, stored address, DFU address and OTA name are what
        // IsShowOtaDetection reads back to resume.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(1));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaDeviceName", String.valueOf(item.getBleDeviceName()));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac", String.valueOf(item.getBleDeviceAddress()));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac_1", String.valueOf(EnterOtaMac));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaName", String.valueOf(CommonAttributes.NORDIC_OTA_NAME));
	}

    private void initProjectCodeTypeOtaMap ()
    {
        projectCodeTypeOtaMap.put("W4S_", 2);
    }

    protected int getProjectCodeTypeOta(String StrProjectCode)
    {
        if (projectCodeTypeOtaMap.containsKey(StrProjectCode))
        {
            return projectCodeTypeOtaMap.get(StrProjectCode);
        }

        // Unknown codes fall back to mode 2, the same value as the only entry.
        return 2;
    }

    private void initProjectCodeTypeOtaFileTypeMap ()
    {
        projectCodeTypeOtaFileTypeMap.put("W4S_", ".zip");
    }

    protected String getProjectCodeTypeOtaFileType(String StrProjectCode)
    {
        if (projectCodeTypeOtaFileTypeMap.containsKey(StrProjectCode))
        {
            return projectCodeTypeOtaFileTypeMap.get(StrProjectCode);
        }

        // Unknown codes also get ".zip", so any project code names its firmware file with that
        // extension.
        return ".zip";
    }

    private void initProjectCodeTypeOtaFileTypeValueMap ()
    {
        projectCodeTypeOtaFileTypeValueMap.put("W4S_", 0);
    }

    protected int getProjectCodeTypeOtaFileTypeValue(String StrProjectCode)
    {
        if (projectCodeTypeOtaFileTypeValueMap.containsKey(StrProjectCode))
        {
            return projectCodeTypeOtaFileTypeValueMap.get(StrProjectCode);
        }

        // Unknown codes default to file type 0, matching the single entry.
        return 0;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        // Handles result code 11 only: it compares the bundled firmware asset with the version
        // saved under "fw" in preferences.
        if (resultCode == 11)
        {
            String firmware = share.getString ("fw", "");
            tv_fw.setText (getResources ().getString (R.string.firmware_version) + "\n" + firmware);
            String filenames[] = null;

            try
            {
                filenames = getResources ().getAssets ().list ("fw");
            } catch (IOException e)
            {
                return;
            }
            if (filenames != null)
            {
                // Takes the first asset name; the comparison uses the text before the last dot,
                // while the label below shows the text before the first dot.
                filename = filenames[0];

                String fname = filename.substring (0, filename.lastIndexOf ("."));
                // Plain string comparison, so "9" sorts after "10"; a greater asset name enables
                // the update button text and sets otabut to 1.
                if (fname.compareTo (firmware) > 0)
                {
                    otabut = 1;
                    but_sle_firmware.setText (getResources ().getString (R.string.butt_update));
                } else
                {
                    but_sle_firmware.setText (getResources ().getString (R.string.no_update_firmware));
                    but_sle_firmware.setEnabled (false);
                    // When nothing newer is bundled, the button is disabled and a
                    // "walknot.disconnection" broadcast is sent.
                    sendBroadcast(new Intent("walknot.disconnection"));
                }
                tv_usable_fw.setText (getResources ().getString (R.string.new_firmware_version) + "\n" + filenames[0].substring (0, filenames[0].indexOf (".")));
            } else
            {
                tv_usable_fw.setText (getResources ().getString (R.string.no_update_firmware));
            }
        }
    }

	/**
	 * Registered with LocalBroadcastManager in init, so only progress, error and log broadcasts
	 * sent locally reach mDfuUpdateReceiver.
	 */
	private static IntentFilter makeDfuUpdateIntentFilter()
	{
	   final IntentFilter intentFilter = new IntentFilter();
	   intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
	   intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
	   intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
	   return intentFilter;
	}

	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action))
			{
				// Progress is a percentage or a negative status code; both go through
				// updateProgressBar's switch.
				final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
				final int totalParts  = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL",	1);
				updateProgressBar(progress, currentPart, totalParts, false);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action))
			{
				// The error code is passed as progressData, so an error value equal to a handled
				// negative code runs that case instead of the error branch.
				final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				updateProgressBar(error, 0, 0, true);
				// Same retry rule as the scan timeout: raise bStartOtaScaning and restart scanning
				// so the next matching scan result calls startOtaService again.
				if ((bOtaSuccess == false) && (otaTryTimes < 10))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "start ota service");
							otaTryTimes++;
							Log.i(TAG, String.format("retry [%1$d] startOtaService",
									otaTryTimes));
							bStartOtaScaning = true;
							scanDevices(false);
							scanDevices(true);
						}
					});
				} else
				{
					bStartOtaScaning = false;
				}
                // After 200 ms the notification with this id is cancelled, which also happens
                // after the -6 and -7 statuses.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNM.cancel(0x11b);
                    }
                },200);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action))
			{
				final String log = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
				Log.i(TAG, "log log :\n" + log);
			}
		}
	};
    private AlertDialog dialog;

	/**
	 * Negative values are status codes and anything else is a percentage or, when error is true,
	 * an error code; the progress dialog must already exist.
	 */
	private void updateProgressBar(int progressData, int currentPart, int partsTotal, boolean error)
	{
		switch (progressData)
		{
		case -1:
			progressDialog.setMessage (getResources().getString(R.string.connecting_device));
			break;
		case -2:
			break;
		case -4:
			break;
		case -5:
			Log.i(TAG, "startcount------" + startcount);
			// Only the first -5 schedules the timer; once 500 ms pass, startcount is 1 and later
			// errors show the failure text.
			if (startcount == 0)
            {
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        startcount = 1;
                    }
                }, 500);
            }
			break;
		// Success: show 100%, stop retries through bOtaSuccess, drop the back-confirmation and
		// otaState so nothing resumes, reconnect to the stored address, then close the screen.
		case -6:
			progressDialog.setProgress (100);
			progressDialog.setMessage (getResources ().getString (R.string.upgrade_new_firmware_version_file_success));
			bOtaSuccess = true;

            startUpgradeFirmwareBool = false;
        	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));

			String devAddress = IBraceletplusSQLiteHelper.getBleDeviceInfo(
					iBraceletplusHelper).getBleDeviceAddress();
			reconnectBleDevice(devAddress);
			finish();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNM.cancel(0x11b);
				}
			},200);
		break;
		case -7:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNM.cancel(0x11b);
				}
			},200);
		break;
		default:
		// An error before startcount becomes 1 leaves the dialog text unchanged; after that it
		// shows the failure message.
		if (error)
		{
			Log.i(TAG, "error:" + startcount + "--" + progressData);
			if (startcount == 1)
			{
				progressDialog.setIndeterminate (false);
				progressDialog.setMessage (getResources ().getString (R.string.ota_faile));
			}
		}else
		{
				progressDialog.setMessage (getResources ().getString (R.string.upgrade_new_firmware_version_file_proceeding));
			progressDialog.setProgress (progressData);
		}
		break;
		}
	}

	/**
	 * For example, ("Timeout", 12, 800) gives "Timeout", "12 s" and "800 Bps" on three lines.
	 */
	private static String generateDisplayMsg(String strErrStr, int intElapsedTime, int intByteRate)
	{
	    return new String(strErrStr + "\n"
	    		+ intElapsedTime + " s" + "\n"
	    		+ intByteRate + " Bps");
	}
    /**
     * Runs on the worker thread from firmwareUpgradeRunnable because it performs blocking HTTP;
     * the URL comes from a resource format filled with the project code.
     */
    private String firmwareUpgrade(String StrProjectCode)
    {
        try
        {
            String StrUrl = String.format(getString(R.string.fw_upgrade_xml), StrProjectCode);
            // "W6S_" (any case) has its underscore replaced, giving "W6S2", and "W6__" maps to
            // "W6_2"; both use the second URL format.
            if (StrProjectCode.equalsIgnoreCase("W6S_"))
            {
                StrProjectCode = StrProjectCode.replace("_", "2");
                StrUrl = String.format(getString(R.string.fw_upgrade_xml2), StrProjectCode);
            } else if (StrProjectCode.equalsIgnoreCase("W6__"))
            {
                String TmpProjectCode = "W6_2";
                StrUrl = String.format(getString(R.string.fw_upgrade_xml2), TmpProjectCode);
            }

            // POSTs a single form field, method=bracelet.firmwareupgrade, and returns the whole
            // response body as text.
            HttpPost httpRequest = new HttpPost(StrUrl);
            List<NameValuePair> params = new ArrayList();
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));

            //请求httpRequest
            httpRequest.setEntity(new UrlEncodedFormEntity(params));
            //取得默认的HttpClient
            HttpClient httpClient = new DefaultHttpClient();

            //取得HttpResponse
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            //取得返回的字符串
            String strResult = EntityUtils.toString(httpResponse.getEntity());
            return strResult;

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (ClientProtocolException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any failure yields an empty string, which makes the JSONObject constructor in
        // firmwareUpgradeHandler throw, so no server version broadcast is sent.
        return "";
    }

	/**
	 * Without a network, an info dialog replaces the query, and the flow stops until the next
	 * button click.
	 */
	public void startGetFirmwareUpgradeInfoThread(String fw)
	{
		//判断有无可用网络
		if (SysUtils.isNetworkAvailable(this))
		{
			new Thread(new firmwareUpgradeRunnable(fw)).start ();
		} else
		{
			new AlertDialog.Builder(this).setTitle(R.string.app_info)
					.setMessage(R.string.network_unAvailable).setPositiveButton(R.string.action_ok, null).show();
		}
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the UI and the local broadcast manager.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage (Message msg)
		{
			Bundle bundle = msg.getData ();
			String serverDataRes = bundle.getString ("result");
			Log.i (TAG, "upgrade result:" + serverDataRes);
			try
			{
				// Expects an "updateInfo" object holding string "versionCode" and "fwUrl"; a
				// missing key or other type throws, is only printed, and no broadcast is sent.
				JSONObject jsonObj = new JSONObject (serverDataRes);
				JSONObject updateInfo = jsonObj.getJSONObject ("updateInfo");
				String versionCode = (String)updateInfo.get("versionCode");
				String url = (String)updateInfo.get("fwUrl");
				Log.w(TAG, "ble auth result : " + 0);
                Intent intent = new Intent ("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                intent.putExtra ("errorCode", 0);
                intent.putExtra ("firmwareVer", versionCode);
                intent.putExtra ("url", url);
				// Sent locally, so it reaches mUpdateReceiver through its LocalBroadcastManager
				// registration for this action.
				broadcastManager.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
				ex.printStackTrace();
            }
            return true;
        }
    });
	/**
	 * Carries the project code to the worker thread and posts the response body back to
	 * firmwareUpgradeHandler under the "result" key.
	 */
	class firmwareUpgradeRunnable implements Runnable
	{
		String fw;
		
		firmwareUpgradeRunnable(String fw)
		{
			this.fw = fw;
		}
		@Override
		public void run ()
		{
			String ret = firmwareUpgrade (fw);
			Message msg = new Message ();
			Bundle data = new Bundle ();
			data.putString ("result", ret);
			msg.setData (data);
			firmwareUpgradeHandler.sendMessage (msg);
		}
	}

	/**
	 * Called last in onCreate; decides from running data whether an upgrade left unfinished with
	 * otaState 1 should restart.
	 */
	private void IsShowOtaDetection ()
	{
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "cur_ble_state",
				String.valueOf(0)));

		// Restores the OTA name saved by startOtaService, keeping the current value when none was
		// stored.
		CommonAttributes.NORDIC_OTA_NAME = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "otaName", String.valueOf(CommonAttributes.NORDIC_OTA_NAME));

		// A state other than 0 or 1 clears otaState and skips the resume; only in states 0 or 1
		// can a saved upgrade restart.
		if ((state != 0)
				&& (state != 1))
		{
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"otaState", String.valueOf(0));
		} else
		{
			if (Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "otaState", String.valueOf(0))) == 1)
			{
				newServerFwVer = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "newServerFwVer", "");
                // Without a saved server version there is no file name to rebuild, so nothing
                // resumes.
                if (newServerFwVer.length() == 0)
                {
                    return;
                }

				// When the device record is gone, it is re-created from the saved name and address
				// through PremierMainActivity's helper; without a saved address the resume is
				// abandoned.
				if (IBraceletplusSQLiteHelper.getBleDeviceInfo(
						iBraceletplusHelper).getBleDeviceAddress() == null)
				{
					String devName = IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper, "otaDeviceName", "");
					String devAddress = IBraceletplusSQLiteHelper
							.getRunningData(iBraceletplusHelper,
									"otaMac", "");
					if (devAddress.length() == 0)
					{
						return;
					}
					IBraceletplusSQLiteHelper.insertDeviceInfoData(
							PremierMainActivity.iBraceletplusHelper, devName,
							devAddress, "xMan");
				}
                // The project code must be restored before startOtaService, which uses it for the
                // file extension and DFU settings.
                fwProjectCode = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "fwProjectCode", "");
				progressDialog = new ProgressDialog(this);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog
						.setMessage(getResources()
								.getString(
										R.string.upgrade_new_firmware_version_file_proceeding));
				progressDialog.setTitle(R.string.upgrade_new_firmware_version);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgress(0);
				progressDialog.setMax(100);// max为进度条的最大进度值

				// Any key on the progress dialog opens the leave confirmation; confirming clears
				// otaState so the next launch does not resume.
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						new AlertDialog.Builder(OtaActivity.this)
								.setTitle(R.string.app_info)
								.setMessage(
										getResources().getString(
												R.string.ota_update_back))
								.setNegativeButton(R.string.action_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										})
								.setPositiveButton(
										R.string.action_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												IBraceletplusSQLiteHelper
														.addRunningData(
																iBraceletplusHelper,
																"otaState",
																String.valueOf(0));
												finish();
											}
										}).show();
						return false;
					}
				});
				progressDialog.show();
				// If the downloaded file is missing, startOtaService returns quietly and the
				// progress dialog stays open without DFU starting.
				startOtaService(newServerFwVer);
			}
		}
	}

}
