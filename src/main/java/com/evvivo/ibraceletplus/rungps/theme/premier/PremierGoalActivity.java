/*
 * Shows the user's daily goals for steps, running, calories, distance and sleep, lets each be
 * changed through a wheel picker dialog, and shows the current Bluetooth LE connection state.
 * Goals are stored as string key/value pairs through IBraceletplusSQLiteHelper. Each picker builds
 * its items as an arithmetic sequence, maps the stored value to a wheel index, and maps the chosen
 * index back to a value that is saved and displayed. Distance is always stored in meters and shown
 * in whole units chosen by the stored "DistanceUnit". The connection label starts from the stored
 * "cur_ble_state" and is then refreshed by broadcasts, which are registered in init and
 * unregistered in onDestroy.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.wangjie.wheelview.WheelView;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Builds on BleFragmentActivity, whose inherited iBraceletplusHelper is used for every goal read
 * and write, and whose bStopService flag is set in onCreate.
 */
public class PremierGoalActivity extends BleFragmentActivity {
    private final static String TAG = "PremierGoalSettingFragment";

    private PremierMainActivity mainActivity;
    private TextView tvConnectState, tvStep, tvRunning, tvCalorie , tvDistance, tvSleep;
    /**
     * Handles the BLE state broadcast registered in init. The int "state" extra is passed to
     * onNotifyBleState, and a missing extra gives 0, which shows the disconnected label.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("rungpsBLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            }
        }
    };
    /**
     * Number part of the distance label, in km or miles. initDistance resets it to "0" before
     * computing it again, and updateDistance replaces it with the picked value.
     */
    private String distanceString = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_goal_setting_premier);
        // Clears the inherited bStopService flag before any other setup.
        bStopService = false;

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mainActivity = new PremierMainActivity();
        if (null == mainActivity)
            return;
        final LinearLayout llReset = (LinearLayout) findViewById(R.id.llReset);
        // Reset writes all five defaults to storage first and then updates the labels. Distance is
        // redrawn through initDistance rather than set directly because it is stored in meters and
        // shown in the chosen unit, so 10000 shows as "10". Unlike the step picker, reset sends no
        // "setpersonalinfo" command to the BLE service.
        llReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Defaults are 10000 steps, 10000 for running, 500 calories, 10000 meters of
                // distance and 12 hours of sleep, the same fallbacks used when these keys are read
                // below.
                final int nGoalStep = 10000, nGoalRun = 10000,nGoalCalorie=500, nGoalDistance = 10000, nGoalSleep = 12;
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_step", String.valueOf(nGoalStep));
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_run", String.valueOf(nGoalRun));
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(nGoalCalorie));
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_distance", String.valueOf(nGoalDistance));
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(nGoalSleep));
                tvStep.setText(String.valueOf(nGoalStep));
                tvRunning.setText(String.valueOf(nGoalRun));
                tvCalorie.setText(String.valueOf(nGoalCalorie)+" "+getResources().getString(R.string.calorie));
                initDistance();
                tvSleep.setText(String.valueOf(nGoalSleep)+getResources().getString(R.string.sleep_hour));
            }
        });
        final LinearLayout llStep= (LinearLayout) findViewById(R.id.llStep);
        final LinearLayout llRunning= (LinearLayout) findViewById(R.id.llRunning);

        // These views are looked up here in onCreate, so they are set before any click can reach
        // the listeners that write to them.
        tvStep = (TextView)findViewById(R.id.tvStep);
        tvRunning = (TextView)findViewById(R.id.tvRunning);

        // The step goal is stored and shown as a plain number with no unit, with "10000" passed as
        // the default argument.
        String goalStep = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_step",
                String.valueOf(10000));
        tvStep.setText(goalStep);
        String goalRun = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_run",
                String.valueOf(10000));
        tvRunning.setText(goalRun);
        llStep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Gives 99 items from 2000 to 100000 in steps of 1000, where item i is 2000 +
                // 1000*i.
                final String goalItems[] = new String[99];
                for (int i = 0; i < 99; i++)
                    goalItems[i] = String.valueOf(2000 + i * 1000);
                // The stored string must parse as an int, or Integer.valueOf throws
                // NumberFormatException and the click fails.
                int userSetting = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_step", String.valueOf(10000)));

                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View wheelView = inflater.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(goalItems));
                // Inverts the item formula: a stored 10000 gives (10000 - 2000) / 1000 = 8, the
                // item "10000". Integer division moves a value that falls between steps to the
                // lower item.
                wv.setSeletion((userSetting - 2000) / 1000);
                // The listener does nothing, so the value is read only when OK is pressed.
                // Scrolling and then cancelling changes nothing.
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                {
                    @Override
                    public void onSelected(int selectedIndex, String item) {

                    }
                });

                new AlertDialog.Builder(PremierGoalActivity.this).setView(wheelView).setTitle(getResources().getString(R.string.goal_step_title))
                        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Maps the index back to a value, so index 8 gives 8 * 1000 + 2000
                                // = 10000.
                                final int data = wv.getSeletedIndex() * 1000 + 2000;

                                tvStep.setText(String.valueOf(data));
                                // The step goal is saved before the BLE service is started with
                                // cmd "setpersonalinfo". Of the pickers here, only this one sends
                                // that command.
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_step", String.valueOf(data));
                                // ask the BLE service to push the new personal info to the device
                                Intent intent = new Intent(PremierGoalActivity.this,BluetoothLeService.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("cmd", "setpersonalinfo");
                                intent.putExtras(bundle);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startService(intent);
                            }
                        }).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
            }
        });
        llRunning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Gives 69 items from 2000 to 70000 in steps of 1000. The mapping matches the step
                // picker, but nothing is sent to the BLE service after saving.
                final String goalItems[] = new String[69];
                for (int i = 0; i < 69; i++)
                    goalItems[i] = String.valueOf(2000 + i * 1000);
                int userSetting = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_run", String.valueOf(10000)));

                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View wheelView = inflater.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(goalItems));
                // With the default 10000 the wheel opens at index 8.
                wv.setSeletion((userSetting - 2000) / 1000);
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                {
                    @Override
                    public void onSelected(int selectedIndex, String item) {

                    }
                });

                new AlertDialog.Builder(PremierGoalActivity.this).setView(wheelView).setTitle(getResources().getString(R.string.goal_run_title))
                        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Index 8 gives 10000 again, which is stored under "goal_run".
                                final int data = wv.getSeletedIndex() * 1000 + 2000;

                                tvRunning.setText(String.valueOf(data));
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_run", String.valueOf(data));
                            }
                        }).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
            }
        });
        initDistance();
        final LinearLayout llCalorie= (LinearLayout) findViewById(R.id.llCalorie);

        tvCalorie = (TextView)findViewById(R.id.tvCalorie);

        // Calories are stored as a bare number, and the calorie unit string is appended only when
        // displayed.
        String goalCalorie = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(500));
        tvCalorie.setText(goalCalorie+" "+getResources().getString(R.string.calorie));
        llCalorie.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int userSetting = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(500)));

                // Gives 96 items from 50 to 1000 in steps of 10.
                final String goalItems[] = new String[96];
                for (int i = 0; i < 96; i++)
                    goalItems[i] = String.valueOf(50 + i * 10);

                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View wheelView = inflater.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(goalItems));
                // Removes the offset before dividing by the step: 500 becomes 450, then 45, the
                // index of item "500".
                userSetting = userSetting-50;
                wv.setSeletion(userSetting/10);
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {

                    }
                });

                new AlertDialog.Builder(PremierGoalActivity.this).setView(wheelView).setTitle(R.string.goal_calorie_title)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reverses the mapping, so index 45 gives 45 * 10 + 50 = 500.
                                final int data = wv.getSeletedIndex() * 10 + 50;

                                tvCalorie.setText(String.valueOf(data)+" "+getResources().getString(R.string.calorie));
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(data));
                            }
                        }).setNegativeButton(R.string.action_cancel, null).show();
            }
        });
        final LinearLayout llSleep= (LinearLayout) findViewById(R.id.llSleep);

        tvSleep = (TextView)findViewById(R.id.tvSleep);

        String goalSleep = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(12));
        // The sleep hour string is appended with no space, unlike the calorie label.
        tvSleep.setText(goalSleep+getResources().getString(R.string.sleep_hour));
        llSleep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Gives 24 items, one for each hour from 1 to 24.
                final String goalItems[] = new String[24];
                for (int i = 0; i < 24; i++)
                    goalItems[i] = String.valueOf(1 + i);
                int userSetting = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(12)));

                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View wheelView = inflater.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(goalItems));
                // Index is hours minus one, so the default 12 opens at index 11.
                wv.setSeletion(userSetting-1);
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                {
                    @Override
                    public void onSelected(int selectedIndex, String item) {

                    }
                });

                new AlertDialog.Builder(PremierGoalActivity.this).setView(wheelView).setTitle(R.string.goal_sleep_title)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Index 11 gives 12 hours again.
                                final int data = wv.getSeletedIndex() + 1;

                                tvSleep.setText(String.valueOf(data)+getResources().getString(R.string.sleep_hour));
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(data));
                            }
                        }).setNegativeButton(R.string.action_cancel, null).show();
            }
        });
        // Connection state is set up last, after every goal row is wired.
        init();
    }

    /**
     * Finds the status view before showing the stored state and before registering the receiver,
     * so neither the first call nor a later broadcast writes to a null view. The stored
     * "cur_ble_state" must parse as an int.
     */
    private void init() {
        tvConnectState = (TextView) findViewById(R.id.tvConnectState);
        new PremierMainActivity();
        String state = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
        onNotifyBleState(Integer.valueOf(state));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("rungpsBLESTATECHANGED_BROADCAST");
        // Paired with unregisterReceiver in onDestroy; each activity instance registers once,
        // here.
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Maps state codes 0 to 5 to their labels. Any other code keeps the disconnected label set
     * before the switch. It is called from init and from the receiver, and a receiver registered
     * without a handler runs on the main thread, so the view update stays on the UI thread.
     */
    public void onNotifyBleState(int state) {
        new PremierMainActivity();
        Resources resources = getResources();
        String stateText = resources.getString(R.string.state_disconnected);
        switch (state) {
            case 0:
                stateText = resources.getString(R.string.state_disconnected);
                break;
            case 1:
                stateText = resources.getString(R.string.state_connecting);
                break;
            case 2:
                stateText = resources.getString(R.string.state_connected);
                break;
            case 3:
                stateText = resources.getString(R.string.state_connected_completed);
                break;
            case 4:
                stateText = resources.getString(R.string.state_connected_failed);
                break;
            case 5:
                stateText = resources.getString(R.string.state_send_data_failed);
                break;
            default:
                break;
        }
        tvConnectState.setText(stateText);
    }
    /**
     * Redraws the distance label from the stored meters and attaches a fresh click listener to the
     * distance row. It is called from onCreate and from reset, and each call replaces the earlier
     * listener.
     */
    private void initDistance(){
        tvDistance = (TextView)findViewById(R.id.tvDistance);

        final String goalDistance = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_distance",
                String.valueOf(10000));
        String goalDistanceText = "0";
        distanceString = "0";
        // Only units 0 (km label) and 1 (mile label) are handled. Any other value leaves the label
        // text unchanged and distanceString at "0".
        int nUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        switch (nUnit){
            case 0:
                goalDistanceText = getResources().getString(R.string.distance_unit_km);
                // Divides meters by 1000, rounds to two places half-up, then intValue drops the
                // fraction: 10000 gives 10.00 and shows 10, while 12500 gives 12.50 and shows 12.
                distanceString = String.valueOf((new BigDecimal(Float.valueOf(goalDistance)/1000) .setScale(2, BigDecimal.ROUND_HALF_UP).intValue()));
                goalDistanceText = String.format("%1$s %2$s", distanceString, goalDistanceText);
                tvDistance.setText(goalDistanceText);
                break;
            case 1:
                goalDistanceText = getResources().getString(R.string.distance_unit_mile);
                // Uses the same arithmetic as the km case, with only the unit label changed, so a
                // stored 10000 shows as 10 with the mile label.
                distanceString = String.valueOf((new BigDecimal(Float.valueOf(goalDistance)/1000) .setScale(2, BigDecimal.ROUND_HALF_UP).intValue()));
                goalDistanceText = String.format("%1$s %2$s", distanceString, goalDistanceText);
                tvDistance.setText(goalDistanceText);
                break;
        }
        findViewById(R.id.llDistance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turns stored meters into whole units with integer division, so 10000 becomes 10
                // and the wheel below opens at index 9.
                int Distance = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_distance",
                        String.valueOf(10000)))/1000;
                final String goalItems[];
                LayoutInflater inflater = (LayoutInflater)v. getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View wheelView = inflater.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                // The unit is read again at click time, so a change to "DistanceUnit" made after
                // initDistance ran is still used.
                int nUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
                switch (nUnit){
                    case 0:
                        // Gives 45 items from 1 to 45 for the km unit.
                        goalItems = new String[45];
                        for (int i=0; i<45; i++)
                            goalItems[i] = String.valueOf(1+i*1);
                        wv.setItems(Arrays.asList(goalItems));
                        wv.setSeletion(Distance-1);
                        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                        {
                            @Override
                            public void onSelected(int selectedIndex, String item) {

                            }
                        });

                        new AlertDialog.Builder(PremierGoalActivity.this).setView(wheelView).setTitle(R.string.goal_distance_title)
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Index 9 gives 10. It is passed as a string to
                                        // updateDistance, which stores it in meters and returns
                                        // the label text.
                                        final int data = (wv.getSeletedIndex())*1+1;
                                        tvDistance.setText(updateDistance("" +data));

                                    }

                                }).setNegativeButton(R.string.action_cancel, null).show();
                        break;
                    case 1:
                        // Gives 30 items from 1 to 30 for the mile unit. Index and value map the
                        // same way as in the km case.
                        goalItems = new String[30];
                        for (int i=0; i<30; i++)
                            goalItems[i] = String.valueOf(1+i*1);
                        wv.setItems(Arrays.asList(goalItems));
                        wv.setSeletion(Distance-1);
                        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                        {
                            @Override
                            public void onSelected(int selectedIndex, String item) {

                            }
                        });

                        new AlertDialog.Builder(PremierGoalActivity.this).setView(wheelView).setTitle(R.string.goal_distance_title)
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        final int data = (wv.getSeletedIndex())*1+1;
                                        tvDistance.setText(updateDistance(""+data));

                                    }

                                }).setNegativeButton(R.string.action_cancel, null).show();
                        break;
                }
            }
        });
    }

    // Stores the chosen distance (in whole units) as meters and returns the display text.
    private String updateDistance(String distance){
        // Works on the value picked in initDistance's dialog, which is always a whole number
        // string from 1 to 45.
        String goalDistanceText = "";
        String s = "0";
        // Reads the unit again so the label written here matches the one initDistance would draw.
        int nUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        switch (nUnit){
            case 0:
                goalDistanceText = getResources().getString(R.string.distance_unit_km);
                distanceString = distance;
                try
                {
                    // From the shown callers the string never contains a dot, so the integer
                    // branch runs. A value such as "2.5" would become 2500 through the int cast.
                    if(distanceString.indexOf(".")>0)
                    {
                        s = String.valueOf((int) (Float.valueOf(distanceString) * 1000.0f));
                    }
                    else
                    {
                        // "7" becomes 7000 meters. If parsing throws, the exception is swallowed
                        // and s keeps "0", so "0" is stored.
                        s = String.valueOf(Integer.valueOf(distanceString) * 1000);
                    }
                }
                catch (Exception e){}
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_distance", s);
                break;
            case 1:
                goalDistanceText = getResources().getString(R.string.distance_unit_mile);
                s = "0";
                distanceString = distance;
                try
                {
                    float fD = 0.0f;
                    // Takes the same parsing split as the km case, but the value is kept as a
                    // float before scaling.
                    if (distanceString.indexOf(".") > 0)
                    {
                        fD = Float.valueOf(distanceString);
                    }
                    else
                    {
                        fD = Integer.valueOf(distanceString);
                    }
                    // For "7" this gives fD = 7, which BigDecimal rounds to 7.00, giving 7000.0
                    // and the stored "7000". Scaling by 1000 matches the km case, so initDistance
                    // reads back 7.
                    s = String.valueOf((int) (new BigDecimal(fD) .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()*1000.0)) ;
                }
                catch (Exception e){}
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_distance", s);
                break;
            // For any other unit nothing is stored, and the returned text is "0" followed by a
            // space and the empty unit label.
            default:
                distanceString = "0";
                break;
        }
        // Builds the label as number, space, unit, for example "7" followed by the km unit string.
        String mDistanceStr =String.format("%1$s %2$s", distanceString, goalDistanceText);
        return mDistanceStr;
    }
    @Override
    protected void onDestroy() {
        // Unregisters the receiver that init registered, before the superclass teardown runs.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
