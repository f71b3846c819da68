/*
 * Appends one line per call, optionally time-stamped, and reports any failure only to Logcat.
 */
package hk.teldato;

import android.os.Environment;
import android.util.Log;

import com.calnotor.fody.utils.FodyUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's debug log: lines appended to Fody/log.txt on external storage, the folder MainActivity
 * creates. Never throws, so it can be called from any thread and any path.
 */
public class LogTool {
	private static final String TAG = "LogTool";

	/**
	 * @param withTime prefixes the line with the current time
	 */
	public static synchronized void appendLog(String text, boolean withTime) {
		// The whole append is synchronized, so lines from different threads are not interleaved in
		// the file.
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "Fody");
			// The result is ignored: if the folder cannot be made, opening the writer throws and
			// the catch below logs it.
			dir.mkdirs();
			// true opens the file in append mode, so earlier lines are kept.
			FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
			try {
				if (withTime) {
					// Local time to the millisecond, then a space before the text.
					writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
				}
				writer.append(text).append('\n');
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot write the log: " + e);
		}
	}

	public static String bytesToHexString(byte[] bytes) {
		// Gives the same output as FodyUtils.bytesToHexString.
		return FodyUtils.bytesToHexString(bytes);
	}
}
