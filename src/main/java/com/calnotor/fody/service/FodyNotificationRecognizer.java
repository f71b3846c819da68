/*
 * Sorts raw notification byte arrays into message kinds and maps their first byte to a sensor
 * channel. getNotificationValueDataType tries its rules in a fixed order and logs the raw bytes
 * for every result; the private helpers test the first byte, the length and a few later bytes. The
 * order matters because some frames fit more than one rule, and the earlier rule wins. All members
 * are static and keep no state.
 */
package com.calnotor.fody.service;

import com.calnotor.fody.db.Sensor;

import hk.teldato.LogTool;

public class FodyNotificationRecognizer {
    private static final String TAG = "FodyNotificationRecognizer";

    /**
     * Unknown is what getNotificationValueDataType returns when no rule matches; the order of
     * these constants is not the order in which the rules are tested.
     */
    public static enum NotificationValueDataType {
        PairingStatusChanged,
        DownloadData,
        BroadcastData,
        TimeReceipt,
        Unknown,
        TimeSyncWarning,
        GenericError,
        PasswordReceipt,
        ConnectionIntervalReceipt
    }

    /**
     * Only the first byte is read, so the array needs at least one element. Any first byte outside
     * the listed groups falls back to MAIN_CONSOLE: 0xc3 gives CHANNEL_1, but 0x80 also gives
     * MAIN_CONSOLE.
     */
    public static Sensor.SensorChannel getChannel(byte[] values) {
        // Masking with 0xff turns the signed byte into 0..255 so it compares with literals like
        // 0xe0, which would otherwise read as -32.
        int value = values[0] & 0xff;
        value = value & 0xff;

        if (value == 0xe0 || value == 0xa2) {
            return Sensor.SensorChannel.MAIN_CONSOLE;
        }

        if (value == 1 || value == 0xb2 || value == 0xb3) {
            return Sensor.SensorChannel.CHANNEL_0;
        }

        if (value == 0x12 || value == 0x10 || value == 0xc2 || value == 0xc3) {
            return Sensor.SensorChannel.CHANNEL_1;
        }

        if (value == 0x22 || value == 0x20 || value == 0xd2 || value == 0xd3) {
            return Sensor.SensorChannel.CHANNEL_2;
        }

        if (value == 0x32 || value == 0x30 || value == 0xf2 || value == 0xf3) {
            return Sensor.SensorChannel.CHANNEL_3;
        }

        return Sensor.SensorChannel.MAIN_CONSOLE;
    }

    /**
     * The first matching rule wins. A 4-byte frame starting 0x01 that passes isDownloadData is
     * DownloadData even though 0x01 is also a broadcast first byte. An empty array gets past the
     * length-based tests and then fails at values[0].
     */
    public static NotificationValueDataType getNotificationValueDataType(byte[] values) {
        NotificationValueDataType rv = NotificationValueDataType.Unknown;

        if (values.length == 1 && (values[0] & 0xff) == 0xa5) {
            rv = NotificationValueDataType.TimeSyncWarning;
            LogTool.appendLog("NotificationValueDataType: TimeSyncWarning" + "  Raw bytes : " + LogTool.bytesToHexString(values), true);
        }
        else if (values.length == 1 && (values[0] & 0xff) == 0xa4) {
            rv = NotificationValueDataType.GenericError;
            LogTool.appendLog("NotificationValueDataType: GenericError" + "  Raw bytes : " + LogTool.bytesToHexString(values), true);
        }
        else if (isDownloadData(values)) {
            rv = NotificationValueDataType.DownloadData;
            LogTool.appendLog("NotificationValueDataType: DownloadData" + " Raw bytes : " + LogTool.bytesToHexString(values), true);
        }
        else if ((values[0] & 0xff) == 0xde && values.length == 6 && (values[5] & 0xff) == 0xfe) {
            rv = NotificationValueDataType.PairingStatusChanged;
            LogTool.appendLog("NotificationValueDataType: PairingStatusChanged" + "  Raw bytes : " + LogTool.bytesToHexString(values), true);
        }
        else if (isBroadcastData(values)) {
            rv = NotificationValueDataType.BroadcastData;
            LogTool.appendLog("NotificationValueDataType: BroadcastData" + "  Raw bytes : " + LogTool.bytesToHexString(values), true);
        }
        else if ((values[0] & 0xff) == 0xfd && values.length == 7 && (values[6] & 0xff) == 0xfe) {
            rv = NotificationValueDataType.TimeReceipt;
            LogTool.appendLog("NotificationValueDataType: TimeReceipt" + "  Raw bytes : " + LogTool.bytesToHexString(values),true);
        }
        else if ((values[0] & 0xff) == 0x80 && values.length == 2) {
            rv = NotificationValueDataType.PasswordReceipt;
            LogTool.appendLog("NotificationValueDataType: PasswordReceipt" + "  Raw bytes : " + LogTool.bytesToHexString(values),true);
        }
        else if ((values[0] & 0xff) == 0x80 && values.length == 3) {
            rv = NotificationValueDataType.ConnectionIntervalReceipt;
            LogTool.appendLog("NotificationValueDataType: ConnectionIntervalReceipt" + "  Raw bytes : " + LogTool.bytesToHexString(values),true);
        }
        else {
            LogTool.appendLog("NotificationValueDataType: Unknown"+ "  Raw bytes : " + LogTool.bytesToHexString(values),true);
        }
        return rv;
    }

    /**
     * Needs at least 4 bytes, a download first byte, and a fourth byte in 1..0x7a (1..122) or
     * equal to 0xff. It must then be the finish marker or have a second/third byte pair from the
     * table. For {0x12, 72, 113, 5} this returns true. {0x12, 72, 115, 5} fails the table and is
     * later classified as BroadcastData.
     */
    private static boolean isDownloadData(byte[] values) {

        boolean rv = false;
        if (values.length >= 4 && hasDownloadId(values)) {
            if ((values[3] & 0xff) >= 1 && ((values[3] & 0xff) <= 0x7a || (values[3] & 0xff) == 0xff)) {
                // The finish marker is checked first; its second byte 0xff matches none of the
                // table's second bytes.
                if (isDownloadFinishIndicator(values)) {
                    rv = true;
                } else if ((values[1] & 0xff) == 72) {
                    if ((values[2] & 0xff) == 113 || (values[2] & 0xff) == 114) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 89) {
                    if ((values[2] & 0xff) == 129 || (values[2] & 0xff) == 130) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 106) {
                    if ((values[2] & 0xff) == 145 || (values[2] & 0xff) == 146) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 123) {
                    if ((values[2] & 0xff) == 161 || (values[2] & 0xff) == 162) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 140) {
                    if ((values[2] & 0xff) == 177) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 157) {
                    if ((values[2] & 0xff) == 193 || (values[2] & 0xff) == 194) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 158) {
                    if ((values[2] & 0xff) == 209) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 175) {
                    if ((values[2] & 0xff) == 225 || (values[2] & 0xff) == 226) {
                        rv = true;
                    }
                } else if ((values[1] & 0xff) == 191) {
                    if ((values[2] & 0xff) == 241 || (values[2] & 0xff) == 242) {
                        rv = true;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Accepts exactly the first bytes that getChannel maps explicitly, ignoring length and later
     * bytes. Any frame with such a first byte that escaped the earlier rules becomes broadcast.
     */
    private static boolean isBroadcastData(byte[] values) {

        boolean rv = false;

        int value = values[0] & 0xff;
        value = value & 0xff;

        // e0, a2 - main console
        // 01, b2, b3 - CHANNEL_0
        // 12, 10, c2, c3 - CHANNEL_1
        // 22, 20, d2, d3 - CHANNEL_2
        // 32, 30, f2, f3 - CHANNEL_3

        if (value == 0xe0 || value == 0xa2) {
            rv = true;
        } else if (value == 1 || value == 0xb2 || value == 0xb3){
            rv = true;
        } else if (value == 0x12 || value == 0x10 || value == 0xc2 || value == 0xc3) {
            rv = true;
        } else if (value == 0x22 || value == 0x20 || value == 0xd2 || value == 0xd3) {
            rv = true;
        } else if (value == 0x32 || value == 0x30 || value == 0xf2 || value == 0xf3) {
            rv = true;
        }

        return rv;
    }

    /**
     * Accepts one first byte from each channel group, a subset of the broadcast set.
     */
    private static boolean hasDownloadId(byte[] values) {
        boolean rv = false;

        int value = values[0] & 0xff;
        value = value & 0xff;
        if (value == 0xe0 || value == 1 || value == 0x12 || value == 0x22 || value == 0x32) {
            rv = true;
        }
        return rv;
    }

    /**
     * True only for exactly 4 bytes whose last three are 0xff; the first byte is not examined. The
     * &= keeps the result false once any byte differs, so {0xe0, 0xff, 0x00, 0xff} gives false.
     */
    public static boolean isDownloadFinishIndicator(byte[] values) {

        boolean retVal = false;

        if (values.length == 4) {
            retVal = true;
            for (int i=1; i<4; i++) {
                retVal &= (values[i] & 0xff) == 0xff;
            }
        }
        return retVal;
    }
}
