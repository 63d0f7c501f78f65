/*
 * Shows the stored notices in a list, with a label above it for the Bluetooth connection state.
 * onCreateView sets up an adapter over NoticeInfoList and starts a background load through
 * refreshData. It then calls init, which shows the last saved connection state and registers a
 * receiver for state-change broadcasts; onDetach unregisters it. The loader thread reads the
 * stored notices into loadedNotices and posts a message to the handler, which puts the new list in
 * place and redraws the rows. Each row's confirm icon deletes its notice from the database by key
 * and removes it from the list in memory.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.NoticeInfo;
import com.evvivo.ibraceletplus.rungps.utils.NoticeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PremierNoticeFragment extends Fragment {

    /**
     * The adapter reads this list for both the row count and the row contents. refreshData clears
     * it, the handler replaces it after a load, and the delete click removes entries from it.
     */
    private List<NoticeInfo> NoticeInfoList;
    // Filled by the loader thread; the handler puts it in place of NoticeInfoList on the main thread.
    private List<NoticeInfo> loadedNotices;
    ListView listView;

    /* 界面控件 */
    //上部状态栏
    private TextView tvConnectState;
    //中部列表
    private listNoticeViewAdapter listAdapter = null;

    private Thread mThread;

    /**
     * Reacts only to the action that init adds to its filter. A missing "state" extra reads as 0,
     * which onNotifyBleState shows as disconnected.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction()).equals("rungpsBLESTATECHANGED_BROADCAST")) {
                int ble_state = intent.getIntExtra("state", 0);
                onNotifyBleState(ble_state);
            }
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment. With what
     * 0 it only redraws; with what 1 it first puts loadedNotices in place of NoticeInfoList.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    listAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    NoticeInfoList = loadedNotices;
                    listAdapter.notifyDataSetChanged();
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notice_premier, container, false);

        // Created before the adapter, so getCount has a list to read even before the loader
        // finishes.
        NoticeInfoList = new ArrayList<NoticeInfo>();
        ListView lvNotice = (ListView) view.findViewById(R.id.notice_listView);   //找到listView控件
        final PremierMainActivity activity = (PremierMainActivity) getActivity();
        // Returning here gives the fragment no view, and neither refreshData nor init runs.
        if (activity == null)
            return null;
        listAdapter = new listNoticeViewAdapter(activity);  //创建适配器
        lvNotice.setAdapter(listAdapter); //设置适配器
        lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        LinearLayout llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremierMainActivity activity = (PremierMainActivity) getActivity();
                if (activity == null)
                    return;
            }
        });

        // This call must come after NoticeInfoList is created above, because refreshData begins by
        // clearing it.
        refreshData();

        init(view);

        return view;
    }

    //bracelet init
    private void init(View view) {
        /* 初步界面控件 */
        tvConnectState = (TextView) view.findViewById(R.id.tvConnectState);
        final PremierMainActivity activity = (PremierMainActivity) getActivity();
        if (activity == null)
            return;

        //获取当前连接状态值
        int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        onNotifyBleState(cur_ble_state);

        //注册蓝牙状态改变的广播
        IntentFilter intentfilter1 = new IntentFilter();
        intentfilter1.addAction("rungpsBLESTATECHANGED_BROADCAST");
        // The receiver is registered on the activity, so the matching unregister in onDetach must
        // use that same activity.
        activity.registerReceiver(receiver, intentfilter1);
    }

    //解绑广播
    @Override
    public void onDetach() {
        super.onDetach();
        final BleFragmentActivity activity = (BleFragmentActivity) getActivity();
        if (activity == null)
            return;

        //解绑广播
        activity.unregisterReceiver(receiver);
    }

    //当蓝牙连接的状态改变
    public void onNotifyBleState(int state) {
        String msg = "";
        final PremierMainActivity activity = (PremierMainActivity) getActivity();
        if (activity == null)
            return;
        Resources res = activity.getResources();

        //更新连接的状态信息
        switch (state) {
            case 1:
                msg = res.getString(R.string.state_connecting);
                break;
            case 2:
                msg = res.getString(R.string.state_connected);
                break;
            case 0:
                msg = res.getString(R.string.state_disconnected);
                break;
            case 4:
                msg = res.getString(R.string.state_connected_failed);
                break;
            case 3:
                msg = res.getString(R.string.state_connected_completed);
                break;
            case 5:
                msg = res.getString(R.string.state_send_data_failed);
                break;
            default:
                msg = res.getString(R.string.state_disconnected);
                break;
        }
        // init assigns tvConnectState before its first call here and before it registers the
        // receiver, so the view is already set when the receiver calls in.
        tvConnectState.setText(msg);
        tvConnectState.setText(msg);
    }

    /**
     * Because the method is synchronized on the fragment, two callers cannot both see no live
     * thread and start two loaders. A call made while a load is still running only clears the list
     * and relies on that running load's result.
     */
    public synchronized void refreshData() {
        NoticeInfoList.clear();

        //没有线程或线程没运行
        if (mThread == null || !mThread.isAlive()) {
            //重新建立线程
            mThread = new Thread() {
                public void run() {
                    // Runs off the main thread and fills a new list, which the handler puts in
                    // place, so the adapter never reads a list that is changing.
                    boolean res = getUnReadNotices();

                    // The message code picks the handler path: what 1 after a successful read puts
                    // the new list in place, and what 0 after a detach only redraws.
                    Message msg = new Message();
                    //生成正常数据
                    if (res) {
                        msg.what = 1;
                    }
                    //出错
                    else {
                        msg.what = 0;
                    }
                    //已经生成好数据，发送给外部调用者更新界面
                    handler.sendMessage(msg);
                }
            };
            mThread.start();
        }
    }

    /**
     * Adds three fixed entries straight into NoticeInfoList and always returns true. It does not
     * notify the adapter itself.
     */
    public boolean getListDemoData() {

        NoticeInfo item = new NoticeInfo();
        item.setTitle("\ufffd\ufffd\ufffd\u0575\ufffd\ufffd\ufffd\ufffd\u02bc\ufffd");
        item.setDate("2014-06-06 10:00");
        NoticeInfoList.add(item);

        item = new NoticeInfo();
        item.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u027d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        item.setDate("2014-06-06 15:00");
        NoticeInfoList.add(item);

        item = new NoticeInfo();
        item.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ubfea\ufffd\ufffd\ufffd10\ufffd\ufffd");
        item.setDate("2014-06-06 20:00");
        NoticeInfoList.add(item);

        return true;
    }

    /**
     * Returns false only when the fragment is detached; otherwise it builds loadedNotices from
     * stored notices with type 1 and returns true, even when none are stored.
     */
    public boolean getUnReadNotices() {
        List<NoticeInfo> list = new ArrayList<NoticeInfo>();
        final BleFragmentActivity activity = (BleFragmentActivity) getActivity();
        if (activity == null)
            return false;

        // Each map key identifies one stored notice. Rows appear in whatever order this map
        // iterates.
        Map<Integer, NoticeItem> my_notices = IBraceletplusSQLiteHelper.getNotices(BleFragmentActivity.iBraceletplusHelper, 1).getAllNoticeItems();
        for (Map.Entry<Integer, NoticeItem> entry : my_notices.entrySet()) {
            Integer my_key = entry.getKey();
            NoticeItem my_notice = entry.getValue();

            NoticeInfo item = new NoticeInfo();
            // The key is kept so the row's delete icon can find both the database record and the
            // matching list entry.
            item.setKey((int) my_key);
            item.setTitle(my_notice.getmContent());
            item.setDate(my_notice.getmDate());
            list.add(item);
        }
        loadedNotices = list;

        return true;
    }

    /**
     * 列表中的示例项数据适配器
     */
    class listNoticeViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        Context context;
        private LayoutInflater layoutInflater;
        float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

        // 构造器
        public listNoticeViewAdapter(Context context) {
            super();
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads NoticeInfoList directly, so the count follows whichever list the handler last
            // put in place.
            return NoticeInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the NoticeInfo.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call: convertView is not reused, and no parent is
            // passed.
            convertView = layoutInflater.inflate(R.layout.fragment_notice_listitem_text_gz,
                    null);
            // Guards the empty-list case by returning the blank row instead of calling get.
            if (NoticeInfoList.size() == 0) {
                return convertView;
            }
            final NoticeInfo item = (NoticeInfo) NoticeInfoList.get(position);
            // 生成自定义的View层系统
            ViewHolder view = new ViewHolder();
            convertView.setTag(view);

            // 集成每个示例项子层布局中的控件
            view.title = (TextView) convertView.findViewById(R.id.ItemTitle);
            view.date = (TextView) convertView.findViewById(R.id.ItemDate);
            ImageView iv = (ImageView) convertView.findViewById(R.id.ivActionConfirm);
            // The tag carries the notice key, which the click handler reads back as an int through
            // unboxing.
            iv.setTag(item.getKey());
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PremierMainActivity activity = (PremierMainActivity) getActivity();
                    int key = (int) v.getTag();
                    // Deletes the stored notice by its key. The redraw message below is only
                    // queued, and the click runs on the main thread, so the list removal further
                    // down finishes before the handler redraws.
                    IBraceletplusSQLiteHelper.deleteNoticeContent(BleFragmentActivity.iBraceletplusHelper, key);

                    //通知刷新列表
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);

                    // Removes the first entry with the matching key and stops. For example, with
                    // keys 4, 7 and 9, tapping key 7 removes index 1, and the redraw then shows 4
                    // and 9.
                    for (int i = 0; i < NoticeInfoList.size(); i++) {
                        NoticeInfo it = (NoticeInfo) NoticeInfoList.get(i);
                        if (it != null && it.getKey() == key) {
                            NoticeInfoList.remove(i);  //删除对应的记录
                            break; //退出循环
                        }
                    }

                }
            });

            // 以下是给子层每个控件赋值的过程
            view.title.setText(item.getTitle());
            view.date.setText(item.getDate());

            return convertView;
        }

        /**
         * 自定义控件集合
         */
        private class ViewHolder {
            TextView title;
            TextView date;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * ListView的ItemClick事件监听器
         */
        private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ViewHolder vHollder = (ViewHolder) parent.getTag();
            }
        };
    }
}
