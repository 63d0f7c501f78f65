/*
 * Lists stored health readings, either heart rate or body temperature as chosen by the "type"
 * intent extra, for the current user and bound device. onCreate sets the title from the type,
 * opens the database helper, then init wires the back button and the list adapter and calls
 * refreshData. refreshData loads the readings on a background thread into the
 * HealthDataHistoryInfos field and sends a message to handler. handler sets the adapter's count to
 * the number of loaded items and refreshes the list on the UI thread. The adapter's count field
 * alone decides how many rows getView reads, so it must not exceed the loaded list size.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.HealthDataHistoryInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.HealthDataHistoryInfos;

import java.text.DecimalFormat;

public class DupHeartRateHistoryActivity extends Activity {
	private boolean bInit = false;

	private HealthDataHistoryInfos HealthDataHistoryInfos;
	private TextView tvConnectState; 
	private listHealthDataViewAdapter listAdapter;
	private DecimalFormat decimalFormat;
	private TextView title_health;
	/**
	 * 1：心率；14：体温
	 */
	private int type = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_heartrate_history);

		// The second pattern replaces the first, so values print with one decimal place, e.g.
		// 36.5.
		decimalFormat = new DecimalFormat(",##0");
		decimalFormat.applyPattern(",##0.0");// 将格式应用于格式化器
		
		// Values other than 1 and 14 keep the title as laid out, and getView then fills only the
		// date. A missing "type" key reads as 0, and an intent with no extras throws here.
		type = getIntent().getExtras().getInt("type");
		title_health = (TextView) findViewById(R.id.title_health);
		switch (type) {
		case 1:
			title_health.setText(getResources().getString(R.string.heart_rate_history));
			break;
		case 14:
			title_health.setText(getResources().getString(R.string.body_temperature));
			break;
		default:
			break;
		}
		
		
		// initDb must run before init, because init's refreshData starts a load that reads the
		// static iBraceletplusHelper.
		initDb();
		init();

	}

	private void initDb() {
		// Sets the static helper that getListData passes to getHealthDataHistoryInfos. Being
		// static, it is shared by every instance of this activity.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
	}

	private void init() {
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ListView lvContent = (ListView) this.findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(this);
		lvContent.setAdapter(listAdapter);
		lvContent.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		refreshData();
	}

	// 刷新列表数据
	private Thread mThread = null;

	/**
	 * Resets the adapter's row count to 0, then starts a loader thread only when none is alive. If
	 * one is still running, no second load starts, and that load's message sets the count.
	 * synchronized keeps two callers from both creating a thread.
	 */
	public synchronized void refreshData() {
		listAdapter.count = 0;
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread() {
				@Override
				public void run() {
					boolean blnResult = getListData();
					Message msg = new Message();
					if (blnResult) {
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					// handler was created with the activity on the main thread, so handleMessage
					// runs there and may touch the adapter.
					handler.sendMessage(msg);
				}
			};
			mThread.start();
		}
	}
	
	/**
	 * Reads the user id and the device address through BleFragmentActivity's helper and removes
	 * the colons from the address, which becomes empty when it is null. It then queries this
	 * activity's own helper for readings of the current type. It returns true on every path, so
	 * this code only ever sends what == 1.
	 */
	public boolean getListData() {
		String strUserId = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		// 查询绑定设备
		IBraceletplusSQLiteHelper.getBindedDevices(BleFragmentActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem sleepDate = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String  strBleDeviceAddress = "";
		if (sleepDate.getBleDeviceAddress()!=null) {
			strBleDeviceAddress = sleepDate.getBleDeviceAddress().replaceAll(":", "");
		}
		
		HealthDataHistoryInfos = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, type, strUserId, strBleDeviceAddress);
		return true;
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				// count only grows here. With count reset to 0 by refreshData and 12 items loaded,
				// 0 < 12 holds, so count becomes 12. Case 1 then falls into default, which does
				// nothing.
				if (listAdapter.count < HealthDataHistoryInfos.getAllItem().size()) {
					listAdapter.count += HealthDataHistoryInfos.getAllItem().size();
				}
				listAdapter.notifyDataSetChanged();
			default:
				break;
			}
		}
	};
	

	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

	/**
	 * Row count comes from the count field set by handler, not from the data list. Each row reads
	 * HealthDataHistoryInfos at its position, so count must stay within that list's size.
	 */
	class listHealthDataViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		Context local_context;
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		public listHealthDataViewAdapter(Context context) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
		}

		private class ViewHolder {
			TextView title;
			TextView date;
		}

		private OnItemClickListener listener = new OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
				ViewHolder holder = (ViewHolder) adapterView.getTag();
			}
		};

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the reading. Callers that need the reading must
			// look it up in HealthDataHistoryInfos.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HealthDataHistoryInfoItem data = HealthDataHistoryInfos.getAllItem().get(position);

			// A fresh row is inflated on every call instead of reusing convertView, so the holder
			// stored as its tag belongs to this view only.
			View view = layoutInflater.inflate(R.layout.heartrate_listitem, null);
			ViewHolder holder = new ViewHolder();
			view.setTag(holder);
			holder.title = (TextView) view.findViewById(R.id.ItemTitle);
			holder.date = (TextView) view.findViewById(R.id.ItemDate);

			if (data != null) {
				// The reading is cast to int first, which drops any fraction. Temperature is then
				// scaled by 0.1, so a stored 365 shows as 36.5 ℃.
				int itemData = (int) data.value;
				switch (type) {
				case 1:
					holder.title.setText(itemData + " bpm");
					break;
				case 14:
					holder.title.setText(decimalFormat.format(itemData * 0.1) + " ℃"); // Body temperature
					break;
				}
				holder.date.setText(data.addDate);
			}
			return view;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

		private LayoutInflater layoutInflater;

	}
}
