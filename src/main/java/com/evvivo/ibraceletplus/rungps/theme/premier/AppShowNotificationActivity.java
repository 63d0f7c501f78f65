/*
 * Shows a fixed list of call, SMS and messaging-app entries, each with a switch that stores an
 * on/off flag under "nls_" plus the entry's package name. onCreate calls loadApps once to build
 * customApps in display order, then hands it to MyAdapter. Each row reads its flag through the
 * SQLite helper when bound and writes it back on every switch change. If this app's package is not
 * among the enabled notification listeners, a dialog offers the system listener settings.
 * Cancelling that dialog stores false for every listed entry.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.CommonAttributes;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.AppShowNotificationItem;

import java.util.ArrayList;
import java.util.List;

import me.imid.view.SwitchButton;

public class AppShowNotificationActivity extends Activity {
    private TextView customAppsBtn;
    private TextView systemAppsBtn;
    private ListView lv;
    private List<AppShowNotificationItem> customApps;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    @SuppressLint("NewApi")
    private String smsAppInfo = "";
    /**
     * Tab indicators. Only one is visible at a time, and the first is shown at start.
     */
    private TextView index_port1, index_port2;
    MyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appshownotificationactivity);
        customAppsBtn = (TextView) findViewById(R.id.button01);
        systemAppsBtn = (TextView) findViewById(R.id.button02);
        index_port1 = (TextView) findViewById(R.id.index_port1);
        index_port2 = (TextView) findViewById(R.id.index_port2);
        index_port1.setVisibility(View.VISIBLE);
        index_port2.setVisibility(View.INVISIBLE);

        lv = (ListView) findViewById(R.id.lv);

        // Must run before the adapter is built, because the adapter takes customApps directly.
        loadApps();
        adapter = new MyAdapter(this, customApps);
        lv.setAdapter(adapter);

        customAppsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 1 points the adapter back at customApps and refreshes the list.
                updateAppList(customApps, 1);
                index_port1.setVisibility(View.VISIBLE);
                index_port2.setVisibility(View.INVISIBLE);
            }
        });
        systemAppsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                index_port1.setVisibility(View.INVISIBLE);
                index_port2.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.set_notification)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the system notification access screen by its action string.
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });
        // Rows read and write flags through this helper once they are bound.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
        // Checked on every creation, so the dialog returns until access is granted.
        if (!isEnabledNotificationListener()) {
            showConfirmDialog();
        }
    }

    @SuppressLint({"NewApi", "DefaultLocale"})
    private void loadApps() {
        customApps = new ArrayList<AppShowNotificationItem>();
        String smsApp = "";
        try {
            // Any exception leaves smsApp empty. The check below also covers a null return.
            smsApp = Telephony.Sms.getDefaultSmsPackage(this);
        } catch (Exception e) {
        }
        if (null != smsApp && smsApp.length() > 0) {
            smsAppInfo = smsApp;
        }
        // Rows appear in the order of these calls.
        addItem("Enable_New_Call", R.drawable.app_call, getResources().getString(R.string.setting_notify_base_function_new_call));
        addItem(smsAppInfo, R.drawable.app_sms, getResources().getString(R.string.app_notify_sms));

        addItem(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, R.drawable.app_wechat, getResources().getString(R.string.app_notify_wechat));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ, R.drawable.app_qq, getResources().getString(R.string.app_notify_qq));

        addItem(CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK, R.drawable.app_facebook, getResources().getString(R.string.app_notify_facebook));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_TWITTER, R.drawable.app_twitter, getResources().getString(R.string.app_notify_twitter));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_LINE, R.drawable.app_line, getResources().getString(R.string.app_notify_line));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, R.drawable.app_whatsapp, getResources().getString(R.string.app_notify_whatsapp));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_SKYPE, R.drawable.app_skype, getResources().getString(R.string.app_notify_skype));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM, R.drawable.app_instagram, getResources().getString(R.string.app_notify_Instagram));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_SNAPCHAT, R.drawable.app_snapchat, getResources().getString(R.string.app_notify_snapchat));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_LINKEDIN, R.drawable.app_linkedin, getResources().getString(R.string.app_notify_linkedin));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_EMAIL, R.drawable.app_email, getResources().getString(R.string.app_notify_email));

    }

    /**
     * Appends to customApps, so it must only run after loadApps has assigned a new list.
     */
    private void addItem(String packagename, int imgId, String appName) {
        AppShowNotificationItem info = new AppShowNotificationItem();
        info.setPackageName(packagename);
        info.setAppicon(imgId);
        info.setAppname(appName);
        customApps.add(info);
    }

    private void updateAppList(List<AppShowNotificationItem> appinfos, int type) {
        adapter.setData(appinfos, type);
        adapter.notifyDataSetChanged();
    }

    class MyAdapter extends BaseAdapter {
        private List<AppShowNotificationItem> apps;
        private LayoutInflater mInflater = null;
        private int type = 1;

        private MyAdapter(Context context, List<AppShowNotificationItem> apps) {
            mInflater = LayoutInflater.from(context);
            this.apps = apps;

        }

        /**
         * Changes the list and type, and the caller must then call notifyDataSetChanged.
         */
        public void setData(List<AppShowNotificationItem> apps, int type) {
            this.apps = apps;
            this.type = type;
        }

        /**
         * Both branches take the count from customApps, not from apps. The two agree while apps is
         * customApps.
         */
        public int getCount() {
            if (type == 0) {
                return customApps.size();
            } else {
                return customApps.size();
            }
        }

        /**
         * Returns the position itself, not the item.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are reused, with their child views cached in a ViewHolder tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item,
                        null);
                viewHolder.appicon = (ImageView) convertView
                        .findViewById(R.id.appicon);
                viewHolder.appName = (TextView) convertView
                        .findViewById(R.id.appName);
                viewHolder.MsgSwitchButton = (SwitchButton) convertView
                        .findViewById(R.id.MsgSwitchButton);
                viewHolder.packageName = (TextView) convertView
                        .findViewById(R.id.packageName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            getPackageManager();
            final AppShowNotificationItem info = apps.get(position);
            viewHolder.appicon.setImageDrawable(getResources().getDrawable(info.getAppicon()));
            viewHolder.appName.setText(info.getAppname());
            viewHolder.packageName.setText(info.getPackageName());
            viewHolder.MsgSwitchButton.setId(position);

            // Boolean.valueOf gives true only for "true" in any case. With no stored value the
            // default "false" keeps the switch off.
            Boolean nls_checkBox = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nls_" + info.getPackageName(), String.valueOf(false)));
            // The listener is attached before setChecked. Any change callback from setChecked then
            // writes this row's own key with the value just read, not the key of the row the
            // reused view showed before.
            viewHolder.MsgSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @SuppressLint("ShowToast")
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nls_" + info.getPackageName(), String.valueOf(isChecked));
                }
            });
            viewHolder.MsgSwitchButton.setChecked(nls_checkBox);
            return convertView;
        }
    }

    /**
     * Caches a row's child views so a reused view needs no new findViewById calls.
     */
    static class ViewHolder {
        public TextView appName;
        public ImageView appicon;
        public SwitchButton MsgSwitchButton;
        public TextView packageName;
    }

    /**
     * Reads the secure setting holding colon-separated flattened component names and returns true
     * if any of them belongs to this package. A null or empty setting returns false.
     */
    private boolean isEnabledNotificationListener() {
        String pkgName = getPackageName();
        String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        final String[] names = (flat != null && flat.length() > 0) ?
                flat.split(":") : null;
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                // Entries that cannot be parsed come back null and are skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * OK opens the listener settings. Cancel turns off every listed flag.
     */
    private void showConfirmDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.app_access_notification_permission_title)
                .setMessage(R.string.app_access_notification_permission_message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores false for each entry in customApps. notifyDataSetChanged then rebinds the
                // rows so every switch reads back as off.
                if (customApps != null && customApps.size() > 0) {
                    for (int i = 0; i < customApps.size(); i++) {
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nls_" + customApps.get(i).getPackageName(), String.valueOf(false));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }).show();
    }
}
