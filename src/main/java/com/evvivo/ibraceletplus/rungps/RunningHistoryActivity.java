/*
 * Lists the user's stored workout records newest-key-first, grouped by month, and opens a map
 * detail screen for the tapped record. onCreate fills the summary header from the launching
 * Intent, opens the database and then calls init. init reads weight, unit, user id and device
 * address, loads records for a fixed set of type codes, and sorts them. It marks the first record
 * of each month as a header that carries the month's summed distance, then attaches
 * historyAdapter. The adapter renders rows from historyData plus the distanceUnit and weight
 * fields, and the click listener picks RunningDetailActivity or RunningGMapDetailActivity and
 * hands it the record's fields in a Bundle.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.utils.DateUtil;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The screen's state lives in these fields and is filled once in init. historyAdapter and the
 * click listener read it afterwards without reloading, so changes to the data after init are not
 * seen by the list.
 */
public class RunningHistoryActivity extends Activity {
    private TextView tv_distance;
    private TextView distance_unit;
    //历史数据列表 listview
    private ListView lv_historty_data;

    //历史数据
    private List<RunningHistoryKeyInfoItem> historyData;
    //数据源组装成用hashmap上面是字符串
    private RunningHistoryKeyInfos keyInfos;

    private String uid;
    private String macid;
    /**
     * User weight read from the "Weight" setting, defaulting to 65. It multiplies into every row's
     * calorie figure.
     */
    private Float weight;
    public int distanceUnit;//0公里 1英里

    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Counts month groups: it starts at 1 for the first group and grows by one each time init
     * finds a month change between neighbouring records.
     */
    private int headNum = 1;
    /**
     * Declared with an empty list. The code shown here never adds to it or reads it.
     */
    private List<Integer> monthDistanceData = new ArrayList<Integer>();
    /**
     * Position in historyData of the first record of the month group being summed. init writes
     * that group's running distance total to this record once the group ends.
     */
    private int index = 0;

    /**
     * Both patterns group thousands and keep exactly two decimals, so 1234.5 prints as "1,234.50"
     * and 0 as "0.00".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_history);
        //返回运动界面
        LinearLayout linear = (LinearLayout) findViewById(R.id.llBack);
        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_distance = (TextView) findViewById(R.id.tv_distance);
        distance_unit = (TextView) findViewById(R.id.distance_unit);
        Intent intent = getIntent();
        if (intent != null) {
            // The caller's distance text and unit string go straight into the summary header. A
            // missing extra yields null text.
            tv_distance.setText(intent.getStringExtra("tv_distance"));
            distance_unit.setText(intent.getStringExtra("distance_unit"));
        }
        // initDb must run first, because init reads weight, device info and history through
        // iBraceletplusHelper.
        initDb();
        init();
    }

    private void init() {
        //获取用户weight
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
        lv_historty_data = (ListView) findViewById(R.id.lv_historty_data);

        // The unit code and user id are read through BleFragmentActivity's static helper, not this
        // activity's own iBraceletplusHelper. An unset unit falls back to "0".
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));

        uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        macid = "";
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // When the stored device has no address, macid stays the empty string. Otherwise every
        // colon is removed before the value is used as a query filter.
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
        }
        // Every workout type code that the history query should return. A new type needs adding
        // here, in the icon switch and in the device-icon switch, or it will not list or will
        // render with the defaults.
        ArrayList<Integer> typeList = new ArrayList<>();
        typeList.add(1);
        typeList.add(2);
        typeList.add(0);
        typeList.add(3);
        typeList.add(4);
        typeList.add(5);  //gps跑步
        typeList.add(6);  //gps骑行
        typeList.add(35);
        typeList.add(36);
        typeList.add(37);
        typeList.add(7);
        typeList.add(8);
        typeList.add(9);
        typeList.add(10);
        typeList.add(11);
        typeList.add(12); // gps 登山
        typeList.add(38);
        typeList.add(13);
        typeList.add(14);
        typeList.add(15);
        typeList.add(16);
        typeList.add(17);
        typeList.add(18);
        typeList.add(19);
        typeList.add(20);
        typeList.add(21);
        typeList.add(22);
        typeList.add(23);
        typeList.add(24);
        typeList.add(25);
        typeList.add(26);
        typeList.add(27);
        typeList.add(28);
        typeList.add(29);
        typeList.add(30);
        typeList.add(31);
        typeList.add(32);
        typeList.add(33);
        typeList.add(34);
        // The query receives the type list together with macid and uid. Its result is read below
        // as a map from String keys to items.
        keyInfos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(iBraceletplusHelper, typeList, macid, uid);
        historyData = new ArrayList<>();
        //解析数据
        HashMap<String, RunningHistoryKeyInfoItem> items = keyInfos.getAllItem();
        Object[] keys = items.keySet().toArray();
        // Arrays.sort orders the String keys in natural ascending order. Inserting each item at
        // index 0 then reverses that, so historyData ends with the largest key first.
        Arrays.sort(keys);
        for (Object key : keys) {
            RunningHistoryKeyInfoItem updateLists = items.get((String) key);
            historyData.add(0, updateLists);
        }
        // With no records the method returns before any adapter or click listener is attached, so
        // the list stays empty.
        if (historyData.size() == 0) {
            return;
        }

        //按月分组,每组首项记录当月总距离
        historyData.get(0).setbHasHead(true);
        String previousMonth = null;
        String currentMonth = null;
        int headDistance = 0;
        // Characters 5–6 of starttime (the month, as the header reads it) are compared with the
        // next record's. Take months A, A, B with distances d0, d1, d2. At i=1 the month changes,
        // so item 2 gets a header, item 0 receives d0+d1, and index moves to 2. At i=2 there is no
        // next record, so item 2 receives d2.
        for (int i = 0; i < historyData.size(); i++) {
            currentMonth = historyData.get(i).starttime.substring(5, 7);
            // Reset on each pass so the last record, which has no successor, takes the else branch
            // that stores the final group's total.
            previousMonth = null;
            headDistance += historyData.get(i).totaldistance;
            if (i < historyData.size() - 1) {
                previousMonth = historyData.get(i + 1).starttime.substring(5, 7);
            }
            if (previousMonth != null) {
                if (!currentMonth.equals(previousMonth)) {
                    // Comparison is by month characters only, so two neighbouring records from the
                    // same month number in different years stay in one group.
                    historyData.get(i + 1).setbHasHead(!currentMonth.equals(previousMonth));
                    headNum++;
                    historyData.get(index).setHeadDistance(headDistance);
                    headDistance = 0;
                    index = i + 1;
                }
            } else {
                historyData.get(index).setHeadDistance(headDistance);
            }
        }
        historyAdapter adapter = new historyAdapter();
        lv_historty_data.setAdapter(adapter);

        lv_historty_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent runningDetail = new Intent(RunningHistoryActivity.this, RunningDetailActivity.class);
                // The "addr" setting is read with a default of "2". A stored value of "1" forces
                // RunningDetailActivity, just like a missing Google Play services install or a
                // device locale country of CN.
                String addr = IBraceletplusSQLiteHelper.getRunningData(null, "addr", "2");

                int flag = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RunningHistoryActivity.this);
                boolean googleService = true;
                //不支持谷歌服务、国家码为中国或设置为百度地图时使用百度地图
                if (flag != ConnectionResult.SUCCESS || RunningHistoryActivity.this.getResources().getConfiguration().locale.getCountry().equals("CN") || addr.equals(String.valueOf(1))) {
                    googleService = false;
                }

                if (!googleService) {  //使用百度地图
                    runningDetail = new Intent(RunningHistoryActivity.this, RunningDetailActivity.class);
                } else {  //使用谷歌地图
                    runningDetail = new Intent(RunningHistoryActivity.this, RunningGMapDetailActivity.class);
                }
                // The list has no header views, so position indexes historyData directly. These
                // Bundle keys are what the detail activities receive.
                RunningHistoryKeyInfoItem runningHistoryKeyInfoItem = historyData.get(position);
                Bundle data = new Bundle();
                data.putString("running_id", runningHistoryKeyInfoItem.running_id);
                data.putString("starttime", runningHistoryKeyInfoItem.starttime);
                data.putLong("totaltime", runningHistoryKeyInfoItem.totaltime);
                data.putLong("totaldistance", runningHistoryKeyInfoItem.totaldistance);
                data.putInt("totalstep", runningHistoryKeyInfoItem.totalstep);
                data.putLong("pace", runningHistoryKeyInfoItem.pace);
                data.putInt("type", runningHistoryKeyInfoItem.type);
                data.putString("uid", runningHistoryKeyInfoItem.uid);
                data.putString("macid", runningHistoryKeyInfoItem.macid);
                runningDetail.putExtras(data);
                startActivity(runningDetail);
            }
        });
    }

    //初始化数据库
    protected void initDb() {
        // Opens "rungps.db" with schema version 14 and no cursor factory. The helper is kept for
        // init's reads.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
    }

    /**
     * Adapter over historyData. Item ids are simply positions, and the data is never reloaded
     * after init.
     */
    class historyAdapter extends BaseAdapter {
        public historyAdapter() {
        }

        @Override
        public int getCount() {
            return historyData.size();
        }

        @Override
        public Object getItem(int position) {
            return historyData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            // Rows are inflated only when no recycled view is offered. The ViewHolder is stored in
            // the view's tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_history_month, null);
                holder.ll_head = (LinearLayout) view.findViewById(R.id.ll_head);
                holder.tv_item_month = (TextView) view.findViewById(R.id.tv_item_month);
                holder.tv_item_distance = (TextView) view.findViewById(R.id.tv_item_distance);
                holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
                holder.tv_speed = (TextView) view.findViewById(R.id.tv_history_speed);
                holder.tv_speed.setText("00'00\"");
                holder.tv_cal = (TextView) view.findViewById(R.id.tv_history_cal);
                holder.tv_total_time = (TextView) view.findViewById(R.id.tv_total_time);
                holder.tv_speed_unit = (TextView) view.findViewById(R.id.tv_speed_unit);
                holder.ivType = (ImageView) view.findViewById(R.id.ivType);
                holder.tv_device = (ImageView) view.findViewById(R.id.tv_device);
                holder.tv_deviceGps = (ImageView) view.findViewById(R.id.tv_deviceGps);
                // These unit labels only seed a freshly inflated row. The per-row code below sets
                // distance text for every record, and sets the speed unit again whenever distance
                // is non-zero.
                switch (distanceUnit) {
                    case 0:
                        holder.tv_speed_unit.setText(getResources().getString(R.string.item_history_speed));
                        holder.tv_item_distance.setText("0.00 " + getResources().getString(R.string.item_history_distanceUnit));
                        break;
                    case 1:
                        holder.tv_speed_unit.setText(getResources().getString(R.string.item_history_speed_mail));
                        holder.tv_item_distance.setText("0.00 " + getResources().getString(R.string.distance_unit_mile));
                        break;
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            RunningHistoryKeyInfoItem historyKeyInfoItem = historyData.get(position);
            // A recycled row may still show another record's pace; a zero distance keeps this one.
            holder.tv_speed.setText("00'00\"");
            // Header rows show the month block and the whole month's summed distance in
            // tv_item_distance. Plain rows show only their own totaldistance there.
            if (historyKeyInfoItem.getbHasHead()) {
                holder.ll_head.setVisibility(View.VISIBLE);
                // Year is characters 0–3 of starttime. The month characters are parsed and reduced
                // by one before SysUtils.getMonthDes, so "04" becomes 3; its result is used as a
                // string resource id.
                String headDesc = String.format(getResources().getString(R.string.item_history_head), historyKeyInfoItem.starttime.substring(0, 4), getResources().getString(SysUtils.getMonthDes(Integer.valueOf(historyKeyInfoItem.starttime.substring(5, 7)) - 1)));
                holder.tv_item_month.setText(headDesc);
                // When app_Language is "0", days "01", "02" and "03" get st, nd and rd; any other
                // day uses the item_history_date string. Characters 10–15 of starttime follow the
                // day unchanged.
                if (getString(R.string.app_Language).equalsIgnoreCase("0")) {
                    if (historyKeyInfoItem.starttime.substring(8, 10).equalsIgnoreCase("01")) {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + "st" + historyKeyInfoItem.starttime.substring(10, 16));
                    } else if (historyKeyInfoItem.starttime.substring(8, 10).equalsIgnoreCase("02")) {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + "nd" + historyKeyInfoItem.starttime.substring(10, 16));
                    } else if (historyKeyInfoItem.starttime.substring(8, 10).equalsIgnoreCase("03")) {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + "rd" + historyKeyInfoItem.starttime.substring(10, 16));
                    } else {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + getString(R.string.item_history_date) + historyKeyInfoItem.starttime.substring(10, 16));
                    }
                } else {
                    holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + getString(R.string.item_history_date) + historyKeyInfoItem.starttime.substring(10, 16));
                }
                switch (distanceUnit) {
                    case 0:
                        holder.tv_item_distance.setText((distanceFmt.format((historyKeyInfoItem.getHeadDistance()) * 1.0 / 1000)) + " " + getString(R.string.item_history_distanceUnit));
                        // A zero distance would divide by zero, so the pace stays 00'00".
                        if (historyKeyInfoItem.totaldistance != 0) {
                            // totaltime*1000/totaldistance runs in integer arithmetic before it
                            // becomes a double, so the fraction is dropped. For example, 1500 and
                            // 5000 give 300, shown as 05'00".
                            double timePerKm = historyKeyInfoItem.totaltime * 1000 / historyKeyInfoItem.totaldistance;
                            if (timePerKm < 3600) {
                                holder.tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (timePerKm / 60), (int) (timePerKm % 60)));
                            } else {
                                holder.tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (timePerKm / 3600), (int) ((timePerKm % 3600) / 60), (int) (timePerKm % 60)));
                            }
                            holder.tv_speed_unit.setText(R.string.item_history_speed);
                        }
                        break;
                    case 1:
                        // Headed rows in miles scale the month's summed distance by KM2MILE before
                        // dividing by 1000 and formatting.
                        holder.tv_item_distance.setText((distanceFmt.format((historyKeyInfoItem.getHeadDistance()) * CommonAttributes.KM2MILE / 1000)) + " " + getString(R.string.distance_unit_mile));
                        if (historyKeyInfoItem.totaldistance != 0) {
                            // Multiplying totaldistance by KM2MILE makes the divisor a double, so
                            // unlike the kilometre branch this division keeps its fraction.
                            double timePerMail = historyKeyInfoItem.totaltime * 1000 / (historyKeyInfoItem.totaldistance * CommonAttributes.KM2MILE);
                            if (timePerMail < 3600) {
                                holder.tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (timePerMail / 60), (int) (timePerMail % 60)));
                            } else {
                                holder.tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (timePerMail / 3600), (int) ((timePerMail % 3600) / 60), (int) (timePerMail % 60)));
                            }
                            holder.tv_speed_unit.setText(R.string.item_history_speed_mail);
                        }
                        break;
                }
                // Calories are the record's own distance in thousands times weight times
                // RUNNINGCALORIEQUOTE, even on header rows. Dividing by 1.0 leaves the value
                // unchanged.
                holder.tv_cal.setText(caloriesFmt.format((historyKeyInfoItem.totaldistance / 1000.0) * weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0));
                holder.tv_total_time.setText(DateUtil.getTime(Long.valueOf(historyKeyInfoItem.totaltime)));
            } else {
                holder.ll_head.setVisibility(View.GONE);
                // Plain rows pick both the scale factor and the unit string from distanceUnit. Any
                // value other than 1 is treated as kilometres here.
                holder.tv_item_distance.setText((distanceFmt.format((historyKeyInfoItem.totaldistance) * (distanceUnit == 1 ? CommonAttributes.KM2MILE : 1.0) / 1000)) + " " + getString(distanceUnit == 1 ? R.string.distance_unit_mile : R.string.item_history_distanceUnit));
                if (getString(R.string.app_Language).equalsIgnoreCase("0")) {
                    if (historyKeyInfoItem.starttime.substring(8, 10).equalsIgnoreCase("01")) {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + "st" + historyKeyInfoItem.starttime.substring(10, 16));
                    } else if (historyKeyInfoItem.starttime.substring(8, 10).equalsIgnoreCase("02")) {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + "nd" + historyKeyInfoItem.starttime.substring(10, 16));
                    } else if (historyKeyInfoItem.starttime.substring(8, 10).equalsIgnoreCase("03")) {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + "rd" + historyKeyInfoItem.starttime.substring(10, 16));
                    } else {
                        holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + getString(R.string.item_history_date) + historyKeyInfoItem.starttime.substring(10, 16));
                    }
                } else {
                    holder.tv_date.setText(historyKeyInfoItem.starttime.substring(8, 10) + getString(R.string.item_history_date) + historyKeyInfoItem.starttime.substring(10, 16));
                }
                // The pace block runs only for non-zero distance. Otherwise the 00'00" reset above
                // stays, along with whatever speed unit the row already showed.
                if (historyKeyInfoItem.totaldistance != 0) {
                    switch (distanceUnit) {
                        case 0:
                            double timePerKm = historyKeyInfoItem.totaltime * 1000 / historyKeyInfoItem.totaldistance;
                            if (timePerKm < 3600) {
                                holder.tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (timePerKm / 60), (int) (timePerKm % 60)));
                            } else {
                                holder.tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (timePerKm / 3600), (int) ((timePerKm % 3600) / 60), (int) (timePerKm % 60)));
                            }
                            holder.tv_speed_unit.setText(R.string.item_history_speed);
                            break;
                        case 1:
                            double timePerMail = historyKeyInfoItem.totaltime * 1000 / (historyKeyInfoItem.totaldistance * CommonAttributes.KM2MILE);
                            if (timePerMail < 3600) {
                                holder.tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (timePerMail / 60), (int) (timePerMail % 60)));
                            } else {
                                holder.tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (timePerMail / 3600), (int) ((timePerMail % 3600) / 60), (int) (timePerMail % 60)));
                            }
                            holder.tv_speed_unit.setText(R.string.item_history_speed_mail);
                            break;
                    }
                }
                holder.tv_cal.setText(caloriesFmt.format((historyKeyInfoItem.totaldistance / 1000.0) * weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0));
                holder.tv_total_time.setText(DateUtil.getTime(Long.valueOf(historyKeyInfoItem.totaltime)));
            }
            // Several type codes share one icon: 1, 5 and 36 show running; 0, 4 and 35 walking; 2,
            // 6 and 37 cycling; 3, 12 and 38 climbing. Other listed codes each map to a single
            // icon.
            switch (historyKeyInfoItem.type) {
                case 1:
                case 5:
                case 36:
                    holder.ivType.setImageResource(R.drawable.icon_running);
                    break;
                case 0:
                case 4:
                case 35:
                    holder.ivType.setImageResource(R.drawable.icon_walking);
                    break;
                case 2:
                case 6:
                case 37:
                    holder.ivType.setImageResource(R.drawable.icon_bycicle);
                    break;
                case 3:
                case 12:
                case 38:
                    holder.ivType.setImageResource(R.drawable.icon_climbing);
                    break;
                case 7:
                    holder.ivType.setImageResource(R.drawable.icon_dancing_h);
                    break;
                case 8:
                    holder.ivType.setImageResource(R.drawable.icon_basketball_h);
                    break;
                case 9:
                    holder.ivType.setImageResource(R.drawable.icon_football_h);
                    break;
                case 10:
                    holder.ivType.setImageResource(R.drawable.icon_yoga_h);
                    break;
                case 14:
                    holder.ivType.setImageResource(R.drawable.icon_swim_h);
                    break;
                case 17:
                    holder.ivType.setImageResource(R.drawable.icon_ropeskipping_h);
                    break;
                case 20:
                    holder.ivType.setImageResource(R.drawable.icon_pingpong_h);
                    break;
                case 21:
                    holder.ivType.setImageResource(R.drawable.icon_badminton_h);
                    break;
                case 22:
                    holder.ivType.setImageResource(R.drawable.icon_treadmill_h);
                    break;
                case 23:
                    holder.ivType.setImageResource(R.drawable.icon_fitness_h);
                    break;
                case 24:
                    holder.ivType.setImageResource(R.drawable.icon_spinning_bike_h);
                    break;
                case 25:
                    holder.ivType.setImageResource(R.drawable.icon_tennis_h);
                    break;
                case 26:
                    holder.ivType.setImageResource(R.drawable.icon_volleyball_h);
                    break;
                case 27:
                    holder.ivType.setImageResource(R.drawable.icon_bowling_w);
                    break;
                case 28:
                    holder.ivType.setImageResource(R.drawable.icon_ski_h);
                    break;
                case 29:
                    holder.ivType.setImageResource(R.drawable.icon_skate_h);
                    break;
                case 30:
                    holder.ivType.setImageResource(R.drawable.icon_rock_climbing_h);
                    break;
                case 31:
                    holder.ivType.setImageResource(R.drawable.icon_flat_panel_support_h);
                    break;
                case 32:
                    holder.ivType.setImageResource(R.drawable.icon_aerobics_h);
                    break;
                case 33:
                    holder.ivType.setImageResource(R.drawable.icon_ryukyu_h);
                    break;
                case 34:
                    holder.ivType.setImageResource(R.drawable.icon_baseball_h);
                    break;

            }
            // Types 4, 5, 6 and 12 show both the device and GPS icons, types 0–3 hide both, and
            // every other type shows only the device icon.
            switch (historyKeyInfoItem.type) {
                case 4:
                case 5:
                case 6:
                case 12:
                    holder.tv_device.setVisibility(View.VISIBLE);
                    holder.tv_deviceGps.setVisibility(View.VISIBLE);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    holder.tv_device.setVisibility(View.GONE);
                    holder.tv_deviceGps.setVisibility(View.GONE);
                    break;
                default:
                    holder.tv_device.setVisibility(View.VISIBLE);
                    holder.tv_deviceGps.setVisibility(View.GONE);
                    break;
            }
            return view;
        }
    }

    /**
     * Caches the row's child views so recycled rows can be refilled without searching the layout
     * again. tv_device and tv_deviceGps are ImageViews despite their names.
     */
    private class ViewHolder {
        LinearLayout ll_head;
        TextView tv_item_month;
        TextView tv_item_distance;
        TextView tv_date;
        TextView tv_speed;
        TextView tv_cal;
        TextView tv_total_time;
        TextView tv_speed_unit;
        ImageView ivType;
        ImageView tv_device;
        ImageView tv_deviceGps;
    }
}
