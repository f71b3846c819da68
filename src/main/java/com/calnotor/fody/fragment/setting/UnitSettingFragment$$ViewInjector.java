/*
 * Binds the unit settings fragment's widget fields to views looked up by ID in a given source, and
 * clears them again. inject asks the Butter Knife finder for each ID with findRequiredView,
 * passing a "field 'name'" label, then casts the view to the field's declared type and stores it
 * on the target. reset sets the same fields back to null. The fragment calls
 * ButterKnife.inject(this, view) right after inflating its layout, so the IDs and fields listed
 * here must match the @InjectView declarations in the fragment.
 */
package com.calnotor.fody.fragment.setting;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calnotor.fody.R;

// Generated code from Butter Knife. Do not modify!
public class UnitSettingFragment$$ViewInjector {
  /**
   * Fills all 22 view fields on target, one lookup and one assignment per field, in declaration
   * order. Because every lookup goes through findRequiredView, an ID missing from the inflated
   * layout is reported with the field label instead of leaving that field null.
   */
  public static void inject(ButterKnife.Finder finder, final com.calnotor.fody.fragment.setting.UnitSettingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setting_temp_celsius, "field 'tempBtn_celsius'");
    // The cast is unchecked until run time: if the layout ever puts another widget type under this
    // ID, the assignment throws ClassCastException.
    target.tempBtn_celsius = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_temp_fahrenheit, "field 'tempBtn_fahrenheit'");
    target.tempBtn_fahrenheit = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_pressure_abs, "field 'pressureBtn_abs'");
    target.pressureBtn_abs = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_pressure_rel, "field 'pressureBtn_rel'");
    target.pressureBtn_rel = (Button) view;
    // This ID is bound as a TextView, not a Button, and the next one as its LinearLayout
    // container, so changing either widget type in the layout means changing the cast too.
    view = finder.findRequiredView(source, R.id.rel_setter, "field 'pressure_rel_setter'");
    target.pressure_rel_setter = (TextView) view;
    view = finder.findRequiredView(source, R.id.rel_setter_linearlayout, "field 'rel_setter_linearlayout'");
    target.rel_setter_linearlayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.pressure_state_string, "field 'pressure_state_unit'");
    target.pressure_state_unit = (TextView) view;
    view = finder.findRequiredView(source, R.id.setting_pressure_mba, "field 'pressureBtn_mba'");
    target.pressureBtn_mba = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_pressure_hectopascal, "field 'pressureBtn_hectopascal'");
    target.pressureBtn_hectopascal = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_pressure_inch_of_mercury, "field 'pressureBtn_inch_of_mercury'");
    target.pressureBtn_inch_of_mercury = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_pressure_millimeter_of_mercury, "field 'pressureBtn_millimeter_of_mercury'");
    target.pressureBtn_millimeter_of_mercury = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_rainfall_inch, "field 'rainfallBtn_inch'");
    target.rainfallBtn_inch = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_rainfall_millimeters, "field 'rainfallBtn_millimeters'");
    target.rainfallBtn_millimeters = (Button) view;
    // The IDs in this block say maxmin_record while the fields are named rainfall_*; the label
    // passed to the finder always uses the field name.
    view = finder.findRequiredView(source, R.id.setting_maxmin_record_hourly, "field 'rainfall_hourly'");
    target.rainfall_hourly = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_maxmin_record_daily, "field 'rainfall_daily'");
    target.rainfall_daily = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_maxmin_record_weekly, "field 'rainfall_weekly'");
    target.rainfall_weekly = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_maxmin_record_monthly, "field 'rainfall_monthly'");
    target.rainfall_monthly = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_maxmin_record_yearly, "field 'rainfall_yearly'");
    target.rainfall_yearly = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_windspeed_mile_per_hour, "field 'windBtn_mile_per_hour'");
    target.windBtn_mile_per_hour = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_windspeed_meter_per_second, "field 'windBtn_meter_per_second'");
    target.windBtn_meter_per_second = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_windspeedl_kilometer_per_hour, "field 'windBtn_kilometer_per_hour'");
    target.windBtn_kilometer_per_hour = (Button) view;
    view = finder.findRequiredView(source, R.id.setting_windspeed_knots, "field 'windBtn_windspeed_knots'");
    target.windBtn_windspeed_knots = (Button) view;
  }

  /**
   * Nulls the same 22 fields that inject set, so the fragment no longer holds the view objects
   * once its views are released.
   */
  public static void reset(com.calnotor.fody.fragment.setting.UnitSettingFragment target) {
    target.tempBtn_celsius = null;
    target.tempBtn_fahrenheit = null;
    target.pressureBtn_abs = null;
    target.pressureBtn_rel = null;
    target.pressure_rel_setter = null;
    target.rel_setter_linearlayout = null;
    target.pressure_state_unit = null;
    target.pressureBtn_mba = null;
    target.pressureBtn_hectopascal = null;
    target.pressureBtn_inch_of_mercury = null;
    target.pressureBtn_millimeter_of_mercury = null;
    target.rainfallBtn_inch = null;
    target.rainfallBtn_millimeters = null;
    target.rainfall_hourly = null;
    target.rainfall_daily = null;
    target.rainfall_weekly = null;
    target.rainfall_monthly = null;
    target.rainfall_yearly = null;
    target.windBtn_mile_per_hour = null;
    target.windBtn_meter_per_second = null;
    target.windBtn_kilometer_per_hour = null;
    target.windBtn_windspeed_knots = null;
  }
}
