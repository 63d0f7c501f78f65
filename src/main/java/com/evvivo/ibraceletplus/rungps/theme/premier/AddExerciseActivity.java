/*
 * Lets the user pick up to four of 22 exercise types in a grid, sends the picks to the band over
 * BLE, and saves them only once a confirming broadcast arrives. onCreate reads each exercise's
 * stored flag through the SQLite helper, falling back to keys_default, and builds the ExerciseItem
 * list that backs the GridView. Taps change checked, the icon and select_number, and flip
 * isChange. Submit packs the checked items' codes into a packet. When the
 * "rungps_ACTION_NOTIFY_ADD_EXERCISE" broadcast arrives, only items with isChange set are written
 * back. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

import java.util.ArrayList;

public class AddExerciseActivity extends BleFragmentActivity {
    /**
     * The same list instance is handed to MyAdapter, so changes made to items here appear after
     * notifyDataSetChanged.
     */
    protected ArrayList<ExerciseItem> exerciseItems;
    /**
     * Static, and replaced with a new helper on every onCreate.
     */
    private static IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * names, keys, keys_default, cmd, images and images_press are parallel arrays indexed by grid
     * position. Each holds 22 entries in the same exercise order. onCreate loops over
     * names.length, so a shorter array would throw there.
     */
    int names[] = {R.string.record_bycicle, R.string.running_type_climbing, R.string.exercise_football, R.string.exercise_basketball, R.string.exercise_volleyball, R.string.exercise_fitness, R.string.exercise_badminton, R.string.exercise_tennis, R.string.exercise_pingpong, R.string.exercise_bowling, R.string.exercise_baseball, R.string.exercise_shuttlecock, R.string.exercise_treadmill, R.string.exercise_aerobics,
            R.string.exercise_yoga, R.string.exercise_spinning, R.string.exercise_ski, R.string.exercise_skate, R.string.exercise_flatSupport, R.string.exercise_ropeSkipping, R.string.exercise_rockClimbing, R.string.exercise_dancing};
    /**
     * Database keys under which each item's checked flag is stored as the string "true" or
     * "false".
     */
    String keys[] = {"add_exercise_riging", "add_exercise_mountaineer", "add_exercise_football", "add_exercise_basketball", "add_exercise_volleyball", "add_exercise_fitness", "add_exercise_badminton", "add_exercise_tennis", "add_exercise_pingpong", "add_exercise_bowling", "add_exercise_baseball", "add_exercise_shuttlecock", "add_exercise_treadmill", "add_exercise_aerobics",
            "add_exercise_yoga", "add_exercise_spinning", "add_exercise_ski", "add_exercise_skate", "add_exercise_flatSupport", "add_exercise_ropeSkipping", "add_exercise_rockClimbing", "add_exercise_dancing"};
    /**
     * Used when a key has no stored value. The first four start checked, which already equals the
     * limit of four.
     */
    String keys_default[] = {"true", "true", "true", "true", "false", "false", "false", "false", "false", "false", "false", "false", "false", "false",
            "false", "false", "false", "false", "false", "false", "false", "false"};

    /**
     * Per-exercise code byte that sendCmdToDevice writes for each checked item, in the same order
     * as names.
     */
    byte cmd[] = {67, 66, 70, 73, 78, 71, 68, 75, 79, 80, 87, 86, 69, 85, 72, 74, 81, 82, 84, 77, 83, 76};
    /**
     * Icon for an unchecked item. images_press holds the icon for a checked one.
     */
    int images[] = {R.drawable.exercise_riging, R.drawable.exercise_mountaineer, R.drawable.exercise_football, R.drawable.exercise_basketball, R.drawable.exercise_volleyball, R.drawable.exercise_fitness, R.drawable.exercise_badminton, R.drawable.exercise_tennis, R.drawable.exercise_pingpong, R.drawable.exercise_bowling, R.drawable.exercise_baseball, R.drawable.exercise_shuttlecock, R.drawable.exercise_treadmill, R.drawable.exercise_aerobics, R.drawable.exercise_yoga, R.drawable.exercise_spinning, R.drawable.exercise_ski, R.drawable.exercise_skat, R.drawable.exercise_flatsupport, R.drawable.exercise_ropeskipping, R.drawable.exercise_rockclimbing,
            R.drawable.exercise_dancing};
    int images_press[] = {R.drawable.exercise_riging_press, R.drawable.exercise_mountaineer_press, R.drawable.exercise_football_press, R.drawable.exercise_basketball_press, R.drawable.exercise_volleyball_press, R.drawable.exercise_fitness_press, R.drawable.exercise_badminton_press, R.drawable.exercise_tennis_press, R.drawable.exercise_pingpong_press, R.drawable.exercise_bowling_press, R.drawable.exercise_baseball_press, R.drawable.exercise_shuttlecock_press,
            R.drawable.exercise_treadmill_press, R.drawable.exercise_aerobics_press, R.drawable.exercise_yoga_press, R.drawable.exercise_spinning_press, R.drawable.exercise_ski_press, R.drawable.exercise_skat_press, R.drawable.exercise_flatsupport_press, R.drawable.exercise_ropeskipping_press, R.drawable.exercise_rockclimbing_press,
            R.drawable.exercise_dancing_press};

    /**
     * Number of checked items, kept in step with the checked flags. The click handler refuses to
     * check a fifth item.
     */
    private int select_number = 0;
    private GridView gv;
    private MyAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_exercise);
        bStopService = false;
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the same database name and version as the notification screen.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
        exerciseItems = new ArrayList<AddExerciseActivity.ExerciseItem>();
        for (int i = 0; i < names.length; i++) {
            String keyNoDef = keys[i];
            String keyDef = keys_default[i];
            // Boolean.parseBoolean gives true only for "true" in any case. Any other value, null
            // included, reads as unchecked.
            boolean checked = Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, keyNoDef, String.valueOf(keyDef)));
            int imageSrc = 0;
            if (checked) {
                imageSrc = images_press[i];
                // Counting the stored selections here seeds the limit check used by the click
                // handler.
                select_number++;
            } else {
                imageSrc = images[i];
            }
            int nameSrc = names[i];
            // isChange starts false because every item begins equal to its stored state.
            ExerciseItem exerciseItem = new ExerciseItem(imageSrc, nameSrc, checked, keys[i], false);
            exerciseItems.add(exerciseItem);
        }
        gv = (GridView) findViewById(R.id.gv);
        adapter = new MyAdapter(this, exerciseItems);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The icon is set on the tapped view right away. notifyDataSetChanged below then
                // rebuilds every row from item.image anyway.
                TextView tv = (TextView) view.findViewById(R.id.tv);
                // Each accepted tap flips isChange, so tapping the same item twice cancels out and
                // that item is not rewritten when the save runs.
                ExerciseItem exerciseItem = exerciseItems.get(position);
                if (exerciseItem.checked) {
                    exerciseItem.checked = false;
                    select_number--;
                    // Unchecking is never blocked and frees a slot for another pick.
                    exerciseItem.image = AddExerciseActivity.this.images[position];
                    tv.setCompoundDrawablesWithIntrinsicBounds(0,
                            exerciseItem.image, 0, 0);
                    // This stores back the same object that was already changed above.
                    exerciseItems.set(position, exerciseItem);
                } else {
                    // The limit only applies to checking. With four selected, tapping an unchecked
                    // item shows the toast and returns before isChange flips, so nothing is
                    // marked.
                    if (select_number == 4) {
                        Toast.makeText(AddExerciseActivity.this, getResources().getString(R.string.exercise_max_4), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    exerciseItem.checked = true;
                    select_number++;
                    exerciseItem.image = images_press[position];
                    tv.setCompoundDrawablesWithIntrinsicBounds(0,
                            exerciseItem.image, 0, 0);
                    exerciseItems.set(position, exerciseItem);
                }
                //修改数据库标志 如果修改过 点击提交按钮时就会提交设备 并修改数据库
                exerciseItem.isChange = !exerciseItem.isChange;
                AddExerciseActivity.this.adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.llsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending does not save anything. Saving waits for the broadcast handled by
                // receiver.
                sendCmdToDevice();
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("rungps_ACTION_NOTIFY_ADD_EXERCISE");
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Builds a 20-byte packet: bytes 0 and 1 are the header and type, bytes 2 to 10 are fixed
     * values, bytes 15 to 18 hold the codes of checked exercises in grid order with unused bytes
     * left 0, and byte 19 is the checksum.
     */
    private void sendCmdToDevice() {
        byte[] btAryBuffer = new byte[20];
        // Java arrays start zeroed, so bytes 11 to 14 and any unused code slots are 0 either way.
        for (int i = 2; i < btAryBuffer.length - 1; i++) {
            btAryBuffer[i] = 0x0;
        }
        btAryBuffer[0] = (byte) 0xE2; // HEAD
        btAryBuffer[1] = (byte) 0x11; // TYPE 0x11

        btAryBuffer[2] = 1; // CMD
        btAryBuffer[3] = 2; // PARAM
        btAryBuffer[4] = 3; // PARAM
        btAryBuffer[5] = 4; // PARAM
        btAryBuffer[6] = 5; // PARAM
        btAryBuffer[7] = 6; // PARAM
        btAryBuffer[8] = 7; // PARAM
        btAryBuffer[9] = 8; // PARAM
        btAryBuffer[10] = 9; // PARAM

        // Codes start at index 15. With at most 4 selections the last code lands at 18. Index 19
        // is never reached, so the checksum slot is never overwritten.
        int num = 15;
        //选中的运动类型放在btAryBuffer的末尾
        for (int i = 0; i < exerciseItems.size(); i++) {
            ExerciseItem exerciseItem = exerciseItems.get(i);
            if (exerciseItem.checked) {
                btAryBuffer[num++] = cmd[i];
            }
        }
        byte xor = 0;
        // The checksum is the XOR of bytes 2 through 18, leaving out the header and type. The
        // fixed bytes 1 to 9 XOR to 1. With no items checked the checksum is 1, and with one
        // checked code of 67 it is 1 ^ 67 = 66.
        for (int i = 2; i < btAryBuffer.length - 1; i++) {
            xor = (byte) (xor ^ btAryBuffer[i]);
        }
        btAryBuffer[btAryBuffer.length - 1] = xor; // CKS
        sendBleReq(btAryBuffer);

    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Values are saved as strings that onCreate reads back with parseBoolean.
            if (intent.getAction().equals("rungps_ACTION_NOTIFY_ADD_EXERCISE")) {
                Toast.makeText(AddExerciseActivity.this, getResources().getString(R.string.add_exercise_sucesss), Toast.LENGTH_LONG).show();
                for (int i = 0; i < exerciseItems.size(); i++) {
                    ExerciseItem exerciseItem = exerciseItems.get(i);
                    // Only toggled items are stored. isChange is cleared once stored, so later
                    // toggles are measured against the stored state.
                    if (exerciseItem.isChange) {
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, exerciseItem.key, String.valueOf(exerciseItem.checked));
                        exerciseItem.isChange = false;
                    }
                }
            }
        }
    };

    class MyAdapter extends BaseAdapter {

        Context context;
        ArrayList<ExerciseItem> exerciseItems;

        public MyAdapter(Context context,
                         ArrayList<ExerciseItem> exerciseItems) {
            super();
            this.context = context;
            this.exerciseItems = exerciseItems;
        }

        @Override
        public int getCount() {
            return exerciseItems.size();
        }

        @Override
        public Object getItem(int position) {
            return exerciseItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, so each row
            // shows only its own item's icon and name.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.exercise_item, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            ExerciseItem item = exerciseItems.get(position);
            tv.setCompoundDrawablesWithIntrinsicBounds(0,
                    item.image, 0, 0);
            // name holds a string resource id, resolved here for display.
            tv.setText(getResources().getString(item.name));
            return view;
        }

    }

    /**
     * One grid entry. image is the drawable id currently shown, name is a string resource id, and
     * key is its database key. isChange is true when the item differs from what was last stored.
     */
    private class ExerciseItem {
        public int image;
        public int name;
        public boolean checked;
        public String key;
        public boolean isChange;

        protected ExerciseItem(int image, int name, boolean checked, String key, boolean isChange) {
            super();
            this.image = image;
            this.name = name;
            this.checked = checked;
            this.key = key;
            this.isChange = isChange;

        }
    }


    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered, before the activity is torn down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
