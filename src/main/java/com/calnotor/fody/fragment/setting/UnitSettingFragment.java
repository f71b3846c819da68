/*
 * Settings screen where the user picks temperature, pressure, rainfall and wind speed units,
 * absolute or relative pressure display, and the interval for rainfall max/min records, and edits
 * the relative pressure value. onCreateView inflates the layout and binds the views.
 * unitBtnSetting then marks default buttons and attaches listeners, and loadButtonState overwrites
 * those defaults with the codes stored in the UnitManager singleton. Each button group is kept
 * exclusive by hand: a listener selects its own button, clears its siblings and stores the group's
 * numeric code (100 to 500) through a UnitConverter lookup. The same codes drive the switches in
 * loadButtonState, so each button's code must agree between its listener and its case.
 */
package com.calnotor.fody.fragment.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.fragment.BaseFragment;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.view.ILDecimalNumberPickerDialog;

import java.util.List;

public class UnitSettingFragment extends BaseFragment {
	
	/**
	 * Codes shared by every group; their meaning depends on which UnitConverter lookup gets them.
	 * 300, for example, is millimetre of mercury for pressure, kilometre per hour for wind and
	 * weekly for the record interval. As final fields with constant initialisers they are
	 * compile-time constants, which is why they can serve as case labels in loadButtonState.
	 */
	private final int FIRST_BTN = 100;
	private final int SECOND_BTN = 200;
	private final int THIRD_BTN = 300;
	private final int FOURTH_BTN = 400;
	private final int FIFTH_BTN = 500;


    /**
     * Sets no arguments, so a fragment made here has none for onCreate to read.
     */
    public static UnitSettingFragment newInstance() {
        UnitSettingFragment fragment = new UnitSettingFragment();
        return fragment;
    }

    public UnitSettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is cast to MainActivity to set the action bar title, so hosting this
        // fragment in any other activity throws ClassCastException.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.unit_setting_title));
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unitsetting, container, false);
        // Binding must come before the two calls below, which dereference the injected fields.
        // loadButtonState runs after unitBtnSetting so stored choices override the hard-coded
        // defaults.
        ButterKnife.inject(this, view);

        unitBtnSetting();
        loadButtonState();
        
        return view;
    }
    
    /**
     * Package-private so the injector in the same package can assign them directly.
     */
    @InjectView(R.id.setting_temp_celsius) Button tempBtn_celsius;
    @InjectView(R.id.setting_temp_fahrenheit) Button tempBtn_fahrenheit;
    
    @InjectView(R.id.setting_pressure_abs) Button pressureBtn_abs;
    @InjectView(R.id.setting_pressure_rel) Button pressureBtn_rel;
    /**
     * Clickable text that opens the relative-pressure picker and also shows the current relative
     * value.
     */
    @InjectView(R.id.rel_setter) TextView pressure_rel_setter;
    /**
     * Shown only while relative pressure is selected; it is made INVISIBLE, not GONE, so it keeps
     * its space.
     */
    @InjectView(R.id.rel_setter_linearlayout) LinearLayout rel_setter_linearlayout;
    @InjectView(R.id.pressure_state_string) TextView pressure_state_unit;
    
    
    @InjectView(R.id.setting_pressure_mba) Button pressureBtn_mba;
    @InjectView(R.id.setting_pressure_hectopascal) Button pressureBtn_hectopascal;
    @InjectView(R.id.setting_pressure_inch_of_mercury) Button pressureBtn_inch_of_mercury;
    @InjectView(R.id.setting_pressure_millimeter_of_mercury) Button pressureBtn_millimeter_of_mercury;
    
    @InjectView(R.id.setting_rainfall_inch) Button rainfallBtn_inch;
    @InjectView(R.id.setting_rainfall_millimeters) Button rainfallBtn_millimeters;
    /**
     * Despite their names, these five buttons choose the rainfall max/min record interval, not a
     * rainfall unit.
     */
    @InjectView(R.id.setting_maxmin_record_hourly) Button rainfall_hourly;
    @InjectView(R.id.setting_maxmin_record_daily) Button rainfall_daily;
    @InjectView(R.id.setting_maxmin_record_weekly) Button rainfall_weekly;
    @InjectView(R.id.setting_maxmin_record_monthly) Button rainfall_monthly;
    @InjectView(R.id.setting_maxmin_record_yearly) Button rainfall_yearly;
    
    @InjectView(R.id.setting_windspeed_mile_per_hour) Button windBtn_mile_per_hour;
    @InjectView(R.id.setting_windspeed_meter_per_second) Button windBtn_meter_per_second;
    @InjectView(R.id.setting_windspeedl_kilometer_per_hour) Button windBtn_kilometer_per_hour;
    @InjectView(R.id.setting_windspeed_knots) Button windBtn_windspeed_knots;
    
    
    /**
     * Marks defaults first (Celsius, mmHg, millimetres, m/s, monthly). These stay visible for any
     * group whose stored code matches no case in loadButtonState. The absolute/relative pair has
     * no default, so with an unmatched state code neither button is selected and the relative
     * container keeps its layout visibility.
     */
    private void unitBtnSetting() {
    	tempBtn_celsius.setSelected(true);
    	pressureBtn_millimeter_of_mercury.setSelected(true);
    	rainfallBtn_millimeters.setSelected(true);
    	windBtn_meter_per_second.setSelected(true);
    	rainfall_monthly.setSelected(true);
    	
    	
    	tempBtn_celsius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempBtn_celsius.setSelected(true);
				tempBtn_fahrenheit.setSelected(false);
				// Selection is updated before the choice is saved; the stored code is what
				// loadButtonState reads the next time the view is created.
				saveTemperatureUnit(FIRST_BTN);
				
			}
		});
    	
    tempBtn_fahrenheit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempBtn_celsius.setSelected(false);
				tempBtn_fahrenheit.setSelected(true);
				saveTemperatureUnit(SECOND_BTN);
				
			}
		});
    	
    pressureBtn_abs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressureBtn_abs.setSelected(true);
				pressureBtn_rel.setSelected(false);
				savePressureStateUnit(FIRST_BTN);
				// Hiding the relative setter here and showing it in the sibling listener keeps it
				// in step with the selected state.
				rel_setter_linearlayout.setVisibility(View.INVISIBLE);
			}
		});
    	
    pressureBtn_rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressureBtn_abs.setSelected(false);
				pressureBtn_rel.setSelected(true);
				savePressureStateUnit(SECOND_BTN);
				rel_setter_linearlayout.setVisibility(View.VISIBLE);
			}
		});

    // Pressure codes do not follow button order: hectopascal is 100, inch of mercury 200,
    // millimetre of mercury 300 and this button 400. The same mapping appears in the pressure
    // switch of loadButtonState.
    pressureBtn_mba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressureBtn_hectopascal.setSelected(false);
				pressureBtn_inch_of_mercury.setSelected(false);
				pressureBtn_millimeter_of_mercury.setSelected(false);
				pressureBtn_mba.setSelected(true);
				savePressureUnit(FOURTH_BTN);
				// updateRelVal reads the unit back from UnitManager, so it must run after
				// savePressureUnit or the label would show the previous unit.
				updateRelVal();

			}
		});
    	
    pressureBtn_hectopascal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressureBtn_hectopascal.setSelected(true);
				pressureBtn_inch_of_mercury.setSelected(false);
				pressureBtn_millimeter_of_mercury.setSelected(false);
				pressureBtn_mba.setSelected(false);
				savePressureUnit(FIRST_BTN);
				updateRelVal();

			}
		});

    pressureBtn_inch_of_mercury.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressureBtn_hectopascal.setSelected(false);
				pressureBtn_inch_of_mercury.setSelected(true);
				pressureBtn_millimeter_of_mercury.setSelected(false);
				pressureBtn_mba.setSelected(false);
				savePressureUnit(SECOND_BTN);
				updateRelVal();

			}
		});
	

    pressureBtn_millimeter_of_mercury.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressureBtn_hectopascal.setSelected(false);
				pressureBtn_inch_of_mercury.setSelected(false);
				pressureBtn_millimeter_of_mercury.setSelected(true);
				pressureBtn_mba.setSelected(false);
				savePressureUnit(THIRD_BTN);
				updateRelVal();
			}
		});
	
    rainfallBtn_inch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rainfallBtn_inch.setSelected(true);
				rainfallBtn_millimeters.setSelected(false);
				saveRainfallUnit(FIRST_BTN);
			}
		});
    
    rainfallBtn_millimeters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rainfallBtn_inch.setSelected(false);
				rainfallBtn_millimeters.setSelected(true);
				saveRainfallUnit(SECOND_BTN);
			}
		});

    	
    // Interval codes run hourly 100, daily 200, weekly 300, monthly 400, yearly 500.
    rainfall_hourly.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rainfall_hourly.setSelected(true);
			rainfall_daily.setSelected(false);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(false);
			saveRainfallMaxMinRecordInterval(FIRST_BTN);
		}
	});
	
    rainfall_daily.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(true);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(false);
			saveRainfallMaxMinRecordInterval(SECOND_BTN);
		}
	});
	
    rainfall_weekly.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(false);
			rainfall_weekly.setSelected(true);
			rainfall_monthly.setSelected(false);
			rainfall_yearly.setSelected(false);
			saveRainfallMaxMinRecordInterval(THIRD_BTN);
		}
	});
	
    rainfall_monthly.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_monthly.setSelected(true);
			rainfall_yearly.setSelected(false);
			saveRainfallMaxMinRecordInterval(FOURTH_BTN);
		}
	});
    
    rainfall_yearly.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(false);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(true);
			saveRainfallMaxMinRecordInterval(FIFTH_BTN);
		}
	});
	
    // Wind codes run miles per hour 100, metres per second 200, kilometres per hour 300, knots
    // 400.
    windBtn_mile_per_hour.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			windBtn_mile_per_hour.setSelected(true);
			windBtn_meter_per_second.setSelected(false);
			windBtn_kilometer_per_hour.setSelected(false);
			windBtn_windspeed_knots.setSelected(false);
			saveWindUnit(FIRST_BTN);
		}
	});
	
    windBtn_meter_per_second.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			windBtn_mile_per_hour.setSelected(false);
			windBtn_meter_per_second.setSelected(true);
			windBtn_kilometer_per_hour.setSelected(false);
			windBtn_windspeed_knots.setSelected(false);
			saveWindUnit(SECOND_BTN);
		}
	});

    windBtn_kilometer_per_hour.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			windBtn_mile_per_hour.setSelected(false);
			windBtn_meter_per_second.setSelected(false);
			windBtn_kilometer_per_hour.setSelected(true);
			windBtn_windspeed_knots.setSelected(false);
			saveWindUnit(THIRD_BTN);
		}
	});

    windBtn_windspeed_knots.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			windBtn_mile_per_hour.setSelected(false);
			windBtn_meter_per_second.setSelected(false);
			windBtn_kilometer_per_hour.setSelected(false);
			windBtn_windspeed_knots.setSelected(true);
			saveWindUnit(FOURTH_BTN);
		}
	});
    
    pressure_rel_setter.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Decimal places follow the current pressure unit: none for mba and hectopascal, two
			// for inch of mercury, and one for every other unit, which with the shown buttons
			// means millimetre of mercury.
			final UnitManager manager = UnitManager.getInstance();
			final int pickerPrecision;
			UnitConverter.PressureUnit pressureUnit = manager.getPressureUnit();
			if(pressureUnit == UnitConverter.PressureUnit.mba || pressureUnit == UnitConverter.PressureUnit.hectopascal) {
				pickerPrecision = 0;
			}
			else if(pressureUnit == UnitConverter.PressureUnit.inchOfMercury) {
				pickerPrecision = 2;
			}
			else {
				pickerPrecision = 1;
			}
			
			final ILDecimalNumberPickerDialog dialog = new ILDecimalNumberPickerDialog(getActivity(), pickerPrecision);
			String text = getActivity().getString(R.string.ok);
			
			// The bounds 950 and 1030 and the stored relative value all pass through
			// UnitConverter.getPressureValue, so the picker shows them in the same scale as the
			// user's chosen unit.
			float range[] = {UnitConverter.getPressureValue(950.0F), UnitConverter.getPressureValue(1030.0F)};
			dialog.setRange(range[0], range[1], UnitConverter.getPressureValue(manager.getPressureRelValue()));
			dialog.setTitle(R.string.setting_unit_setrelative);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    float val = dialog.getValue();
                    // The picked value is converted back with convertPressureFromUnit for the
                    // current unit before it is stored, mirroring the getPressureValue call that
                    // prepared the picker's starting value.
                    UnitManager.getInstance().setPressureRel(UnitConverter.convertPressureFromUnit(val, manager.getPressureUnit()));
                    // Flag every added sensor on channel 14 for an update
                    List<Sensor> sensorList = Sensor.getAll();
                    for (Sensor sensor : sensorList) {
                        // Only sensors whose channelValue equals SensorData.DATA_TYPE_INDOOR and
                        // that are marked added get the flag; others are left as they are.
                        if (sensor.channelValue == SensorData.DATA_TYPE_INDOOR && sensor.isAdded) {
                            sensor.shouldUpdate = true;
                        }
                    }
                    // Refreshes the shown value after it has been stored, so the text reflects the
                    // new setting.
                    updateRelVal();
                }
            });
            text = getActivity().getString(R.string.cancel);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling stores nothing, so the relative value and the sensors' flags stay
                    // unchanged.
                    dialogInterface.cancel();
                }
            });
            
            dialog.show();
		}
	});
  
    }
    
    
    /**
     * Each save helper turns a button code into the matching UnitConverter enum value and hands it
     * to the UnitManager singleton. The codes come only from the FIRST_BTN to FIFTH_BTN constants,
     * and the helper itself performs no range check.
     */
    private void saveTemperatureUnit(int uniqueValue) {
    	UnitManager manager = UnitManager.getInstance();
    	manager.setTemperatureUnit(UnitConverter.TemperatureUnit.getTemperatureValueFromUniqueValue(uniqueValue));
    	
    }
    
    private void savePressureStateUnit(int uniqueValue) {
    	UnitManager manager = UnitManager.getInstance();
    	manager.setPressureStateUnit(UnitConverter.PressureStateUnit.getValueFromUniqueValue(uniqueValue));
    }
    
    private void savePressureUnit(int uniqueValue) {
    	UnitManager manager = UnitManager.getInstance();
    	manager.setPressureUnit(UnitConverter.PressureUnit.getPressureValueFromUniqueValue(uniqueValue));
    }
    
    private void saveRainfallUnit(int uniqueValue) {
    	UnitManager manager = UnitManager.getInstance();
    	manager.setRainfallUnit(UnitConverter.RainfallUnit.getRainfallValueFromUniqueValue(uniqueValue));
    }
    
    private void saveRainfallMaxMinRecordInterval(int uniqueValue) {
    	UnitManager manager = UnitManager.getInstance();
    	manager.setRainFallMaxMinRecordInterval(UnitConverter.RainFallMaxMinRecordInterval.getRainFallMaxMinRecordIntervalFromUniqueValue(uniqueValue));
    }
    private void saveWindUnit(int uniqueValue) {
    	UnitManager manager = UnitManager.getInstance();
    	manager.setWindSpeedUnit(UnitConverter.WindSpeedUnit.getWindSpeedValueFromUniqueValue(uniqueValue));
    
    }

    /**
     * Writes the unit label and the formatted relative value. It runs on load, after each pressure
     * unit change and after the relative picker's OK, so both texts track the stored settings.
     */
    private void updateRelVal() {
        final UnitManager manager = UnitManager.getInstance();
        pressure_state_unit.setText(manager.getPressureUnitString());
		pressure_rel_setter.setText(FodyUtils.convertedPressureString(manager.getPressureRelValue()));
    }
    
    /**
     * Reads all six stored codes before touching any view, then refreshes the relative text and
     * applies each code in turn. No switch has a default branch, so a code outside its cases
     * leaves that group as unitBtnSetting set it.
     */
    private void loadButtonState(){
    	UnitManager manager = UnitManager.getInstance();
    	int temp = manager.getTemperatureUniqueValue();
    	int pressure_state = manager.getPressureStateUniqueValue();
    	int pressure = manager.getPressureUniqueValue();
    	int rainfall = manager.getRainfallUniqueValue();
    	int windspeed = manager.getWindSpeedUniqueValue();
    	int rainfallMaxminRecordInterval = manager.getRainfallMaxMinRecordIntervalUniqueValue();

        updateRelVal();
    	switch (temp) {
		case FIRST_BTN:
			tempBtn_celsius.setSelected(true);
			tempBtn_fahrenheit.setSelected(false);
			break;
		case SECOND_BTN:
			tempBtn_celsius.setSelected(false);
			tempBtn_fahrenheit.setSelected(true);
			break;
		}
    	// Besides the two buttons, this restores the relative container's visibility with the same
    	// rule the two listeners use.
    	switch (pressure_state) {
		case FIRST_BTN:
			pressureBtn_abs.setSelected(true);
			pressureBtn_rel.setSelected(false);
			rel_setter_linearlayout.setVisibility(View.INVISIBLE);
			break;
		case SECOND_BTN:
			pressureBtn_abs.setSelected(false);
			pressureBtn_rel.setSelected(true);
			rel_setter_linearlayout.setVisibility(View.VISIBLE);
			break;
		}
    	// Uses the pressure code order from the listeners: hectopascal 100, inch of mercury 200,
    	// millimetre of mercury 300, mba 400.
    	switch (pressure) {
		case FIRST_BTN:
			pressureBtn_hectopascal.setSelected(true);
			pressureBtn_inch_of_mercury.setSelected(false);
			pressureBtn_millimeter_of_mercury.setSelected(false);
			pressureBtn_mba.setSelected(false);
			break;
		case SECOND_BTN:
			pressureBtn_hectopascal.setSelected(false);
			pressureBtn_inch_of_mercury.setSelected(true);
			pressureBtn_millimeter_of_mercury.setSelected(false);
			pressureBtn_mba.setSelected(false);
			break;
		case THIRD_BTN:
			pressureBtn_hectopascal.setSelected(false);
			pressureBtn_inch_of_mercury.setSelected(false);
			pressureBtn_millimeter_of_mercury.setSelected(true);
			pressureBtn_mba.setSelected(false);
			break;
		case FOURTH_BTN:
			pressureBtn_hectopascal.setSelected(false);
			pressureBtn_inch_of_mercury.setSelected(false);
			pressureBtn_millimeter_of_mercury.setSelected(false);
			pressureBtn_mba.setSelected(true);
			break;
		}
    	switch (rainfall) {
		case FIRST_BTN:
			rainfallBtn_inch.setSelected(true);
			rainfallBtn_millimeters.setSelected(false);
			break;
		case SECOND_BTN:
			rainfallBtn_inch.setSelected(false);
			rainfallBtn_millimeters.setSelected(true);
			break;
		}
    	// Five cases for the interval group, 100 hourly through 500 yearly, matching the codes
    	// saved by the interval listeners.
    	switch (rainfallMaxminRecordInterval) {
		case FIRST_BTN:
			rainfall_hourly.setSelected(true);
			rainfall_daily.setSelected(false);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(false);
			break;
		case SECOND_BTN:
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(true);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(false);
			break;
		case THIRD_BTN:
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(false);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(true);
			rainfall_yearly.setSelected(false);
			break;
		case FOURTH_BTN:
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(false);
			rainfall_monthly.setSelected(true);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(false);
			break;
		case FIFTH_BTN:
			rainfall_hourly.setSelected(false);
			rainfall_daily.setSelected(false);
			rainfall_monthly.setSelected(false);
			rainfall_weekly.setSelected(false);
			rainfall_yearly.setSelected(true);
			break;
		}
    	// Four cases for wind speed, 100 miles per hour through 400 knots, matching saveWindUnit's
    	// codes.
    	switch (windspeed) {
		case FIRST_BTN:
			windBtn_mile_per_hour.setSelected(true);
			windBtn_meter_per_second.setSelected(false);
			windBtn_kilometer_per_hour.setSelected(false);
			windBtn_windspeed_knots.setSelected(false);
			break;
		case SECOND_BTN:
			windBtn_mile_per_hour.setSelected(false);
			windBtn_meter_per_second.setSelected(true);
			windBtn_kilometer_per_hour.setSelected(false);
			windBtn_windspeed_knots.setSelected(false);
			break;
		case THIRD_BTN:
			windBtn_mile_per_hour.setSelected(false);
			windBtn_meter_per_second.setSelected(false);
			windBtn_kilometer_per_hour.setSelected(true);
			windBtn_windspeed_knots.setSelected(false);
			break;
		case FOURTH_BTN:
			windBtn_mile_per_hour.setSelected(false);
			windBtn_meter_per_second.setSelected(false);
			windBtn_kilometer_per_hour.setSelected(false);
			windBtn_windspeed_knots.setSelected(true);

			break;
		}

    
    		
    		
    }
    
    
    
    

}
