/*
 * Builds and shows the slide-out menu as a list: on creation it takes the shared database helper
 * from BleFragmentActivity, reads the stored passport and username, and fills mListData with a
 * header bar row followed by six fixed menu rows. The inner adapter turns each SlideMenuItem into
 * a row, choosing a layout by the item's type, and the header row also loads a profile picture
 * from external storage and opens a CameraFragment when its camera icon is tapped. A tap on any
 * row is passed to the host activity's Callbacks as the row position in string form. The host must
 * be a PremierMainActivity that implements Callbacks: onAttach throws otherwise, and several
 * methods cast getActivity() to that class. The checked position is saved into and restored from
 * the instance-state Bundle.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.CameraFragment;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.LoginActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.widget.SlideMenuItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PremierSlideListFragment extends ListFragment {
	/**
	 * Menu entry IDs, spaced by 100 and stored in each SlideMenuItem; clicks are reported by list
	 * position, not by these values.
	 */
	public final static int PRIMIER_SLIDE_MENU_MAIN = 0;
	public final static int PRIMIER_SLIDE_MENU_SPORT = 100;
	public final static int PRIMIER_SLIDE_MENU_RECORD = 200;
	public final static int PRIMIER_SLIDE_MENU_HEALTH = 300;
	public final static int PRIMIER_SLIDE_MENU_SPORT_DATE = 400;
	public final static int PRIMIER_SLIDE_MENU_MESSAGE = 500;
	public final static int PRIMIER_SLIDE_MENU_ACHIEVEMENT = 600;
	public final static int PRIMIER_SLIDE_MENU_PLUS = 700;
	public final static int PRIMIER_SLIDE_MENU_BAND = 800;
	public final static int PRIMIER_SLIDE_MENU_SETTING = 900;
	public final static int PRIMIER_SLIDE_MENU_CONTACTUS = 950;
	public final static int PRIMIER_SLIDE_MENU_ABOUT = 1000;
	public final static int PRIMIER_SLIDE_MENU_CAMERA = 1100;

	/**
	 * Row types; getView picks the row layout from the item's type, and a type outside these four
	 * gets no layout of its own.
	 */
	public final static int SLIDE_MENU_BAR = 0; 
	public final static int SLIDE_MENU_GROUP = 1;
	public final static int SLIDE_MENU_ITEM = 2;
	public final static int SLIDE_MENU_ITEM_SMALL = 3;
	/**
	 * Rows in display order; the adapter reads this list directly, so its size is the row count.
	 */
	public ArrayList<SlideMenuItem> mListData;
	/**
	 * Created with the fragment, so getmAdapter() is never null before setListAdapter runs in
	 * onCreate.
	 */
	private SlideMenuFragmentAdapter mAdapter = new SlideMenuFragmentAdapter();
	/**
	 * Set in onCreateView and used by getView to inflate rows, so rows can only be built once the
	 * view exists.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * Static, so every instance shares one helper, copied from BleFragmentActivity rather than
	 * opened here.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initListData, which reads the passport and username through this helper.
		initDb();
		mListData = null;
		mListData = new ArrayList<SlideMenuItem>();
		// Fills the list before the adapter is attached, so the first layout pass already has all
		// seven rows.
		initListData();
		setListAdapter(getmAdapter());
	}

	/**
	 * Without a host the method returns early and the static helper keeps whatever value it
	 * already had.
	 */
	private void initDb() {
		PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
		if(mainActivity == null)
			return;
		iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
	}
	
	public void initListData() 
	{
		PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
		if(mainActivity == null)
			return;
		
		// Missing keys come back as the empty default, so a user with no passport or no name is
		// shown under the demo-user label.
		String user_passport = iBraceletplusHelper.getRunningData(iBraceletplusHelper,"passport","");
		String user_name = iBraceletplusHelper.getRunningData(iBraceletplusHelper,"username","");
		if(user_passport.length() == 0 || user_name.length() == 0)
			user_name = mainActivity.getResources().getString(R.string.demo_user);
		
		// Clearing first lets this method be called again to rebuild the rows instead of appending
		// a second copy.
		mListData.clear();
		
		// The header bar is always position 0 and carries the user name as its title, with ID 0
		// and state 0.
		SlideMenuItem mUserTitle  = new SlideMenuItem(SLIDE_MENU_BAR, R.drawable.male_selected, user_name, 0, 0);
		mListData.add(mUserTitle);
		
	    // The last argument is the state; only this entry starts at 1, so it alone shows the
	    // selected marker. Positions run 0 bar, 1 main, 2 camera, 3 record, 4 band, 5 settings, 6
	    // about.
	    SlideMenuItem mRecordHistory  = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.slide_menu_main_gz_h, getString(R.string.premier_slide_menu_main), PRIMIER_SLIDE_MENU_MAIN, 1);
	    mListData.add(mRecordHistory);
	    SlideMenuItem mCamera  = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.camera_button_selector, getString(R.string.action_camera), PRIMIER_SLIDE_MENU_CAMERA, 0);
	    mListData.add(mCamera);
	    SlideMenuItem mDataHistory  = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.slide_menu_record_gz_h, getString(R.string.premier_slide_menu_record), PRIMIER_SLIDE_MENU_RECORD, 0);
	    mListData.add(mDataHistory);
	    SlideMenuItem mPlugin  = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.slide_menu_accessories_gz_h, getString(R.string.premier_slide_menu_band), PRIMIER_SLIDE_MENU_BAND, 0);
	    mListData.add(mPlugin);
	    SlideMenuItem mSettings  = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.slide_menu_settings, getString(R.string.gz_slide_menu_setting), PRIMIER_SLIDE_MENU_SETTING, 0);
	    mListData.add(mSettings);
	    SlideMenuItem mContactUs  = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.slide_menu_about_gz_h, getString(R.string.premier_slide_menu_about), PRIMIER_SLIDE_MENU_ABOUT, 0);
	    mListData.add(mContactUs);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this fragment out of the options menu.
		setHasOptionsMenu(false);
		// Saved for the adapter; the default ListFragment view is still returned.
		this.mInflater = inflater;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Zero divider height removes the lines between rows.
		getListView().setDividerHeight(0);
	    
		// Restores the checked row only when onSaveInstanceState stored one.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing here at attach time means mCallbacks is always a real Callbacks while attached.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The no-op callbacks absorb any click that arrives after the host has gone.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		super.onListItemClick(listView, view, position, id);
		// The position is sent as a string; for example, a tap on the camera row sends "2".
		mCallbacks.onItemSelected(String.valueOf(position));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored while no row is checked, so the restore in onViewCreated is skipped.
		if(mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
		if(mainActivity == null)
			return;
		// Only request code 1 does anything, reloading the host's settings; code 0 and all others
		// are ignored.
		switch(requestCode) {
		
		default:
			break;
		case 0:
			break;
		case 1:
			mainActivity.initSettings();
			break;
		}
	}
	
	public interface Callbacks {
		public void onItemSelected(String id);
	}

	/**
	 * Placeholder used before attach and after detach so mCallbacks never needs a null check.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
			
		}
	};

	/**
	 * Starts unset and changes only through setActivatedPosition.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Calls getListView(), so it can only be used after the view has been created.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick)
	{
		getListView().setChoiceMode(activateOnItemClick 
				? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * For INVALID_POSITION the previously checked row is unchecked; otherwise the new row is
	 * checked, and the field records the new value in both cases.
	 */
	private void setActivatedPosition(int position) {
		if(position == ListView.INVALID_POSITION)
			getListView().setItemChecked(mActivatedPosition, false);
		else
			getListView().setItemChecked(position, true);
		mActivatedPosition = position;
	}

	public SlideMenuFragmentAdapter getmAdapter() {
		return mAdapter;
	}

	public void setmAdapter(SlideMenuFragmentAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	/**
	 * Holds the views found in one inflated row and is attached to it as its tag.
	 */
	public final class ViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView state;
        public int type; // item type
        public Color bgColor;
    }
	
	/**
	 * Adapter over the outer fragment's mListData; it needs the fragment's activity and inflater
	 * to build rows.
	 */
	public class SlideMenuFragmentAdapter extends BaseAdapter 
    {
        public SlideMenuFragmentAdapter() {
        }

        public SlideMenuFragmentAdapter(Context context) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return super.areAllItemsEnabled();
        }

        @Override  
        public int getCount() {  
            // Row count equals the number of menu items, seven after initListData.
            return mListData.size();  
        }  
  
        @Override  
        public Object getItem(int position) {  
            return null;
        }  
  
        @Override  
        public long getItemId(int position) {  
            // The row ID is the position itself, matching the position string sent to Callbacks.
            return position;  
        }  
  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) 
        {  
        	// Each call inflates a fresh row for the item's type and does not reuse convertView,
        	// so the holder is always new.
        	ViewHolder holder= new ViewHolder(); 
        	final PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
			// With no host activity no row is built.
			if(mainActivity == null)
				return null;
			
        	SlideMenuItem item = mListData.get(position);
            
        	// Group rows have only a title, so icon and state stay null and are skipped further
        	// down.
        	if(item.getmType() == SLIDE_MENU_GROUP)
        	{
        		convertView = (View) mInflater.inflate(R.layout.slidemenu_group, null);
	            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
	            convertView.setTag(holder);
        	}
        	else if(item.getmType() == SLIDE_MENU_ITEM)
        	{
        		convertView = (View) mInflater.inflate(R.layout.premier_slidemenu_item, null);
	            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
	            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
	            holder.state = (ImageView) convertView.findViewById(R.id.ivState);
	            convertView.setTag(holder);
        	}
        	else if(item.getmType() == SLIDE_MENU_ITEM_SMALL)
        	{
        		convertView = (View) mInflater.inflate(R.layout.premier_slidemenu_item_small, null);
	            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
	            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
	            holder.state = (ImageView) convertView.findViewById(R.id.ivState);
	            convertView.setTag(holder);
        	}
        	else if(item.getmType() == SLIDE_MENU_BAR)
        	{
        		// Only the header bar has the profile picture and the camera button.
        		convertView = (View) mInflater.inflate(R.layout.premier_slidemenu_bar, null);
	        	holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
	        	holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
	        	convertView.setTag(holder);
	        	
	        	holder.title.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
	        	
	        	CircleImageView civUser = (CircleImageView) convertView.findViewById(R.id.civUser);
	        	if(civUser != null)
	        	{
	        		// An empty path means the picture folder is unavailable, and the default image
	        		// in the layout stays.
	        		String imgPath = SysUtils.createSDCardDir("/rungps/imgs");
	        		if(imgPath.length() != 0)
	        		{
	        			String imgName = imgPath + "/headimg.jpg";
	        			// The picture is loaded only if the file exists; a read failure is logged
	        			// and the layout's image stays.
	        			if(SysUtils.fileIsExists(imgName))
	        			{
	        				File file = new File(imgName);
	    					try {
	    						civUser.setImageBitmap(MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), Uri.fromFile(file)));
	    					} catch (FileNotFoundException e) {
	    						e.printStackTrace();
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    					}
	        			}
	        		}
	        		
	        		civUser.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
	        	}
	        	
	        	ImageView civCamera = (ImageView) convertView.findViewById(R.id.civCamera);
	        	// Puts a new CameraFragment into the content pane and tells the host which
	        	// fragment and name are now current.
	        	civCamera.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CameraFragment cameraFragment = new CameraFragment();
						mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_pane, cameraFragment).commit();
						mainActivity.setFragment(cameraFragment);
						mainActivity.setmCurFragmentName("CameraFragment");
					}
				});
        	}
        	
            // Shared binding for all row types; icon and state are set only when the chosen layout
            // provided them.
            holder.title.setText(item.getmTitle());  
            if(holder.icon != null)
            	holder.icon.setImageResource(item.getmIconRes());
            if(holder.state != null)
            {
            	// State 1 shows the selected marker and any other value shows the unselected one.
            	if(item.getmState() == 1)
            		holder.state.setImageResource(R.drawable.slide_menu_selected);
            	else
            		holder.state.setImageResource(R.drawable.slide_menu_unselected);
            }
            return convertView;  
        }
        
        /**
         * Opens LoginActivity and finishes the current activity, so it is removed from the back
         * stack.
         */
        private void backToLogin() {
			BleFragmentActivity mainActivity = (BleFragmentActivity)getActivity();
			if(mainActivity == null)
				return;
			
			Intent intent = new Intent(mainActivity,LoginActivity.class);
			startActivity(intent);
			mainActivity.finish();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

}
