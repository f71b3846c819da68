/*
 * Decodes raw sensor fields stored as packed decimal, one digit per nibble, into numbers. In every
 * decoder, a low nibble of 0xA or more marks a status code instead of a digit. 0xF maps to
 * SensorData.NO_DATA, 0xD and 0xE map to TEMP_HIGH and TEMP_LOW for temperature and humidity, and
 * any other status maps to INVALID_VALUE. The pressure, humidity and temperature decoders share
 * isByteDataValid for that status check.
 */
package com.calnotor.fody.model;

public class FodyDataParser {

    /**
     * Reads three nibbles as tens, units and tenths; bits above 0xfff are ignored. For example,
     * 0x123 gives 1×10 + 2 + 3/10 = 12.3.
     */
    public static float decodeWindSpeed(int gisWindSpeedBin) {
        float val = 0;
        if ((gisWindSpeedBin & 0xf) >= 0xa) {
            val = (gisWindSpeedBin & 0xf) == 0xf ? SensorData.NO_DATA : SensorData.INVALID_VALUE;
        } else {
            val += ((gisWindSpeedBin & 0xf00) >> 0x8) * 0xa;
            val += (gisWindSpeedBin & 0xf0) >> 0x4;
            val += (gisWindSpeedBin & 0xf) * 1.0f / 0xa;
        }

        return val;
    }

    /**
     * Returns -1 when the low nibble of the second byte is 0xA to 0xF, and 1 otherwise, so 0 is
     * never returned. No other nibble is checked, and the array needs at least two elements.
     */
    public static int isByteDataValid(byte []bytePair) {
        int error = 0;
        if ((bytePair[1] & 0x0f) >= 0x0a) {
            error = -1;
        } else {
            error = 1;
        }
        return error;
    }

    public static int decodePressureByte(byte []bytePair) {
        int pressure = 0;
        int error = isByteDataValid(bytePair);
        if (error < 0) {
            if ((bytePair[1] & 0x0f) == 0x0f) {
                pressure = SensorData.NO_DATA;
            } else {
                pressure = SensorData.INVALID_VALUE;
            }
        } else {
            // Masking after the byte is promoted to int removes sign extension, so a byte such as
            // 0x98 still gives a digit of 9. For example, {0x10, 0x13} gives 1000 + 0 + 10 + 3 =
            // 1013.
            pressure += ((bytePair[0] & 0xf0) >> 0x4) * 0xa * 0xa * 0xa;
            pressure += (bytePair[0] & 0x0f) * 0xa * 0xa;
            pressure += ((bytePair[1] & 0xf0) >> 0x4) * 0xa;
            pressure += (bytePair[1] & 0x0f);
        }
        return pressure;
    }

    public static float decodeHumidityByte(Byte humidityByte) {
        // Puts the byte in second place so that the shared check tests its low nibble; a null Byte
        // throws NullPointerException when it is unboxed. For example, 0x45 decodes to 45.
        byte []byteConverter = {0x0, humidityByte};
        int humidity = 0;
        int error = isByteDataValid(byteConverter);
        if (error < 0) {
            // These comparisons use the whole byte, so only 0x0D, 0x0E and 0x0F map to the special
            // constants. For example, 0x1F falls through to INVALID_VALUE.
            if (humidityByte == 0x0d) {
                return SensorData.TEMP_HIGH;
            } else if (humidityByte == 0x0e) {
                return SensorData.TEMP_LOW;
            } else if (humidityByte == 0x0f) {
                return SensorData.NO_DATA;
            }
            humidity = SensorData.INVALID_VALUE;
        } else {
            humidity += ((humidityByte & 0xf0) >> 0x4) * 0xa;
            humidity += (humidityByte & 0x0f);
        }
        return humidity;
    }

    /**
     * Reads four decimal digits, subtracts an offset of 1000 and divides by 10. For example,
     * {0x12, 0x34} gives (1234 − 1000) / 10 = 23.4.
     */
    public static float decodeTempByte(byte []bytePair) {
        float temperature = 0.0f;
        int error = isByteDataValid(bytePair);
        if (error < 0) {
            if ((bytePair[1] & 0x0f) == 0x0d) {
                return SensorData.TEMP_HIGH;
            } else if ((bytePair[1] & 0x0f) == 0x0e) {
                return SensorData.TEMP_LOW;
            } else if ((bytePair[1] & 0x0f) == 0x0f) {
                return SensorData.NO_DATA;
            }
            return SensorData.INVALID_VALUE;
        } else {
            temperature += ((bytePair[0] & 0xf0) >> 0x4) * 0xa * 0xa * 0xa;
            temperature += (bytePair[0] & 0x0f) * 0xa * 0xa;
            temperature += ((bytePair[1] & 0xf0) >> 0x4) * 0xa;
            temperature += (bytePair[1] & 0x0f);
            temperature -= 1000;
            temperature /= 10.0f;

            // A raw reading of 0000 gives (0 − 1000) / 10 = −100, and that result is reported as
            // INVALID_VALUE.
            if (temperature == -100) {
                temperature = SensorData.INVALID_VALUE;
            }
        }
        return temperature;
    }
}
