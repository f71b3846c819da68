/*
 * Classifies raw notification frames by their length, their leading byte and, for downloads, the
 * bytes after the header, and maps a header byte to its sensor channel. Each assertion builds one
 * frame from ints and compares the kind it gets back.
 */
package com.calnotor.fody.service;

import static org.junit.Assert.assertEquals;

import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.service.FodyNotificationRecognizer.NotificationValueDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the service tells the station's notification frames apart, one frame of each kind. */
@RunWith(RobolectricTestRunner.class)
public class FodyNotificationRecognizerTest {

    /**
     * Takes ints so bytes above 0x7F need no casts at the call site.
     */
    private static NotificationValueDataType type(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return FodyNotificationRecognizer.getNotificationValueDataType(bytes);
    }

    @Test
    public void eachFrameKindIsRecognised() {
        // A single byte of 0xA5 or 0xA4 is enough to decide the kind.
        assertEquals(NotificationValueDataType.TimeSyncWarning, type(0xA5));
        assertEquals(NotificationValueDataType.GenericError, type(0xA4));
        assertEquals(NotificationValueDataType.DownloadData, type(0xE0, 0x48, 0x71, 0x01, 0x15, 0x03, 0x07, 0x14, 0x12, 0x34));
        // A header byte followed by three 0xFF bytes is a download frame, the same shape
        // FodyDownloadTaskTest sends as its finish frame, and it is accepted here under another
        // header byte.
        assertEquals(NotificationValueDataType.DownloadData, type(0x12, 0xFF, 0xFF, 0xFF));
        assertEquals(NotificationValueDataType.DownloadData, type(0xE0, 0x48, 0x71, 0x03, 0xFD));
        assertEquals(NotificationValueDataType.PairingStatusChanged, type(0xDE, 0x01, 0x01, 0x00, 0x00, 0xFE));
        assertEquals(NotificationValueDataType.BroadcastData,
                type(0x12, 0x12, 0x05, 0x12, 0x30, 0x11, 0x90, 0x00, 0x48, 0x52, 0x40, 0x13));
        assertEquals(NotificationValueDataType.TimeReceipt, type(0xFD, 0x15, 0x03, 0x07, 0x14, 0x25, 0xFE));
        // Length tells these receipts apart: 0x80 0x01 is a password receipt, while the same bytes
        // with a third one form a connection-interval receipt.
        assertEquals(NotificationValueDataType.PasswordReceipt, type(0x80, 0x01));
        assertEquals(NotificationValueDataType.ConnectionIntervalReceipt, type(0x80, 0x01, 0x33));
        // A frame of no known shape comes back as Unknown rather than throwing.
        assertEquals(NotificationValueDataType.Unknown, type(0x77, 0x01));
    }

    @Test
    public void downloadFramesNeedAWhitelistedPairAndSequence() {
        // A download-shaped frame whose pair is not on the list, or whose sequence is 0, is taken
        // as broadcast data instead.
        assertEquals(NotificationValueDataType.BroadcastData, type(0xE0, 0x12, 0x34, 0x01, 0x15));
        assertEquals(NotificationValueDataType.BroadcastData, type(0xE0, 0x48, 0x71, 0x00, 0x15));
        // The list holds more than one pair, and a download header need not be 0xE0.
        assertEquals(NotificationValueDataType.DownloadData, type(0x01, 0xAF, 0xE2, 0x7A, 0x15));
    }

    @Test
    public void headersNameTheirChannel() {
        // The channel comes from the header byte alone, so a one-byte array is enough.
        assertEquals(Sensor.SensorChannel.MAIN_CONSOLE, FodyNotificationRecognizer.getChannel(new byte[] {(byte) 0xA2}));
        assertEquals(Sensor.SensorChannel.CHANNEL_0, FodyNotificationRecognizer.getChannel(new byte[] {(byte) 0xB3}));
        assertEquals(Sensor.SensorChannel.CHANNEL_1, FodyNotificationRecognizer.getChannel(new byte[] {0x10}));
        assertEquals(Sensor.SensorChannel.CHANNEL_2, FodyNotificationRecognizer.getChannel(new byte[] {(byte) 0xD2}));
        assertEquals(Sensor.SensorChannel.CHANNEL_3, FodyNotificationRecognizer.getChannel(new byte[] {(byte) 0xF3}));
    }
}
