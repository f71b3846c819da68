/*
 * Makes sure the Pictures/Fody folder exists, then creates a new empty file there. The name comes
 * from a timestamp or from the caller's prefix and suffix.
 */
package com.ralnelio.albumAccessor;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes the image files the app hands to the camera or writes crops to, in the shared Pictures
 * folder, under Fody/.
 */
public class AlbumIOFactory {

	public static File createCameraFile() throws IOException {
		// Local time to the second; calls within the same second still get distinct files because
		// createTempFile adds its own digits.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return createCameraFile("IMG_" + timeStamp + "_", ".jpg");
	}

	/**
	 * @return a new, empty file whose name starts with prefix and ends with suffix
	 */
	public static File createCameraFile(String prefix, String suffix) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fody");
		// Fails only when the folder is missing and cannot be made; an existing folder is used as
		// it is.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		// Throws IllegalArgumentException when prefix is shorter than three characters.
		return File.createTempFile(prefix, suffix, dir);
	}
}
