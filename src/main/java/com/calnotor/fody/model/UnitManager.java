/*
 * Holds the user's unit choices (temperature, pressure, pressure state, rainfall, wind speed, and
 * the rainfall max/min record interval) plus a user-entered relative pressure, all persisted
 * through PreferenceManager as integer codes or a float. It is a process-wide singleton that must
 * be created with initInstance before getInstance is used, and UnitConverter relies on it for
 * every conversion. Each public getter reloads its value from preferences before returning it, so
 * the private fields only cache the last loaded or set value. Each setter assigns the field and
 * then writes it back.
 */
package com.calnotor.fody.model;

import android.content.Context;

public class UnitManager {

    /**
     * These fields are a cache, not the source of truth. Every getter overwrites them from
     * preferences, so assigning one directly without calling the matching save method is lost on
     * the next read.
     */
    private UnitConverter.TemperatureUnit temperatureUnit;
    private UnitConverter.PressureUnit pressureUnit;
    private UnitConverter.PressureStateUnit pressureStateUnit;
    private UnitConverter.RainfallUnit rainfallUnit;
    private UnitConverter.RainFallMaxMinRecordInterval rainFallMaxMinRecordInterval;
    private UnitConverter.WindSpeedUnit windSpeedUnit;

    // user define value : Relative pressure
    private float pressureRelByUser;
    /**
     * The preference key for the user-entered relative pressure, which is stored as a float rather
     * than as an enum code.
     */
    private static final String PRESSURE_REL_KEY = "pressureRelKey";

    /**
     * This preference store is obtained once in the constructor from the application context and
     * is shared by every load and save below.
     */
    PreferenceManager preferenceManager;

    // prefs key for app settings
    private static final String TEMP_UNIT_KEY = "tempUnitKey";
    private static final String PRESSURE_UNIT_KEY = "pressureUnitKey";
    private static final String PRESSURE_STATE_UNIT_KEY = "pressureStateUnitKey";
    private static final String RAINFALL_UNIT_KEY = "rainfallUnitKey";
    private static final String RAINFALL_MAX_MIN_RECORD_INTERVAL_KEY = "rainfallMaxMinRecordIntervalKey";
    private static final String WIND_UNIT_KEY = "windUnitKey";

    // singleton design pattern
    private static UnitManager ourInstance;

    /**
     * Each call replaces any existing instance, so settings are read through the newest
     * PreferenceManager obtained from this context.
     */
    public static void initInstance(Context context) {
        UnitManager.ourInstance = new UnitManager(context);
    }
    /**
     * Returns null until initInstance has been called, and callers such as the UnitConverter
     * get*Value methods dereference the result directly.
     */
    public static UnitManager getInstance() {
        return ourInstance;
    }

    // constructor
    private UnitManager(Context appCtx) {

        this.preferenceManager = PreferenceManager.sharedManager(appCtx);
    }

    // managing temperature unit
    private void saveTemperature() {
        // Stores the enum's unique code rather than its name or ordinal, so the lookup in
        // loadTemperature can reverse it.
        this.preferenceManager.saveIntValue(UnitManager.TEMP_UNIT_KEY, this.temperatureUnit.getUniqueValue());
    }
    private void loadTemperature() {
        // load from preference
        int current_value = this.preferenceManager.loadIntValue(UnitManager.TEMP_UNIT_KEY);
        // A missing key or any unrecognised int resolves to Celsius through the enum's fallback.
        UnitConverter.TemperatureUnit unit = UnitConverter.TemperatureUnit.getTemperatureValueFromUniqueValue(current_value);
        this.temperatureUnit = unit;
    }
    /**
     * Reads from preferences on every call, so a unit saved by any other path is picked up
     * immediately.
     */
    public UnitConverter.TemperatureUnit getTemperatureUnit() {
        this.loadTemperature();
        return this.temperatureUnit;
    }
    /**
     * The field must be assigned before saveTemperature, because the save reads the field.
     */
    public void setTemperatureUnit(UnitConverter.TemperatureUnit newTempUnit) {
        this.temperatureUnit = newTempUnit;
        this.saveTemperature();
    }

    // get unit string from enum
    public String getTemperatureUnitString() {
        // The getter also refreshes the cached field, so the assignment here only stores the same
        // value again.
        this.temperatureUnit = this.getTemperatureUnit();
        return this.temperatureUnit.getUnitString();
    }

    // relative pressure
    public void loadPressureRel() {
        // 1013.0 is passed as the fallback, so a user who never set a relative pressure gets 1013
        // back.
        this.pressureRelByUser = this.preferenceManager.loadFloatValue(UnitManager.PRESSURE_REL_KEY, 1013.0f);
    }
    public float getPressureRelValue() {
        this.loadPressureRel();
        return this.pressureRelByUser;
    }
    /**
     * The float is stored as given, with no range check and no unit conversion, so callers decide
     * which unit it is in.
     */
    public void setPressureRel(float relPressure) {
        this.pressureRelByUser = relPressure;
        this.savePressureRel();
    }
    public void savePressureRel() {
        this.preferenceManager.saveFloatValue(UnitManager.PRESSURE_REL_KEY, this.pressureRelByUser);
    }

    /**
     * Reloads before reading the code, so the result matches what is persisted, which is 100 when
     * nothing valid is stored.
     */
    public int getTemperatureUniqueValue() {
        this.loadTemperature();
        return this.temperatureUnit.getUniqueValue();
    }

    // pressure state unit
    private void savePressureState() {
        this.preferenceManager.saveIntValue(UnitManager.PRESSURE_STATE_UNIT_KEY, this.pressureStateUnit.getUniqueValue());
    }
    private void loadPressureState() {
        // load from preference
        int current_value = this.preferenceManager.loadIntValue(UnitManager.PRESSURE_STATE_UNIT_KEY);
        // Codes other than 200 resolve to abs.
        UnitConverter.PressureStateUnit value = UnitConverter.PressureStateUnit.getValueFromUniqueValue(current_value);
        this.pressureStateUnit = value;
    }
    public UnitConverter.PressureStateUnit getPressureStateUnit() {
        this.loadPressureState();
        return this.pressureStateUnit;
    }
    /**
     * Persists immediately, with the same assign-then-save order as the other setters.
     */
    public void setPressureStateUnit( UnitConverter.PressureStateUnit newUnit) {
        this.pressureStateUnit = newUnit;
        this.savePressureState();
    }
    public String getPressureStateUnitString() {
        this.pressureStateUnit = this.getPressureStateUnit();
        return this.pressureStateUnit.getUnitString();
    }
    public int getPressureStateUniqueValue() {
        this.loadPressureState();
        return this.pressureStateUnit.getUniqueValue();
    }

    // managing pressure unit
    private void savePressure() {
        this.preferenceManager.saveIntValue(UnitManager.PRESSURE_UNIT_KEY, this.pressureUnit.getUniqueValue());
    }
    private void loadPressure() {
        // load from preference
        int current_value = this.preferenceManager.loadIntValue(UnitManager.PRESSURE_UNIT_KEY);
        // A missing or unknown code resolves to mmHg, the PressureUnit fallback.
        UnitConverter.PressureUnit unit = UnitConverter.PressureUnit.getPressureValueFromUniqueValue(current_value);
        this.pressureUnit = unit;
    }
    public UnitConverter.PressureUnit getPressureUnit() {
        this.loadPressure();
        return this.pressureUnit;
    }
    public void setPressureUnit(UnitConverter.PressureUnit newPressureUnit) {
        this.pressureUnit = newPressureUnit;
        this.savePressure();
    }
    public String getPressureUnitString() {
        this.pressureUnit = this.getPressureUnit();
        return this.pressureUnit.getUnitString();
    }
    public int getPressureUniqueValue() {
        this.loadPressure();
        return this.pressureUnit.getUniqueValue();
    }

    // managing rainfall unit
    private void saveRainfall() {
        this.preferenceManager.saveIntValue(UnitManager.RAINFALL_UNIT_KEY, this.rainfallUnit.getUniqueValue());
    }
    private void loadRainfall() {
        // load from preference
        int current_value = this.preferenceManager.loadIntValue(UnitManager.RAINFALL_UNIT_KEY);
        // A missing or unknown code resolves to millimeters.
        UnitConverter.RainfallUnit unit = UnitConverter.RainfallUnit.getRainfallValueFromUniqueValue(current_value);
        this.rainfallUnit = unit;
    }
    public UnitConverter.RainfallUnit getRainfallUnit() {
        this.loadRainfall();
        return this.rainfallUnit;
    }
    public void setRainfallUnit(UnitConverter.RainfallUnit newRainfallUnit) {
        this.rainfallUnit = newRainfallUnit;
        this.saveRainfall();
    }
    public String getRainfallUnitString() {
        this.rainfallUnit = this.getRainfallUnit();
        return this.rainfallUnit.getUnitString();
    }
    public int getRainfallUniqueValue() {
        this.loadRainfall();
        return this.rainfallUnit.getUniqueValue();
    }

    // manage setting rainfall interval for maxmin record
    private void saveRainFallMaxMinRecordInterval() {
        // Stores the interval's code (100–500) under its own key, separate from the rainfall unit.
        this.preferenceManager.saveIntValue(UnitManager.RAINFALL_MAX_MIN_RECORD_INTERVAL_KEY, this.rainFallMaxMinRecordInterval.getUniqueValue());
    }
    private void loadRainfallMaxMinRecordInterval() {
        // load from preference
        int current_value = this.preferenceManager.loadIntValue(UnitManager.RAINFALL_MAX_MIN_RECORD_INTERVAL_KEY);
        // A missing or unknown code resolves to daily through the enum's linear lookup.
        UnitConverter.RainFallMaxMinRecordInterval unit =
                UnitConverter.RainFallMaxMinRecordInterval.getRainFallMaxMinRecordIntervalFromUniqueValue(current_value);
        this.rainFallMaxMinRecordInterval = unit;
    }
    public UnitConverter.RainFallMaxMinRecordInterval getRainFallMaxMinRecordInterval() {
        this.loadRainfallMaxMinRecordInterval();
        return this.rainFallMaxMinRecordInterval;
    }
    public void setRainFallMaxMinRecordInterval(UnitConverter.RainFallMaxMinRecordInterval unit) {
        this.rainFallMaxMinRecordInterval = unit;
        this.saveRainFallMaxMinRecordInterval();
    }
    /**
     * Goes through the reloading getter, so the label always reflects the stored setting.
     */
    public String getRainfallMaxMinRecordIntervalUnitString() {
        return this.getRainFallMaxMinRecordInterval().getUnitString();
    }
    public int getRainfallMaxMinRecordIntervalUniqueValue() { return this.getRainFallMaxMinRecordInterval().getUniqueValue(); }

    // managing wind speed unit
    private void saveWindSpeed() {
        this.preferenceManager.saveIntValue(UnitManager.WIND_UNIT_KEY, this.windSpeedUnit.getUniqueValue());
    }
    private void loadWindSpeed() {
        // load from preference
        int current_value = this.preferenceManager.loadIntValue(UnitManager.WIND_UNIT_KEY);
        // A missing or unknown code resolves to meterPerSecond.
        UnitConverter.WindSpeedUnit unit = UnitConverter.WindSpeedUnit.getWindSpeedValueFromUniqueValue(current_value);
        this.windSpeedUnit = unit;
    }
    public UnitConverter.WindSpeedUnit getWindSpeedUnit() {
        this.loadWindSpeed();
        return this.windSpeedUnit;
    }
    /**
     * Persists immediately, so getWindSpeedValue conversions use the new unit on their next call.
     */
    public void setWindSpeedUnit(UnitConverter.WindSpeedUnit newWindUnit) {
        this.windSpeedUnit = newWindUnit;
        this.saveWindSpeed();
    }
    public String getWindSpeedUnitString() {
        this.windSpeedUnit = this.getWindSpeedUnit();
        return this.windSpeedUnit.getUnitString();
    }

    /**
     * Reloads before reading the code, so it returns 200 when no valid setting is stored.
     */
    public int getWindSpeedUniqueValue() {
        this.loadWindSpeed();
        return this.windSpeedUnit.getUniqueValue();
    }
}
