/*
 * Builds the settings tab of PremierMainActivity: it shows the paired band's name, firmware, last
 * sync time and battery level, plus the app version, and opens other activities when a settings
 * row is tapped. Device values come from the running-data store read through
 * IBraceletplusSQLiteHelper, keyed by user id and by MAC address with colons removed, and from the
 * activity's device version string, which is used only when it is exactly 12 characters long. The
 * views are filled in onCreateView and again in each onResume, which then compares the server
 * firmware version with the device's and shows a red dot when the server's is higher. A broadcast
 * receiver is registered on the activity in onCreateView and unregistered in onDestroy. It
 * refreshes the firmware line and the battery text while the screen is alive.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.OtaActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.imid.view.SwitchButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by PremierMainActivity; it is its own click listener for every settings row.
 */
public class PremierSettingFragment extends Fragment implements View.OnClickListener {
    private ArrayList<GpsItem> gpsLists;
    private LinearLayout mydevice_layout;
    private LinearLayout setdevice_layout;
    private LinearLayout userinfo_layout;
    private LinearLayout goal_layout;
    private LinearLayout ota_layout;
    private LinearLayout about_layout;
    private LinearLayout feedback_layout;
    private LinearLayout push_layout;
    private LinearLayout google_fit;
    private SwitchButton google_fit_switch;
    private LinearLayout user_manual_layout;
    private ImageView iv_red_circle;
    private TextView setting_device_tx;
    private TextView newFw_text;
    /**
     * Set in onCreateView by casting getActivity(), so a host of any other type throws
     * ClassCastException there; the click handlers and dialogs use it as their Context.
     */
    private PremierMainActivity mainActivity;
    private TextView devcie_name_tv;
    private TextView last_sync_time_tv;
    private TextView firmware_tv;
    private TextView app_tv;
    private TextView battery_power_tv;

    private ImageView iv_device;
    /**
     * Tap counter for the device image; it has no timeout, so the taps need not be consecutive in
     * time.
     */
    private int clickIndex = 0;

    public PremierSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null activity means the fragment is detached, and returning null gives the fragment no
        // view.
        mainActivity = (PremierMainActivity) getActivity();
        if (mainActivity == null) return null;

        View view = inflater.inflate(R.layout.fragment_setting_premier, container, false);
        // Initializes the Baidu map SDK with the application context before the layout's views are
        // looked up.
        SDKInitializer.initialize(mainActivity.getApplicationContext());
        ota_layout = (LinearLayout) view.findViewById(R.id.ota_layout);
        userinfo_layout = (LinearLayout) view.findViewById(R.id.userinfo_layout);
        goal_layout = (LinearLayout) view.findViewById(R.id.goal_layout);
        mydevice_layout = (LinearLayout) view.findViewById(R.id.mydevice_layout);
        setdevice_layout = (LinearLayout) view.findViewById(R.id.setdevice_layout);
        push_layout = (LinearLayout) view.findViewById(R.id.push_layout);
        user_manual_layout = (LinearLayout) view.findViewById(R.id.user_manual_layout);
        about_layout = (LinearLayout) view.findViewById(R.id.about_layout);
        feedback_layout = (LinearLayout) view.findViewById(R.id.feedback_layout);
        google_fit = (LinearLayout) view.findViewById(R.id.google_fit);
        google_fit_switch = (SwitchButton) view.findViewById(R.id.google_fit_switch);
        iv_red_circle = (ImageView) view.findViewById(R.id.iv_red_circle);
        setting_device_tx = (TextView) view.findViewById(R.id.setting_device_tx);
        devcie_name_tv = (TextView) view.findViewById(R.id.devcie_name_tv);
        last_sync_time_tv = (TextView) view.findViewById(R.id.last_sync_time_tv);
        firmware_tv = (TextView) view.findViewById(R.id.firmware_tv);
        app_tv = (TextView) view.findViewById(R.id.app_tv);
        battery_power_tv = (TextView) view.findViewById(R.id.battery_power_tv);

        iv_device = (ImageView) view.findViewById(R.id.iv_device);
        // Tapping the device image seven times opens the log screen
        iv_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 0 after the launch means every seventh tap opens the screen again,
                // e.g. taps 7 and 14.
                clickIndex++;
                if (clickIndex == 7) {
                    startActivity(new Intent(getActivity(), LogActivity.class));
                    clickIndex = 0;
                }
            }
        });

        ota_layout.setOnClickListener(this);
        userinfo_layout.setOnClickListener(this);
        goal_layout.setOnClickListener(this);
        mydevice_layout.setOnClickListener(this);
        setdevice_layout.setOnClickListener(this);
        push_layout.setOnClickListener(this);
        user_manual_layout.setOnClickListener(this);
        about_layout.setOnClickListener(this);
        feedback_layout.setOnClickListener(this);
        newFw_text = (TextView) view.findViewById(R.id.newFw_text);
        //google_fit
        google_fit.setOnClickListener(this);
        // The flag is stored as the string "true" or "false"; Boolean.valueOf yields false for any
        // other text, so with no stored value (default "false") the switch starts off.
        google_fit_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_google_fit", "false")));
        // The listener is attached after setChecked, so restoring the saved state neither writes
        // it back nor calls OpenGoogleFit.
        google_fit_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the choice first, then mirrors it into the static flag that the activity
                // reads; only switching on calls OpenGoogleFit, while switching off just stores
                // false.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_google_fit", String.valueOf(isChecked));
                PremierMainActivity.google_fit_enable = isChecked;
                if (isChecked) {
                    mainActivity.OpenGoogleFit();
                }
            }
        });
        // These action strings must match the senders' exactly; the receiver is registered on the
        // activity and removed in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("rungpsACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        filter.addAction("rungpsBATTERYDATA_BROADCAST");
        getActivity().registerReceiver(receiver, filter);

        // The whole device block depends on this view existing; the other text views in the block
        // are used without null checks.
        if (setting_device_tx != null) {
            // The name stays at this placeholder unless a valid version string and a long enough
            // name are found below.
            devcie_name_tv.setText("????");
            BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
            // Here only a null address counts as no paired device; onResume also treats an empty
            // address as none.
            if (deviceItem.getBleDeviceAddress() != null) {
                setting_device_tx.setTextColor(getResources().getColor(R.color.text_grey));
                String deviceversionString = mainActivity.getdeviceVersion();

                // A 12-character version string is split into fixed fields: characters 4 to 7 are
                // the plan tag compared below, and characters 8 to 11 are shown as the firmware
                // version.
                if (deviceversionString != null && deviceversionString.length() == 12) {
                    String sBlePlan = deviceversionString.substring(4, 8);
                    firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + (deviceversionString.substring(8, 12)));
                    // Drops the last five characters of the stored device name; a name shorter
                    // than five characters leaves the name as "????".
                    if (deviceItem.getBleDeviceName().length() >= 5)
                        devcie_name_tv.setText("" + deviceItem.getBleDeviceName().substring(0, ((deviceItem.getBleDeviceName())).length() - 5));
                    // W4S devices do not show the battery level
                    if (sBlePlan.equalsIgnoreCase("W4S_")) {
                        battery_power_tv.setVisibility(View.GONE);
                    }
                }
                // Empty when no user id is stored, which still yields a usable key such as
                // "User__Mac_..." below.
                String sCurUserName = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
                // The MAC address with colons removed is the suffix of every per-device key read
                // in this class.
                String strMac = (deviceItem.getBleDeviceAddress() != null) ? deviceItem.getBleDeviceAddress().replaceAll(":", "") : "";
                // For user "u1" and stripped MAC "0011" the key is
                // "User_u1_Mac_0011_Last_Read_Band_Data_Time".
                String block = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", sCurUserName, strMac);
                String lasttimeString = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, block, String.valueOf(0));

                // The stored value is epoch milliseconds as text; the default "0" means the band
                // was never synced.
                long lasttime = Long.valueOf(lasttimeString);
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_sort), Locale.getDefault());
                // SimpleDateFormat.format accepts a Long as milliseconds; the pattern comes from
                // the time_sort resource, and 0 shows "----" instead of the epoch date.
                String time = lasttime == 0L ? "----" : sdf.format(lasttime);

                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " " + time);
                // The raw power value is stored per MAC and defaults to 0 when the band has not
                // reported one.
                int curPower = Integer.valueOf(
                        IBraceletplusSQLiteHelper.getRunningData
                                (BleFragmentActivity.iBraceletplusHelper, String.format("DEVICE_POWER_MAC_%1$s", strMac), String.valueOf(0)));
                // The version string is passed along even when it is null or not 12 characters
                // long, because this line is outside the length check.
                int battery = SysUtils.getBatteryPower(curPower, deviceversionString);
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + battery + "%");
            } else {
                setting_device_tx.setTextColor(getResources().getColor(R.color.red));
                firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + "----");
                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " " + "----");
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + "----");
            }
        }
        try {
            // Reads this app's own package info; if it throws NameNotFoundException, app_tv keeps
            // its layout text.
            String versionName = mainActivity.getPackageManager().
                    getPackageInfo(mainActivity.getPackageName(), 16384).versionName;
            app_tv.setText(getResources().getString(R.string.settings_app) + " " + "V" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Repeats the device-info fill from onCreateView, so changes made in the device screens show
     * up when the user returns, and then refreshes the new-firmware hint.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (setting_device_tx != null) {
            devcie_name_tv.setText("????");
            BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
            // Unlike onCreateView, an empty address string is treated here the same as no device.
            if (deviceItem.getBleDeviceAddress() != null && !deviceItem.getBleDeviceAddress().isEmpty()) {
                setting_device_tx.setTextColor(getResources().getColor(R.color.text_grey));
                String deviceversionString = mainActivity.getdeviceVersion();
                if (deviceversionString != null && deviceversionString.length() == 12) {
                    String sBlePlan = deviceversionString.substring(4, 8);
                    firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + (deviceversionString.substring(8, 12)));
                    if (deviceItem.getBleDeviceName().length() >= 5)
                        devcie_name_tv.setText("" + deviceItem.getBleDeviceName().substring(0, ((deviceItem.getBleDeviceName())).length() - 5));
                    // W4S devices do not show the battery level
                    if (sBlePlan.equalsIgnoreCase("W4S_")) {
                        battery_power_tv.setVisibility(View.GONE);
                    }
                }

                String sCurUserName = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
                String strMac = (deviceItem.getBleDeviceAddress() != null) ? deviceItem.getBleDeviceAddress().replaceAll(":", "") : "";
                String block = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", sCurUserName, strMac);
                String lasttimeString = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, block, String.valueOf(0));

                long lasttime = Long.valueOf(lasttimeString);
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_sort), Locale.getDefault());
                String time = lasttime == 0L ? "----" : sdf.format(lasttime);

                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " " + time);
                int curPower = Integer.valueOf(
                        IBraceletplusSQLiteHelper.getRunningData
                                (BleFragmentActivity.iBraceletplusHelper, String.format("DEVICE_POWER_MAC_%1$s", strMac), String.valueOf(0)));
                int battery = SysUtils.getBatteryPower(curPower, deviceversionString);
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + battery + "%");
            } else {
                setting_device_tx.setTextColor(getResources().getColor(R.color.red));
                firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + "----");
                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " " + "----");
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + "----");
            }
        }
        // Runs after the device fields are filled and also when no device is paired; it reads the
        // store itself and does not depend on the views above.
        showNewFwVersion();
    }

    /**
     * Compares the server firmware version, stored per MAC under "P_ServiceFwVersion_<mac>", with
     * the device firmware stored under "device_fw_<mac>", and sets the red dot and the hint text
     * to match.
     */
    private void showNewFwVersion() {
        BleDeviceItem deviceBand = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String strMac = (deviceBand.getBleDeviceAddress() != null) ? deviceBand.getBleDeviceAddress().replaceAll(":", "") : "";
        String block = String.format("P_ServiceFwVersion_%1$s", strMac);
        String serverFwVersionString = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, block, "");
        // Version number is built from the character codes after index 9
        char[] c = serverFwVersionString.toCharArray();
        String serviceFwVersionStringTemp = "";
        // Each character from index 9 onward becomes its decimal char code, and the codes are
        // concatenated: the characters '1','2','0' give "49"+"50"+"48" = "495048".
        for (int i = 9; i < c.length; i++) {
            serviceFwVersionStringTemp += String.valueOf((int) c[i]);
        }
        // A server string of nine characters or fewer yields nothing, and the method returns with
        // the red dot and the hint left as they were.
        if (serviceFwVersionStringTemp.length() <= 0) return;

        String deviceVersionBlock = "device_fw_" + strMac;
        String deviceFirmwareVersion = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, deviceVersionBlock, "");
        // The read passes "" as the default; a null result still ends the method without touching
        // the views.
        if (deviceFirmwareVersion == null) return;
        char[] deviceFwVer = deviceFirmwareVersion.toCharArray();
        // Only a 12-character device string is compared, which gives exactly three characters
        // (indices 9 to 11); any other length leaves the views unchanged.
        if (deviceFwVer.length == 12) {
            String deviceFirmwareVersionTemp = "";
            for (int i = 9; i < deviceFwVer.length; i++) {
                deviceFirmwareVersionTemp += String.valueOf((int) deviceFwVer[i]);
            }
            // Compare server firmware version with the device's version
            int serviceVersionInt = 0;
            try {
                // Five or more characters of digits give ten or more digits, e.g. "4950515253",
                // which is beyond int range; the NumberFormatException is caught and the value
                // stays 0.
                serviceVersionInt = Integer.valueOf(serviceFwVersionStringTemp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int deviceVersionInt = 0;
            try {
                deviceVersionInt = Integer.valueOf(deviceFirmwareVersionTemp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // With device "…120" giving 495048 and server "…130" giving 495148, the server is
            // higher and the hint shows. A server value with more characters gives a longer
            // number, so it compares higher regardless of the digits.
            if (serviceVersionInt > deviceVersionInt) {
                // This is also called from the broadcast receiver, and getResources needs an
                // attached fragment, so both the view and isAdded are checked.
                if (newFw_text != null && isAdded()) {
                    iv_red_circle.setVisibility(View.VISIBLE);
                    // The message is formatted with the raw stored server string, not with the
                    // numeric value used in the comparison.
                    newFw_text.setText(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), serverFwVersionString));
                }
            } else {
                if (newFw_text != null && isAdded()) {
                    iv_red_circle.setVisibility(View.GONE);
                    newFw_text.setText("");
                    // The empty setText just before this has no lasting effect, because this text
                    // replaces it at once.
                    newFw_text.setText(getResources().getString(R.string.autoupdate_no_update));
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView; it runs before super.onDestroy while
        // getActivity() still returns the host.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Holds one track sample: sport type, run id, timestamp, latitude and longitude, altitude,
     * speed and heart value. The fields are set only by the constructor.
     */
    private class GpsItem {
        private int sporttype;
        private String running_id;
        private long gpstime;
        private double lat_result;
        private double lon_result;
        private int altitude;
        private double speed;
        private int heart;

        private GpsItem(int sporttype, String running_id, long gpstime, double lat_result, double lon_result, int altitude, double speed, int heart) {
            this.sporttype = sporttype;
            this.running_id = running_id;
            this.gpstime = gpstime;
            this.lat_result = lat_result;
            this.lon_result = lon_result;
            this.altitude = altitude;
            this.speed = speed;
            this.heart = heart;
        }
    }

    /**
     * Blocking HTTP POST of the form field method=bracelet.firmwareupgrade to the URL built from
     * the fw_upgrade_xml resource with headType filled in, returning the response body. It returns
     * "" when the fragment is detached or when any exception is thrown. Because Android rejects
     * network calls on the main thread and the catch-all swallows that error, it yields a result
     * only when it runs on a worker thread.
     */
    private String firmwareUpgrade(String headType) {
        if (!isAdded()) return "";
        try {
            String url = String.format(getString(R.string.fw_upgrade_xml),
                    headType);
            HttpPost httppost = new HttpPost(url);
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            BasicNameValuePair pairm = new BasicNameValuePair("method",
                    "bracelet.firmwareupgrade");
            params.add(pairm);
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse httpresponse = new DefaultHttpClient().execute(httppost);
            return EntityUtils.toString(httpresponse.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Parses the firmware upgrade response and broadcasts the server version
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String str = msg.getData().getString("result");
            try {
                // An empty or missing result is consumed without sending a broadcast.
                if (TextUtils.isEmpty(str)) return true;
                JSONObject personInfoJSON = new JSONObject(str);
                JSONObject updateInfoJSON = personInfoJSON.getJSONObject("updateInfo");
                // The casts require both values to be JSON strings; a number here throws
                // ClassCastException, which is caught below, so no broadcast is sent.
                String firmwareVer = (String) updateInfoJSON.get("versionCode");
                String firmwareUrl = (String) updateInfoJSON.get("fwUrl");
                // Success is announced with errorCode 0, together with the server version and the
                // download URL.
                Intent intent = new Intent(
                        "rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
                intent.putExtra("errorCode", 0);
                intent.putExtra("firmwareVer", firmwareVer);
                intent.putExtra("url", firmwareUrl);
                getActivity().sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Shows an info dialog with the given message; the OK button only dismisses it, because a
     * positive button closes the dialog by itself.
     */
    private void ShowAlertDialog(int stringResId) {
        new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info)
                .setMessage(getResources().getString(stringResId))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Connection state and the paired device are re-read from the store on every click, so the
        // guards below use current values.
        final int curBleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        final BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

        // These items need a connected device
        switch (v.getId()) {
            case R.id.alarm_set_layout:
            case R.id.drink_water_layout:
            case R.id.alarm_sit_long_layout:
            case R.id.aaronli_mode_layout:
            case R.id.push_layout:
            case R.id.setdevice_layout:
                if (device.getBleDeviceAddress() == null || curBleState == 0 || curBleState == 1) {
                    ShowAlertDialog(R.string.app_device_error_not_available);
                    return;
                }
        }

        switch (v.getId()) {
            case R.id.push_layout:
                intent.setClass(mainActivity, AppShowNotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.setdevice_layout:
                intent.setClass(mainActivity, SettingDeviceParameterActivity.class);
                startActivity(intent);
                break;
            case R.id.mydevice_layout:
                intent.setClass(mainActivity, PremierSettingDeviceInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.user_manual_layout:
                Intent mintent = new Intent(getActivity(), HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.user_manual));
                mintent.putExtras(bundle);
                startActivity(mintent);
                break;

            case R.id.about_layout:
                intent.setClass(mainActivity, PremierAboutActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_layout:
                intent.setClass(mainActivity, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.userinfo_layout:
                intent.setClass(mainActivity, PremierSettingUserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.ota_layout:
                // The OTA row is not in the guard above, so the same check is repeated here before
                // OtaActivity is opened.
                if (device.getBleDeviceAddress() == null || curBleState == 0 || curBleState == 1) {
                    ShowAlertDialog(R.string.app_device_error_not_available);
                    return;
                }
                Intent intent2 = new Intent();
                intent2.setClass(getActivity(), OtaActivity.class);
                startActivity(intent2);
                break;
            case R.id.goal_layout:
                intent.setClass(mainActivity, PremierGoalActivity.class);
                startActivity(intent);
                break;
            // The row itself does nothing on tap; the switch's own listener stores the choice and
            // applies it.
            case R.id.google_fit:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the screen from band events: the firmware line plus the update hint, or the
     * battery text.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("rungpsACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
                String deviceVersionString = (mainActivity).getdeviceVersion();
                if (deviceVersionString.length() == 12) {
                    // Unlike onCreateView and onResume, this path removes underscores from the
                    // four firmware characters before showing them.
                    firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + (deviceVersionString.substring(8, 12)).replace("_", ""));
                }
                showNewFwVersion();
            } else if (action.equals("rungpsBATTERYDATA_BROADCAST")) {
                // A battery broadcast with no "battery" extra is shown as 0%.
                int battery = intent.getIntExtra("battery", 0);
                // The value is saved under "temp_battery_value", not under the per-MAC power key
                // that onCreateView and onResume read.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));
                if (battery_power_tv != null)
                    battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + battery + "%");
            }
        }
    };

    /**
     * Asks BluetoothLeService to run its "setparams" command by starting it with a cmd extra in
     * the intent bundle.
     */
    protected void setparamToDevice() {
        Intent intent = new Intent(mainActivity, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setparams");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startService(intent);
    }
}
