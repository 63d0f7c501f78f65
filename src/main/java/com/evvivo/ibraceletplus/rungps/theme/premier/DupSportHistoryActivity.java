/*
 * Shows a list of stored sport records. On creation it opens its own SQLite helper, wires the back
 * button and the list, then calls refreshData. refreshData loads the records on a background
 * thread and posts a message to a Handler on the main thread, which sets the adapter's row count
 * from the loaded SportHistoryInfos and tells the list to redraw. The user id and device address
 * that filter the query are read through BleFragmentActivity's helper, while the records
 * themselves come from this class's helper. The adapter reads the same SportHistoryInfos field for
 * each row it builds.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryInfos;

public class DupSportHistoryActivity extends Activity {

	/**
	 * Static, so it is shared by every instance and replaced each time an instance runs onCreate;
	 * getListData reads history through it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private listHealthDataViewAdapter listAdapter;

	/**
	 * Background loader; refreshData checks it so that a second load is not started while one is
	 * still alive.
	 */
	private Thread mThread;
	private boolean bInit = false;

	/**
	 * Written on the worker thread by getListData and read on the main thread by the handler and
	 * adapter; it stays null until the first load finishes, and the adapter's count of 0 keeps
	 * getView from touching it before then.
	 */
	private SportHistoryInfos SportHistoryInfos;

	private TextView tvConnectState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sport_history);

		// Must come before init, because init ends in refreshData, whose worker queries this
		// helper.
		initDb();

		init();
	}

	private void initDb() {

		// A new helper is created on every onCreate, with the database name and version 14 passed
		// to it.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db",
				null, 14);
	}

	private void init() {

		LinearLayout linearLayoutBack = (LinearLayout) findViewById(R.id.llBack);
		linearLayoutBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				finish();
			}
		});

		ListView view = (ListView) findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(this);
		view.setAdapter(listAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {

			}
		});

		refreshData();
	}

	/**
	 * Synchronized on the activity so two callers cannot both see no live thread and start two
	 * workers. The row count drops to 0 at once, and the list picks that up at the next
	 * notifyDataSetChanged. If a load is still alive, no new thread starts, and that load's
	 * message sets the count again.
	 */
	public synchronized void refreshData() {
		listAdapter.count = 0;
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread() {
				public void run() {
					// The result travels as msg.what (1 loaded, 0 not) because views may only be
					// changed on the main thread, where the handler runs.
					Message msg = new Message();
					if (getListData()) {
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					handler.sendMessage(msg);
				}
			};
			mThread.start();
		}
	}

	/**
	 * Built in a field initializer, so it binds to the looper of the thread constructing the
	 * activity, and handleMessage runs on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			/**
			 * 更新UI
			 */
			switch (msg.what) {
			case 0:
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				// refreshData reset count to 0, so this sets it to the list size, e.g. count 0
				// with 7 items becomes 7; a count already at or above the size is left as it is.
				if (listAdapter.count < SportHistoryInfos.getAllItem().size()) {
					listAdapter.count += SportHistoryInfos.getAllItem().size();
				}
				;
				listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/****************************************************************************************************
	 * list Data
	 ****************************************************************************************************/

	/**
	 * 获取运动记录数据
	 */
	public boolean getListData() {

	
		// User id from the running-data store, with the empty string as the default when none is
		// saved.
		String userId = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper
				.getBindedDevices(BleFragmentActivity.iBraceletplusHelper)
				.getAllItems().entrySet().iterator();

		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

		// Colons are removed, so "AA:BB:CC" becomes "AABBCC"; a null address leaves the empty
		// string as the device filter.
		String deviceMac = "";
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			deviceMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}

		// Replaces the shared field from the worker thread; the handler reads it after the message
		// arrives.
		SportHistoryInfos = IBraceletplusSQLiteHelper.getRunningistoryInfos(
				iBraceletplusHelper, 4, userId,
				deviceMac);

		return true;
	}

	/****************************************************************************************************
	 * 自定义视图适配器 listHealthDataViewAdapter
	 ****************************************************************************************************/
	class listHealthDataViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {

		class ViewHolder {
			TextView ItemStep;
			TextView ItemCal;
			TextView ItemTimelength;
			TextView date;
		}

		Context context;
		/**
		 * Number of rows the list shows. It is set by refreshData and the handler rather than read
		 * from the data, so getView is only asked for positions below it.
		 */
		int count = 0;

		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

		@SuppressWarnings("deprecation")
		public listHealthDataViewAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows map one to one onto SportHistoryInfos items by position.
			SportHistoryInfoItem detailItem = SportHistoryInfos.getAllItem()
					.get(position);

			// A fresh row is inflated on every call instead of reusing convertView, so the
			// ViewHolder tag only ever belongs to this new view.
			convertView = layoutInflater.inflate(R.layout.sport_listitem, null);
			ViewHolder viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);

			viewHolder.ItemStep = (TextView) convertView
					.findViewById(R.id.ItemStep);
			viewHolder.ItemCal = (TextView) convertView
					.findViewById(R.id.ItemCal);
			viewHolder.ItemTimelength = (TextView) convertView
					.findViewById(R.id.ItemTimelength);
			viewHolder.date = (TextView) convertView.findViewById(R.id.ItemDate);

			if (detailItem != null) {

				String step = detailItem.step;
				String cal = detailItem.cal;
				String timeLength = detailItem.timeLength;
				// The stored value is split by 60 into hour and remainder, e.g. "125" gives hour 2
				// and min 5; a string that is not an integer throws NumberFormatException.
				int hour = Integer.parseInt(timeLength) / 60;
				int min = Integer.parseInt(timeLength) % 60;

				viewHolder.ItemStep.setText(step);
				viewHolder.ItemCal.setText(cal);
				viewHolder.ItemTimelength.setText(hour
						+ getResources().getString(R.string.sleep_hour) + min
						+ getResources().getString(R.string.min));

				// addDate is split on "-" into three parts: the year gets "20" put in front, and a
				// month or day below 10 gets a leading zero, so 3 becomes "03". Fewer than three
				// parts throws ArrayIndexOutOfBoundsException.
				String year = "20" + detailItem.addDate.split("-")[0];
				String month = detailItem.addDate.split("-")[1];
				String day = detailItem.addDate.split("-")[2];
				if (Integer.parseInt(month) < 10) {
					month = "0" + month;
				}
				if (Integer.parseInt(day) < 10) {

					day = "0" + day;
				}

				viewHolder.date.setText(year + "-" + month + "-" + day);
			}

			return convertView;
		}

		private LayoutInflater layoutInflater;
		private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				ViewHolder viewHolder = (ViewHolder) parentView.getTag();
			}
		};

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
}
