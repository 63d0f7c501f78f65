/*
 * Runs a first-use setup wizard as a seven-page pager. The pages cover finding and binding a
 * Bluetooth LE band, then setting stride, gender, height, birth year, weight, and step and sleep
 * goals. Scan results arrive as broadcasts and fill a nearby-device list; tapping a device stores
 * it, reconnects to it and moves the pager to the stride page. Each measurement page is a
 * scrolling scale: the centre row's position becomes a value, which is posted as a Message to a
 * Handler for that value, and the Handler updates the label and saves the value through
 * IBraceletplusSQLiteHelper running data. currentPager, the scaning flag and the two device lists
 * are shared by the click handlers, the receiver and the pager callbacks. On destroy the activity
 * stops scanning and, if a passport value is stored, posts the profile to a remote service on a
 * worker thread; the reply is handled back on the main thread.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleDeviceItems;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.CommonAttributes;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.ComparatorBleDeviceItem;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WizardActivity extends BleFragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Posting NextingBand to this handler moves the pager to page 1, the stride page, on the main
	 * thread; it also sets currentPager first so the prev/next buttons count from the same page.
	 */
	protected Handler NextBandHandle = new Handler();
	Runnable NextingBand = new Runnable() {

		public void run() {
			currentPager = 1;
			pager.setCurrentItem(currentPager);
		}

	};
	/**
	 * The scan button on page 0. The animation handler swaps its image between the frames in
	 * scaning_band_icon_set while a scan runs.
	 */
	private ImageView ivBleScan;
	private View start_scan;
	private TextView start_search_tx;
	private NoScrollViewPager pager;
	private TextView pager_title;
	private TextView prev_tx;
	private TextView next_tx;
	/**
	 * Holds the page views in pager order: 0 scan, 1 stride, 2 gender, 3 height, 4 birthday, 5
	 * weight, 6 goal. The titles in refreshBottomView and the finish check in onClick both rely on
	 * this order.
	 */
	private List<View> CardViewList;
	/**
	 * Index of the visible page. It is updated both by the buttons and by onPageSelected, so it
	 * follows the pager whichever way the page changed.
	 */
	private int currentPager = 0;
	private View device_list;
	private View step_stride;
	private View gender;
	private View height;
	private View birthday;
	private View weight;
	private View goal;
	/**
	 * Animation frames for the scan button. scaningBand steps through all five indexes and then
	 * wraps to 0.
	 */
	private int[] scaning_band_icon_set = new int[] { R.drawable.ble_searching_1,
			R.drawable.ble_searching_2, R.drawable.ble_searching_3,
			R.drawable.ble_searching_4, R.drawable.ble_searching_4 };
	/**
	 * The only message code that scaningDeviceAnimationHandler acts on; any other what value is
	 * ignored.
	 */
	private static final int MSG_SCANING = 0;
	/**
	 * True while a scan is running. The animation thread reads it as its loop condition, so
	 * setting it false ends that loop after the current sleep.
	 */
	protected boolean scaning = false;
	/**
	 * When non-null, the receiver searches it by MAC address to give a newly found device its
	 * saved nickname.
	 */
	private BleDeviceItems items;
	/**
	 * Holds the device chosen in the wizard. A tap clears it and adds one item, so after any tap
	 * it has at most one entry.
	 */
	private List<BleDeviceItem> BleDeviceConnectedItemList;
	/**
	 * Devices found by the current scan, shown through nearbyListAdapter. Starting a new scan
	 * clears it.
	 */
	private List<BleDeviceItem> BleDeviceNearbyItemList;
	private listDeviceViewAdapter nearbyListAdapter = null;
	protected Handler scaningBandHandle = new Handler();
	/**
	 * Posted 15000 ms after a scan starts, so a scan the user forgets to stop ends by itself after
	 * 15 seconds.
	 */
	Runnable abortSearchingBand = new Runnable() {

		public void run() {
			scanDevices(false);
		}

	};
	/**
	 * Handles the BLE actions registered in init_start_scan. Only the scan-result action changes
	 * state: it adds or refreshes an entry in the nearby list.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Each branch compares this action with a fixed string, so any other action passes
			// through all branches and does nothing.
			final String action = intent.getAction();
			// 状态发现改变
			if (action.equals("rungpsBLESTATECHANGED_BROADCAST")) {
				intent.getIntExtra("state", 0);
			}
			// 扫描的设备数据
			else if (action.equals("rungpsSCANDEVICEDATA_BROADCAST")) {
				String temp = intent
						.getStringExtra("device_name");
				String mac = intent
						.getStringExtra("device_mac_address");
				int rssi = intent.getIntExtra("device_rssi", 0);

				String nickName = "";
				boolean find = false;
				// A scan result with no device name is ignored completely, even its signal
				// strength.
				if (temp != null) {
					temp = temp.trim();
					if (items != null) {
						// If several stored items share the MAC address, the last one the iterator
						// visits sets nickName.
						Map<Integer, BleDeviceItem> tmp_ble_device = items
								.getAllItems();
						Iterator<Map.Entry<Integer, BleDeviceItem>> iterator = tmp_ble_device
								.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<Integer, BleDeviceItem> entry = iterator
									.next();
							BleDeviceItem device = entry.getValue();
							if (device.getBleDeviceAddress()
									.equalsIgnoreCase(mac)) {
								nickName = device.getNickname();
							}
						}
					}
					// 1.设置一次，防止重复添加
					for (BleDeviceItem item : BleDeviceNearbyItemList) {

						// Addresses are compared ignoring case, so the same band reported with
						// upper- or lower-case hex is recognised as one device.
						if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {// 进行地址的比较
							item.setRssi(rssi);// 设置信号强度
							find = true;
							break;
						}
					}

					// 2.排除已绑定的
					for (BleDeviceItem item : BleDeviceConnectedItemList) {

						// A device already chosen is kept out of the nearby list; only its signal
						// strength is refreshed.
						if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {// 进行地址的比较
							item.setRssi(rssi);// 设置信号强度
							find = true;
							break;
						}
					}

					// Example: a band named "Band" with no stored nickname, not yet in either
					// list, is added as a new item with display name "Band". With a nickname
					// "Mine" it is added with "Mine" as both name and nickname. The list is then
					// re-sorted and redrawn.
					if (!find) {
						BleDeviceItem bi = null;
						if (nickName.length() > 0) {
							bi = new BleDeviceItem(nickName, mac, nickName,
									"", rssi, "xMan");
						} else {
							bi = new BleDeviceItem(temp, mac, nickName, "",
									rssi, "xMan");
						}
						// The list is re-sorted after every addition, so the rows follow
						// ComparatorBleDeviceItem order rather than the order devices were found.
						BleDeviceNearbyItemList.add(bi);
						// 排序
						Collections.sort(BleDeviceNearbyItemList,
								new ComparatorBleDeviceItem());
						nearbyListAdapter.notifyDataSetChanged();
					}
				}
			}

			else if (action.equals("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				getResources().getString(R.string.state_ble_stack_error);

			} else if (action.equals("rungpsACTION_NOTIFY_AUTH_DEVICE")) {
				intent.getIntExtra("error_code", 200);
			} else if (action.equals("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
			}
		}
	};

	/**
	 * initView must run before initpager, because initpager ends with refreshBottomView, which
	 * uses the title and button views that initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizardactivity);
		// bStopService is inherited from BleFragmentActivity and is cleared here before any
		// scanning starts.
		bStopService = false;
		
		
		initView();
		initpager();
	}

	private void initView() {
		// 如果GPS是关闭的，则提示一下
		if ( !SysUtils.gpsIsOpen(this) && SysUtils.checkAndroid6()) {
			// Shown only on Android 6 or later and only while location is off, since both
			// conditions must hold. The negative button opens location settings; the positive
			// button just closes the dialog.
			new AlertDialog.Builder(this)
					.setMessage(R.string.android_6_needs_location_message)
					.setNegativeButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent gpsIntent = new Intent();
							gpsIntent
									.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
							// FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task
							// rather than on top of the wizard.
							gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
							try {
								// Some devices have no location settings screen. If it is missing,
								// the general settings screen is tried instead, and a failure
								// there is swallowed so the dialog click never crashes the wizard.
								startActivity(gpsIntent);
							} catch (ActivityNotFoundException ex) {
								// Fall back to the general settings activity
								gpsIntent.setAction(Settings.ACTION_SETTINGS);
								try {
									startActivity(gpsIntent);
								} catch (Exception e) {
								}
							}
						}
					})
					.setPositiveButton(R.string.action_ok, null).show();
		}

		pager_title = (TextView) findViewById(R.id.pager_title);
		start_search_tx = (TextView) findViewById(R.id.start_search_tx);
		prev_tx = (TextView) findViewById(R.id.prev_tx);
		next_tx = (TextView) findViewById(R.id.next_tx);
		// start_search_tx gets a listener here, but refreshView hides it on every page, so in
		// practice scanning is toggled through ivBleScan.
		start_search_tx.setOnClickListener(this);
		prev_tx.setOnClickListener(this);
		next_tx.setOnClickListener(this);

		//权限检查
		checkAllPermission();
	}

	/**
	 * Runtime permission requests exist only from API 23; below that the check is skipped
	 * entirely. Only the location permissions not yet granted are requested, all in one call with
	 * request code 0.
	 */
	private void checkAllPermission() {
		final String[] permissions =new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
		
		if (Build.VERSION.SDK_INT >= 23) {
			ArrayList<String> needRequestList=new ArrayList<String>();
			
			for(int i=0;i<permissions.length;i++){
				
				boolean hasPermission = (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED);
				
	            shouldShowRequestPermissionRationale(permissions[i]);

	            if (!hasPermission) {
	            	needRequestList.add(permissions[i]);
	            }
			}
			
			//开始获取权限
			if(needRequestList.size()>0){
				// If both permissions are already granted, no request is made and no dialog
				// appears.
				requestPermissions(needRequestList.toArray(new String[needRequestList.size()]),0);
			}
        }
	}

	/**
	 * Sets the title for pages 0 to 6; any other index leaves the current title unchanged. On page
	 * 1 the back button shows the search-again text because going back from page 1 returns to the
	 * scan page.
	 */
	private void refreshBottomView(int currentPager) {
		switch (currentPager) {
		case 0:
			pager_title.setText(getResources().getString(
					R.string.wizard_add_device));
			break;
		case 1:
			pager_title.setText(getResources().getString(
					R.string.user_profile_stride_title));
			break;
		case 2:
			pager_title.setText(getResources().getString(
					R.string.setting_user_info_gender));
			break;
		case 3:
			pager_title.setText(getResources().getString(
					R.string.user_profile_height_title));
			break;
		case 4:
			pager_title.setText(getResources().getString(
					R.string.user_profile_birthday_title));
			break;
		case 5:
			pager_title.setText(getResources().getString(
					R.string.user_profile_weight_title));
			break;
		case 6:
			pager_title.setText(getResources().getString(R.string.goal_set));
			break;
		default:
			break;
		}

		if (currentPager == 1) {
			prev_tx.setText(getResources().getString(
					R.string.wizard_start_search_again));
		} else {
			prev_tx.setText(getResources().getString(R.string.prev));
		}
		refreshView(currentPager);
	}

	/**
	 * Page 0 hides all navigation, so the user leaves it only by tapping a found device. Every
	 * other page shows prev and next. start_search_tx stays hidden in both cases.
	 */
	private void refreshView(int currentPager) {
		if (currentPager != 0) {
			start_search_tx.setVisibility(View.GONE);
			prev_tx.setVisibility(View.VISIBLE);
			next_tx.setVisibility(View.VISIBLE);
		} else {
			start_search_tx.setVisibility(View.GONE);
			prev_tx.setVisibility(View.GONE);
			next_tx.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_search_tx:

			// Starting a scan clears the old results first, so rows from an earlier scan do not
			// mix with new ones. The 15 s timeout is armed in the same step.
			if (!scaning) {
				// 清理列表
				BleDeviceNearbyItemList.clear();
				nearbyListAdapter.notifyDataSetChanged();
				scaning = true;
				scaningBandHandle.postDelayed(abortSearchingBand, 15000);
			} else {
				scaning = false;
				// Passing null removes every pending callback and message on this handler, which
				// includes the 15 s timeout, so a manual stop cannot be followed by a late second
				// stop.
				scaningBandHandle.removeCallbacksAndMessages(null);
				ivBleScan.setImageResource(R.drawable.ble_searching_1);
			}
			scanDevices(scaning);
			break;
		case R.id.prev_tx:
			// Going back from page 0 is blocked, so currentPager never goes below 0.
			if (currentPager > 0) {
				currentPager--;
				pager.setCurrentItem(currentPager);
			}
			break;
		case R.id.next_tx:
			// Page 6 is the last page in CardViewList, so next on it closes the wizard instead of
			// moving past the end.
			if (currentPager == 6) {
				finish();
			} else {
				currentPager++;
				pager.setCurrentItem(currentPager);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the page views and their scales, then attaches the pager adapter. All views are
	 * inflated with a null parent because MyPageAdapter adds them to the pager itself.
	 */
	@SuppressLint("InflateParams")
	private void initpager() {
		CardViewList = new ArrayList<View>();
		pager = (NoScrollViewPager) findViewById(R.id.wizard_pager);
		pager.setNoScroll(true);

		LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		start_scan = (View) lif.inflate(R.layout.pager_start_scan, null);
		device_list = (View) lif.inflate(R.layout.pager_device_list, null);
		step_stride = (View) lif.inflate(R.layout.pager_step_stride, null);
		gender = (View) lif.inflate(R.layout.pager_gender, null);
		height = (View) lif.inflate(R.layout.pager_height, null);
		birthday = (View) lif.inflate(R.layout.pager_birthday, null);
		weight = (View) lif.inflate(R.layout.pager_weight, null);
		goal = (View) lif.inflate(R.layout.pager_goal, null);

		// The nearby-device list is looked up inside the start-scan page, so the list and the scan
		// button share one page. The separately inflated device_list view is not added to the
		// pager.
		init_start_scan(start_scan);
		init_device_list(start_scan);
		init_step_stride(step_stride);
		init_gender(gender);
		init_height(height);
		init_birthday(birthday);
		init_weight(weight);
		init_goal(goal);

		// The add order here fixes the page indexes that refreshBottomView, onClick and the device
		// tap handlers use.
		CardViewList.add(start_scan);
		CardViewList.add(step_stride);
		CardViewList.add(gender);
		CardViewList.add(height);
		CardViewList.add(birthday);
		CardViewList.add(weight);
		CardViewList.add(goal);

		pager.setAdapter(new MyPageAdapter());
		pager.setOnPageChangeListener(this);

		// refreshBottomView is called directly so the title and buttons match page 0 from the
		// start, without waiting for a page-change callback.
		pager.setCurrentItem(currentPager);
		refreshBottomView(currentPager);
	}

	/**
	 * Creates both device lists and the adapter that shows the nearby one. This must run before
	 * the receiver gets any scan result, because the receiver adds to these lists and notifies
	 * this adapter.
	 */
	private void init_device_list(View view) {
		ListView deviceListView;

		deviceListView = (ListView) view
				.findViewById(R.id.pager_nearby_device_listView);
		// 绑定上去的内容
		this.BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
		// 搜索到的内容
		this.BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();
		// The adapter keeps a reference to BleDeviceNearbyItemList, so changes to that list appear
		// once notifyDataSetChanged is called.
		this.nearbyListAdapter = new listDeviceViewAdapter(this,
				BleDeviceNearbyItemList);
		this.nearbyListAdapter.setType(0);
		deviceListView.setAdapter(nearbyListAdapter);

		// 点击某行，连接
		deviceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						// The whole bind sequence is inside one try block; any exception is logged
						// and the user stays on the current page.
						try {
							// view对象获取tag，从而获取内容
							ViewHolder holder = (ViewHolder) v.getTag();

							// Scanning stops before connecting, so no new results arrive while the
							// device is moved between the lists.
							scanDevices(false);

							String mac = holder.mac;

							BleDeviceItem currDevice = null;
							// 将已绑定的设备放到搜索设备中，可以重新连接
							if (BleDeviceConnectedItemList.size() == 1) {
								// The previously chosen device is put back among the nearby ones
								// so the user can pick it again. Example: chosen [A], nearby [B,
								// C], tap C: nearby becomes [B, A, C], C moves out, leaving nearby
								// [B, A] and chosen [C].
								BleDeviceItem bleItem = BleDeviceConnectedItemList
										.get(0);
								BleDeviceNearbyItemList.add(bleItem);
							}
							// 遍历连接
							Iterator<BleDeviceItem> iter = BleDeviceNearbyItemList
									.iterator();
							// The search stops at the first address match. It removes the item
							// through the iterator, so the list is not modified while the loop is
							// walking it.
							while (iter.hasNext()) {
								BleDeviceItem item = iter.next();
								if (!item.getBleDeviceAddress()
										.equalsIgnoreCase(mac)) {
									continue;
								}

								// 设置已连接设备
								BleDeviceConnectedItemList.clear();
								// Clearing before adding keeps the chosen list at a single device.
								BleDeviceConnectedItemList.add(item);
								currDevice = item;
								iter.remove();
								break;
							}

							// This happens when the tapped row's address is no longer in the
							// nearby list; nothing is stored or connected in that case.
							if (currDevice == null) {
								Log.w("BLE service", "connect item is null");
								return;
							}

							// 设置目前绑定的设备
							IBraceletplusSQLiteHelper.insertDeviceInfoData(
									iBraceletplusHelper,
									currDevice.getBleDeviceName(),
									currDevice.getBleDeviceAddress(), "xMan");

							// 连接目前该设备
							disconnect(false);
							// The current link is dropped before reconnecting, so the band just
							// stored in the device table becomes the one in use.
							reconnectBleDevice(currDevice.getBleDeviceAddress());
							// 刷新
							nearbyListAdapter.notifyDataSetChanged();

							currentPager = 1;
							pager.setCurrentItem(currentPager);
							
							
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("BLE service", "ble connect ble device: excption");
					}
				}
		});
	}

	/**
	 * Registers the receiver for the five BLE actions it handles; onDestroy unregisters it. Also
	 * wires the scan button to start or stop a scan.
	 */
	private void init_start_scan(View view) {
		// Register the broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("rungpsBLESTATECHANGED_BROADCAST");
		filter.addAction("rungpsSCANDEVICEDATA_BROADCAST");
		filter.addAction("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_AUTH_DEVICE");
		filter.addAction("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		registerReceiver(receiver, filter);
		
		// 绑定事件

		ivBleScan = (ImageView) view.findViewById(R.id.pager_ivBleScan);

		// Same toggle as start_search_tx in onClick: starting clears results and arms the 15 s
		// timeout, and stopping cancels the timeout and resets the icon.
		ivBleScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!scaning) {
					// 清理列表
					BleDeviceNearbyItemList.clear();
					nearbyListAdapter.notifyDataSetChanged();
					scaning = true;
					scaningBandHandle.postDelayed(abortSearchingBand, 15000);
				} else {
					scaning = false;
					scaningBandHandle.removeCallbacksAndMessages(null);
					ivBleScan.setImageResource(R.drawable.ble_searching_1);
				}
				scanDevices(scaning);
			}

		});

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Keeps currentPager in step with the pager and redraws the title and buttons for the new
	 * page.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPager = position;
		refreshBottomView(currentPager);
	}

	/**
	 * Starts or stops the inherited LE scan and the button animation together. At most one
	 * animation thread runs: starting again while one exists does nothing, and stopping interrupts
	 * the thread and resets the icon to the first frame.
	 */
	private void scanDevices(boolean state) {
		// 执行扫描设备
		scanLeDevice(state);

		// The flag is set after scanLeDevice, so the animation thread started below sees true when
		// its loop begins.
		scaning = state;

		if (scaning) {
			if (mScanningThread == null) {
				mScanningThread = new Thread(scaningBand);
				mScanningThread.start();
			}
		} else {
			if (mScanningThread != null) {
				// The interrupt cuts the thread's 200 ms sleep short. The loop then exits because
				// scaning is already false.
				mScanningThread.interrupt();
				mScanningThread = null;
				ivBleScan.setImageResource(scaning_band_icon_set[0]);
			}
		}
	}

	private Thread mScanningThread;
	/**
	 * Built while the activity is constructed on the main thread, so frame changes sent from the
	 * animation thread are applied on the UI thread, the only thread that may touch ivBleScan.
	 */
	private Handler scaningDeviceAnimationHandler = new Handler(
			new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_SCANING:
						// 扫描设备
						int index = (Integer) msg.obj;
						ivBleScan
								.setImageResource(scaning_band_icon_set[index]);
						break;
					}

					return true;
				}
			});
	/**
	 * A single Runnable instance is reused for every scan, so i survives between scans and the
	 * animation resumes from the frame it stopped on.
	 */
	private Runnable scaningBand = new Runnable() {

		private int i = 0;

		@Override
		public void run() {

			// Sends one frame every 200 ms: indexes 0, 1, 2, 3, 4, then back to 0, so one full
			// cycle takes about 1 s.
			while (scaning) {
				Message msg = scaningDeviceAnimationHandler.obtainMessage(
						MSG_SCANING, i);
				// 使用message,将Message分发给UI线程通过它的系统存储器来执行他的代码
				msg.sendToTarget();

				if (i < scaning_band_icon_set.length - 1) {
					i++;
				} else {
					i = 0;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private ImageView male_image;
	private ImageView female_image;
	private TextView male_text;
	private TextView female_text;

	/**
	 * All change codes are 0. This works because each one goes to its own Handler, and each
	 * Handler only checks its own constant.
	 */
	public static final int height_CHANGED = 0;
	public static final int birthday_CHANGED = 0;
	public static final int weight_CHANGED = 0;
	/**
	 * 1 selects male and 2 selects female, as set by the two image listeners; this value is also
	 * what gets stored under Gender.
	 */
	private int genderDefult = 1;
	public static final int step_CHANGED = 0;
	public static final int sleep_CHANGED = 0;
	public static final int Stride_CHANGED = 0;
	private ViewAdapter heightListAdapter;
	private ArrayList<String> heightItemList;
	private HViewAdapter birthdayListAdapter;
	private HViewAdapter weightListAdapter;
	private StepViewAdapter stepListAdapter;
	private SleepViewAdapter sleepListAdapter;
	private ViewAdapter strideListAdapter;
	private TextView sleep_tx;
	private TextView step_tx;
	private TextView birthday_tx;
	private TextView weight_tx;
	private TextView weight_unit_text;
	private ArrayList<String> birthdayItemList;
	private ArrayList<String> weightItemList;
	private ArrayList<String> stepItemList;
	private ArrayList<String> sleepItemList;
	private ArrayList<String> strideItemList;
	private ListView lvheight;
	private TextView height_tx;
	private TextView height_tx_unit;
	private HListView lvbirthday;
	private HListView lvweight;
	private HListView lvstep;
	private HListView lvsleep;
	private ListView lvstride;
	private TextView stride_unit;
	private TextView stride_tx;
	/**
	 * Distance unit: 0 for metric and 1 for imperial, per the labels in refreshUnitView. It sets
	 * the tick spacing in ViewAdapter and the conversion in the stride, height and weight
	 * handlers.
	 */
	private int unit = 0;

	/**
	 * Each tap saves the gender at once and redraws the highlight. refreshGenderView runs at the
	 * end so the default male choice is shown before any tap.
	 */
	private void init_gender(View view) {
		male_image = (ImageView) view.findViewById(R.id.male_image);
		female_image = (ImageView) view.findViewById(R.id.female_image);
		male_text = (TextView) view.findViewById(R.id.male_text);
		female_text = (TextView) view.findViewById(R.id.female_text);
		male_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				genderDefult = 1;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender", "1");
			}
		});
		female_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				genderDefult = 2;
				refreshGenderView();

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender", String.valueOf(genderDefult));
			}
		});
		refreshGenderView();
	}

	/**
	 * Any value other than 1 highlights female, so only an exact 1 shows male.
	 */
	@SuppressLint("NewApi")
	private void refreshGenderView() {

		if (genderDefult != 1) {
			male_image.setBackground(getResources().getDrawable(
					R.drawable.male_nopress));
			female_image.setBackground(getResources().getDrawable(
					R.drawable.female_press));
			male_text.setTextColor(getResources().getColor(
					R.color.main_gray_text));
			female_text.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
		} else {
			male_image.setBackground(getResources().getDrawable(
					R.drawable.male_press));
			female_image.setBackground(getResources().getDrawable(
					R.drawable.female_nopress));
			male_text.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			female_text.setTextColor(getResources().getColor(
					R.color.main_gray_text));
		}
	}

	/**
	 * The stride scale has 112 rows labelled 0 to 111, and the value comes from the row in the
	 * middle of the visible window.
	 */
	private void init_step_stride(View view) {
		lvstride = (ListView) view.findViewById(R.id.lvstride);
		stride_tx = (TextView) view.findViewById(R.id.stride_tx);

		stride_unit = (TextView) view.findViewById(R.id.stride_unit);

		int height = lvstride.getHeight();
		float density = getResources().getDisplayMetrics().density;
		strideItemList = new ArrayList<String>();
		int k = 0;
		final int strideItemCount = 112;
		for (int i = 0; i < strideItemCount; i++) {
			strideItemList.add("" + k++);
		}
		lvstride.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Centre row = first visible + half the visible count. Example: rows 55 to 64
				// visible (first 55, count 10) gives 55 + 5 = 60, so "60". The index stays inside
				// the list while the visible rows fit in it.
				String result = strideItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = Stride_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("stride", result);
				msg.setData(bundle);
				strideHandler.sendMessage(msg);
			}
		});
		// The adapter gets the unit at creation time. Changing units therefore needs a new
		// adapter, which refreshUnit builds.
		strideListAdapter = new ViewAdapter(this, strideItemList, this.unit);
		lvstride.setAdapter(strideListAdapter);

		unit_metric = (TextView) view.findViewById(R.id.unit_metric);
		unit_us = (TextView) view.findViewById(R.id.unit_us);
		unit_metric.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshUnit(0);
			}
		});
		unit_us.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshUnit(1);
			}
		});
		// Colours the unit labels to match the initial unit of 0 before the user chooses one.
		refreshUnitView();
	}

	/**
	 * Saves the chosen unit and reads it back, so unit matches what is stored. Then it rebuilds
	 * the stride and height scales so their tick spacing follows the new unit. This needs
	 * init_height and init_weight to have run first, since it uses lvheight and weight_unit_text.
	 */
	private void refreshUnit(int state) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"DistanceUnit", String.valueOf(state));
		unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"));
		refreshUnitView();
		this.strideListAdapter = new ViewAdapter(this, strideItemList, unit);
		lvstride.setAdapter(this.strideListAdapter);
		int stridemy = 70;
		// Scrolls so row 60 (70 - 10) is the first visible stride row.
		lvstride.setSelection(stridemy - 10);

		this.heightListAdapter = new ViewAdapter(this, heightItemList, unit);
		lvheight.setAdapter(this.heightListAdapter);
		int heightMy = 170;
		// Scrolls so row 160 (170 - 10) is the first visible height row; init_height uses the same
		// position.
		lvheight.setSelection(heightMy - 10);

		if (unit == 0) {
			this.weight_unit_text.setText(getResources().getString(
					R.string.weight_unit_kg));
		} else {
			this.weight_unit_text.setText(getResources().getString(
					R.string.weight_unit_lb));
		}
	}

	private TextView unit_metric;
	private TextView unit_us;

	/**
	 * Highlights the active unit label. Any unit other than 0 or 1 leaves both colours unchanged;
	 * the stride scale is scrolled back to row 60 in every case.
	 */
	private void refreshUnitView() {
		switch (unit) {
		// 公制
		case 0:
			unit_metric.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			unit_us.setTextColor(getResources().getColor(
					R.color.main_gray_text));

			break;
		// 英制
		case 1:
			unit_metric.setTextColor(getResources().getColor(
					R.color.main_gray_text));
			unit_us.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			break;
		default:
			break;
		}
		int stridemy = 70;
		lvstride.setSelection(stridemy - 10);
	}

	/**
	 * The height scale has 232 rows labelled 0 to 231. It uses the same centre-row rule and
	 * ViewAdapter tick spacing as the stride scale.
	 */
	private void init_height(View view) {
		lvheight = (ListView) view.findViewById(R.id.lvheight);
		height_tx = (TextView) view.findViewById(R.id.height_tx);

		height_tx_unit = (TextView) view.findViewById(R.id.height_tx_unit);

		heightItemList = new ArrayList<String>();
		int k = 0;
		final int heightItemtemItemCount = 232;
		for (int i = 0; i < heightItemtemItemCount; i++) {
			heightItemList.add("" + k++);
		}
		lvheight.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				String result = heightItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = height_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("height", result);
				msg.setData(bundle);
				heightHandler.sendMessage(msg);
			}
		});
		heightListAdapter = new ViewAdapter(this, heightItemList, this.unit);
		lvheight.setAdapter(heightListAdapter);

		int stridemy = 170;
		lvheight.setSelection(stridemy - 10);
	}

	/**
	 * The birth year scale has 158 rows. Row n stands for year 1900 + n, so it covers 1900 to
	 * 2057.
	 */
	private void init_birthday(View view) {

		lvbirthday = (HListView) view.findViewById(R.id.lvbirthday);
		birthday_tx = (TextView) view.findViewById(R.id.birthday_tx);

		birthdayItemList = new ArrayList<String>();
		int k = 0;
		final int birthdayItemCount = 158;
		for (int i = 0; i < birthdayItemCount; i++) {
			birthdayItemList.add("" + k++);
		}
		lvbirthday.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				String result = birthdayItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = birthday_CHANGED;
				Bundle bundle = new Bundle();
				// The year is made here, so birthdayHandler receives a full year. Example: centre
				// row 83 gives 1983.
				bundle.putString("birthday", "" + (Integer.parseInt(result) + 1900));
				msg.setData(bundle);
				birthdayHandler.sendMessage(msg);
			}
		});
		lvbirthday.setHeaderDividersEnabled(true);
		lvbirthday.setFooterDividersEnabled(true);
		// startPoint 1900 makes the labelled ticks read as years: 1900, 1910, 1920 and so on.
		birthdayListAdapter = new HViewAdapter(this, birthdayItemList, 1900);
		lvbirthday.setAdapter(birthdayListAdapter);
		// Row 83 becomes the first visible row, so the scale opens around 1983.
		lvbirthday.setSelection(83);
	}

	/**
	 * The weight scale has 198 rows labelled 0 to 197, with labelled ticks at 0, 10, 20 and so on,
	 * since startPoint is 0.
	 */
	private void init_weight(View view) {

		lvweight = (HListView) view.findViewById(R.id.lvweight);
		weight_tx = (TextView) view.findViewById(R.id.weight_tx);
		weight_unit_text = (TextView) view.findViewById(R.id.weight_unit_text);

		weightItemList = new ArrayList<String>();

		int k = 0;
		final int weightItemCount =  198;
		for (int i = 0; i < weightItemCount; i++) {
			weightItemList.add("" + k++);
		}
		lvweight.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				String result = weightItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = weight_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("weight", ""+(Integer.parseInt(result)+0));
				msg.setData(bundle);
				weightHandler.sendMessage(msg);
			}
		});
		lvweight.setHeaderDividersEnabled(true);
		lvweight.setFooterDividersEnabled(true);
		weightListAdapter = new HViewAdapter(this, this.weightItemList, 0);
		lvweight.setAdapter(weightListAdapter);
		// Row 58 (65 - 7) becomes the first visible weight row.
		lvweight.setSelection(65-7);
	}

	/**
	 * The cleanup runs before super.onDestroy. A stored weight of 0 is replaced with 65, so the
	 * profile never keeps a zero weight.
	 */
	@Override
	public void onDestroy() {
		String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
		// parseFloat throws if the stored text is not a number; the default "65" only covers a
		// missing entry.
		if(Float.parseFloat(weight)==0){
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", "65");
		}
		
		// Unregisters the receiver registered in init_start_scan, so no scan results reach this
		// activity after it is destroyed.
		unregisterReceiver(receiver);
		scanDevices(false);
		// The profile is uploaded only when a non-empty passport value is stored. The upload runs
		// on its own thread because updateUserInfo blocks on the network.
		if(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "").length()>0)
		{
			updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
			updateUserInfoThread.start();
		}
		super.onDestroy();
		
	}

	/**
	 * Sets up both goal scales on one page. Step row n means n × 500 steps, across 100 rows (0 to
	 * 49500). Sleep row n means n × 10 minutes, across 152 rows.
	 */
	private void init_goal(View view) {

		lvstep = (HListView) view.findViewById(R.id.lvstep);
		step_tx = (TextView) view.findViewById(R.id.step_tx);

		stepItemList = new ArrayList<String>();
		int k = 0;
		final int stepItemtemItemCount = 100;
		for (int i = 0; i < stepItemtemItemCount; i++) {
			stepItemList.add("" + k++);
		}
		lvstep.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				String result = stepItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = step_CHANGED;
				Bundle bundle = new Bundle();
				// Example: centre row 8 is sent as "4000" steps.
				bundle.putString("step", ""+Integer.parseInt(result) * 500);
				msg.setData(bundle);
				stepHandler.sendMessage(msg);

			}
		});
		lvstep.setHeaderDividersEnabled(true);
		lvstep.setFooterDividersEnabled(true);
		stepListAdapter = new StepViewAdapter(this, stepItemList, 0);
		lvstep.setAdapter(stepListAdapter);
		// Row 4 becomes the first visible step row, which is 2000 steps.
		lvstep.setSelection(4);

		// sleep

		lvsleep = (HListView) view.findViewById(R.id.lvsleep);
		sleep_tx = (TextView) view.findViewById(R.id.sleep_tx);

		sleepItemList = new ArrayList<String>();
		k = 0;
		final int sleepItemtemItemCount = 152;
		for (int i = 0; i < sleepItemtemItemCount; i++) {
			sleepItemList.add("" + k++);
		}
		lvsleep.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				String result = sleepItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = sleep_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("sleep", "" + Integer.parseInt(result));
				msg.setData(bundle);
				sleepHandler.sendMessage(msg);
			}
		});
		lvsleep.setHeaderDividersEnabled(true);
		lvsleep.setFooterDividersEnabled(true);
		sleepListAdapter = new SleepViewAdapter(this, sleepItemList, 0);
		lvsleep.setAdapter(sleepListAdapter);
		// Row 42 (7 × 6) becomes the first visible sleep row, which is 7 hours.
		lvsleep.setSelection(7 * 6);
	}

	/**
	 * Shows the nearby BLE devices with a name, address, RSSI value and a signal icon. A row tap
	 * and the row's connect button both bind the row's device.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private List<BleDeviceItem> itemList;
		private LayoutInflater layoutInflater;
		Context local_context;
		protected AnimationDrawable adCallBand;
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;
		private static final int DEVICE_NEARBY = 0;
		private int type;

		public listDeviceViewAdapter(Context context,
				List<BleDeviceItem> listitem) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = listitem;

		}

		public int getCount() {
			return itemList.size();
		}

		/**
		 * Returns the position itself rather than the device; click handlers read the address from
		 * the row's ViewHolder tag instead.
		 */
		public Object getItem(int Position) {
			return Position;
		}

		public long getItemId(int Position) {
			return Position;
		}

		/**
		 * Inflates a new row on every call and does not reuse ConvertView, so each row gets a new
		 * holder and button listener.
		 */
		@SuppressLint("ViewHolder")
		public View getView(int Position, View ConvertView, ViewGroup Parent) {
			View curView;
			ViewHolder holder;
			BleDeviceItem item = itemList.get(Position);
			curView = layoutInflater.inflate(
					R.layout.fragment_device_listitem_text,
					null);
			holder = new ViewHolder();
			// The same holder is tagged on both the row and the connect button, so either click
			// handler can read the address from its view.
			curView.setTag(holder);
			holder.name = (TextView) curView.findViewById(R.id.ItemTitle);
			holder.address = (TextView) curView.findViewById(R.id.ItemDate);
			holder.rssi = (TextView) curView.findViewById(R.id.ItemRssi);
			holder.signal = (ImageView) curView.findViewById(R.id.ivSignal);

			ImageView mImage = (ImageView) curView.findViewById(R.id.btConnect);
			mImage.setTag(holder);
			mImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Same bind sequence as the list's item click: stop scanning, put any
					// previously chosen device back, move the tapped device into the chosen list,
					// store it, reconnect and jump to page 1.
					try {
						// view对象获取tag，从而获取内容
						ViewHolder holder = (ViewHolder) v.getTag();

						scanDevices(false);

						String mac = holder.mac;

						BleDeviceItem currDevice = null;
						// 将已绑定的设备放到搜索设备中，可以重新连接
						if (BleDeviceConnectedItemList.size() == 1) {
							BleDeviceItem bleItem = BleDeviceConnectedItemList
									.get(0);
							BleDeviceNearbyItemList.add(bleItem);
						}
						// 遍历连接
						Iterator<BleDeviceItem> iter = BleDeviceNearbyItemList
								.iterator();
						while (iter.hasNext()) {
							BleDeviceItem item = iter.next();
							if (!item.getBleDeviceAddress()
									.equalsIgnoreCase(mac)) {
								continue;
							}

							// 设置已连接设备
							BleDeviceConnectedItemList.clear();
							BleDeviceConnectedItemList.add(item);
							currDevice = item;
							iter.remove();
							break;
						}

						if (currDevice == null) {
							Log.w("BLE service", "connect item is null");
							return;
						}

						// 设置目前绑定的设备
						IBraceletplusSQLiteHelper.insertDeviceInfoData(
								iBraceletplusHelper,
								currDevice.getBleDeviceName(),
								currDevice.getBleDeviceAddress(), "xMan");

						// 连接目前该设备
						disconnect(false);
						reconnectBleDevice(currDevice.getBleDeviceAddress());
						// 刷新
						nearbyListAdapter.notifyDataSetChanged();
						currentPager = 1;
						pager.setCurrentItem(currentPager);
						
						
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("BLE service", "ble connect ble device: excption");
					}
				}
			});

			// A non-empty nickname is shown as it is. Otherwise the last two address octets are
			// added. Example: "Band" at AA:BB:CC:DD:EE:FF is shown as "Band(EEFF)". A name that
			// already contains "(" gets no suffix.
			if (item.getNickname() != null && !item.getNickname().isEmpty()) {
				holder.name.setText(item.getNickname());
			} else {
				String finalName = item.getBleDeviceName();
				// Indexes 4 and 5 need an address with at least six colon-separated parts; a
				// shorter one throws when the row is drawn.
				String[] mArr = item.getBleDeviceAddress().split(":");
				if (!(item.getBleDeviceName().contains("("))) {
					finalName = finalName + "(" + mArr[4] + mArr[5] + ")";
				}
				holder.name.setText(finalName);
			}

			holder.address.setText(item.getBleDeviceAddress());
			int rssi = item.getRssi();

			holder.rssi.setText(String.valueOf(rssi));
			// 信号
			int signal_icon = R.drawable.icon_device_signal0;
			// Stronger signal is closer to 0. Above -65 uses rssi1, above -80 rssi2, above -95
			// rssi3, and anything lower keeps icon_device_signal0. Example: -70 gives rssi2.
			if (rssi > -65)
				signal_icon = R.drawable.rssi1;
			else if (rssi > -80)
				signal_icon = R.drawable.rssi2;
			else if (rssi > -95)
				signal_icon = R.drawable.rssi3;
			holder.signal.setImageResource(signal_icon);

			// The address is set on the holder after the listeners are attached; they read it only
			// when clicked, so the value is in place by then.
			holder.mac = item.getBleDeviceAddress();

			return curView;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Sends the stored profile as one JSON POST and returns the response body. If encoding, JSON
	 * or the network fails, it returns an empty string. It blocks until the response arrives, so
	 * it is called only from updateUserInfoRunnable's thread.
	 */
	private static String updateUserInfo() {
		HttpPost request = new HttpPost(
				"http://api.member-sync.example:8081/ronaldo-member");
		JSONObject paramJsonObj = new JSONObject();
		String tempresult = "";
		try {
			paramJsonObj.put("action_cmd", "user_update");
			// The current time in milliseconds is used as the request sequence id.
			paramJsonObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
			paramJsonObj.put("version", SysUtils.getApiVersion());
			paramJsonObj.put("source", "origin");

			JSONObject paramJsonObj1 = new JSONObject();
			paramJsonObj1.put("tid", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", ""));
			paramJsonObj1.put("uid",  IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "userid", ""));
			paramJsonObj1.put("vid", SysUtils.getVID());

			// The nickname is URL-encoded as UTF-8 before it goes into the JSON body.
			paramJsonObj1.put("name", URLEncoder.encode(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "nickname", ""), "utf-8"));
			// Gender is sent as a number. A stored value that is not a number throws, and the
			// catch-all below then returns an empty result.
			paramJsonObj1.put(
					"gender",
					Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper, "Gender", "1")).intValue());
			paramJsonObj1.put("height", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Height", "170"));
			paramJsonObj1.put("weight", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "65"));
			paramJsonObj1.put("stride", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "70"));
			paramJsonObj1.put("birth", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Birthday", "1980-01-01"));

			paramJsonObj.put("body", paramJsonObj1);

			StringEntity entity = new StringEntity(paramJsonObj.toString());

			request.setEntity(entity);

			final org.apache.http.HttpResponse response = new DefaultHttpClient()
					.execute(request);
			tempresult = EntityUtils.toString(response
					.getEntity());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ep) {

			ep.printStackTrace();
		}

		return tempresult;
	}

	/**
	 * Runs the upload off the main thread and passes the response text and the logout flag to
	 * updateUserInfoHandler as a Bundle.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout = false;

		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}

		public void run() {

			String resultString = updateUserInfo();

			Message msg = new Message();
			Bundle b = new Bundle();

			b.putString("result", resultString);
			b.putBoolean("logout", logout);

			msg.setData(b);

			updateUserInfoHandler.sendMessage(msg);
		}

	}

	protected Thread updateUserInfoThread;

	/**
	 * Created on the main thread, so the upload result is handled there. An empty or non-JSON
	 * result throws JSONException and is only logged.
	 */
	Handler updateUserInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String result = b.getString("result");
			boolean logout = b.getBoolean("logout");
			Log.i("test", "wizard result:" + result);
			try {
				JSONObject jsonDataObject1 = new JSONObject(result);

				// error_code is read as a String. A numeric JSON value fails the cast and lands in
				// the catch-all.
				int ret = Integer.valueOf((String) jsonDataObject1.get("error_code"));
				Log.w("test", "ble wizard result : " + ret);
				// Any code other than 200 passes the whole reply to process_authflag.
				if (ret != 200) {

					process_authflag(jsonDataObject1);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Updates the stride label and saves the value. Metric shows the number with its unit text.
	 * Imperial shows number / 12 and number % 12 with the feet and inch strings; for example 70
	 * becomes 5 feet-unit and 10 inch-unit. It then stores the number divided by CM2INCH, rounded
	 * half-up to one decimal.
	 */
	Handler strideHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case Stride_CHANGED:
				String result_stride = b.getString("stride");
				if (unit == 0) {

					stride_tx.setText(result_stride);
					stride_unit.setVisibility(View.VISIBLE);
					stride_unit.setText(getResources().getString(
							R.string.setting_user_info_stepstride_tip2));
				} else {
					stride_tx
							.setText(Integer
									.parseInt(result_stride)
									/ 12
									+ getResources().getString(R.string.height_unit_feet)
									+ Integer
											.parseInt(result_stride)
									% 12
									+ getResources().getString(R.string.height_unit_inch));
					stride_unit.setVisibility(View.INVISIBLE);

					float inch = 0;
					try {
						float cm2 = Float.valueOf(result_stride);
						inch = cm2 / CommonAttributes.CM2INCH;
						BigDecimal b1 = new BigDecimal((double) inch);
						result_stride = String.valueOf(b1.setScale(1,
								BigDecimal.ROUND_HALF_UP).doubleValue());

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
				// 数据库
				if (Float.parseFloat(result_stride) > 0) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "StepStride", result_stride);
				}
				break;
			default:
				break;
			}
			return true;
		}
	});
	/**
	 * Same display and conversion as strideHandler, applied to height. Example: metric row 170 is
	 * shown and stored as "170"; imperial row 70 is shown as 5 and 10 with the feet and inch
	 * strings.
	 */
	Handler heightHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case height_CHANGED:
				String result_height = b.getString("height");
				height_tx.setText(result_height);
				if (unit == 0) {
					height_tx.setText(result_height);
					height_tx_unit.setVisibility(View.VISIBLE);
					height_tx_unit.setText(getResources().getString(
							R.string.setting_user_info_stepstride_tip2));
				} else {
					height_tx
							.setText(Integer.parseInt(result_height)
									/ 12
									+ getResources().getString(
											R.string.height_unit_feet)
									+ Integer
											.parseInt(result_height)
									% 12
									+ getResources().getString(
											R.string.height_unit_inch));
					height_tx_unit.setVisibility(View.INVISIBLE);

					float inch = 0;
					// Unlike the stride handler, this conversion has no try block; the value comes
					// from the height list's numeric labels.
					float cm2 = Float.valueOf(result_height);

					inch = cm2 / CommonAttributes.CM2INCH;
					BigDecimal b1 = new BigDecimal((double) inch);
					result_height = String.valueOf(b1.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue());
				}
				// Only positive heights are saved, so row 0 leaves the stored height unchanged.
				if (Float.valueOf(result_height) > 0) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "Height", result_height);
				}
				break;
			default:
				break;
			}
			return true;
		}

	});
	/**
	 * Shows the year and stores it as a date with month and day fixed at 01. The year is always
	 * saved, with no range check.
	 */
	Handler birthdayHandler = new Handler(new Handler.Callback() {

		@SuppressLint("DefaultLocale")
		public boolean handleMessage(Message msg) {
			int day_temp = 1;
			
			Bundle b = msg.getData();
			switch (msg.what) {
			case birthday_CHANGED:
				String result_birthday = b.getString("birthday");
				birthday_tx.setText(result_birthday);
				// stored as yyyy-01-01
				result_birthday = String.format("%3$04d-%2$02d-%1$02d",day_temp,day_temp, Integer.parseInt(result_birthday));
				// The format arguments are (1, 1, year) and the pattern uses them in reverse
				// order, so 1983 is stored as "1983-01-01".
				IBraceletplusSQLiteHelper.addRunningData(
						iBraceletplusHelper, "Birthday", String.valueOf(result_birthday));

				break;
			default:
				break;
			}
			return true;
		}
	});
	/**
	 * Updates the weight label and saves the value. In imperial mode the row value is divided by
	 * KG2LB and rounded half-up to one decimal before storing.
	 */
	Handler weightHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case weight_CHANGED:
				String result_weight = b.getString("weight");
				weight_tx.setText(result_weight);

				
				if (unit == 0) {
					weight_unit_text.setText(getResources().getString(
							R.string.weight_unit_kg));
				} else {
					weight_unit_text.setText(getResources().getString(
							R.string.weight_unit_lb));

					float kg;
					try {
						// An unreadable value becomes 0, which the check below then skips, so
						// nothing is stored.
						kg = Float.valueOf(result_weight);
					} catch (Exception e) {
						e.printStackTrace();
						kg = 0;
					}
					float pound = kg / CommonAttributes.KG2LB;
					BigDecimal b1 = new BigDecimal((double) pound);
					result_weight = String.valueOf(b1.setScale(1,
							BigDecimal.ROUND_HALF_UP).doubleValue());
				}

				
				if (Float.parseFloat(result_weight) > 0) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "Weight", result_weight);
				}

				break;
			default:
				break;
			}
			return true;
		}
	});
	/**
	 * Shows and saves the step goal. Row 0 gives "0", which fails the >= 1 check, so a zero goal
	 * is never stored.
	 */
	Handler stepHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case step_CHANGED:
				String result_step = b.getString("step");
				step_tx.setText(result_step);
				if (Integer.parseInt(result_step) >= 1) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "goal_step", result_step);
				}
				break;
			default:
				break;
			}
			return true;
		}

	});
	/**
	 * Shows the sleep goal as hours and minutes but stores only whole hours. Example: row 45 gives
	 * 45 / 6 = 7 h and 45 % 6 × 10 = 30 min, and "7" is stored.
	 */
	Handler sleepHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			Bundle b = msg.getData();
			switch (msg.what) {
			case sleep_CHANGED:
				String result_sleep = b.getString("sleep");

				// each scale step is 10 minutes
				int hour = Integer.parseInt(result_sleep) / 6;
				int min = Integer.parseInt(result_sleep) % 6 * 10;

				sleep_tx.setText(hour+getResources().getString(
						R.string.sleep_hour) + min
						+ getResources().getString(R.string.min));

				// Goals under one hour (rows 0 to 5) are shown but not saved.
				if (hour >= 1) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "goal_sleep",
							String.valueOf(hour));
				}
				break;

			default:
				break;
			}

			return true;
		}

	});

	/**
	 * Draws a vertical ruler. Every row is a tick, with a labelled long tick every Denominator
	 * rows: 10 for metric, 12 for imperial.
	 */
	class ViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private List<String> itemList;
		private int unit;

		private LayoutInflater layoutInflater;
		Context local_context;
		protected AnimationDrawable adCallBand;
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;
		private static final int DEVICE_NEARBY = 0;

		public ViewAdapter(Context context, List<String> itemList, int unit) {

			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			this.itemList = itemList;
			this.unit = unit;

			// Any unit other than 0 or 1 leaves Denominator at its default of 0.
			switch (this.unit) {
			case 0:
				this.Denominator = 10;
				break;
			case 1:
				this.Denominator = 12;
				break;
			default:
				break;
			}
		}

		private int Denominator;

		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int Position) {
			return Position;
		}

		public long getItemId(int Position) {
			return Position;
		}

		@SuppressLint("InflateParams")
		public View getView(int Position, View ConvertView, ViewGroup Parent) {
			View curView = null;
			strideHolder holder = null;

			// Example metric: rows 0, 10, 20 are long and labelled; 5, 15 are short; the rest are
			// plain. Imperial: 0, 12, 24 are long; 6, 18 are short.
			if ((Position % Denominator) == 0) {
				curView = layoutInflater.inflate(R.layout.stride_listitem_long,
						null);

				holder = new strideHolder();

				holder.stride_listitem_long_tx = (TextView) curView
						.findViewById(R.id.stride_listitem_long_tx);

				// The label is the row position itself, which matches the value the scroll
				// listeners read from the list.
				holder.stride_listitem_long_tx.setText("" + Position);

			} else if ((Position % (Denominator / 2)) == 0) {
				curView = layoutInflater.inflate(
						R.layout.stride_listitem_short, null);

			} else {
				curView = layoutInflater.inflate(
						R.layout.stride_listitem_scale, null);
			}

			return curView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			private TextView stride_listitem_long_tx;
		}

	}

	/**
	 * Draws a horizontal ruler with a long labelled tick every 10 rows and a short tick every 5.
	 * Labels are position + startPoint, so with 1900 row 80 reads 1980.
	 */
	class HViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private List<String> itemList;
		private int startPoint;
		private LayoutInflater layoutInflater;
		Context local_context;
		protected AnimationDrawable adCallBand;
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		public HViewAdapter(Context context, List<String> itemList,
				int startPoint) {

			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			this.itemList = itemList;
			this.startPoint = startPoint;
		}

		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int Position) {
			return Position;
		}

		public long getItemId(int Position) {
			return Position;
		}

		@SuppressLint("InflateParams")
		public View getView(int Position, View ConvertView, ViewGroup Parent) {
			View curView = null;
			strideHolder holder;

			if ((Position % 10) == 0) {
				curView = layoutInflater.inflate(
						R.layout.listitem_scale_long, null);

				holder = new strideHolder();

				holder.stride_listitem_long_tx = (TextView) curView
						.findViewById(R.id.stride_listitem_long_tx);

				holder.stride_listitem_long_tx.setText("" + (Position+this.startPoint));

			} else if ((Position % 5) == 0) {
				curView = layoutInflater.inflate(
						R.layout.listitem_scale_short, null);

			} else {
				curView = layoutInflater.inflate(R.layout.listitem_scale, null);
			}

			return curView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			private TextView stride_listitem_long_tx;
		}

	}
	/**
	 * Draws the step goal ruler. Long ticks every 10 rows are labelled position × 500 +
	 * startPoint, so row 10 reads 5000; short ticks fall every 5 rows.
	 */
	class StepViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private List<String> itemList;
		private int startPoint;
		private LayoutInflater layoutInflater;
		Context local_context;
		protected AnimationDrawable adCallBand;
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		public StepViewAdapter(Context context, List<String> itemList,
				int startPoint) {

			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			this.itemList = itemList;
			this.startPoint = startPoint;
		}

		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int Position) {
			return Position;
		}

		public long getItemId(int Position) {
			return Position;
		}

		@SuppressLint("InflateParams")
		public View getView(int Position, View ConvertView, ViewGroup Parent) {
			View curView = null;
			strideHolder holder;

			if ((Position % 10) == 0) {
				curView = layoutInflater.inflate(
						R.layout.goal_scale_long, null);

				holder = new strideHolder();

				holder.stride_listitem_long_tx = (TextView) curView
						.findViewById(R.id.stride_listitem_long_tx);

				holder.stride_listitem_long_tx.setText("" + (Position*500+startPoint));

			} else if ((Position % 5) == 0) {
				curView = layoutInflater.inflate(
						R.layout.goal_scale_short, null);

			} else {
				curView = layoutInflater.inflate(R.layout.goal_scale, null);
			}

			return curView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			private TextView stride_listitem_long_tx;
		}

	}
	/**
	 * Draws the sleep ruler. Rows are 10 minutes, so a long tick every 6 rows is labelled in hours
	 * (row 42 reads 7), and a short tick every 3 rows marks the half hour.
	 */
	class SleepViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private List<String> itemList;
		private int startPoint;
		private LayoutInflater layoutInflater;
		Context local_context;
		protected AnimationDrawable adCallBand;
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		public SleepViewAdapter(Context context, List<String> itemList,
				int startPoint) {

			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			this.itemList = itemList;
			this.startPoint = startPoint;
		}

		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int Position) {
			return Position;
		}

		public long getItemId(int Position) {
			return Position;
		}

		@SuppressLint("InflateParams")
		public View getView(int Position, View ConvertView, ViewGroup Parent) {
			View curView = null;
			strideHolder holder;

			if ((Position % 6) == 0) {
				curView = layoutInflater.inflate(
						R.layout.goal_scale_long, null);

				holder = new strideHolder();

				holder.stride_listitem_long_tx = (TextView) curView
						.findViewById(R.id.stride_listitem_long_tx);

				holder.stride_listitem_long_tx.setText("" + Position/6);

			} else if ((Position % 3) == 0) {
				curView = layoutInflater.inflate(
						R.layout.goal_scale_short, null);

			} else {
				curView = layoutInflater.inflate(R.layout.goal_scale, null);
			}

			return curView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			private TextView stride_listitem_long_tx;
		}

	}

	/**
	 * Serves the fixed page views from CardViewList instead of creating new ones, so page state
	 * such as scale positions survives page changes.
	 */
	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return CardViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// The same View objects are added again when a page comes back. Any existing parent is
			// detached first, because adding a view that still has a parent throws
			// IllegalStateException.
			ViewGroup vp = (ViewGroup) CardViewList.get(position).getParent();

			if (vp != null) {
				vp.removeView(CardViewList.get(position));
			}

			((ViewPager) container).addView(CardViewList.get(position));

			return CardViewList.get(position);
		}

		/**
		 * Removes the page view from the pager but keeps it in CardViewList, ready for reuse.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(CardViewList.get(position));
		}
	}

	/**
	 * Tagged on each device row and its connect button. mac carries the device address that the
	 * bind handlers look up in the nearby list.
	 */
	private class ViewHolder {
		TextView address;
		String mac;
		TextView name;
		TextView rssi;
		ImageView signal;
	}

}
