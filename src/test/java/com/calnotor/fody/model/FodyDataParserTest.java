/*
 * Checks the station's field decoders on hand-built bytes. Temperature, humidity and pressure are
 * BCD digits, and wind speed is three BCD digits with a tenths place. A nibble from A to F is a
 * marker, not a digit: D, E and F decode to -1000, -1001 and -1002, and the other non-digits
 * decode to -999.
 */
package com.calnotor.fody.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The station's field encodings, with the byte examples of its advertisement frames. */
public class FodyDataParserTest {

    /**
     * Takes ints so bytes above 0x7F can be written as hex literals; the cast keeps the low eight
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void temperatureIsBcdOfTenthsPlusThousand() {
        // The bytes 0x12 0x34 read as 1234, which is tenths of a degree plus 1000, so (1234 -
        // 1000) / 10 = 23.4. Likewise 0x09 0x50 is 950, which gives -5.0.
        assertEquals(23.4f, FodyDataParser.decodeTempByte(bytes(0x12, 0x34)), 1e-4);
        assertEquals(-5.0f, FodyDataParser.decodeTempByte(bytes(0x09, 0x50)), 1e-4);
        // Two zero bytes do not decode to (0 - 1000) / 10; they give -999 instead.
        assertEquals(-999f, FodyDataParser.decodeTempByte(bytes(0x00, 0x00)), 0);
        assertEquals(-1000f, FodyDataParser.decodeTempByte(bytes(0x12, 0x3D)), 0);
        assertEquals(-1001f, FodyDataParser.decodeTempByte(bytes(0x12, 0x3E)), 0);
        assertEquals(-1002f, FodyDataParser.decodeTempByte(bytes(0x12, 0x3F)), 0);
        assertEquals(-999f, FodyDataParser.decodeTempByte(bytes(0x12, 0x3A)), 0);
    }

    @Test
    public void humidityIsOneBcdByteWithWholeByteMarkers() {
        assertEquals(55f, FodyDataParser.decodeHumidityByte((byte) 0x55), 0);
        // Here the marker fills the whole byte: 0x0D to 0x0F give -1000 to -1002, while 0x1F,
        // which has a non-zero high digit, gives -999.
        assertEquals(-1000f, FodyDataParser.decodeHumidityByte((byte) 0x0D), 0);
        assertEquals(-1001f, FodyDataParser.decodeHumidityByte((byte) 0x0E), 0);
        assertEquals(-1002f, FodyDataParser.decodeHumidityByte((byte) 0x0F), 0);
        assertEquals(-999f, FodyDataParser.decodeHumidityByte((byte) 0x1F), 0);
    }

    @Test
    public void pressureIsFourBcdDigits() {
        // The four digits are read as they stand, with no offset, so 0x10 0x13 is 1013.
        assertEquals(1013, FodyDataParser.decodePressureByte(bytes(0x10, 0x13)));
        assertEquals(-1002, FodyDataParser.decodePressureByte(bytes(0x10, 0x1F)));
        assertEquals(-999, FodyDataParser.decodePressureByte(bytes(0x10, 0x1B)));
    }

    @Test
    public void windIsThreeBcdDigitsWithTenths() {
        // The argument is a 12-bit int holding three digits, so 0x123 is 12.3.
        assertEquals(12.3f, FodyDataParser.decodeWindSpeed(0x123), 1e-4);
        // The three digits can straddle two bytes: the low digit of 0x03 and the high digit of
        // 0x40 form 0x034, which is 3.4.
        assertEquals(3.4f, FodyDataParser.decodeWindSpeed((0x03 << 4) | (0x40 >> 4)), 1e-4);
        assertEquals(-1002f, FodyDataParser.decodeWindSpeed(0x12F), 0);
        assertEquals(-999f, FodyDataParser.decodeWindSpeed(0x12A), 0);
    }
}
