/*
 * parse reads the record once from the start and keeps only the two fields; a null or empty record
 * gives an object with both null.
 */
package hk.teldato.ble;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The parts of an advertisement (scan record and scan response) that clients read: the local name
 * (AD type 0x08 or 0x09) and the manufacturer-specific data (AD type 0xFF, company id included).
 */
public class ILBLEBroadcast implements Serializable {
	public String localName;
	public byte[] manufacturerData;

	/**
	 * Walks the record's AD structures (length, type, data); a zero length ends the record.
	 */
	public static ILBLEBroadcast parse(byte[] scanRecord) {
		ILBLEBroadcast broadcast = new ILBLEBroadcast();
		int i = 0;
		while (scanRecord != null && i < scanRecord.length) {
			// The length byte counts the type byte and the data. Example: length 5 with type 0x09
			// has four data bytes, and i then advances by 6.
			int length = scanRecord[i] & 0xff;
			// A structure running past the end stops parsing; fields found before it are kept.
			if (length == 0 || i + 1 + length > scanRecord.length) {
				break;
			}
			int type = scanRecord[i + 1] & 0xff;
			byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
			if (type == 0x08 || type == 0x09) {
				// Type 0x09 always overwrites, while 0x08 is kept only if no name exists yet, so a
				// 0x09 name wins in either order.
				if (broadcast.localName == null || type == 0x09) {
					// Decoded with the platform's default charset.
					broadcast.localName = new String(data);
				}
			} else if (type == 0xff) {
				// A later 0xFF structure replaces an earlier one.
				broadcast.manufacturerData = data;
			}
			i += 1 + length;
		}
		return broadcast;
	}
}
