/*
 * Builds a shareable picture of a device's sensor readings over a chosen background, then posts it
 * with a comment to Facebook or Twitter. The device, the display flags and the target are set in
 * newInstance, or restored from the arguments in onCreateView. onCreateView loads the background
 * from bg.png on external storage, or from a bundled drawable, and setupPreview rebuilds the
 * overlay on top of it. Changing the background goes camera or gallery → onActivityResult →
 * resizeFile → CropActivity → onActivityResult again, which decodes the crop, redraws the preview
 * and saves bg.png. The activity's share button opens openCommentDialog, which snapshots the
 * preview and hands it to shareToFacebook or shareToTwitter.
 */
package com.calnotor.fody.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotor.fody.CropActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Sensor.SensorChannel;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.FacebookManager;
import com.calnotor.fody.utils.FodyUtils;
import com.calnotor.fody.utils.TwitterManager;
import com.facebook.Request.Callback;
import com.facebook.Response;
import com.ralnelio.albumAccessor.AlbumIOFactory;

import hk.teldato.view.CustomFontTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment that holds one background bitmap and one preview container, both shared by the view
 * setup, the background flow and the share flow.
 */
public class ShareSetupFragment extends BaseFragment {
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult's switch, so
	 * they must stay distinct.
	 */
	private final static int RESULT_CODE_CAMERA = 1;
	private final static int RESULT_CODE_GALLERY = 2;
	private final static int RESULT_CODE_CROP = 3;
	
	/**
	 * Static, so the camera's output file lives past this instance; when it is null on return,
	 * onActivityResult reads the copy startCamera put in the arguments.
	 */
	private static File photoFile;
	
	/**
	 * Container that setupPreview empties and refills, and that convertViewToBitmap captures as
	 * the image to share.
	 */
	private RelativeLayout preview;
	/**
	 * The fragment owns this bitmap: each place that replaces it recycles the old one first, and
	 * setupPreview shows whatever it holds.
	 */
	private Bitmap background;
	
	/**
	 * Set by newInstance, or reloaded by id in onCreateView when the system recreated the
	 * fragment; setupPreview reads the name and the sensors from it.
	 */
	private Device device;
	/**
	 * Flags for which panels setupPreview draws: main console top right, channels 0 to 3 as rows
	 * in the bottom bar.
	 */
	private boolean displayMainConsole;
	private boolean displayChannel0;
	private boolean displayChannel1;
	private boolean displayChannel2;
	private boolean displayChannel3;
	
	/**
	 * One of SHARE_TO_FACEBOOK or SHARE_TO_TWITTER; it picks the dialog title, the comment prefix
	 * and the share path.
	 */
	private int shareTo;
	public static final int SHARE_TO_FACEBOOK = 0;
	public static final int SHARE_TO_TWITTER = 1;
	
	/**
	 * Name of the saved background under the external storage root: read in onCreateView, deleted
	 * by the restore button and written after a crop.
	 */
	String fileName = "bg.png";
	 
	/**
	 * newInstance is the only place these fields are set. They are held on the instance itself,
	 * and the arguments carry them too, so a fragment the system recreates reads them back.
	 */
	public static ShareSetupFragment newInstance(Device device, boolean displayMainConsole,
			boolean displayChannel0, boolean displayChannel1, boolean displayChannel2,
			boolean displayChannel3, int shareTo) {
		ShareSetupFragment sf = new ShareSetupFragment();
		sf.shareTo = shareTo;
		sf.device = device;
		sf.displayMainConsole = displayMainConsole;
		sf.displayChannel0 = displayChannel0;
		sf.displayChannel1 = displayChannel1;
		sf.displayChannel2 = displayChannel2;
		sf.displayChannel3 = displayChannel3;
		Bundle args = new Bundle();
		// Only the id is stored, so onCreateView reloads the device through Device.getDeviceById.
		args.putLong("device", device.getId());
		// The array order is main console, then channels 0 to 3; onCreateView reads it back by
		// index 0 to 4, so both places must change together.
		args.putBooleanArray("display", new boolean[] {displayMainConsole, displayChannel0,
				displayChannel1, displayChannel2, displayChannel3});
		args.putInt("shareTo", shareTo);
		sf.setArguments(args);
		return sf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_share_setup, container, false);
		// A null device means newInstance did not set the fields on this instance, so they all
		// come from the arguments instead.
		if (device == null) {
			device = Device.getDeviceById(getArguments().getLong("device"));
			boolean[] display = getArguments().getBooleanArray("display");
			displayMainConsole = display[0];
			displayChannel0 = display[1];
			displayChannel1 = display[2];
			displayChannel2 = display[3];
			displayChannel3 = display[4];
			shareTo = getArguments().getInt("shareTo");
		}
		
		preview = (RelativeLayout) v.findViewById(R.id.share_setup_preview);
		
		// Same path that the crop step writes and the restore button deletes.
		File file = new File(Environment.getExternalStorageDirectory()+ "/" + fileName);
        // Frees the bitmap left from an earlier view on this same instance before a new one is
        // loaded.
        if (background != null)
        	background.recycle();
        try
		{
			// A missing file throws FileNotFoundException, which selects the bundled default
			// below.
			background = BitmapFactory.decodeStream(new FileInputStream(file));
		}
		catch (FileNotFoundException e) // Default
		{
			background = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.bg1_1920);
		}
        
		// preview must be found first, since setupPreview adds its children to it.
		setupPreview();
		
		v.findViewById(R.id.share_setup_change_background).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openChangeBackgroundDialog();
			}
		});
		
		// Restore to default background
		v.findViewById(R.id.share_setup_restore_background).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete existing file
		        File file = new File(Environment.getExternalStorageDirectory()+ "/" + fileName);
		        // The result of delete is ignored, so restoring with no saved file still just
		        // shows the default.
		        file.delete();
		        
		        if (background != null)
		        	background.recycle();
		        // The old bitmap is recycled before this, so the preview is redrawn at once with
		        // the new one.
		        background = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.bg1_1920);
		        setupPreview();
			}
		});
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The share button lives in the activity's layout, not this fragment's view, so it is
		// wired and shown on resume and hidden again on pause.
		setupHomeFragmentActionBar();
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		hideHomeFragmentActionBarItems();
	}
	
	private void setupHomeFragmentActionBar() {
		// The listener is set again on each resume, so it always opens this fragment's comment
		// dialog.
		Button btn_share = (Button) getActivity().findViewById(R.id.share_setup_submit);
		btn_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCommentDialog();
			}
		});
		btn_share.setVisibility(View.VISIBLE);
	}
	
	private void hideHomeFragmentActionBarItems() {
		Button btn_share = (Button) getActivity().findViewById(R.id.share_setup_submit);
		btn_share.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("deprecation")
	private void setupPreview() {
		// Each call starts from an empty container, so the preview can be rebuilt after every
		// background change without duplicating views.
		preview.removeAllViews();
		
		// Background
		ImageView iv_background = new ImageView(getActivity());
		iv_background.setImageBitmap(background);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		iv_background.setLayoutParams(lp);
		// CENTER_CROP fills the whole preview and trims the image's overflowing sides instead of
		// letterboxing.
		iv_background.setScaleType(ScaleType.CENTER_CROP);
		preview.addView(iv_background);
		
		// Top Bar Panel
		RelativeLayout topBar = new RelativeLayout(getActivity());
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// A translucent black band (alpha 0x33, about 20%) keeps white text readable on any
		// background.
		topBar.setBackgroundColor(Color.parseColor("#33000000"));
		topBar.setLayoutParams(lp);
		topBar.setPadding(0, 0, 0, 20);
		preview.addView(topBar);
		
		// Top Left Bar (This is for displayName and Time)
		LinearLayout topLeftBar = new LinearLayout(getActivity());
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topLeftBar.setLayoutParams(lp);
		topLeftBar.setOrientation(LinearLayout.VERTICAL);
		topLeftBar.setGravity(Gravity.LEFT);
		topLeftBar.setPadding(20, 0, 0, 0);
		topBar.addView(topLeftBar);
		
		// Top Left subBar 1 (DisplayName)
		CustomFontTextView tv_displayName = new CustomFontTextView(getActivity());
		tv_displayName.setText(device.deviceName);
		
		// Fixed width when the main console is shown, so the name leaves room for it
		LinearLayout.LayoutParams llp;
		// The fixed width, with end ellipsis and a single line, keeps a long device name clear of
		// the right column that the main console fills.
		if (displayMainConsole) {
			llp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.spinner_width), LayoutParams.WRAP_CONTENT);
		} else {
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		tv_displayName.setLayoutParams(llp);
		tv_displayName.setEllipsize(TruncateAt.END);
		tv_displayName.setSingleLine(true);
		tv_displayName.setLines(1);

		tv_displayName.setTextColor(Color.parseColor("#FFFFFF"));
		tv_displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		topLeftBar.addView(tv_displayName);
		
		// Top Left subBar 2 (Time)
		Calendar c = Calendar.getInstance();
		// The time is fixed when setupPreview runs and is not updated afterwards.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		CustomFontTextView tv_currentTime = new CustomFontTextView(getActivity());
		tv_currentTime.setText(df.format(c.getTime()));
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv_currentTime.setLayoutParams(llp);
		tv_currentTime.setTextColor(Color.parseColor("#FFFFFF"));
		tv_currentTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		topLeftBar.addView(tv_currentTime);
		
		
		// Top Right Bar (This is for OD main)
		LinearLayout topRightBar = new LinearLayout(getActivity());
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		topRightBar.setLayoutParams(lp);
		topRightBar.setOrientation(LinearLayout.VERTICAL);
		topRightBar.setGravity(Gravity.RIGHT);
		topRightBar.setPadding(0, 0, 20, 0);
		topBar.addView(topRightBar);
		
		// Main Console
		if (displayMainConsole) {
			Sensor sensor = device.sensorForChannel(SensorChannel.MAIN_CONSOLE);
			SensorData data = sensor.data;
			{
				// Top Right Bar (indoor info)
				LinearLayout topRightRow1 = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_topRightRow1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				topRightRow1.setLayoutParams(llp_topRightRow1);
				topRightRow1.setOrientation(LinearLayout.HORIZONTAL);
				topRightRow1.setGravity(Gravity.CENTER_VERTICAL);
				topRightRow1.setPadding(0, 20, 0, 20);
				topRightBar.addView(topRightRow1);
				
				// Top Right Row 1 (indoor icon)
				ImageView iv_indoor = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_indoor = new LinearLayout.LayoutParams(80, 80);
				llp_iv_indoor.setMargins(0, 0, 0, 0);
				iv_indoor.setLayoutParams(llp_iv_indoor);
				iv_indoor.setImageResource(R.drawable.share_indoor);
				topRightRow1.addView(iv_indoor);
				
				// Top Right Row 1 (indoor temperature)
				String temperature = FodyUtils.convertedTemperatureString(data.currentTemp, 1) + UnitManager.getInstance().getTemperatureUnitString();
				CustomFontTextView tv_temperature = new CustomFontTextView(getActivity());
				tv_temperature.setText(temperature);
				LinearLayout.LayoutParams llp_tv_temperature = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv_temperature.setLayoutParams(llp_tv_temperature);
				tv_temperature.setTextColor(Color.parseColor("#FFFFFF"));
				tv_temperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				topRightRow1.addView(tv_temperature);
				
				// Top Right Row 2 (weather and humidity)
				LinearLayout topRightRow2 = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_topRightRow2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				topRightRow2.setLayoutParams(llp_topRightRow2);
				topRightRow2.setOrientation(LinearLayout.HORIZONTAL);
				topRightRow2.setGravity(Gravity.BOTTOM);
				topRightBar.addView(topRightRow2);
				
				// Top Right Row 2 (weather)
				ImageView iv_weather = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_weather = new LinearLayout.LayoutParams(126, 70);
				llp_iv_weather.setMargins(0, 0, 20, 0);
				iv_weather.setLayoutParams(llp_iv_weather);
				// convertedShareWeatherString returns a drawable resource id for the weather
				// value, not text.
				iv_weather.setImageResource(FodyUtils.convertedShareWeatherString(data.weather));
				topRightRow2.addView(iv_weather);
				
				// Top Right Row 2 (humid)
				String humidity = FodyUtils.convertedHumidityString(data.currentHumid) + "%";
				CustomFontTextView tv_humidity = new CustomFontTextView(getActivity());
				tv_humidity.setText(humidity);
				LinearLayout.LayoutParams llp_tv_humidity = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv_humidity.setLayoutParams(llp_tv_humidity);
		        tv_humidity.setTextColor(Color.parseColor("#FFFFFF"));
		        tv_humidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		        topRightRow2.addView(tv_humidity);
		        
		        
		        // The extra row for pressure.
		        LinearLayout topLeftBar2 = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_topLeftBar2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				topLeftBar2.setLayoutParams(llp_topLeftBar2);
				topLeftBar2.setOrientation(LinearLayout.HORIZONTAL);
				topLeftBar2.setGravity(Gravity.CENTER_VERTICAL);
				topLeftBar.addView(topLeftBar2);
				
				// Top Left Bar (Pressure State)
				CustomFontTextView tv_pressure_state = new CustomFontTextView(getActivity());
				tv_pressure_state.setText(UnitManager.getInstance().getPressureStateUnitString());
				LinearLayout.LayoutParams llp_pressure_state = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv_pressure_state.setLayoutParams(llp_pressure_state);
				tv_pressure_state.setTextColor(Color.parseColor("#FFFFFF"));
				tv_pressure_state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				topLeftBar2.addView(tv_pressure_state);
				
				// Top Left Bar (Pressure Icon)
				ImageView press_icon = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_press_icon = new LinearLayout.LayoutParams(60, 60);
				llp_press_icon.setMargins(10, 0, 10, 0);
				press_icon.setLayoutParams(llp_press_icon);
				press_icon.setImageResource(R.drawable.share_pressure_icon);
				topLeftBar2.addView(press_icon);
				
				// Top Left Bar (Current Pressure)
				String pressure_temp = FodyUtils.convertedPressureString(data);
				String pressure = pressure_temp + UnitManager.getInstance().getPressureUnitString();
				CustomFontTextView tv_pressure = new CustomFontTextView(getActivity());
				tv_pressure.setText(pressure);
				LinearLayout.LayoutParams llp_pressure = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv_pressure.setLayoutParams(llp_pressure);
				tv_pressure.setTextColor(Color.parseColor("#FFFFFF"));
				tv_pressure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				topLeftBar2.addView(tv_pressure);
		        
		        
			}
		}
		
		// Bottom Bar
		LinearLayout bottomBar = new LinearLayout(getActivity());
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams(lp);
		bottomBar.setOrientation(LinearLayout.VERTICAL);
		preview.addView(bottomBar);
		
		// Set true once any channel row exists, so each later row gets a 20 px top margin; with
		// channels 3 and 1 shown, row 3 has no margin and row 1 has 20.
		boolean gapNeeded = false;
		
		// Channel3
		if (displayChannel3) {
			Sensor sensor = device.sensorForChannel(SensorChannel.CHANNEL_3);
			SensorData data = sensor.data;
			{
				// SubBar 1 (for CH3)
				LinearLayout subBottomBar = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_subBottomBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				subBottomBar.setLayoutParams(llp_subBottomBar);
				subBottomBar.setOrientation(LinearLayout.HORIZONTAL);
				subBottomBar.setBackgroundColor(Color.parseColor("#33000000"));
				subBottomBar.setPadding(20, 0, 20, 0);
				bottomBar.addView(subBottomBar);
				
				// SubBarSub 1 (Outdoor)
				ImageView iv_outdoor = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_outdoor = new LinearLayout.LayoutParams(80, 80);
				llp_iv_outdoor.setMargins(0, 0, 0, 0);
				llp_iv_outdoor.gravity = Gravity.CENTER_VERTICAL;
				iv_outdoor.setLayoutParams(llp_iv_outdoor);
				iv_outdoor.setImageResource(R.drawable.share_outdoor);
				subBottomBar.addView(iv_outdoor);
				
				// SubBarSub 2 (Outdoor Number)
				CustomFontTextView tv_outdoor_num = new CustomFontTextView(getActivity());
				LinearLayout.LayoutParams llp_tv_outdoor_num = new LinearLayout.LayoutParams(80, 80);
				// The negative left margin pulls the channel digit 45 px back over the 80 px
				// outdoor icon, and the top margin lowers it, so the digit overlays the icon.
				llp_tv_outdoor_num.setMargins(-45, 20, 0, 0);
				llp_tv_outdoor_num.gravity = Gravity.CENTER_VERTICAL;
				tv_outdoor_num.setLayoutParams(llp_tv_outdoor_num);
				tv_outdoor_num.setText("3");
				tv_outdoor_num.setTextColor(Color.parseColor("#FFFFFF"));
				tv_outdoor_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_outdoor_num);
				
				// SubBarSub 3 (Temperature)
				String temperature = FodyUtils.convertedTemperatureString(data.currentTemp, 1) + UnitManager.getInstance().getTemperatureUnitString();
				CustomFontTextView tv_temperature = new CustomFontTextView(getActivity());
				tv_temperature.setText(temperature);
				LinearLayout.LayoutParams llp_tv_temperature = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_temperature.gravity = Gravity.CENTER_VERTICAL;
				tv_temperature.setLayoutParams(llp_tv_temperature);
				tv_temperature.setTextColor(Color.parseColor("#FFFFFF"));
				tv_temperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_temperature);
				
				// SubBarSub 4 (Humid Icon)
				ImageView iv_humidity = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_humidity = new LinearLayout.LayoutParams(60, 60);
				llp_iv_humidity.setMargins(20, 0, 20, 0);
				llp_iv_humidity.gravity = Gravity.CENTER_VERTICAL;
				iv_humidity.setLayoutParams(llp_iv_humidity);
				iv_humidity.setImageResource(R.drawable.share_humid_icon);
				subBottomBar.addView(iv_humidity);
				
				// SubBarSub 5 (Humid)
				String humidity = FodyUtils.convertedHumidityString(data.currentHumid) + "%";
				CustomFontTextView tv_humidity = new CustomFontTextView(getActivity());
				tv_humidity.setText(humidity);
				LinearLayout.LayoutParams llp_tv_humidity = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_humidity.gravity = Gravity.CENTER_VERTICAL;
				tv_humidity.setLayoutParams(llp_tv_humidity);
				tv_humidity.setTextColor(Color.parseColor("#FFFFFF"));
				tv_humidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_humidity);
				
				// Tells the channel 2, 1 and 0 rows to add their top gap.
				gapNeeded = true;
			}
		}
		
		// Channel2
		if (displayChannel2) {
			Sensor sensor = device.sensorForChannel(SensorChannel.CHANNEL_2);
			SensorData data = sensor.data;
			{
				// SubBar 1 (for CH2)
				LinearLayout subBottomBar = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_subBottomBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Only rows after another row get the gap, so the topmost row sits flush against
				// the bar.
				if (gapNeeded)
					llp_subBottomBar.setMargins(0, 20, 0, 0);
				subBottomBar.setLayoutParams(llp_subBottomBar);
				subBottomBar.setOrientation(LinearLayout.HORIZONTAL);
				subBottomBar.setBackgroundColor(Color.parseColor("#33000000"));
				subBottomBar.setPadding(20, 0, 20, 0);
				bottomBar.addView(subBottomBar);
				
				// SubBarSub 1 (Outdoor)
				ImageView iv_outdoor = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_outdoor = new LinearLayout.LayoutParams(80, 80);
				llp_iv_outdoor.setMargins(0, 0, 0, 0);
				llp_iv_outdoor.gravity = Gravity.CENTER_VERTICAL;
				iv_outdoor.setLayoutParams(llp_iv_outdoor);
				iv_outdoor.setImageResource(R.drawable.share_outdoor);
				subBottomBar.addView(iv_outdoor);
				
				// SubBarSub 2 (Outdoor Number)
				CustomFontTextView tv_outdoor_num = new CustomFontTextView(getActivity());
				LinearLayout.LayoutParams llp_tv_outdoor_num = new LinearLayout.LayoutParams(80, 80);
				llp_tv_outdoor_num.setMargins(-45, 20, 0, 0);
				llp_tv_outdoor_num.gravity = Gravity.CENTER_VERTICAL;
				tv_outdoor_num.setLayoutParams(llp_tv_outdoor_num);
				tv_outdoor_num.setText("2");
				tv_outdoor_num.setTextColor(Color.parseColor("#FFFFFF"));
				tv_outdoor_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_outdoor_num);
				
				// SubBarSub 3 (Temperature)
				String temperature = FodyUtils.convertedTemperatureString(data.currentTemp, 1) + UnitManager.getInstance().getTemperatureUnitString();
				CustomFontTextView tv_temperature = new CustomFontTextView(getActivity());
				tv_temperature.setText(temperature);
				LinearLayout.LayoutParams llp_tv_temperature = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_temperature.gravity = Gravity.CENTER_VERTICAL;
				tv_temperature.setLayoutParams(llp_tv_temperature);
				tv_temperature.setTextColor(Color.parseColor("#FFFFFF"));
				tv_temperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_temperature);
				
				// SubBarSub 4 (Humid Icon)
				ImageView iv_humidity = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_humidity = new LinearLayout.LayoutParams(60, 60);
				llp_iv_humidity.setMargins(20, 0, 20, 0);
				llp_iv_humidity.gravity = Gravity.CENTER_VERTICAL;
				iv_humidity.setLayoutParams(llp_iv_humidity);
				iv_humidity.setImageResource(R.drawable.share_humid_icon);
				subBottomBar.addView(iv_humidity);
				
				// SubBarSub 5 (Humid)
				String humidity = FodyUtils.convertedHumidityString(data.currentHumid) + "%";
				CustomFontTextView tv_humidity = new CustomFontTextView(getActivity());
				tv_humidity.setText(humidity);
				LinearLayout.LayoutParams llp_tv_humidity = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_humidity.gravity = Gravity.CENTER_VERTICAL;
				tv_humidity.setLayoutParams(llp_tv_humidity);
				tv_humidity.setTextColor(Color.parseColor("#FFFFFF"));
				tv_humidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_humidity);
				
				gapNeeded = true;
			}
		}
		
		// Channel 1
		if (displayChannel1) {
			Sensor sensor = device.sensorForChannel(SensorChannel.CHANNEL_1);
			SensorData data = sensor.data;
			{
				// SubBar 1 (for CH1)
				LinearLayout subBottomBar = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_subBottomBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (gapNeeded)
					llp_subBottomBar.setMargins(0, 20, 0, 0);
				subBottomBar.setLayoutParams(llp_subBottomBar);
				subBottomBar.setOrientation(LinearLayout.HORIZONTAL);
				subBottomBar.setBackgroundColor(Color.parseColor("#33000000"));
				subBottomBar.setPadding(20, 0, 20, 0);
				bottomBar.addView(subBottomBar);
				
				// SubBarSub 1 (Outdoor)
				ImageView iv_outdoor = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_outdoor = new LinearLayout.LayoutParams(80, 80);
				llp_iv_outdoor.setMargins(0, 0, 0, 0);
				llp_iv_outdoor.gravity = Gravity.CENTER_VERTICAL;
				iv_outdoor.setLayoutParams(llp_iv_outdoor);
				iv_outdoor.setImageResource(R.drawable.share_outdoor);
				subBottomBar.addView(iv_outdoor);
				
				// SubBarSub 2 (Outdoor Number)
				CustomFontTextView tv_outdoor_num = new CustomFontTextView(getActivity());
				LinearLayout.LayoutParams llp_tv_outdoor_num = new LinearLayout.LayoutParams(80, 80);
				llp_tv_outdoor_num.setMargins(-45, 20, 0, 0);
				llp_tv_outdoor_num.gravity = Gravity.CENTER_VERTICAL;
				tv_outdoor_num.setLayoutParams(llp_tv_outdoor_num);
				tv_outdoor_num.setText("1");
				tv_outdoor_num.setTextColor(Color.parseColor("#FFFFFF"));
				tv_outdoor_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_outdoor_num);
				
				// SubBarSub 3 (Temperature)
				String temperature = FodyUtils.convertedTemperatureString(data.currentTemp, 1) + UnitManager.getInstance().getTemperatureUnitString();
				CustomFontTextView tv_temperature = new CustomFontTextView(getActivity());
				tv_temperature.setText(temperature);
				LinearLayout.LayoutParams llp_tv_temperature = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_temperature.gravity = Gravity.CENTER_VERTICAL;
				tv_temperature.setLayoutParams(llp_tv_temperature);
				tv_temperature.setTextColor(Color.parseColor("#FFFFFF"));
				tv_temperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_temperature);
				
				// SubBarSub 4 (Humid Icon)
				ImageView iv_humidity = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_humidity = new LinearLayout.LayoutParams(60, 60);
				llp_iv_humidity.setMargins(20, 0, 20, 0);
				llp_iv_humidity.gravity = Gravity.CENTER_VERTICAL;
				iv_humidity.setLayoutParams(llp_iv_humidity);
				iv_humidity.setImageResource(R.drawable.share_humid_icon);
				subBottomBar.addView(iv_humidity);
				
				// SubBarSub 5 (Humid)
				String humidity = FodyUtils.convertedHumidityString(data.currentHumid) + "%";
				CustomFontTextView tv_humidity = new CustomFontTextView(getActivity());
				tv_humidity.setText(humidity);
				LinearLayout.LayoutParams llp_tv_humidity = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_humidity.gravity = Gravity.CENTER_VERTICAL;
				tv_humidity.setLayoutParams(llp_tv_humidity);
				tv_humidity.setTextColor(Color.parseColor("#FFFFFF"));
				tv_humidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_humidity);
				
				gapNeeded = true;
			}
		}
		
		// Channel 0
		if (displayChannel0) {
			
			{
				// Channel 0 draws two rows: this one with temperature and humidity, and a second
				// with wind and rain.
				Sensor sensor = device.sensorForChannel(SensorChannel.CHANNEL_0);
				SensorData data = sensor.data;
				// SubBar 1 (for CH0)
				LinearLayout subBottomBar = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_subBottomBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (gapNeeded)
					llp_subBottomBar.setMargins(0, 20, 0, 0);
				subBottomBar.setLayoutParams(llp_subBottomBar);
				subBottomBar.setOrientation(LinearLayout.HORIZONTAL);
				subBottomBar.setBackgroundColor(Color.parseColor("#33000000"));
				subBottomBar.setPadding(20, 0, 20, 0);
				bottomBar.addView(subBottomBar);
				
				// SubBarSub 1 (Outdoor)
				ImageView iv_outdoor = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_outdoor = new LinearLayout.LayoutParams(80, 80);
				llp_iv_outdoor.setMargins(0, 0, 0, 0);
				llp_iv_outdoor.gravity = Gravity.CENTER_VERTICAL;
				iv_outdoor.setLayoutParams(llp_iv_outdoor);
				iv_outdoor.setImageResource(R.drawable.share_outdoor);
				subBottomBar.addView(iv_outdoor);
				
				// SubBarSub 2 (Outdoor Number)
				CustomFontTextView tv_outdoor_num = new CustomFontTextView(getActivity());
				LinearLayout.LayoutParams llp_tv_outdoor_num = new LinearLayout.LayoutParams(80, 80);
				llp_tv_outdoor_num.setMargins(-45, 20, 0, 0);
				llp_tv_outdoor_num.gravity = Gravity.CENTER_VERTICAL;
				tv_outdoor_num.setLayoutParams(llp_tv_outdoor_num);
				tv_outdoor_num.setText("0");
				tv_outdoor_num.setTextColor(Color.parseColor("#FFFFFF"));
				tv_outdoor_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_outdoor_num);
				
				// SubBarSub 3 (Temperature)
				String temperature = FodyUtils.convertedTemperatureString(data.currentTemp, 1) + UnitManager.getInstance().getTemperatureUnitString();
				CustomFontTextView tv_temperature = new CustomFontTextView(getActivity());
				tv_temperature.setText(temperature);
				LinearLayout.LayoutParams llp_tv_temperature = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_temperature.gravity = Gravity.CENTER_VERTICAL;
				tv_temperature.setLayoutParams(llp_tv_temperature);
				tv_temperature.setTextColor(Color.parseColor("#FFFFFF"));
				tv_temperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_temperature);
				
				// SubBarSub 4 (Humid Icon)
				ImageView iv_humidity = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_humidity = new LinearLayout.LayoutParams(60, 60);
				llp_iv_humidity.setMargins(20, 0, 20, 0);
				llp_iv_humidity.gravity = Gravity.CENTER_VERTICAL;
				iv_humidity.setLayoutParams(llp_iv_humidity);
				iv_humidity.setImageResource(R.drawable.share_humid_icon);
				subBottomBar.addView(iv_humidity);
				
				// SubBarSub 5 (Humid)
				String humidity = FodyUtils.convertedHumidityString(data.currentHumid) + "%";
				CustomFontTextView tv_humidity = new CustomFontTextView(getActivity());
				tv_humidity.setText(humidity);
				LinearLayout.LayoutParams llp_tv_humidity = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_humidity.gravity = Gravity.CENTER_VERTICAL;
				tv_humidity.setLayoutParams(llp_tv_humidity);
				tv_humidity.setTextColor(Color.parseColor("#FFFFFF"));
				tv_humidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar.addView(tv_humidity);
			
				
				// SubBar 2 (for CH0)
				LinearLayout subBottomBar1 = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp_subBottomBar1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				subBottomBar1.setLayoutParams(llp_subBottomBar1);
				subBottomBar1.setOrientation(LinearLayout.HORIZONTAL);
				subBottomBar1.setBackgroundColor(Color.parseColor("#33000000"));
				subBottomBar1.setPadding(20, 0, 20, 0);
				bottomBar.addView(subBottomBar1);
				
				// SubBar1Sub 1 (Wind Speed Icon)
				ImageView iv_windspeed = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_windspeed = new LinearLayout.LayoutParams(60, 60);
				llp_iv_windspeed.setMargins(20, 0, 20, 0);
				llp_iv_windspeed.gravity = Gravity.CENTER_VERTICAL;
				iv_windspeed.setLayoutParams(llp_iv_windspeed);
				iv_windspeed.setImageResource(R.drawable.share_wind_icon);
				subBottomBar1.addView(iv_windspeed);
				
				// SubBar1Sub 2 (Wind Speed)
				String windspeed = FodyUtils.convertedWindSpeedString(data.windSpeedCurrent, 1) + UnitManager.getInstance().getWindSpeedUnitString();
				CustomFontTextView tv_windspeed = new CustomFontTextView(getActivity());
				tv_windspeed.setText(windspeed);
				LinearLayout.LayoutParams llp_tv_windspeed = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_windspeed.gravity = Gravity.CENTER_VERTICAL;
				tv_windspeed.setLayoutParams(llp_tv_windspeed);
				tv_windspeed.setTextColor(Color.parseColor("#FFFFFF"));
				tv_windspeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar1.addView(tv_windspeed);
				
				// SubBar1Sub 3 (Rainfall Icon)
				ImageView iv_rainfall = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_rainfall = new LinearLayout.LayoutParams(60, 60);
				llp_iv_rainfall.setMargins(20, 0, 20, 0);
				llp_iv_rainfall.gravity = Gravity.CENTER_VERTICAL;
				iv_rainfall.setLayoutParams(llp_iv_rainfall);
				iv_rainfall.setImageResource(R.drawable.share_rain_icon);
				subBottomBar1.addView(iv_rainfall);

				// SubBar1Sub 4 (Rainfall)
				String rainfall = FodyUtils.convertedRainFallString(FodyUtils.getRainfall(data), 1) + UnitManager.getInstance().getRainfallUnitString();
				CustomFontTextView tv_rainfall = new CustomFontTextView(getActivity());
				tv_rainfall.setText(rainfall);
				LinearLayout.LayoutParams llp_tv_rainfall  = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_rainfall.gravity = Gravity.CENTER_VERTICAL;
				tv_rainfall.setLayoutParams(llp_tv_rainfall);
				tv_rainfall.setTextColor(Color.parseColor("#FFFFFF"));
				tv_rainfall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar1.addView(tv_rainfall);
				
				// SubBar1Sub 5 (Wind Direction Icon)
				ImageView iv_windDir = new ImageView(getActivity());
				LinearLayout.LayoutParams llp_iv_windDir = new LinearLayout.LayoutParams(60, 60);
				llp_iv_windDir.setMargins(20, 0, 20, 0);
				llp_iv_windDir.gravity = Gravity.CENTER_VERTICAL;
				iv_windDir.setLayoutParams(llp_iv_windDir);
				iv_windDir.setImageResource(R.drawable.share_direction_icon);
				subBottomBar1.addView(iv_windDir);
				
				// SubBar1Sub 6 (Wind Direction)
				String windDir = FodyUtils.convertedWindAngleToDirection(data.windDirection);
				CustomFontTextView tv_windDir = new CustomFontTextView(getActivity());
				tv_windDir.setText(windDir);
				LinearLayout.LayoutParams llp_tv_windDir = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_tv_windDir.gravity = Gravity.CENTER_VERTICAL;
				llp_tv_windDir.setMargins(0, 0, 0, 0);
				tv_windDir.setLayoutParams(llp_tv_windDir);
				tv_windDir.setTextColor(Color.parseColor("#FFFFFF"));
				tv_windDir.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				subBottomBar1.addView(tv_windDir);
			}
		}
	}
	
	/**
	 * Copies the drawing cache with createBitmap before disabling the cache, so the returned
	 * bitmap stays valid after the cache is released.
	 */
	private Bitmap convertViewToBitmap(View view){
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return bm;
	} 
	
	/**
	 * Shows the snapshot with a comment box; submit builds the final text and starts the share for
	 * the chosen target.
	 */
	private void openCommentDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_share_comment);
		
		// Any other shareTo value keeps the layout's default title.
		if (shareTo == SHARE_TO_FACEBOOK)
			((TextView) dialog.findViewById(R.id.dialog_share_title)).setText(getString(R.string.sharingfb_title));
		else if (shareTo == SHARE_TO_TWITTER)
			((TextView) dialog.findViewById(R.id.dialog_share_title)).setText(getString(R.string.sharingtt_title));
		
		// The snapshot is taken once when the dialog opens; the same bitmap is previewed here and
		// uploaded on submit.
		final Bitmap shareImage = convertViewToBitmap(preview); 
		ImageView iv_preview = (ImageView) dialog.findViewById(R.id.dialog_share_preview);
		iv_preview.setImageBitmap(shareImage);
		
		final EditText et_comment = (EditText) dialog.findViewById(R.id.dialog_share_comment);
		// Caps the comment at 100 characters; the watcher below shows what remains.
		et_comment.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
		final TextView tv_comment_count = (TextView) dialog.findViewById(R.id.dialog_share_comment_count);
		et_comment.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the characters left, for example 30 typed gives 70; the setText("") below
				// fires this so the counter starts at 100.
				tv_comment_count.setText((100-s.length())+"");
			}
		});
		
		// Start with an empty comment
		et_comment.setText("");
		
		dialog.findViewById(R.id.dialog_share_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			
				// Facebook gets only the user's text; Twitter gets the header, the current HH:mm
				// time and the device name, then the user's text.
				String comment = "";
				if(shareTo == SHARE_TO_FACEBOOK)
					comment = "";
				else
					comment = getString(R.string.sharing_comment_header) + df.format(c.getTime()) + ", " + device.deviceName;
				
				// A blank or all-space comment adds nothing; otherwise its trimmed text goes after
				// a newline.
				if (!et_comment.getEditableText().toString().trim().equals("")) {
					comment += "\n" + et_comment.getEditableText().toString().trim();
				}
				if (shareTo == SHARE_TO_FACEBOOK) {
					shareToFacebook(shareImage, comment);
				} else if (shareTo == SHARE_TO_TWITTER) {
					shareToTwitter(shareImage, comment);
				}
				// Closed right after the share starts; progress is shown by the share methods' own
				// dialogs.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Offers camera or gallery; the item index matches the order of the array passed to setItems.
	 */
	private void openChangeBackgroundDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// startCamera's exceptions are only printed, so a failure closes the dialog
					// with no message.
					try {
						startCamera();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					// The gallery returns a content Uri, which onActivityResult turns into a file
					// path.
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, RESULT_CODE_GALLERY);
					break;
				}
			}

		};
		
		ab.setItems(new String[] { getString(R.string.sharing_camera), getString(R.string.sharing_gallery) }, listener);
		
		AlertDialog a = ab.create();
		a.show();
	}
	
	/**
	 * Uses the app's external files directory, or the internal files directory when external
	 * storage gives null.
	 */
	public File getStorageDir() {
		File f = getActivity().getExternalFilesDir(null);
		if (f == null) {
			// fall back to internal storage when external storage is unavailable
			f = getActivity().getFilesDir();
		}
		return f;
	}
	
	/**
	 * Shows a spinning progress dialog, then shares through FacebookManager; the callback closes
	 * the dialog and reports the outcome in a toast.
	 */
	private void shareToFacebook(Bitmap image, final String comment) {
		// Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog, null);
		
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setText(getString(R.string.sharedata));

		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(getString(R.string.sharedata));

		builder.setView(layout);
		builder.setCancelable(true);

		ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
		// Sets one rotation cycle to 1000 ms, replacing the duration from the animation resource.
		animation.setDuration(1000);
		loading.startAnimation(animation);

		final AlertDialog progressDialog = builder.create();

		// Setup cancel button listener
		View cancel = layout.findViewById(R.id.alert_cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only closes the dialog; the share request keeps going and its callback still
				// runs.
				progressDialog.dismiss();
			}

		});

		progressDialog.show();

		// The answer may come after the user has left this screen, so the activity is kept at hand.
		final Activity activity = getActivity();
		new FacebookManager(getActivity());
		// The callback dismisses the progress dialog whether or not the user closed it already.
		FacebookManager.share(getActivity(), image, comment, new Callback() {
			@Override
			public void onCompleted(Response response) {
				progressDialog.dismiss();

				// A null error counts as success; any error gives the failure toast.
				if (response.getError() == null)
					Toast.makeText(activity, activity.getString(R.string.sharefb_succeed), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(activity, activity.getString(R.string.sharefb_fail), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Writes the image as quality-100 JPEG to share.jpg, overwriting the last one; any exception
	 * gives null, which is passed on to tweetMessage as is.
	 */
	private File writeBitmapToFile(Bitmap image) {
		try {
			String filename = "share.jpg";
			File file = new File(getStorageDir(), filename);

			FileOutputStream os = new FileOutputStream(file);
			image.compress(CompressFormat.JPEG, 100, os);
			os.close();

			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * Logs in first; only on success is the progress dialog shown and the tweet sent, while a
	 * failed or cancelled login does nothing here.
	 */
	private void shareToTwitter(final Bitmap image, final String comment) {
		TwitterManager.oauthlogin(new TwitterManager.TwitterLoginCallback() {
			@Override
			public void onLoginSuccess() {
				// Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.custom_dialog, null);
				
				TextView message = (TextView) layout.findViewById(R.id.message);
				message.setText(getString(R.string.sharedata));
		
				TextView title = (TextView) layout.findViewById(R.id.title);
				title.setText(getString(R.string.sharedata));
		
				builder.setView(layout);
				builder.setCancelable(true);
		
				ImageView loading = (ImageView) layout.findViewById(R.id.loading_icon);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_anim);
				animation.setDuration(1000);
				loading.startAnimation(animation);
		
				final AlertDialog progressDialog = builder.create();
		
				// Nothing in this file dismisses this dialog; it is handed to tweetMessage with
				// the file and the comment.
				progressDialog.show();
				
				TwitterManager.tweetMessage(writeBitmapToFile(image), comment, progressDialog);
			}
			
			@Override
			public void onLoginFail() {
			}
			
			@Override
			public void onLoginCancelled() {
			}
		});
	}
	 
	/**
	 * Handles the three results: a camera photo or a gallery pick is resized then cropped, and the
	 * crop becomes the new background.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		File f;
		
		switch (requestCode) {
		case RESULT_CODE_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// get image from camera
				try {
					// photoFile is null when the process was restarted during capture; startCamera
					// saved the same file in the arguments for this case.
					if (photoFile == null) {
						photoFile = (File) getArguments().getSerializable("photo");
					}
					// resize first so that crop is faster; rotation from ExifInterface is applied while decoding
					f = resizeFile(photoFile, 720, 720);
					if (f != null) {
						cropImage(f);
					}
				} catch (OutOfMemoryError e) {
					Toast.makeText(getActivity(), "OutOfMemoryError", Toast.LENGTH_SHORT).show();
				} 
			} else {
				// cancelled or failed
				Toast.makeText(getActivity(), "Fail to take photo.", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case RESULT_CODE_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri selectedImage = data.getData();
					// Asks the media provider for the DATA column, which holds the image's file
					// path.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
					Cursor cursor = getActivity().getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					// Only the first row is read; a single picked image gives one row.
					cursor.moveToFirst();
	
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();
					// A provider that gives no file path leaves the background as it is.
					if (picturePath == null) {
						break;
					}
	
					// images from the gallery are resized as well
					f = resizeFile(new File(picturePath), 720, 720);
					if (f != null) {
						cropImage(f);
					}
				} catch (OutOfMemoryError e) {
					Toast.makeText(getActivity(), "OutOfMemoryError", Toast.LENGTH_SHORT).show();
				} 
			}
			break;
			
		case RESULT_CODE_CROP:
			// CropActivity returns the cropped file as a serializable extra; with no data or no
			// file the background stays as it is.
			if (data != null) {
				f = (File) data.getSerializableExtra("resultImage");
				if (f == null)
					break;
				try {
					Options options = new Options();
					// Decodes the crop in full colour, unlike the RGB_565 used for the resize
					// step.
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					if (background != null)
						background.recycle();
					background = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
					
					// Redrawn before saving, so the new background shows even if the write below
					// fails.
					setupPreview();
					
					// Write file
					File file = new File(Environment.getExternalStorageDirectory()+ "/" + fileName);
					try
					{
						FileOutputStream fos = new FileOutputStream(file);
						background.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				} catch (OutOfMemoryError e) {
					Toast.makeText(getActivity(), "OutOfMemoryError", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Does nothing when no activity can take a picture; otherwise it sends the camera a file to
	 * write into.
	 */
	private void startCamera() throws Exception
    {
        if (isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE))
        {
            // The file is kept both in the static field and in the arguments, since the process
            // can end while the camera is in front.
            photoFile = AlbumIOFactory.createCameraFile();
            // The arguments keep the path too, for a process that ends while the camera is in
            // front.
            getArguments().putSerializable("photo", photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file must already exist as a regular file; these exceptions are caught by the
            // dialog listener that called this.
            if (photoFile.isFile() == false)
                throw new Exception("Destination file is not file");
            if (photoFile.exists() == false)
                throw new Exception("Destination file does not exist");
            
            // EXTRA_OUTPUT makes the camera write the full-size photo to photoFile, so
            // onActivityResult reads the file and not the intent data.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, RESULT_CODE_CAMERA);
        }
    }
	
	/**
	 * True when at least one activity resolves the action with MATCH_DEFAULT_ONLY, the category
	 * startActivity uses.
	 */
	private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
		 
	/**
	 * Maps the three pure rotation tags to degrees; every other tag, including the flipped ones,
	 * gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) {        
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
	    return 0;    
	} 
	
	/**
	 * Writes a sampled and rotated copy to background.png in the storage directory, overwriting
	 * the last one, and returns that file; null only when decoding fails.
	 */
	private File resizeFile(File f, int reqWidth, int reqHeight) {
		Bitmap bitmap = decodeSampledBitmapFromFile(f, reqWidth, reqHeight);
		// Callers take null as no image to crop.
		if (bitmap == null) {
			return null;
		}
		
		//the new picture name
		String filename = "background.png";
		//create a file to write bitmap data
		File compressedFile = new File(getStorageDir(), filename);

		try
		{
		    // createNewFile is harmless when the file exists; the FileOutputStream below truncates
		    // it anyway.
		    compressedFile.createNewFile();
		    //write the bytes in file
		    ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		    bitmap.compress(CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
		    byte[] bitmapdata = bos.toByteArray();

		    FileOutputStream fos;
			fos = new FileOutputStream(compressedFile);
	        fos.write(bitmapdata);
	        fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Only the written file is needed from here on, so the pixels are freed now.
		bitmap.recycle();
		
		return compressedFile;
	}
	
	/**
	 * Decodes the bounds first, picks inSampleSize, then decodes the sampled image and rotates it
	 * by its EXIF orientation.
	 */
	private static Bitmap decodeSampledBitmapFromFile(File f,
	        int reqWidth, int reqHeight) {
		String path = f.getAbsolutePath();

		// First decode with inJustDecodeBounds=true to check dimensions
		final Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
	 
		// Calculate inSampleSize
		int height = options.outHeight;
	    int width = options.outWidth;
	    // RGB_565 uses two bytes a pixel with no alpha, half of ARGB_8888, which lowers the risk
	    // of OutOfMemoryError.
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    int inSampleSize = 1;
	 
	    // Height decides first, then width can raise it: 4000x3000 gives round(3000/720)=4, width
	    // 4000/4=1000 is over 720, so round(4000/720)=6.
	    if (height > reqHeight) {
	        inSampleSize = Math.round((float)height / (float)reqHeight);
	    }
	    // For a 3000x4000 photo, height gives round(4000/720)=6 and width 3000/6=500 is within
	    // 720, so 6 stays.
	    int expectedWidth = width / inSampleSize;
	    if (expectedWidth > reqWidth) {
	    	inSampleSize = Math.round((float)width / (float)reqWidth);
	    }
	    options.inSampleSize = inSampleSize;
	    
	    // Turned back off so the second decode returns pixels and not only the bounds.
	    options.inJustDecodeBounds = false;
	    
	    //use android default library to get exif
	    ExifInterface exif = null;
		try {
			exif = new ExifInterface(f.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // An image whose EXIF data cannot be read is taken as upright.
	    int rotation = exif == null ? ExifInterface.ORIENTATION_NORMAL
	    		: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // The matrix rotates by this degree value, which is 0 for an upright image.
        int rotationInDegrees = exifToDegrees(rotation);
	    Matrix matrix = new Matrix();
	    if (rotation != 0f) {matrix.preRotate(rotationInDegrees);}
        
        // Second decode, this time with the chosen sampling and colour config.
        Bitmap output = BitmapFactory.decodeFile(path, options);
        // An image that cannot be decoded gives no bitmap.
        if (output == null) {
        	return null;
        }
        
        // Applies the rotation matrix; the result has width and height swapped for 90 and 270
        // degrees.
        Bitmap bitmap =  Bitmap.createBitmap(output , 0, 0, output.getWidth(), output.getHeight(), matrix, false);
        
        return bitmap;
	}
	
	 /**
	  * Passes the file to CropActivity under "NewAvatar"; its result comes back under
	  * RESULT_CODE_CROP with the extra "resultImage".
	  */
	 private void cropImage(File f) {
		Intent intent = new Intent(getActivity(), CropActivity.class);
		if (intent != null) {
            intent.putExtra("NewAvatar", f);
            startActivityForResult(intent, RESULT_CODE_CROP);
        }
	}
}
