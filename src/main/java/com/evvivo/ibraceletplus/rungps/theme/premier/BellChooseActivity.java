/*
 * Lets the user pick an alert sound from a list whose first row is the system default notification
 * sound and whose later rows are the device's notification tones. Tapping a row highlights it,
 * plays it and saves the choice. The choice goes to the "ring" preferences file as the list
 * position and to the app database as a "bell_position" record. The confirm button saves the
 * checked position again and shows a toast, and the back area closes the screen.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.BellAdapter;

public class BellChooseActivity extends Activity {
    ListView listView;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    private BellAdapter mAdapter;
    Button sureBtn;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activity_main_bell );
        // The saved position under key "ring" defaults to 0, so with nothing saved the
        // default-sound row starts selected.
        sp = getSharedPreferences( "ring", Context.MODE_WORLD_READABLE );
        spe = sp.edit();
        listView = (ListView) findViewById( R.id.ring_lv );
        // The adapter receives the stored position so it can mark that row as selected when the
        // list first draws.
        mAdapter = new BellAdapter( this, sp.getInt( "ring", 0 ) );
        Log.i( "test", "" + sp.getInt( "ring", 0 ) );
        listView.setAdapter( mAdapter );
        listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        listView.setOnItemClickListener( mOnItemClickListener );

        LinearLayout llBack = (LinearLayout) findViewById( R.id.llBack );
        sureBtn = (Button) findViewById( R.id.sure_btn );
        llBack.setOnClickListener( mOnClickListener );
        sureBtn.setOnClickListener( mOnClickListener );

        // Opens the app database "rungps.db" at schema version 14, which the click handler uses to
        // record the chosen tone.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper( this, "rungps.db", null, 14 );
    }

    /* item click */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            final BellAdapter.ViewHolder holder = new BellAdapter.ViewHolder( parent );
            holder.iv.setClickable( false );
            // Clearing the map before adding the tapped row keeps at most one row marked, and
            // notifyDataSetChanged redraws the rows.
            mAdapter.map.clear();
            mAdapter.map.put( position, true );
            mAdapter.notifyDataSetChanged();

            if (position != 0) {
                try {
                    RingtoneManager ringtonemanager = new RingtoneManager( BellChooseActivity.this );
                    ringtonemanager.setType( RingtoneManager.TYPE_NOTIFICATION );
                    // The cursor is loaded before the index lookup, because getRingtone(int)
                    // resolves its index against that cursor.
                    ringtonemanager.getCursor();
                    // List rows are offset by one from the system tones because row 0 is the
                    // default sound; tapping row 3 plays system tone index 2.
                    Ringtone mRingtone = ringtonemanager.getRingtone( position - 1 );
                    mRingtone.play();
                    // These saves sit inside the try, so if the lookup or play throws, the
                    // selection is neither stored nor recorded.
                    spe.putInt( "ring", listView.getCheckedItemPosition() ).commit();
                    IBraceletplusSQLiteHelper.addRunningData( iBraceletplusHelper, "bell_position", position + "" );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (position == 0) {
                // first entry plays the system default notification sound
                Uri RingtoneUri = RingtoneManager.getActualDefaultRingtoneUri( BellChooseActivity.this,
                        RingtoneManager.TYPE_NOTIFICATION );

                Ringtone mRingtone = RingtoneManager.getRingtone( BellChooseActivity.this, RingtoneUri );
                mRingtone.play();

                spe.putInt( "ring", listView.getCheckedItemPosition() ).commit();
                IBraceletplusSQLiteHelper.addRunningData( iBraceletplusHelper, "bell_position", position + "" );
            }
        }
    };

    /* btn click */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llBack:
                    finish();
                    break;
                case R.id.sure_btn:
                    // Stores whatever row the ListView reports as checked, which is the same value
                    // the item click already saved.
                    spe.putInt( "ring", listView.getCheckedItemPosition() ).commit();
                    Toast.makeText( BellChooseActivity.this, "提示音保存成功", Toast.LENGTH_SHORT ).show();
                default:
                    break;
            }
        }
    };

}
