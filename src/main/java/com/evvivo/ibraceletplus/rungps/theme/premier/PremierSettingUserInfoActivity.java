/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender, birthday, height,
 * weight, stride and display unit. Each edit is written at once to running-data keys through
 * IBraceletplusSQLiteHelper. Height and stride are always stored in centimetres and weight in
 * kilograms; DistanceUnit (0 metric, 1 US) only changes how values are shown and picked. Profile
 * update, avatar upload, password change and logout each run a blocking HTTP POST on a new thread,
 * then hand the JSON reply to a main-thread Handler. The update_userinfo_state key and the
 * infoChanged field mark unsent edits, which onPause and onDestroy push to the server.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.CommonAttributes;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.LoadingDialog;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.wangjie.wheelview.WheelView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PremierSettingUserInfoActivity extends BleFragmentActivity {
	private static final String TAG = "PremierSettingUserInfo";

	/**
	 * Set to true only for the duration of each initHeight, initWeight and initStride refresh, and
	 * lowered right after.
	 */
	protected boolean bInit = false;

	/**
	 * Request codes route results in onActivityResult. Album picks ask for the crop code directly.
	 * Camera shots come back under the camera code and are then sent to the cropper. The crop code
	 * reads the finished image from imageUricrop.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	private static final int REQUEST_CODE_CAPTURE_CROP = 3;

	private Uri imageUri;//照相的原图url
	private Uri imageUricrop;//裁剪的图像url
	/**
	 * Path of the saved headimg.jpg. updateUserAvatarRunnable reads it on its worker thread, so it
	 * must hold the new path before that thread starts.
	 */
	private String curAvatarFilename;

	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private View fragView;
	/**
	 * Used for updateSlideListFragment after an avatar change. The bound-devices click replaces it
	 * with PremierMainActivity.instance before using that activity's fragment manager.
	 */
	private PremierMainActivity mainActivity;

	/**
	 * In-memory twin of the update_userinfo_state key, kept equal to it by setUserInfoChanged.
	 * saveUserInfo and onDestroy read this field; onPause reads the stored key instead.
	 */
	protected boolean infoChanged=false;
	
	/**
	 * Static reference set in initDb from BleFragmentActivity's helper. Every running-data read
	 * and write in this class goes through it, so it must be assigned before initData runs.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private Button bt_login;
	private Button bt_changepsw;
	private CircleImageView civUserIcon;
	private LinearLayout llBindedDevices;
	private LinearLayout ll_sync;
	private TextView tvUserName;
	private EditText etNickName;
	private ImageView ivMale;
	private ImageView ivFemale;
	private LinearLayout llBirthday;
	private TextView tvBirthday;
	private LinearLayout llHeight;
	private TextView etHeight;
	private TextView tvHeight;
	private LinearLayout llWeight;
	private TextView tvWeight;
	private LinearLayout llStepStride;
	private TextView tvStepStride;
	private LinearLayout llUnit;
	private TextView tvUnit;
	private LinearLayout llDownloadPersonalInfo;

	private String username;
	private String oldPwd;
	private String newPwd;
	private String newPwd2;

	/**
	 * Each network call starts a fresh Thread; these fields only keep the most recent one started.
	 */
	private Thread changePwdThread;

	protected Thread updateUserInfoThread;
	protected Thread updateUserAvatarThread;
	protected LoadingDialog operatingDialog;
	protected Thread logoutThread;

	/**
	 * Main-thread timer for forceLogoutRunnable. The logout receiver removes the pending run when
	 * the normal logout finishes first.
	 */
	private Handler forceLogoutHandler = new Handler();

	/**
	 * Wheel ranges. Item count is (max - base) / delta + 1, and item i shows base + i * delta.
	 * Metric weight gives 200 items (1..200 kg) and imperial weight 439 items (2..440 lb). Metric
	 * height gives 250 items (1..250 cm), metric stride 150 items (1..150 cm) and imperial stride
	 * 60 items (1..60 inches).
	 */
	int baseWeightMetric=1;
	int maxWeightMetric=200;
	int goalWeightDeltaMetric=1;
	float baseWeightImperial=2;
	int maxWeightImperial=440;
	float goalWeightDeltaImperial=1;
	int baseHeightMetric=1;
	int maxHeightMetric=250;
	int goalHeightDeltaMetric=1;
	int baseStrideMetric=1;
	int maxStrideMetric=150;
	int goalStrideDeltaMetric=1;
	float baseStrideImperial=1;
	int maxStrideImperial=60;
	float goalStrideDeltaImperial=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_userinfo);
		bStopService=false;

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mainActivity = new PremierMainActivity();
		if( mainActivity == null )
			return;

		// Order matters. initDb sets the helper that initData reads. initData binds tvStepStride,
		// tvHeight, etHeight and tvWeight, which the dialogs installed by initnew write into.
		initDb();
		initData();

		initnew();

	}
	/**
	 * Wires the stride, height and weight rows to picker dialogs chosen by the stored
	 * DistanceUnit. Each dialog opens at the stored value converted to the display unit. Its OK
	 * button updates the row text and writes the value back in centimetres or kilograms; Cancel
	 * changes nothing. Of these handlers, only the imperial height one calls setUserInfoChanged.
	 */
	private void initnew() {
		LinearLayout llHeight = (LinearLayout) findViewById(R.id.llHeight);
		LinearLayout llWeight = (LinearLayout) findViewById(R.id.llWeight);
		LinearLayout llStepStride = (LinearLayout) findViewById(R.id.llStepStride);
		// Captured as finals so the imperial height dialog's OK handler can label feet and inches.
		final String unitFeet = getResources().getString(R.string.height_unit_feet);
		final String unitInch = getResources().getString(R.string.height_unit_inch);

		llStepStride.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DistanceUnit selects the branch. Any value other than 0 or 1 matches no case,
				// and the click then does nothing.
				int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(PremierSettingUserInfoActivity.iBraceletplusHelper, "DistanceUnit", "0"));
				String[] strides;
				int i;
				switch (unit) {
					case 0: {
						String strideTitle = getResources().getString(R.string.setting_user_info_stepstride_tip1);;
						String strideUnit = getResources().getString(R.string.stride_unit_cm);
						// Stride is stored in centimetres; 70 is used when the key is absent.
						float cur_stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70"));
						// (150 - 1) / 1 + 1 = 150 items, labelled 1 to 150.
						int strideItemNum = (maxStrideMetric - baseStrideMetric) / goalStrideDeltaMetric + 1;

						strides = new String[strideItemNum];
						for (i = 0; i < strideItemNum; i++) {
							int strideValue = baseStrideMetric + i * goalStrideDeltaMetric;
							strides[i] = new DecimalFormat("##0").format(strideValue);
						}
						LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_view, null);
						final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
						wv.setItems(Arrays.asList(strides));
						// The index is the value minus the base. A stored 70 selects index 69,
						// whose label is 70; a fractional value such as 70.5 is truncated to the
						// same index.
						wv.setSeletion((int) ((cur_stride - baseStrideMetric) / goalStrideDeltaMetric));
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {

							}
						});

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(strideTitle)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Maps the index back: index 69 gives 1 + 69 * 1 = 70 cm.
										float stride = baseStrideMetric + wv.getSeletedIndex() * goalStrideDeltaMetric;
										String strideUnit = getResources().getString(R.string.stride_unit_cm);
										DecimalFormat df = new DecimalFormat("##0");
										String stride_str = df.format(stride);
										PremierSettingUserInfoActivity.this.tvStepStride
												.setText(String.format(Locale.ENGLISH, "%1$s %2$s", stride_str, strideUnit));
										DecimalFormat df2 = new DecimalFormat("##0");
										df2.applyPattern("##0");
										stride_str = df2.format(stride);
										// DecimalFormat uses the default locale's symbols, so any
										// comma decimal separator is turned into a dot to keep the
										// stored text parseable by Float.valueOf.
										stride_str = stride_str.replace(",", ".");
										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", stride_str);

									}
								}).setNegativeButton(R.string.action_cancel, null).show();

					}
					break;

					case 1: {
						String strideTitle = getResources().getString(R.string.setting_user_info_stepstride_tip1);;
						String strideUnit = getResources().getString(R.string.stride_unit_inch);
						// Storage is still in centimetres; inches are computed only to position
						// the wheel.
						float cur_stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", "70"));
						// (60 - 1) / 1 + 1 = 60 items, labelled 1 to 60 inches.
						int strideItemNum = (int) ((maxStrideImperial - baseStrideImperial) / goalStrideDeltaImperial + 1);

						strides = new String[strideItemNum];
						for (i = 0; i < strideItemNum; i++) {
							float strideValue = baseStrideImperial + i * goalStrideDeltaImperial;
							strides[i] = new DecimalFormat("##0").format(strideValue);
						}
						LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_view, null);
						final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
						wv.setItems(Arrays.asList(strides));
						// Centimetres times CM2INCH give inches. Subtracting the base of 1 and
						// rounding half-even through DecimalFormat gives the index. An inch value
						// of 27.6 gives 26.6, which rounds to index 27, labelled 28.
						wv.setSeletion(Integer.parseInt(new DecimalFormat("##0").format((float) ((cur_stride * CommonAttributes.CM2INCH - baseStrideImperial) / goalStrideDeltaImperial))));
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {

							}
						});

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(strideTitle)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Index 27 gives 1 + 27 * 1 = 28 inches.
										float stride = baseStrideImperial + (float) wv.getSeletedIndex() * goalStrideDeltaImperial;
										String strideUnit = getResources().getString(R.string.stride_unit_inch);
										DecimalFormat df = new DecimalFormat("##0");
										String stride_str = df.format(stride);
										PremierSettingUserInfoActivity.this.tvStepStride
												.setText(String.format(Locale.ENGLISH, "%1$s %2$s", stride_str, strideUnit));
										Float stride2 = stride;
										DecimalFormat df2 = new DecimalFormat("##0");
										// applyPattern replaces the integer pattern. Dividing by
										// CM2INCH reverses the conversion used to open the wheel,
										// and the centimetre value keeps one decimal.
										df2.applyPattern("##0.0");
										stride_str = df2.format(stride2 / CommonAttributes.CM2INCH);
										// In a locale with a comma separator the text would read
										// like 71,1; it is stored as 71.1.
										stride_str = stride_str.replace(",", ".");

										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", String.valueOf(stride_str));

									}
								}).setNegativeButton(R.string.action_cancel, null).show();

					}
					break;
				}
			}
		});
		llHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(PremierSettingUserInfoActivity.iBraceletplusHelper, "DistanceUnit", "0"));
				int i;
				switch (unit) {
					case 0: {
						String heightTitle = getResources().getString(R.string.setting_user_info_height_tip1);
						String heightUnit = getResources().getString(R.string.height_unit_cm);
						// Height is stored in centimetres; 170 is used when the key is absent.
						float cur_height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", "170"));
						// (250 - 1) / 1 + 1 = 250 items, 1 to 250 cm; a stored 170 selects index
						// 169.
						int heightItemNum = (maxHeightMetric - baseHeightMetric) / goalHeightDeltaMetric + 1;

						String heights[] = new String[heightItemNum];
						for (i = 0; i < heightItemNum; i++) {
							int heightValue = baseHeightMetric + i * goalHeightDeltaMetric;
							heights[i] = new DecimalFormat("##0").format(heightValue);
						}
						LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_view, null);
						final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
						wv.setItems(Arrays.asList(heights));
						wv.setSeletion((int) ((cur_height - baseHeightMetric) / goalHeightDeltaMetric));
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {

							}
						});

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(heightTitle)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										float height = baseHeightMetric + wv.getSeletedIndex() * goalHeightDeltaMetric;
										String heightUnit = getResources().getString(R.string.height_unit_cm);
										DecimalFormat df = new DecimalFormat("##0");
										String height_str = df.format(height);

										// Both height views get the text, because which one is
										// visible depends on the unit initHeight last applied.
										PremierSettingUserInfoActivity.this.tvHeight
												.setText(String.format(Locale.ENGLISH, "%1$s %2$s", height_str, heightUnit));
										PremierSettingUserInfoActivity.this.etHeight
												.setText(String.format(Locale.ENGLISH, "%1$s %2$s", height_str, heightUnit));

										DecimalFormat df2 = new DecimalFormat("##0");
										df2.applyPattern("##0");
										height_str = df2.format(height);
										height_str = height_str.replace(",", ".");
										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", height_str);
									}
								}).setNegativeButton(R.string.action_cancel, null).show();

					}
					break;

					case 1: {
						String cur_height_str = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", "170");
						float cur_height = 0;
						try {
							// An unparsable stored height leaves cur_height at 0 rather than
							// throwing.
							cur_height = Float.valueOf(cur_height_str);
						} catch (Exception e) {
							e.printStackTrace();
						}
						cur_height *= CommonAttributes.CM2INCH;
						// Splits total inches into whole feet and rounded remaining inches. 70.4
						// inches gives 5 feet with 10.4 left over, rounded half-up to 10 inches.
						int cur_foot = (int) (cur_height / 12);
						int cur_inch = new BigDecimal(cur_height % 12).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
						LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_height_us_view, null);
						final NumberPicker np_feet = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_feet);
						// Feet 3 to 8 and inches 0 to 11 bound what can be picked and saved.
						np_feet.setMaxValue(8);
						np_feet.setMinValue(3);
						np_feet.setValue(cur_foot);
						np_feet.setFocusable(true);
						np_feet.setFocusableInTouchMode(true);

						final NumberPicker np_inch = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_inch);
						np_inch.setMaxValue(11);
						np_inch.setMinValue(0);
						np_inch.setValue(cur_inch);
						np_inch.setFocusable(true);
						np_inch.setFocusableInTouchMode(true);

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(R.string.user_profile_height_title)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										int foot = np_feet.getValue();
										int inch = np_inch.getValue();
										// Converts back to centimetres. 5 feet 10 inches is 70
										// inches, divided by CM2INCH, then rounded half-up to one
										// decimal by BigDecimal.
										Float height = ((float) foot * 12 + inch) / CommonAttributes.CM2INCH;
										// String.valueOf on a double does not depend on the
										// locale, so this text already uses a dot.
										String height2_str = String.valueOf(new BigDecimal(height).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

										// Flags the profile as changed before the new centimetre
										// value is stored.
										setUserInfoChanged(true);
										height2_str = height2_str.replace(",", ".");
										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", height2_str);

										PremierSettingUserInfoActivity.this.tvHeight
												.setText(String.format(Locale.ENGLISH, "%1$d %2$s %3$s %4$s", foot, unitFeet, inch, unitInch));
										PremierSettingUserInfoActivity.this.etHeight
												.setText(String.format(Locale.ENGLISH, "%1$d %2$s %3$s %4$s", foot, unitFeet, inch, unitInch));
									}
								}).setNegativeButton(R.string.action_cancel, null).show();

					}
					break;
				}
			}
		});
		llWeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(PremierSettingUserInfoActivity.iBraceletplusHelper, "DistanceUnit", "0"));
				String[] weights;
				int i;
				switch (unit) {
					case 0: {
						String weightTitle = getResources().getString(R.string.setting_user_info_weight_tip1);;
						String weightUnit = getResources().getString(R.string.weight_unit_kg);
						// Weight is stored in kilograms; 65 is used when the key is absent.
						float cur_weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "65"));
						// (200 - 1) / 1 + 1 = 200 items, 1 to 200 kg; a stored 65 selects index
						// 64.
						int weightItemNum = (maxWeightMetric - baseWeightMetric) / goalWeightDeltaMetric + 1;

						weights = new String[weightItemNum];
						for (i = 0; i < weightItemNum; i++) {
							int weightValue = baseWeightMetric + i * goalWeightDeltaMetric;
							weights[i] = new DecimalFormat("##0").format(weightValue);
						}
						LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_view, null);
						final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
						wv.setItems(Arrays.asList(weights));
						wv.setSeletion((int) ((cur_weight - baseWeightMetric) / goalWeightDeltaMetric));
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {

							}
						});

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(weightTitle)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										float weight = baseWeightMetric + wv.getSeletedIndex() * goalWeightDeltaMetric;
										String weightUnit = getResources().getString(R.string.weight_unit_kg);
										DecimalFormat df = new DecimalFormat("##0");
										String weight_str = df.format(weight);

										PremierSettingUserInfoActivity.this.tvWeight
												.setText(String.format(Locale.ENGLISH, "%1$s %2$s", weight_str, weightUnit));
										DecimalFormat df2 = new DecimalFormat("##0");
										df2.applyPattern("##0");
										Float weight2 = weight;
										// The integer pattern drops any fraction. Picking index 64
										// stores exactly 65, with any locale comma replaced by a
										// dot.
										String weight2_str = df2.format(weight2).replace(",", ".");
										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", weight2_str);

									}
								}).setNegativeButton(R.string.action_cancel, null).show();

					}
					break;

					case 1: {
						String weightTitle = getResources().getString(R.string.setting_user_info_weight_tip1);;
						String weightUnit = getResources().getString(R.string.weight_unit_lb);
						// Storage is still in kilograms; pounds are computed only to build and
						// position the wheel.
						float cur_weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "65"));
						// (440 - 2) / 1 + 1 = 439 pound items, from 2 to 440.
						int weightItemNum = (int) ((maxWeightImperial - baseWeightImperial) / goalWeightDeltaImperial + 1);

						weights = new String[weightItemNum];
						for (i = 0; i < weightItemNum; i++) {
							float weightValue = baseWeightImperial + i * goalWeightDeltaImperial;
							weights[i] = new DecimalFormat("##0").format(weightValue);
						}
						LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_view, null);
						final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
						wv.setItems(Arrays.asList(weights));
						// Kilograms times KG2LB give pounds; subtracting the base of 2 and
						// rounding gives the index. A pound value of 143.3 gives 141.3, which
						// rounds to index 141, labelled 143.
						wv.setSeletion(Integer.parseInt(new DecimalFormat("##0").format((float) ((cur_weight * CommonAttributes.KG2LB - baseWeightImperial) / goalWeightDeltaImperial))));
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {

							}
						});

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(weightTitle)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Index 141 gives 2 + 141 * 1 = 143 lb.
										float weight = baseWeightImperial + (float) wv.getSeletedIndex() * goalWeightDeltaImperial;
										String weightUnit = getResources().getString(R.string.weight_unit_lb);
										DecimalFormat df = new DecimalFormat("##0");
										String weight_str = df.format(weight);

										PremierSettingUserInfoActivity.this.tvWeight
												.setText(String.format(Locale.ENGLISH, "%1$s %2$s", weight_str, weightUnit));

										Float weight2 = weight;

										DecimalFormat df2 = new DecimalFormat("##0");
										// Divided by KG2LB back to kilograms and kept to two
										// decimals, with any locale comma replaced by a dot.
										df2.applyPattern("##0.00");
										String weight2_str = df2.format(weight2 / CommonAttributes.KG2LB).replace(",", ".");
										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", weight2_str);

									}
								}).setNegativeButton(R.string.action_cancel, null).show();
					}
					break;
				}
			}
		});
	}

	/**
	 * Points this class's static helper at the instance BleFragmentActivity holds.
	 */
	private void initDb() {
		iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			// Without a returned Intent there is no picked Uri to crop.
			if (data == null)
				return;

			cropImageUri(data.getData(), 160, 160, REQUEST_CODE_CAPTURE_CROP);
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {

			String filesd = SysUtils.createSDCardDir("/rungps/imgs");
			if (filesd.length() != 0) {
				cropImageUri(imageUri, 160, 160, REQUEST_CODE_CAPTURE_CROP);
			}

		} else if (requestCode == REQUEST_CODE_CAPTURE_CROP){
			// imageUricrop is null only when initData could not get the image directory.
			if(imageUricrop != null) {
				Bitmap bit = decodeUriAsBitmap(imageUricrop);
				setPicToView2(bit);
			}
		}
	}

	/**
	 * Loads the image through the content resolver. It returns null when the file is missing or
	 * unreadable, and setPicToView2 ignores a null bitmap.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Launches the crop action for a square 160 by 160 image without an output Uri. The literal
	 * request code 3 equals REQUEST_CODE_CAPTURE_CROP, so its result reaches the branch that
	 * decodes imageUricrop.
	 */
	public void startPhotoZoom2(Uri uri){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri,"image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX",1);
		intent.putExtra("aspectY",1);
		intent.putExtra("outputX",160);
		intent.putExtra("outputY",160);
		intent.putExtra("scale",true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data",false);
		startActivityForResult(intent,3);
	}

	/**
	 * Asks the crop activity for a 1:1 crop scaled to outputX by outputY and saved as JPEG at
	 * imageUricrop. With return-data false the image comes back through that file, not the result
	 * Intent, which is why onActivityResult decodes imageUricrop.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUricrop);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Takes the cropped bitmap from the result's "data" extra rather than from a file. Apart from
	 * that source it saves, uploads, displays and refreshes exactly as setPicToView2 does.
	 */
	private void setPicToView(Intent data){
		Bundle bundle = data.getExtras();
		if(bundle != null){
			Bitmap bmp = bundle.getParcelable("data");
			String filesd = SysUtils.createSDCardDir("/rungps/imgs");
			if(filesd.length() != 0){

				curAvatarFilename = filesd + "/headimg.jpg";
				this.saveMyBitmap(bmp, curAvatarFilename);
			}
			updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
			updateUserAvatarThread.start();
			if(civUserIcon != null){
				civUserIcon.setImageBitmap(bmp);
			}

			mainActivity.updateSlideListFragment();
		}
	}

	/**
	 * Saves the bitmap as headimg.jpg in the image directory and starts the upload thread that
	 * reads that path. It then shows the bitmap in the round avatar and asks the main activity to
	 * refresh its slide list. A null bitmap from a failed decode does nothing.
	 */
	private void setPicToView2(Bitmap bmp){
		if(bmp != null){
			String filesd = SysUtils.createSDCardDir("/rungps/imgs");
			if(filesd.length() != 0){

				// Set before the upload thread starts so the worker reads the new path. When the
				// directory is unavailable, the field keeps whatever value it already had.
				curAvatarFilename = filesd + "/headimg.jpg";
				this.saveMyBitmap(bmp, curAvatarFilename);
			}
			updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
			updateUserAvatarThread.start();
			if(civUserIcon != null){
				civUserIcon.setImageBitmap(bmp);
			}

			mainActivity.updateSlideListFragment();
		}
	}


	/**
	 * Overwrites filepath with a quality-100 JPEG. If the file cannot be opened, nothing is
	 * written; flush and close failures are only logged.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String filepath) {
		File f = new File(filepath);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the media-store picker with crop extras and the crop output Uri, and waits on
	 * REQUEST_CODE_CAPTURE_CROP directly. A picker that honours these extras therefore needs no
	 * separate crop step, and onActivityResult decodes imageUricrop.
	 */
	protected void getImageFromAlbum() {
		final Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUricrop);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);

	}

	/**
	 * Same crop request as getImageFromAlbum, but sent as ACTION_GET_CONTENT, so any app offering
	 * image content can answer.
	 */
	protected void getImageFromAlbum2() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUricrop);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
	}

	/**
	 * Asks the camera to write the full photo to imageUri; cropping follows in onActivityResult.
	 * Nothing is launched when the image directory cannot be created.
	 */
	protected void getImageFromCamera() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String filesd = SysUtils.createSDCardDir("/rungps/imgs");
		if(filesd.length() != 0){
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra("orientation", 0);
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		}

	}

	/**
	 * Joins BRAND, PRODUCT and DEVICE with slashes and returns true only when the result equals
	 * one of the six listed identifiers.
	 */
	public boolean hasImageCaptureBug() {
		// list of known devices that have the bug
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");

		return devices.contains(Build.BRAND + "/"
				+ Build.PRODUCT + "/" + Build.DEVICE);

	}

	/**
	 * Writes a quality-100 JPEG, replacing any existing file. It returns true when opening,
	 * compressing, flushing and closing raise no exception, and false otherwise.
	 */
	public static boolean saveImage(Bitmap bmp, String filepath) {

		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(filepath, false));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the user_update command. The envelope carries action_cmd, a seq_id from the current
	 * time in milliseconds, the API version and source; the body carries the passport as tid, user
	 * id, vid and every stored profile field. Height, weight and stride go out as strings in
	 * centimetres and kilograms. The POST blocks, so callers run it on a worker thread. It returns
	 * the response body, or an empty string on any exception.
	 */
	private String updateUserInfo() {
		HttpPost httpPost = new HttpPost("http://api.member-server.example:8081/ronaldo-member");
		JSONObject jsonBodyCmd = new JSONObject();
		JSONObject job;

		try {
			jsonBodyCmd.put("action_cmd", "user_update");
			Long tt = System.currentTimeMillis();
			jsonBodyCmd.put("seq_id", String.valueOf(tt));
			jsonBodyCmd.put("version", SysUtils.getApiVersion());
			jsonBodyCmd.put("source", "origin");

			job = new JSONObject();
			job.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			job.put("uid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", ""));
			job.put("vid", SysUtils.getVID());
			// The nickname is URL-encoded as UTF-8 before it goes into the JSON body.
			job.put("name", URLEncoder.encode(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""), "utf-8"));
			// Gender is parsed to an integer; a non-numeric stored value throws, and the method
			// then returns an empty string.
			job.put("gender", Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")));
			job.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170"));
			job.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
			job.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70"));
			// Sent as stored by the birthday dialog, year first, separated by dashes.
			job.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));

			jsonBodyCmd.put("body", job);
			Log.i(TAG, "updateUserInfo request:" + jsonBodyCmd.optString("action_cmd"));
			httpPost.setEntity(new StringEntity(jsonBodyCmd.toString()));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());

			return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch( Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Sends user_headimg_upload with the file at avatarFile, read by
	 * SysUtils.readFileSdcardFileBuffer and Base64-encoded with DEFAULT flags, which insert line
	 * breaks. It uses the same envelope as updateUserInfo and the same return rule: reply body, or
	 * empty string on failure.
	 */
	private String updateUserAvatar(String avatarFile) {
		HttpPost httpPost = new HttpPost("http://api.member-server.example:8081/ronaldo-member");
		JSONObject jsonBodyCmd = new JSONObject();
		JSONObject job;

		try {
			jsonBodyCmd.put("action_cmd", "user_headimg_upload");
			Long tt = System.currentTimeMillis();
			jsonBodyCmd.put("seq_id", String.valueOf(tt));
			jsonBodyCmd.put("version", SysUtils.getApiVersion());
			jsonBodyCmd.put("source", "origin");

			job = new JSONObject();
			job.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			job.put("uid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", ""));
			job.put("vid", SysUtils.getVID());
			job.put("img", Base64.encodeToString(SysUtils.readFileSdcardFileBuffer(avatarFile),Base64.DEFAULT));
			job.put("format", "jpg");

			jsonBodyCmd.put("body", job);
			Log.i(TAG, "updateUserAvatar request:" + jsonBodyCmd.optString("action_cmd"));
			httpPost.setEntity(new StringEntity(jsonBodyCmd.toString()));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());

			return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch( Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Runs on the main thread with the reply from updateUserInfoRunnable. A 200 clears the stored
	 * unsent flag only on the pause and destroy path; other codes go to process_authflag. When the
	 * call came from saveUserInfo (isOnPause false), the finally block starts logout even if the
	 * reply was empty or unparsable.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String result = data.getString("result");
			Log.i(TAG, "result:" + result);

			// Unboxed from the bundle; false when the key is absent.
			Boolean isOnPause = data.getBoolean("isOnPause");

			try {
				JSONObject jsonObject = new JSONObject(result);

				// error_code is read as a String. A value of any other JSON type makes the cast
				// throw, and the generic catch only logs it.
				int errCode = Integer.valueOf((String) jsonObject.get("error_code"));

				Log.w(TAG, "ble login result : " + errCode);
				if (errCode != 200) {
					process_authflag(jsonObject);
				} else {
					if(isOnPause) {
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(false));
					}
				}
			} catch (JSONException e ) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if(!isOnPause)
					startLogouThread();
			}
		};
	};

	/**
	 * Reports the upload result only. A non-200 code goes to process_authflag, and the locally
	 * shown avatar stays as it is either way.
	 */
	Handler updateUserAvatarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String result = data.getString("result");
			Log.i(TAG, "result:" + result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				int errCode = Integer.valueOf((String) jsonObject.get("error_code"));

				Log.w(TAG, "ble update user avatar result : " + errCode);
				if (errCode != 200) {
					process_authflag(jsonObject);
				}
			} catch (JSONException e ) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		};
	};

	/**
	 * Worker body: uploads the file at curAvatarFilename and posts the reply to
	 * updateUserAvatarHandler, so parsing happens on the main thread.
	 */
	Runnable updateUserAvatarRunnable = new Runnable() {
		@Override
		public void run() {
			String result;
			result = updateUserAvatar(curAvatarFilename);
			Message msg = new Message();
			Bundle bdl = new Bundle();
			bdl.putString("result", result);
			msg.setData(bdl);
			updateUserAvatarHandler.sendMessage(msg);
		}
	};

	/**
	 * Carries isOnPause through the message bundle so the handler knows what to do. False (from
	 * saveUserInfo) means chain a logout; true (from onPause or onDestroy) means clear the stored
	 * unsent flag on success.
	 */
	class updateUserInfoRunnable implements Runnable {
		Boolean isOnPause;

		updateUserInfoRunnable(Boolean isOnPause){
			this.isOnPause = isOnPause;
		}

		@Override
		public void run() {
			String result;
			result = updateUserInfo();
			Message msg = new Message();
			Bundle bdl = new Bundle();
			bdl.putString("result", result);
			bdl.putBoolean("isOnPause", isOnPause);
			msg.setData(bdl);
			updateUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Fallback posted 3000 ms after saveUserInfo shows its dialog. It closes the dialog and leaves
	 * for login even if the update or logout call has not answered yet.
	 */
	Runnable forceLogoutRunnable = new Runnable() {
		@Override
		public void run() {
			operatingDialog.hide();
			operatingDialog.dismiss();
			backToLogin();
		}
	};

	/**
	 * Handles the logout broadcast sent by logoutHandler. It cancels the pending fallback so that
	 * runnable does not call backToLogin again, closes the dialog and goes to login. It expects
	 * operatingDialog to have been created by saveUserInfo.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("rungpsACTION_APP_LOGOUT")) {
				forceLogoutHandler.removeCallbacks(forceLogoutRunnable);
				operatingDialog.hide();
				operatingDialog.dismiss();
				backToLogin();
			}
		}
	};

	/**
	 * Binds the profile views, fills them from stored running data and installs edit handlers that
	 * store each change immediately. It also prepares the camera and crop file Uris and renders
	 * height, weight and stride in the stored unit. It then calls resetUI for the avatar and
	 * account text, and last registers the logout receiver that onDestroy unregisters.
	 */
	private void initData() {

		bt_changepsw = (Button) findViewById(R.id.bt_changepsw);
		ll_sync = (LinearLayout) findViewById(R.id.ll_sync);

		// Both temporary image files live in the image directory. If it cannot be created, the
		// Uris stay null and the crop result branch is skipped.
		String filesd = SysUtils.createSDCardDir("/rungps/imgs");
		if (filesd.length() != 0) {
			File imgNew = new File(filesd + "/headimg_temp.jpg");
			File imgNewcrop = new File(filesd + "/headimg_tempcrop.jpg");
			imageUri = Uri.fromFile(imgNew);
			imageUricrop = Uri.fromFile(imgNewcrop);
		}

		civUserIcon = (CircleImageView) findViewById(R.id.civUserIcon);
		if (civUserIcon != null) {
			civUserIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Resources resources = getResources();
					AlertDialog.Builder builder = new AlertDialog.Builder(PremierSettingUserInfoActivity.this);
					builder.setTitle(R.string.change_avata);
					String items[] = new String[2];
					items[0] = resources
							.getString(R.string.change_avata_from_album);
					items[1] = resources
							.getString(R.string.change_avata_from_camera);
					// Item 0 picks from the album, item 1 takes a photo with the camera.
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
								case 0:
									getImageFromAlbum();
									break;
								case 1:
									getImageFromCamera();
									break;
								default:
									break;
							}
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
				}
			});
		}

		IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

		tvUserName = (TextView) findViewById(R.id.tvUserName);
		etNickName = (EditText) findViewById(R.id.etNickName);
		etNickName.setHintTextColor(Color.parseColor("#FFFFFF"));
		// Each text change stores the full nickname and marks the profile changed. Programmatic
		// setText calls count too, so resetUI filling the field for a logged-in user also sets the
		// flag.
		etNickName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		bt_login = (Button) findViewById(R.id.bt_login);
		// The label reads login or logout depending on the passport (see resetUI). Both cases go
		// through saveUserInfo, which sends a user without a passport straight to login.
		bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveUserInfo();
			}
		});

		llBindedDevices = (LinearLayout) findViewById(R.id.llBindedDevices);
		llBindedDevices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Swaps the running main activity's content pane for the bound-device fragment on
				// the back stack, records it as current and closes this screen.
				// commitAllowingStateLoss lets the commit go through even after the main activity
				// has saved its state.
				mainActivity = PremierMainActivity.instance;
				PremierManageBindedDeviceInfoFragment homeFragment = new PremierManageBindedDeviceInfoFragment();
				mainActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_pane, homeFragment).addToBackStack(null).commitAllowingStateLoss();
				mainActivity.setFragment(homeFragment);
				mainActivity.setmCurFragmentName("PremierManageBindedDeviceInfoFragment");
				finish();

			}
		});

		ivMale = (ImageView) findViewById(R.id.ivMale);
		ivFemale = (ImageView) findViewById(R.id.ivFemale);
		ivMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
				setUserInfoChanged(true);
				// Gender is stored as 1 for the male choice and 2 for the female choice.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender",String.valueOf(1));

			}
		});

		ivFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(2));
			}
		});

		// Any stored value other than 1 is displayed as the female choice.
		int gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));

		if (gender == 1) {
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		} else {
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		llBirthday = (LinearLayout) findViewById(R.id.llBirthday);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);

		// Stored as year-month-day and shown as day-month-year by the %3$, %2$, %1$ argument
		// order. The split expects exactly three numeric dash-separated parts.
		String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
		String bir[] = birthday.split("-");
		int bir_year = Integer.valueOf(bir[0]);
		int bir_month = Integer.valueOf(bir[1]);
		int bir_day = Integer.valueOf(bir[2]);

		tvBirthday.setText(String.format(Locale.ENGLISH, "%3$02d-%2$02d-%1$04d",
				bir_year,
				bir_month,
				bir_day
		));

		llBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reads the stored date on each click so the pickers open at the latest saved
				// value.
				String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
				String bir[] = birthday.split("-");
				int bir_year = Integer.valueOf(bir[0]);
				int bir_month = Integer.valueOf(bir[1]);
				int bir_day = Integer.valueOf(bir[2]);
				LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View outerView = inflater.inflate(R.layout.wheel_birthday_view, null);
				final NumberPicker np_year = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_year);
				// Year 1900 to 2015, month 1 to 12 and day 1 to 31 bound the choices.
				np_year.setMinValue(1900);
				np_year.setMaxValue(2015);
				np_year.setValue(bir_year);
				np_year.setFocusable(true);
				np_year.setFocusableInTouchMode(true);

				final NumberPicker np_month = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_month);
				np_month.setMinValue(1);
				np_month.setMaxValue(12);
				np_month.setValue(bir_month);
				np_month.setFocusable(true);
				np_month.setFocusableInTouchMode(true);

				final NumberPicker np_day = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_day);
				np_day.setMinValue(1);
				np_day.setMaxValue(31);
				np_day.setValue(bir_day);
				np_day.setFocusable(true);
				np_day.setFocusableInTouchMode(true);

				new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
						.setView(outerView)
						.setTitle(R.string.user_profile_birthday_title)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								int birth_y = np_year.getValue();
								int birth_m = np_month.getValue();
								int birth_d = np_day.getValue();

								// Two layouts of the same picked date: birth_str is day-month-year
								// for display, birth_str2 is year-month-day for storage and for
								// the user_update request.
								String birth_str = String.format(Locale.ENGLISH, "%3$02d-%2$02d-%1$04d", birth_y, birth_m, birth_d);
								String birth_str2 = String.format(Locale.ENGLISH, "%3$04d-%2$02d-%1$02d", birth_d, birth_m, birth_y);
								PremierSettingUserInfoActivity.this.tvBirthday.setText(birth_str);

								setUserInfoChanged(true);

								IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", String.valueOf(birth_str2));
							}
						}).setNegativeButton(R.string.action_cancel, null).show();
			}
		});

		// Renders height, weight and stride in the stored unit before the unit row is set up.
		bInit = true;
		initHeight();
		initWeight();
		initStride();
		bInit = false;

		llUnit = (LinearLayout) findViewById(R.id.llUnit);
		tvUnit = (TextView) findViewById(R.id.tvUnit);

		// Only 0 and 1 set the unit label; other values leave the layout's text.
		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (unit){
			case 0: {
				tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
				break;
			}
			case 1: {
				tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
				break;
			}
		}
		llUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String units[] = {
						getResources().getString(R.string.setting_user_info_unit_metric),
						getResources().getString(R.string.setting_user_info_unit_us)
				};

				LayoutInflater inflater = getLayoutInflater();
				View outerView = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(units));
				// The wheel starts at the stored unit, index 0 metric or 1 US.
				int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
				wv.setSeletion(unit);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {

					}
				});

				new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
						.setView(outerView)
						.setTitle(R.string.user_profile_unit_type_title)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The wheel index becomes the new DistanceUnit directly.
								int unit = wv.getSeletedIndex();
								switch (unit){
									case 0: {
										PremierSettingUserInfoActivity.this.tvUnit.setText(
												getResources().getString(R.string.setting_user_info_unit_metric));
										break;
									}
									case 1: {
										PremierSettingUserInfoActivity.this.tvUnit.setText(
												getResources().getString(R.string.setting_user_info_unit_us));
										break;
									}
								}

								setUserInfoChanged(true);
								// This refresh still reads the previous DistanceUnit, because the
								// new value is stored only on the next lines.
								bInit = true;
								initHeight();
								initWeight();
								initStride();
								bInit = false;
								// Once the new unit is stored, device parameters are sent, the
								// rows are redrawn in the new unit and the weather refresh
								// broadcast goes out last.
								IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DistanceUnit", String.valueOf(unit));
								setparamToDevice();

								// refresh the displayed values in the newly stored unit
								bInit = true;
								initHeight();
								initWeight();
								initStride();
								bInit = false;

								Intent intent = new Intent("rungpsACTION_NOTIFY_REFRESH_WEATHER");
								sendBroadcast(intent);
							}
						}).setNegativeButton(R.string.action_cancel, null).show();
			}
		});

		ll_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cur_ble_state is read as an integer with default 0. With no stored device
				// address, or a state of 0 or 1, an info dialog is shown instead of opening
				// SetPersonalInfoActivity.
				int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				if(IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null ||
						cur_ble_state == 0 ||
						cur_ble_state == 1) {
					new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(getResources().getString(R.string.app_device_error_not_available))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton) {
								}})
							.show();
				}
				else{
					Intent intent = new Intent();
					intent.setClass(PremierSettingUserInfoActivity.this, SetPersonalInfoActivity.class);
					PremierSettingUserInfoActivity.this.startActivity(intent);
				}

			}
		});

		bt_changepsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A password change needs a passport; without one a toast asks the user to log in
				// first.
				String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
				if (passport.length() == 0) {
					Toast.makeText(PremierSettingUserInfoActivity.this, R.string.app_change_password_error_need_login, Toast.LENGTH_SHORT).show();
					return;
				}

				LayoutInflater inflater = getLayoutInflater();
				View outerView = inflater.inflate(R.layout.popup_window_change_pwd, null);
				final EditText etOldPwd = (EditText) outerView.findViewById(R.id.etOldPwd);
				final EditText etNewPwd = (EditText) outerView.findViewById(R.id.etNewPwd);
				final EditText etNewPwd2 = (EditText) outerView.findViewById(R.id.etNewPwd2);

				new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
						.setView(outerView)
						.setTitle(R.string.setting_change_pwd)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								oldPwd = etOldPwd.getText().toString();
								newPwd = etNewPwd.getText().toString();
								newPwd2 = etNewPwd2.getText().toString();

								// The new password must have 6 to 16 characters, not all blank,
								// and both new-password fields must match. Only then does the
								// request thread start; the old password is not checked locally.
								if (null == newPwd || newPwd.trim().equals("") || (newPwd.length() < 6) || (newPwd.length() > 16)) {
									Toast.makeText(PremierSettingUserInfoActivity.this,
											String.format(Locale.ENGLISH,
													getResources().getString(R.string.app_login_password_len_invalid),
													6,
													16), Toast.LENGTH_SHORT).show();
								} else if (!newPwd.equals(newPwd2)) {
									Toast.makeText(PremierSettingUserInfoActivity.this,
											R.string.app_change_password_error_new_pwd_unmatch, Toast.LENGTH_SHORT).show();
								} else {
									// oldPwd and newPwd were just stored in fields, which
									// changePwdRunnable reads on its worker thread.
									changePwdThread = new Thread(changePwdRunnable);
									changePwdThread.start();
								}
							}
						})
						.setNegativeButton(R.string.action_cancel, null).show();
			}
		});

		resetUI();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("rungpsACTION_APP_LOGOUT");
		// Registered last; onDestroy unregisters it.
		this.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Logout path of the account button. With a passport, unsent edits are uploaded first
	 * (isOnPause false makes the handler start logout afterwards); otherwise logout starts at
	 * once. Either way a loading dialog is shown and a 3000 ms fallback is armed. Without a
	 * passport it goes straight to backToLogin.
	 */
	protected void saveUserInfo() {
		String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		if (passport.length() > 0) {
			if (infoChanged) {
				new Thread(new updateUserInfoRunnable(Boolean.valueOf(false))).start();
			} else {
				startLogouThread();
			}

			// Worker replies reach main-thread handlers, which cannot run until this method
			// returns. So operatingDialog is assigned before the logout receiver can use it.
			operatingDialog = new LoadingDialog(PremierSettingUserInfoActivity.this);
			operatingDialog
					.setTips(getResources().getString(R.string.action_logout_progress));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			forceLogoutHandler.postDelayed(forceLogoutRunnable, 3000);
		} else {
			backToLogin();
		}
	}

	/**
	 * Rebinds both height views and redraws them from the stored centimetre value; an unparsable
	 * value is reset to 170 in storage. Metric mode shows etHeight with the stored text. Imperial
	 * mode shows tvHeight as feet and inches and gives it its own picker dialog.
	 */
	private void initHeight(){
		tvHeight = (TextView) findViewById(R.id.tvHeight);
		etHeight = (TextView) findViewById(R.id.etHeight);
		etHeight.clearFocus();
		String height_str = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170");
		try {
			// Parsed only to validate. Metric mode displays the stored text itself, so a stored
			// 170.2 shows as 170.2 with the centimetre unit.
			Float height = Float.valueOf(height_str);
		} catch(Exception e){
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", "170");
			height_str = "170";
		}

		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (unit){
			case 0: {
				etHeight.setVisibility(View.VISIBLE);
				tvHeight.setVisibility(View.GONE);

				String heightUnit = getResources().getString(R.string.height_unit_cm);
				etHeight.setText(String.format(Locale.ENGLISH, "%1$s %2$s", height_str, heightUnit));
				tvHeight.setText(String.format(Locale.ENGLISH, "%1$s %2$s", height_str, heightUnit));
				break;
			}
			case 1: {
				etHeight.setVisibility(View.GONE);
				tvHeight.setVisibility(View.VISIBLE);

				String heightUnit = getResources().getString(R.string.height_unit_feet);
				String inchUnit = getResources().getString(R.string.height_unit_inch);

				float cur_height = 0;
				try {
					cur_height = Float.valueOf(height_str);
				}catch (Exception e){
					e.printStackTrace();
				}

				// Same split as the row dialog: total inches become whole feet plus half-up
				// rounded remaining inches.
				cur_height *= CommonAttributes.CM2INCH;
				int cur_foot = (int)(cur_height/12);
				int cur_inch = (int)new BigDecimal((float)(cur_height%12)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
				etHeight.setText(String.format(Locale.ENGLISH, "%1$d %2$s %3$s %4$s", cur_foot, heightUnit, cur_inch, inchUnit));
				tvHeight.setText(String.format(Locale.ENGLISH, "%1$d %2$s %3$s %4$s", cur_foot, heightUnit, cur_inch, inchUnit));

				// Set again on every imperial refresh, replacing the earlier listener. It mirrors
				// the llHeight imperial dialog and labels with the unit strings read in this call.
				tvHeight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String height_str = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170");

						float cur_height = 0;
						try {
							cur_height = Float.valueOf(height_str);
						}catch (Exception e){
							e.printStackTrace();
						}
						cur_height *= CommonAttributes.CM2INCH;
						int cur_foot = (int)(cur_height/12);
						int cur_inch = (int)(new BigDecimal((float)(cur_height%12)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue());

						LayoutInflater inflater = getLayoutInflater();
						View outerView = inflater.inflate(R.layout.wheel_height_us_view, null);
						final NumberPicker np_feet = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_feet);
						np_feet.setMaxValue(8);
						np_feet.setMinValue(3);
						np_feet.setValue(cur_foot);
						np_feet.setFocusable(true);
						np_feet.setFocusableInTouchMode(true);

						final NumberPicker np_inch = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_inch);
						np_inch.setMaxValue(11);
						np_inch.setMinValue(0);
						np_inch.setValue(cur_inch);
						np_inch.setFocusable(true);
						np_inch.setFocusableInTouchMode(true);

						new AlertDialog.Builder(PremierSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(R.string.user_profile_height_title)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										int foot = np_feet.getValue();
										int inch = np_inch.getValue();
										Float height = ((float)foot*12 + inch)/CommonAttributes.CM2INCH;
										String height2_str = String.valueOf(new BigDecimal(height).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
										setUserInfoChanged(true);
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", height2_str);
										etHeight.setText(String.format(Locale.ENGLISH, "%1$d %2$s %3$s %4$s", foot, heightUnit, inch, inchUnit));
										tvHeight.setText(String.format(Locale.ENGLISH, "%1$d %2$s %3$s %4$s", foot, heightUnit, inch, inchUnit));
									}
								}).setNegativeButton(R.string.action_cancel, null).show();

					}
				});
				break;
			}
		}
	}

	/**
	 * Redraws the weight row from stored kilograms; an unparsable value is reset to 65 in storage.
	 * Imperial mode multiplies by KG2LB and rounds half-up to one decimal for display only,
	 * leaving storage unchanged.
	 */
	private void initWeight(){
		tvWeight = (TextView) findViewById(R.id.tvWeight);
		tvWeight.clearFocus();
		String weight_str = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
		try {
			Float weight = Float.valueOf(weight_str);
		}
		catch (Exception e){
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", "65");
			weight_str = "65";
		}

		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (unit){
			case 0: {
				String weightUnit = getResources().getString(R.string.weight_unit_kg);
				tvWeight.setText(String.format(Locale.ENGLISH, "%1$s %2$s", weight_str, weightUnit));
				break;
			}
			case 1: {
				String weightUnit = getResources().getString(R.string.weight_unit_lb);

				float cur_weight = 0;
				try {
					cur_weight = Float.valueOf(weight_str);
					cur_weight *= CommonAttributes.KG2LB;
				}catch (Exception e){
					e.printStackTrace();
				}

				// BigDecimal takes the float's exact binary value before rounding, so the shown
				// pounds carry one decimal, such as 143.3.
				String cur_weight_str = String.valueOf(new BigDecimal(cur_weight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				tvWeight.setText(String.format(Locale.ENGLISH, "%1$s %2$s", cur_weight_str, weightUnit));
				break;
			}
		}
	}

	/**
	 * Redraws the stride row from stored centimetres; an unparsable value is reset to 70 in
	 * storage. Imperial mode multiplies by CM2INCH and rounds half-up to one decimal for display
	 * only.
	 */
	private void initStride(){
		tvStepStride = (TextView) findViewById(R.id.tvStepStride);
		tvStepStride.clearFocus();
		String stride_str = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70");
		try {
			Float stride = Float.valueOf(stride_str);
		}
		catch(Exception e){
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", "70");
			stride_str = "70";
		}

		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (unit){
			case 0: {
				String strideUnit = getResources().getString(R.string.stride_unit_cm);
				tvStepStride.setText(String.format(Locale.ENGLISH, "%1$s %2$s", stride_str, strideUnit));
				break;
			}
			case 1: {
				String strideUnit = getResources().getString(R.string.stride_unit_inch);

				float cur_stride = 0;
				try {
					cur_stride = Float.valueOf(stride_str);
					cur_stride *= CommonAttributes.CM2INCH;
				}catch (Exception e){
					e.printStackTrace();
				}
				String cur_stride_str = String.valueOf(new BigDecimal(cur_stride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				tvStepStride.setText(String.format(Locale.ENGLISH, "%1$s %2$s", cur_stride_str, strideUnit));
				break;
			}
		}

	}

	/**
	 * Keeps infoChanged and the update_userinfo_state key equal. The key is stored as the text
	 * true or false, which onPause parses with Boolean.valueOf.
	 */
	private void setUserInfoChanged(boolean s){
		infoChanged=s;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(infoChanged));
	}

	@Override
	public void resetLocalUserInfo(){
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "passport");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "timestamp");

		String filesd = SysUtils.createSDCardDir("/rungps/imgs");
		if(filesd.length() != 0){
			String imgPath = filesd + "/headimg.jpg";
			SysUtils.deleteFile(imgPath);
		}
	}

	/**
	 * Reloads avatar, account name, login label, gender, birthday, body values and unit label from
	 * storage. Everything sits inside one catch-all, so a failure such as a malformed birthday
	 * stops the rest of the refresh and is only logged.
	 */
	protected void resetUI(){
		try {
			String path;
			String filesd = SysUtils.createSDCardDir("/rungps/imgs");
			Uri uri;
			Bitmap b = null;

			if(filesd.length() != 0) {
				path = filesd + "/headimg.jpg";
				if (SysUtils.fileIsExists(path)) {
					File f = new File(path);
					try {
						uri = Uri.fromFile(f);
						b = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
						civUserIcon.setImageBitmap(b);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The default picture is used when no headimg.jpg has been saved.
					civUserIcon.setImageResource(R.drawable.male);
				}
			}

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");

			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
			tvUserName.setText(username);

			// Without a passport the screen shows the demo user name and a login label, and the
			// nickname field is left as it was.
			if (passport.length() == 0) {
				username = getResources().getString(R.string.demo_user);
				tvUserName.setText(R.string.demo_user);

				bt_login.setText(R.string.setting_user_info_login);
			} else {
				tvUserName.setText(username);
				// Fires the nickname TextWatcher, which marks the profile changed and writes the
				// same nickname back to storage.
				etNickName.setText(nickname);

				bt_login.setText(R.string.setting_user_info_logout);
			}

			int gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));

			if (gender == 1) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			} else {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}

			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");

			String bir[] = birthday.split("-");
			int bir_year = Integer.valueOf(bir[0]);
			int bir_month = Integer.valueOf(bir[1]);
			int bir_day = Integer.valueOf(bir[2]);

			tvBirthday.setText(String.format(Locale.ENGLISH, "%3$02d-%2$02d-%1$04d",
					bir_year,
					bir_month,
					bir_day
			));

			bInit = true;
			initHeight();
			initWeight();
			initStride();
			bInit = false;

			int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
			switch (unit) {
				case 0: {
					tvUnit.setText(R.string.setting_user_info_unit_metric);
					break;
				}
				case 1: {
					tvUnit.setText(R.string.setting_user_info_unit_us);
					break;
				}
			}
		} catch( Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Sends change_password with the passport as tid and both passwords passed through
	 * SysUtils.calcPasswordMd5, so the typed text is not placed in the body as is. The POST
	 * blocks; it returns the reply body, or an empty string on any exception.
	 */
	private String changePwd(String oldPwd, String newPwd) {
		HttpPost httpPost = new HttpPost("http://api.member-server.example:8081/ronaldo-member");
		JSONObject jsonBodyCmd = new JSONObject();
		JSONObject job;

		try {
			jsonBodyCmd.put("action_cmd", "change_password");
			Long tt = System.currentTimeMillis();
			jsonBodyCmd.put("seq_id", String.valueOf(tt));
			jsonBodyCmd.put("version", SysUtils.getApiVersion());
			jsonBodyCmd.put("source", "origin");

			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			job = new JSONObject();
			job.put("tid", tid);
			job.put("vid", SysUtils.getVID());
			job.put("old_password", SysUtils.calcPasswordMd5(oldPwd));
			job.put("new_password", SysUtils.calcPasswordMd5(newPwd));
			jsonBodyCmd.put("body", job);
			Log.w(TAG, "ble change password request : " + jsonBodyCmd.optString("action_cmd"));
			httpPost.setEntity(new StringEntity(jsonBodyCmd.toString()));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());

			return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch( Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A 200 shows the success toast. Every other code, listed or not, shows the same error toast.
	 * An empty or unparsable reply shows nothing and is only logged.
	 */
	Handler changePwdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String result = data.getString("result");
			Log.i(TAG, "result:" + result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				int errCode = Integer.valueOf((String) jsonObject.get("error_code"));

				Log.w(TAG, "ble change password result : " + errCode);
				switch (errCode){
					case 200 : {
						Toast.makeText(PremierSettingUserInfoActivity.this, R.string.app_change_password_success, Toast.LENGTH_SHORT).show();
						break;
					}
					case 42001:
					case 42002:
					case 42003:
					case 42004:{
						Toast.makeText(PremierSettingUserInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					}
					case 41004 : {
						Toast.makeText(PremierSettingUserInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					}
					default:{
						Toast.makeText(PremierSettingUserInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			} catch (JSONException e ) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		};
	};

	/**
	 * Uses the oldPwd and newPwd fields filled by the OK handler and posts the reply to
	 * changePwdHandler on the main thread.
	 */
	Runnable changePwdRunnable = new Runnable() {
		@Override
		public void run() {
			String result;
			result = changePwd(oldPwd, newPwd);
			Message msg = new Message();
			Bundle bdl = new Bundle();
			bdl.putString("result", result);
			msg.setData(bdl);
			changePwdHandler.sendMessage(msg);
		}
	};

    @Override
    public void onPause() {
		String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

		boolean bNeedUpdate = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(false)));
        if (passport.length() > 0 && bNeedUpdate) {
            new Thread(new updateUserInfoRunnable(Boolean.valueOf(true))).start();
        }

        super.onPause();
    }

	/**
	 * Each call starts a new thread running logoutRunnable.
	 */
	private void startLogouThread(){
		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	/**
	 * Sends logout with the passport, vid and phone details (id, name, OS, app version, model). It
	 * also sends the nation code, the SIM country in upper case, app and system language, and the
	 * bound device name, or an empty string when no device address is stored. The POST blocks; it
	 * returns the reply body, or an empty string on any exception.
	 */
	private String logout() {
		HttpPost httpPost = new HttpPost("http://api.member-server.example:8081/ronaldo-member");
		JSONObject jsonBodyCmd = new JSONObject();
		JSONObject job;

		try {
			jsonBodyCmd.put("action_cmd", "logout");
			Long tt = System.currentTimeMillis();
			jsonBodyCmd.put("seq_id", String.valueOf(tt));
			jsonBodyCmd.put("version", SysUtils.getApiVersion());
			jsonBodyCmd.put("source", "origin");

			job = new JSONObject();
			job.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			job.put("vid", SysUtils.getVID());
			job.put("phone_id", SysUtils.getPhoneId(this));
			job.put("phone_name", SysUtils.getPhoneName());
			job.put("phone_os", SysUtils.getPhoneOS(this));
			job.put("app_version", SysUtils.getAppVersion(this));
			job.put("phone_type",Build.MODEL);

			String tmp = getResources().getConfiguration().locale.getLanguage();
			// getSimCountryIso gives an empty string when no SIM country is available, and that is
			// sent as is.
			String countr =  ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();

			job.put("nation_code", SysUtils.get_nation_code(this));
			job.put("nation", countr);
			job.put("app_lang",URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			job.put("sys_lang", tmp);

			BleDeviceItem deviceItem = null;
			String deviceName = null;

			deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

			if(deviceItem.getBleDeviceAddress() != null) {
				deviceName = deviceItem.getBleDeviceName();
			}else{
				deviceName="";
			}

			job.put("device_name", Uri.encode(deviceName,"utf-8"));

			jsonBodyCmd.put("body", job);
			Log.i(TAG, "updateUserInfo request:" + jsonBodyCmd.optString("action_cmd"));
			httpPost.setEntity(new StringEntity(jsonBodyCmd.toString()));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());

			return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch( Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Worker body: runs logout and posts its reply to logoutHandler, which always finishes the
	 * local logout.
	 */
	Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			String result = logout();
			Message msg = new Message();
			Bundle bdl = new Bundle();
			bdl.putString("result", result);
			msg.setData(bdl);
			logoutHandler.sendMessage(msg);
		}
	};

	/**
	 * Whatever the reply, even empty or malformed, the finally block clears local account data and
	 * broadcasts the logout action. The receiver then closes the dialog and opens login. Returning
	 * true marks the message as handled.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String result = data.getString("result");
			Log.i(TAG, "logout result:" + result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				int errCode = Integer.valueOf((String) jsonObject.get("error_code"));
				Log.w(TAG, "ble logout result : " + errCode);
			} catch (JSONException e ) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				resetLocalUserInfo();
				Intent intent = new Intent("rungpsACTION_APP_LOGOUT");
				sendBroadcast(intent);
			}
			return true;
		}
	});

	@Override
	protected void onDestroy() {
		String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		if (passport.length() > 0 && infoChanged) {
			updateUserInfoThread = new Thread(new updateUserInfoRunnable(Boolean.valueOf(true)));
			updateUserInfoThread.start();
		}

		unregisterReceiver(receiver);

		super.onDestroy();
	}
	/**
	 * Starts BluetoothLeService with cmd set to setparams in the extras; FLAG_ACTIVITY_NEW_TASK is
	 * added to the Intent.
	 */
	protected void setparamToDevice() {
		Intent intent = new Intent(PremierSettingUserInfoActivity.this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "setparams");
		intent.putExtras(b);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

}
