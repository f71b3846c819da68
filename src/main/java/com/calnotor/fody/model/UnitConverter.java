/*
 * Converts sensor readings from fixed base units (Celsius, hPa, m/s, mm) into whichever display
 * unit the user picked, and defines the unit enums used for that choice. Each enum constant
 * carries a display suffix and a stable integer code, and each enum has a static lookup that turns
 * a stored code back into a constant, falling back to a default for unknown codes. The public
 * get*Value methods ask the UnitManager singleton for the current unit and pass the raw value to a
 * matching convert method. Sentinel readings from SensorData are passed through rather than
 * converted.
 */
package com.calnotor.fody.model;

public class UnitConverter {

    // temperature
    public enum TemperatureUnit {
        
        /**
         * Code 100 is what gets persisted for Celsius, and code 100 or any unknown code maps back
         * to it.
         */
        Celsius {
            @Override
            public String getUnitString() {
                return "\u00B0C";
            }

            @Override
            public int getUniqueValue() { return 100;
            }
        },

        Fahrenheit {
            @Override
            public String getUnitString() {
                return "\u00B0F";
            }

            @Override
            public int getUniqueValue() { return 200;
            }
        };
        
        /**
         * The integer code, not the ordinal, is what UnitManager stores, so reordering constants
         * keeps saved settings valid as long as each code stays the same.
         */
        public abstract String getUnitString();
        public abstract int getUniqueValue();
        
        /**
         * Any code other than 100 or 200, such as a missing setting, falls back to Celsius.
         */
        public static TemperatureUnit getTemperatureValueFromUniqueValue(int value) {
            TemperatureUnit returnValue;
            switch (value) {
                case 100: returnValue = TemperatureUnit.Celsius; break;
                case 200: returnValue = TemperatureUnit.Fahrenheit; break;
                default: returnValue = TemperatureUnit.Celsius; break;
            }
            return returnValue;
        }
    }

    /**
     * The argument must be in Celsius. UnitManager.initInstance must have run first, because the
     * result of getInstance is dereferenced here without a check.
     */
    public static float getTemperatureValue(float defaultValue) {
        UnitManager ut = UnitManager.getInstance();
        TemperatureUnit unit = ut.getTemperatureUnit();
        return UnitConverter.convertTemperatureToUnit(defaultValue, unit);
    }

    /**
     * Returns Celsius unchanged, Fahrenheit via the linear formula, or -1 only for a constant that
     * has no case of its own.
     */
    private static float convertTemperatureToUnit(float defaultDegree, TemperatureUnit toUnit) { // defaultDegree in Celsius

        float val = defaultDegree;

        // ignore if invalid value is given
        if (defaultDegree <= SensorData.INVALID_VALUE) {
            // Any value at or below the invalid sentinel comes back untouched, so it is never
            // turned into a plausible-looking Fahrenheit reading.
            return val;
        }

        switch (toUnit) {
            case Celsius:
                // do nothing
                break;
            case Fahrenheit:
                // For example, 20 °C gives 20 * 9 / 5 + 32 = 68 °F.
                val = defaultDegree * 9.0f / 5.0f + 32.0f;
                break;
            // Every current constant has a case, so this branch runs only if a new unit is added
            // without a matching case.
            default:
                val = -1.0f;
                break;
        }
        return val;
    }

    // barometric pressure
    public enum PressureUnit {
        /**
         * mba is handled like hPa in both conversion directions, so it only changes the label and
         * the stored code (400).
         */
        mba {
            @Override
            public String getUnitString() {
                return "mba";
            }

            @Override
            public int getUniqueValue() { return 400;}
        },
        hectopascal {
            @Override
            public String getUnitString() {
                return "hPa";
            }

            @Override
            public int getUniqueValue() { return 100; }
        },
        inchOfMercury {
            @Override
            public String getUnitString() {
                return "inHg";
            }

            @Override
            public int getUniqueValue() { return 200; }
        },
        millimeterOfMercury {
            @Override
            public String getUnitString() {
                return "mmHg";
            }

            @Override
            public int getUniqueValue() { return 300;}
        };

        public abstract String getUnitString();
        public abstract int getUniqueValue();

        /**
         * Codes 100–400 map to their units, and anything else, such as 0 from a missing setting,
         * falls back to mmHg rather than hPa.
         */
        public static PressureUnit getPressureValueFromUniqueValue(int uniqueValue) {
            PressureUnit resultPressureUnit;
            switch (uniqueValue) {
                case 100: resultPressureUnit = PressureUnit.hectopascal; break;
                case 200: resultPressureUnit = PressureUnit.inchOfMercury; break;
                case 300: resultPressureUnit = PressureUnit.millimeterOfMercury; break;
                case 400: resultPressureUnit = PressureUnit.mba; break;
                default: resultPressureUnit = PressureUnit.millimeterOfMercury; break;
            }
            return resultPressureUnit;
        }
    }

    /**
     * Selects an absolute or relative pressure reading. No conversion in this file uses it, and
     * UnitManager only persists the choice.
     */
    public enum PressureStateUnit {
        abs {
            @Override
            public String getUnitString() {
                return "abs";
            }

            @Override
            public int getUniqueValue() {
                return 100;
            }
        },
        rel {
            @Override
            public String getUnitString() {
                return "rel";
            }

            @Override
            public int getUniqueValue() {
                return 200;
            }
        };

        public abstract String getUnitString();

        public abstract int getUniqueValue();

        /**
         * Any code other than 200 falls back to abs.
         */
        public static PressureStateUnit getValueFromUniqueValue(int uniqueValue) {
            PressureStateUnit returnValue;
            switch (uniqueValue) {
                case 100:
                    returnValue = abs;
                    break;
                case 200:
                    returnValue = rel;
                    break;
                default:
                    returnValue = abs;
                    break;
            }

            return returnValue;
        }
    }

    /**
     * The argument must be in hPa, and the UnitManager singleton must already be initialised.
     */
    public static float getPressureValue(float defaultValue) {
        UnitManager ut = UnitManager.getInstance();
        PressureUnit unit = ut.getPressureUnit();
        return UnitConverter.convertPressureToUnit(defaultValue, unit);
    }

    /**
     * Both sentinels are checked with exact equality, so only those exact float values bypass the
     * conversion.
     */
    private static float convertPressureToUnit(float defaultPressure, PressureUnit unit) { // defaultPressure in hPa

        float val = defaultPressure;

        // ignore if invalid value is given
        if (defaultPressure == SensorData.INVALID_VALUE) {
            val = SensorData.INVALID_VALUE;
        } else if (defaultPressure == SensorData.NO_DATA) {
            val = SensorData.NO_DATA;
        } else {
            switch (unit) {
                case hectopascal:
                case mba:
                    // do nothing
                    break;
                case inchOfMercury:
                    // For example, 1013 hPa * 0.029529987 ≈ 29.91 inHg.
                    val = defaultPressure * 0.029529987f;
                    break;
                case millimeterOfMercury:
                    // Scales by 0.75, so 1013 hPa gives 759.75 mmHg.
                    val = defaultPressure * 750.0f / 1000.0f;
                    break;
                default:
                    val = -1.0f;
                    break;
            }
        }
        return val;
    }

    /**
     * Performs the inverse of convertPressureToUnit, turning a value entered in the chosen unit
     * back into hPa, with the same sentinel pass-through and the same -1 fallback.
     */
    public static float convertPressureFromUnit(float defaultPressure, PressureUnit unit) {

        float val = defaultPressure;

        // ignore if invalid value is given
        if (defaultPressure == SensorData.INVALID_VALUE) {
            val = SensorData.INVALID_VALUE;
        } else if (defaultPressure == SensorData.NO_DATA) {
            val = SensorData.NO_DATA;
        } else {
            switch (unit) {
                case hectopascal:
                case mba:
                    // do nothing
                    break;
                case inchOfMercury:
                    // For example, 29.91 inHg / 0.029529987 ≈ 1012.9 hPa, which recovers the
                    // earlier value up to float rounding.
                    val = defaultPressure / 0.029529987f;
                    break;
                case millimeterOfMercury:
                    // For example, 759.75 mmHg / 750 * 1000 = 1013 hPa, which is the exact inverse
                    // of the forward factor.
                    val = defaultPressure / 750.0f * 1000.0f;
                    break;
                default:
                    val = -1.0f;
                    break;
            }
        }
        return val;
    }

    /**
     * Wind speed display units. Their codes 100–400 are persisted by UnitManager.
     */
    public enum WindSpeedUnit {
        milePerHour {
            @Override
            public String getUnitString() {
                return "mph";
            }
            @Override
            public int getUniqueValue() { return 100; }
        },

        meterPerSecond {
            @Override
            public String getUnitString() {
                return "m/s";
            }
            @Override
            public int getUniqueValue() { return 200; }
        },

        kilometerPerHour {
            @Override
            public String getUnitString() {
                return "km/h";
            }
            @Override
            public int getUniqueValue() { return 300; }
        },

        knots {
            @Override
            public String getUnitString() {
                return "knot";
            }
            @Override
            public int getUniqueValue() { return 400; }
        };

        public abstract String getUnitString();
        public abstract int getUniqueValue();

        /**
         * Unknown codes fall back to m/s, which is also the input unit, so a missing setting shows
         * raw values.
         */
        public static WindSpeedUnit getWindSpeedValueFromUniqueValue(int uniqueValue) {
            WindSpeedUnit unit;
            switch (uniqueValue) {
                case 100: unit = WindSpeedUnit.milePerHour; break;
                case 200: unit = WindSpeedUnit.meterPerSecond; break;
                case 300: unit = WindSpeedUnit.kilometerPerHour; break;
                case 400: unit = WindSpeedUnit.knots; break;
                default: unit = WindSpeedUnit.meterPerSecond; break;
            }
            return unit;
        }
    }

    /**
     * The argument must be in m/s, and the UnitManager singleton must already be initialised.
     */
    public static float getWindSpeedValue(float defaultValue) {
        UnitManager ut = UnitManager.getInstance();
        WindSpeedUnit unit = ut.getWindSpeedUnit();
        return UnitConverter.convertWindSpeedToUnit(defaultValue, unit);
    }

    /**
     * Converts by first turning m/s into km/h (dividing by 0.2777) and then scaling km/h into
     * miles or nautical miles.
     */
    public static float convertWindSpeedToUnit(float defaultWindSpeed, WindSpeedUnit toUnit) { // defaultWindSpeed in m/s

        float val = defaultWindSpeed;

        // ignore if invalid value is given
        if (defaultWindSpeed == SensorData.INVALID_VALUE) {
            val = SensorData.INVALID_VALUE;
        } else if (defaultWindSpeed == SensorData.NO_DATA) {
            val = SensorData.NO_DATA;
        } else {
            switch (toUnit) {
                case milePerHour:
                    // For example, 10 m/s / 0.2777 ≈ 36.01 km/h, and 36.01 * 0.6214 ≈ 22.38 mph.
                    val = defaultWindSpeed / 0.2777f * 0.6214f;
                    break;
                case meterPerSecond:
                    // do nothing;
                    break;

                case kilometerPerHour:
                    val = defaultWindSpeed / 0.2777f;
                    break;

                case knots:
                    // With the same 10 m/s, 36.01 km/h * 0.5399 ≈ 19.44 knots.
                    val = defaultWindSpeed / 0.2777f * 0.5399f;
                    break;

                default:
                    val = -1;
                    break;
            }
        }
        return val;
    }

    /**
     * Rainfall display units, with codes 100 (inch) and 200 (mm).
     */
    public enum RainfallUnit {
        inch {
            @Override
            public String getUnitString() {
                return "in";
            }
            @Override
            public int getUniqueValue() { return 100; }
        },

        millimeters {
            @Override
            public String getUnitString() {
                return "mm";
            }
            @Override
            public int getUniqueValue() { return 200; }
        };

        public abstract String getUnitString();
        public abstract int getUniqueValue();

        /**
         * Unknown codes fall back to millimeters, the input unit.
         */
        public static RainfallUnit getRainfallValueFromUniqueValue(int uniqueValue) {
            RainfallUnit returnValue;
            switch (uniqueValue) {
                case 100: returnValue = RainfallUnit.inch; break;
                case 200: returnValue = RainfallUnit.millimeters; break;
                default: returnValue = RainfallUnit.millimeters; break;
            }
            return returnValue;
        }
    }

    /**
     * The argument must be in mm, and the UnitManager singleton must already be initialised.
     */
    public static float getRainfallValue(float defaultValue) {
        UnitManager ut = UnitManager.getInstance();
        RainfallUnit unit = ut.getRainfallUnit();
        return UnitConverter.convertRainfallToUnit(defaultValue, unit);
    }

    public static float convertRainfallToUnit(float defaultRainfall, RainfallUnit unit) { // defaultRainfall in mm

        float val = defaultRainfall;

        // ignore if invalid value is given
        if (defaultRainfall == SensorData.INVALID_VALUE) {
            val = SensorData.INVALID_VALUE;
        } else if (defaultRainfall == SensorData.NO_DATA) {
            val = SensorData.NO_DATA;
        } else {
            switch (unit) {
                case inch:
                    // For example, 50.8 mm / 25.4 = 2 in.
                    val = defaultRainfall / 25.4f; // 1 inch = 25.4 mm
                    break;
                case millimeters:
                    // do nothing;
                    break;
                default:
                    val = -1.0f;
                    break;
            }
        }
        return val;
    }

    // management of MaxMin Record interval
    public enum RainFallMaxMinRecordInterval {
        hourly {
            @Override
            public String getUnitString() {
                return "Hourly";
            }

            @Override
            public int getUniqueValue() {
                return 100;
            }
        },

        daily {
            @Override
            public String getUnitString() {
                return "Daily";
            }

            @Override
            public int getUniqueValue() {
                return 200;
            }
        },

        weekly {
            @Override
            public String getUnitString() {
                return "Weekly";
            }

            @Override
            public int getUniqueValue() {
                return 300;
            }
        },

        monthly {
            @Override
            public String getUnitString() {
                return "Monthly";
            }

            @Override
            public int getUniqueValue() {
                return 400;
            }
        },

        yearly {
            @Override
            public String getUnitString() {
                return "Yearly";
            }

            @Override
            public int getUniqueValue() {
                return 500;
            }
        };

        /**
         * The display strings here are interval labels rather than units, but they follow the same
         * suffix/code contract as the unit enums.
         */
        public abstract String getUnitString();

        public abstract int getUniqueValue();

        /**
         * This lookup is a linear scan over values(), unlike the switches above, so a new constant
         * is found automatically once it has a distinct code. An unknown code yields daily.
         */
        public static RainFallMaxMinRecordInterval getRainFallMaxMinRecordIntervalFromUniqueValue(int uniqueValue) {
            // iterate whole enums
            for (RainFallMaxMinRecordInterval unit : values()) {
                if (unit.getUniqueValue() == uniqueValue) {
                    return unit;
                }
            }

            // return default value
            return RainFallMaxMinRecordInterval.daily;
        }
    }
}
