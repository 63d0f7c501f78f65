/*
 * Shows a sport target, its calories and its distance, starting at 2000 and changing as the user
 * drags a SportScheduleSeekbar. Calories and distance are computed by the static helpers in
 * BleFragmentActivity from the target value. The seekbar listener turns a progress value into a
 * target, with a larger step per unit in each higher quarter of the range, then rewrites all three
 * labels.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.widget.SportScheduleSeekbar;

import java.text.DecimalFormat;

public class PremierSportScheduleFragment extends Fragment {
	private TextView tvSchedulePurpose;
	private TextView tvSchedulePurposeCalories;
	private TextView tvSchedulePurposeDistance;
	private SportScheduleSeekbar sportScheduleView;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout.
        View view = inflater.inflate(R.layout.fragment_sport_schedule_premier, container, false);
        
        // Without a host activity the inflated view is discarded and no view is returned.
        final PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
        if(mainActivity == null)
        	return null;
        
        ImageView ivBack = (ImageView)view.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
        
        tvSchedulePurpose = (TextView)view.findViewById(R.id.tvSchedulePurpose);
        tvSchedulePurposeCalories = (TextView)view.findViewById(R.id.tvSchedulePurposeCalories);
        tvSchedulePurposeDistance = (TextView)view.findViewById(R.id.tvSchedulePurposeDistance);
        sportScheduleView = (SportScheduleSeekbar)view.findViewById(R.id.sport_schedule_seekbar);
        
        // 2000 is the target for progress 0, so the labels match the seekbar before the first
        // drag.
        tvSchedulePurpose.setText(String.valueOf(2000));
        DecimalFormat format = new DecimalFormat("0.00");
        tvSchedulePurposeCalories.setText(String.valueOf(BleFragmentActivity.calcCalorie(2000)));
        // The distance is divided by 1000 and shown with two decimal places.
        tvSchedulePurposeDistance.setText(format.format(BleFragmentActivity.calcDistance(2000) / 1000));
        
        sportScheduleView.setOnProgressChangedListener(new SportScheduleSeekbar.IProgressChanged() {
			@Override
			public void onProgressChanged(int progress) {
				// Each quarter above 0 adds a fixed amount per unit of progress: 100 up to 25, 200
				// up to 50, 300 up to 75 and 500 above 75. For example, 30 gives 2000 + 5*200 +
				// 25*100 = 5500, and 100 gives 2000 + 12500 + 7500 + 5000 + 2500 = 29500.
				int purpose = 2000;
				if(progress > 75)
				{
					// Only the part above 75 uses the 500 step; progress is then capped at 75 so
					// the lower quarters add their full share.
					progress = progress - 75;
					purpose = 2000 + progress * 500;
					progress = 75;
				}
				
				if(progress > 50)
				{
					progress = progress - 50;
					purpose = purpose + progress * 300;
					progress = 50;
				}
				
				if(progress > 25)
				{
					progress = progress - 25;
					purpose = purpose + progress * 200;
					progress = 25;
				}
				
				if(progress > 0)
				{
					progress = progress - 0;
					purpose = purpose + progress * 100;
				}
				
				// Refreshes all three labels from the new target using the same formulas as the
				// initial values.
				tvSchedulePurpose.setText(String.valueOf(purpose));
				DecimalFormat format = new DecimalFormat("0.00");
				tvSchedulePurposeCalories.setText(String.valueOf(BleFragmentActivity.calcCalorie(purpose)));
				tvSchedulePurposeDistance.setText(format.format(BleFragmentActivity.calcDistance(purpose) / 1000));
			}
		});
        
		return view;
    }
}
