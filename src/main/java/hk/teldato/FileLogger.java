package hk.teldato;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {
	private static final String TAG = "FileLogger";
	final File file;
	FileWriter writer;
	/**
	 * Needs mounted external storage, because getExternalFilesDir returns null otherwise.
	 */
	public FileLogger(Context context, String filename) throws IOException{
		file = new File(context.getExternalFilesDir(null).getPath() + "/" + filename);
		if (!file.exists()) {
			file.createNewFile();
		}
	}
	
	public void start(){
		try {
			// FileWriter without append mode truncates the file, so each start() begins an empty
			// log. log() and end() do nothing without a prior successful start().
			writer = new FileWriter(file);
		} catch (IOException e) {
			Log.e(TAG, "file i/o exception. Please check permission.");
			e.printStackTrace();
		}
	}
	
	public void log(String string){
		// Nothing is written when start() could not open the file.
		if (writer == null) {
			return;
		}
		try {
			writer.append(string + "\n");
		} catch (IOException e) {
			Log.e(TAG, "file i/o exception. Please check permission.");
			e.printStackTrace();
		}
	}
	
	public void end(){
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
